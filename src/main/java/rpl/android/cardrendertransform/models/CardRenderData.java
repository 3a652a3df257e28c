/*
 * Collects the render models for one card: an optional background image and separate lists of
 * text, image and rectangle items, each list starting empty.
 */
package rpl.android.cardrendertransform.models;

import java.util.ArrayList;
import java.util.List;

public class CardRenderData {
    public CardRenderImageItem BackgroundImage;
    public List<CardRenderTextItem> CardRenderTextItems = new ArrayList<>();
    public List<CardRenderImageItem> CardRenderImageItems = new ArrayList<>();
    public List<CardRenderRectangleItem> CardRenderRectangleItems = new ArrayList<>();
}
