/*
 * Builds the rendering description for one side of a scanned card. GenerateRenderData reads the
 * scheme from the scanned data, and buildRenderData keeps only the configured render items for
 * that scheme and side. RenderItemFactory turns each kept item into an image, text or rectangle
 * item, which is sorted into the matching CardRenderData list. No scheme, or no matching items,
 * gives null.
 */
package rpl.android.cardrendertransform.implementations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rpl.android.cardrendertransform.models.CardRenderData;
import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderImageItem;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.cardrendertransform.models.CardRenderRectangleItem;
import rpl.android.cardrendertransform.models.CardRenderTextItem;

public class CardDataTransform {

    /**
     * Transform data into rendering information
     */
    public static CardRenderData GenerateRenderData(HashMap<String, String> scannedData,
            List<CardRenderItem> renderItems, List<CardRenderImage> images, boolean isFront) {
        String scheme = getScheme(scannedData);
        if (scheme == null) {
            return null;
        }
        return buildRenderData(scannedData, renderItems, images, scheme, isFront);
    }

    /**
     * Spaces are removed so a value like "Engineering Services SKILLcard" compares equal to
     * "EngineeringServicesSKILLcard". A missing "scheme" key returns null.
     */
    private static String getScheme(HashMap<String, String> scannedData) {
        // check scheme
        String scheme;
        if (scannedData.containsKey("scheme")) {
            scheme = scannedData.get("scheme").replace(" ", "");
        } else {
            return null;
        }
        return scheme;
    }

    private static CardRenderData buildRenderData(HashMap<String, String> scannedData,
            List<CardRenderItem> renderItems, List<CardRenderImage> images, String scheme,
            boolean isFront) {
        CardRenderData output;
        if (renderItems == null || renderItems.size() == 0) {
            return null;
        }
        // Filtering works on a copy, so the caller's list is not changed.
        List<CardRenderItem> renderItemsCopy = new ArrayList<>(renderItems);
        List<CardRenderItem> toRemove = new ArrayList<>();

        // remove items without matching scheme
        for (CardRenderItem item : renderItemsCopy) {
            // Scheme names are compared ignoring case, and an item also needs IsFront to equal the
            // requested side.
            if (!item.CardSchemeTypeName.equalsIgnoreCase(scheme)) {
                toRemove.add(item);
            } else {
				// match scheme!

                if (item.IsFront != isFront) {
                    toRemove.add(item);
                }
            }
        }
        renderItemsCopy.removeAll(toRemove);
        if (renderItemsCopy.size() == 0) { // exit if no matching render items
            return null;
        }

		// for all remaining items
        output = new CardRenderData();
        for (CardRenderItem renderItem : renderItemsCopy) {
            // generate the render item
            Object createdRenderItem = null;
            try {
                // A factory failure is swallowed, and that item is left off the card.
                createdRenderItem = RenderItemFactory.Create(renderItem, scannedData, images);
            } catch (Exception ex) {
            }
            // add the rendered item to the card information
            if (createdRenderItem != null) {
                if (createdRenderItem instanceof CardRenderImageItem) {
                    CardRenderImageItem imageItem = (CardRenderImageItem) createdRenderItem;
                    // Only the first background image fills BackgroundImage; later background
                    // images and all other images join the image list in configuration order.
                    if (output.BackgroundImage == null && imageItem.IsBackground) {
                        output.BackgroundImage = imageItem;
                    } else {
                        output.CardRenderImageItems.add(imageItem);
                    }
                } else if (createdRenderItem instanceof CardRenderTextItem) {
                    CardRenderTextItem textItem = (CardRenderTextItem) createdRenderItem;
                    output.CardRenderTextItems.add(textItem); // add text item
                } else if (createdRenderItem instanceof CardRenderRectangleItem) {
                    CardRenderRectangleItem rectangleItem = (CardRenderRectangleItem) createdRenderItem;
                    output.CardRenderRectangleItems.add(rectangleItem);
                }
            }
        }
        // The result may hold only empty lists when every created item was null or of an unhandled
        // type.
        return output;
    }
}
