/*
 * Builds the request for fetching card data with a read token. It also holds the read's context:
 * reader, location, coordinates, swipe type and method, timestamp and tag.
 */
package rpl.android.smartcard.api.obj;

import java.security.SecureRandom;
import java.util.Date;

public class GetCardDataFromReadTokenRequest {
    /**
     * Runs once for each new instance, so every request gets its own 16-character value unless a
     * caller overwrites it.
     */
    public String iVKey = generateRandomString(16);
    public String payloadUniqueID;
    public String cardReadToken;
    public boolean noCardData;
    public String readerName;
    public String locationName;
    public double latitude;
    public double longitude;
    public String cardReadSwipeType;
    public String cardReadSwipeMethod;
    public Date cardReadDateTime;
    public String dataTag;

    /**
     * Each character is drawn uniformly from the 62 letters and digits in abdChars. Their order
     * does not affect the distribution. A fresh SecureRandom is built on each call. A length of 0
     * returns "". A negative length skips the loop and also returns "".
     */
    public static String generateRandomString(int length){
        String abdChars = "ABCnopqrstDEuvwxyzF012GHIJKL345MNghijklmOPQR678STUVWXYZ9abcdef";
        char[] chars = abdChars.toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        String output = sb.toString();
        return output;
    }

}
