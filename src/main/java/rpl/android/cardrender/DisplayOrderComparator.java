/*
 * Orders image items by ascending DisplayOrder, returning -1, 0 or 1 so the renderer draws lower
 * values first; any other element type fails the cast.
 */
package rpl.android.cardrender;

import java.util.Comparator;

import rpl.android.cardrendertransform.models.CardRenderImageItem;

final class DisplayOrderComparator implements Comparator {
	public int compareDisplayOrder(CardRenderImageItem o1, CardRenderImageItem o2) {
		return o1.DisplayOrder == o2.DisplayOrder ? 0 : o1.DisplayOrder < o2.DisplayOrder ? -1 : 1;
	}

	public int compare(Object o1, Object o2) {
		return compareDisplayOrder((CardRenderImageItem) o1, (CardRenderImageItem) o2);
	}
}
