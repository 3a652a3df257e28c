/*
 * Vertical placement choices for a render item, with NotSet meaning unset.
 */
package rpl.android.cardrendertransform.enumerations;

public enum EnumRenderItemVerticalAlignment {
    NotSet, Top, Middle, Bottom
}
