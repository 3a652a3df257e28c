/*
 * Looks up a visitor pass by its code through the JSON web service on a background thread, copies
 * the response into a VisitorPass model and notifies the listener context by task name.
 * doInBackground stores the code, calls the service and builds Result field by field.
 * onPostExecute then lets the listener read TVPCode, Result and Exception. The photo is normalised
 * so that a built pass carries image bytes: either the service photo resized through PhotoHelper,
 * or the embedded Base64 fallback.
 */
package rpl.torlezo.web.async;

import android.content.Context;
import android.os.AsyncTask;
import android.rpl.webservice.WebServiceException;
import android.util.Base64;

import rpl.torlezo.model.VisitorPass;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.web.GetVisitorPassResponse;
import rpl.torlezo.web.JSONServices;
import rpl.torlezo.web.PhotoHelper;

/**
 * This asynchronous task is responsible for looking up details for an individual on a visitor
 * pass. It posts to the backend web service via JSON.
 * 
 */
public class VisitorPassLookupTask extends AsyncTask<String, String, String>
{
	public static final String	TASKNAME	= "VisitorPassLookupTask";

	private MessageListener		callback;
	private Context				context;
	private String				webServiceUrl;
	private String				apiToken;

	/**
	 * Set from the first execute argument at the start of doInBackground, so the listener can
	 * match the result to the code it asked for.
	 */
	public String				TVPCode;

	public WebServiceException	Exception;

	public VisitorPass			Result;
	public String				RawResult;

	public VisitorPassLookupTask(Context context, String apiToken, String webServiceUrl)
	{
		this.context = context;
		// The context must implement MessageListener, or this cast throws ClassCastException when
		// the task is built.
		this.callback = (MessageListener) context;
		this.webServiceUrl = webServiceUrl;
		this.apiToken = apiToken;
	}

