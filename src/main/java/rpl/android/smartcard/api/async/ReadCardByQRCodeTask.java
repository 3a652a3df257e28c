/*
 * Turns a scanned QR code string into a card read result, asking a web service for the full card
 * data when the code is valid and current and the device is online. processQRCode decrypts and
 * parses the code, checks the signature on its read token, and compares its timestamp with the
 * swipe time. It then returns an expired or offline result or calls requestCardData. That method
 * posts the read details with the token and passes the reply to handleServerResponse, which
 * decrypts, verifies and parses the card data and builds a Node through buildCardData and
 * convertApplet. Every outcome is shaped by buildResult. readCard turns a CardException into an
 * error result, and progress and results go to the listener on the UI thread.
 */
package rpl.android.smartcard.api.async;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.rpl.webservice.WebServiceClient;
import android.rpl.webservice.WebServiceException;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import rpl.android.smartcard.cardmodel.FileInfo;
import rpl.android.smartcard.cardmodel.Node;
import rpl.android.smartcard.cardmodel.Record;
import rpl.android.smartcard.cardmodel.CardException;
import rpl.android.smartcard.api.SmartCardAPIConfig;
import rpl.android.smartcard.api.enums.enumCardReadSwipeMethod;
import rpl.android.smartcard.api.enums.enumQRCodeReadResult;
import rpl.android.smartcard.api.helpers.DataHelpers;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.CardDataApplet;
import rpl.android.smartcard.api.obj.CardDataDataStore;
import rpl.android.smartcard.api.obj.CardDataResponse;
import rpl.android.smartcard.api.obj.GetCardDataFromReadTokenRequest;
import rpl.android.smartcard.api.obj.GetCardDataFromReadTokenResponse;
import rpl.android.smartcard.api.obj.Loader;
import rpl.android.smartcard.api.obj.QRCodeJSONValues;
import rpl.android.smartcard.api.obj.QRCodeMemberInfo;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class ReadCardByQRCodeTask extends  android.os.AsyncTask<ReadCardByQRCodeTaskParams, ITaskProgress, AsyncTaskResult<ReadCardByQRCodeTaskResult>> {

	private IReadCardByQRCodeTaskEvents listener = null;	
	/**
	 * Used to read the service node and API key settings and to query the network state.
	 */
	private Context context;
		
	public ReadCardByQRCodeTask(Context context, IReadCardByQRCodeTaskEvents listener){
		this.listener = listener;	
		this.context = context;
	}
	
	/* decrypts card data returned by the server */
	private static String decryptCardData(String encodedCardData, String initVector){
		
		// Returns null for null or empty input and for any failure in Base64 decoding, decryption
		// or UTF-8 conversion, so callers cannot tell these cases apart. The initVector string's
		// UTF-8 bytes are the first argument to DataHelpers.decrypt.
		if(encodedCardData == null || encodedCardData.length() == 0) return null;
		
		try{
			byte[] encryptedcardData = Base64.decode(encodedCardData, Base64.NO_WRAP);			
			byte[] ivBytes = initVector.getBytes("UTF-8");			
			byte[] decryptedBytes = DataHelpers.decrypt(ivBytes, Loader.loaderInfo(3), encryptedcardData);
			String decryptedText = new String(decryptedBytes, "UTF-8");
			return decryptedText;
		}
		catch(Exception e){
			return null;
		}	
	}
	
	/* Converts an applet that has been read from the server to the card model. */
	private FileInfo convertApplet(CardDataApplet cda){
		
		// A null applet yields null, which buildCardData uses to reject a missing primary applet
		// and to skip absent secondary or third-party ones.
		if(cda == null) return null;
		
		FileInfo fi = new FileInfo();
		// Both names are turned into bytes with the platform default charset, so both must be
		// non-null.
		fi.aid = cda.aid.getBytes();
		fi.appletLoadName = cda.appletLoadName.getBytes();
		
		List<Record> dataRecords = new ArrayList<Record>();
		if(cda.xmlDataStores != null){
			for(CardDataDataStore cdds : cda.xmlDataStores){
				// Each datastore keeps its server index and its Base64-decoded payload. A missing
				// list gives an empty list rather than null.
				Record rec = new Record(cdds.index, Base64.decode(cdds.dataStore, Base64.DEFAULT));
				dataRecords.add(rec);
			}
		}		
		fi.xmlRecords = dataRecords;
		
		List<Record> imageRecords = new ArrayList<Record>();
		if(cda.imageDataStores != null){
			for(CardDataDataStore cdds : cda.imageDataStores){
				Record rec = new Record(cdds.index, Base64.decode(cdds.dataStore, Base64.DEFAULT));
				imageRecords.add(rec);
			}
		}		
		// Image datastores go into imageRecords, while XML datastores go into xmlRecords.
		fi.imageRecords = imageRecords;
		return fi;
	}
	
	/* Builds the card model from card data that has been read from the server. */
	private Node buildCardData(CardDataResponse cardData) throws CardException{
		
		Node root = new Node();
		root.serialNumber = cardData.serialNumber;
		// The last-updated field holds the build time in milliseconds.
		root.lastUpdated = System.currentTimeMillis();
		
		// This throws when the primary applet is missing, so every Node returned has one; the
		// secondary and third-party lists can end up empty.
		FileInfo primaryApplet = convertApplet(cardData.primaryApplet);
		if(primaryApplet == null) throw new CardException("Primary applet data response from server is null or unrecognised.");
		// Secondary applets are stored in secondaryApplets and third-party applets in thirdPartyApplets. Null entries
		// in either list are skipped.
		root.primaryApplet = primaryApplet;
		
		if(cardData.secondaryApplets != null){
			for(CardDataApplet cda : cardData.secondaryApplets){
				FileInfo secondaryApplet = convertApplet(cda);
				if(secondaryApplet != null) root.secondaryApplets.add(secondaryApplet);
			}
		}
		
		if(cardData.thirdPartyApplets != null){
			for(CardDataApplet cda : cardData.thirdPartyApplets){
				FileInfo thirdPartyApplet = convertApplet(cda);
				if(thirdPartyApplet != null) root.thirdPartyApplets.add(thirdPartyApplet);		
			}
		}	
		return root;
	}
	
	
	/* CardData has been sent back by the server for us to decrypt, verify and process. */
	private Node processCardDataResponse(GetCardDataFromReadTokenResponse response, String initVector) throws CardException{
		
		publishProgress(new TaskProgress("Processing card data response..."));
		
		// A null here covers both missing data and data that cannot be decrypted;
		// handleServerResponse reports either case as a service error.
		String decryptedCardData = decryptCardData(response.cardData, initVector);
		if(decryptedCardData == null) return null;
		
		// The signature is checked against the decrypted JSON text, not the encrypted payload,
		// using two values from Loader. A bad signature throws, unlike a decryption or parse
		// failure, which returns null.
		boolean signatureValid = DataHelpers.verifyCardDataSignature(response.cardDataSignature, decryptedCardData, Loader.loaderInfoStr(5), Loader.loaderInfoStr(4));
		if(!signatureValid) throw new CardException("This is not a valid QR code");
		
		CardDataResponse cardData;
		try{
			cardData = new Gson().fromJson(decryptedCardData, CardDataResponse.class);
		}
		catch(Exception e){
			/* do not throw an exception here because the error will be generated further down if cardData is null */
			return null;
		}
		
		// Gson returns null for empty input, which is handled the same way as a parse failure.
		if(cardData == null) return null;
		return buildCardData(cardData);
	}
	
	private ReadCardByQRCodeTaskResult unrecognisedResult(String qrCodeString){
		// Carries the raw string back but no member info, because the code could not be decoded.
		return buildResult(enumQRCodeReadResult.QRCODE_UNKNOWN,
						   "QR code was not recognised.", 
						   null, 
						   null, 
						   null, 
						   qrCodeString);
	}
	
	
	private ReadCardByQRCodeTaskResult requestCardData(String readToken, ReadCardByQRCodeTaskParams params, QRCodeJSONValues qrCodeValues) throws CardException{
	
		publishProgress(new TaskProgress("Requesting latest card data..."));
				
		WebServiceClient wsClient = new WebServiceClient();
		
		// The location, reader, position and swipe details come from params.cardReadInfo, the
		// payload id comes from the decoded QR code, and the token comes from its verified prefix.
		GetCardDataFromReadTokenRequest  request = new GetCardDataFromReadTokenRequest();
		request.locationName 		 = params.cardReadInfo.locationName;
		request.readerName 			 = params.cardReadInfo.readerName; 
		request.longitude 			 = params.cardReadInfo.longitude;
		request.latitude 			 = params.cardReadInfo.latitude;
		request.cardReadDateTime 	 = params.cardReadInfo.cardReadSwipeDateTime;
		request.cardReadSwipeType	 = params.cardReadInfo.cardReadSwipeType.toString();
		request.payloadUniqueID		 = qrCodeValues.id;
		request.cardReadSwipeMethod  = enumCardReadSwipeMethod.QRCODE.toString();		
		request.cardReadToken 		 = readToken;
		request.noCardData     		 = false;
		
		GetCardDataFromReadTokenResponse response;
		try{	
			// Both settings are read on each call, so values stored later with SetString take
			// effect for the next request.
			String apiKey = SmartCardAPIConfig.GetString(SmartCardAPIConfig.Setting.APIKEY, this.context);
			
			response = (GetCardDataFromReadTokenResponse) wsClient.send(SmartCardAPIConfig.GetString(SmartCardAPIConfig.Setting.SERVICENODE, this.context) + "/api/CardData/GetCardDataFromReadToken", 
					  request, 
					  GetCardDataFromReadTokenResponse.class, 
					  true, 
					  apiKey /*add API key*/);
		}
		catch(WebServiceException wsex){
			// A socket timeout as the cause is reported as TIMEOUT; any other web service failure
			// becomes SERVICE_ERROR. Neither result carries a message, but both keep the decoded
			// member info.
			if(wsex.cause != null && wsex.cause instanceof SocketTimeoutException){
				return buildResult(enumQRCodeReadResult.TIMEOUT,
						 null,
						 null, 
						 null, 
						 qrCodeValues, 
						 params.qrCodeString);
			}
			else{
				return buildResult(enumQRCodeReadResult.SERVICE_ERROR,
						 null,
						 null, 
						 null, 
						 qrCodeValues, 
						 params.qrCodeString);
			}
		}

		try{		
			ReadCardByQRCodeTaskResult result;
			// Any status outside 200 to 299, for example 404 or 500, gives a service error whose
			// message includes the code; only 2xx replies are parsed.
			if(wsClient.lastResponseCode < 200  || wsClient.lastResponseCode > 299 ){	
				publishProgress(new TaskProgress("Unable to get the card details due to a server error"));
				result = buildResult(enumQRCodeReadResult.SERVICE_ERROR,
									 "Unable to contact the server to get the card details. HTTP Response code [" + String.valueOf(wsClient.lastResponseCode) + "].", 
									 null, 
									 null, 
									 qrCodeValues, 
									 params.qrCodeString);				
			}
			else{			
				// The request's iVKey value is used as the init vector for decrypting the returned
				// card data.
				result = handleServerResponse(response, request.iVKey, params.qrCodeString, qrCodeValues);			
			}			
			return result;
		}
		catch(Exception e){
			// Any exception from response handling, including a CardException for a bad signature
			// or an unhandled result code, is wrapped again here with its cause.
			throw new CardException("Unexpected error exception processing the card data response from the server.", e);
		}
	}
	
	private ReadCardByQRCodeTaskResult buildResult(enumQRCodeReadResult reason, String reasonText, Node cardData, IMetadata metadata, QRCodeJSONValues qrCodeValues, String qrCodeString){
		ReadCardByQRCodeTaskResult result = new ReadCardByQRCodeTaskResult();
		result.qrCodeReadResult = reason;
		result.rejectedMessage = reasonText;
		result.CardData = cardData;
		result.Metadata = metadata;
		result.qrCodeString = qrCodeString;
		// Member info is filled only when the QR code was decoded; its number, name and scheme
		// come from the cn, us and cs fields.
		if( qrCodeValues != null ){
			result.qrCodeMemberInfo = new QRCodeMemberInfo();
			result.qrCodeMemberInfo.cscsNumber = qrCodeValues.cn;
			result.qrCodeMemberInfo.fullName = qrCodeValues.us;
			result.qrCodeMemberInfo.scheme = qrCodeValues.cs;
		}
		return result;
	}
	
	private ReadCardByQRCodeTaskResult handleServerResponse(GetCardDataFromReadTokenResponse response, String iVKey, String qrCodeString, QRCodeJSONValues qrCodeValues) throws CardException {
		ReadCardByQRCodeTaskResult result;
		// A missing reply or a missing result code is a service error rather than an exception.
		if(response == null || response.result == null){
			result = buildResult(enumQRCodeReadResult.SERVICE_ERROR,
									"Server response was blank.", 
									null, 
									null,
									qrCodeValues, 
									qrCodeString);				
		}
		else {
			// SUCCESS needs card data that decrypts, verifies and parses. REJECTED passes the
			// server's reason through, RETRY_LATER is returned as it is, and any other result
			// throws.
			switch(response.getResult()){
				case SUCCESS:{
					if(response.cardData == null){
						result = buildResult(enumQRCodeReadResult.SERVICE_ERROR,
											 "Server response returned some blank data.", 
										 	 null,
										 	 null,
										 	 qrCodeValues, 
										 	 qrCodeString);
					}
					else{
						// This may throw when the card data signature fails, which ends the task
						// with an error instead of a result.
						Node cardData = processCardDataResponse(response, iVKey);							
						// In this branch response.cardData is non-null, so the test comes down to
						// whether processing returned null.
						if(cardData == null && response.cardData != null){
							// if card data was returned but could not be parsed by processCardDataResponse then it should fail at this point.
							result = buildResult(enumQRCodeReadResult.SERVICE_ERROR,
												 "Unable to process data returned by the server.", 
												 null, 
												 null,
												 qrCodeValues, 
												 qrCodeString);				
						}
						else{			
							// metadata must be set by the caller.
							publishProgress(new TaskProgress("Completed successfully"));
							result = buildResult(enumQRCodeReadResult.SUCCESS,
									 null,
									 cardData, 
									 null, 
									 qrCodeValues, 
									 qrCodeString);
						}						
					}
					break;
				}
				case REJECTED:{
					result = buildResult(enumQRCodeReadResult.SERVER_REJECTED,
										 response.rejectionReason, 
										 null, 
										 null, 
										 qrCodeValues, 
										 qrCodeString);
					break;
				}
				case RETRY_LATER:{
					result = buildResult(enumQRCodeReadResult.RETRY_LATER,
										 null, 
										 null, 
										 null, 
										 qrCodeValues, 
										 qrCodeString);
					break;
				}
				default:{
					throw new CardException("Unhandled server response code [" + response.result + "] when submitting a QR code read.");
				}
			}
		}
		return result;
	}
	
	private ReadCardByQRCodeTaskResult processQRCode(ReadCardByQRCodeTaskParams params) throws CardException{
		publishProgress(new TaskProgress("Verifying QR code..."));
		ReadCardByQRCodeTaskResult result;
		// A null params object throws, whereas a null or empty QR string is only reported as
		// unrecognised.
		if(params == null) throw new CardException("Bad parameter values. Unable to process the QR code.");
		
		if(params.qrCodeString == null || params.qrCodeString.length() == 0){
			result = unrecognisedResult(params.qrCodeString);
		}
		else{			
			
			String QRCodeString = params.qrCodeString;
			String dataString;
			
			/* decrypt the QR code string */
			try{
				byte[] encryptedQrCode = Base64.decode(QRCodeString, Base64.DEFAULT);
				// The first two decryption arguments both come from Loader. Any decode or decrypt
				// failure marks the code as unrecognised rather than failing the task.
				dataString = new String(DataHelpers.decrypt(Loader.loaderInfo(2), Loader.loaderInfo(1), encryptedQrCode),"UTF-8");
			}
			catch(Exception e){
				return unrecognisedResult(params.qrCodeString);
			}
			
			/*
			 * convert the decrypted QR code string to JSON 
			 */
			QRCodeJSONValues qrCodeValues;
			try{
				// Malformed JSON means an unrecognised code; any other Gson failure throws with
				// the decrypted text in the message.
				qrCodeValues = new Gson().fromJson(dataString, QRCodeJSONValues.class);
			}
			catch(JsonSyntaxException jse){
				return unrecognisedResult(params.qrCodeString);
			}
			catch(Exception e){
				throw new CardException("Exception raised when trying to convert the QR code to JSON [" + dataString + "].", e);
			}
			
			// st must hold at least 38 characters: the first 36 are the read token and the rest,
			// at least two, is its signature. For example, a 40-character st gives a 36-character
			// token and a 4-character signature.
			if(qrCodeValues.st.length() < 38){
				result = unrecognisedResult(params.qrCodeString);
			}
			else{
				//extract possible iVKey & signature		
				String possibleReadToken = qrCodeValues.st.substring(0, 36);
				String possibleSignature = qrCodeValues.st.substring(36, qrCodeValues.st.length());
				
				//verify the signature
				boolean signatureVerified = DataHelpers.verifyCardDataSignature(possibleSignature, possibleReadToken, Loader.loaderInfoStr(5), Loader.loaderInfoStr(4));
				// A code that decrypts and parses but carries a bad token signature throws instead
				// of returning unrecognised.
				if(!signatureVerified){
					throw new CardException("A CardReadToken from an unpacked QR code read has failed signature verification ["+ dataString +"]. Suggests problem at server with signature generation or in-proper use. Requires further investigation.");
				}
				else{
					
					/*
					 * check if the QR code has expired
					 */
					long qrcodetimestamp;
					
					try{
						// ts is compared with the swipe time's getTime() value, so both must use
						// the same unit; a ts that cannot be parsed throws.
						qrcodetimestamp = Long.parseLong(qrCodeValues.ts);
					}
					catch(Exception e){
						throw new CardException("Unable to parse the time from an unpacked QR code which has passed verification. ["+ dataString +"]");
					}
					
					// The difference is positive when the swipe happened after the code's
					// timestamp. For example, a swipe at 1,000,000 and a ts of 300,000 give
					// 700,000, which is above the 600,000 limit, so the code has expired; a ts of
					// 1,250,000 gives -250,000, which is inside the -300,000 limit.
					long clockdiff = params.cardReadInfo.cardReadSwipeDateTime.getTime() - qrcodetimestamp;
					// five min backwards allowance
					// ten min forwards allowance
					if(clockdiff < -300000 || clockdiff > 600000){
						// outside the allowance so the QR code is treated as expired
						
						result = buildResult(enumQRCodeReadResult.QRCODE_EXPIRED,
								             "QR code has expired.", 
											 null, 
											 params.metadata,
											 qrCodeValues, 
											 params.qrCodeString);
					}
					else{
						// forceOfflineMode skips the network check. Either way, the offline result
						// keeps the decoded member info and metadata but has no card data.
						if(params.forceOfflineMode || !this.isNetworkAvailable()){
							publishProgress(new TaskProgress("Offline - unable to get card data"));
							result = buildResult(enumQRCodeReadResult.OFFLINE,
												 null, 
												 null, 
												 params.metadata,
												 qrCodeValues, 
												 params.qrCodeString);
						}
						else{				
							// ask the server for the card data using the read token
							result = requestCardData(possibleReadToken, params, qrCodeValues);
							
							/* requestCardData does not set the metadata, so set it here */
							result.Metadata = params.metadata;
						}						
					}
				}				
			}			
		}		
		return result;
	}
	
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean isConnected = false;
	    // No active network, or one in any state other than connected or connecting, counts as
	    // offline.
	    if (activeNetwork != null) {
	    	// connected or connecting
	        if (activeNetwork.getState() == NetworkInfo.State.CONNECTED || 
	        	activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
	            isConnected = true;
	        }
	    }
	    return isConnected;
	}
	
	protected AsyncTaskResult<ReadCardByQRCodeTaskResult> readCard(ReadCardByQRCodeTaskParams... params) {	
		AsyncTaskResult<ReadCardByQRCodeTaskResult> asyncResult;
		try{
			// Only the first params entry is processed. A CardException becomes an error result
			// after a progress message; other exceptions are not caught here.
			ReadCardByQRCodeTaskResult result = processQRCode(params[0]);
			asyncResult = new AsyncTaskResult<ReadCardByQRCodeTaskResult>(result);			
		}
		catch(CardException ce){
			publishProgress(new TaskProgress("Exception thrown while processing the QR code..."));
			asyncResult = new AsyncTaskResult<ReadCardByQRCodeTaskResult>(ce);
		}		
		return asyncResult;
	}
		
	protected void deliverResult(AsyncTaskResult<ReadCardByQRCodeTaskResult> result){
		listener.onPostExecute(result);
	}
	
	protected void deliverProgress(ITaskProgress... progress){
		listener.onProgressUpdate(progress);
	}
	
	@Override
	protected AsyncTaskResult<ReadCardByQRCodeTaskResult> doInBackground(ReadCardByQRCodeTaskParams... params) {
		return this.readCard(params);
	}
	@Override
	protected void onPostExecute(AsyncTaskResult<ReadCardByQRCodeTaskResult> result) {
		deliverResult(result);			
	}
	
	@Override
	protected void onProgressUpdate(ITaskProgress... progress) {
		deliverProgress(progress);
	    
	}
	
	/**
	 * Implemented by the caller; both methods are called from AsyncTask's UI-thread callbacks.
	 */
	public interface IReadCardByQRCodeTaskEvents {
		void onPostExecute(AsyncTaskResult<ReadCardByQRCodeTaskResult> result);
		void onProgressUpdate(ITaskProgress... progress);
	}
	
}
