/*
 * Positioned image ready to draw, holding decoded ImageData; each instance gets a fresh random id
 * when constructed.
 */
package rpl.android.cardrendertransform.models;

import java.util.UUID;

public class CardRenderImageItem {
    public UUID CardRenderItemID = UUID.randomUUID();
    public String FriendlyName;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public byte[] ImageData;
    public int DisplayOrder;
    public boolean IsBackground;
    public String Transparency;
}
