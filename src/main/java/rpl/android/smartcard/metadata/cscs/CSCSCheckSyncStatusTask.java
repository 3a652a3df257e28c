/*
 * Sends one check-sync-status request off the UI thread and hands the outcome to the
 * ICheckSyncStatusEvents given to the constructor. doInBackground copies the params' serial
 * number, ATR, station and reader ids and the two data store checksum replies into a
 * CSCSCheckSyncStatusParameters body. It posts the body with WebServiceClient, asking for a
 * SyncStatus, and wraps either the reply or the exception in a CheckSyncStatusResult. Its progress
 * goes out as plain TaskProgress objects whose text starts with the task name.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.rpl.webservice.WebServiceClient;

import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusResponse;
import rpl.android.smartcard.interfaces.ITaskProgress;
import rpl.torlezo.web.CSCSCheckSyncStatusParameters;
import rpl.torlezo.web.SyncStatus;

/**
 * Asks the service whether a card needs a sync, from its serial, ATR and data store checksums; a
 * failed call comes back as the result's error.
 */
public class CSCSCheckSyncStatusTask extends AsyncTask<ICheckSyncStatusParams, ITaskProgress, IAsyncTaskResult<ICheckSyncStatusResponse>> {

  private String url = null;
  private String apiKey = null;

  private ICheckSyncStatusEvents events = null;

  public CSCSCheckSyncStatusTask(ICheckSyncStatusEvents evs, String URL, String apiKey) {
    super();
    events = evs;
    url = URL;
    this.apiKey = apiKey;
  }

  @Override
  protected IAsyncTaskResult<ICheckSyncStatusResponse> doInBackground(ICheckSyncStatusParams... params) {
    try {
      // Only params[0] is read. Executing with none ends in the catch, which gives a result with a
      // null response.
      ICheckSyncStatusParams param = params[0];

      publishProgress(new TaskProgress("CSCSCheckSyncStatusTask: Generating request..."));
      CSCSCheckSyncStatusParameters bodyData = new CSCSCheckSyncStatusParameters();
      bodyData.CardSerialNo = param.GetCardSerialNo();
      bodyData.CardATR = param.GetCardATR();
      bodyData.StationID = param.GetStationID();
      bodyData.CardReaderID = param.GetCardReaderID();
      bodyData.DS1CheckSumCommandRX = param.GetDS1CheckSumCommandRX();
      bodyData.DS2CheckSumCommandRX = param.GetDS2CheckSumCommandRX();

      WebServiceClient client = new WebServiceClient();
      publishProgress(new TaskProgress("CSCSCheckSyncStatusTask: Calling service..."));
      // The SyncStatus is handed on as an ICheckSyncStatusResponse with a null error, so callers
      // can test getError before reading the result.
      return new CheckSyncStatusResult((SyncStatus) client.send(url, bodyData, SyncStatus.class, true, apiKey), null);
    } catch (Exception e) {
      // On any failure the response is null and the exception is kept.
      return new CheckSyncStatusResult(null, e);
    }
  }

  @Override
  protected void onPostExecute(IAsyncTaskResult<ICheckSyncStatusResponse> result) {
    this.events.onPostExecute(result);
  }

  @Override
  protected void onProgressUpdate(ITaskProgress... progress) {
    this.events.onProgressUpdate(progress);
  }

  /** The service's reply, or the exception that ended the call. */
  private static class CheckSyncStatusResult implements IAsyncTaskResult<ICheckSyncStatusResponse> {

    private final ICheckSyncStatusResponse response;
    private final Exception error;

    /**
     * This file builds it either with a reply and no error, or with no reply and the exception.
     */
    CheckSyncStatusResult(ICheckSyncStatusResponse response, Exception error) {
      this.response = response;
      this.error = error;
    }

    @Override
    public ICheckSyncStatusResponse getResult() {
      return response;
    }

    @Override
    public Exception getError() {
      return error;
    }
  }

}
