/*
 * Runs one round of the card sync conversation off the UI thread. It wraps the completed card
 * commands from the params in a request body, posts it to the configured URL with the API key, and
 * turns the JSON array reply back into messages for the card. Progress texts published in the
 * background step reach the UI thread through AsyncTask. There, they and the final result are
 * handed to the ISyncEvents callbacks. Any exception, including an error message sent by the
 * service, becomes a TaskErrorResult instead of propagating to the caller.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;

import android.rpl.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.EncodedMessage;
import rpl.android.smartcard.cardmodel.Message;
import rpl.android.smartcard.cardmodel.MessageType;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class CSCSProcessCommandListTask extends AsyncTask<IProcessCommandListParams, ITaskProgress, IAsyncTaskResult> {
  
  private String url = null;
  private String apiKey = null;
  
  private ISyncEvents events = null;
  
  public CSCSProcessCommandListTask(ISyncEvents evs, String URL, String apiKey) {
    super();
    events = evs;
    url = URL;
    this.apiKey = apiKey;
  }
  
  /**
   * Only the first params element is read and any further ones are ignored. An empty array throws
   * here, and the catch below turns that into an error result.
   */
  protected IAsyncTaskResult processCommands(IProcessCommandListParams... params) {
    try {
      IProcessCommandListParams param = params[0];
      
      publishProgress(new TaskProgressStatus(this, "Generating request..."));
      JSONRequest_ProcessCommandList bodyData = new JSONRequest_ProcessCommandList(param.GetCommands(), param.StationID(), param.CardReaderID());
      
      WebServiceClient client = new WebServiceClient();
      publishProgress(new TaskProgressStatus(this, "Calling service..."));
      String responseText = (String) client.send(url, bodyData, null, true, apiKey);
      
      List<Message> MessagesToCard = new ArrayList<Message>();
      publishProgress(new TaskProgressStatus(this, "Analysing response..."));
      // A blank or null reply yields an empty message list, so the result carries no commands and
      // continueSync stays true.
      if (!StringUtils.isBlank(responseText)) {
        JSONArray arr = new JSONArray(responseText);
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        for (int i = 0; i < arr.length(); i++) {
          // Each array element is itself a JSON string. Gson decodes it into an EncodedMessage,
          // which is then converted to a Message.
          String json = arr.getString(i);
          EncodedMessage EncodedMessage = gson.fromJson(json, EncodedMessage.class);
          MessagesToCard.add(EncodedMessage.toMessage());
        }
      }
      
      // sync stops once the service ends the conversation or reports the job done
      boolean continueSync = true;
      Iterator<Message> it = MessagesToCard.iterator();
      while (it.hasNext()) {
        Message m = it.next();
        if (m.type == MessageType.EndConversation || m.type == MessageType.ProductionJobOK) {
          continueSync = false;
        }
        // One error message aborts the whole batch, even if an end message came earlier. Its text
        // becomes the CardException message, and the commands already decoded are dropped.
        if (m.type == MessageType.Message_Error) {
          throw new CardException(m.text);
        }
      }
      
      return new ProcessCommandListResult(this, MessagesToCard, continueSync);
    } catch (Exception e) {
      return new TaskErrorResult(this, e);
    }
  }
  
  protected void notifyResult(IAsyncTaskResult result) {
    this.events.onPostExecute(result);
  }
  
  protected void notifyProgress(ITaskProgress... progress) {
    this.events.onProgressUpdate(progress);
  }
  
  @Override
  protected IAsyncTaskResult doInBackground(IProcessCommandListParams... params) {
    return this.processCommands(params);
  }
  
  /**
   * AsyncTask calls this and onProgressUpdate on the UI thread, so the events callbacks also run
   * there.
   */
  protected void onPostExecute(IAsyncTaskResult result) {
    this.notifyResult(result);
  }
  
  protected void onProgressUpdate(ITaskProgress... progress) {
    this.notifyProgress(progress);
  }
  
}
