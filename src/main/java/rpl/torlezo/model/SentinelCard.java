/*
 * Turns card records into one model and answers access questions about that card holder.
 * Constructors decode base64 gzip payloads where needed and split competence data off the card
 * fields. They then run parseCardFields once per source, then parseCompetences and
 * parseWorkRestrictions. Parsing reads two layouts: tagged text such as "<Firstname>Ann</>", and
 * positional "~~" fields with "||" between list entries. In the positional layout, names are
 * looked up in the injected maps. Status methods read the resulting timestamps and sponsor. The
 * competence checks compare required lists against the Competences list, grouped through
 * getDistinctCompetenceGroups.
 */
package rpl.torlezo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.MediaUtils;

/**
 * Serializable card model whose public fields are filled by the private parse methods during
 * construction; only the date ticks and the deleted flag are private.
 */
public class SentinelCard implements Serializable {
	/**
	 * Epoch milliseconds from setExpiryDate; 0 until set, and getIsExpired treats 0 as long past,
	 * so a card with no parsed expiry reads as expired.
	 */
	private long expiryDateTicks;
	/**
	 * Epoch milliseconds of the last update, parsed as UTC by setLastUpdatedDate; 0 when absent or
	 * unparseable.
	 */
	private long lastUpdatedDateTicks;
	/**
	 * Nonzero means cancelled: getIsCancelled checks only that this is not 0, not the date itself.
	 */
	private long cancelledDateTicks;
	/**
	 * Nonzero means suspended, read the same way by getIsSuspended.
	 */
	private long suspendedDateTicks;
	/**
	 * Set only through setSwipeDateTicks; no parse method writes it.
	 */
	private long swipeDateTicks;
	private boolean deleted;
	/**
	 * Raw record text handed to the constructor and kept as is; the parse methods work on their
	 * own arguments instead.
	 */
	private String cardData;
	/**
	 * Site code to site name map; only the "SKCSCS" competence parse reads it, so it must be
	 * non-null whenever that branch runs.
	 */
	private Map<String, String> siteNames;
	private Map<String, String> projectNames;	
	private Map<String, String> companyNames;
	private Map<String, String> zoneNames;
	/**
	 * Competence alias to display name; alias lookups here and in competenceGroups fill Name and
	 * Group in the positional layout.
	 */
	private Map<String, String> competenceNames;
	private Map<String, String> competenceGroups;
	
	public String CardID;
	public String SerialNumber;
	/**
	 * Filled from the <TorleZoNo> tag in the tagged layout or from positional field 11; "" when
	 * absent.
	 */
	public String SentinelNumber;
	public String Firstname;
	public String Surname;	
	public String ExpiryDate;
	public String CardType;
	public String SuspendedReason;
	public boolean CanSwipeCards;
	public boolean CanSelfSwipe;
	/**
	 * Encoded image bytes; getPhoto decodes them on each call.
	 */
	public byte[] Photo;
	public int IssueNumber;
	/**
	 * Holds only competences whose expiry was later than the GMT timestamp at parse time; each
	 * full constructor sorts it before returning.
	 */
	public ArrayList<Competence> Competences;
	/**
	 * Restrictions are added without any date filter, in the order they appear in the source.
	 */
	public ArrayList<WorkRestriction> WorkRestrictions;
	public String Sponsor;
	public String JobRoles;
	public byte[] Thumbnail;
	public byte[] Render;	
	/**
	 * Unlike the other optional strings, this stays null rather than "" when the source has no QR
	 * code.
	 */
	public String QRCode;
	public String PrimaryJobRole;

	/**
	 * Filter values for getDistinctCompetenceGroups' basis argument; ALL skips filtering entirely.
	 */
	public static int NONSITEBASED = 0;
	public static int SITEBASED = 1;
	public static int ALL = 2;
	public static int PROJECTBASED = 3;
	public static int COMPANYBASED = 4;
	public static int ZONEBASED = 5;
	
	//CSCS Specific Fields...
	public String Title;
	/**
	 * Top, Bottom, Foil and Title come only from the "CSCS" tagged parse and default to "" when
	 * their tag is missing.
	 */
	public String Top;
	public String Bottom;
	public String Foil;
	/**
	 * Expected as a month name and year; getIsCSCSExpired prefixes "01 " before parsing it.
	 */
	public String CSCSExpiryDate;
	
	/**
	 * Lightweight constructor: no parsing, so every status field keeps its default and both lists
	 * start empty.
	 */
	public SentinelCard(String cardData){
		this.cardData = cardData;	
		Competences = new ArrayList<Competence>();
		WorkRestrictions = new ArrayList<WorkRestriction>();
	}
	
	/**
	 * Two input shapes. With no cscsCard, torleZoInfo is tagged text and competenceInfo is a
	 * base64 gzip payload holding tagged competences and restrictions. Otherwise cscsCard is
	 * positional and torleZoInfo is tagged, and workRestrictions holds the positional "<C>…<W>…"
	 * lists.
	 */
	public SentinelCard(String serialNumber, String torleZoInfo, String cscsCard, byte[] photo, String competenceInfo, String workRestrictions, Map<String, String> siteNames, Map<String, String> projectNames, Map<String, String> companyNames, Map<String, String> zoneNames, Map<String, String> competenceNames, Map<String, String> competenceGroups, Boolean deleted, String cardData) {
		this.cardData = cardData;
		this.siteNames = siteNames;
		this.projectNames = projectNames;		
		this.companyNames= companyNames;
		this.zoneNames = zoneNames;
		this.competenceNames = competenceNames;
		this.competenceGroups = competenceGroups;
		Competences = new ArrayList<Competence>();
		WorkRestrictions = new ArrayList<WorkRestriction>();
		if(cscsCard==null){
			//without a cscs card field the competence info arrives gzipped and base 64 encoded
			byte[] gzipData = Base64.decode(competenceInfo,Base64.DEFAULT);
			try {
				competenceInfo = MediaUtils.gunzip(gzipData);			 	
			} catch (IOException e) {
				
			}
			// Restrictions are read from the same decompressed string as competences, since both
			// kinds of tag blocks share one payload.
			parseCardFields(torleZoInfo, "SK");
			parseCompetences(competenceInfo,"SK");
			parseWorkRestrictions(competenceInfo,"SK");
		}else{
			// Order matters: the "SKCSCS" pass sets CardType, and the later "CSCS" pass calls
			// CardType.equals, which would throw on null if run first.
			parseCardFields(cscsCard, "SKCSCS");
			parseCardFields(torleZoInfo, "CSCS");
			// workRestrictions must contain "<W>": parseCompetences takes the text from index 3 up
			// to that marker, expecting a three-character prefix such as "<C>".
			parseCompetences(workRestrictions,"SKCSCS");
			parseWorkRestrictions(workRestrictions,"SKCSCS");
		}
		// Set after parsing, so these two constructor arguments override anything the parse passes
		// could have written.
		SerialNumber = serialNumber;
		Photo = photo;		
		// Sorts by Competence's own natural ordering, which is not shown here.
		Collections.sort(Competences);
	}
	
