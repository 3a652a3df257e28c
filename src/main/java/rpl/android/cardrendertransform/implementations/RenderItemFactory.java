/*
 * Turns one card-layout template item plus a map of scanned values into a render model. Create
 * checks its inputs, resolves the render type without regard to case, applies the item's data
 * conditions, then hands off to a text, image or rectangle builder. Text comes from the scanned
 * map under the lowercased DataField key, or from the item's static Data when DataField is blank.
 * Image bytes come either from a stored Base64 image matched by id or from a hex string in the
 * scanned map. Every rejection path returns null rather than throwing, so callers must null-check
 * and test the result's runtime type.
 */
package rpl.android.cardrendertransform.implementations;

import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import rpl.android.cardrendertransform.enumerations.EnumCardRenderItemType;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemHorizontalAlignment;
import rpl.android.cardrendertransform.enumerations.EnumRenderItemVerticalAlignment;
import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderImageItem;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.cardrendertransform.models.CardRenderRectangleItem;
import rpl.android.cardrendertransform.models.CardRenderTextItem;

public class RenderItemFactory {

    /**
     * Returns a CardRenderTextItem, CardRenderImageItem or CardRenderRectangleItem. It returns
     * null when the item or scanned map is null, the render type is unknown, the data conditions
     * fail, or the type's data cannot be found. Conditions are checked before any data lookup, so
     * a failing condition hides the item even when its data exists.
     */
    public static Object Create(
            CardRenderItem cardRenderItem,
            HashMap<String, String> scannedData,
            List<CardRenderImage> images
    ) {
        if (cardRenderItem == null) {
            return null;
        }

        if (scannedData == null) {
            return null;
        }

        final EnumCardRenderItemType cardRenderType = findRenderType(cardRenderItem.RenderType);
        if (cardRenderType == null) {
            return null;
        }
        if (!CardDataConditions.Meets(cardRenderItem.DataConditions, scannedData)) {
            return null;
        }
        switch (cardRenderType) {
            case MULTI_TEXT:
            case TEXT: {
                // A null here means DataField names a key absent from the scanned map, so the
                // whole text item is dropped rather than drawn empty.
                String rawData = resolveData(cardRenderItem, scannedData, cardRenderType);
                if (rawData == null) {
                    return null;
                }
                String normalized = normalizeText(rawData);
                return createTextItem(cardRenderItem, normalized);
            }
            case IMAGE: {
                byte[] imageBytes = resolveImageBytes(cardRenderItem, images, scannedData);
                if (imageBytes == null) {
                    return null;
                }
                return createImageItem(cardRenderItem, imageBytes);
            }
            // Rectangles need no data, so they are built as soon as the type and conditions pass.
            case RECTANGLE:
                return createRectangleItem(cardRenderItem);
            default:
                return null;
        }
    }

    /**
     * Builds the text model in this order: MULTI_TEXT payload extraction, then defaults for a
     * missing colour ("000000"), font ("Arial") and size (16), then style flags and case changes.
     */
    private static Object createTextItem(CardRenderItem cardRenderItem, String data) {
        final EnumRenderItemHorizontalAlignment hAlign = parseHorizontalAlignment(cardRenderItem.HAlign);
        final EnumRenderItemVerticalAlignment vAlign = parseVerticalAlignment(cardRenderItem.VAlign);

        String normalizedText = data;
        // This comparison ignores case, like the type lookup, so any letter case of MULTI_TEXT
        // gets payload extraction.
        if (cardRenderItem.RenderType.equalsIgnoreCase(EnumCardRenderItemType.MULTI_TEXT.toString())) {
            normalizedText = extractPayload(normalizedText);
        }

        String fontStyles = (cardRenderItem.FontStyles != null) ? cardRenderItem.FontStyles : "";
        // Styles are found by substring on the lowercased string, so "Bold,ToUpper" sets Bold and
        // upper-cases the text; any separator or order works.
        String fontStylesNormalized = fontStyles.toLowerCase();

        CardRenderTextItem textItem = new CardRenderTextItem();
        textItem.FriendlyName = cardRenderItem.Name;
        textItem.X = cardRenderItem.X;
        textItem.Y = cardRenderItem.Y;
        textItem.Width = cardRenderItem.Width;
        textItem.Height = cardRenderItem.Height;
        textItem.Text = (normalizedText == null) ? "" : normalizedText;
        textItem.Color = (cardRenderItem.Colour != null) ? cardRenderItem.Colour : "000000";
        textItem.Font = cardRenderItem.Font != null ? cardRenderItem.Font : "Arial";
        textItem.FontSize = cardRenderItem.FontSize != null ? cardRenderItem.FontSize : 16;
        textItem.Bold = fontStylesNormalized.contains("bold");
        textItem.Italics = fontStylesNormalized.contains("italics");
        textItem.Underlined = fontStylesNormalized.contains("underlined");
        textItem.HAlign = hAlign;
        textItem.VAlign = vAlign;
        textItem.DisplayOrder = cardRenderItem.DisplayOrder;

        // toupper is tested first, so when both toupper and tolower appear the text is
        // upper-cased.
        if (fontStylesNormalized.contains("toupper")) {
            textItem.Text = textItem.Text.toUpperCase();
        } else if (fontStylesNormalized.contains("tolower")) {
            textItem.Text = textItem.Text.toLowerCase();
        }

        return textItem;
    }

