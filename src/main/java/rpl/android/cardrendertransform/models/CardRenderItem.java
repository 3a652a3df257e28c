/*
 * Serializable template entry for one element on a card; the render factory reads its type,
 * position, styling and data source to build a text, image or rectangle model. Equality compares
 * CardRenderItemID only.
 */
package rpl.android.cardrendertransform.models;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class CardRenderItem implements Serializable {
    public UUID CardRenderItemID;
    public UUID CardRenderImageID;
    public String Name;
    /**
     * Matched against the render type constants ignoring case; an unrecognised value makes the
     * factory skip the item.
     */
    public String RenderType;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public String Font;
    public String FontStyles;
    public String Colour;
    public Integer FontSize;
    /**
     * Scanned-data key, lowercased before lookup; when blank, text items use Data and image items
     * use CardRenderImageID.
     */
    public String DataField;
    public String Data;
    public String DataConditions;
    public int DisplayOrder;
    public boolean IsFront;
    public boolean IsBackground;
    public boolean IsPrintable;
    public char Action;
    public String HAlign;
    public String VAlign;
    public String CardSchemeTypeName;
    public String FillColour;
    public Integer Thickness;
    public String Transparency;

    @Override
    public boolean equals(Object o) {

        // Equal when the item ids match
        boolean result = false;
        if (o == null)
            return result;

        if (!CardRenderItem.class.isAssignableFrom(o.getClass()))
            return result;

        CardRenderItem otherCardRenderItemType = (CardRenderItem) o;

        EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(CardRenderItemID, otherCardRenderItemType.CardRenderItemID);
        return equalsBuilder.isEquals();
    }
}