	/**
	 * Here the roles are swapped: torleZoInfo is the positional card string, possibly compressed
	 * and possibly carrying competences after "<C>", while cscsCard is tagged.
	 */
	public SentinelCard(String serialNumber, String torleZoInfo, String cscsCard, byte[] photo,
			String competenceInfo, String workRestrictions, Map<String, String> siteNames, Map<String, String> projectNames,Map<String, String> companyNames,
			Map<String, String> zoneNames,Map<String, String> competenceNames, Map<String, String> competenceGroups, String cardData) {
		this.cardData = cardData;
		this.siteNames = siteNames;
		this.projectNames = projectNames;		
		this.companyNames= companyNames;
		this.zoneNames = zoneNames;
		this.competenceNames = competenceNames;
		this.competenceGroups = competenceGroups;
		Competences = new ArrayList<Competence>();
		WorkRestrictions = new ArrayList<WorkRestriction>();
		// Same handling as the other constructor when there is no cscsCard record.
		if(cscsCard==null){
			//without a cscs card field the competence info arrives gzipped and base 64 encoded
			byte[] gzipData = Base64.decode(competenceInfo,Base64.DEFAULT);
			try {
				competenceInfo = MediaUtils.gunzip(gzipData);			 	
			} catch (IOException e) {
				
			}
			parseCardFields(torleZoInfo, "SK");
			parseCompetences(competenceInfo,"SK");
			parseWorkRestrictions(competenceInfo,"SK");
		}else{			
			// Base64.decode throws IllegalArgumentException on text that is not base64; the outer
			// catch then leaves torleZoInfo as plain text. A decode that works but fails gunzip
			// also keeps the original.
			try {
				byte[] gzipData = Base64.decode(torleZoInfo,Base64.DEFAULT);
				try {
					torleZoInfo = MediaUtils.gunzip(gzipData);			 	
				} catch (IOException e) {
					
				}
			}catch(Exception ex){}	
			// competenceInfo gets the same decode-then-gunzip attempt and keeps its original text
			// if either step fails.
			try {
				byte[] gzipData = Base64.decode(competenceInfo,Base64.DEFAULT);
				try {
					competenceInfo = MediaUtils.gunzip(gzipData);
				}catch(IOException ex){}
			}catch(Exception ex){}
			// Example: "3~~Type~~…<C>A~~d~~S<W>R~~d" becomes torleZoInfo "3~~Type~~…" and
			// competenceInfo "<C>A~~d~~S<W>R~~d". The marker stays in competenceInfo because
			// parseCompetences skips the first three characters.
			if(torleZoInfo.indexOf("<C>") > -1){
				competenceInfo = torleZoInfo.substring(torleZoInfo.indexOf("<C>")); //competence data may follow the card fields after <C>
				torleZoInfo = torleZoInfo.substring(0,torleZoInfo.indexOf("<C>"));
			}
			// Positional fields first so CardType is set before the tagged "CSCS" pass may append
			// a colour to it.
			parseCardFields(torleZoInfo, "SKCSCS");
			parseCardFields(cscsCard, "CSCS");
			// Competences come from two sources: positional entries from competenceInfo, then
			// tagged <Competence> blocks from the workRestrictions argument, all merged into one
			// list before sorting.
			parseCompetences(competenceInfo,"SKCSCS");
			parseCompetences(workRestrictions,"CSCS");
			// Only the positional lists feed WorkRestrictions in this shape.
			parseWorkRestrictions(competenceInfo,"SKCSCS");
		}
		SerialNumber = serialNumber;
		Photo = photo;
		Collections.sort(Competences);		
	}

