/*
 * Runs one card-inserted call off the UI thread. It builds the request from the params' serial
 * number, ATR, station and reader ids, posts it with WebServiceClient, and turns the reply, a JSON
 * array of encoded messages, into Messages. It then checks every message. EndConversation or
 * ProductionJobOK clears the continue flag, and a Message_Error is thrown as a CardException with
 * the message's text. Progress and the final result both go to the ISyncEvents given to the
 * constructor.
 */
package rpl.android.smartcard.metadata.cscs;

import android.os.AsyncTask;
import android.rpl.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.cardmodel.EncodedMessage;
import rpl.android.smartcard.cardmodel.Message;
import rpl.android.smartcard.cardmodel.MessageType;
import rpl.android.smartcard.interfaces.IAsyncTaskResult;
import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ITaskProgress;

/**
 * Tells the service a card was inserted and takes back its first messages for the card, read as
 * CSCSProcessCommandListTask reads them; any failure comes back as a CardInsertedErrorResult.
 */
public class CSCSCardInsertedTask extends AsyncTask<ICardInsertedParams, ITaskProgress, IAsyncTaskResult> {

  private String url = null;
  private String apiKey = null;

  private ISyncEvents events = null;

  public CSCSCardInsertedTask(ISyncEvents evs, String URL, String apiKey) {
    super();
    events = evs;
    url = URL;
    this.apiKey = apiKey;
  }

  @Override
  protected IAsyncTaskResult doInBackground(ICardInsertedParams... params) {
    try {
      // Only the first parameter object is used. Executing with none throws here, and the catch
      // turns that into an error result.
      ICardInsertedParams param = params[0];

      publishProgress(new CardInsertedProgress(this, "Generating request..."));
      JSONRequest_CardInserted bodyData = new JSONRequest_CardInserted(param.GetCardSerialNo(), param.GetCardATR(), param.StationID(), param.CardReaderID());

      WebServiceClient client = new WebServiceClient();
      publishProgress(new CardInsertedProgress(this, "Calling service..."));
      // No result class is given, and the reply is cast to String, so it is parsed by hand below.
      String responseText = (String) client.send(url, bodyData, null, true, apiKey);

      List<Message> MessagesToCard = new ArrayList<Message>();
      publishProgress(new CardInsertedProgress(this, "Analysing response..."));
      // A blank reply gives an empty list and a result whose continueSync stays true.
      if (!StringUtils.isBlank(responseText)) {
        JSONArray arr = new JSONArray(responseText);
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        for (int i = 0; i < arr.length(); i++) {
          // getString gives each array element as JSON text, which Gson maps onto EncodedMessage
          // by field name.
          EncodedMessage encodedMessage = gson.fromJson(arr.getString(i), EncodedMessage.class);
          MessagesToCard.add(encodedMessage.toMessage());
        }
      }

      // sync stops once the service ends the conversation or reports the job done
      boolean continueSync = true;
      for (Message m : MessagesToCard) {
        if (m.type == MessageType.EndConversation || m.type == MessageType.ProductionJobOK) {
          continueSync = false;
        }
        // This check runs on every message, so an error anywhere in the list fails the task, even
        // one that follows an EndConversation.
        if (m.type == MessageType.Message_Error) {
          throw new CardException(m.text);
        }
      }

      return new CardInsertedResult(this, MessagesToCard, continueSync);
    } catch (Exception e) {
      // Covers the network call, JSON parsing and the thrown Message_Error alike.
      return new CardInsertedErrorResult(this, e);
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
