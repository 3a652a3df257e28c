/*
 * Keeps a local SQLCipher-encrypted store of cards, swipes, visitor passes, competences, projects,
 * sites, zones, name lookups, deny reasons and settings, and maps its rows to and from the model
 * classes. The constructor records the password in a static field that all instances share and
 * also passes it to the helper class; open() must then run before any other call, and close() ends
 * use. Reads fetch a cursor from DatabaseQueries, copy columns into model objects by column name
 * and close the cursor, and the card and swipe loaders chain into the competence, restriction,
 * card and visitor-pass loaders. Writes build ContentValues, mostly through ContentValuesHelper,
 * and updates and deletes select rows with where clauses built by quote. Single-item getters
 * return null when nothing matches, and many list getters also return null instead of an empty
 * list, while the swipe lists, deny reasons and name maps come back empty.
 */
package rpl.torlezo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import rpl.torlezo.util.DateUtils;
import rpl.torlezo.model.AwardableComp;
import rpl.torlezo.model.AwardableCompCategory;
import rpl.torlezo.model.CompanyName;
import rpl.torlezo.model.Competence;
import rpl.torlezo.model.CompetenceName;
import rpl.torlezo.model.ConfigSetting;
import rpl.torlezo.model.DenyReason;
import rpl.torlezo.model.ManualLookupResult;
import rpl.torlezo.model.PendingComp;
import rpl.torlezo.model.Project;
import rpl.torlezo.model.ProjectCompetence;
import rpl.torlezo.model.ProjectName;
import rpl.torlezo.model.ProjectSite;
import rpl.torlezo.model.ScheduledComp;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SiteCompetence;
import rpl.torlezo.model.SiteName;
import rpl.torlezo.model.SiteZone;
import rpl.torlezo.model.SupervisorSelectedData;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.model.SwipeEventListItem;
import rpl.torlezo.model.VisitorPass;
import rpl.torlezo.model.WorkRestriction;
import rpl.torlezo.model.ZoneCompetence;
import rpl.torlezo.model.ZoneName;

public class NetworkRailDatabaseAdapter implements Serializable
{			
	/**
	 * Created afresh by each open() call and closed by close(); null until the first open().
	 */
	private NetworkRailDatabaseHelper dbHelper;
	/**
	 * Static, so one value is shared by every adapter: constructing a new adapter replaces the
	 * password that any later open() call, on any instance, passes to getWritableDatabase.
	 */
	private static String dbPassword;
	/**
	 * Used only to build the helper in open().
	 */
	private Context context;
	/**
	 * Handle from the helper's getWritableDatabase; null until open() runs, so every query or
	 * write made before then fails.
	 */
	private SQLiteDatabase database;		
	/**
	 * Passed to each SentinelCard this adapter creates, in the three LoadCard variants and
	 * GetOldCardsInCache.
	 */
	private String productName;
		
	/**
	 * Stores the context and product name and publishes the password both here and to the helper
	 * class, but opens nothing; open() has to follow before any query or write.
	 */
	public NetworkRailDatabaseAdapter(Context context, String dbPassword, String productName)
	{
		this.productName = productName;
		this.context = context;
		
		NetworkRailDatabaseAdapter.dbPassword = dbPassword;
		NetworkRailDatabaseHelper.setDBPassword(NetworkRailDatabaseAdapter.dbPassword);
	}
	
	// Quotes a value for a where clause, doubling any single quotes in it
	private static String quote(String value)
	{
		// Example: O'Brien becomes 'O''Brien'. A null value becomes the quoted text 'null', which
		// matches only a stored string holding those four letters, never an SQL NULL column.
		return "'" + (value == null ? "null" : value.replace("'", "''")) + "'";
	}
	
	public void DeleteAllCards()
	{
	}
	
	/**
	 * Passes the open database and serial number straight to DatabaseQueries, where the rows to
	 * change and the new values are chosen.
	 */
	public void MarkAllSwipesAsDeleted(String controllerSerialNumber)
	{
		DatabaseQueries.MarkAllSwipesAsDeleted(database, controllerSerialNumber);			
	}
	
	/**
	 * Both deletes always run, the card row first and then the swipe row. The result is true only
	 * when neither removed anything, so true means nothing was found under either id; false means
	 * at least one row went.
	 */
	public boolean DeleteSwipe(String swipeId, String cardId)
	{			
		boolean cardNull; 
		
		int num1 = database.delete("cards", "_id=" + quote(cardId), null);
		int num2 = database.delete("swipes", "_id=" + quote(swipeId), null);
		
		if (num1 == 0 && num2 == 0)
		{
			cardNull = true;
		}
		else
			cardNull = false;
		
		return cardNull;	
	}
			
