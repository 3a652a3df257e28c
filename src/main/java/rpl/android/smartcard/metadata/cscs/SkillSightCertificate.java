/*
 * Identifier and file name of one certificate file attached to a SkillSight qualification, both
 * set in the constructor.
 */
package rpl.android.smartcard.metadata.cscs;

public class SkillSightCertificate {
  
  public String FileID = null;
  public String FileName = null;
  
  public SkillSightCertificate(String fileID, String fileName) {
    super();
    this.FileID = fileID;
    this.FileName = fileName;
  }
  
}
