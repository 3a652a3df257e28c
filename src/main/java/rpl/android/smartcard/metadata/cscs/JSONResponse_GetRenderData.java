/*
 * Decoded render-data reply holding the last-update text, a success flag, and the render images
 * and items, with only the default constructor.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;

public class JSONResponse_GetRenderData {
  public String LastUpdated;
  public boolean Success;
  public CardRenderImage[] RenderImages;
  public CardRenderItem[] RenderItems;
}
