/*
 * Builds JSON requests for a card-station web service and turns the replies into app objects. Each
 * static method fills a parameter object, appends an endpoint path to the given base URL and hands
 * both to one shared WebServiceClient with the security token. When a response class is given, the
 * client's result is cast to that type; otherwise the client's result is cast to String and parsed
 * here with org.json and Gson. Methods prefixed CSCS use a second request shape: they send serial
 * and ATR as hex where the others use Base64, and they pass smartcard commands through
 * ConvertToCSCS and ConvertFromCSCS, which rename command types and re-encode APDU header bytes.
 * CardInserted returns the commands to run on a card, and ProcessCommands sends back the completed
 * Card_Access commands and receives the next list.
 */
package rpl.torlezo.web;

import android.content.Context;
import android.rpl.webservice.WebServiceClient;
import android.rpl.webservice.WebServiceException;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rpl.android.smartcard.interfaces.IGetRenderDataResponse;
import rpl.android.smartcard.metadata.cscs.JSONRequest_CardInserted;
import rpl.android.smartcard.metadata.cscs.JSONRequest_DoHeartbeat;
import rpl.torlezo.model.AwardableComp;
import rpl.torlezo.model.CompanyName;
import rpl.torlezo.model.CompetenceName;
import rpl.torlezo.model.DenyReason;
import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.model.Project;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.ProjectName;
import rpl.torlezo.model.ProjectSite;
import rpl.torlezo.model.ScheduledComp;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.SiteName;
import rpl.torlezo.model.SiteZone;
import rpl.torlezo.model.SupervisorData;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.ZoneCompetence;
import rpl.torlezo.model.ZoneName;
import rpl.torlezo.smartcard.SmartcardCommand;
import rpl.torlezo.util.HexCodec;

/**
 * Holds no state besides apiClient. Every method is static and builds its own Gson, so concurrent
 * calls share only the client.
 */
public class JSONServices
{
    /**
     * One client instance serves every request in the class. Each call passes its own URL and
     * token, so nothing request-specific is kept here.
     */
    private static WebServiceClient apiClient = new WebServiceClient();


    /**
     * Reports the station to the general API with exactly one reader, wrapped in the CardReaders
     * list that this request type carries. The client deserializes the reply into HeartBeatInfo,
     * and a WebServiceException from the client propagates to the caller.
     */
    public static HeartBeatInfo DoHeartbeat(Context context, String securityToken, String webServiceUrl,
                                            String stationId, String serviceDescription, String readerId,
                                            String readerDescription, String userData) throws WebServiceException
    {
        DoHeartBeatParameters params = new DoHeartBeatParameters();
        params.CardReaders = new ArrayList<CardReader>();
        CardReader reader = new CardReader(readerId, readerDescription);
        params.CardReaders.add(reader);
        params.StationID = stationId;
        params.ServiceDescription = serviceDescription;
        params.UserData = userData;
        String url = webServiceUrl + "/general/doheartbeat";
        return (HeartBeatInfo) (apiClient.send(url, params, HeartBeatInfo.class, true, securityToken));
    }

    /**
     * Heartbeat for the CSCS API. Its request carries the reader as flat ReaderID and
     * ReaderDescription fields instead of a list, and it posts to /doheartbeat at the root of the
     * base URL rather than under /general. The reply still maps to HeartBeatInfo.
     */
    public static HeartBeatInfo CSCSDoHeartbeat(Context context, String securityToken, String webServiceUrl, String stationId, String serviceDescription,
                                                String readerId, String readerDescription, String userData) throws WebServiceException
    {
        JSONRequest_DoHeartbeat params = new JSONRequest_DoHeartbeat();
        params.StationID = stationId;
        params.ServiceDescription = serviceDescription;
        params.ReaderID = readerId;
        params.ReaderDescription = readerDescription;
        params.UserData = userData;
        String url = webServiceUrl + "/doheartbeat";
        return (HeartBeatInfo) (apiClient.send(url, params, HeartBeatInfo.class, true, securityToken));
    }


