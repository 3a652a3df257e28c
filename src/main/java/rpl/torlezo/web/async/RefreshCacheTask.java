/*
 * Refreshes cached card records in the background by pruning expired swipes, choosing cached cards
 * that are due for an update, fetching fresh data for each from a web service by QR code and
 * storing the rebuilt card. refreshCards runs in doInBackground, building a list of CardToRefresh
 * entries first and then reloading them one at a time. The database adapter, the timing settings
 * and the host listener are fixed at construction and shared by both phases. When the work
 * finishes, onPostExecute tells the host by sending the task name to its MessageListener callback.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Map;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CardDataWithQuals;
import rpl.torlezo.web.JSONServices;
import rpl.torlezo.web.PhotoHelper;

/**
 * The String parameters passed to execute are forwarded to refreshCards but never read there, and
 * the String result is always "ok".
 */
public class RefreshCacheTask extends AsyncTask<String, Void, String> 
{
	/**
	 * The same object as context, kept as a listener so the finished task can report back.
	 */
	private MessageListener host;
	private Context context;
	private String apiToken;
	private String webServiceUrl;
	public static final String TASKNAME = "RefreshCacheTask";
	public Exception Exception;
	public boolean Success;
	private NetworkRailDatabaseAdapter database;
	/**
	 * Added to a card's last-updated ticks to give the time after which it counts as stale.
	 */
	private long lastUpdatedOffset = 0;
	/**
	 * Used both to prune old swipes and to decide whether a swipe is still recent enough to be
	 * worth refreshing.
	 */
	private long swipeMaxAge = 0;
	private String productName;

	public RefreshCacheTask(Context context, 
			String apiToken, String webServiceUrl, long lastUpdatedOffset, 
			long swipeMaxAge,NetworkRailDatabaseAdapter database, String productName) 
	{
		super();
		this.productName = productName;
		// The context must implement MessageListener, otherwise this cast throws
		// ClassCastException and the task is never created.
		this.host = (MessageListener)context;
		this.context = context;
		this.webServiceUrl = webServiceUrl;
		this.apiToken = apiToken;
		this.lastUpdatedOffset = lastUpdatedOffset;
		this.swipeMaxAge = swipeMaxAge;
		this.database = database;
	}