	@Override
	protected String doInBackground(String... params)
	{

		// Calling execute with no arguments throws ArrayIndexOutOfBoundsException here, before any
		// web call is made.
		this.TVPCode = params[0];

		try
		{
			// A null response sets Result to null, and the listener should treat that as "not
			// found". A WebServiceException is printed and stored in Exception, and Result keeps its
			// earlier value, null on a fresh task.
			GetVisitorPassResponse response = JSONServices.GetVisitorPass(context, this.apiToken, this.webServiceUrl, this.TVPCode);

			if (response != null)
			{
				// Each response field is copied one to one, so a new response field needs its own
				// line here before it reaches the model.
				VisitorPass visitorPass = new VisitorPass();

				visitorPass.VisitorPassID = response.VisitorPassID;
				visitorPass.VisitorPassNumber = response.VisitorPassNumber;
				visitorPass.IndividualID = response.IndividualID;
				visitorPass.Firstname = response.Firstname;
				visitorPass.Surname = response.Surname;
				visitorPass.NationalInsuranceNumber = response.NationalInsuranceNumber;
				visitorPass.StartDate = response.StartDate;
				visitorPass.EndDate = response.EndDate;
				visitorPass.HostFirstName = response.HostFirstName;
				visitorPass.HostSurname = response.HostSurname;
				// The photo conversion has its own try, so a bad photo never discards the pass,
				// and the fields after it are still copied.
				try
				{
					// Falls back to a built-in placeholder image when no photo is supplied
					visitorPass.Photo = response.Photo == null ? Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAFMAAABxCAYAAACp1p89AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAXpSURBVHhe7Zyhc+M4FIe9N5M/oOBQQQp2+fIlJeXHS0rKjx8JWb68pKT8+JGQ8uM50ICi60z/gIA7PfVJlhzJlu2fZCX7vplMa9dx7M9Petaz0k9vb2//NQKEX/inAEBkAhGZQEQmEJEJRGQCEZlARCYQkQmk+hHQ+/s7//bBxcUF/1Yf1cjsSkuhNrGLyJwiLpUlBRfvM3OKXJqiMkuIXPJiFZNZ8iSXElpE5hInt8RnZpe5ZLMr/dlZZS4p0lDyGLLJrEGkodSxZJFZk0hDiWMqkoBqIbdQuMwao9Il5/FBZdYuMjcwmackMtexwgod3QNcrZ6a5nrLS8zVdXN4uOWFltXTfdM88kJnm89Xvzb7L7/x0jHr3Z/NPy//9m+32TSHb5e80IIuimRJQKvXgEjiZdusbtTfHEiCFUmobfS6REjg4PZK5ur5lRda0BEKkekelD6xu1YkRc7hrwcl7JrXKKHOie2ff/BvLfunv/m3DhS1al96f3e8LgRvR59tUUJD0pFC4ZHpybnb6CZIHC5vrQjT5PTJbVi8EmAFPQaiegL6sze80ANK6GyZvQdyxT8j7F+V+BdeuFMyrzl6Y01ddxP3+uX2seaCDRGNeBCTZZLE2Vd063QHt1+b9bffeSnxxCmxBBKaB0V8AojoxCcgNxpN1Ckou+uo4v5SR56TeCiReNk41NSVmJR+0ENFs4EuWE4myey7iuvLNro8ISYKObN6TTxEpKnrJm2TmboIN8cJzNC9YLmBR6Z/sk4fZxIBZVpKQG4T54yvs/TWERVp6ro7MC0gJJ37Vh3p5oKpi5jat04F38wVlLldKRaV3amP8yPGTyDRyHbQ228c6V/i0amhvjVw045m0ggI0VnXyNwRUZbI/FkRmUBEJhCRCURkAhGZQEQmkNH3mWPvMekG3Y65afTDhQm9/saMUKj+6Bcs+qrvhP9+JrDdGIrfZ9IH5p4D6Y+QFJ0ho71A3bE9DSPv/Up+KohzqrKZD1Xf3b/bSr4Z+0cKJCWoTqYWMVR9d8p8FKGrp1c19uYqvnrlLmjEKCuTqzlHFR2HlOr74aD6RfcZ0OPG7jf04KwU9TXzxOr74dYv11lSCsaZKCuTsi03RV0x7zwj0hJGVN8pQs3+3AdnY5/1oBLqZJk5Mnpq9X31zE1avWwUUv+6MHU189Tqu+lHFToBKants3oV/SMKwcigqEam38T7q+86AYX6y8DNf0lmzTU6h4r7WUbmOTBLZo4kdMpIZAKZLVOis0UiEwhEpkTnBxKZQKBf3k+576Sb83a87d9kt9V1f73/HsP8G3R0i4JG5viD2w6WzGgq4rFI4qOcZ8fmFQBv5qOF9pTM9PrQ/Hh3rD40aasgVfSZ++/hkplfKHbmx3vF4WmPKXIkzSwykw+UKunEYyQ63XJcd358d3kEOUQS2SIz7YCVTJ4YW6q55hJJZG3mdOBDB9/OAlZ9o/t4l3Cjr1s07isiR8gpkijSZ/adhO4HnTnqLrqOaYQ6XYH+KmGk9hkjt0iiigR09LSR6Yq2VXXnq4TrnVM4jlBCJFGFTGL9h/OVFAcSrR++HUE37cs9Iw8BHQEZaqzAn1QzJ4Hm9bMyOTJPUVru6EyWeS4Rl1PooMxzbbY5pEb7zHPv/3KcmxeZ5yyvD1SUftrtdvBbo1NlrtTJMoP/HcbAX/yk4Z8t7DrzzfX6yHx27z2Wdhv/vRG6nzWiSj9HaJ4R0MQ5kuiq+pT9zckVGJn01eeZcyT1iSVU1Wn4eHhw5nhaKNo+1lNUpu4vxhSh1YzN0VV1xP7GCsXI5DnlbmQe/T+Mofns7jKiqg7a3xihWSKTmlRN1Zy5pAqF9pnmFRQ5MJ/dW+6L2lTA+0sRWk2fiayqE+j9EUNCq5GpTwpQVTeg92foE1qNTAJdVc9VpY8JleHkDLqjpaoi89SRyAQikQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJRGQCEZlARCYQkQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJo2n+B5IlM/nWwrBqAAAAAElFTkSuQmCC", 0) : PhotoHelper.resizeImageTo600x600(Base64.decode(response.Photo, 0));
				}
				catch (Exception err)
				{
					// Reached when Base64.decode rejects malformed photo text with
					// IllegalArgumentException, or when resizing throws. The same embedded
					// constant as in the null case is decoded, with flag 0 (Base64.DEFAULT).
					visitorPass.Photo = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAFMAAABxCAYAAACp1p89AAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAXpSURBVHhe7Zyhc+M4FIe9N5M/oOBQQQp2+fIlJeXHS0rKjx8JWb68pKT8+JGQ8uM50ICi60z/gIA7PfVJlhzJlu2fZCX7vplMa9dx7M9Petaz0k9vb2//NQKEX/inAEBkAhGZQEQmEJEJRGQCEZlARCYQkQmk+hHQ+/s7//bBxcUF/1Yf1cjsSkuhNrGLyJwiLpUlBRfvM3OKXJqiMkuIXPJiFZNZ8iSXElpE5hInt8RnZpe5ZLMr/dlZZS4p0lDyGLLJrEGkodSxZJFZk0hDiWMqkoBqIbdQuMwao9Il5/FBZdYuMjcwmackMtexwgod3QNcrZ6a5nrLS8zVdXN4uOWFltXTfdM88kJnm89Xvzb7L7/x0jHr3Z/NPy//9m+32TSHb5e80IIuimRJQKvXgEjiZdusbtTfHEiCFUmobfS6REjg4PZK5ur5lRda0BEKkekelD6xu1YkRc7hrwcl7JrXKKHOie2ff/BvLfunv/m3DhS1al96f3e8LgRvR59tUUJD0pFC4ZHpybnb6CZIHC5vrQjT5PTJbVi8EmAFPQaiegL6sze80ANK6GyZvQdyxT8j7F+V+BdeuFMyrzl6Y01ddxP3+uX2seaCDRGNeBCTZZLE2Vd063QHt1+b9bffeSnxxCmxBBKaB0V8AojoxCcgNxpN1Ckou+uo4v5SR56TeCiReNk41NSVmJR+0ENFs4EuWE4myey7iuvLNro8ISYKObN6TTxEpKnrJm2TmboIN8cJzNC9YLmBR6Z/sk4fZxIBZVpKQG4T54yvs/TWERVp6ro7MC0gJJ37Vh3p5oKpi5jat04F38wVlLldKRaV3amP8yPGTyDRyHbQ228c6V/i0amhvjVw045m0ggI0VnXyNwRUZbI/FkRmUBEJhCRCURkAhGZQEQmkNH3mWPvMekG3Y65afTDhQm9/saMUKj+6Bcs+qrvhP9+JrDdGIrfZ9IH5p4D6Y+QFJ0ho71A3bE9DSPv/Up+KohzqrKZD1Xf3b/bSr4Z+0cKJCWoTqYWMVR9d8p8FKGrp1c19uYqvnrlLmjEKCuTqzlHFR2HlOr74aD6RfcZ0OPG7jf04KwU9TXzxOr74dYv11lSCsaZKCuTsi03RV0x7zwj0hJGVN8pQs3+3AdnY5/1oBLqZJk5Mnpq9X31zE1avWwUUv+6MHU189Tqu+lHFToBKants3oV/SMKwcigqEam38T7q+86AYX6y8DNf0lmzTU6h4r7WUbmOTBLZo4kdMpIZAKZLVOis0UiEwhEpkTnBxKZQKBf3k+576Sb83a87d9kt9V1f73/HsP8G3R0i4JG5viD2w6WzGgq4rFI4qOcZ8fmFQBv5qOF9pTM9PrQ/Hh3rD40aasgVfSZ++/hkplfKHbmx3vF4WmPKXIkzSwykw+UKunEYyQ63XJcd358d3kEOUQS2SIz7YCVTJ4YW6q55hJJZG3mdOBDB9/OAlZ9o/t4l3Cjr1s07isiR8gpkijSZ/adhO4HnTnqLrqOaYQ6XYH+KmGk9hkjt0iiigR09LSR6Yq2VXXnq4TrnVM4jlBCJFGFTGL9h/OVFAcSrR++HUE37cs9Iw8BHQEZaqzAn1QzJ4Hm9bMyOTJPUVru6EyWeS4Rl1PooMxzbbY5pEb7zHPv/3KcmxeZ5yyvD1SUftrtdvBbo1NlrtTJMoP/HcbAX/yk4Z8t7DrzzfX6yHx27z2Wdhv/vRG6nzWiSj9HaJ4R0MQ5kuiq+pT9zckVGJn01eeZcyT1iSVU1Wn4eHhw5nhaKNo+1lNUpu4vxhSh1YzN0VV1xP7GCsXI5DnlbmQe/T+Mofns7jKiqg7a3xihWSKTmlRN1Zy5pAqF9pnmFRQ5MJ/dW+6L2lTA+0sRWk2fiayqE+j9EUNCq5GpTwpQVTeg92foE1qNTAJdVc9VpY8JleHkDLqjpaoi89SRyAQikQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJRGQCEZlARCYQkQlEZAIRmUBEJhCRCURkAhGZQEQmEJEJo2n+B5IlM/nWwrBqAAAAAElFTkSuQmCC", 0);
				}
				visitorPass.SiteCode = response.SiteCode;
				visitorPass.SiteName = response.SiteName;
				visitorPass.PrincipalContactNumber = response.PrincipalContactNumber;

				visitorPass.QRCode = response.QRCode;
				visitorPass.VehicleReg = response.VehicleReg;
				visitorPass.Vehicle = response.Vehicle;

				// Cancellation, suspension and swipe state are copied as they are; this task does
				// not act on them.
				visitorPass.Cancelled = response.Cancelled;
				visitorPass.CancelledDate = response.CancelledDate;
				visitorPass.Suspended = response.Suspended;
				visitorPass.SwipedIn = response.SwipedIn;
				visitorPass.SwipedOut = response.SwipedOut;

				// Result is assigned only once the pass is fully built.
				this.Result = visitorPass;
			}
			else
			{
				this.Result = null;
			}

		}
		catch (WebServiceException e)
		{
			this.Exception = e;
			// Only WebServiceException is caught. Its stack trace goes to standard error, and the
			// exception is also kept for the listener.
			e.printStackTrace();
		}
		// As in the other tasks, this value only leads on to onPostExecute; the outcome is judged
		// from Exception and Result.
		return "ok";
	}

	@Override
	protected void onPostExecute(String result)
	{
		// Runs on the main thread after doInBackground, so the listener can update the UI straight
		// from the task's public fields.
		this.callback.onMessage(TASKNAME);
	}

}