	/**
	 * Positional layout: everything after "<W>", entries split on "||", fields on "~~" as name,
	 * from date and an optional until date. Tagged layout: a loop over <Restriction> blocks, each
	 * needing <Name>, <FromDate> and <UntilDate>.
	 */
	private void parseWorkRestrictions(String data, String version) {
		if(version=="SKCSCS"){
			int restrictionStartIndex = data.indexOf("<W>") + 3;
			String restrictionsData = data.substring(restrictionStartIndex) ;			
			if(restrictionsData.length() >0){
				// "||" is escaped because split takes a regex, where an unescaped | would split
				// between every character.
				String[] restrictions = restrictionsData.split("\\|\\|");
				for (int i = 0; i < restrictions.length;i++){
					String[] currentRestriction = restrictions[i].split("~~");
					WorkRestriction restriction = new WorkRestriction();
					restriction.Name = currentRestriction[0];
					// Field 1 is required: an entry with no "~~" leaves a one-element array, and
					// this index throws.
					restriction.setFromDate(currentRestriction[1]);
					if(currentRestriction.length >= 3){
						restriction.setUntilDate(currentRestriction[2]);
					}
					WorkRestrictions.add(restriction);
				}
			}
		} else {
			int restrictionStartIndex = data.indexOf("<Restriction>");
			while (restrictionStartIndex != -1){
				WorkRestriction restriction = new WorkRestriction();
				int alisStartIndex = data.indexOf("<Name>",restrictionStartIndex);
				// Each value runs from the end of its opening tag to the first "</>" after that
				// tag.
				restriction.Name = data.substring(alisStartIndex + "<Name>".length(),data.indexOf("</>",alisStartIndex));
				int nameStartIndex = data.indexOf("<FromDate>" ,restrictionStartIndex);
				restriction.setFromDate(data.substring(nameStartIndex + "<FromDate>".length(),data.indexOf("</>",nameStartIndex)));
				int groupStartIndex = data.indexOf("<UntilDate>" ,restrictionStartIndex);
				restriction.setUntilDate(data.substring(groupStartIndex + "<UntilDate>".length(),data.indexOf("</>",groupStartIndex)));
				// The next block is searched from the <UntilDate> position, which lies past this
				// block's <Restriction> tag, so the loop always moves forward.
				restrictionStartIndex = data.indexOf("<Restriction>",groupStartIndex);
				WorkRestrictions.add(restriction);
			}
		}
	}

	/**
	 * Builds Competence objects from either layout and keeps only those whose expiry ticks exceed
	 * DateUtils.getGmtTimestamp() at the time of parsing. An already expired competence is
	 * silently dropped rather than added.
	 */
	private void parseCompetences(String data,String version) {
		if(version.equals("SKCSCS")){
			// Takes the text between the three-character prefix and "<W>", e.g. "<C>A~~d||B~~d<W>"
			// gives "A~~d||B~~d", i.e. two entries.
			String competencesStr = data.substring(3, data.indexOf("<W>")) ;
			if(competencesStr.length() >0){
				String[] competences = competencesStr.split("\\|\\|");
				for (int i = 0; i < competences.length;i++){
					// Field order: alias, expiry, site code, project ID, company ID, zone code;
					// fields after the expiry are optional and checked by array length.
					String[] currentCompetence = competences[i].split("~~");
					Competence competence = new Competence();
					competence.Alias = currentCompetence[0];
					// Name and Group come from the maps by alias; an alias absent from a map
					// leaves the value null.
					competence.Name = competenceNames.get(competence.Alias);
					competence.Group = competenceGroups.get(competence.Alias);
					competence.setExpiryDate(currentCompetence[1]);
					//SiteCode
					if(currentCompetence.length >= 3){
						competence.SiteCode = currentCompetence[2];
					} else {
						// Site and zone codes fall back to "", but project and company IDs stay
						// null when their fields are missing.
						competence.SiteCode = "";
					}
					competence.SiteName = siteNames.get(competence.SiteCode);
					//ProjectID
					if(currentCompetence.length >=4){
						competence.ProjectID = currentCompetence[3];
					}
					competence.ProjectName = projectNames.get(competence.ProjectID);
					//CompanyID
					if(currentCompetence.length >= 5){
						competence.CompanyID = currentCompetence[4];
					}
					competence.CompanyName = companyNames.get(competence.CompanyID);
					//ZoneID
					if(currentCompetence.length >= 6){
						competence.ZoneCode = currentCompetence[5];						
					} else {
						competence.ZoneCode = "";
					}
					competence.ZoneName = zoneNames.get(competence.ZoneCode);
					//Order stuff
					competence.GroupOrder = "0";
					competence.SortOrder = "0";
					
					if(competence.getExpiryDateTicks() > DateUtils.getGmtTimestamp())
						Competences.add(competence);
				}
			}
		} else if (data != null){
			
			// Tagged layout: each <Competence> block must carry all thirteen value tags. Each tag
			// is searched forward from the block start, so a tag missing from this block would be
			// read from the next one.
			int competenceStartIndex = data.indexOf("<Competence>");
			while (competenceStartIndex != -1){
				Competence competence = new Competence();
				int alisStartIndex = data.indexOf("<Alias>",competenceStartIndex);
				competence.Alias = data.substring(alisStartIndex + "<Alias>".length(),data.indexOf("</>",alisStartIndex));
				int nameStartIndex = data.indexOf("<Name>" ,competenceStartIndex);
				competence.Name = data.substring(nameStartIndex + "<Name>".length(),data.indexOf("</>",nameStartIndex));
				int expStartIndex = data.indexOf("<ExpiryDate>" ,competenceStartIndex);
				competence.setExpiryDate(data.substring(expStartIndex + "<ExpiryDate>".length(),data.indexOf("</>",expStartIndex)));
				int groupStartIndex = data.indexOf("<Group>" ,competenceStartIndex);
				competence.Group = data.substring(groupStartIndex + "<Group>".length(),data.indexOf("</>",groupStartIndex));			
				int siteCodeStartIndex = data.indexOf("<SiteCode>" ,competenceStartIndex);
				competence.SiteCode = data.substring(siteCodeStartIndex + "<SiteCode>".length(),data.indexOf("</>",siteCodeStartIndex));
				int siteNameStartIndex = data.indexOf("<SiteName>" ,competenceStartIndex);
				competence.SiteName = data.substring(siteNameStartIndex + "<SiteName>".length(),data.indexOf("</>",siteNameStartIndex));
				int projIDStartIndex = data.indexOf("<ProjectID>" ,competenceStartIndex);
				competence.ProjectID = data.substring(projIDStartIndex + "<ProjectID>".length(),data.indexOf("</>",projIDStartIndex));
				int projNameStartIndex = data.indexOf("<ProjectName>" ,competenceStartIndex);
				competence.ProjectName = data.substring(projNameStartIndex + "<ProjectName>".length(),data.indexOf("</>",projNameStartIndex));
				int compIDStartIndex = data.indexOf("<CompanyID>" ,competenceStartIndex);
				competence.CompanyID = data.substring(compIDStartIndex + "<CompanyID>".length(),data.indexOf("</>",compIDStartIndex));
				int compNameStartIndex = data.indexOf("<CompanyName>" ,competenceStartIndex);
				competence.CompanyName = data.substring(compNameStartIndex + "<CompanyName>".length(),data.indexOf("</>",compNameStartIndex));
				int zoneCodeStartIndex = data.indexOf("<ZoneCode>" ,competenceStartIndex);
				competence.ZoneCode = data.substring(zoneCodeStartIndex + "<ZoneCode>".length(),data.indexOf("</>",zoneCodeStartIndex));
				int zoneNameStartIndex = data.indexOf("<ZoneName>" ,competenceStartIndex);
				competence.ZoneName = data.substring(zoneNameStartIndex + "<ZoneName>".length(),data.indexOf("</>",zoneNameStartIndex));
				int groupOrderName = data.indexOf("<GroupOrder>" ,competenceStartIndex);
				competence.GroupOrder = data.substring(groupOrderName + "<GroupOrder>".length(),data.indexOf("</>",groupOrderName));
				int groupSortOrderName =  data.indexOf("<SortOrder>",competenceStartIndex);
				competence.SortOrder = data.substring(groupSortOrderName + "<SortOrder>".length(),data.indexOf("</>",groupSortOrderName));									
				// The next block is searched from this block's <SiteCode> position, which is past
				// its <Competence> tag, so each pass moves forward and the loop ends once no more
				// blocks remain.
				competenceStartIndex = data.indexOf("<Competence>",siteCodeStartIndex);
				if(competence.getExpiryDateTicks() > DateUtils.getGmtTimestamp())
					Competences.add(competence);
			}
		}
	}

