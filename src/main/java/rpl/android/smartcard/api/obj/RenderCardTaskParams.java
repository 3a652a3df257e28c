/*
 * Carries card data with the layout needed to render a card image.
 */
package rpl.android.smartcard.api.obj;

import java.util.HashMap;
import java.util.List;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;

/**
 * Exactly one of two layout forms is filled, depending on the constructor used. Either the item
 * and image lists are set, or a RenderPack is set. Code reading this object must check which one
 * is non-null.
 */
public class RenderCardTaskParams {
    public HashMap<String, String> CardData;
    public List<CardRenderItem> RenderItems;
    public List<CardRenderImage> RenderImages;
    public RenderPack RenderPack;

    public RenderCardTaskParams(HashMap<String, String> CardData, List<CardRenderItem> RenderItems, List<CardRenderImage> RenderImages) {
        this.CardData = CardData;
        this.RenderItems = RenderItems;
        this.RenderImages = RenderImages;
    }

    /**
     * RenderItems and RenderImages stay null on this path.
     */
    public RenderCardTaskParams(HashMap<String, String> CardData, RenderPack RenderPack) {
        this.CardData = CardData;
        this.RenderPack = RenderPack;
    }
}