    private static String normalizeText(String rawData) {
        if (rawData == null) {
            return null;
        }
        return rawData;
    }

    /**
     * A blank DataField means the item carries static text: Data is used, or "" when Data is null.
     * Otherwise the key is lowercased before lookup, so the scanned map must hold lowercase keys;
     * a missing key yields null, which drops the item.
     */
    private static String resolveData(
            CardRenderItem cardRenderItem,
            HashMap<String, String> scannedData,
            EnumCardRenderItemType cardRenderType
    ) {
        String data;
        String dataField = cardRenderItem.DataField;
        String fallbackData = cardRenderItem.Data;

        if (StringUtils.isBlank(dataField)) {
            data = (fallbackData != null) ? fallbackData : "";
            return data;
        }

        String key = dataField.toLowerCase();
        if (!scannedData.containsKey(key)) {
            return null;
        }

        data = scannedData.get(key);
        return data;
    }

    private static CardRenderImageItem createImageItem(CardRenderItem cardRenderItem, byte[] data) {
        if (data == null) {
            return null;
        }
        CardRenderImageItem imageItem = new CardRenderImageItem();
        imageItem.FriendlyName = cardRenderItem.Name;
        imageItem.X = cardRenderItem.X;
        imageItem.Y = cardRenderItem.Y;
        imageItem.Width = cardRenderItem.Width;
        imageItem.Height = cardRenderItem.Height;
        imageItem.ImageData = data;
        imageItem.DisplayOrder = cardRenderItem.DisplayOrder;
        imageItem.IsBackground = cardRenderItem.IsBackground;
        imageItem.Transparency = cardRenderItem.Transparency;
        return imageItem;
    }

    /**
     * Colour is copied without a default here, unlike text items, which fall back to "000000".
     */
    private static CardRenderRectangleItem createRectangleItem(CardRenderItem cardRenderItem) {
        if (cardRenderItem == null) {
            return null;
        }
        CardRenderRectangleItem rectItem = new CardRenderRectangleItem();
        rectItem.FriendlyName = cardRenderItem.Name;
        rectItem.X = cardRenderItem.X;
        rectItem.Y = cardRenderItem.Y;
        rectItem.Width = cardRenderItem.Width;
        rectItem.Height = cardRenderItem.Height;
        rectItem.DisplayOrder = cardRenderItem.DisplayOrder;
        rectItem.Color = cardRenderItem.Colour;
        rectItem.FillColour = cardRenderItem.FillColour;
        rectItem.Thickness = cardRenderItem.Thickness;
        return rectItem;
    }

    /**
     * Returns the Base64-decoded Data of the first stored image whose id equals the requested one,
     * or null when the list or id is null or nothing matches.
     */
    private static byte[] findImageData(UUID cardRenderImageId, List<CardRenderImage> images) {
        if (images == null || cardRenderImageId == null) {
            return null;
        }

        for (CardRenderImage img : images) {
            if (!img.CardRenderImageID.equals(cardRenderImageId)) {
                continue;
            }
            return Base64.decode(img.Data, Base64.DEFAULT);
        }
        return null;
    }

