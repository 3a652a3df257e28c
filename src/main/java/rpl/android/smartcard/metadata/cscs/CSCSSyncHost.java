/*
 * Binds the card sync operations to one service base URL and API key. Each operation method builds
 * its endpoint URL by appending a fixed path to the base URL. It then starts a new background task
 * with the caller's event callbacks and returns at once, and results arrive later through those
 * events objects. CanSyncCard decides from a card's ATR bytes whether this host handles the card.
 */
package rpl.android.smartcard.metadata.cscs;

import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncHost;
import rpl.android.util.HexConverter;

public class CSCSSyncHost implements ISyncHost {
  
  private String baseUrl;
  private String apiKey;
  
  public CSCSSyncHost(String baseUrl, String apiKey) {
    super();
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
  }
  
  /**
   * The ATR bytes are rendered as hex and the hex is read back as text. The card is accepted only
   * if that text, lowercased, contains "cscs". A null ATR throws on its length, and an empty text
   * returns false.
   */
  public boolean CanSyncCard(byte[] ATR) {
    String CardATR = HexConverter.toHex(ATR, ATR.length);
    String CardATRText = HexConverter.fromHex(CardATR);
    return (StringUtils.isNotEmpty(CardATRText)) && (CardATRText.toLowerCase().contains("cscs"));
  }
  
  public void CardInserted(ISyncEvents events, ICardInsertedParams params) {
    // A fresh task is created for every call because an AsyncTask instance can be executed only
    // once.
    new CSCSCardInsertedTask(events, CardInsertedURL(), apiKey).execute(params);
  }
  
  public String CardInsertedURL() {
    // Endpoint URLs are plain concatenation, so a baseUrl ending in a slash produces a double
    // slash before "v2".
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/CardInserted";
  }
  
  public void DoHeartbeat(IDoHeartbeatEvents events, IDoHeartbeatParams params) {
    new CSCSDoHeartbeatTask(events, DoHeartbeatURL(), apiKey).execute(params);
  }
  
  public String DoHeartbeatURL() {
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/DoHeartbeat";
  }
  
  public String GetCheckSyncStatusURL() {
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/CheckSyncStatus";
  }
  
  public void CheckSyncStatus(ICheckSyncStatusEvents events, ICheckSyncStatusParams params) {
    new CSCSCheckSyncStatusTask(events, GetCheckSyncStatusURL(), apiKey).execute(params);
  }
  
  public String GetBrandingURL() {
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/GetBranding";
  }
  
  public void GetRenderData(IGetRenderDataEvents events, IGetRenderDataParams params) {
    new CSCSGetRenderDataTask(events, GetRenderDataURL(), apiKey).execute(params);
  }
  
  public String GetRenderDataURL() {
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/GetCardRenderData";
  }
  
  public void ProcessCommandList(ISyncEvents events, IProcessCommandListParams params) {
    new CSCSProcessCommandListTask(events, ProcessCommandListResponseURL(), apiKey).execute(params);
  }
  
  /**
   * The endpoint is named ProcessCommandListResponse even though the method that uses it is
   * ProcessCommandList.
   */
  public String ProcessCommandListResponseURL() {
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/ProcessCommandListResponse";
  }
  
  /**
   * Unlike the JSON endpoints, this URL ends at the .svc service path itself with no operation
   * name appended.
   */
  public String SOAPUrl() {
    return this.baseUrl + "/v2/RPL.SmartCard.Service.ManagementService.svc";
  }
  
}
