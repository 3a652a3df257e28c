/*
 * Horizontal placement choices for a render item, with NotSet meaning unset.
 */
package rpl.android.cardrendertransform.enumerations;

public enum EnumRenderItemHorizontalAlignment {
    NotSet, Left, Middle, Right
}