	/**
	 * Sets fields for one source record by version. "SK" and "CSCS" read tagged names, "SK" reads
	 * the other tagged card fields, "SKCSCS" reads "~~" positional fields, and "CSCS" adds the
	 * colour and print fields. All tag positions are found up front, though the "SKCSCS" branch
	 * reads none of them.
	 */
	private void parseCardFields(String data,String version) {		
		int torleZoNoStartIndex = data.indexOf("<TorleZoNo>", 0);		
		int firstnameStartIndex = data.indexOf("<Firstname>", 0);
		int surnameStartIndex = data.indexOf("<Surname>", 0);
		int expiryDateStartIndex = data.indexOf("<ExpiryDate>", 0);
		int cancelledDateStartIndex = data.indexOf("<CancelledDate>", 0);
		int lastUpdatedStartIndex = data.indexOf("<LastUpdated>", 0);
		int suspendedDateStartIndex = data.indexOf("<SuspendedDate>", 0);
		int suspendedReasonStartIndex = data.indexOf("<SuspendedReason>", 0);
		int canSwipeCardsStartIndex = data.indexOf("<CanSwipeCards>", 0);
		int canSelfSwipeStartIndex = data.indexOf("<CanSelfSwipe>", 0);
		int issueNumberStartIndex = data.indexOf("<IssueNumber>", 0);
		int cardTypeStartIndex = data.indexOf("<CardType>", 0);
		int sponsorStartIndex = data.indexOf("<Sponsor>", 0);
		int colourStartIndex = data.indexOf("<Colour>", 0);
		int jobRolesStartIndex = data.indexOf("<JobRoles>", 0);
		int primaryJobRoleStartIndex = data.indexOf("<PrimaryJobRole>", 0); 
		int qrCodeStartIndex = data.indexOf("<QRCode>", 0);
		
		int titleStartIndex = data.indexOf("<Title>", 0);
		int topStartIndex = data.indexOf("<Top>", 0);
		int bottomStartIndex = data.indexOf("<Bottom>", 0);
		int foilStartIndex = data.indexOf("<Foil>", 0);
		int cscsExpiryDateStartIndex = data.indexOf("<CSCSExpiryDate>", 0);
		
		
		if(version.equals("SK") || version.equals("CSCS")){
			if(firstnameStartIndex > -1){
				// Example: "<Firstname>Ann</><Surname>Lee</>" gives Firstname "Ann" and Surname
				// "Lee".
				Firstname = data.substring(firstnameStartIndex + "<Firstname>".length(),data.indexOf("</>",firstnameStartIndex));
			} else {
				Firstname = "";
			}
			
			if(surnameStartIndex > -1){
				Surname = data.substring(surnameStartIndex + "<Surname>".length(),data.indexOf("</>",surnameStartIndex));
			} else {
				Surname = "";
			}
		}

		if(version.equals("SK")){
			if(torleZoNoStartIndex > -1){
				SentinelNumber = data.substring(torleZoNoStartIndex + "<TorleZoNo>".length(),data.indexOf("</>",torleZoNoStartIndex));
			} else {
				SentinelNumber = "";
			}
			
			// No presence check here: a missing tag or a non-numeric value makes substring or
			// parseInt throw, and the catch falls back to issue 1.
			try {
				IssueNumber = Integer.parseInt(data.substring(issueNumberStartIndex + "<IssueNumber>".length(),data.indexOf("</>",issueNumberStartIndex)));
			} catch (Exception e) {
				IssueNumber = 1;
			}
			
			if(cardTypeStartIndex > -1){
				CardType = data.substring(cardTypeStartIndex + "<CardType>".length(),data.indexOf("</>",cardTypeStartIndex));
			} else {
				// Default card type used when the tagged record names none.
				CardType = "SkillGuard Card";
			}
			
			if(canSwipeCardsStartIndex > -1){
				CanSwipeCards = Boolean.parseBoolean(data.substring(canSwipeCardsStartIndex + "<CanSwipeCards>".length(),data.indexOf("</>",canSwipeCardsStartIndex)));
			} else {
				CanSwipeCards = false;
			}
			
			if(canSelfSwipeStartIndex > -1){
				CanSelfSwipe = Boolean.parseBoolean(data.substring(canSelfSwipeStartIndex + "<CanSelfSwipe>".length(),data.indexOf("</>",canSelfSwipeStartIndex)));
			} else {
				CanSelfSwipe = false;
			}
			// With no <ExpiryDate> tag, expiryDateTicks stays 0, which getIsExpired reports as
			// expired.
			if(expiryDateStartIndex> -1){
				setExpiryDate(data.substring(expiryDateStartIndex + "<ExpiryDate>".length(),data.indexOf("</>",expiryDateStartIndex)));
			}			
			//Timestamps....
			if(lastUpdatedStartIndex> -1){
				setLastUpdatedDate(data.substring(lastUpdatedStartIndex + "<LastUpdated>".length(),data.indexOf("</>",lastUpdatedStartIndex)));
			}
			if(cancelledDateStartIndex> -1){
				setCancelledDate(data.substring(cancelledDateStartIndex + "<CancelledDate>".length(),data.indexOf("</>",cancelledDateStartIndex)));
			}
			if(suspendedDateStartIndex> -1){
				setSuspendedDate(data.substring(suspendedDateStartIndex + "<SuspendedDate>".length(),data.indexOf("</>",suspendedDateStartIndex)));
			}
			if(suspendedReasonStartIndex> -1){
				this.SuspendedReason=data.substring(suspendedReasonStartIndex + "<SuspendedReason>".length(),data.indexOf("</>",suspendedReasonStartIndex));
			} else {
				this.SuspendedReason = "";
			}
			
			if(sponsorStartIndex> -1){
				this.Sponsor=data.substring(sponsorStartIndex + "<Sponsor>".length(),data.indexOf("</>",sponsorStartIndex));
			} else {
				this.Sponsor = "";
			}
			
			if(jobRolesStartIndex> -1){
				this.JobRoles=data.substring(jobRolesStartIndex + "<JobRoles>".length(),data.indexOf("</>",jobRolesStartIndex));
			} else {
				this.JobRoles = "";
			}
			if(primaryJobRoleStartIndex> -1){
				this.PrimaryJobRole= data.substring(primaryJobRoleStartIndex + "<PrimaryJobRole>".length(),data.indexOf("</>",primaryJobRoleStartIndex));
			} else {
				this.PrimaryJobRole = "";
			}
			
			if(qrCodeStartIndex> -1){
				QRCode = data.substring(qrCodeStartIndex + "<QRCode>".length(),data.indexOf("</>",qrCodeStartIndex));
			} else {
				QRCode = null;
			}
		} else if(version.equals("SKCSCS")){
			// Shadows the cardData field. String.split drops trailing empty strings, so "3~~T~~~~"
			// yields only two elements. Indexes 1 to 6 have no length check and throw if absent.
			// Index 7 sits in a try block, so a missing value there leaves CanSwipeCards false.
			String[] cardData = data.split("~~");
			 
			try {
				IssueNumber = Integer.parseInt(cardData[0]);
			} catch (Exception e) {
				IssueNumber = 1;
			}
			CardType = cardData[1];
			setExpiryDate(cardData[2]);
			//Timestamps....
			setLastUpdatedDate(cardData[3]);
			setCancelledDate(cardData[4]);
			setSuspendedDate(cardData[5]);
			SuspendedReason = cardData[6];
			try{
				CanSwipeCards = Boolean.parseBoolean(cardData[7]);
			}catch(Exception e){
				CanSwipeCards = false;
			}
			//Sponsors Name
			if(cardData.length >= 9){
				Sponsor = cardData[8];
			} else {
				Sponsor = "";
			}
			//Job Roles
			if(cardData.length >= 10){
				JobRoles = cardData[9];
			} else {
				JobRoles = "";
			}
			//Can self swipe
			if(cardData.length >= 11){
				CanSelfSwipe = Boolean.parseBoolean(cardData[10]);
			} else {
				CanSelfSwipe = false;
			}
			//skill Card Number
			if(cardData.length >= 12){
				SentinelNumber = cardData[11];
			} else {
				SentinelNumber = "";
			}
			//QRCode..
			if(cardData.length >= 13){
				QRCode = cardData[12];
			} else {
				QRCode = null;
			}
			if(cardData.length >= 14){
				PrimaryJobRole= cardData[13];
			} else {
				PrimaryJobRole = "";
			}
			
		}
		
		// The colour is appended only to a type of exactly "CSCS Card", e.g. "<Colour>Gold</>"
		// gives "CSCS Card Gold". CardType must already be non-null from an earlier pass.
		if(version.equals("CSCS")){
			if(colourStartIndex > -1 && CardType.equals("CSCS Card") ){
				CardType = CardType + " " + data.substring(colourStartIndex + "<Colour>".length(),data.indexOf("</>",colourStartIndex));
			} 
			
			if(titleStartIndex > -1){
				Title = data.substring(titleStartIndex + "<Title>".length(),data.indexOf("</>",titleStartIndex));
			} else {
				Title = "";
			}
			
			if(topStartIndex > -1){
				Top = data.substring(topStartIndex + "<Top>".length(),data.indexOf("</>",topStartIndex));
			} else {
				Top = "";
			}
			
			if(bottomStartIndex > -1){
				Bottom = data.substring(bottomStartIndex + "<Bottom>".length(),data.indexOf("</>",bottomStartIndex));
			} else {
				Bottom = "";
			}
			
			if(foilStartIndex > -1){
				Foil = data.substring(foilStartIndex + "<Foil>".length(),data.indexOf("</>",foilStartIndex));
			} else {
				Foil = "";
			}
			
			if(cscsExpiryDateStartIndex>-1){
				CSCSExpiryDate = data.substring(cscsExpiryDateStartIndex + "<CSCSExpiryDate>".length(),data.indexOf("</>",cscsExpiryDateStartIndex));
			} else {
				CSCSExpiryDate = "";
			}
		}
		

		
	}
	public long getExpiryDateTicks() {
		return expiryDateTicks;
	}
	
