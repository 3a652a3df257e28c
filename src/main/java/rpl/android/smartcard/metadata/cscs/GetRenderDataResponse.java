/*
 * Successful render-data response that passes through the decoded reply's timestamp, images and
 * items unchanged. GetSuccess always returns true and does not consult the reply's own Success
 * field, so a reply marked unsuccessful still reports success here.
 */
package rpl.android.smartcard.metadata.cscs;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

class GetRenderDataResponse implements IGetRenderDataResponse {
  
  final GetRenderDataResult result;
  
  GetRenderDataResponse(GetRenderDataResult result) {
    this.result = result;
  }
  
  @Override
  public String GetLastUpdated() {
    return this.result.data.LastUpdated;
  }
  
  @Override
  public CardRenderImage[] GetRenderImages() {
    return this.result.data.RenderImages;
  }
  
  @Override
  public CardRenderItem[] GetRenderItems() {
    return this.result.data.RenderItems;
  }
  
  @Override
  public Boolean GetSuccess() {
    return true;
  }
  
}
