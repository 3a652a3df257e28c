/*
 * Reads a SkillSight XML stream with a pull parser and returns the qualifications it finds. A qual
 * start tag creates a qualification from its attributes. File start tags create certificates,
 * which are attached to the open qualification when the file tag closes, and a qual end tag adds
 * the qualification to the result. The two current fields carry that state between events, so one
 * handler instance should not parse two streams at once. Parse and I/O errors are printed, and
 * whatever was collected so far is returned.
 */
package rpl.android.smartcard.metadata.cscs;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SkillSightXMLPullParserHandler {
  
  private SkillSightQualification currentQualification;
  private SkillSightCertificate currentCertificate;
  
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
  
  public List parse(InputStream is) {
    List quals = new ArrayList<SkillSightQualification>();
    
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser parser = factory.newPullParser();
      
      // A null encoding lets the pull parser work out the encoding from the stream itself.
      parser.setInput(is, null);
      
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        // getName returns null for text and document events, but name is only dereferenced inside
        // the two tag cases.
        String name = parser.getName();
        switch (eventType) {
          case XmlPullParser.START_TAG:
            // Tag names are compared ignoring case, so "QUAL" and "Qual" also open a
            // qualification; attribute names must match exactly.
            if (name.equalsIgnoreCase("qual")) {
              currentQualification = new SkillSightQualification();
              currentQualification.Title = parser.getAttributeValue(null, "CourseTitle");
              currentQualification.Category = parser.getAttributeValue(null, "Category");
              currentQualification.Provider = parser.getAttributeValue(null, "Provider");
              currentQualification.Group = parser.getAttributeValue(null, "Group");
              currentQualification.ProviderWebsite = parser.getAttributeValue(null, "ProviderWebsite");
              currentQualification.TrainingProvider = parser.getAttributeValue(null, "TrainingProvider");
              currentQualification.AccreditedBy = parser.getAttributeValue(null, "AccreditedBy");
              if (!StringUtils.isBlank(currentQualification.ProviderWebsite)) {
                if (!currentQualification.ProviderWebsite.startsWith("http") && !currentQualification.ProviderWebsite.startsWith("mailto")) {
                  currentQualification.ProviderWebsite = "http://" + currentQualification.ProviderWebsite;
                }
              }
              String AchievementDate = parser.getAttributeValue(null, "AchievementDate");
              String ExpiryDate = parser.getAttributeValue(null, "Expiry");
              // Dates are read as day/month/year. A missing attribute, which is null, or text that
              // does not parse leaves the date null instead of failing the qualification.
              try {
                currentQualification.AchievementDate = dateFormat.parse(AchievementDate);
              } catch (Exception ex) {
              }
              try {
                currentQualification.ExpiryDate = dateFormat.parse(ExpiryDate);
              } catch (Exception ex) {
              }
              boolean crn = false;
              String CompanyRegNo = parser.getAttributeValue(null, "CompanyRegNo");
              try {
                // Boolean.parseBoolean does not throw: "true" in any letter case gives true, and a
                // missing or any other value gives false.
                crn = Boolean.parseBoolean(CompanyRegNo);
              } catch (Exception ex) {
              }
              currentQualification.CompanyRegNo = crn;
            } else if (name.equalsIgnoreCase("file")) {
              String FileID = parser.getAttributeValue(null, "fileid");
              String FileName = parser.getAttributeValue(null, "filename");
              currentCertificate = new SkillSightCertificate(FileID, FileName);
            }
            break;
          case XmlPullParser.END_TAG:
            // A qualification is added only when a qual end tag closes an open one, so a stray
            // closing tag adds nothing, and the reset to null lets the next qual start fresh.
            if (name.equalsIgnoreCase("qual")) {
              if (null != currentQualification) {
                quals.add(currentQualification);
                currentQualification = null;
              }
            } else if (name.equalsIgnoreCase("file")) {
              // A certificate is attached only while a qualification is open; file tags outside
              // any qual are dropped.
              if (null != currentCertificate) {
                if (null != currentQualification) {
                  currentQualification.Certificates.add(currentCertificate);
                }
              }
            }
            break;
        }
        // next() also steps through text and other events, which pass through the switch without
        // effect.
        eventType = parser.next();
      }
      
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // After an error, the list holds only the qualifications whose end tag was reached before the
    // failure.
    return quals;
  }
}