	/**
	 * The date is parsed with the device's default time zone, so ticks mark local midnight at the
	 * start of the given day. Unparseable text sets 0, which getIsExpired reads as expired.
	 */
	public void setExpiryDate(String expiryDate) {
		if(expiryDate != ""){
			SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd");					
			try {
				this.expiryDateTicks = dateFormat.parse(expiryDate).getTime();
			} catch (ParseException ex) {					
				this.expiryDateTicks = 0;
			}
		}
	}

	public void setExpiryDate(long expiryDateTicks) {
		this.expiryDateTicks = expiryDateTicks;
	}
	
	/**
	 * Checks run in priority order and the first match wins; e.g. a card that is both cancelled
	 * and expired shows "Cancelled". An empty string means no problem was found.
	 */
	public String getDisplayMessage(){
		if(getIsCancelled()) {
			return "Cancelled";
		}	 else if(getIsExpired()){
				return "Expired";		
		}	else if(getIsCSCSExpired()){
			return "Expired in CSCS";		
		}	else if(getIsSuspended()){
			return "Suspended";
		}	else if(!hasPrimarySponsor()){
			return "No Sponsor";
		}	else {
			return "";
		}

	}
	
	/**
	 * Same order as getDisplayMessage but with no CSCS-expiry check, so a card expired only in
	 * CSCS gets null here while its message reads "Expired in CSCS".
	 */
	public String getDenyReasonID(){
		if(getIsCancelled()) {
			return "CBBFDBE4-4E00-4FD6-8ABB-C8395EDD70D4";
		}	 else if(getIsExpired()){
				return "750AFA76-427D-4639-B424-F9E67102BE21";		
		}	else if(getIsSuspended()){
			return "1A5C268F-05CF-4322-A3F8-4AA9CF79B398";
		}	else if(!hasPrimarySponsor()){
			return "19DD33AA-CD97-48E7-BA54-00520E5FB139";
		}	else {
			return null;
		}
	}
	
