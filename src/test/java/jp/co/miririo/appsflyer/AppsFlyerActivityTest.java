/*
 * Checks under Robolectric how the launched activity wires the AppsFlyer SDK. With a non-empty
 * AppsFlyerDevKey meta-data entry, the activity is expected to call init and startTracking on the
 * SDK instance; otherwise it calls neither. launchWithDevKey swaps in a mock for
 * AppsFlyerLib.getInstance only while the activity is set up, so the mock it returns holds every
 * SDK call made at launch. The last test captures the SDK-side listener passed to init and drives
 * it directly, to check which install-source string reaches game listeners.
 */
package jp.co.miririo.appsflyer;

import static jp.co.miririo.unity.MiririoUnityPlayerActivityTest.addMetaData;
import static jp.co.miririo.unity.MiririoUnityPlayerActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerActivityTest {
	
	/** Launches the app with the given dev key, if any, and returns the SDK it used. */
	static AppsFlyerLib launchWithDevKey(String devKey) throws Exception {
		if (devKey != null) {
			addMetaData("AppsFlyerDevKey", devKey);
		}
		AppsFlyerLib sdk = mock(AppsFlyerLib.class);
		// The static mock closes when the try block ends, so getInstance is replaced only during
		// setup; the returned mock keeps its recorded calls for verify afterwards.
		try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
			lib.when(AppsFlyerLib::getInstance).thenReturn(sdk);
			launch().setup();
		}
		return sdk;
	}
	
	@Test
	public void devKeyStartsTheSdk() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		
		AppsFlyerLib sdk = launchWithDevKey("dev-key");
		
		verify(sdk).init(eq("dev-key"), any(com.appsflyer.AppsFlyerConversionListener.class), same(app));
		verify(sdk).startTracking(app);
	}
	
	@Test
	public void noOrEmptyDevKeyLeavesTheSdkAlone() throws Exception {
		// Both a missing entry and an empty string must count as no key.
		for (String devKey : new String[] { null, "" }) {
			AppsFlyerLib sdk = launchWithDevKey(devKey);
			
			verify(sdk, never()).init(anyString(), any(), any());
			verify(sdk, never()).startTracking(any());
		}
	}
	
	@Test
	public void installSourceReachesTheLatestRegisteredListener() throws Exception {
		ArgumentCaptor<com.appsflyer.AppsFlyerConversionListener> captor = ArgumentCaptor.forClass(com.appsflyer.AppsFlyerConversionListener.class);
		verify(launchWithDevKey("dev-key")).init(anyString(), captor.capture(), any());
		com.appsflyer.AppsFlyerConversionListener sdkListener = captor.getValue();
		List<String> replaced = new ArrayList<String>();
		List<String> before = new ArrayList<String>();
		List<String> after = new ArrayList<String>();
		
		// Registering a second listener replaces the first, so replaced must stay empty.
		AppsFlyerActivity.registerOnConversionListener(replaced::add);
		AppsFlyerActivity.registerOnConversionListener(before::add);
		// A conversion failure is expected to reach the game as "Unknown".
		sdkListener.onInstallConversionFailure("network error");
		sdkListener.onInstallConversionDataLoaded(Map.of("af_status", "Organic"));
		AppsFlyerActivity.registerOnConversionListener(after::add);
		// For a Non-organic status the media_source value is passed on, here "ad_network"; an
		// unrecognised status such as "Other" gives "Unknown".
		sdkListener.onInstallConversionDataLoaded(Map.of("af_status", "Non-organic", "media_source", "ad_network"));
		sdkListener.onInstallConversionDataLoaded(Map.of("af_status", "Other"));
		
		assertEquals(List.of(), replaced);
		assertEquals(List.of("Unknown", "Organic", "ad_network", "Unknown"), before);
		assertEquals(List.of("Organic"), after);
	}
}
