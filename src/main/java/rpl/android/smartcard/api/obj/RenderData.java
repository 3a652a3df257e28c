/*
 * Serializable holder of render items and images with a success flag and last update text.
 */
package rpl.android.smartcard.api.obj;

import java.io.Serializable;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;

public class RenderData implements Serializable {
    public boolean Success;
    public String LastUpdated;
    public CardRenderItem[] RenderItems;
    public CardRenderImage[] RenderImages;
}