    /**
     * A blank DataField selects the stored image by CardRenderImageID. Otherwise the scanned value
     * under the lowercased key is read as hex, and a missing key gives null so Create drops the
     * item.
     */
    private static byte[] resolveImageBytes(
            CardRenderItem cardRenderItem,
            List<CardRenderImage> images,
            HashMap<String, String> scannedData
    ) {
        byte[] imageBytes;
        String dataField = cardRenderItem.DataField;
        if (StringUtils.isBlank(dataField)) {
            imageBytes = findImageData(cardRenderItem.CardRenderImageID, images);
        } else {
            String key = dataField.toLowerCase();
            if (!scannedData.containsKey(key)) {
                imageBytes = null;
            } else {
                imageBytes = ConvertHexStringToByteArray(scannedData.get(key));
            }
        }
        return imageBytes;
    }

    /**
     * Null or empty input gives null. Example: "0A-1B" has a dash at index 2, becomes "0A1B" of
     * length 4, and yields the bytes 0x0A and 0x1B; "ABC" has odd length and gives null.
     */
    public static byte[] ConvertHexStringToByteArray(String hexString) {
        if (StringUtils.isEmpty(hexString)) {
            return null;
        }

        // remove dash separators (e.g. "0A-1B-2C") if present
        if (hexString.length() > 2 && hexString.charAt(2) == '-') {
            hexString = hexString.replace("-", "");
        }
        int len = hexString.length();

        // Length of string must be an even number
        if (len % 2 != 0) {
            return null;
        }

        // Convert each pair of characters into a byte
        byte[] bytes = new byte[len / 2];
        // The first digit of each pair fills the upper four bits: "1B" gives (1 << 4) + 11 = 27.
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    // Joins "}{" separated entries with "~" and keeps only the part between "[{" and "}]"
    private static String extractPayload(String raw) {
        if (StringUtils.isEmpty(raw)) {
            return raw;
        }

        // Example: "[{a}{b}]" becomes "[{a~b}]"; start is 0 and end is 5, so the result is "a~b".
        String workingData = raw.replace("}{", "~");

        int start = workingData.indexOf("[{");

        int end = workingData.indexOf("}]");

        // When either marker is missing, or "}]" comes before "[{", the joined string is returned
        // without trimming.
        if (end >= start &&
                start >= 0 &&
                end > 0) {
            workingData = workingData.substring(start + 2, end);
        }
        return workingData;
    }

    /**
     * Compares the name with each constant's toString, ignoring case; a null or unknown name gives
     * null, which makes Create return null.
     */
    private static EnumCardRenderItemType findRenderType(String renderTypeName) {
        if (renderTypeName == null) return null;

        for (EnumCardRenderItemType value : EnumCardRenderItemType.values()) {
            if (renderTypeName.equalsIgnoreCase(value.toString())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Matches like findRenderType, but a null or unknown name falls back to NotSet instead of
     * null, so a bad alignment never drops the item.
     */
    private static EnumRenderItemHorizontalAlignment parseHorizontalAlignment(String hAlignName) {
        if (hAlignName != null) {
            for (EnumRenderItemHorizontalAlignment value : EnumRenderItemHorizontalAlignment.values()) {
                if (hAlignName.equalsIgnoreCase(value.toString())) {
                    return value;
                }
            }
        }
        return EnumRenderItemHorizontalAlignment.NotSet;
    }

    /**
     * Same rule as the horizontal parser: a null or unknown name gives NotSet.
     */
    private static EnumRenderItemVerticalAlignment parseVerticalAlignment(String vAlignName) {
        if (vAlignName != null) {
            for (EnumRenderItemVerticalAlignment value : EnumRenderItemVerticalAlignment.values()) {
                if (vAlignName.equalsIgnoreCase(value.toString())) {
                    return value;
                }
            }
        }
        return EnumRenderItemVerticalAlignment.NotSet;
    }
}
