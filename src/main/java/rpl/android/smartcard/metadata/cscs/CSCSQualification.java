/*
 * Holds a qualification's title and expiry date, both set once in the constructor and returned as
 * given through the IQualificationData getters.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.Date;

import rpl.android.smartcard.interfaces.IQualificationData;

public class CSCSQualification implements IQualificationData {
  
  public String Title = null;
  public Date ExpiryDate = null;
  
  public CSCSQualification(String title, Date expiryDate) {
    super();
    this.Title = title;
    this.ExpiryDate = expiryDate;
  }
  
  public Date GetExpiryDate() {
    return ExpiryDate;
  }
  
  public String GetTitle() {
    return Title;
  }
  
}