	/**
	 * CSCSExpiryDate must be an English month abbreviation and year so that "01 " + value matches
	 * "dd MMM yyyy". An empty, null or malformed value fails to parse, and the method returns
	 * false, i.e. not expired.
	 */
	public boolean getIsCSCSExpired(){
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

	    try {
	        // A null CSCSExpiryDate concatenates to "01 null", which throws ParseException and
	        // lands in the empty catch.
	        Date cscsDate = format.parse("01 " + CSCSExpiryDate);

	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(cscsDate);
	        // Next month
	        calendar.add(Calendar.MONTH, 1);
	        // First day of next month
	        calendar.set(Calendar.DAY_OF_MONTH, 1);
	        // End of the last day of the current month
	        calendar.add(Calendar.MILLISECOND, -1);
	     
	        // For a month with 31 days this is day 31 at 23:59:59.999, so the card reports expired
	        // from the next month on.
	        Date lastDayOfCSCSMonth = calendar.getTime(); 

	        // Compared against the device clock in its default zone, the same zone Calendar used
	        // above.
	        Date currentDate = new Date();
	        
	        if (currentDate.after(lastDayOfCSCSMonth)) {
	            return true;
	        }
	    } catch (ParseException e) {
	    	
	    }
	    return false;
	}
	
	/**
	 * Expiry ticks mark midnight at the start of the expiry day, so the card reads as expired from
	 * just after that midnight, during the expiry day itself.
	 */
	public boolean getIsExpired(){
		Date now = new Date();
		Date expiry = new Date(expiryDateTicks);
		if (now.after(expiry))
			return true;
		else
			return false;
	}

	public long getLastUpdatedDateTicks() {
		return lastUpdatedDateTicks;
	}

