/*
 * Qualification record that the SkillSight XML parser fills field by field, exposing its title and
 * expiry through IQualificationData. Text and date fields start null and CompanyRegNo starts
 * false. Certificates starts as an empty list that the parser appends to, so it is not null unless
 * reassigned.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rpl.android.smartcard.interfaces.IQualificationData;

public class SkillSightQualification implements IQualificationData {
  
  public String Title = null;
  public String Category = null;
  public String Provider = null;
  public String Group = null;
  public String ProviderWebsite = null;
  public String TrainingProvider = null;
  public String AccreditedBy = null;
  public Date AchievementDate = null;
  public Date ExpiryDate = null;
  public boolean CompanyRegNo = false;
  public List Certificates = new ArrayList<SkillSightCertificate>();
  
  public Date GetExpiryDate() {
    return ExpiryDate;
  }
  
  public String GetTitle() {
    return Title;
  }
  
}
