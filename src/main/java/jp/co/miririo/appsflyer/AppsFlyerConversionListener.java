/*
 * Game-side callback that receives one install-source string per conversion result.
 */
package jp.co.miririo.appsflyer;

/**
 * Implemented by the game and handed to AppsFlyerActivity.registerOnConversionListener.
 */
public interface AppsFlyerConversionListener {
	
	void onInstallConversionDataLoaded(String installSource);
}
