/*
 * Describes a stored card image whose Data holds Base64 text that the render factory decodes when
 * an item's CardRenderImageID matches. Equality looks only at CardRenderImageID, so two records
 * with different data but the same id are equal.
 */
package rpl.android.cardrendertransform.models;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class CardRenderImage implements Serializable {

    public UUID CardRenderImageID;
    public String Data;
    public String Name;
    public char Action;

    @Override
    public boolean equals(Object o) {

        // Equal when the image ids match
        boolean result = false;
        if (o == null)
            return result;

        if (!CardRenderImage.class.isAssignableFrom(o.getClass()))
            return result;

        CardRenderImage otherCardRenderImage = (CardRenderImage) o;

        EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(CardRenderImageID, otherCardRenderImage.CardRenderImageID);
        return equalsBuilder.isEquals();
    }
}
