/*
 * The kinds of element a card render item can describe.
 */
package rpl.android.cardrendertransform.enumerations;

public enum EnumCardRenderItemType {
    TEXT, MULTI_TEXT, IMAGE, RECTANGLE, QR
}