	/**
	 * True when no pass row matched and false when at least one was removed; InsertSwipeEvent
	 * calls this before Insert_VP so the pass is rewritten instead of added beside an older row.
	 */
	public boolean DeleteVisitorPass(String pass)
	{
		int num = database.delete("vps", "vpvisitorpassid=" + quote(pass), null);
		
		if (num == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * The pass delete runs before the swipe delete and both run every time; the result is true
	 * only when neither removed a row. Example: pass found but swipe missing gives false.
	 */
	public boolean DeleteVPSwipe(String swipeId, String visitorPassId)
	{
		boolean num1 = DeleteVisitorPass(visitorPassId); 					
		int num2 = database.delete("swipes", "_id=" + quote(swipeId), null);
				
		if (num1 && num2 == 0)
			return true;
		else
			return false;	
	}
	
	/**
	 * Removes every competence row keyed by this card id; true means there were none. Insert_Card
	 * and UpdateCard both call it before the card's current competences are written.
	 */
	public boolean DeleteCardCompetences(String cardId)
	{			
		int num = database.delete("competences", "cardid=" + quote(cardId), null);
		
		if (num == 0)
			return true;
		else
			return false;	
	}
	
	/**
	 * Removes only the card row; its competence rows are removed separately through
	 * DeleteCardCompetences, as UpdateCard does.
	 */
	public boolean DeleteCard(String cardId)
	{
		int num = database.delete("cards", "_id=" + quote(cardId), null);
		
		if (num == 0)
			return true;
		else
			return false;	
	}
	
	/**
	 * Builds the card from the first matching row only and returns null when no row matches.
	 * CardID is set from the argument, not read back from the cursor, so it is exactly the id the
	 * caller passed.
	 */
	public SentinelCard LoadCard(String cardId)
	{
		Cursor c = DatabaseQueries.fetch_CardByCardId(database, cardId);		
		
		SentinelCard card = null;
		
		if (c.moveToFirst()) {
		   
		   card = new SentinelCard(productName);  		   
		   card.CardID = cardId;	
		 
		   card.PrimaryJobRole = c.getString(c.getColumnIndex("primaryjobrole"));	
		   
		   card.Firstname = c.getString(c.getColumnIndex("firstname"));	
		   
		   card.IssueNumber = c.getInt(c.getColumnIndex("issueno"));
		   
		   card.Photo = c.getBlob(c.getColumnIndex("photo"));
		  		   
		   card.QRCode = c.getString(c.getColumnIndex("qrcode"));	
		   
		   card.Render = c.getBlob(c.getColumnIndex("cardrender"));					   
		   
		   card.SentinelNumber = c.getString(c.getColumnIndex("sentinelnumber"));	
		   
		   card.SerialNumber = c.getString(c.getColumnIndex("serialnumber"));
		   
		   card.Surname = c.getString(c.getColumnIndex("surname"));
		   
		   card.SuspendedReason = c.getString(c.getColumnIndex("suspendedreason"));
		   
		   card.setCancelledDate(c.getLong(c.getColumnIndex("cancelleddate")));
		   
		   card.setExpiryDate(c.getLong(c.getColumnIndex("expirydate")));
		   
		   card.setLastUpdatedDate(c.getLong(c.getColumnIndex("lastupdateddate")));
		   
		   card.setSuspendedDate(c.getLong(c.getColumnIndex("suspendeddate")));
		   
		   // Only a stored value of exactly 1 gives true; 0 or any other number gives false. Every
		   // flag column read in this class follows the same rule.
		   card.CanSwipeCards = (c.getInt(c.getColumnIndex("canswipecards")) == 1) ? true : false;
		   
		   card.CanSelfSwipe = (c.getInt(c.getColumnIndex("canselfswipe")) == 1) ? true : false;
		   
		   // InsertSwipeEvent sets this value from the swipe time before it writes the card, so a
		   // card loaded from here carries the time of the swipe that stored it.
		   card.setSwipeDateTicks(c.getLong(c.getColumnIndex("cardswipedate")));
		   
		   card.CardType = c.getString(c.getColumnIndex("cardtype"));	
		   
		   card.Sponsor = c.getString(c.getColumnIndex("cardsponsor"));	
		   
		   card.JobRoles = c.getString(c.getColumnIndex("cardjobroles"));	
		   
		   card.Title = c.getString(c.getColumnIndex("cardtitle"));	
		   
		   card.Top = c.getString(c.getColumnIndex("cardtop"));	
		   
		   card.Bottom = c.getString(c.getColumnIndex("cardbottom"));	
		   
		   card.Foil = c.getString(c.getColumnIndex("cardfoil"));	
		   
		   card.CSCSExpiryDate = c.getString(c.getColumnIndex("cardcscsexpirydate"));			   
		
		}
		
		// The card cursor is closed before the child lookups, each of which opens and closes its
		// own cursor.
		c.close();
		
		// Competences and restrictions are appended only when the card row exists; a null card is
		// returned without any child lookup.
		if (card != null)
		{
			LoadCardCompetencies(cardId, card);	
			
			loadWorkRestrictions(cardId, card);
		}
		
		return card;
	}	
	
	/**
	 * Appends one WorkRestriction per row for this card, with the from and until dates read as
	 * longs; an empty result leaves the card's list unchanged.
	 */
	private void loadWorkRestrictions(String cardId, SentinelCard card)
	{
		Cursor c = DatabaseQueries.fetch_WorkRestrictionsByCardId(database, cardId);		
	
		if (c.moveToFirst()) {			
			// After moveToFirst, the count-bounded loop with moveToNext at its end visits each row
			// exactly once; every list reader in this class uses the same pattern.
			for (int i = 0; i < c.getCount(); ++i)
			{				
				WorkRestriction newRestriction = new WorkRestriction();
							
				newRestriction.Name = c.getString(c.getColumnIndex("restrictionname"));
				
				newRestriction.setFromDate(c.getLong(c.getColumnIndex("restrictionfromdate")));
				
				newRestriction.setUntilDate(c.getLong(c.getColumnIndex("restrictionuntildate")));
				
				card.WorkRestrictions.add(newRestriction);		
				
				c.moveToNext();
			}
		}
		
		c.close();
	}
	
	/**
	 * Appends instead of replacing, so calling it twice on the same card adds every competence a
	 * second time. LoadCard variants call it once, right after building the card.
	 */
	public void LoadCardCompetencies(String cardId, SentinelCard card)
	{
		Cursor c = DatabaseQueries.fetch_CompetencesByCardId(database, cardId);			
		
		if (c.moveToFirst()) 
		{									
			for (int i = 0; i < c.getCount(); ++i)
			{	
				
				Competence newComp = new Competence();
				
				newComp.Alias = c.getString(c.getColumnIndex("alias"));	
				
				newComp.Name = c.getString(c.getColumnIndex("name"));	
				
				newComp.setExpiryDate(c.getLong(c.getColumnIndex("expirydate")));	
				
				newComp.Group = c.getString(c.getColumnIndex("compgroup"));	
				
				newComp.GroupOrder = c.getString(c.getColumnIndex("compgrouporder"));
				
				newComp.SortOrder = c.getString(c.getColumnIndex("compsortorder"));	
				
				newComp.SiteCode = c.getString(c.getColumnIndex("sitecode"));	
				
				newComp.SiteName = c.getString(c.getColumnIndex("sitename"));	
				
				newComp.ProjectID = c.getString(c.getColumnIndex("projectid"));	
				
				newComp.ProjectName = c.getString(c.getColumnIndex("projectname"));	
				
				newComp.CompanyID = c.getString(c.getColumnIndex("companyid"));	
				
				newComp.CompanyName = c.getString(c.getColumnIndex("companyname"));	
				
				newComp.ZoneCode = c.getString(c.getColumnIndex("zonecode"));	
				
				// ZoneName is composed from two columns: joinedsitename Depot and zonename North
				// give "Depot - North". A null part appears as the text null, because Java string
				// concatenation prints it that way.
				newComp.ZoneName = c.getString(c.getColumnIndex("joinedsitename")) + " - " + c.getString(c.getColumnIndex("zonename"));	
			
				card.Competences.add(newComp);		
				
				c.moveToNext();
			}
			
		}
		
		c.close();
	}
	
	/**
	 * Only the first row of the query result is used, even if several cards match the date and
	 * serial number.
	 */
	public SentinelCard LoadCard(long lastUpdatedDate, String serialNumber)
	{
		Cursor c = DatabaseQueries.fetch_CardByLastUpdatedDate(database, lastUpdatedDate, serialNumber);			
		
		SentinelCard card = null;
		
		if (c.moveToFirst()) {
		   
		   card = new SentinelCard(productName);  		   
		   // CardID is read from the row, since only the date and serial number are known here;
		   // the competence and restriction lookups below use this value.
		   card.CardID = c.getString(c.getColumnIndex("_id"));	
		 
		   card.PrimaryJobRole = c.getString(c.getColumnIndex("primaryjobrole"));	
		   
		   card.Firstname = c.getString(c.getColumnIndex("firstname"));	
		   
		   card.IssueNumber = c.getInt(c.getColumnIndex("issueno"));
		   
		   card.Photo = c.getBlob(c.getColumnIndex("photo"));
		  		   
		   card.QRCode = c.getString(c.getColumnIndex("qrcode"));	
		   
		   card.Render = c.getBlob(c.getColumnIndex("cardrender"));					   
		   
		   card.SentinelNumber = c.getString(c.getColumnIndex("sentinelnumber"));	
		   
		   card.SerialNumber = c.getString(c.getColumnIndex("serialnumber"));
		   
		   card.Surname = c.getString(c.getColumnIndex("surname"));
		   
		   card.SuspendedReason = c.getString(c.getColumnIndex("suspendedreason"));
		   
		   card.setCancelledDate(c.getLong(c.getColumnIndex("cancelleddate")));
		   
		   card.setExpiryDate(c.getLong(c.getColumnIndex("expirydate")));
		   
		   card.setLastUpdatedDate(c.getLong(c.getColumnIndex("lastupdateddate")));
		   
		   card.setSuspendedDate(c.getLong(c.getColumnIndex("suspendeddate")));
		   
		   card.CanSwipeCards = (c.getInt(c.getColumnIndex("canswipecards")) == 1) ? true : false;
		   
		   card.CanSelfSwipe = (c.getInt(c.getColumnIndex("canselfswipe")) == 1) ? true : false;
		   
		   card.setSwipeDateTicks(c.getLong(c.getColumnIndex("cardswipedate")));
		   
		   card.CardType = c.getString(c.getColumnIndex("cardtype"));	
		   
		   card.Sponsor = c.getString(c.getColumnIndex("cardsponsor"));	
		   
		   card.JobRoles = c.getString(c.getColumnIndex("cardjobroles"));	
		   
		   card.Title = c.getString(c.getColumnIndex("cardtitle"));	
		   
		   card.Top = c.getString(c.getColumnIndex("cardtop"));	
		   
		   card.Bottom = c.getString(c.getColumnIndex("cardbottom"));	
		   
		   card.Foil = c.getString(c.getColumnIndex("cardfoil"));	
		   
		   card.CSCSExpiryDate = c.getString(c.getColumnIndex("cardcscsexpirydate"));			   
		
		}
		
		c.close();
		
		if (card != null)
		{
			LoadCardCompetencies(card.CardID, card);
			
			loadWorkRestrictions(card.CardID, card);
		}
		
		return card;
	}	
	
	/**
	 * Same mapping as LoadCard, selected by QR code; CardID is read from _id, only the first row
	 * is used, and null is returned when no row matches.
	 */
	public SentinelCard LoadCardQR(String qRCode)
	{
		Cursor c = DatabaseQueries.fetch_CardByQR(database, qRCode);	
		
		SentinelCard card = null;
		
		if (c.moveToFirst()) {
		 
		   card = new SentinelCard(productName);  		   
		   card.CardID = c.getString(c.getColumnIndex("_id"));	
		 
		   card.PrimaryJobRole = c.getString(c.getColumnIndex("primaryjobrole"));	
		   
		   card.Firstname = c.getString(c.getColumnIndex("firstname"));	
		   
		   card.IssueNumber = c.getInt(c.getColumnIndex("issueno"));	
		   
		   card.Photo = c.getBlob(c.getColumnIndex("photo"));				
		   
		   card.QRCode = c.getString(c.getColumnIndex("qrcode"));	
		   
		   card.Render = c.getBlob(c.getColumnIndex("cardrender"));					   
		   
		   card.SentinelNumber = c.getString(c.getColumnIndex("sentinelnumber"));	
		   
		   card.SerialNumber = c.getString(c.getColumnIndex("serialnumber"));
		   
		   card.Surname = c.getString(c.getColumnIndex("surname"));
		   
		   card.SuspendedReason = c.getString(c.getColumnIndex("suspendedreason"));
		   
		   card.setCancelledDate(c.getLong(c.getColumnIndex("cancelleddate")));
		   
		   card.setExpiryDate(c.getLong(c.getColumnIndex("expirydate")));
		   
		   card.setLastUpdatedDate(c.getLong(c.getColumnIndex("lastupdateddate")));
		   
		   card.setSuspendedDate(c.getLong(c.getColumnIndex("suspendeddate")));
		   
		   card.CanSwipeCards = (c.getInt(c.getColumnIndex("canswipecards")) == 1) ? true : false;
		   
		   card.CanSelfSwipe = (c.getInt(c.getColumnIndex("canselfswipe")) == 1) ? true : false;
		   
		   card.setSwipeDateTicks(c.getLong(c.getColumnIndex("cardswipedate")));
		   
		   card.CardType = c.getString(c.getColumnIndex("cardtype"));	
		   
		   card.Sponsor = c.getString(c.getColumnIndex("cardsponsor"));	
		   
		   card.JobRoles = c.getString(c.getColumnIndex("cardjobroles"));	
		   
		   card.Title = c.getString(c.getColumnIndex("cardtitle"));	
		   
		   card.Top = c.getString(c.getColumnIndex("cardtop"));	
		   
		   card.Bottom = c.getString(c.getColumnIndex("cardbottom"));	
		   
		   card.Foil = c.getString(c.getColumnIndex("cardfoil"));	
		   
		   card.CSCSExpiryDate = c.getString(c.getColumnIndex("cardcscsexpirydate"));			   
		
		}	
		
		c.close();
		
		if (card != null)
		{
			LoadCardCompetencies(card.CardID, card);	
			
			loadWorkRestrictions(card.CardID, card);
		}
		
		return card;
	}		
	
	/**
	 * True when the sentinel-number query yields at least one row. The boxed Boolean returned is
	 * never null.
	 */
	public Boolean CardExists(String sentinelNo)
	{
		Boolean exists = false;
		
		Cursor c = DatabaseQueries.fetch_CardBySentinelNumber(database, sentinelNo);			
				
		if (c.moveToFirst()) {
		  exists = true;
		}
		
		c.close();
		
		return exists;
	}
	
	/**
	 * Always returns a list, empty when nothing matches. Every result gets CanSwipe 1 whatever the
	 * card row's own canswipecards column holds.
	 */
	public ArrayList<ManualLookupResult> ManualLookupCachedCards(String surname, String initial, String dateOfBirth, String sentinelNumber)
	{
		Cursor c = DatabaseQueries.fetch_listManualLookupCachedCards(database, surname, initial, dateOfBirth, sentinelNumber);			
		
		ArrayList<ManualLookupResult> manualLookupResults = new ArrayList<ManualLookupResult>();
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 
				ManualLookupResult newManualLookupResult = new ManualLookupResult();
						
				// A null first name or surname appears as the text null in Name, since string
				// concatenation prints null that way.
				newManualLookupResult.Name = c.getString(c.getColumnIndex("firstname")) + " " + c.getString(c.getColumnIndex("surname"));
				
				newManualLookupResult.SentinelNumber = c.getString(c.getColumnIndex("sentinelnumber"));
				
				newManualLookupResult.QRCode = c.getString(c.getColumnIndex("qrcode"));
				
				newManualLookupResult.CanSwipe = 1;
				
				byte[] photo = c.getBlob(c.getColumnIndex("photo"));
				
				// A null photo gives a null Thumbnail; BitmapFactory also returns null for bytes
				// it cannot decode, so Thumbnail may be null in either case.
				newManualLookupResult.Thumbnail = (photo == null) ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
				
				manualLookupResults.add(newManualLookupResult);
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return manualLookupResults;		
	}
	
	/**
	 * Returns null, not an empty list, when the query has no rows. Each card carries only its id,
	 * QR code, last-updated date, swipe date and deleted flag; competences and restrictions are
	 * not loaded.
	 */
	public ArrayList<SentinelCard> GetOldCardsInCache()
	{			
		Cursor c = DatabaseQueries.fetch_listOldCards(database);			
		
		ArrayList<SentinelCard> oldCards = null;
		
		if (c.moveToFirst()){
			
			oldCards = new ArrayList<SentinelCard>();		
			
			for (int i = 0; i < c.getCount(); ++i)
			{
				
				SentinelCard newCard = new SentinelCard(productName);
					
				newCard.CardID = c.getString(c.getColumnIndex("_id"));
				
				newCard.QRCode = c.getString(c.getColumnIndex("qrcode"));
				
				newCard.setLastUpdatedDate(c.getLong(c.getColumnIndex("lastupdateddate")));
				
				newCard.setSwipeDateTicks(c.getLong(c.getColumnIndex("cardswipedate")));
				
				newCard.setIsDeleted((c.getInt(c.getColumnIndex("cardisdeleted")) == 1) ? true : false);
			
				oldCards.add(newCard);
				
				c.moveToNext();				
			}
		}
		
		c.close();
		
		return oldCards;	
	}
	
	/**
	 * maxAge is added to each stored swipe time before comparing it with the current GMT time.
	 * For example, a stored 1000 with maxAge 500 is compared as 1500.
	 */
	public void DeleteOldSwipes(long maxAge)
	{
		ArrayList<String> cardIds = new ArrayList<String>();
		
		Cursor c = DatabaseQueries.fetch_listOldSwipeEvents(database);						
		
		if (c.moveToFirst()) {
		   		   
		   for (int i = 0; i < c.getCount(); ++i)
		   {
			   // Read here only to build the list entry; the delete below reads tvpid from the
			   // cursor again.
			   String vpid = c.getString(c.getColumnIndex("tvpid"));
			   
			   long expiryTime = c.getLong(c.getColumnIndex("swipetime")) + maxAge;
			   
			   DateUtils.formatTimestamp(expiryTime);
			   
			   int uploadedToServer = c.getInt(c.getColumnIndex("uploadedtoserver"));
			   
			   int isDeleted = c.getInt(c.getColumnIndex("isdeleted"));

			   // A row is purged only when uploaded is 1 and the row is also expired or marked
			   // deleted. Example: uploaded 0 keeps the row however old it is; uploaded 1 with
			   // isdeleted 1 purges it even before expiry.
			   if ((uploadedToServer == 1) && ((expiryTime < DateUtils.getGmtTimestamp()) || (isDeleted == 1)))
			   {								   
				   database.delete("swipes", "_id=" + quote(c.getString(c.getColumnIndex("_id"))), null);			
				   
				   // The pass row linked by tvpid goes with the swipe; when tvpid is null, quote
				   // turns it into the text 'null' in the clause.
				   database.delete("vps", "vpvisitorpassid=" + quote(c.getString(c.getColumnIndex("tvpid"))), null);
				   
				   String swipeMethod = c.getString(c.getColumnIndex("swipemethod"));
				   
				   // NFC swipes remove the card row outright; every other method only sets
				   // cardisdeleted to 1, and GetOldCardsInCache reports that flag back through
				   // setIsDeleted.
				   if (swipeMethod.equals("NFC"))
				   {
					   database.delete("cards", "_id=" + quote(c.getString(c.getColumnIndex("cardid"))), null);				  
				   }
				   else
				   {
					    ContentValues values = new ContentValues();
					  	values.put("cardisdeleted", 1);												
					  	database.update("cards", values, "_id=" + quote(c.getString(c.getColumnIndex("cardid"))), null);
				   }
			   }

			   c.moveToNext();				
		   }   
		}
		
		c.close();
	}
	
	/**
	 * Reads only the first row of the query, so the list holds zero or one event. The excluded
	 * sentinel number goes straight to the query, which applies the filter. Unlike LoadSwipeEvent,
	 * the certificate blob is not read.
	 */
	public ArrayList<SwipeEvent> GetUnclosedSwipes(String excludedSentinelNumber)
	{
		ArrayList<SwipeEvent> swipeEvents = new ArrayList<SwipeEvent>();
		
		Cursor c = DatabaseQueries.fetch_unclosedSwipes(database, excludedSentinelNumber);
						
		if (c.moveToFirst()) {
		   		   
		   SwipeEvent swipeEvent = new SwipeEvent();
			
		   swipeEvent.BatchID = c.getString(c.getColumnIndex("batchid"));
		   
		   int isDeleted = c.getInt(c.getColumnIndex("isdeleted"));
		   
		   swipeEvent.IsDeleted = (isDeleted == 1) ? true : false;
		   
		   swipeEvent.Latitude = c.getDouble(c.getColumnIndex("lat"));
		   
		   swipeEvent.Longitude= c.getDouble(c.getColumnIndex("long"));
		       
		   int loadedFromCache = c.getInt(c.getColumnIndex("loadedfromcache"));
		   
		   swipeEvent.LoadedFromCache = (loadedFromCache == 1) ? true : false;

		   int swipeConfirmed = c.getInt(c.getColumnIndex("swipeconfirmed"));
		   
		   swipeEvent.SwipeConfirmed = (swipeConfirmed == 1) ? true : false;
		   
		   swipeEvent.SwipeID = c.getString(c.getColumnIndex("_id"));
		   
		   swipeEvent.SwipeMethod = c.getString(c.getColumnIndex("swipemethod"));

		   swipeEvent.SwipeResult = c.getString(c.getColumnIndex("swiperesult"));
		   
		   swipeEvent.SwipeTime = c.getLong(c.getColumnIndex("swipetime"));

		   swipeEvent.SwipeType = c.getString(c.getColumnIndex("swipetype"));
		   
		   swipeEvent.UpLoadedToServer = c.getInt(c.getColumnIndex("uploadedtoserver")) == 1 ? true : false;
		   
		   swipeEvent.SponsorName = c.getString(c.getColumnIndex("sponsorname"));
		   
		   swipeEvent.DenyReasonID = c.getString(c.getColumnIndex("denyreasonid"));
		   
		   swipeEvent.ControllerSerialNo = c.getString(c.getColumnIndex("controllerserialno"));
		   		  
		   swipeEvent.ProjectID = c.getString(c.getColumnIndex("projectid"));
		   swipeEvent.SiteCode = c.getString(c.getColumnIndex("sitecode"));
		   swipeEvent.ZoneCode = c.getString(c.getColumnIndex("zonecode"));
		   swipeEvent.CompetenceID = c.getString(c.getColumnIndex("swipecompetenceid"));
		   swipeEvent.CompetenceExpiryDate = c.getString(c.getColumnIndex("swipecompetenceexpirydate"));
		   
		   swipeEvent.TravelTimeFromPlaceOfRestHours = c.getInt(c.getColumnIndex("traveltimefromplaceofresthours"));
		   swipeEvent.TravelTimeFromPlaceOfRestMinutes = c.getInt(c.getColumnIndex("traveltimefromplaceofrestminutes"));
		   swipeEvent.TravelTimeToPlaceOfRestHours = c.getInt(c.getColumnIndex("traveltimetoplaceofresthours"));
		   swipeEvent.TravelTimeToPlaceOfRestMinutes = c.getInt(c.getColumnIndex("traveltimetoplaceofrestminutes"));
		   
		   // The linked card and pass are loaded by id through LoadCard and LoadVP, each with its
		   // own cursor, while this cursor stays open; either stays null when its id column is
		   // null.
		   if (c.getString(c.getColumnIndex("cardid")) != null)
		   {
			   swipeEvent.Card = LoadCard(c.getString(c.getColumnIndex("cardid")));		   
		   }		   
		   
		   if (c.getString(c.getColumnIndex("tvpid")) != null)
		   {
			   swipeEvent.VP = LoadVP(c.getString(c.getColumnIndex("tvpid")));
		   }		   
		   
		   swipeEvents.add(swipeEvent);
			     
		}
		
		c.close();
		
		return swipeEvents;
	}
			
	/**
	 * Returns null when no swipe has this id. Maps the same columns as GetUnclosedSwipes plus the
	 * certificate blob, then loads the linked card, with its competences and restrictions, and the
	 * linked visitor pass.
	 */
	public SwipeEvent LoadSwipeEvent(String swipeId)
	{
		Cursor c = DatabaseQueries.fetch_SwipeEventByID(database, swipeId);			
		
		SwipeEvent newSwipeEvent = null;
		
		if (c.moveToFirst()) {
			newSwipeEvent = new SwipeEvent();
		
			newSwipeEvent.BatchID = c.getString(c.getColumnIndex("batchid"));
			
			newSwipeEvent.IsDeleted = (c.getInt(c.getColumnIndex("isdeleted")) == 1) ? true : false;
			
			newSwipeEvent.Latitude = c.getDouble(c.getColumnIndex("lat"));
			
			newSwipeEvent.Longitude = c.getDouble(c.getColumnIndex("long"));
			
			newSwipeEvent.LoadedFromCache = (c.getInt(c.getColumnIndex("loadedfromcache")) == 1) ? true : false;
			
			newSwipeEvent.SwipeConfirmed = (c.getInt(c.getColumnIndex("swipeconfirmed")) == 1) ? true : false;			
			
			newSwipeEvent.SwipeID = c.getString(c.getColumnIndex("_id"));
			
			newSwipeEvent.SwipeMethod = c.getString(c.getColumnIndex("swipemethod"));
			
			newSwipeEvent.SwipeResult = c.getString(c.getColumnIndex("swiperesult"));
			
			newSwipeEvent.SwipeTime = c.getLong(c.getColumnIndex("swipetime"));
			
			newSwipeEvent.SwipeType = c.getString(c.getColumnIndex("swipetype"));
			
			newSwipeEvent.UpLoadedToServer = (c.getInt(c.getColumnIndex("uploadedtoserver")) == 1) ? true : false;
			
			newSwipeEvent.SponsorName = c.getString(c.getColumnIndex("sponsorname"));
			
			newSwipeEvent.DenyReasonID = c.getString(c.getColumnIndex("denyreasonid"));			
			
			newSwipeEvent.ControllerSerialNo = c.getString(c.getColumnIndex("controllerserialno"));
			
			newSwipeEvent.ProjectID = c.getString(c.getColumnIndex("projectid"));
			newSwipeEvent.SiteCode = c.getString(c.getColumnIndex("sitecode"));
			newSwipeEvent.ZoneCode = c.getString(c.getColumnIndex("zonecode"));
			newSwipeEvent.CompetenceID = c.getString(c.getColumnIndex("swipecompetenceid"));
			newSwipeEvent.CompetenceExpiryDate = c.getString(c.getColumnIndex("swipecompetenceexpirydate"));
			
			newSwipeEvent.Certificate = c.getBlob(c.getColumnIndex("swipecertificate"));
			
			newSwipeEvent.TravelTimeFromPlaceOfRestHours = c.getInt(c.getColumnIndex("traveltimefromplaceofresthours"));
			newSwipeEvent.TravelTimeFromPlaceOfRestMinutes = c.getInt(c.getColumnIndex("traveltimefromplaceofrestminutes"));
			newSwipeEvent.TravelTimeToPlaceOfRestHours = c.getInt(c.getColumnIndex("traveltimetoplaceofresthours"));
			newSwipeEvent.TravelTimeToPlaceOfRestMinutes = c.getInt(c.getColumnIndex("traveltimetoplaceofrestminutes"));
			
		
			if (c.getString(c.getColumnIndex("cardid")) != null)
			{
				newSwipeEvent.Card = LoadCard(c.getString(c.getColumnIndex("cardid")));		   		   
			}	
			
			if (c.getString(c.getColumnIndex("tvpid")) != null)
		    {
			   newSwipeEvent.VP = LoadVP(c.getString(c.getColumnIndex("tvpid")));		   			  
		    }
		}
		
		c.close();
		
		return newSwipeEvent;
	}
	
	/**
	 * Writes the linked card and visitor pass first so their ids can go into the swipe row.
	 * Returns the row id from insert, or 0 when insert throws an SQLException, which is caught and
	 * not reported.
	 */
	public long InsertSwipeEvent(SwipeEvent newSwipe)
	{					
		String cardId = null;
		String vpId = null;
		
		if (newSwipe.Card != null)
		{
			// The card's swipe date is set to this swipe's time before the card is stored.
			newSwipe.Card.setSwipeDateTicks(newSwipe.SwipeTime);
			Insert_Card(newSwipe.Card);
			// Read after Insert_Card, which overwrites CardID with the _id it actually stored, so
			// the swipe row points at that value.
			cardId = newSwipe.Card.CardID;				
		}
		
		if (newSwipe.VP != null)
		{
			// Removing any pass with this id before inserting keeps one row per pass id; the
			// result of the delete is ignored.
			DeleteVisitorPass(newSwipe.VP.VisitorPassID);
			Insert_VP(newSwipe.VP);
			vpId = newSwipe.VP.VisitorPassID;			
		}		
	
		ContentValues values = ContentValuesHelper.createSwipeEventContentValues(null, 
				newSwipe.SwipeTime, 
				newSwipe.Latitude,
				newSwipe.Longitude,
				newSwipe.SwipeType, 
				newSwipe.SwipeMethod,
				cardId,
				newSwipe.LoadedFromCache,
				newSwipe.UpLoadedToServer,
				newSwipe.SwipeResult,
				vpId,	
				newSwipe.IsDeleted,
				newSwipe.SwipeConfirmed,
				newSwipe.SponsorID,
				newSwipe.SponsorName,
				newSwipe.BatchID,
				newSwipe.ControllerSerialNo, 
				newSwipe.DenyReasonID,
				newSwipe.ProjectID,
				newSwipe.SiteCode,
				newSwipe.ZoneCode,
				newSwipe.CompetenceID,
				newSwipe.CompetenceExpiryDate,
				newSwipe.TravelTimeFromPlaceOfRestHours,
				newSwipe.TravelTimeFromPlaceOfRestMinutes,
				newSwipe.TravelTimeToPlaceOfRestHours,
				newSwipe.TravelTimeToPlaceOfRestMinutes
				);	
		
		// SwipeID takes whatever _id the helper placed in the values, before the insert runs, so
		// the caller's object is updated even when the insert then fails.
		newSwipe.SwipeID = values.getAsString("_id");
		
		long insertId = 0;
		
		try
		{
			 insertId = database.insert("swipes", null, values);
		}
		catch (SQLException sqle) 
		{
			
		}
	
		return insertId;
	}
	
	/**
	 * Overwrites sponsorname only; every other column, the uploaded flag included, keeps its
	 * value.
	 */
	public void UpdateSwipeSponsors(String swipeId, String sponsors)
	{
		ContentValues values = new ContentValues();
		values.put("sponsorname", sponsors);
		
		database.update("swipes", values, "_id=" + quote(swipeId), null);
	}
	
	/**
	 * Boxed Integer parameters allow nulls, which ContentValues stores as SQL NULL in the four
	 * travel-time columns. The uploaded flag is not changed.
	 */
	public void UpdateSwipeFatigueQuestions(String swipeId, Integer travelTimeFromPlaceOfRestHours, Integer travelTimeFromPlaceOfRestMinutes,
			Integer travelTimeToPlaceOfRestHours, Integer travelTimeToPlaceOfRestMinutes)
	{
		ContentValues values = new ContentValues();
		values.put("traveltimefromplaceofresthours", travelTimeFromPlaceOfRestHours);
		values.put("traveltimefromplaceofrestminutes", travelTimeFromPlaceOfRestMinutes);
		values.put("traveltimetoplaceofresthours", travelTimeToPlaceOfRestHours);
		values.put("traveltimetoplaceofrestminutes", travelTimeToPlaceOfRestMinutes);

		database.update("swipes", values, "_id=" + quote(swipeId), null);
	}
	
	/**
	 * Always resets uploadedtoserver to 0, so a changed confirmation counts as not uploaded, and
	 * DeleteOldSwipes will not purge the row until MarkSwipeAsUploaded sets it to 1 again.
	 * swipetype changes only when newSwipeType is non-null.
	 */
	public void UpdateSwipeConfirmation(String swipeId, boolean swipeConfirmed, String denyReasonID, String swipeResult, String newSwipeType)
	{
		ContentValues values = new ContentValues();
		values.put("swipeconfirmed", (swipeConfirmed) ? 1 : 0);
		values.put("denyreasonid", denyReasonID);
		values.put("swiperesult", swipeResult);
		values.put("uploadedtoserver", 0);	
		if (newSwipeType != null)
		{
			values.put("swipetype", newSwipeType);	
		}
		
		database.update("swipes", values, "_id=" + quote(swipeId), null);
	}
	
	/**
	 * ListCurrentSwipes and ListBatchSwipes set HasCertificate from whether this blob is null.
	 */
	public void UpdateSwipeCertificate(String swipeId, byte[] certificate)
	{
		ContentValues values = new ContentValues();
		values.put("swipecertificate", certificate);		
		
		database.update("swipes", values, "_id=" + quote(swipeId), null);
	}
	
	/**
	 * Sets the flag that DeleteOldSwipes requires before it will purge a swipe.
	 */
	public void MarkSwipeAsUploaded(String swipeId)
	{
		ContentValues values = new ContentValues();	
		values.put("uploadedtoserver", 1);	
		
		database.update("swipes", values, "_id=" + quote(swipeId), null);
	}
	
	/**
	 * Sets swiped-in and clears swiped-out in one update, so after this call exactly one of them
	 * is set. Returns the number of pass rows changed, 0 when the id is unknown.
	 */
	public long SwipeIn_VP(String visitorPassId)
	{
		ContentValues values = new ContentValues();
		values.put("vpswipedin", true);
		values.put("vpswipedout", false);
		
		return database.update("vps", values, "vpvisitorpassid=" + quote(visitorPassId), null);
	}
	
	/**
	 * Mirror of SwipeIn_VP. LoadVP reads each flag as true only when the stored value equals 1.
	 */
	public long SwipeOut_VP(String visitorPassId)
	{
		ContentValues values = new ContentValues();
		values.put("vpswipedin", false);
		values.put("vpswipedout", true);
		
		return database.update("vps", values, "vpvisitorpassid=" + quote(visitorPassId), null);
	}
	
	/**
	 * Returns null when no pass has this id. The start, end and cancelled dates stay as the stored
	 * strings and are not parsed here.
	 */
	public VisitorPass LoadVP(String visitorPassId)
	{
		Cursor c = DatabaseQueries.fetch_VPByVPId(database, visitorPassId);			
		
		VisitorPass newVP = null;
		
		if (c.moveToFirst()) {
			newVP = new VisitorPass();
		
			newVP.VisitorPassID= c.getString(c.getColumnIndex("vpvisitorpassid"));
			
			newVP.VisitorPassNumber = c.getLong(c.getColumnIndex("vpvisitorpassnumber"));
			
			newVP.IndividualID = c.getString(c.getColumnIndex("vpindividualid"));
			
			newVP.Firstname = c.getString(c.getColumnIndex("vpfirstname"));
			
			newVP.Surname = c.getString(c.getColumnIndex("vpsurname"));
			
			newVP.NationalInsuranceNumber = c.getString(c.getColumnIndex("vpnationalinsurancenumber"));
			
			newVP.StartDate = c.getString(c.getColumnIndex("vpstartdate"));
			
			newVP.EndDate = c.getString(c.getColumnIndex("vpenddate"));
			
			newVP.HostFirstName = c.getString(c.getColumnIndex("vphostfirstname"));
			
			newVP.HostSurname = c.getString(c.getColumnIndex("vphostsurname"));
			
			newVP.Photo = c.getBlob(c.getColumnIndex("vpphoto"));
			
			newVP.SiteCode = c.getString(c.getColumnIndex("vpsitecode"));
			
			newVP.SiteName = c.getString(c.getColumnIndex("vpsitename"));
			
			newVP.PrincipalContactNumber = c.getString(c.getColumnIndex("vpprincipalcontactnumber"));
			
			newVP.QRCode = c.getString(c.getColumnIndex("vpqrcode"));
			
			newVP.VehicleReg = c.getString(c.getColumnIndex("vpvehiclereg"));
			
			newVP.Vehicle = c.getString(c.getColumnIndex("vpvehicle"));
			
			newVP.Cancelled = (c.getInt(c.getColumnIndex("vpcancelled")) == 1) ? true : false;
			
			newVP.Suspended = (c.getInt(c.getColumnIndex("vpsuspended")) == 1) ? true : false;
			
			newVP.CancelledDate = c.getString(c.getColumnIndex("vpcancelleddate"));
			
			newVP.SwipedIn = (c.getInt(c.getColumnIndex("vpswipedin")) == 1) ? true : false;
			
			newVP.SwipedOut = (c.getInt(c.getColumnIndex("vpswipedout")) == 1) ? true : false;
		}
		
		c.close();
		
		return newVP;
	}
	
	/**
	 * Always returns a list. Paging is passed through to the query as limit and offset.
	 */
	public ArrayList<SwipeEventListItem> ListCurrentSwipes(int limit, int offset, String controllerSerialNumber)
	{
		ArrayList<SwipeEventListItem> swipeEventListItems = new ArrayList<SwipeEventListItem>();
		
		Cursor c = DatabaseQueries.fetch_listCurrentSwipeEvents(database, limit, offset, controllerSerialNumber);			
		
		if(c.moveToFirst()) {
	
			for(int i = 0; i < c.getCount(); ++i) {		
								
				SwipeEventListItem newSwipeEventListItem = new SwipeEventListItem();
			
				newSwipeEventListItem.CardID = c.getString(c.getColumnIndex("cardid"));		
				// Card fields are filled only when the row has a card id. A visitor pass id then
				// overwrites Name, SentinelNo and the render, so when both ids are present the
				// pass details win.
				if(newSwipeEventListItem.CardID != null )
				{
					newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("photo")));
					newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("firstname")) + " " + c.getString(c.getColumnIndex("surname"));
					newSwipeEventListItem.SentinelNo = c.getString(c.getColumnIndex("sentinelnumber"));	
					newSwipeEventListItem.CardType = c.getString(c.getColumnIndex("cardtype"));
				}
				
				newSwipeEventListItem.VPID =c.getString(c.getColumnIndex("tvpid"));	
				if(newSwipeEventListItem.VPID != null )
				{
					 newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("vpfirstname")) + " " + c.getString(c.getColumnIndex("vpsurname"));
					 // For passes, SentinelNo holds the pass number, read as a string.
					 newSwipeEventListItem.SentinelNo =  c.getString(c.getColumnIndex("vpvisitorpassnumber"));	
					 newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("vpphoto")));					
				}
				
				newSwipeEventListItem.SponsorName =c.getString(c.getColumnIndex("sponsorname"));	
				
				newSwipeEventListItem.SwipeConfirmed = (c.getInt(c.getColumnIndex("swipeconfirmed")) == 1) ? true : false;
				
				newSwipeEventListItem.SwipeEventID = c.getString(c.getColumnIndex("_id"));
				
				newSwipeEventListItem.SwipeMethod = c.getString(c.getColumnIndex("swipemethod"));
				
				newSwipeEventListItem.SwipeTime = c.getLong(c.getColumnIndex("swipetime"));
				
				newSwipeEventListItem.SwipeType = c.getString(c.getColumnIndex("swipetype"));
			
				newSwipeEventListItem.VPID = c.getString(c.getColumnIndex("tvpid"));
			
				newSwipeEventListItem.LoadedFromCache = (c.getInt(c.getColumnIndex("loadedfromcache")) == 1) ? true : false;	
				
				newSwipeEventListItem.UploadedToServer = c.getInt(c.getColumnIndex("uploadedtoserver")) == 1 ? true : false;
				
				newSwipeEventListItem.ProjectName = c.getString(c.getColumnIndex("projectname"));
				newSwipeEventListItem.SiteName = c.getString(c.getColumnIndex("sitename"));
				newSwipeEventListItem.ZoneName = c.getString(c.getColumnIndex("zonename"));
				newSwipeEventListItem.CompetenceName = c.getString(c.getColumnIndex("joinedawardablecompetencename"));
				
				newSwipeEventListItem.ControllerSerialNumber = c.getString(c.getColumnIndex("controllerserialno"));
				
				// HasCertificate is true for any non-null blob, even an empty one.
				newSwipeEventListItem.HasCertificate = (c.getBlob(c.getColumnIndex("swipecertificate")) == null) ? false : true;
				
				// Both flags come from the awardable competence joined to the swipe; only a stored
				// 1 counts as true.
				newSwipeEventListItem.IsSiteSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceissitespecific")) == 1) ? true : false;
				newSwipeEventListItem.IsProjectSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceisprojectspecific")) == 1) ? true : false;
				
				swipeEventListItems.add(newSwipeEventListItem);
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return swipeEventListItems;	
	}
	
	/**
	 * Same row mapping as ListCurrentSwipes except that HasCertificate is not set, so it keeps the
	 * SwipeEventListItem default. The query decides which swipes count as unmatched and applies
	 * the paging.
	 */
	public ArrayList<SwipeEventListItem> ListCurrentUnmatchedSwipes(int limit, int offset, String controllerSerialNumber)
	{
		ArrayList<SwipeEventListItem> swipeEventListItems = new ArrayList<SwipeEventListItem>();
		
		Cursor c = DatabaseQueries.fetch_listCurrentUnmatchedSwipeEvents(database, limit, offset, controllerSerialNumber);			
		
		if(c.moveToFirst()) {
	
			for(int i = 0; i < c.getCount(); ++i) {		
								
				SwipeEventListItem newSwipeEventListItem = new SwipeEventListItem();
			
				newSwipeEventListItem.CardID = c.getString(c.getColumnIndex("cardid"));		
				if(newSwipeEventListItem.CardID != null )
				{
					newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("photo")));
					newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("firstname")) + " " + c.getString(c.getColumnIndex("surname"));
					newSwipeEventListItem.SentinelNo = c.getString(c.getColumnIndex("sentinelnumber"));	
					newSwipeEventListItem.CardType = c.getString(c.getColumnIndex("cardtype"));
				}
				
				newSwipeEventListItem.VPID =c.getString(c.getColumnIndex("tvpid"));	
				if(newSwipeEventListItem.VPID != null )
				{
					 newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("vpfirstname")) + " " + c.getString(c.getColumnIndex("vpsurname"));
					 newSwipeEventListItem.SentinelNo =  c.getString(c.getColumnIndex("vpvisitorpassnumber"));	
					 newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("vpphoto")));					
				}
				
				newSwipeEventListItem.SponsorName =c.getString(c.getColumnIndex("sponsorname"));	
				
				newSwipeEventListItem.SwipeConfirmed = (c.getInt(c.getColumnIndex("swipeconfirmed")) == 1) ? true : false;
				
				newSwipeEventListItem.SwipeEventID = c.getString(c.getColumnIndex("_id"));
				
				newSwipeEventListItem.SwipeMethod = c.getString(c.getColumnIndex("swipemethod"));
				
				newSwipeEventListItem.SwipeTime = c.getLong(c.getColumnIndex("swipetime"));
				
				newSwipeEventListItem.SwipeType = c.getString(c.getColumnIndex("swipetype"));
			
				newSwipeEventListItem.VPID = c.getString(c.getColumnIndex("tvpid"));
			
				newSwipeEventListItem.LoadedFromCache = (c.getInt(c.getColumnIndex("loadedfromcache")) == 1) ? true : false;	
				
				newSwipeEventListItem.UploadedToServer = c.getInt(c.getColumnIndex("uploadedtoserver")) == 1 ? true : false;
				
				newSwipeEventListItem.ProjectName = c.getString(c.getColumnIndex("projectname"));
				newSwipeEventListItem.SiteName = c.getString(c.getColumnIndex("sitename"));
				newSwipeEventListItem.ZoneName = c.getString(c.getColumnIndex("zonename"));
				newSwipeEventListItem.CompetenceName = c.getString(c.getColumnIndex("joinedawardablecompetencename"));
				
				newSwipeEventListItem.ControllerSerialNumber = c.getString(c.getColumnIndex("controllerserialno"));
				
				newSwipeEventListItem.IsSiteSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceissitespecific")) == 1) ? true : false;
				newSwipeEventListItem.IsProjectSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceisprojectspecific")) == 1) ? true : false;
							
				swipeEventListItems.add(newSwipeEventListItem);
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return swipeEventListItems;	
	}
	
	/**
	 * Same mapping as ListCurrentUnmatchedSwipes; only the DatabaseQueries fetch differs, and the
	 * row selection is made there.
	 */
	public ArrayList<SwipeEventListItem> ListCurrentUnmatchedSwipesExceptAccessController(int limit, int offset, String controllerSerialNumber)
	{
		ArrayList<SwipeEventListItem> swipeEventListItems = new ArrayList<SwipeEventListItem>();
		
		Cursor c = DatabaseQueries.fetch_listCurrentUnmatchedSwipeEventsExceptAccessController(database, limit, offset, controllerSerialNumber);			
		
		if(c.moveToFirst()) {
	
			for(int i = 0; i < c.getCount(); ++i) {		
								
				SwipeEventListItem newSwipeEventListItem = new SwipeEventListItem();
			
				newSwipeEventListItem.CardID = c.getString(c.getColumnIndex("cardid"));		
				if(newSwipeEventListItem.CardID != null )
				{
					newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("photo")));
					newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("firstname")) + " " + c.getString(c.getColumnIndex("surname"));
					newSwipeEventListItem.SentinelNo = c.getString(c.getColumnIndex("sentinelnumber"));	
					newSwipeEventListItem.CardType = c.getString(c.getColumnIndex("cardtype"));
				}
				
				newSwipeEventListItem.VPID =c.getString(c.getColumnIndex("tvpid"));	
				if(newSwipeEventListItem.VPID != null )
				{
					 newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("vpfirstname")) + " " + c.getString(c.getColumnIndex("vpsurname"));
					 newSwipeEventListItem.SentinelNo =  c.getString(c.getColumnIndex("vpvisitorpassnumber"));	
					 newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("vpphoto")));					
				}
				
				newSwipeEventListItem.SponsorName =c.getString(c.getColumnIndex("sponsorname"));	
				
				newSwipeEventListItem.SwipeConfirmed = (c.getInt(c.getColumnIndex("swipeconfirmed")) == 1) ? true : false;
				
				newSwipeEventListItem.SwipeEventID = c.getString(c.getColumnIndex("_id"));
				
				newSwipeEventListItem.SwipeMethod = c.getString(c.getColumnIndex("swipemethod"));
				
				newSwipeEventListItem.SwipeTime = c.getLong(c.getColumnIndex("swipetime"));
				
				newSwipeEventListItem.SwipeType = c.getString(c.getColumnIndex("swipetype"));
			
				newSwipeEventListItem.VPID = c.getString(c.getColumnIndex("tvpid"));
			
				newSwipeEventListItem.LoadedFromCache = (c.getInt(c.getColumnIndex("loadedfromcache")) == 1) ? true : false;	
				
				newSwipeEventListItem.UploadedToServer = c.getInt(c.getColumnIndex("uploadedtoserver")) == 1 ? true : false;
				
				newSwipeEventListItem.ProjectName = c.getString(c.getColumnIndex("projectname"));
				newSwipeEventListItem.SiteName = c.getString(c.getColumnIndex("sitename"));
				newSwipeEventListItem.ZoneName = c.getString(c.getColumnIndex("zonename"));
				newSwipeEventListItem.CompetenceName = c.getString(c.getColumnIndex("joinedawardablecompetencename"));
				
				newSwipeEventListItem.ControllerSerialNumber = c.getString(c.getColumnIndex("controllerserialno"));
				
				newSwipeEventListItem.IsSiteSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceissitespecific")) == 1) ? true : false;
				newSwipeEventListItem.IsProjectSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceisprojectspecific")) == 1) ? true : false;
							
				swipeEventListItems.add(newSwipeEventListItem);
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return swipeEventListItems;	
	}
	
	/**
	 * orderBy is accepted but not passed on; results keep the order the unmatched query returns.
	 */
	public ArrayList<SwipeEventListItem> ListUnmatchedSwipes(int limit, int offset, String orderBy, String controllerSerialNumber)
	{
		return ListCurrentUnmatchedSwipes(limit, offset, controllerSerialNumber);
	}
	
	/**
	 * orderBy is accepted but not passed on, as in ListUnmatchedSwipes.
	 */
	public ArrayList<SwipeEventListItem> ListUnmatchedSwipesExceptAccessController(int limit, int offset, String orderBy, String controllerSerialNumber)
	{
		return ListCurrentUnmatchedSwipesExceptAccessController(limit, offset, controllerSerialNumber);
	}
	
	/**
	 * Always returns a list. Unlike the current-swipe lists, ControllerSerialNumber is not filled
	 * in here.
	 */
	public ArrayList<SwipeEventListItem> ListBatchSwipes(String batchId)
	{
		ArrayList<SwipeEventListItem> swipeEventListItems = new ArrayList<SwipeEventListItem>();	
		
		Cursor c = DatabaseQueries.fetch_listBatchSwipeEvents(database, batchId);			
		
		if(c.moveToFirst()) {
	
			// Holds the previous row's _id; the empty start value lets the first row through.
			String swipeID = "";
			
			for(int i = 0; i < c.getCount(); ++i) {									
				
				SwipeEventListItem newSwipeEventListItem = new SwipeEventListItem();
			
				newSwipeEventListItem.CardID = c.getString(c.getColumnIndex("cardid"));		
				if(newSwipeEventListItem.CardID != null )
				{
					newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("photo")));
					newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("firstname")) + " " + c.getString(c.getColumnIndex("surname"));
					newSwipeEventListItem.SentinelNo = c.getString(c.getColumnIndex("sentinelnumber"));	
					newSwipeEventListItem.CardType = c.getString(c.getColumnIndex("cardtype"));
				}
				
				newSwipeEventListItem.VPID =c.getString(c.getColumnIndex("tvpid"));	
				if(newSwipeEventListItem.VPID != null )
				{
					 newSwipeEventListItem.Name =  c.getString(c.getColumnIndex("vpfirstname")) + " " + c.getString(c.getColumnIndex("vpsurname"));
					 newSwipeEventListItem.SentinelNo =  c.getString(c.getColumnIndex("vpvisitorpassnumber"));	
					 newSwipeEventListItem.setRender(c.getBlob(c.getColumnIndex("vpphoto")));					
				}
				
				newSwipeEventListItem.SponsorName =c.getString(c.getColumnIndex("sponsorname"));	
				
				newSwipeEventListItem.SwipeConfirmed = (c.getInt(c.getColumnIndex("swipeconfirmed")) == 1) ? true : false;
				
				newSwipeEventListItem.SwipeEventID = c.getString(c.getColumnIndex("_id"));
				
				newSwipeEventListItem.SwipeMethod = c.getString(c.getColumnIndex("swipemethod"));
				
				newSwipeEventListItem.SwipeTime = c.getLong(c.getColumnIndex("swipetime"));
				
				newSwipeEventListItem.SwipeType = c.getString(c.getColumnIndex("swipetype"));
			
				newSwipeEventListItem.VPID = c.getString(c.getColumnIndex("tvpid"));
			
				newSwipeEventListItem.LoadedFromCache = (c.getInt(c.getColumnIndex("loadedfromcache")) == 1) ? true : false;	
				
				newSwipeEventListItem.UploadedToServer = c.getInt(c.getColumnIndex("uploadedtoserver")) == 1 ? true : false;
				
				newSwipeEventListItem.ProjectName = c.getString(c.getColumnIndex("projectname"));
				newSwipeEventListItem.SiteName = c.getString(c.getColumnIndex("sitename"));
				newSwipeEventListItem.ZoneName = c.getString(c.getColumnIndex("zonename"));
				newSwipeEventListItem.CompetenceName = c.getString(c.getColumnIndex("joinedawardablecompetencename"));
				
				newSwipeEventListItem.HasCertificate = (c.getBlob(c.getColumnIndex("swipecertificate")) == null) ? false : true;
				
				newSwipeEventListItem.IsSiteSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceissitespecific")) == 1) ? true : false;
				newSwipeEventListItem.IsProjectSpecific = (c.getInt(c.getColumnIndex("joinedawardablecompetenceisprojectspecific")) == 1) ? true : false;
								
				// skip consecutive rows that belong to the same swipe
				if (swipeID.equals("") || !swipeID.equals(c.getString(c.getColumnIndex("_id"))))
				{
					swipeEventListItems.add(newSwipeEventListItem);	
				}
				
				// Updated after the check, so only runs of equal ids collapse. Example: ids A, A,
				// B, A give items A, B, A; the second A row is built and then dropped.
				swipeID = c.getString(c.getColumnIndex("_id"));
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return swipeEventListItems;	
	}
	
	/**
	 * Returns only swipe ids, as an empty list when there are none; the query decides which rows
	 * count as not uploaded.
	 */
	public ArrayList<String> ListNotUpoadedSwipeEvents()
	{			
		ArrayList<String> notUploadedSwipeIds = new ArrayList<String>();
		
		Cursor c = DatabaseQueries.fetch_list_NotUploaded_SwipeEventIDs(database);						
		
		if (c.moveToFirst()) {   		   		   
		   for (int i = 0; i < c.getCount(); ++i){   
			   notUploadedSwipeIds.add(c.getString(c.getColumnIndex("_id")));	
			   c.moveToNext();				
		   }   	   
		}
		
		c.close();
		
		return notUploadedSwipeIds;
	}
	
	/**
	 * Reads the swipeCount column from the first row of a count query; 0 when the query returns no
	 * row.
	 */
	public int TotalNoOfCurrentSwipes(String controllerSerialNumber)
	{
		int noOfswipes = 0;
		
		 ArrayList<SwipeEventListItem> swipeEventListItems = new ArrayList<SwipeEventListItem>();
		
		Cursor c = DatabaseQueries.fetch_totalNoOfCurrentSwipeEvents(database, controllerSerialNumber);			
		
		if(c.moveToFirst()) {
			noOfswipes = c.getInt(c.getColumnIndex("swipeCount"));						
		}
		
		c.close();		

		return noOfswipes;	
	}
	
	/**
	 * The count comes from building the full unmatched list, with limit and offset both set to -1.
	 */
	public int TotalNoOfUnmatchedSwipes(String orderBy, String controllerSerialNumber)
	{
		 // orderBy goes to ListUnmatchedSwipes, which ignores it, so only the serial number
		 // affects the count. Every row is fully mapped into a list item just to be counted.
		 ArrayList<SwipeEventListItem> swipeEventListItems = ListUnmatchedSwipes(-1, -1, orderBy, controllerSerialNumber);
		
		return swipeEventListItems.size();	
	}
	
	/**
	 * The update values come from ContentValuesHelper. Rows must match both the supervisor id and
	 * the scheduled competence id. Returns true when no row matched and false when at least one
	 * was updated.
	 */
	public boolean MarkPendingCompAsComplete(String currentSupervisorID, String pendingScheduledCompetenceID)
	{
		boolean cardNull; 
		
		ContentValues values = ContentValuesHelper.markAsCompletePendingCompContentValues();
		
		int num = database.update("pendingcompetences", values, 
				"pendingcompetencesupervisorid=" + quote(currentSupervisorID) 
				+ " AND pendingscheduledcompetenceidid=" + quote(pendingScheduledCompetenceID), null);
		
		if (num == 0)
		{
			cardNull = true;
		}
		else
			cardNull = false;
		
		return cardNull;	
	}
	
	/**
	 * Uses the same two-column match as MarkPendingCompAsComplete; true means nothing was deleted.
	 */
	public boolean DeletePendingComp(String currentSupervisorID, String pendingScheduledCompetenceID)
	{
		boolean cardNull; 
		
		int num = database.delete("pendingcompetences", 
				"pendingcompetencesupervisorid=" + quote(currentSupervisorID) 
				+ " AND pendingscheduledcompetenceidid=" + quote(pendingScheduledCompetenceID), null);
		
		if (num == 0)
		{
			cardNull = true;
		}
		else
			cardNull = false;
		
		return cardNull;	
	}
	
	/**
	 * Reads the first matching row only and returns null when the id is unknown. DueDate stays the
	 * stored string, which GetSoonestPendingComps parses as dd/MM/yyyy.
	 */
	public ScheduledComp GetScheduledComp(String pendingScheduledCompetenceID)
	{
		Cursor c = DatabaseQueries.fetch_ScheduledComp(database, pendingScheduledCompetenceID);	
		
		ScheduledComp comp = null;
		
		if (c.moveToFirst()) {    		   
			
			comp = new ScheduledComp();
			
			comp.ScheduledCompetenceID = c.getString(c.getColumnIndex("scheduledcompetenceidid"));
		
			comp.CompetenceID = c.getString(c.getColumnIndex("scheduledcompetenceid"));
			 
			comp.Name = c.getString(c.getColumnIndex("scheduledcompetencename"));
			 
			comp.Alias = c.getString(c.getColumnIndex("scheduledcompetencealias"));
			
			comp.SiteCode = c.getString(c.getColumnIndex("scheduledcompetencesitecode"));
			
			comp.SiteName = c.getString(c.getColumnIndex("scheduledcompetencesitename"));
			 
			comp.DueDate = c.getString(c.getColumnIndex("scheduledcompetenceduedate"));
		}
		
		c.close();
		
		return comp;	
	}
	
	// skips comps already past their due date and rows repeating the previous row's competence and site
	public ArrayList<PendingComp> GetSoonestPendingComps(String supervisorID)
	{					
		// Null when the query has no rows; otherwise a list that may be empty once the filters
		// below have run.
		ArrayList<PendingComp> comps = null;
		PendingComp comp = null, previousComp = null;
		
		// kk is the 1-24 hour field. The parse below appends 23:59:59, so a comp stays current
		// through the whole of its due day in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
		
		Cursor c = DatabaseQueries.fetch_list_SoonestPendingComps(database, supervisorID);			
		
		if(c.moveToFirst()) {
	
			comps = new ArrayList<PendingComp>();
			
			for(int i = 0; i < c.getCount(); ++i) 
			{																
				// previousComp is always the prior row, even when that row was dropped as overdue,
				// so a repeat of an overdue comp is dropped too. Example: X at S1 overdue, then X
				// at S1 due later, gives no X at all.
				previousComp = comp;	
					
				comp = new PendingComp();
				
				comp.SupervisorID = c.getString(c.getColumnIndex("pendingcompetencesupervisorid"));
				
				comp.ScheduledCompetenceID = c.getString(c.getColumnIndex("pendingscheduledcompetenceidid"));				
								
				comp.Complete = c.getInt(c.getColumnIndex("pendingcompetencecomplete"));	
				
				// Each row triggers a nested GetScheduledComp query while this cursor is still
				// open.
				comp.ScheduledComp = GetScheduledComp(comp.ScheduledCompetenceID);
								
				Date cdd;
				
				try {
					cdd = sdf.parse(comp.ScheduledComp.DueDate + " 23:59:59");
					
					if (cdd.after(new Date()))
					{
						if (previousComp == null || (!previousComp.ScheduledComp.CompetenceID.equals(comp.ScheduledComp.CompetenceID) || !previousComp.ScheduledComp.SiteCode.equals(comp.ScheduledComp.SiteCode)))
						{
							comps.add(comp);		
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
									
				c.moveToNext();
			}		
		}
		
		c.close();
		
		return comps;
	}
	
	/**
	 * Like GetSoonestPendingComps without the due-date and repeat filters: every row becomes a
	 * PendingComp with its ScheduledComp loaded. Returns null when the query has no rows.
	 */
	public ArrayList<PendingComp> GetPendingComps(String supervisorID)
	{		
		ArrayList<PendingComp> comps = null;
		PendingComp comp = null;
		
		Cursor c = DatabaseQueries.fetch_list_PendingComps(database, supervisorID);			
		
		if(c.moveToFirst()) {
	
			comps = new ArrayList<PendingComp>();
			
			for(int i = 0; i < c.getCount(); ++i) 
			{																	
				comp = new PendingComp();
				
				comp.SupervisorID = c.getString(c.getColumnIndex("pendingcompetencesupervisorid"));
				
				comp.ScheduledCompetenceID = c.getString(c.getColumnIndex("pendingscheduledcompetenceidid"));				
								
				comp.Complete = c.getInt(c.getColumnIndex("pendingcompetencecomplete"));	
				
				comp.ScheduledComp = GetScheduledComp(comp.ScheduledCompetenceID);
				
				comps.add(comp);					
									
				c.moveToNext();
			}		
		}
		
		c.close();
		
		return comps;
	}
		
	/**
	 * Reads the first row only; null when this supervisor has no saved selection.
	 */
	public SupervisorSelectedData GetSupervisorSelectedData(String supervisorID)
	{
		Cursor c = DatabaseQueries.fetch_SupervisorSelectedData(database, supervisorID);			
		
		SupervisorSelectedData data = null;
		
		if (c.moveToFirst()) {
			
			data = new SupervisorSelectedData();
			
			data.SupervisorID = c.getString(c.getColumnIndex("supervisorid"));
			
			data.SelectedProjectID = c.getString(c.getColumnIndex("selectedprojectid"));
			
			data.SelectedSiteCode = c.getString(c.getColumnIndex("selectedsitecode"));
			
			data.SelectedZoneCode = c.getString(c.getColumnIndex("selectedzonecode"));
		}
		
		c.close();
		
		return data;
	}
	
	/**
	 * True when nothing was deleted for this supervisor.
	 */
	public boolean DeleteSupervisorSelectedData(String supervisorID)
	{		
		int num = database.delete("supervisorselecteddata", 
				"supervisorid=" + quote(supervisorID), null);
		
		if (num == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns null when the table yields no rows; otherwise one ScheduledComp per row, with the
	 * due date kept as a raw string.
	 */
	public ArrayList<ScheduledComp> GetAllScheduledComps()
	{		
		Cursor c = DatabaseQueries.fetch_list_AllScheduledComps(database);			
		
		ArrayList<ScheduledComp> comps = null;
		
		if(c.moveToFirst()) {
	
			comps = new ArrayList<ScheduledComp>();
	
			for(int i = 0; i < c.getCount(); ++i) {		
	
				ScheduledComp comp = new ScheduledComp();
			
				comp.ScheduledCompetenceID = c.getString(c.getColumnIndex("scheduledcompetenceidid"));
			
				comp.CompetenceID = c.getString(c.getColumnIndex("scheduledcompetenceid"));
			 
				comp.Name = c.getString(c.getColumnIndex("scheduledcompetencename"));
			 
				comp.Alias = c.getString(c.getColumnIndex("scheduledcompetencealias"));
				
				comp.SiteCode = c.getString(c.getColumnIndex("scheduledcompetencesitecode"));
				
				comp.SiteName = c.getString(c.getColumnIndex("scheduledcompetencesitename"));
				 
				comp.DueDate = c.getString(c.getColumnIndex("scheduledcompetenceduedate"));
				
				comps.add(comp);	
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return comps;
	}
	
	/**
	 * Same mapping as GetAllScheduledComps, with the site filter applied in the query; null when
	 * there are none.
	 */
	public ArrayList<ScheduledComp> GetScheduledComps(String siteCode)
	{		
		Cursor c = DatabaseQueries.fetch_list_ScheduledComps(database, siteCode);			
		
		ArrayList<ScheduledComp> comps = null;
		
		if(c.moveToFirst()) {
	
			comps = new ArrayList<ScheduledComp>();
	
			for(int i = 0; i < c.getCount(); ++i) {		
	
				ScheduledComp comp = new ScheduledComp();
			
				comp.ScheduledCompetenceID = c.getString(c.getColumnIndex("scheduledcompetenceidid"));
			
				comp.CompetenceID = c.getString(c.getColumnIndex("scheduledcompetenceid"));
			 
				comp.Name = c.getString(c.getColumnIndex("scheduledcompetencename"));
			 
				comp.Alias = c.getString(c.getColumnIndex("scheduledcompetencealias"));
				
				comp.SiteCode = c.getString(c.getColumnIndex("scheduledcompetencesitecode"));
				
				comp.SiteName = c.getString(c.getColumnIndex("scheduledcompetencesitename"));
				 
				comp.DueDate = c.getString(c.getColumnIndex("scheduledcompetenceduedate"));
				
				comps.add(comp);						
	
				c.moveToNext();	
			}
		}
		
		c.close();
		
		return comps;
	}	
	
	/**
	 * Returns the stored comp without the active-date check that GetAwardableComps applies, so a
	 * comp outside its active dates is still returned; null when the id is unknown.
	 */
	public AwardableComp GetAwardableComp(String competenceId)
	{		
		Cursor c = DatabaseQueries.fetch_AwardableComp(database, competenceId);		
		
		AwardableComp comp = null;
		
		if (c.moveToFirst()) {
			
			comp = new AwardableComp();
			
			comp.CompetenceID = c.getString(c.getColumnIndex("awardablecompetenceid"));
		
			comp.Name = c.getString(c.getColumnIndex("awardablecompetencename"));
			 
			comp.Alias = c.getString(c.getColumnIndex("awardablecompetencealias"));
			 
			comp.StartDateActive = c.getString(c.getColumnIndex("awardablecompetencestartdateactive"));
			
			comp.EndDateActive = c.getString(c.getColumnIndex("awardablecompetenceenddateactive"));
			
			comp.CategoryID = c.getString(c.getColumnIndex("awardablecompetencecategoryid"));
			
			comp.CategoryName = c.getString(c.getColumnIndex("awardablecompetencecategoryname"));
			 
			comp.IsSiteSpecific = (c.getInt(c.getColumnIndex("awardablecompetenceissitespecific")) == 1) ? true : false;
			
			comp.IsProjectSpecific = (c.getInt(c.getColumnIndex("awardablecompetenceisprojectspecific")) == 1) ? true : false;
			
			comp.IsZoneSpecific = (c.getInt(c.getColumnIndex("awardablecompetenceiszonespecific")) == 1) ? true : false;

			comp.ExpiryID = c.getString(c.getColumnIndex("awardablecompetenceexpiryid"));
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
			
			Date csd, ced;
			
			try {
				csd = sdf.parse(comp.StartDateActive + " 00:00:00");
			} catch (ParseException e) {
				csd = null;
				e.printStackTrace();
			}
			
			try {
				if (comp.EndDateActive != null && comp.EndDateActive.length() > 0)
					ced = sdf.parse(comp.EndDateActive + " 23:59:59");
				else
					ced = null;
			} catch (ParseException e) {
				ced = null;
				e.printStackTrace();
			}
		}
		
		c.close();
		
		return comp;			
	}
	
	/**
	 * Keeps only comps that are active now. Returns null when the query has no rows, or a possibly
	 * empty list otherwise.
	 */
	public ArrayList<AwardableComp> GetAwardableComps(String categoryId)
	{		
		Cursor c = DatabaseQueries.fetch_AwardableComps(database, categoryId);		
		
		ArrayList<AwardableComp> validComps = null;
		
		if (c.moveToFirst()) {
			
			validComps = new ArrayList<AwardableComp>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
			
				AwardableComp comp = new AwardableComp();
				
				comp.CompetenceID = c.getString(c.getColumnIndex("awardablecompetenceid"));
			
				comp.Name = c.getString(c.getColumnIndex("awardablecompetencename"));
				 
				comp.Alias = c.getString(c.getColumnIndex("awardablecompetencealias"));
				 
				comp.StartDateActive = c.getString(c.getColumnIndex("awardablecompetencestartdateactive"));
				
				comp.EndDateActive = c.getString(c.getColumnIndex("awardablecompetenceenddateactive"));
				
				comp.CategoryID = c.getString(c.getColumnIndex("awardablecompetencecategoryid"));
				
				comp.CategoryName = c.getString(c.getColumnIndex("awardablecompetencecategoryname"));
				 
				comp.IsSiteSpecific = (c.getInt(c.getColumnIndex("awardablecompetenceissitespecific")) == 1) ? true : false;
			
				comp.IsProjectSpecific = (c.getInt(c.getColumnIndex("awardablecompetenceisprojectspecific")) == 1) ? true : false;
				
				comp.IsZoneSpecific = (c.getInt(c.getColumnIndex("awardablecompetenceiszonespecific")) == 1) ? true : false;

				comp.ExpiryID = c.getString(c.getColumnIndex("awardablecompetenceexpiryid"));
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
				
				Date csd, ced;
				
				try {
					// The start date gets 00:00:00 appended, so a comp becomes active at the start
					// of its start day; a start that fails to parse leaves csd null, which
					// excludes the comp.
					csd = sdf.parse(comp.StartDateActive + " 00:00:00");
				} catch (ParseException e) {
					csd = null;
					e.printStackTrace();
				}
				
				try {
					// A null or empty end date means the comp has no end. A set end is extended to
					// 23:59:59 of that day, and one that cannot be parsed is also treated as
					// having no end.
					if (comp.EndDateActive != null && comp.EndDateActive.length() > 0)
						ced = sdf.parse(comp.EndDateActive + " 23:59:59");
					else
						ced = null;
				} catch (ParseException e) {
					ced = null;
					e.printStackTrace();
				}
				
				// Included when started before now and either without an end or ending after now.
				// Example: a parsed start with an empty end gives ced null, so only the start test
				// decides.
				if (csd != null && csd.before(new Date()) && (ced == null || ced.after(new Date())))
					validComps.add(comp);
				
				c.moveToNext();
			}
		}	
		
		c.close();
		
		return validComps;			
	}
	
	/**
	 * includeZoneSpecific goes to the query, which decides whether zone-specific categories
	 * appear; null when there are none.
	 */
	public ArrayList<AwardableCompCategory> GetAwardableCompCategories(Boolean includeZoneSpecific)
	{		
		Cursor c = DatabaseQueries.fetch_AwardableCompCategories(database, includeZoneSpecific);		
		
		ArrayList<AwardableCompCategory> cats = null;
		
		if(c.moveToFirst()) {
		
			cats = new ArrayList<AwardableCompCategory>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
			
				AwardableCompCategory cat = new AwardableCompCategory();
				
				cat.CategoryID = c.getString(c.getColumnIndex("awardablecompetencecategoryid"));
			
				cat.CategoryName = c.getString(c.getColumnIndex("awardablecompetencecategoryname"));				 
				
				cats.add(cat);	
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return cats;			
	}
	
	/**
	 * ZoneCode is copied from the argument instead of being read from the row; null when the zone
	 * has no competences.
	 */
	public ArrayList<ZoneCompetence> GetZoneCompetences(String zoneCode)
	{				
		Cursor c = DatabaseQueries.fetch_list_ZoneCompetences(database, zoneCode);
		
		ArrayList<ZoneCompetence> comps = null;
		
		if (c.moveToFirst()) {
			
			comps = new ArrayList<ZoneCompetence>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				ZoneCompetence comp = new ZoneCompetence();
				
				comp.CompetenceID = c.getString(c.getColumnIndex("zonecompetenceid"));
			
				comp.ZoneCode = zoneCode;
					
				comp.SiteCode = c.getString(c.getColumnIndex("sitecode"));
				 
				comp.Name = c.getString(c.getColumnIndex("name"));
			 
				comp.Alias = c.getString(c.getColumnIndex("alias"));
	
				comp.ZoneName = c.getString(c.getColumnIndex("zonename"));
				
				comp.SiteSpecific = (c.getInt(c.getColumnIndex("sitespecific")) == 1) ? true : false;
				
				comp.CompanyName = c.getString(c.getColumnIndex("companyname"));
			
				comp.CompanyID = c.getString(c.getColumnIndex("companyid"));
				
				comp.CompanySpecific = (c.getInt(c.getColumnIndex("companyspecific")) == 1) ? true : false;
								   
				comp.ZoneSpecific = (c.getInt(c.getColumnIndex("zonespecific")) == 1) ? true : false;
			
				comps.add(comp);
				
				c.moveToNext();								
			}
		}
		
		c.close();
		
		return comps;
	}
	
	/**
	 * SiteCode is copied from the argument and every other field comes from the row; null when
	 * there are none.
	 */
	public ArrayList<SiteCompetence> GetSiteCompetences(String siteCode)
	{				
		Cursor c = DatabaseQueries.fetch_list_SiteCompetences(database, siteCode);
		
		ArrayList<SiteCompetence> comps = null;
		
		if (c.moveToFirst()) {
			
			comps = new ArrayList<SiteCompetence>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				SiteCompetence comp = new SiteCompetence();
				
				comp.CompetenceID = c.getString(c.getColumnIndex("competenceid"));
			
				comp.SiteCode = siteCode;
					
				comp.Name = c.getString(c.getColumnIndex("name"));
			 
				comp.Alias = c.getString(c.getColumnIndex("alias"));
	
				comp.SiteName = c.getString(c.getColumnIndex("sitename"));
				
				comp.SiteSpecific = (c.getInt(c.getColumnIndex("sitespecific")) == 1) ? true : false;
				
				comp.CompanyName = c.getString(c.getColumnIndex("companyname"));
			
				comp.CompanyID = c.getString(c.getColumnIndex("companyid"));
				
				comp.CompanySpecific = (c.getInt(c.getColumnIndex("companyspecific")) == 1) ? true : false;
					
				comps.add(comp);

				c.moveToNext();								
			}
		}
		
		c.close();
		
		return comps;
	}
	
	/**
	 * ProjectID is read from competenceprojectid in the row, unlike the zone and site versions,
	 * which copy their argument.
	 */
	public ArrayList<ProjectCompetence> GetProjectCompetences(String projectId)
	{				
		Cursor c = DatabaseQueries.fetch_list_ProjectCompetences(database, projectId);
		
		ArrayList<ProjectCompetence> comps = null;
		
		if (c.moveToFirst()) {
			
			comps = new ArrayList<ProjectCompetence>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				ProjectCompetence comp = new ProjectCompetence();
				
				comp.CompetenceID = c.getString(c.getColumnIndex("projectcompetenceid"));
			
				comp.ProjectID = c.getString(c.getColumnIndex("competenceprojectid"));				 
			 
				comp.Name = c.getString(c.getColumnIndex("name"));
			 
				comp.Alias = c.getString(c.getColumnIndex("alias"));
	
				comp.ProjectName = c.getString(c.getColumnIndex("projectname"));
				
				comp.ProjectSpecific = (c.getInt(c.getColumnIndex("projectspecific")) == 1) ? true : false;
				
				comp.CompanyName = c.getString(c.getColumnIndex("companyname"));
			
				comp.CompanyID = c.getString(c.getColumnIndex("companyid"));
				
				comp.CompanySpecific = (c.getInt(c.getColumnIndex("companyspecific")) == 1) ? true : false;
					
				comps.add(comp);

				c.moveToNext();								
			}
		}
		
		c.close();
		
		return comps;
	}	
	
	/**
	 * Each single-name lookup reads only the first matching row and returns null when nothing
	 * matches.
	 */
	public ProjectName GetProjectName(String projectCode)
	{		
		Cursor c = DatabaseQueries.fetch_ProjectName(database, projectCode);		
		
		ProjectName projectName = null;
		
		if (c.moveToFirst()) {
			
			projectName = new ProjectName();
			
			projectName.ProjectID = c.getString(c.getColumnIndex("projectnameid"));
		
			projectName.Name = c.getString(c.getColumnIndex("projectnamename"));					 
		}
		
		c.close();
		
		return projectName;			
	}
	
	public CompanyName GetCompanyName(String companyID)
	{		
		Cursor c = DatabaseQueries.fetch_CompanyName(database, companyID);		
		
		CompanyName companyName = null;
		
		if (c.moveToFirst()) {
			
			companyName = new CompanyName();
			
			companyName.CompanyID = c.getString(c.getColumnIndex("companynameid"));
		
			companyName.Name = c.getString(c.getColumnIndex("companynamename"));					 
		}
		
		c.close();
		
		return companyName;			
	}
	
	public SiteName GetSiteName(String siteCode)
	{		
		Cursor c = DatabaseQueries.fetch_SiteName(database, siteCode);		
		
		SiteName siteName = null;
		
		if (c.moveToFirst()) {
			
			siteName = new SiteName();
			
			siteName.SiteCode = c.getString(c.getColumnIndex("sitecode"));
		
			siteName.Name = c.getString(c.getColumnIndex("name"));					 
		}
		
		c.close();
		
		return siteName;			
	}
	
	/**
	 * Insert_Card calls this to fill each competence's zone name from the zonenames table.
	 */
	public ZoneName GetZoneName(String zoneCode)
	{		
		Cursor c = DatabaseQueries.fetch_ZoneName(database, zoneCode);		
		
		ZoneName zoneName = null;
		
		if (c.moveToFirst()) {
			
			zoneName = new ZoneName();
			
			zoneName.ZoneCode = c.getString(c.getColumnIndex("zonenamecode"));
		
			zoneName.Name = c.getString(c.getColumnIndex("zonenamename"));					 
		}
		
		c.close();
		
		return zoneName;			
	}
	
	/**
	 * Returns the alias, name and group for this alias; null when the alias is unknown.
	 */
	public CompetenceName GetCompetenceName(String competenceAlias)
	{		
		Cursor c = DatabaseQueries.fetch_CompetenceName(database, competenceAlias);		
		
		CompetenceName competenceName = null;
		
		if (c.moveToFirst()) {
			
			competenceName = new CompetenceName();
			
			competenceName.Alias = c.getString(c.getColumnIndex("alias"));
		
			competenceName.Name = c.getString(c.getColumnIndex("name"));					 
		
			competenceName.GroupName = c.getString(c.getColumnIndex("compgroup"));	
		}
		
		c.close();
		
		return competenceName;			
	}
	
	/**
	 * The setting's Name is the configsettingid column; null when the id is unknown.
	 */
	public ConfigSetting GetConfigSetting(String configSettingID)
	{		
		Cursor c = DatabaseQueries.fetch_ConfigSetting(database, configSettingID);		
		
		ConfigSetting configSetting = null;
		
		if (c.moveToFirst()) {
			
			configSetting = new ConfigSetting();
			
			configSetting.Name = c.getString(c.getColumnIndex("configsettingid"));
		
			configSetting.Value = c.getString(c.getColumnIndex("configsettingvalue"));					 
		}
		
		c.close();
		
		return configSetting;			
	}
	
	/**
	 * Always returns a map, empty when there are none; a repeated id keeps the name from its last
	 * row, because HashMap.put replaces the value.
	 */
	public Map<String, String> GetProjectNames()
	{
		Map<String, String> projectNames = new HashMap<String, String>();
		
		Cursor c = DatabaseQueries.fetch_ProjectNames(database);				
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 	
				
				projectNames.put(c.getString(c.getColumnIndex("projectnameid")), 
						c.getString(c.getColumnIndex("projectnamename")));
			
				c.moveToNext();
			}
		}
		
		c.close();			
			
		return projectNames;
	}
	
	public Map<String, String> GetCompanyNames()
	{
		Map<String, String> companyNames = new HashMap<String, String>();
		
		Cursor c = DatabaseQueries.fetch_CompanyNames(database);				
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 	
				
				companyNames.put(c.getString(c.getColumnIndex("companynameid")), 
						c.getString(c.getColumnIndex("companynamename")));
			
				c.moveToNext();
			}
		}
		
		c.close();			
			
		return companyNames;
	}
	
	public Map<String, String> GetSiteNames()
	{
		Map<String, String> siteNames = new HashMap<String, String>();
		
		Cursor c = DatabaseQueries.fetch_SiteNames(database);				
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 	
				
				siteNames.put(c.getString(c.getColumnIndex("sitecode")), 
						c.getString(c.getColumnIndex("name")));
			
				c.moveToNext();
			}
		}
		
		c.close();			
			
		return siteNames;
	}
	
	public Map<String, String> GetZoneNames()
	{
		Map<String, String> zoneNames = new HashMap<String, String>();
		
		Cursor c = DatabaseQueries.fetch_ZoneNames(database);				
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 	
				
				zoneNames.put(c.getString(c.getColumnIndex("zonenamecode")), 
						c.getString(c.getColumnIndex("zonenamename")));
			
				c.moveToNext();
			}
		}
		
		c.close();			
			
		return zoneNames;
	}
	
	/**
	 * Keyed by alias; GetCompetenceGroupNames below uses the same key for group names.
	 */
	public Map<String, String> GetCompetenceNames()
	{
		Map<String, String> compNames = new HashMap<String, String>();
		
		Cursor c = DatabaseQueries.fetch_CompetenceNames(database);				
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 	
				
				compNames.put(c.getString(c.getColumnIndex("alias")), 
						c.getString(c.getColumnIndex("name")));
			
				c.moveToNext();
			}
		}
		
		c.close();			
			
		return compNames;
	}
	
	public Map<String, String> GetCompetenceGroupNames()
	{
		Map<String, String> compGroups = new HashMap<String, String>();
		
		Cursor c = DatabaseQueries.fetch_CompetenceGroupNames(database);				
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i){ 	
				
				compGroups.put(c.getString(c.getColumnIndex("alias")), 
						c.getString(c.getColumnIndex("compgroup")));
			
				c.moveToNext();
			}
		}
		
		c.close();			
			
		return compGroups;
	}
	
	/**
	 * ProjectID is copied from the argument; null when the project has no sites.
	 */
	public ArrayList<ProjectSite> GetProjectSites(String projectID)
	{				
		Cursor c = DatabaseQueries.fetch_list_ProjectSites(database, projectID);
		
		ArrayList<ProjectSite> sites = null;
		
		if (c.moveToFirst()) {
			
			sites = new ArrayList<ProjectSite>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				ProjectSite site = new ProjectSite();
				
				site.SiteCode = c.getString(c.getColumnIndex("sitecode"));
			
				site.ProjectID = projectID;				
				 
				site.Name = c.getString(c.getColumnIndex("name"));
			 
				site.Description = c.getString(c.getColumnIndex("description"));		
					
				sites.add(site);
				
				c.moveToNext();								
			}
		}
		
		c.close();
		
		return sites;
	}
	
	/**
	 * Null when the site has no zones, which DeleteAllSiteZones checks before looping.
	 */
	public ArrayList<SiteZone> GetSiteZones(String siteCode)
	{				
		Cursor c = DatabaseQueries.fetch_list_SiteZones(database, siteCode);
		
		ArrayList<SiteZone> zones = null;
		
		if (c.moveToFirst()) {
			
			zones = new ArrayList<SiteZone>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				SiteZone zone = new SiteZone();
				
				zone.ZoneCode = c.getString(c.getColumnIndex("zonezonecode"));
			
				zone.SiteCode = siteCode;				
				 
				zone.Name = c.getString(c.getColumnIndex("name"));
			 
				zone.Description = c.getString(c.getColumnIndex("zonedescription"));
					
				zones.add(zone);
				
				c.moveToNext();								
			}
		}
		
		c.close();
		
		return zones;
	}
	
	/**
	 * Unlike GetSiteZones, SiteCode is read from the zonesitecode column of the row.
	 */
	public SiteZone GetSiteZone(String zoneCode)
	{		
		Cursor c = DatabaseQueries.fetch_SiteZone(database, zoneCode);		
		
		SiteZone siteZone = null;
		
		if (c.moveToFirst()) {
			
			siteZone = new SiteZone();
			
			siteZone.ZoneCode = c.getString(c.getColumnIndex("zonezonecode"));
		
			siteZone.SiteCode = c.getString(c.getColumnIndex("zonesitecode"));
			
			siteZone.Name = c.getString(c.getColumnIndex("name"));
			
			siteZone.Description = c.getString(c.getColumnIndex("zonedescription"));
		}
		
		c.close();
		
		return siteZone;			
	}
	
	/**
	 * SupervisorID is set to the userId argument, and Delete_Project matches on that field; null
	 * when there are no projects.
	 */
	public ArrayList<Project> GetProjects(String userId)
	{		
		Cursor c = DatabaseQueries.fetch_list_Projects(database, userId);			
		
		ArrayList<Project> projects = null;
		
		if(c.moveToFirst()) {	
			
			projects = new ArrayList<Project>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				Project project = new Project();
			
				project.ProjectID = c.getString(c.getColumnIndex("projectid"));
			
				project.Name = c.getString(c.getColumnIndex("name"));
			 
				project.Description = c.getString(c.getColumnIndex("description"));
				
				project.SupervisorID = userId;
								
				projects.add(project);	
				
				c.moveToNext();	
			}
		}
		
		c.close();
		
		return projects;
	}
	
	/**
	 * SupervisorID is null on these, so passing one to Delete_Project builds userid='null', which
	 * matches only that stored text.
	 */
	public ArrayList<Project> GetPickedProjects()
	{		
		Cursor c = DatabaseQueries.fetch_list_PickedProjects(database);			
		
		ArrayList<Project> projects = null;
		
		if(c.moveToFirst()) {	
			
			projects = new ArrayList<Project>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				Project project = new Project();
			
				project.ProjectID = c.getString(c.getColumnIndex("projectid"));
			
				project.Name = c.getString(c.getColumnIndex("name"));
			 
				project.Description = c.getString(c.getColumnIndex("description"));
				
				project.SupervisorID = null;
								
				projects.add(project);	
				
				c.moveToNext();	
			}
		}
		
		c.close();
		
		return projects;
	}
	
	public Project GetProject(String projectId)
	{
		Cursor c = DatabaseQueries.fetch_Project(database, projectId);		
		
		Project project = null;
		
		if (c.moveToFirst()) {
						
			project = new Project();
				
			project.ProjectID = c.getString(c.getColumnIndex("projectid"));
		
			project.Name = c.getString(c.getColumnIndex("name"));
					 
			project.Description = c.getString(c.getColumnIndex("description"));
		}
		
		c.close();
		
		return project;			
	}
	
	/**
	 * ProjectID stays null because this query is not filtered by project.
	 */
	public ArrayList<ProjectSite> GetSites()
	{		
		Cursor c = DatabaseQueries.fetch_list_Sites(database);			
		
		ArrayList<ProjectSite> sites = null;
		
		if(c.moveToFirst()) {	
			
			sites = new ArrayList<ProjectSite>();
			
			for(int i = 0; i < c.getCount(); ++i) {		
	
				ProjectSite site = new ProjectSite();
			
				site.SiteCode = c.getString(c.getColumnIndex("sitecode"));
			
				site.ProjectID = null;
			 
				site.Name = c.getString(c.getColumnIndex("name"));
			 
				site.Description = c.getString(c.getColumnIndex("description"));				
								
				sites.add(site);	
				
				c.moveToNext();	
			}
		}
		
		c.close();
		
		return sites;
	}
	
	/**
	 * Removes rows selected by the model's id field; a null id becomes the text 'null' through
	 * quote.
	 */
	public void Delete_AwardableComp(AwardableComp comp)
	{
		database.delete("awardablecompetences", 
				"awardablecompetenceid=" + quote(comp.CompetenceID), null);
	}
	
	public void Delete_CompanyName(CompanyName companyName)
	{
		database.delete("companynames", 
				"companynameid=" + quote(companyName.CompanyID), null);
	}
	
	public void Delete_SiteName(SiteName siteName)
	{
		database.delete("sitenames", 
				"sitecode=" + quote(siteName.SiteCode), null);
	}
	
	public void Delete_ZoneName(ZoneName zoneName)
	{
		database.delete("zonenames", 
				"zonenamecode=" + quote(zoneName.ZoneCode), null);
	}
	
	public void Delete_ProjectName(ProjectName projectName)
	{
		database.delete("projectnames", 
				"projectnameid=" + quote(projectName.ProjectID), null);
	}
	
	public void Delete_CompetenceName(CompetenceName compName)
	{
		database.delete("competencenames", 
				"alias=" + quote(compName.Alias), null);
	}
	
	/**
	 * A row is deleted only when both ProjectID and SupervisorID match.
	 */
	public void Delete_Project(Project project)
	{
		database.delete("projects", 
				"projectid=" + quote(project.ProjectID) +
						" AND userid=" + quote(project.SupervisorID), null);
	}
	
	/**
	 * Zone codes are gathered before the zones are deleted, because zone competences are found
	 * through GetSiteZones; deleting the zones first would leave nothing to look up.
	 */
	public void DeleteAllSiteZones(String siteCode, boolean deleteZoneCompetences)
	{
		if (deleteZoneCompetences)
		{
			ArrayList<SiteZone> zones = GetSiteZones(siteCode);
			
			if (zones != null)
			{
				for (SiteZone zone : zones)
				{
					DatabaseQueries.DeleteAllZoneCompetences(database, zone.ZoneCode);
				}
			}
		}
		
		DatabaseQueries.DeleteAllSiteZones(database, siteCode);
	}
	
	public void DeleteAllZoneCompetences(String zoneCode)
	{
		DatabaseQueries.DeleteAllZoneCompetences(database, zoneCode);
	}
	
	/**
	 * The scope of each bulk delete is set in DatabaseQueries; these wrappers only pass the open
	 * database and the key.
	 */
	public void DeleteAllProjects(String supervisorID)
	{
		DatabaseQueries.DeleteAllProjects(database, supervisorID);
	}	
	
	public void DeleteAllProjectNames()
	{
		DatabaseQueries.DeleteAllProjectNames(database);
	}
	
	public void DeleteAllCompanyNames()
	{
		DatabaseQueries.DeleteAllCompanyNames(database);
	}
	
	public void DeleteAllSiteNames()
	{
		DatabaseQueries.DeleteAllSiteNames(database);
	}
	
	public void DeleteAllZoneNames()
	{
		DatabaseQueries.DeleteAllZoneNames(database);
	}
	
	public void DeleteAllCompetenceNames()
	{
		DatabaseQueries.DeleteAllCompetenceNames(database);
	}
	
	public void DeleteAllConfigSettings()
	{
		DatabaseQueries.DeleteAllConfigSettings(database);
	}
	
	public void DeleteAllSiteCompetences(String siteCode)
	{
		DatabaseQueries.DeleteAllSiteCompetences(database, siteCode);
	}
	
	public void DeleteAllProjectCompetences(String projectID)
	{
		DatabaseQueries.DeleteAllProjectCompetences(database, projectID);
	}
	
	public void DeleteAllProjectSites(String projectID)
	{
		DatabaseQueries.DeleteAllProjectSites(database, projectID);
	}		
	
	public void DeleteAllScheduledComps()
	{
		DatabaseQueries.DeleteAllScheduledComps(database);
	}
	
	public void DeleteAllAwardableComps()
	{
		DatabaseQueries.DeleteAllAwardableComps(database);
	}	
	
	public void Delete_AllSupervisorSelectedData()
	{
		DatabaseQueries.DeleteAllSupervisorSelectedData(database);
	}
	public void Delete_AllPickedProjects()
	{
		DatabaseQueries.DeleteAllPickedProjects(database);
	}
	
	/**
	 * The row stays and cardisdeleted becomes 1, the same flag DeleteOldSwipes sets for swipes
	 * that are not NFC.
	 */
	public void MarkCardAsDeleted(String cardId)
	{
		ContentValues values = new ContentValues();
		values.put("cardisdeleted", 1);
		
		database.update("cards", values, "_id=" + quote(cardId), null);   
	}
	
	/**
	 * Deletes every row from each listed table. Tables not listed, such as scheduledcompetences,
	 * projectcompetences, zonenames, companynames and projectnames, keep their rows.
	 */
	public void ClearDatabase()
	{							
		database.delete("competences", null, null);		
		database.delete("cards", null, null);	
		database.delete("reasons", null, null);	
		database.delete("restrictions", null, null);
		database.delete("swipes", null, null);
		database.delete("vps", null, null);
		
		database.delete("projects", null, null);
		database.delete("pickedprojects", null, null);
		database.delete("supervisorselecteddata", null, null);
		database.delete("sites", null, null);
		database.delete("sitecompetences", null, null);
		database.delete("sitenames", null, null);
		database.delete("competencenames", null, null);
		database.delete("configsettings", null, null);
		
		database.delete("awardablecompetences", null, null);
		database.delete("pendingcompetences", null, null);		
		
		database.delete("sitezones", null, null);
		database.delete("zonecompetences", null, null);
	}	
	
	/**
	 * The insert methods return the new row id from insert, which reports failure as -1.
	 */
	public long Insert_CompetenceName(CompetenceName compName)
	{			
		ContentValues values = ContentValuesHelper.createCompetenceNameContentValues(compName.Alias, compName.Name, compName.GroupName);		
		
		return database.insert("competencenames", null, values);					
	}
	
	public long Insert_ZoneName(ZoneName zoneName)
	{			
		ContentValues values = ContentValuesHelper.createZoneNameContentValues(zoneName.ZoneCode, zoneName.Name);		
		
		return database.insert("zonenames", null, values);					
	}
	
	public long Insert_SiteName(SiteName siteName)
	{			
		ContentValues values = ContentValuesHelper.createSiteNameContentValues(siteName.SiteCode, siteName.Name);		
		
		return database.insert("sitenames", null, values);					
	}
	
	public long Insert_CompanyName(CompanyName companyName)
	{			
		ContentValues values = ContentValuesHelper.createCompanyNameContentValues(companyName.CompanyID, companyName.Name);		
		
		return database.insert("companynames", null, values);					
	}
	
	public long Insert_ProjectName(ProjectName projectName)
	{			
		ContentValues values = ContentValuesHelper.createProjectNameContentValues(projectName.ProjectID, projectName.Name);		
		
		return database.insert("projectnames", null, values);					
	}
	
	public long Insert_ProjectSite(ProjectSite site)
	{			
		ContentValues values = ContentValuesHelper.createProjectSiteContentValues(site.SiteCode, 
				site.ProjectID, 
				site.Name, 
				site.Description);		
		
		return database.insert("sites", null, values);					
	}
	
	public long Insert_Project(Project project)
	{				
		ContentValues values = ContentValuesHelper.createProjectContentValues(project.ProjectID,
				project.Name,
				project.Description,
				project.SupervisorID);		
		
		return database.insert("projects", null, values);					
	}
	
	public long Insert_PickedProject(Project project)
	{				
		ContentValues values = ContentValuesHelper.createPickedProjectContentValues(project.ProjectID);		
		
		return database.insert("pickedprojects", null, values);					
	}
	
	public long Insert_SupervisorSelectedData(SupervisorSelectedData data)
	{						
		ContentValues values = ContentValuesHelper.createSupervisorSelectedDataContentValues(data.SupervisorID,
				data.SelectedProjectID,
				data.SelectedSiteCode,
				data.SelectedZoneCode);		
		
		return database.insert("supervisorselecteddata", null, values);					
	}
	
	public long Insert_ConfigSettings(ConfigSetting config)
	{			
		ContentValues values = ContentValuesHelper.createConfigSettingContentValues(config.Name, config.Value);		
		
		return database.insert("configsettings", null, values);					
	}
	
	public long Insert_SiteZone(SiteZone zone)
	{			
		ContentValues values = ContentValuesHelper.createSiteZoneContentValues(zone.ZoneCode, zone.SiteCode, zone.Name, zone.Description);		
		
		return database.insert("sitezones", null, values);					
	}
	
	public long Insert_ZoneCompetence(ZoneCompetence zoneComp)
	{			
		ContentValues values = ContentValuesHelper.createZoneCompetenceContentValues(zoneComp.CompetenceID, zoneComp.ZoneCode, 
				zoneComp.SiteCode, zoneComp.Name, zoneComp.Alias, zoneComp.ZoneName, zoneComp.SiteSpecific, zoneComp.CompanyName, 
				zoneComp.CompanyID, zoneComp.CompanySpecific, zoneComp.ZoneSpecific);		
		
		return database.insert("zonecompetences", null, values);					
	}
	
	public long Insert_SiteCompetence(SiteCompetence siteComp)
	{			
		ContentValues values = ContentValuesHelper.createSiteCompetenceContentValues(siteComp.CompetenceID, siteComp.SiteCode, 
				siteComp.Name, siteComp.Alias, siteComp.SiteName, siteComp.SiteSpecific, siteComp.CompanyName, 
				siteComp.CompanyID, siteComp.CompanySpecific);		
		
		return database.insert("sitecompetences", null, values);					
	}
	
	public long Insert_ProjectCompetence(ProjectCompetence projectComp)
	{			
		ContentValues values = ContentValuesHelper.createProjectCompetenceContentValues(projectComp.CompetenceID, 
				projectComp.ProjectID, projectComp.Name,  projectComp.Alias, projectComp.ProjectName, 
				projectComp.ProjectSpecific, projectComp.CompanyName, projectComp.CompanyID,  projectComp.CompanySpecific);		
		
		return database.insert("projectcompetences", null, values);					
	}
	
	public long Insert_ScheduledComp(ScheduledComp comp)
	{		
		ContentValues values = ContentValuesHelper.createScheduledCompContentValues(comp.ScheduledCompetenceID, 
														comp.CompetenceID, 
														comp.Name, 
														comp.Alias, 
														comp.SiteCode, 
														comp.SiteName, 
														comp.DueDate);		
		
		return database.insert("scheduledcompetences", null, values);					
	}
	
	public long Insert_AwardableComp(AwardableComp comp)
	{		
		ContentValues values = ContentValuesHelper.createAwardableCompContentValues(comp.CompetenceID, comp.Name, comp.Alias, comp.StartDateActive,
				comp.EndDateActive, comp.CategoryID, comp.CategoryName, comp.IsSiteSpecific, comp.IsProjectSpecific, comp.IsZoneSpecific, comp.ExpiryID);		
		
		return database.insert("awardablecompetences", null, values);					
	}
	
	public long Insert_PendingComp(PendingComp comp)
	{			
		ContentValues values = ContentValuesHelper.createPendingCompContentValues(comp.SupervisorID, 
				comp.ScheduledCompetenceID, 
				comp.Complete);		
		
		return database.insert("pendingcompetences", null, values);					
	}
	
	/**
	 * Adds a row without removing an older one; InsertSwipeEvent deletes by id first.
	 */
	public long Insert_VP(VisitorPass pass)
	{
		ContentValues values = ContentValuesHelper.createVPContentValues(pass.VisitorPassID, pass.VisitorPassNumber,
				pass.IndividualID, pass.Firstname, pass.Surname, pass.NationalInsuranceNumber, pass.StartDate,
				pass.EndDate, pass.HostFirstName, pass.HostSurname, pass.Photo, pass.SiteCode, pass.SiteName,
				pass.PrincipalContactNumber, pass.QRCode, pass.VehicleReg, pass.Vehicle, pass.Cancelled,
				pass.CancelledDate, pass.Suspended, pass.SwipedIn, pass.SwipedOut);
		
		return database.insert("vps", null, values);
	}
	
	/**
	 * Writes the card row, replaces its competences, adds its restrictions, and finally sets
	 * CardID to the _id in the values, so callers see the stored id afterwards.
	 */
	public void Insert_Card(SentinelCard card)
	{			
		ContentValues values = ContentValuesHelper.createCardContentValues(card.CardID, 
				card.getCancelledDateTicks(), 
				card.SentinelNumber, 
				card.QRCode, 
				card.Firstname, 
				card.Surname, 
				card.PrimaryJobRole,
				card.Photo, 
				card.IssueNumber, 
				card.SerialNumber, 
				card.Render, 
				card.getLastUpdatedDateTicks(),
				card.getSuspendedDateTicks(),
				card.SuspendedReason, 
				card.getExpiryDateTicks(), 
				card.CanSwipeCards,
				card.CanSelfSwipe,
				card.getSwipeDateTicks(),
				card.CardType,
				card.Sponsor,
				card.JobRoles,
				card.Title,
				card.Top,
				card.Bottom,				
				card.Foil,
				card.CSCSExpiryDate);		
				
		database.insert("cards", null, values);			
				
		// Clears competences under the incoming CardID before the loop writes the card's current
		// list.
		DeleteCardCompetences(card.CardID);
			
		for (Competence c : card.Competences)
		{			
			//populate zone name		
			if (c.ZoneCode != null && !c.ZoneCode.equals(""))
			{
				if (GetZoneName(c.ZoneCode) != null)
				{					
					c.ZoneName = GetZoneName(c.ZoneCode).Name;
				}
				else
				{
					c.ZoneName = "";
				}				
			}
			else
			{
				c.ZoneName = "";				
			}							
					
			// Child rows are keyed by the _id from the card values, the same value CardID receives
			// at the end.
			ContentValues compValues = ContentValuesHelper.createCompetenceContentValues(values.getAsString("_id"), 
					c.Alias, 
					c.Name, 
					c.getExpiryDateTicks(), 
					c.Group, 
					c.GroupOrder,
					c.SortOrder, 
					c.SiteCode, 
					c.SiteName,
					c.ProjectID,
					c.ProjectName,	
					c.CompanyID,
					c.CompanyName,
					c.ZoneCode, 
					c.ZoneName);		
			
			database.insert("competences", null, compValues);					
		}
		
		for (WorkRestriction r : card.WorkRestrictions)
		{						
			ContentValues restrictionValues = ContentValuesHelper.createRestrictionContentValues(values.getAsString("_id"), 
					r.Name, 
					r.getFromDateTicks(), 
					r.getUntilDateTicks());		
			
			database.insert("restrictions", null, restrictionValues);					
		}
		
		card.CardID = values.getAsString("_id");
	}
	
	/**
	 * Removes the competences and the card row, then reinserts through Insert_Card, which clears
	 * competences again under the same id.
	 */
	public void UpdateCard(SentinelCard card)
	{									
		DeleteCardCompetences(card.CardID);	
		
		DeleteCard(card.CardID);
		
		Insert_Card(card);
	}
		
	/**
	 * Replaces the whole reasons table, and every new row carries the same lastUpdatedDate, so
	 * Get_DenyReasons_LastUpdated can read it from whichever row comes first. An empty list leaves
	 * the table empty.
	 */
	public void Update_DenyReasons(ArrayList<DenyReason> newDenyReasons, long lastUpdatedDate)
	{						
		database.delete("reasons", null, null);
			
		for (DenyReason item : newDenyReasons)
		{			
			ContentValues values =  ContentValuesHelper.createDenyReasonContentValues(item.ReasonID, item.ReasonDescription, lastUpdatedDate);		
			
			database.insert("reasons", null, values);					
		}
	}
	
	public String Get_DenyReasons_LastUpdated()
	{				
		// Returned unchanged when the table is empty or the query throws an SQLException.
		String lastUpdated = "1970-01-01 00:00:00";
		
		try
		{
			Cursor c = DatabaseQueries.fetch_list_DenyReasons(database);			
			
			if(c.moveToFirst()) 
			{	
				// The stored value is treated as milliseconds and formatted in the device's
				// default time zone.
				long data = c.getLong(c.getColumnIndex("lastupdated"));	
				
				final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				
				calendar.setTimeInMillis(data);
				
				lastUpdated = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar).toString();					   
			}
			
			c.close();
		}
		catch(SQLException sqle)
		{
			
		}		
		
		return lastUpdated;
	}
	
	/**
	 * Always returns a list, empty when there are no reasons.
	 */
	public ArrayList<DenyReason> List_DenyReasons()
	{
		ArrayList<DenyReason> denyReasons = new ArrayList<DenyReason>();
		
		Cursor c = DatabaseQueries.fetch_list_DenyReasons(database);
		
		if (c.moveToFirst()) {
			
			for (int i = 0; i < c.getCount(); ++i)
			{
				DenyReason reason = new DenyReason();
				
				reason.ReasonID = c.getString(c.getColumnIndex("reasonid"));
				
				reason.ReasonDescription = c.getString(c.getColumnIndex("reasondescription"));
				
				denyReasons.add(reason);
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		return denyReasons;
	}
	
	/**
	 * Closes the database before its helper; needs a prior open(), since both fields are null
	 * until then.
	 */
	public void close() {
		
		database.close();
		dbHelper.close();
	}
	
		
	/**
	 * Creates a new helper on each call and opens it with the shared static password; returns this
	 * so construction and open can be chained.
	 */
	public NetworkRailDatabaseAdapter open() {
		
		dbHelper = new NetworkRailDatabaseHelper(context);
		database = dbHelper.getWritableDatabase(dbPassword);	
		
		return this;
	}	
	
	/**
	 * Orders scheduled comps by getDueDate in ascending order, delegating to that value's
	 * compareTo.
	 */
	private class ScheduledCompComparator implements Comparator<ScheduledComp> {

		@Override
		public int compare(ScheduledComp first, ScheduledComp second) {
			
			return first.getDueDate().compareTo(second.getDueDate());
		}		
	}
}
