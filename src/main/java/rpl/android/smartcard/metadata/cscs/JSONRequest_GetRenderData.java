/*
 * Render-data request holding the last known update date, the card scheme name and the platform.
 * Unlike the other request classes, its field names start in lowercase.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.Date;

public class JSONRequest_GetRenderData {
  
  public Date lastUpdated;
  public String cardSchemeName;
  public String platform;
  
  public JSONRequest_GetRenderData(Date lastUpdated, String cardSchemeName, String platform) {
    this.lastUpdated = lastUpdated;
    this.cardSchemeName = cardSchemeName;
    this.platform = platform;
  }
  
}
