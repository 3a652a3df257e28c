/*
 * Fetches render data off the UI thread. It builds a JSONRequest_GetRenderData from the params'
 * last-updated value, card scheme name and platform. It posts the request with WebServiceClient,
 * expecting a JSONResponse_GetRenderData, and returns that in a GetRenderDataResult. Any
 * exception, including a failed cast of the reply, becomes a GetRenderDataErrorResult. Progress
 * messages and the result go to the IGetRenderDataEvents given to the constructor.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.rpl.webservice.WebServiceClient;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Asks the service for the render data changed since a date; a failed call comes back as a
 * GetRenderDataErrorResult.
 */
public class CSCSGetRenderDataTask extends AsyncTask<IGetRenderDataParams, ITaskProgress, IAsyncTaskResult> {

  private String url = null;
  private String apiKey = null;

  private IGetRenderDataEvents events = null;

  public CSCSGetRenderDataTask(IGetRenderDataEvents evs, String URL, String apiKey) {
    super();
    events = evs;
    url = URL;
    this.apiKey = apiKey;
  }

  @Override
  protected IAsyncTaskResult doInBackground(IGetRenderDataParams... params) {
    try {
      // Only params[0] is read. Executing with no parameters ends in the catch.
      IGetRenderDataParams param = params[0];

      publishProgress(new GetRenderDataProgress(this, "Generating request..."));
      JSONRequest_GetRenderData bodyData = new JSONRequest_GetRenderData(param.GetLastUpdated(), param.GetCardSchemeName(), param.GetPlatform());

      WebServiceClient client = new WebServiceClient();
      publishProgress(new GetRenderDataProgress(this, "Calling service..."));
      // The reply is asked for as JSONResponse_GetRenderData and cast to it before it is wrapped.
      JSONResponse_GetRenderData response = (JSONResponse_GetRenderData) client.send(url, bodyData, JSONResponse_GetRenderData.class, true, apiKey);

      return new GetRenderDataResult(this, response);
    } catch (Exception e) {
      return new GetRenderDataErrorResult(this, e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onPostExecute(IAsyncTaskResult result) {
    this.events.onPostExecute(result);
  }

  @Override
  protected void onProgressUpdate(ITaskProgress... progress) {
    this.events.onProgressUpdate(progress);
  }

}
