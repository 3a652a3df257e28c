/*
 * Posts one heartbeat off the UI thread. It builds a JSONRequest_DoHeartbeat from the params'
 * station, service description, reader, reader description and user data plus the API key. It
 * sends the request with WebServiceClient, expecting a JSONResponse_DoHeartbeat, and returns that
 * in a DoHeartbeatResult. Any exception becomes a DoHeartbeatErrorResult. Progress and the result
 * go to the IDoHeartbeatEvents given to the constructor.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.rpl.webservice.WebServiceClient;

import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Posts a heartbeat to the service; a failed call comes back as a DoHeartbeatErrorResult.
 */
public class CSCSDoHeartbeatTask extends AsyncTask<IDoHeartbeatParams, ITaskProgress, IAsyncTaskResult> {

  private String url = null;
  private String apiKey = null;

  private IDoHeartbeatEvents events = null;

  public CSCSDoHeartbeatTask(IDoHeartbeatEvents evs, String URL, String apiKey) {
    super();
    events = evs;
    url = URL;
    this.apiKey = apiKey;
  }

  @Override
  protected IAsyncTaskResult doInBackground(IDoHeartbeatParams... params) {
    try {
      // Only the first parameter object is used. An empty call fails into the catch.
      IDoHeartbeatParams param = params[0];

      publishProgress(new DoHeartbeatProgress(this, "Generating request..."));
      // The API key goes both into the body and, below, to send.
      JSONRequest_DoHeartbeat bodyData = new JSONRequest_DoHeartbeat(param.GetStationID(), param.GetServiceDescription(), param.GetReaderID(), param.GetReaderDescription(), param.GetUserData(), apiKey);

      WebServiceClient client = new WebServiceClient();
      publishProgress(new DoHeartbeatProgress(this, "Calling service..."));
      JSONResponse_DoHeartbeat response = (JSONResponse_DoHeartbeat) client.send(url, bodyData, JSONResponse_DoHeartbeat.class, true, apiKey);

      return new DoHeartbeatResult(this, response);
    } catch (Exception e) {
      return new DoHeartbeatErrorResult(this, e);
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
