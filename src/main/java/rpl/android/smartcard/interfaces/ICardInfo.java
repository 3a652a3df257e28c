/*
 * Card details: number, serial, holder name, cancellation and expiry dates and flags, validity,
 * photo, scheme id and custom string fields.
 */
package rpl.android.smartcard.interfaces;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashMap;

public interface ICardInfo {

	String GetCardNo();
	String GetSerial();
	String GetFullName();
	Date GetCancelledDate();
	Date GetExpiryDate();
	Boolean IsCancelled();
	Boolean HasExpired();
	Boolean IsValid();
	Bitmap GetPhoto();
	String GetSchemeId();
	HashMap<String, String> GetCustomFields();
}
