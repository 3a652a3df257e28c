/*
 * Positioned rectangle outline and fill model; CardRenderItemID has no default and stays null
 * unless set.
 */
package rpl.android.cardrendertransform.models;

import java.util.UUID;

public class CardRenderRectangleItem {
    public UUID CardRenderItemID;
    public String FriendlyName;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public int DisplayOrder;
    public String Color;
    public String FillColour;
    public Integer Thickness;
}
