/*
 * Provides a Unity player activity that forwards its lifecycle callbacks to static methods of
 * classes named in manifest meta-data. initActivityProxy runs in onCreate and collects each class
 * whose meta-data value is "UnityPlayerActivityProxy", using the meta-data key as the class name.
 * Each override then looks up, by reflection, a public method with the callback's name that takes
 * the Activity plus the callback's arguments, and invokes it with a null receiver. A class without
 * that method is skipped silently. Other failures are logged, so one proxy cannot stop the rest.
 */
package jp.co.miririo.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MiririoUnityPlayerActivity extends UnityPlayerActivity {
	
	private static final String TAG = "Miririo-Activity";
	
	/**
	 * Filled only by initActivityProxy, in the order the meta-data key set yields; it stays empty
	 * until onCreate has run.
	 */
	private List<Class<?>> activityProxyClassList = new ArrayList<Class<?>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		// Every later callback uses the list built here; classes are loaded once per activity
		// instance.
		initActivityProxy();
		
		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonCreateを呼び出す。
			try {
				// getMethod sees only public methods, and with a null receiver the method must be
				// static. An instance method makes invoke throw, which is caught and logged below.
				// AppsFlyerActivity.onCreate(Activity, Bundle) is one match.
				Method method = clazz.getMethod("onCreate", Activity.class, Bundle.class);
				method.invoke(null, this, savedInstanceState);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				// Exceptions thrown inside a proxy arrive wrapped in InvocationTargetException and
				// are logged here, then the loop goes on.
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Proxies run after super.onDestroy, so they see the activity after the Unity player's own
		// teardown.
		super.onDestroy();
		
		Log.d(TAG, "onDestroy");

		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonDestroyを呼び出す。
			try {
				Method method = clazz.getMethod("onDestroy", Activity.class);
				method.invoke(null, this);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.d(TAG, "onPause");
		
		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonPauseを呼び出す。
			try {
				Method method = clazz.getMethod("onPause", Activity.class);
				method.invoke(null, this);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.d(TAG, "onResume");
		
		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonResumeを呼び出す。
			try {
				Method method = clazz.getMethod("onResume", Activity.class);
				method.invoke(null, this);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		Log.d(TAG, "onStart");
	
		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonStartを呼び出す。
			try {
				// The lookup uses only Activity as the parameter, so a proxy's onStart taking any
				// other signature is skipped as missing.
				Method method = clazz.getMethod("onStart", Activity.class);
				method.invoke(null, this);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		Log.d(TAG, "onStop");
		
		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonStopを呼び出す。
			try {
				Method method = clazz.getMethod("onStop", Activity.class);
				method.invoke(null, this);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Unlike the other overrides, super.onActivityResult is not called; only proxies receive
		// the result.
		Log.d(TAG, "onActivityResult");
		
		for (Class<?> clazz : activityProxyClassList)
		{
			// 各クラスのonActivityResultを呼び出す。
			try {
				Method method = clazz.getMethod("onActivityResult", Activity.class, int.class, int.class, Intent.class);
				// The int codes are boxed for invoke and unboxed to match the int.class
				// parameters.
				method.invoke(null, this, requestCode, resultCode, data);
			}
			// 存在しない場合は何もしない。
			catch (NoSuchMethodException e) {
			}
			// それ以外の例外はログに表示
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	private void initActivityProxy()
	{
		try {
			// metaDataから UnityPlayerActivityProxyが割り当てられているクラスを読み込む。
	    	ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	    	
	    	Set<String> keySet = applicationInfo.metaData.keySet();
	    	
	    	for (String key : keySet)
	    	{
	    		Object value = applicationInfo.metaData.get(key);
	    		if (value instanceof String)
				{
					// Example: the key "jp.co.miririo.appsflyer.AppsFlyerActivity" with this value
					// loads that class. Non-string values such as integers or booleans are
					// skipped.
					if (((String)value).equals("UnityPlayerActivityProxy"))
					{
						try {
							// クラスが存在したら、リストにロードする。
							Class<?> cls = Class.forName(key);
							activityProxyClassList.add(cls);
						} catch (ClassNotFoundException e) {
							// A missing class is logged and skipped; the other keys still load.
							Log.w(TAG, e.getMessage(), e);
						}
					}
				}
	    	}
	    	
		}
		catch (PackageManager.NameNotFoundException e) {
			// If the package info cannot be read, the list stays empty and every override only
			// does its own work and logs.
			Log.w(TAG, e.getMessage(), e);
		}
	}
}
