/*
 * Render data response: render items and images, a success flag, and last-updated as a String.
 */
package rpl.android.smartcard.interfaces;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;

public interface IGetRenderDataResponse {
	CardRenderItem[] GetRenderItems();
	CardRenderImage[] GetRenderImages();
	Boolean GetSuccess();
	String GetLastUpdated();
}
