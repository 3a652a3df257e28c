/*
 * One qualification from card data: a title and an expiry date.
 */
package rpl.android.smartcard.interfaces;

import java.util.Date;

public interface IQualificationData {
String GetTitle();
Date GetExpiryDate();
}
