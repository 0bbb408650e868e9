/*
 * Reads an AppsFlyer dev key from the manifest meta-data, starts AppsFlyer with a conversion
 * listener, and reduces the install conversion result to one source string. The result lives in
 * static fields guarded by lock, so a listener gets it whether it registers before or after the
 * result arrives. Only one waiting listener is kept.
 */
package jp.co.miririo.appsflyer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * Its static onCreate(Activity, Bundle) is the signature MiririoUnityPlayerActivity invokes by
 * reflection.
 */
public class AppsFlyerActivity {
	
	private static final String TAG = "AppsFlyerActivity";
	
	/**
	 * Set true when the result arrives; it and installSource are read and written only under lock.
	 */
	private static boolean finishedConversion = false;
	private static Object lock = new Object();
	private static String installSource;
	/**
	 * Holds only the latest registration made before the result; an earlier waiting listener is
	 * replaced.
	 */
	private static AppsFlyerConversionListener listener;
	
	public static void onCreate(Activity activity, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		
		try {
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			
			// devKeyの取得
			String devKey = ai.metaData.getString("AppsFlyerDevKey");
			Log.d(TAG, "AppsFlyerDevKey=" + (devKey == null ? "null" : "(hidden)"));
			
			// A missing or empty key skips init, so no conversion callback fires and a waiting
			// listener is never answered.
			if( devKey != null && !devKey.isEmpty() )
			{
				// AppsFlyerの初期化
				AppsFlyerLib
					.getInstance()
					.init(devKey, createConversionListener(activity), activity.getApplicationContext());
				AppsFlyerLib.getInstance().startTracking(activity.getApplication());
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}
	
	public static void registerOnConversionListener(AppsFlyerConversionListener l)
	{
		synchronized (lock)
		{
			// The result is already known, so the caller is answered at once on its own thread and
			// not stored.
			if (finishedConversion) {
				l.onInstallConversionDataLoaded(installSource);
			} else {
				listener = l;
			}
		}
	}
	
	private static com.appsflyer.AppsFlyerConversionListener createConversionListener(final Activity activity)
	{
		return new com.appsflyer.AppsFlyerConversionListener()
		{
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> data) {
				
				String source;
				
				String status = data.get("af_status");
				// An af_status of "Non-organic" with no media_source gives a null source. Any
				// other status, or none (as with the empty map passed on failure), gives
				// "Unknown".
				if( "Organic".equals(status) ) {
					source = "Organic";
				} else if( "Non-organic".equals(status) ) {
					// 流入元を取得。
					source = data.get("media_source");
				} else {
					source = "Unknown";
				}

				Log.d(TAG, "onInstallConversionDataLoaded : " + source);
				
				// State is set and the listener called in one locked block, so a registration
				// cannot fall between them and miss the result.
				synchronized (lock) {
					
					installSource = source;
					finishedConversion = true;
					
					if (listener != null) {
						listener.onInstallConversionDataLoaded(installSource);
					}
				}
			}
			
			@Override
			public void onInstallConversionFailure(String errorMessage) {
				// A failed conversion finishes as "Unknown", so a registered listener is still answered.
				Log.w(TAG, "onInstallConversionFailure : " + errorMessage);
				onInstallConversionDataLoaded(new HashMap<String, String>());
			}
			
			// Attribution callbacks are ignored; only the install conversion feeds installSource.
			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
			}
			
			@Override
			public void onAttributionFailure(String errorMessage) {
			}
		};
	}
}
