/*
 * Qualification data that has only a title. GetExpiryDate always returns null, so callers must
 * handle a qualification with no expiry.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.Date;

import rpl.android.smartcard.interfaces.IQualificationData;

public class CSCSTest implements IQualificationData {
  
  public String Title = null;
  
  public CSCSTest(String title) {
    super();
    this.Title = title;
  }
  
  public Date GetExpiryDate() {
    return null;
  }
  
  public String GetTitle() {
    return Title;
  }
  
}
