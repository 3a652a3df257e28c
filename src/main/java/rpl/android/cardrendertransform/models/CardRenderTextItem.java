/*
 * Positioned text model built by the render factory, carrying the final text after payload
 * extraction and case changes, the resolved font settings and the parsed alignment.
 */
package rpl.android.cardrendertransform.models;

import java.util.UUID;

import rpl.android.cardrendertransform.enumerations.EnumRenderItemHorizontalAlignment;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemVerticalAlignment;

public class CardRenderTextItem {
    /**
     * A fresh random id is assigned to each instance at construction.
     */
    public UUID CardRenderItemID = UUID.randomUUID();
    public String FriendlyName;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public String Text;
    public String Color;
    public String Font;
    public int FontSize;
    public boolean Bold;
    public boolean Italics;
    public boolean Underlined;
    public int DisplayOrder;
    public EnumRenderItemVerticalAlignment VAlign;
    public EnumRenderItemHorizontalAlignment HAlign;
}
