/*
 * Fetches a card's latest data from the web service in the background, turns it into a
 * SentinelCard and hands it back through a listener. doInBackground calls refreshCard, which calls
 * JSONServices.GetCardData for the stored QR code, reads six id-to-name maps from the local
 * database and builds the card, falling back to a fixed image if building with the server photo
 * throws. The finished card goes into the public Result field. onPostExecute then calls
 * onTaskDone, which sends TASKNAME to the listener, so the listener should read Result only after
 * that message arrives.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import java.util.Map;

import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.CardDataWithQuals;
import rpl.torlezo.web.JSONServices;
import rpl.torlezo.web.PhotoHelper;

public class RefreshCardTask extends AsyncTask<String,String,String> {

	private NetworkRailDatabaseAdapter database;
	private Context context;
	private MessageListener callback;
	private String webServiceUrl;
	private String apiToken;
	private String qrCode;

	public Exception Exception;
	/**
	 * Holds the card built by the last successful refresh; if fetching or building throws, it
	 * keeps its earlier value, which is null on a fresh task, so readers must check it.
	 */
	public SentinelCard Result;
	public boolean Success;
	
	private String productName;
	
	public final static String TASKNAME = "RefreshCardTask";
	
	/**
	 * The context must also implement MessageListener, or the cast throws ClassCastException; the
	 * same context is passed on to JSONServices.GetCardData.
	 */
	public RefreshCardTask(Context context, String apiToken, String webServiceUrl, String QRCode, NetworkRailDatabaseAdapter database, String productName)
	{
		this.productName = productName;
		callback = (MessageListener) context;
        this.context = context;
        this.webServiceUrl = webServiceUrl;
        this.apiToken = apiToken;
        this.qrCode = QRCode;
        this.database = database;
	}

	/**
	 * The varargs passed to execute are not read; the task uses only the values given to the
	 * constructor.
	 */
	protected String refreshCard(String... params) {
		
		try {
			// The lookup is made with the constructor's QR code, API token and service URL; any
			// exception here skips everything below.
			CardDataWithQuals refreshedCard = JSONServices.GetCardData(context, apiToken, webServiceUrl, qrCode, false);

			// These six maps are read from the local database on every refresh and passed
			// unchanged into SentinelCard.
			Map<String, String> sites = database.GetSiteNames();
			Map<String, String> projects = database.GetProjectNames();
			Map<String, String> companies = database.GetCompanyNames();
			Map<String, String> zones = database.GetZoneNames();
			Map<String, String> competences = database.GetCompetenceNames();
			Map<String, String> competenceGroups = database.GetCompetenceGroupNames();

			SentinelCard card;
			// Building the card is tried twice: once with the server photo, then with a fixed
			// image if that first attempt throws.
			try
			{
				// A null Photo is replaced by the fixed embedded Base64 image; otherwise the
				// Base64 photo is decoded and passed through PhotoHelper.resizeImageTo600x600.
				card = new SentinelCard(
					refreshedCard.SerialNumber, 
					refreshedCard.CardData, 
					refreshedCard.CSCSCardData,
					refreshedCard.Photo == null ? Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAFMAAABxCAYAAACp1p89AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAXpSURBVHhe7Zyhc+M4FIe9N5M/oOBQQQp2+fIlJeXHS0rKjx8JWb68pKT8+JGQ8uM50ICi60z/gIA7PfVJlhzJlu2fZCX7vplMa9dx7M9Petaz0k9vb2//NQKEX/inAEBkAhGZQEQmEJEJRGQCEZlARCYQkQmk+hHQ+/s7//bBxcUF/1Yf1cjsSkuhNrGLyJwiLpUlBRfvM3OKXJqiMkuIXPJiFZNZ8iSXElpE5hInt8RnZpe5ZLMr/dlZZS4p0lDyGLLJrEGkodSxZJFZk0hDiWMqkoBqIbdQuMwao9Il5/FBZdYuMjcwmackMtexwgod3QNcrZ6a5nrLS8zVdXN4uOWFltXTfdM88kJnm89Xvzb7L7/x0jHr3Z/NPy//9m+32TSHb5e80IIuimRJQKvXgEjiZdusbtTfHEiCFUmobfS6REjg4PZK5ur5lRda0BEKkekelD6xu1YkRc7hrwcl7JrXKKHOie2ff/BvLfunv/m3DhS1al96f3e8LgRvR59tUUJD0pFC4ZHpybnb6CZIHC5vrQjT5PTJbVi8EmAFPQaiegL6sze80ANK6GyZvQdyxT8j7F+V+BdeuFMyrzl6Y01ddxP3+uX2seaCDRGNeBCTZZLE2Vd063QHt1+b9bffeSnxxCmxBBKaB0V8AojoxCcgNxpN1Ckou+uo4v5SR56TeCiReNk41NSVmJR+0ENFs4EuWE4myey7iuvLNro8ISYKObN6TTxEpKnrJm2TmboIN8cJzNC9YLmBR6Z/sk4fZxIBZVpKQG4T54yvs/TWERVp6ro7MC0gJJ37Vh3p5oKpi5jat04F38wVlLldKRaV3amP8yPGTyDRyHbQ228c6V/i0amhvjVw045m0ggI0VnXyNwRUZbI/FkRmUBEJhCRCURkAhGZQEQmkNH3mWPvMekG3Y65afTDhQm9/saMUKj+6Bcs+qrvhP9+JrDdGIrfZ9IH5p4D6Y+QFJ0ho71A3bE9DSPv/Up+KohzqrKZD1Xf3b/bSr4Z+0cKJCWoTqYWMVR9d8p8FKGrp1c19uYqvnrlLmjEKCuTqzlHFR2HlOr74aD6RfcZ0OPG7jf04KwU9TXzxOr74dYv11lSCsaZKCuTsi03RV0x7zwj0hJGVN8pQs3+3AdnY5/1oBLqZJk5Mnpq9X31zE1avWwUUv+6MHU189Tqu+lHFToBKants3oV/SMKwcigqEam38T7q+86AYX6y8DNf0lmzTU6h4r7WUbmOTBLZo4kdMpIZAKZLVOis0UiEwhEpkTnBxKZQKBf3k+576Sb83a87d9kt9V1f73/HsP8G3R0i4JG5viD2w6WzGgq4rFI4qOcZ8fmFQBv5qOF9pTM9PrQ/Hh3rD40aasgVfSZ++/hkplfKHbmx3vF4WmPKXIkzSwykw+UKunEYyQ63XJcd358d3kEOUQS2SIz7YCVTJ4YW6q55hJJZG3mdOBDB9/OAlZ9o/t4l3Cjr1s07isiR8gpkijSZ/adhO4HnTnqLrqOaYQ6XYH+KmGk9hkjt0iiigR09LSR6Yq2VXXnq4TrnVM4jlBCJFGFTGL9h/OVFAcSrR++HUE37cs9Iw8BHQEZaqzAn1QzJ4Hm9bMyOTJPUVru6EyWeS4Rl1PooMxzbbY5pEb7zHPv/3KcmxeZ5yyvD1SUftrtdvBbo1NlrtTJMoP/HcbAX/yk4Z8t7DrzzfX6yHx27z2Wdhv/vRG6nzWiSj9HaJ4R0MQ5kuiq+pT9zckVGJn01eeZcyT1iSVU1Wn4eHhw5nhaKNo+1lNUpu4vxhSh1YzN0VV1xP7GCsXI5DnlbmQe/T+Mofns7jKiqg7a3xihWSKTmlRN1Zy5pAqF9pnmFRQ5MJ/dW+6L2lTA+0sRWk2fiayqE+j9EUNCq5GpTwpQVTeg92foE1qNTAJdVc9VpY8JleHkDLqjpaoi89SRyAQikQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJRGQCEZlARCYQkQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJo2n+B5IlM/nWwrBqAAAAAElFTkSuQmCC", Base64.DEFAULT) :
						PhotoHelper.resizeImageTo600x600(Base64.decode(refreshedCard.Photo, Base64.DEFAULT)),
					refreshedCard.CompetenceData,
					refreshedCard.CSCSCompetenceData,
					sites,
					projects,
					companies,
					zones,
					competences,
					competenceGroups,
					true,
					productName
				);
			}
			catch (Exception e)
			{
				// Same arguments as the first attempt, but the photo is always the fixed embedded
				// image, so a bad server photo or a failed resize does not lose the rest of the
				// card data.
				card = new SentinelCard(
					refreshedCard.SerialNumber, 
					refreshedCard.CardData, 
					refreshedCard.CSCSCardData,
					Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAFMAAABxCAYAAACp1p89AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAXpSURBVHhe7Zyhc+M4FIe9N5M/oOBQQQp2+fIlJeXHS0rKjx8JWb68pKT8+JGQ8uM50ICi60z/gIA7PfVJlhzJlu2fZCX7vplMa9dx7M9Petaz0k9vb2//NQKEX/inAEBkAhGZQEQmEJEJRGQCEZlARCYQkQmk+hHQ+/s7//bBxcUF/1Yf1cjsSkuhNrGLyJwiLpUlBRfvM3OKXJqiMkuIXPJiFZNZ8iSXElpE5hInt8RnZpe5ZLMr/dlZZS4p0lDyGLLJrEGkodSxZJFZk0hDiWMqkoBqIbdQuMwao9Il5/FBZdYuMjcwmackMtexwgod3QNcrZ6a5nrLS8zVdXN4uOWFltXTfdM88kJnm89Xvzb7L7/x0jHr3Z/NPy//9m+32TSHb5e80IIuimRJQKvXgEjiZdusbtTfHEiCFUmobfS6REjg4PZK5ur5lRda0BEKkekelD6xu1YkRc7hrwcl7JrXKKHOie2ff/BvLfunv/m3DhS1al96f3e8LgRvR59tUUJD0pFC4ZHpybnb6CZIHC5vrQjT5PTJbVi8EmAFPQaiegL6sze80ANK6GyZvQdyxT8j7F+V+BdeuFMyrzl6Y01ddxP3+uX2seaCDRGNeBCTZZLE2Vd063QHt1+b9bffeSnxxCmxBBKaB0V8AojoxCcgNxpN1Ckou+uo4v5SR56TeCiReNk41NSVmJR+0ENFs4EuWE4myey7iuvLNro8ISYKObN6TTxEpKnrJm2TmboIN8cJzNC9YLmBR6Z/sk4fZxIBZVpKQG4T54yvs/TWERVp6ro7MC0gJJ37Vh3p5oKpi5jat04F38wVlLldKRaV3amP8yPGTyDRyHbQ228c6V/i0amhvjVw045m0ggI0VnXyNwRUZbI/FkRmUBEJhCRCURkAhGZQEQmkNH3mWPvMekG3Y65afTDhQm9/saMUKj+6Bcs+qrvhP9+JrDdGIrfZ9IH5p4D6Y+QFJ0ho71A3bE9DSPv/Up+KohzqrKZD1Xf3b/bSr4Z+0cKJCWoTqYWMVR9d8p8FKGrp1c19uYqvnrlLmjEKCuTqzlHFR2HlOr74aD6RfcZ0OPG7jf04KwU9TXzxOr74dYv11lSCsaZKCuTsi03RV0x7zwj0hJGVN8pQs3+3AdnY5/1oBLqZJk5Mnpq9X31zE1avWwUUv+6MHU189Tqu+lHFToBKants3oV/SMKwcigqEam38T7q+86AYX6y8DNf0lmzTU6h4r7WUbmOTBLZo4kdMpIZAKZLVOis0UiEwhEpkTnBxKZQKBf3k+576Sb83a87d9kt9V1f73/HsP8G3R0i4JG5viD2w6WzGgq4rFI4qOcZ8fmFQBv5qOF9pTM9PrQ/Hh3rD40aasgVfSZ++/hkplfKHbmx3vF4WmPKXIkzSwykw+UKunEYyQ63XJcd358d3kEOUQS2SIz7YCVTJ4YW6q55hJJZG3mdOBDB9/OAlZ9o/t4l3Cjr1s07isiR8gpkijSZ/adhO4HnTnqLrqOaYQ6XYH+KmGk9hkjt0iiigR09LSR6Yq2VXXnq4TrnVM4jlBCJFGFTGL9h/OVFAcSrR++HUE37cs9Iw8BHQEZaqzAn1QzJ4Hm9bMyOTJPUVru6EyWeS4Rl1PooMxzbbY5pEb7zHPv/3KcmxeZ5yyvD1SUftrtdvBbo1NlrtTJMoP/HcbAX/yk4Z8t7DrzzfX6yHx27z2Wdhv/vRG6nzWiSj9HaJ4R0MQ5kuiq+pT9zckVGJn01eeZcyT1iSVU1Wn4eHhw5nhaKNo+1lNUpu4vxhSh1YzN0VV1xP7GCsXI5DnlbmQe/T+Mofns7jKiqg7a3xihWSKTmlRN1Zy5pAqF9pnmFRQ5MJ/dW+6L2lTA+0sRWk2fiayqE+j9EUNCq5GpTwpQVTeg92foE1qNTAJdVc9VpY8JleHkDLqjpaoi89SRyAQikQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJRGQCEZlARCYQkQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJo2n+B5IlM/nWwrBqAAAAAElFTkSuQmCC", Base64.DEFAULT),
					refreshedCard.CompetenceData,
					refreshedCard.CSCSCompetenceData,
					sites,
					projects,
					companies,
					zones,
					competences,
					competenceGroups,
					true,
					productName
				);
			}
			// The update time comes from the device clock via DateUtils.getGmtTimestamp, not from
			// the server response.
			card.setLastUpdatedDate(DateUtils.getGmtTimestamp());
			// The QR code used for the lookup is copied onto the card, since it is set here and
			// not taken from the fetched data.
			card.QRCode = qrCode;
			Result = card;
		} 
		catch (Exception e) 
		{
		}
		
        // The return value is always "ok" and says nothing about success; the listener must look
        // at Result.
        return "ok";
	}

	/**
	 * The result string is ignored; only the task name is sent, so one listener can tell which
	 * task finished.
	 */
	protected void onTaskDone(String result) {
		callback.onMessage(TASKNAME);
	}

	@Override
	protected String doInBackground(String... params) {
		return refreshCard(params);
	}

	@Override
	protected void onPostExecute(String result) {
		// onPostExecute hands over to onTaskDone, so the listener hears back whether the refresh
		// succeeded or failed.
		onTaskDone(result);
	}
}