	public void setLastUpdatedDate(String lastUpdatedDate) {
		if(lastUpdatedDate != ""){
			// "kk" is the 1–24 hour field and the zone is fixed to UTC, unlike the other date
			// setters, which use the device zone.
			SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd kk:mm");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			try{
				this.lastUpdatedDateTicks = dateFormat.parse(lastUpdatedDate).getTime();
			}catch(ParseException ex){
				this.lastUpdatedDateTicks = 0;
			}
		}
	}

	public void setLastUpdatedDate(long lastUpdatedDateTicks) {
		this.lastUpdatedDateTicks = lastUpdatedDateTicks;
	}

	public long getCancelledDateTicks() {
		return cancelledDateTicks;
	}
	
	/**
	 * Any nonzero tick value counts, so an unparseable cancelled date (ticks 0) reads as not
	 * cancelled.
	 */
	public boolean getIsCancelled(){
		return (cancelledDateTicks != 0);
	}

	public void setCancelledDate(String cancelledDate) {		
		if(cancelledDate != ""){
			SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd");					
			try {
				this.cancelledDateTicks = dateFormat.parse(cancelledDate).getTime();
			} catch (ParseException ex) {					
				this.cancelledDateTicks = 0;
			}
		}
	}

	public void setCancelledDate(long cancelledDateTicks) {
		this.cancelledDateTicks = cancelledDateTicks;
	}

	public long getSuspendedDateTicks() {
		return suspendedDateTicks;
	}
		
	public boolean getIsSuspended(){
		return (suspendedDateTicks != 0);
	}

	public void setSuspendedDate(String suspendedDate) {
		if(suspendedDate != ""){
			SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd");					
			try {
				this.suspendedDateTicks = dateFormat.parse(suspendedDate).getTime();
			} catch (ParseException ex) {					
				this.suspendedDateTicks = 0;
			}
		}
	}
	
	public long getSwipeDateTicks() {
		return swipeDateTicks;
	}
	
	public void setSwipeDateTicks(long swipeDateTicks) {
		this.swipeDateTicks = swipeDateTicks;
	}

	public void setSuspendedDate(long suspendedDateTicks) {
		this.suspendedDateTicks = suspendedDateTicks;
	}
	
	/**
	 * Returns each required competence that has no match, in input order; a null list gives an
	 * empty result. A match needs the same alias, a matching company ID when company-specific,
	 * and, when site-specific, a matching site code or an achieved site code of "NSS".
	 */
	public ArrayList<SiteCompetence> getMissingSiteCompetences(ArrayList<SiteCompetence> requiredCompetences){
		ArrayList<SiteCompetence> missingCompetences = new ArrayList<SiteCompetence>();
		ArrayList<CompetenceGroup> achievedCompetenceGroups = getDistinctCompetenceGroups(ALL);
		if(requiredCompetences != null){
			for(SiteCompetence requiredCompetence : requiredCompetences){				
				Boolean competenceFound = false;
				for(CompetenceGroup achievedCompetenceGroup : achievedCompetenceGroups){
					// Competences are reached through the groups from
					// getDistinctCompetenceGroups(ALL) rather than the Competences list directly.
					for(Competence achievedCompetence : achievedCompetenceGroup.listCompetences()){
						if(requiredCompetence.Alias.equals(achievedCompetence.Alias) && 
								(!requiredCompetence.SiteSpecific || requiredCompetence.SiteCode.equals(achievedCompetence.SiteCode) || achievedCompetence.SiteCode.equals("NSS")) &&
								(!requiredCompetence.CompanySpecific || requiredCompetence.CompanyID.equals(achievedCompetence.CompanyID))){
							competenceFound = true;
							break;
						}
					}
					if(competenceFound){
						break;
					}
				}
				if(!competenceFound){
					missingCompetences.add(requiredCompetence);
				}		
			}
		}
		return missingCompetences;
	}

	/**
	 * Same search as getMissingSiteCompetences, but keyed on project ID instead of site code, with
	 * no "NSS" exemption.
	 */
	public ArrayList<ProjectCompetence> getMissingProjectCompetences(ArrayList<ProjectCompetence> requiredCompetences) {

		ArrayList<ProjectCompetence> missingCompetences = new ArrayList<ProjectCompetence>();
		ArrayList<CompetenceGroup> achievedCompetenceGroups = getDistinctCompetenceGroups(ALL);
		if(requiredCompetences != null){
			for(ProjectCompetence requiredCompetence : requiredCompetences){				
				Boolean competenceFound = false;
				for(CompetenceGroup achievedCompetenceGroup : achievedCompetenceGroups){
					for(Competence achievedCompetence : achievedCompetenceGroup.listCompetences()){
						if(requiredCompetence.Alias.equals(achievedCompetence.Alias) && 
								(!requiredCompetence.ProjectSpecific || requiredCompetence.ProjectID.equals(achievedCompetence.ProjectID)) &&
								(!requiredCompetence.CompanySpecific || requiredCompetence.CompanyID.equals(achievedCompetence.CompanyID))){
							competenceFound = true;
							break;
						}
					}
					if(competenceFound){
						break;
					}
				}
				if(!competenceFound){
					missingCompetences.add(requiredCompetence);
				}		
			}
		}
		return missingCompetences;
	}
	
	/**
	 * A match must satisfy each of the site, company and zone checks that the required competence
	 * flags as specific.
	 */
	public ArrayList<ZoneCompetence> getMissingZoneCompetences(ArrayList<ZoneCompetence> requiredCompetences){	
		
		ArrayList<ZoneCompetence> missingCompetences = new ArrayList<ZoneCompetence>();
		ArrayList<CompetenceGroup> achievedCompetenceGroups = getDistinctCompetenceGroups(ALL);
		if(requiredCompetences != null){
			for(ZoneCompetence requiredCompetence : requiredCompetences){				
				Boolean competenceFound = false;
				for(CompetenceGroup achievedCompetenceGroup : achievedCompetenceGroups){
					for(Competence achievedCompetence : achievedCompetenceGroup.listCompetences()){
						if(requiredCompetence.Alias.equals(achievedCompetence.Alias) && 
								(!requiredCompetence.SiteSpecific || requiredCompetence.SiteCode.equals(achievedCompetence.SiteCode)) &&
								(!requiredCompetence.CompanySpecific || requiredCompetence.CompanyID.equals(achievedCompetence.CompanyID)) &&
								(!requiredCompetence.ZoneSpecific || requiredCompetence.ZoneCode.equals(achievedCompetence.ZoneCode))){
							competenceFound = true;
							break;
						}
					}
					if(competenceFound){
						break;
					}
				}
				if(!competenceFound){
					missingCompetences.add(requiredCompetence);
				}		
			}
		}
		return missingCompetences;
	}
	
	/**
	 * Returns false at the first required competence with no match and true otherwise, including
	 * for a null list. Unlike getMissingSiteCompetences, an achieved "NSS" site code does not
	 * satisfy a site-specific requirement here.
	 */
	public boolean hasValidSiteCompetences(ArrayList<SiteCompetence> requiredCompetences){		
		Boolean validCard = true;
		ArrayList<CompetenceGroup> achievedCompetenceGroups = getDistinctCompetenceGroups(ALL);
		if(requiredCompetences != null){
			for(SiteCompetence requiredCompetence : requiredCompetences){				
				Boolean competenceFound = false;
				Boolean groupFound = false;
				for(CompetenceGroup achievedCompetenceGroup : achievedCompetenceGroups){
					for(Competence achievedCompetence : achievedCompetenceGroup.listCompetences()){
						if(requiredCompetence.Alias.equals(achievedCompetence.Alias) && 
								(!requiredCompetence.SiteSpecific || requiredCompetence.SiteCode.equals(achievedCompetence.SiteCode)) &&
								(!requiredCompetence.CompanySpecific || requiredCompetence.CompanyID.equals(achievedCompetence.CompanyID))){
							competenceFound = true;
							break;
						}
					}
					if(competenceFound || groupFound){
						break;
					}
				}
				if(!competenceFound){
					validCard = false;
					break;
				}else if(groupFound){
					validCard = false;
					break;
				}		
			}
		}
		return validCard;
	}
	
	/**
	 * Zone counterpart of hasValidSiteCompetences, applying the same site, company and zone tests
	 * as getMissingZoneCompetences.
	 */
	public boolean hasValidZoneCompetences(ArrayList<ZoneCompetence> requiredCompetences){		
		Boolean validCard = true;
		ArrayList<CompetenceGroup> achievedCompetenceGroups = getDistinctCompetenceGroups(ALL);
		if(requiredCompetences != null){
			for(ZoneCompetence requiredCompetence : requiredCompetences){				
				Boolean competenceFound = false;
				Boolean groupFound = false;
				for(CompetenceGroup achievedCompetenceGroup : achievedCompetenceGroups){
					for(Competence achievedCompetence : achievedCompetenceGroup.listCompetences()){
						if(requiredCompetence.Alias.equals(achievedCompetence.Alias) && 
								(!requiredCompetence.SiteSpecific || requiredCompetence.SiteCode.equals(achievedCompetence.SiteCode)) &&
								(!requiredCompetence.CompanySpecific || requiredCompetence.CompanyID.equals(achievedCompetence.CompanyID)) &&
								(!requiredCompetence.ZoneSpecific || requiredCompetence.ZoneCode.equals(achievedCompetence.ZoneCode))){
							competenceFound = true;
							break;
						}
					}
					if(competenceFound || groupFound){
						break;
					}
				}
				if(!competenceFound){
					validCard = false;
					break;
				}else if(groupFound){
					validCard = false;
					break;
				}		
			}
		}
		return validCard;
	}

	/**
	 * Project counterpart: alias, then project ID and company ID when the requirement flags them,
	 * stopping at the first miss.
	 */
	public boolean hasValidProjectCompetences(ArrayList<ProjectCompetence> requiredCompetences){
		Boolean validCard = true;
		ArrayList<CompetenceGroup> achievedCompetenceGroups = getDistinctCompetenceGroups(ALL);
		if(requiredCompetences != null){
			for(ProjectCompetence requiredCompetence : requiredCompetences){				
				Boolean competenceFound = false;
				Boolean groupFound = false;
				for(CompetenceGroup achievedCompetenceGroup : achievedCompetenceGroups){
					for(Competence achievedCompetence : achievedCompetenceGroup.listCompetences()){
						if(requiredCompetence.Alias.equals(achievedCompetence.Alias) && 
								(!requiredCompetence.ProjectSpecific || requiredCompetence.ProjectID.equals(achievedCompetence.ProjectID)) &&
								(!requiredCompetence.CompanySpecific || requiredCompetence.CompanyID.equals(achievedCompetence.CompanyID))){
							competenceFound = true;
							break;
						}
					}
					if(competenceFound || groupFound){
						break;
					}
				}
				if(!competenceFound){
					validCard = false;
					break;
				}else if(groupFound){
					validCard = false;
					break;
				}		
			}
		}
		return validCard;
	}

	/**
	 * Builds one CompetenceGroup per competence that passes the basis filter, drops duplicates
	 * through CompetenceGroup's equals, then sorts with its natural order. Each group gets the
	 * whole Competences list along with its name and numeric order.
	 */
	public ArrayList<CompetenceGroup> getDistinctCompetenceGroups(int basis){
		ArrayList<CompetenceGroup> groups = new ArrayList<CompetenceGroup>();
		for(Competence competence : Competences){
			// "basis == X == true" evaluates as (basis == X) == true. NONSITEBASED keeps only
			// competences whose site, project, company and zone codes are all null or empty. Each
			// other basis keeps competences with a non-empty value in its matching field.
			if( basis == ALL || ((basis == NONSITEBASED == true) && ((competence.SiteCode == null || competence.SiteCode.equals("")) && (competence.ProjectID == null || competence.ProjectID.equals("")) && (competence.CompanyID == null || competence.CompanyID.equals("")) && (competence.ZoneCode == null || competence.ZoneCode.equals(""))) ) || ((basis == SITEBASED == true) && (competence.SiteCode != null) && (!competence.SiteCode.equals(""))) || ((basis == PROJECTBASED == true) && (competence.ProjectID != null) && (!competence.ProjectID.equals(""))) || ((basis == COMPANYBASED == true) && (competence.CompanyID != null) && (!competence.CompanyID.equals(""))) || ((basis == ZONEBASED== true) && (competence.ZoneCode != null) && (!competence.ZoneCode.equals(""))) ){
				int grouporder =0;
				try{
					// A missing or non-numeric GroupOrder becomes 0, e.g. "" gives 0 and "2" gives
					// 2.
					grouporder = Integer.parseInt(competence.GroupOrder);
				} catch(Exception ex){
					grouporder =0;
				}
				CompetenceGroup group = new CompetenceGroup(competence.Group,grouporder,Competences);
				if(!groups.contains(group)){
					groups.add(group);
				}
			}					
		}
		Collections.sort(groups);		
		return groups;
	}	
	
	public Bitmap getPhoto(){
		if(Photo != null){
			// BitmapFactory returns null when the bytes are not a decodable image, so callers get
			// null both for no photo and for a bad photo.
			return BitmapFactory.decodeByteArray(Photo, 0, Photo.length);
		} else {
			return null;
		}
	}
	
	/**
	 * A null or empty Sponsor counts as none, which makes getDisplayMessage and getDenyReasonID
	 * report the missing sponsor once no earlier check has matched.
	 */
	public boolean hasPrimarySponsor(){		
		return (Sponsor!= null && !Sponsor.equals(""));
	}
	
	public String getPrimarySponsor(){		
		return Sponsor;
	}

	/**
	 * Defaults to false; in the shown code only setIsDeleted changes it.
	 */
	public boolean getIsDeleted() {
		return deleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.deleted = isDeleted;
	}
}