	protected String refreshCards(String... params) 
	{
		// Pruning runs first, so swipes older than swipeMaxAge are gone before the stale-card
		// query runs.
		database.DeleteOldSwipes(swipeMaxAge);
		ArrayList<SentinelCard> cardsToRefresh = database.GetOldCardsInCache();
		
		// Holds the QR code of the last card queued or examined, so a later entry with the same
		// code is treated as a duplicate rather than refetched.
		String lastReadQR = "";
		// Refreshes are collected here first, so all deletions for the cache list finish before
		// any network call starts.
		ArrayList<CardToRefresh> cardsToReload = new ArrayList<CardToRefresh>();
		if(cardsToRefresh!=null) {
			for(SentinelCard cache: cardsToRefresh) {
				
				String swipedDate = DateUtils.formatTimestamp(cache.getSwipeDateTicks());
				String nextUpdateDate = DateUtils.formatTimestamp(cache.getLastUpdatedDateTicks());
				String nextUpdateDateCurrent = DateUtils.formatTimestamp(cache.getLastUpdatedDateTicks() + lastUpdatedOffset);
				String expiryDate = DateUtils.formatTimestamp(cache.getSwipeDateTicks() + swipeMaxAge);
				// if last updated was more than lastUpdatedOffset ago
				long lastUpdatedTime = cache.getLastUpdatedDateTicks() + lastUpdatedOffset;
				long swipeExpiry = cache.getSwipeDateTicks() + swipeMaxAge;
				if(cache.QRCode != null){
					// Only the previous QR code is compared, so repeats are caught only when they
					// sit next to each other in the returned list; a repeated entry is just
					// removed if it is flagged deleted.
					if(cache.QRCode.equals(lastReadQR)) {									
						if(cache.getIsDeleted()){
								database.DeleteCard(cache.CardID);
						}
					} else {
							lastReadQR = cache.QRCode;
							// Both conditions are needed. For example, with last-updated 1000,
							// offset 500, swipe 900, max age 2000 and now 2000: 1500 < 2000 and
							// 2900 > 2000, so the card is queued. Had the swipe been at 0, 2000 >
							// 2000 fails and the card is not queued.
							if(lastUpdatedTime < DateUtils.getGmtTimestamp() && swipeExpiry > DateUtils.getGmtTimestamp()){
								// The photo slot is null because the photo comes from the fetched
								// data instead; the old CardID is kept so the old row can be
								// cleaned up after the reload.
								cardsToReload.add(new CardToRefresh(null, cache.getSwipeDateTicks(), cache.QRCode, cache.CardID));		
							} else {
									if(cache.getIsDeleted()){
										database.DeleteCard(cache.CardID);
									}
							} 
					} 
				} else {
					// Cards without a QR code can never be refetched, so the only action is
					// removing those already flagged deleted.
					if(cache.getIsDeleted()){
						database.DeleteCard(cache.CardID);
					}
				}
			}
		}
		for(CardToRefresh qrStore : cardsToReload) {
			CardDataWithQuals cardData = null;
			// Any exception from the fetch, the build or the database calls ends only this card's
			// iteration; the loop then continues with the next entry.
			try {
				cardData = JSONServices.GetCardData(
						context,
						apiToken, webServiceUrl,
						qrStore.QRCode, false);
				// save card to database
				SentinelCard card = null;
				// The name lookup maps are read again from the database for every card being
				// reloaded.
				Map<String, String> siteMap = database.GetSiteNames();
				Map<String, String> projectMap = database.GetProjectNames();
				Map<String, String> companyMap = database.GetCompanyNames();
				Map<String, String> zoneMap = database.GetZoneNames();
				Map<String, String> competenceMap = database.GetCompetenceNames();
				Map<String, String> competenceGroupMap = database.GetCompetenceGroupNames();
				try {
					// When the service returns no photo, fixed bytes decoded from the embedded
					// string take its place; otherwise the returned photo is decoded and resized
					// to 600x600.
					card = new SentinelCard(
							cardData.SerialNumber,
							cardData.CardData,
							null,
							cardData.Photo == null ? Base64.decode(
									"iVBORw0KGgoAAAANSUhEUgAAAFMAAABxCAYAAACp1p89AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAXpSURBVHhe7Zyhc+M4FIe9N5M/oOBQQQp2+fIlJeXHS0rKjx8JWb68pKT8+JGQ8uM50ICi60z/gIA7PfVJlhzJlu2fZCX7vplMa9dx7M9Petaz0k9vb2//NQKEX/inAEBkAhGZQEQmEJEJRGQCEZlARCYQkQmk+hHQ+/s7//bBxcUF/1Yf1cjsSkuhNrGLyJwiLpUlBRfvM3OKXJqiMkuIXPJiFZNZ8iSXElpE5hInt8RnZpe5ZLMr/dlZZS4p0lDyGLLJrEGkodSxZJFZk0hDiWMqkoBqIbdQuMwao9Il5/FBZdYuMjcwmackMtexwgod3QNcrZ6a5nrLS8zVdXN4uOWFltXTfdM88kJnm89Xvzb7L7/x0jHr3Z/NPy//9m+32TSHb5e80IIuimRJQKvXgEjiZdusbtTfHEiCFUmobfS6REjg4PZK5ur5lRda0BEKkekelD6xu1YkRc7hrwcl7JrXKKHOie2ff/BvLfunv/m3DhS1al96f3e8LgRvR59tUUJD0pFC4ZHpybnb6CZIHC5vrQjT5PTJbVi8EmAFPQaiegL6sze80ANK6GyZvQdyxT8j7F+V+BdeuFMyrzl6Y01ddxP3+uX2seaCDRGNeBCTZZLE2Vd063QHt1+b9bffeSnxxCmxBBKaB0V8AojoxCcgNxpN1Ckou+uo4v5SR56TeCiReNk41NSVmJR+0ENFs4EuWE4myey7iuvLNro8ISYKObN6TTxEpKnrJm2TmboIN8cJzNC9YLmBR6Z/sk4fZxIBZVpKQG4T54yvs/TWERVp6ro7MC0gJJ37Vh3p5oKpi5jat04F38wVlLldKRaV3amP8yPGTyDRyHbQ228c6V/i0amhvjVw045m0ggI0VnXyNwRUZbI/FkRmUBEJhCRCURkAhGZQEQmkNH3mWPvMekG3Y65afTDhQm9/saMUKj+6Bcs+qrvhP9+JrDdGIrfZ9IH5p4D6Y+QFJ0ho71A3bE9DSPv/Up+KohzqrKZD1Xf3b/bSr4Z+0cKJCWoTqYWMVR9d8p8FKGrp1c19uYqvnrlLmjEKCuTqzlHFR2HlOr74aD6RfcZ0OPG7jf04KwU9TXzxOr74dYv11lSCsaZKCuTsi03RV0x7zwj0hJGVN8pQs3+3AdnY5/1oBLqZJk5Mnpq9X31zE1avWwUUv+6MHU189Tqu+lHFToBKants3oV/SMKwcigqEam38T7q+86AYX6y8DNf0lmzTU6h4r7WUbmOTBLZo4kdMpIZAKZLVOis0UiEwhEpkTnBxKZQKBf3k+576Sb83a87d9kt9V1f73/HsP8G3R0i4JG5viD2w6WzGgq4rFI4qOcZ8fmFQBv5qOF9pTM9PrQ/Hh3rD40aasgVfSZ++/hkplfKHbmx3vF4WmPKXIkzSwykw+UKunEYyQ63XJcd358d3kEOUQS2SIz7YCVTJ4YW6q55hJJZG3mdOBDB9/OAlZ9o/t4l3Cjr1s07isiR8gpkijSZ/adhO4HnTnqLrqOaYQ6XYH+KmGk9hkjt0iiigR09LSR6Yq2VXXnq4TrnVM4jlBCJFGFTGL9h/OVFAcSrR++HUE37cs9Iw8BHQEZaqzAn1QzJ4Hm9bMyOTJPUVru6EyWeS4Rl1PooMxzbbY5pEb7zHPv/3KcmxeZ5yyvD1SUftrtdvBbo1NlrtTJMoP/HcbAX/yk4Z8t7DrzzfX6yHx27z2Wdhv/vRG6nzWiSj9HaJ4R0MQ5kuiq+pT9zckVGJn01eeZcyT1iSVU1Wn4eHhw5nhaKNo+1lNUpu4vxhSh1YzN0VV1xP7GCsXI5DnlbmQe/T+Mofns7jKiqg7a3xihWSKTmlRN1Zy5pAqF9pnmFRQ5MJ/dW+6L2lTA+0sRWk2fiayqE+j9EUNCq5GpTwpQVTeg92foE1qNTAJdVc9VpY8JleHkDLqjpaoi89SRyAQikQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJRGQCEZlARCYQkQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJo2n+B5IlM/nWwrBqAAAAAElFTkSuQmCC",
									0)
								: PhotoHelper
								.resizeImageTo600x600(Base64
								.decode(cardData.Photo,
										0)),
										cardData.CompetenceData,
										cardData.CSCSCompetenceData,
										siteMap,
										projectMap,
										companyMap, 
										zoneMap,
										competenceMap,
										competenceGroupMap,
										true,
										productName);
					} catch (Exception e) {
						// If building the card fails, it is rebuilt once with the embedded
						// fallback photo and the same data; a failure here reaches the outer
						// catch.
						card = new SentinelCard(
							cardData.SerialNumber,
							cardData.CardData,
							null,
							Base64.decode(
									"iVBORw0KGgoAAAANSUhEUgAAAFMAAABxCAYAAACp1p89AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAXpSURBVHhe7Zyhc+M4FIe9N5M/oOBQQQp2+fIlJeXHS0rKjx8JWb68pKT8+JGQ8uM50ICi60z/gIA7PfVJlhzJlu2fZCX7vplMa9dx7M9Petaz0k9vb2//NQKEX/inAEBkAhGZQEQmEJEJRGQCEZlARCYQkQmk+hHQ+/s7//bBxcUF/1Yf1cjsSkuhNrGLyJwiLpUlBRfvM3OKXJqiMkuIXPJiFZNZ8iSXElpE5hInt8RnZpe5ZLMr/dlZZS4p0lDyGLLJrEGkodSxZJFZk0hDiWMqkoBqIbdQuMwao9Il5/FBZdYuMjcwmackMtexwgod3QNcrZ6a5nrLS8zVdXN4uOWFltXTfdM88kJnm89Xvzb7L7/x0jHr3Z/NPy//9m+32TSHb5e80IIuimRJQKvXgEjiZdusbtTfHEiCFUmobfS6REjg4PZK5ur5lRda0BEKkekelD6xu1YkRc7hrwcl7JrXKKHOie2ff/BvLfunv/m3DhS1al96f3e8LgRvR59tUUJD0pFC4ZHpybnb6CZIHC5vrQjT5PTJbVi8EmAFPQaiegL6sze80ANK6GyZvQdyxT8j7F+V+BdeuFMyrzl6Y01ddxP3+uX2seaCDRGNeBCTZZLE2Vd063QHt1+b9bffeSnxxCmxBBKaB0V8AojoxCcgNxpN1Ckou+uo4v5SR56TeCiReNk41NSVmJR+0ENFs4EuWE4myey7iuvLNro8ISYKObN6TTxEpKnrJm2TmboIN8cJzNC9YLmBR6Z/sk4fZxIBZVpKQG4T54yvs/TWERVp6ro7MC0gJJ37Vh3p5oKpi5jat04F38wVlLldKRaV3amP8yPGTyDRyHbQ228c6V/i0amhvjVw045m0ggI0VnXyNwRUZbI/FkRmUBEJhCRCURkAhGZQEQmkNH3mWPvMekG3Y65afTDhQm9/saMUKj+6Bcs+qrvhP9+JrDdGIrfZ9IH5p4D6Y+QFJ0ho71A3bE9DSPv/Up+KohzqrKZD1Xf3b/bSr4Z+0cKJCWoTqYWMVR9d8p8FKGrp1c19uYqvnrlLmjEKCuTqzlHFR2HlOr74aD6RfcZ0OPG7jf04KwU9TXzxOr74dYv11lSCsaZKCuTsi03RV0x7zwj0hJGVN8pQs3+3AdnY5/1oBLqZJk5Mnpq9X31zE1avWwUUv+6MHU189Tqu+lHFToBKants3oV/SMKwcigqEam38T7q+86AYX6y8DNf0lmzTU6h4r7WUbmOTBLZo4kdMpIZAKZLVOis0UiEwhEpkTnBxKZQKBf3k+576Sb83a87d9kt9V1f73/HsP8G3R0i4JG5viD2w6WzGgq4rFI4qOcZ8fmFQBv5qOF9pTM9PrQ/Hh3rD40aasgVfSZ++/hkplfKHbmx3vF4WmPKXIkzSwykw+UKunEYyQ63XJcd358d3kEOUQS2SIz7YCVTJ4YW6q55hJJZG3mdOBDB9/OAlZ9o/t4l3Cjr1s07isiR8gpkijSZ/adhO4HnTnqLrqOaYQ6XYH+KmGk9hkjt0iiigR09LSR6Yq2VXXnq4TrnVM4jlBCJFGFTGL9h/OVFAcSrR++HUE37cs9Iw8BHQEZaqzAn1QzJ4Hm9bMyOTJPUVru6EyWeS4Rl1PooMxzbbY5pEb7zHPv/3KcmxeZ5yyvD1SUftrtdvBbo1NlrtTJMoP/HcbAX/yk4Z8t7DrzzfX6yHx27z2Wdhv/vRG6nzWiSj9HaJ4R0MQ5kuiq+pT9zckVGJn01eeZcyT1iSVU1Wn4eHhw5nhaKNo+1lNUpu4vxhSh1YzN0VV1xP7GCsXI5DnlbmQe/T+Mofns7jKiqg7a3xihWSKTmlRN1Zy5pAqF9pnmFRQ5MJ/dW+6L2lTA+0sRWk2fiayqE+j9EUNCq5GpTwpQVTeg92foE1qNTAJdVc9VpY8JleHkDLqjpaoi89SRyAQikQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJRGQCEZlARCYQkQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJo2n+B5IlM/nWwrBqAAAAAElFTkSuQmCC",
									0),
									cardData.CompetenceData,
									cardData.CSCSCompetenceData,
									siteMap,
									projectMap,
									companyMap, 
									zoneMap,
									competenceMap,
									competenceGroupMap,
									true,
									productName);
					
					}
					// The last-updated time is reset to now, so this card will not be stale again
					// until lastUpdatedOffset has passed.
					card.setLastUpdatedDate(DateUtils.getGmtTimestamp());
					// The original swipe time is carried over so the swipe-age check still
					// measures from the real swipe, not from the refresh.
					card.setSwipeDateTicks(qrStore.SwipeTime);
					card.QRCode = qrStore.QRCode;
					database.Insert_Card(card);
					database.MarkCardAsDeleted(card.CardID);
					
					// The old record is removed only if it is flagged deleted; otherwise it is
					// kept alongside the newly inserted card.
					SentinelCard oldCard = database.LoadCard(qrStore.OldID);
					if(oldCard.getIsDeleted()){
						database.DeleteCard(qrStore.OldID);
					}
				} catch (Exception e) {
					// carry on refreshing others but leave this one as it was
				}				
			}
		return "ok";		
	}

	/**
	 * Holds the details needed to refetch and replace one cached card between the scan phase and
	 * the reload phase.
	 */
	class CardToRefresh {
		public byte[] Photo;
		public long SwipeTime;
		public String QRCode;
		public String OldID;
		public CardToRefresh(byte[] photo, long swipeTime, String qRCode, String oldId) {
			super();
			Photo = photo;
			SwipeTime = swipeTime;
			QRCode = qRCode;
			OldID = oldId;
		}
	}

	/**
	 * The result string is not passed on; the host only receives TASKNAME, so it can tell which
	 * task finished.
	 */
	protected void reportResult(String result) {
		// notify the hosting activity through its callback
		host.onMessage(TASKNAME);
	}

	@Override
	protected String doInBackground(String... strings) {
		// This runs on AsyncTask's worker thread, so the database and network calls stay off the
		// UI thread.
		return refreshCards(strings);
	}

	@Override
	protected void onPostExecute(String result) {
		// AsyncTask calls this on the UI thread, so the host callback can safely touch views.
		reportResult(result);
	}
}
