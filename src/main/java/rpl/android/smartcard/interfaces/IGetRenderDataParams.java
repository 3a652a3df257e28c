/*
 * Render data request inputs: last-updated date, card scheme name and platform string.
 */
package rpl.android.smartcard.interfaces;

import java.util.Date;

public interface IGetRenderDataParams {
Date GetLastUpdated();
String GetCardSchemeName();
String GetPlatform();
}
