/*
 * Render-data response used when the task failed. GetSuccess is false and the timestamp, images
 * and items are all null, so callers should test GetSuccess before reading the arrays.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

class GetRenderDataErrorResponse implements IGetRenderDataResponse {
  
  final GetRenderDataErrorResult result;
  
  GetRenderDataErrorResponse(GetRenderDataErrorResult result) {
    this.result = result;
  }
  
  @Override
  public String GetLastUpdated() {
    return null;
  }
  
  @Override
  public CardRenderImage[] GetRenderImages() {
    return null;
  }
  
  @Override
  public CardRenderItem[] GetRenderItems() {
    return null;
  }
  
  @Override
  public Boolean GetSuccess() {
    return false;
  }
  
}