    /**
     * No response class is given, so the body comes back as text. Boolean.valueOf yields true only
     * for "true" in any letter case, and false for null or any other text, so an unexpected reply
     * reads as an unknown card.
     */
    public static boolean IsCardKnown(Context context, String securityToken, String webServiceUrl, String serialNumber) throws WebServiceException
    {
        CardKnownParameters params = new CardKnownParameters();
        params.SerialNumber = serialNumber;
        String url = webServiceUrl + "/card/iscardknown";
        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));
        return Boolean.valueOf(resultText);
    }

    /**
     * Starts a card conversation. ATR and serial bytes are sent as Base64 text, and with
     * Base64.DEFAULT each encoded string ends in a line break. The reply is a JSON array of
     * commands, and Gson parses each element into a SmartcardCommand in array order.
     */
    public static ArrayList<SmartcardCommand> CardInserted(Context context, String securityToken, String webServiceUrl,
                                          byte[] atr, byte[] serialNumber, String stationId, String readerId,
                                          String readerDescription, String mode) throws WebServiceException
    {

        CardInsertedParameters params = new CardInsertedParameters();
        params.ATR = Base64.encodeToString(atr, Base64.DEFAULT);
        params.Mode = mode;
        params.Reader = new CardReader(readerId, readerDescription);
        params.SerialNumber = Base64.encodeToString(serialNumber,Base64.DEFAULT);
        params.StationID = stationId;
        // Fixed to true for every insertion request; no argument of this method changes it.
        params.SkipCheckSyncStatus = true;
        String url = webServiceUrl + "/card/cardinserted";
        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));
        ArrayList<SmartcardCommand> result = new ArrayList<SmartcardCommand>();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        try
        {
            JSONArray jArray = new JSONArray(resultText);
            for (int i = 0; i < jArray.length(); i++)
            {
                SmartcardCommand cmd = gson.fromJson(jArray.getJSONObject(i).toString(), SmartcardCommand.class);
                result.add(cmd);
            }

        } catch (JSONException e)
        {
            // A malformed array is only printed. Elements parsed before the failure stay in the
            // list, so the caller gets a partial or empty command list instead of an exception.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * CSCS form of CardInserted. Each reply element is read as a CSCSSmartcardCommand and
     * converted with ConvertFromCSCS, so callers get the same SmartcardCommand shape and
     * command-type names as from the general API.
     */
    public static ArrayList<SmartcardCommand> CSCSCardInserted(Context context, String securityToken, String webServiceUrl,
                                               byte[] atr, byte[] serialNumber, String stationId, String readerId,
                                               String readerDescription, String mode) throws WebServiceException
    {

        JSONRequest_CardInserted params = new JSONRequest_CardInserted(null, null, null, null);
        // Serial and ATR are sent as hex text rather than Base64. Both arrays must be non-null,
        // since their length is read directly.
        params.CardSerialNo = HexCodec.toHexString(serialNumber,serialNumber.length);
        params.CardATR = HexCodec.toHexString(atr, atr.length);
        params.StationID = stationId;
        params.CardReaderID = readerId;
        String url = webServiceUrl + "/cardinserted";
        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));
        ArrayList<SmartcardCommand> result = new ArrayList<SmartcardCommand>();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        try
        {
            JSONArray jArray = new JSONArray(resultText);
            for (int i = 0; i < jArray.length(); i++)
            {
                CSCSSmartcardCommand cmd = gson.fromJson(jArray.getJSONObject(i).toString(), CSCSSmartcardCommand.class);
                // Conversion happens per element, so command types reach the list already renamed.
                // For example, CardAccess becomes Card_Access, the value the process methods
                // filter on.
                result.add(ConvertFromCSCS(cmd));
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends back the results of commands the station has run and receives the next batch. Only
     * commands whose CommandType is Card_Access are reported: a completed list of Card_Access,
     * End_Conversation, Card_Access yields a two-element array. A null CommandType in the list
     * throws NullPointerException, since equals is called on it.
     */
    public static ArrayList<SmartcardCommand> ProcessCommands(Context context, String securityToken, String webServiceUrl,
                                             byte[] atr,byte[] serialNumber, String stationId, String readerId,
                                             String readerDescription, String mode, ArrayList<SmartcardCommand> completedCommandList) throws WebServiceException
    {
        ProcessResponseParameters params = new ProcessResponseParameters();
        params.ATR = Base64.encodeToString(atr, Base64.DEFAULT);
        params.Mode = mode;
        params.Reader = new CardReader(readerId, readerDescription);
        params.SerialNumber = Base64.encodeToString(serialNumber,Base64.DEFAULT);
        params.StationID = stationId;

        //filter the cmd list by type
        ArrayList<SmartcardCommand> filteredCmds = new ArrayList<SmartcardCommand>();
        for (int i = 0; i< completedCommandList.size(); i++)
        {
            if (completedCommandList.get(i).CommandType.equals("Card_Access"))
                filteredCmds.add(completedCommandList.get(i));
        }

        // Copied into an array because the request field is an array. The filtered commands keep
        // their original order.
        SmartcardCommand[] filteredCommands = new SmartcardCommand[filteredCmds.size()];
        for (int i = 0; i< filteredCmds.size(); i++)
            filteredCommands[i] = filteredCmds.get(i);

        params.CompletedCommandList = filteredCommands;

        String url = webServiceUrl + "/card/processresponse";
        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));
        ArrayList<SmartcardCommand> result = new ArrayList<SmartcardCommand>();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        // Unlike CardInserted, a null body is checked for here and gives an empty list without
        // reaching the JSON parser.
        if (resultText != null)
        {
            try
            {
                JSONArray jArray = new JSONArray(resultText);
                for (int i = 0; i < jArray.length(); i++)
                {
                    SmartcardCommand cmd = gson.fromJson(jArray.getJSONObject(i).toString(), SmartcardCommand.class);
                    result.add(cmd);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * CSCS form of ProcessCommands. It filters on Card_Access the same way, then converts each
     * kept command with ConvertToCSCS, so a reported command goes out as CardAccess with its APDU
     * header bytes Base64-encoded. Only station and reader IDs identify the request, and the reply
     * is converted back with ConvertFromCSCS.
     */
    public static ArrayList<SmartcardCommand> CSCSProcessCommands(Context context, String securityToken, String webServiceUrl,
                                                  byte[] atr, byte[] serialNumber, String stationId, String readerId,
                                                  String readerDescription, String mode, ArrayList<SmartcardCommand> completedCommandList) throws WebServiceException
    {
        CSCSProcessResponseParameters params = new CSCSProcessResponseParameters();
        params.StationID = stationId;
        params.CardReaderID = readerId;


        //filter the cmd list by type
        ArrayList<SmartcardCommand> filteredCmds = new ArrayList<SmartcardCommand>();

        for (int i = 0; i< completedCommandList.size(); i++)
        {
            if (completedCommandList.get(i).CommandType.equals("Card_Access"))
                filteredCmds.add(completedCommandList.get(i));
        }

        CSCSSmartcardCommand[] filteredCommands = new CSCSSmartcardCommand[filteredCmds.size()];
        for (int i = 0; i< filteredCmds.size(); i++)
            filteredCommands[i] = ConvertToCSCS(filteredCmds.get(i));

        params.CompletedCommandList = filteredCommands;

        String url = webServiceUrl + "/processcommandlistresponse";
        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));

        ArrayList<SmartcardCommand> result = new ArrayList<SmartcardCommand>();

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        if (resultText != null)
        {
            try
            {
                JSONArray jArray = new JSONArray(resultText);
                for (int i = 0; i < jArray.length(); i++)
                {
                    CSCSSmartcardCommand cmd = gson.fromJson(jArray.getJSONObject(i).toString(), CSCSSmartcardCommand.class);
                    result.add(ConvertFromCSCS(cmd));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Fetches the list of card ATRs and sends no parameter object. Each array element is a Base64
     * string, decoded back to raw bytes in server order.
     */
    public static ArrayList<byte[]> GetATRS(Context context, String securityToken, String webServiceUrl) throws WebServiceException
    {

        ArrayList<byte[]> atrList = new ArrayList<byte[]>();

        String url = webServiceUrl + "/card/getcardatrdata";
        String resultText = (String) (apiClient.send(url,null, null, true, securityToken));

        try
        {
            JSONArray jArray = new JSONArray(resultText);
            for (int i = 0; i < jArray.length(); i++)
            {
                String atrBase64 = jArray.getString(i);
                byte[] atr = Base64.decode(atrBase64, Base64.DEFAULT);
                atrList.add(atr);

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Unlike the command calls, a parse failure here is rethrown as WebServiceException,
            // so the caller never receives a partial ATR list.
            throw new WebServiceException("Error getting ATR List",e);
        }
        return atrList;
    }

    /**
     * Sends the card identity and four data-set checksums, passed through unchanged as strings.
     * The client deserializes the reply into SyncStatus.
     */
    public static SyncStatus CheckSyncStatus(Context context, String securityToken, String webServiceUrl,
                                    byte[] atr, byte[] serialNumber, String stationId,
                                    String readerId, String readerDescription, String ds0CheckSum, String ds1CheckSum,
                                    String ds2CheckSum, String ds3CheckSum) throws WebServiceException
    {
        CheckSyncStatusParameters params = new CheckSyncStatusParameters();
        params.ATR = Base64.encodeToString(atr, Base64.DEFAULT);
        params.Reader = new CardReader(readerId, readerDescription);
        params.SerialNumber = Base64.encodeToString(serialNumber, Base64.DEFAULT);
        params.StationID = stationId;
        params.DS0CheckSum = ds0CheckSum;
        params.DS1CheckSum = ds1CheckSum;
        params.DS2CheckSum = ds2CheckSum;
        params.DS3CheckSum = ds3CheckSum;

        String url = webServiceUrl + "/card/checksyncstatus";
        return (SyncStatus) apiClient.send(url, params, SyncStatus.class, true, securityToken);
    }

    /**
     * CSCS form that sends two checksums. Each is decoded from hex, widened to a 10-byte block and
     * then Base64-encoded. The DS0 checksum fills DS1CheckSumCommandRX and the DS1 checksum fills
     * DS2CheckSumCommandRX.
     */
    public static SyncStatus CSCSCheckSyncStatus(Context context, String securityToken, String webServiceUrl,
                                                 byte[] atr, byte[] serialNumber, String stationId, String readerId,
                                                 String readerDescription, String ds0CheckSum, String ds1CheckSum) throws WebServiceException
    {
        CSCSCheckSyncStatusParameters params = new CSCSCheckSyncStatusParameters();
        params.CardSerialNo = HexCodec.toHexString(serialNumber, serialNumber.length);
        params.CardATR = HexCodec.toHexString(atr, atr.length);
        params.StationID = stationId;
        params.CardReaderID = readerId;
        byte[] tempBytes = null;

        // The checksum must decode to at least two bytes, or indexing below throws
        // ArrayIndexOutOfBoundsException. Any bytes past the second are dropped.
        tempBytes = HexCodec.fromHexString(ds0CheckSum);

        // Layout is eight zero bytes, then the two checksum bytes at indexes 8 and 9. Decoded
        // bytes 0x12 0x34 give 00 00 00 00 00 00 00 00 12 34. Java zero-fills new arrays, so the
        // explicit zero writes restate the default.
        byte[] ds0 = new byte[10];
        ds0[0] = 0;
        ds0[1] = 0;
        ds0[2] = 0;
        ds0[3] = 0;
        ds0[4] = 0;
        ds0[5] = 0;
        ds0[6] = 0;
        ds0[7] = 0;
        ds0[8] = tempBytes[0];
        ds0[9] = tempBytes[1];

        tempBytes = HexCodec.fromHexString(ds1CheckSum);

        byte[] ds1 = new byte[10];
        ds1[0] = 0;
        ds1[1] = 0;
        ds1[2] = 0;
        ds1[3] = 0;
        ds1[4] = 0;
        ds1[5] = 0;
        ds1[6] = 0;
        ds1[7] = 0;
        ds1[8] = tempBytes[0];
        ds1[9] = tempBytes[1];

        params.DS1CheckSumCommandRX = Base64.encodeToString(ds0, Base64.DEFAULT);
        params.DS2CheckSumCommandRX = Base64.encodeToString(ds1, Base64.DEFAULT);


        String url = webServiceUrl + "/checksyncstatus";
        return (SyncStatus) apiClient.send(url, params, SyncStatus.class, true, securityToken);
    }

    /**
     * Sends both serial numbers as text together with position, reader and sponsor. The client
     * deserializes the reply into CanSwipeCardResponse.
     */
    public static CanSwipeCardResponse CanSwipeCard(Context context, String securityToken, String webServiceUrl, String cardSerialNumber,
                                                 String cardCheckSerialNumber, double lat, double lon, String readerId,
                                                 String sponsorId) throws WebServiceException
    {
        CanSwipeCardParameters params = new CanSwipeCardParameters();
        params.CardCheckSerialNumber = cardCheckSerialNumber;
        params.Latitude = lat;
        params.Longitude = lon;
        params.ReaderID = readerId;
        params.SponsorID = sponsorId;
        params.SerialNumber = cardSerialNumber;

        String url = webServiceUrl + "/swipe/canswipecard";
        return (CanSwipeCardResponse) apiClient.send(url, params, CanSwipeCardResponse.class, true, securityToken);
    }

    /**
     * Several fields change name between SwipeEvent and the request. SwipeType goes to SwipeEvent,
     * SwipeMethod to SwipeType, SwipeConfirmed to SwipeOutcome, LoadedFromCache to Offline and
     * ControllerSerialNo to CardCheckSerialNumber. Edits must follow this mapping rather than the
     * names.
     */
    public static UploadSwipeResponse UploadSwipe(Context context, String securityToken, String webServiceUrl, String readerId, SwipeEvent sw) throws WebServiceException
    {
        UploadSwipeParameters params = new UploadSwipeParameters();

        params.SwipeEvent = sw.SwipeType;
        params.UTCSwipeDate = sw.getSwipeTimeUTC();
        params.Offline = sw.LoadedFromCache;
        params.SwipeOutcome= sw.SwipeConfirmed;
        params.DenyReasonID = sw.DenyReasonID;
        params.SwipeType = sw.SwipeMethod;
        params.CardCheckSerialNumber = sw.ControllerSerialNo;
        params.Latitude = sw.Latitude;
        params.Longitude = sw.Longitude;
        params.ReaderID = readerId;
        params.SponsorID = sw.SponsorID;
        params.ProjectID = sw.ProjectID;
        params.SiteCode = sw.SiteCode;
        params.ZoneCode = sw.ZoneCode;
        params.CompetenceID = sw.CompetenceID;
        params.CompetenceExpiryDate = sw.CompetenceExpiryDate;
        params.TravelTimeFromPlaceOfRestHours = sw.TravelTimeFromPlaceOfRestHours;
        params.TravelTimeFromPlaceOfRestMinutes  = sw.TravelTimeFromPlaceOfRestMinutes ;
        params.TravelTimeToPlaceOfRestHours  = sw.TravelTimeToPlaceOfRestHours;
        params.TravelTimeToPlaceOfRestMinutes = sw.TravelTimeToPlaceOfRestMinutes;
        // A null or empty certificate leaves the request field unset instead of sending an empty
        // Base64 string.
        if (sw.Certificate != null && sw.Certificate.length > 0)
            params.Certificate = Base64.encodeToString(sw.Certificate,Base64.DEFAULT);

        if (sw.Card != null)
            params.SerialNumber = sw.Card.SerialNumber;

        // A visitor pass takes precedence: the card serial set just above is cleared, so the
        // request carries VisitorPassID alone. With neither Card nor VP, the serial stays unset.
        if (sw.VP != null)
        {
            params.SerialNumber = null;
            params.VisitorPassID = sw.VP.VisitorPassID;
        }


        String url = webServiceUrl + "/swipe/uploadswipe";
        return (UploadSwipeResponse) apiClient.send(url, params, UploadSwipeResponse.class, true, securityToken);

    }

    /**
     * The reply text is not read, so a thrown WebServiceException is the only failure a caller
     * sees.
     */
    public static void UploadCSCSCompetences(Context context, String securityToken, String webServiceUrl,
                                             String sentinelNo, String xml) throws WebServiceException
    {
        UploadCSCSCompetencesParameters params = new UploadCSCSCompetencesParameters();
        params.CSCSCompetencesXml = xml;
        params.SentinelNumber = sentinelNo;

        String url = webServiceUrl + "/swipe/uploadcscscompetences";
        apiClient.send(url, params, null, true, securityToken);
    }

    public static GetAppConfigResponse GetAppConfig(Context context, String securityToken, String webServiceUrl, String configCode) throws WebServiceException
    {
        GetAppConfigParameters params = new GetAppConfigParameters();
        params.ConfigCode = configCode;

        String url = webServiceUrl + "/general/getappconfig";
        return (GetAppConfigResponse) apiClient.send(url, params, GetAppConfigResponse.class, true, securityToken);
    }

    /**
     * Requests render data changed since lastUpdated, always for a fixed scheme name and the
     * Android platform. The client builds a GetRenderDataResponse, which is returned through the
     * IGetRenderDataResponse interface.
     */
    public static IGetRenderDataResponse GetCardRenderData(Context context, String securityToken, String webServiceUrl, String lastUpdated) throws WebServiceException
    {
        GetRenderDataParams params = new GetRenderDataParams();
        params.LastUpdated = lastUpdated;
        params.CardSchemeName = "SkillGuard";
        params.Platform = "Android";

        String url = webServiceUrl + "/data/getcardrenderdata";
        return (IGetRenderDataResponse) apiClient.send(url, params, GetRenderDataResponse.class, true, securityToken);

    }

    /**
     * Looks up fatigue information for one card serial number. The client deserializes the reply
     * into FatigueInformation.
     */
    public static FatigueInformation GetIndividualFatigueInformation(Context context, String securityToken, String webServiceUrl, String serialNumber) throws WebServiceException
    {
        GetIndividualFatigueInformationParams params = new GetIndividualFatigueInformationParams();
        params.SerialNumber = serialNumber;

        String url = webServiceUrl + "/card/getindividualfatigueinformation";
        return (FatigueInformation) apiClient.send(url, params, FatigueInformation.class, true, securityToken);
    }

    /**
     * Fetches deny reasons changed since lastUpdated. A null body or the literal text "null"
     * returns null before parsing; otherwise the body is an object whose DenyReasons field holds
     * the array.
     */
    public static DenyReason[] ListDenyReasons(Context context, String securityToken, String webServiceUrl, String lastUpdated) throws WebServiceException
    {
        DenyListParameters params = new DenyListParameters();
        params.LastUpdated = lastUpdated;

        String url = webServiceUrl + "/data/listdenyreasons";
        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));
        if ((resultText == null) || (resultText.equals("null")))
            return null;

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        DenyReason[] result = null;

        try
        {
            // If the text is not a JSON object, JSONException is printed and null is returned, the
            // same as for a "null" reply.
            JSONObject jObj = new JSONObject(resultText);
            DenyReasons reasons = gson.fromJson(jObj.toString(), DenyReasons.class);
            result = reasons.DenyReasons;
        } catch (JSONException e)
        {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Sends serial number, XML and photo for a card cancellation, with the photo Base64-encoded.
     * The client deserializes the reply into CancelCardInfo.
     */
    public static CancelCardInfo CancelCard(Context context, String securityToken, String webServiceUrl, String serialNo, String xml, byte[] photoBytes) throws WebServiceException
    {
        CancelCardParameters params = new CancelCardParameters();
        params.serialNo = serialNo;
        params.xml = xml;
        params.photo= Base64.encodeToString(photoBytes,Base64.DEFAULT);

        String url = webServiceUrl + "/card/cancelcard";
        return (CancelCardInfo) apiClient.send(url, params, CancelCardInfo.class, true, securityToken);
    }

    /**
     * Unlike the other calls, this method declares no checked exception. A failed request is
     * printed and leaves resultText empty, which the JSONArray constructor rejects, so the method
     * returns null. A valid empty array returns an empty list instead.
     */
    public static ArrayList<ManualLookupResult> ManualLookup(Context context, String auth, String webServiceUrl,
                                                             String initial, String surname, String sentinelNo, String dob, String ref)
    {
        ManualLookupParameters params = new ManualLookupParameters();
        params.Initial = initial;
        params.Surname = surname;
        params.DOB = dob;
        params.UniqueRef = ref;

        try {
            params.SentinelNo = Long.parseLong(sentinelNo);
        } catch (Exception e1) {
            // a non-numeric number leaves SentinelNo unset
        }
        String resultText="";
        try
        {
            String url = webServiceUrl + "/data/manuallookup";
            resultText = (String) (apiClient.send(url, params, null, true, auth));

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        ArrayList<ManualLookupResult> result = null;

        try
        {
            JSONArray jArray = new JSONArray(resultText);
            result = new ArrayList<ManualLookupResult>();

            for (int i = 0; i < jArray.length(); i++)
            {
                ManualLookupResult mlres = gson.fromJson(jArray.getJSONObject(i).toString(), ManualLookupResult.class);
                // loadPhoto runs on each result as it is parsed, before it joins the list.
                mlres.loadPhoto();
                result.add(mlres);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up the latest card data for a QR code, optionally with the photo. GetCardDataByQR
     * sends the same parameters to /card/getcarddatabyqr, so the two differ only in endpoint.
     */
    public static CardDataWithQuals GetCardData(Context context, String securityToken, String webServiceUrl, String qrCode, boolean includePhoto) throws WebServiceException
    {

        GetCardQRCodeParameters params = new GetCardQRCodeParameters();
        params.QRCode = qrCode;
        params.IncludePhoto = includePhoto;

        String url = webServiceUrl + "/card/getlatestcarddata";
        return (CardDataWithQuals) apiClient.send(url, params, CardDataWithQuals.class, true, securityToken);
    }

    public static CardDataWithQuals GetCardDataByQR(Context context, String securityToken, String webServiceUrl, String qrCode, boolean includePhoto) throws WebServiceException
    {

        GetCardQRCodeParameters params = new GetCardQRCodeParameters();
        params.QRCode = qrCode;
        params.IncludePhoto = includePhoto;

        String url = webServiceUrl + "/card/getcarddatabyqr";
        return (CardDataWithQuals) apiClient.send(url, params, CardDataWithQuals.class, true, securityToken);
    }

    /**
     * Same lookup keyed by card number instead of QR code; the client returns CardDataWithQuals.
     */
    public static CardDataWithQuals GetLatestCardDataByCardNumber(Context context, String securityToken, String webServiceUrl, String cardNumber, boolean includePhoto) throws WebServiceException
    {

        GetLatestCardCardNumberParameters params = new GetLatestCardCardNumberParameters();
        params.CardNumber = cardNumber;
        params.IncludePhoto = includePhoto;

        String url = webServiceUrl + "/card/getlatestcarddatabycardnumber";
        return (CardDataWithQuals) apiClient.send(url, params, CardDataWithQuals.class, true, securityToken);
    }

    /**
     * Looks up a visitor pass by QR code; the client returns GetVisitorPassResponse.
     */
    public static GetVisitorPassResponse GetVisitorPass(Context context, String securityToken, String webServiceUrl, String qrCode) throws WebServiceException
    {

        GetVisitorPassParameters params = new GetVisitorPassParameters();
        params.QRCode = qrCode;

        String url = webServiceUrl + "/card/getvisitorpass";
        return (GetVisitorPassResponse) apiClient.send(url, params, GetVisitorPassResponse.class, true, securityToken);
    }

    /**
     * Downloads supervisor reference data for a Base64-encoded card serial, passing the date of
     * the last download.
     */
    public static SupervisorData GetSupervisorData(Context context, String securityToken, String webServiceUrl, byte[] serialNumberBytes, Date downloadDate) throws WebServiceException
    {
        GetSupervisorDataParameters params = new GetSupervisorDataParameters();

        params.SerialNumber = Base64.encodeToString(serialNumberBytes, Base64.DEFAULT);
        params.SupervisorDataLastDownloaded = downloadDate;
        String url = webServiceUrl + "/general/getsupervisordata";

        String resultText = (String) (apiClient.send(url, params, null, true, securityToken));

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        SupervisorData result = null;

        try
        {
            // If the body is not a JSON object, result stays null and null is returned.
            JSONObject jObj = new JSONObject(resultText);

            // The whole object is read by Gson first. Each list field is then parsed again from
            // its own key with a TypeToken, which gives Gson the element type of each ArrayList.
            result = gson.fromJson(jObj.toString(), SupervisorData.class);

            Type listSiteCompetence = new TypeToken<ArrayList<SiteCompetence>>(){}.getType();
            Type listSiteZone = new TypeToken<ArrayList<SiteZone>>(){}.getType();
            Type listZoneCompetence = new TypeToken<ArrayList<ZoneCompetence>>(){}.getType();
            Type listSiteName = new TypeToken<ArrayList<SiteName>>(){}.getType();
            Type listZoneName = new TypeToken<ArrayList<ZoneName>>(){}.getType();
            Type listCompetenceName = new TypeToken<ArrayList<CompetenceName>>(){}.getType();
            Type listAwardableComp = new TypeToken<ArrayList<AwardableComp>>(){}.getType();
            Type listScheduledComp = new TypeToken<ArrayList<ScheduledComp>>(){}.getType();


            Type listProject = new TypeToken<ArrayList<Project>>(){}.getType();
            Type listProjectCompetence = new TypeToken<ArrayList<ProjectCompetence>>(){}.getType();
            Type listProjectSite = new TypeToken<ArrayList<ProjectSite>>(){}.getType();
            Type listProjectName = new TypeToken<ArrayList<ProjectName>>(){}.getType();

            Type listCompanyName = new TypeToken<ArrayList<CompanyName>>(){}.getType();

            // getString throws JSONException when a key is missing. The exception is printed and
            // result is returned with the lists assigned before that key, while later lists keep
            // what the first Gson pass produced.
            result.Projects = gson.fromJson(jObj.getString("Projects"), listProject);
            result.ProjectCompetences = gson.fromJson(jObj.getString("ProjectCompetences"), listProjectCompetence);
            result.ProjectSites = gson.fromJson(jObj.getString("ProjectSites"), listProjectSite);
            result.SiteCompetences = gson.fromJson(jObj.getString("SiteCompetences"), listSiteCompetence);
            result.SiteZones = gson.fromJson(jObj.getString("SiteZones"), listSiteZone);
            result.ZoneCompetences = gson.fromJson(jObj.getString("ZoneCompetences"), listZoneCompetence);
            result.SiteNames = gson.fromJson(jObj.getString("SiteNames"), listSiteName);
            result.ZoneNames = gson.fromJson(jObj.getString("ZoneNames"), listZoneName);
            result.ProjectNames = gson.fromJson(jObj.getString("ProjectNames"), listProjectName);
            result.CompanyNames = gson.fromJson(jObj.getString("CompanyNames"), listCompanyName);
            result.CompetenceNames = gson.fromJson(jObj.getString("CompetenceNames"), listCompetenceName);
            result.AwardableComps = gson.fromJson(jObj.getString("AwardableComps"), listAwardableComp);
            result.ScheduledComps = gson.fromJson(jObj.getString("ScheduledComps"), listScheduledComp);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a CSCS command to the app's SmartcardCommand. Four CSCS command types are renamed to
     * the underscore form, for example ProductionJobOK becomes Print_Job_Ok. Any other type passes
     * through unchanged, and a null type throws NullPointerException.
     */
    public static SmartcardCommand ConvertFromCSCS(CSCSSmartcardCommand cscs)
    {
        SmartcardCommand cmd = new SmartcardCommand();
        cmd.Message = cscs.Message;
        cmd.Serial = cscs.SerialNumber;
        cmd.TransactionID = cscs.TransactionID;
        cmd.HaltOnError = cscs.HaltOnError;

        if (cscs.CommandType.equals("CardAccess"))
            cmd.CommandType = "Card_Access";
        else if (cscs.CommandType.equals("EndConversation"))
            cmd.CommandType = "End_Conversation";
        else if (cscs.CommandType.equals("AbortProcessing"))
            cmd.CommandType = "Abort_Processing";
        else if (cscs.CommandType.equals("ProductionJobOK"))
            cmd.CommandType = "Print_Job_Ok";
        else
            cmd.CommandType = cscs.CommandType;

        // APDU is an inner class, so it is created through the command instance. Each header field
        // is Base64 text of which only the first decoded byte is kept, and a null field becomes
        // 0x00. For example, "pA==" decodes to the single byte 0xA4. Text that decodes to no bytes
        // throws ArrayIndexOutOfBoundsException.
        cmd.APDU = cmd.new APDUCommand();
        cmd.APDU.Class = cscs.Class == null ? 0x00:Base64.decode(cscs.Class,Base64.DEFAULT)[0];
        cmd.APDU.Instruction = cscs.Instruction == null ? 0x00:Base64.decode(cscs.Instruction,Base64.DEFAULT)[0];
        cmd.APDU.Parameter1 = cscs.Parameter1 == null ? 0x00:Base64.decode(cscs.Parameter1,Base64.DEFAULT)[0];
        cmd.APDU.Parameter2 = cscs.Parameter2 == null ? 0x00:Base64.decode(cscs.Parameter2,Base64.DEFAULT)[0];
        cmd.APDU.LengthIn = cscs.LengthIn == null ? 0x00:Base64.decode(cscs.LengthIn,Base64.DEFAULT)[0];
        cmd.APDU.LengthExpected = cscs.LengthExpected == null ? 0x00:Base64.decode(cscs.LengthExpected,Base64.DEFAULT)[0];
        // Data and Response are left null. The payloads travel in TXData and RXData, which are
        // copied as they are.
        cmd.APDU.Data = null;
        cmd.APDU.Response = null;
        cmd.APDU.TXData = cscs.TXData;
        cmd.APDU.RXData = cscs.RXData;
        cmd.APDU.NumReturnBytes = cscs.NumReturnBytes;
        cmd.APDU.PositiveReturnValues = cscs.PositiveReturnValues;

        return cmd;
    }

    /**
     * Reverse of ConvertFromCSCS, used when reporting completed commands. Each APDU header byte is
     * wrapped in a one-byte array and Base64-encoded, so 0xA4 becomes "pA==" followed by the line
     * break Base64.DEFAULT adds. cmd.APDU must be non-null.
     */
    public static CSCSSmartcardCommand ConvertToCSCS(SmartcardCommand cmd)
    {
        CSCSSmartcardCommand cscs = new CSCSSmartcardCommand();
        cscs.SerialNumber = cmd.Serial;
        cscs.TransactionID = cmd.TransactionID;
        cscs.TXData = cmd.APDU.TXData;
        cscs.RXData = cmd.APDU.RXData;
        cscs.PositiveReturnValues = cmd.APDU.PositiveReturnValues;
        cscs.NumReturnBytes = cmd.APDU.NumReturnBytes;

        byte[] temp = new byte[1];
        temp[0] = cmd.APDU.Parameter1;
        cscs.Parameter1 = Base64.encodeToString(temp,Base64.DEFAULT);

        temp = new byte[1];
        temp[0] = cmd.APDU.Parameter2;
        cscs.Parameter2 = Base64.encodeToString(temp,Base64.DEFAULT);

        temp = new byte[1];
        temp[0] = cmd.APDU.LengthExpected;
        cscs.LengthExpected = Base64.encodeToString(temp,Base64.DEFAULT);

        temp = new byte[1];
        temp[0] = cmd.APDU.LengthIn;
        cscs.LengthIn = Base64.encodeToString(temp,Base64.DEFAULT);

        temp = new byte[1];
        temp[0] = cmd.APDU.Instruction;
        cscs.Instruction = Base64.encodeToString(temp,Base64.DEFAULT);

        temp = new byte[1];
        temp[0] = cmd.APDU.Class;
        cscs.Class = Base64.encodeToString(temp,Base64.DEFAULT);

        cscs.Message = cmd.Message;
        // These two values are the same for every command sent, whatever the source command held.
        cscs.LeaveCardOpen = true;
        cscs.RewindPoint = false;
        cscs.HaltOnError = cmd.HaltOnError;
        cscs.Done = cmd.Done;

        // Inverse of the renaming in ConvertFromCSCS, so a round trip through both methods leaves
        // these four types unchanged.
        if (cmd.CommandType.equals("Card_Access"))
            cscs.CommandType = "CardAccess";
        else if (cmd.CommandType.equals("End_Conversation"))
            cscs.CommandType = "EndConversation";
        else if (cmd.CommandType.equals("Abort_Processing"))
            cscs.CommandType = "AbortProcessing";
        else if (cmd.CommandType.equals("Print_Job_Ok"))
            cscs.CommandType = "ProductionJobOK";
        else
            cscs.CommandType = cmd.CommandType;

        return cscs;
    }

}
