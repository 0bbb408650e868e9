/*
 * Drives the manifest's launcher activity through its lifecycle under Robolectric and checks that
 * it forwards each callback to every class listed in meta-data with the value
 * UnityPlayerActivityProxy. Recorder and Thrower act as such proxies: they are found by class name
 * and called through public static methods that take the activity first. addMetaData and launch
 * are shared with the AppsFlyer tests. Any meta-data must be added before launch, because it
 * decides which proxies the activity loads.
 */
package jp.co.miririo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiririoUnityPlayerActivityTest {
	
	/** A proxy that records each call it gets. */
	public static class Recorder {
		/**
		 * Static, so calls are recorded however the activity reaches the class; setUp clears it so
		 * tests stay independent.
		 */
		static final List<String> calls = new ArrayList<String>();
		
		/**
		 * Reads key k so a test can see that the saved-state Bundle itself was passed on; a null
		 * bundle makes this throw.
		 */
		public static void onCreate(Activity activity, Bundle savedInstanceState) { calls.add("onCreate " + savedInstanceState.getString("k")); }
		public static void onStart(Activity activity) { calls.add("onStart"); }
		public static void onResume(Activity activity) { calls.add("onResume"); }
		public static void onPause(Activity activity) { calls.add("onPause"); }
		public static void onStop(Activity activity) { calls.add("onStop"); }
		public static void onDestroy(Activity activity) { calls.add("onDestroy"); }
		public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			calls.add("onActivityResult " + requestCode + " " + resultCode + " " + data.getAction());
		}
	}
	
	/** A proxy whose onCreate fails. */
	public static class Thrower {
		public static void onCreate(Activity activity, Bundle savedInstanceState) { throw new IllegalStateException("proxy failed"); }
	}
	
	@Before
	public void setUp() {
		Recorder.calls.clear();
	}
	
	/** Adds an entry to the app's meta-data, as the manifest would. */
	public static void addMetaData(String key, String value) {
		Application app = RuntimeEnvironment.getApplication();
		// Edits the package info Robolectric holds, so code that reads application meta-data later
		// in the same test sees the entry.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(key, value);
	}
	
	/** Launches the launcher activity that the manifest names. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so the test follows whatever the manifest
		// declares; the controller is returned before any lifecycle step, so callers choose the
		// steps.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}
	
	/**
	 * A null message matches any message logged at that level under the tag.
	 */
	static boolean logged(String tag, int type, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.type == type && (message == null || message.equals(item.msg))) return true;
		}
		return false;
	}
	
	@Test
	public void startLoadsTheManifestsProxiesThroughTheWholeLifecycle() throws Exception {
		launch().setup().pause().stop().destroy();
		
		assertTrue(logged("Miririo-Activity", Log.DEBUG, "onDestroy"));
		// With no extra meta-data, the manifest's own proxies, including AppsFlyerActivity, are
		// expected to receive the lifecycle.
		assertTrue(logged("AppsFlyerActivity", Log.DEBUG, "onCreate"));
	}
	
	@Test
	public void lifecycleIsForwardedToEveryProxyPastMissingClassesMethodsAndFailures() throws Exception {
		// The entries are a missing class, a proxy whose onCreate throws, Object with none of the
		// methods, and a working Recorder; only Recorder's calls should be recorded.
		addMetaData("jp.co.miririo.NoSuchProxy", "UnityPlayerActivityProxy");
		addMetaData(Thrower.class.getName(), "UnityPlayerActivityProxy");
		addMetaData(Object.class.getName(), "UnityPlayerActivityProxy");
		addMetaData(Recorder.class.getName(), "UnityPlayerActivityProxy");
		Bundle saved = new Bundle();
		saved.putString("k", "saved");
		
		launch().create(saved).start().resume().pause().stop().destroy();
		
		assertEquals(List.of("onCreate saved", "onStart", "onResume", "onPause", "onStop", "onDestroy"), Recorder.calls);
		// Bad entries are expected only to be logged, at warning and error level, without stopping
		// the forwarding to later proxies.
		assertTrue(logged("Miririo-Activity", Log.WARN, null));
		assertTrue(logged("Miririo-Activity", Log.ERROR, null));
	}
	
	@Test
	public void activityResultIsForwardedIntact() throws Exception {
		addMetaData(Recorder.class.getName(), "UnityPlayerActivityProxy");
		Activity activity = launch().setup(new Bundle()).get();
		// Cleared after setup so that only the result callback is left to check.
		Recorder.calls.clear();
		
		Intent request = new Intent("pick");
		activity.startActivityForResult(request, 7);
		
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));
		
		// The -1 here is Activity.RESULT_OK, and "picked" is the action of the result Intent.
		assertEquals(List.of("onActivityResult 7 -1 picked"), Recorder.calls);
	}
}
