/*
 * Keeps the card API's settings as strings in one private SharedPreferences file, keyed by each
 * Setting's key string. Init fills in missing reader, station and device identifiers, and
 * GetString and SetString read and write single values.
 */
package rpl.android.smartcard.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SmartCardAPIConfig {
	
	public enum Setting{
		STATIONID("stationid"),
		READERID("readerid"),
		DEVICEID("deviceid"),
		SERVICENODE("servicenode"),
		APIKEY("apikey");
		private String key;
		private Setting(String v){
			key = v;
		}
		public String getKey(){
			return key;
		}
	}
	
	/**
	 * Returns null for a setting that was never stored. Init does not create the service node or
	 * API key, so these stay null until SetString sets them.
	 */
	public static String GetString(Setting property, Context context)
	{
		return getPreferences(context).getString(property.getKey(), null);
	}
	
	/**
	 * Each identifier is generated only when it is absent, so repeat calls keep the same values.
	 */
	public static void Init(Context context){
		
		//reader id
		if(!getPreferences(context).contains(Setting.READERID.getKey())){
            UUID identifier = UUID.randomUUID();
           	String readerId = identifier.toString();
            SetString(Setting.READERID, readerId, context);
		}
			
		//station id
		if(!getPreferences(context).contains(Setting.STATIONID.getKey())) {
            UUID identifier = UUID.randomUUID();
           	String stationid = identifier.toString();
            SetString(Setting.STATIONID, stationid, context);
		}
		
		//device id
		if(!getPreferences(context).contains(Setting.DEVICEID.getKey())) {
            UUID identifier = UUID.randomUUID();
           	String deviceid = identifier.toString();
            SetString(Setting.DEVICEID, deviceid, context);
		}
		
	}
	
	public static void SetString(Setting property, String value, Context context)
	{		
		getPreferences(context).edit().putString(property.getKey(), value).commit();
	}
	
	private static SharedPreferences getPreferences(Context context){
		return context.getSharedPreferences("SmartCardAPISettings", 0);
	}
	
}
