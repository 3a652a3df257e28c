package rpl.torlezo.web;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;
import rpl.android.smartcard.metadata.cscs.JSONResponse_GetRenderData;

/**
 * Reply of data/getcardrenderdata, read by Gson and handed on through IGetRenderDataResponse.
 */
public class GetRenderDataResponse extends JSONResponse_GetRenderData implements IGetRenderDataResponse
{
    public CardRenderItem[] GetRenderItems()
    {
        return RenderItems;
    }

    public CardRenderImage[] GetRenderImages()
    {
        return RenderImages;
    }

    public Boolean GetSuccess()
    {
        return Success;
    }

    public String GetLastUpdated()
    {
        return LastUpdated;
    }
}
