/*
 * Loads the activity plugins named in the app manifest's meta-data and fans the activity's
 * lifecycle events out to them. Creating the single instance reads the meta-data, instantiates
 * each listed ActivityPlugin subclass through a constructor taking this hook, and files it into
 * one list per callback interface it declares. The activity is expected to forward its lifecycle
 * calls to the matching methods here, which invoke the registered plugins in the order they were
 * added. Plugins can find one another by class name through getPluginInstanceForClass.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityPluginHook
{
	private static String TAG = "ActivityPlugin";
	
	/**
	 * Held until Destroy; Instance returns null before Create and after Destroy.
	 */
	private static ActivityPluginHook m_instance = null;

	/**
	 * Keyed by the plugin's concrete class; holds only plugins whose construction succeeded.
	 */
	Map<Class, ActivityPlugin> pluginInstanceMap;
	/**
	 * One list per callback interface; a plugin implementing several interfaces appears in several
	 * lists.
	 */
	List<CallbackOnCreate> onCreateList;
	List<CallbackOnStart> onStartList;
	List<CallbackOnRestart> onRestartList;
	List<CallbackOnResume> onResumeList;
	List<CallbackOnPause> onPauseList;
	List<CallbackOnStop> onStopList;
	List<CallbackOnDestroy> onDestroyList;
	List<CallbackOnActivityResult> onActivityResultList;
	List<CallbackOnLowMemory> onLowMemoryList;
	List<CallbackHandleIntent> handleIntentList;

	Activity mActivity;
	
	private ActivityPluginHook(Activity activity)
	{
		// The activity and the lists are set before registerPlugins because plugin constructors
		// run inside it and may call getActivity, and each registration adds to these lists.
		mActivity = activity;

		pluginInstanceMap = new HashMap<Class, ActivityPlugin>();
		onCreateList = new ArrayList<CallbackOnCreate>();
		onStartList = new ArrayList<CallbackOnStart>();
		onRestartList = new ArrayList<CallbackOnRestart>();
		onResumeList = new ArrayList<CallbackOnResume>();
		onPauseList = new ArrayList<CallbackOnPause>();
		onStopList = new ArrayList<CallbackOnStop>();
		onDestroyList = new ArrayList<CallbackOnDestroy>();
		onActivityResultList = new ArrayList<CallbackOnActivityResult>();
		onLowMemoryList = new ArrayList<CallbackOnLowMemory>();
		handleIntentList = new ArrayList<CallbackHandleIntent>();

		registerPlugins();
	}

    /**
     * インスタンスを作成します。
     */
	static public ActivityPluginHook Create(Activity activity) {
		// Only the first call builds the hook; later calls return it and ignore their activity,
		// even if it differs.
		if (null == m_instance) {
			m_instance = new ActivityPluginHook(activity);
		}
		return m_instance;
	}

    /**
     * インスタンスを破棄します。
     */
	static public void Destroy() {
		if (null != m_instance) {
			m_instance.dispose();
		}
		m_instance = null;
	}
	
    /**
     * インスタンスを取得します。
     */
	static public ActivityPluginHook Instance() {
		return m_instance;
	}
	
	/*
	 * インスタンス破棄する際の後始末を記述します
	 */
	private void dispose() {
	}

	private void registerPlugins() {
		
		PackageManager pm = this.mActivity.getPackageManager();
		// A missing package is swallowed, leaving the hook with no plugins.
		try {
			ApplicationInfo info = pm.getApplicationInfo(this.mActivity.getPackageName(), PackageManager.GET_META_DATA);
			if (null != info) {
				Bundle bundle = info.metaData;
				if (null != bundle) {
					Set<String> keys = bundle.keySet();
					// Plugins are registered in the bundle's key-set iteration order.
					for (String key : keys) {
						// Only keys with this prefix name plugins; the value is a fully qualified
						// class name, and blank values are skipped.
						if (key.startsWith("jp.co.calvotor.sgn.common.actplugin.")) {
							String value = bundle.getString(key);
							Log.i(TAG, "["+key+"]=>["+value+"]");
							String pluginClassName = value.trim();
							if (!pluginClassName.isEmpty()) {
								Log.d(TAG, "plugin name=\""+pluginClassName+"\"");
								try {
									Class<?> pluginClass = Class.forName(pluginClassName);
									// Classes outside the ActivityPlugin hierarchy are logged and
									// skipped.
									if (ActivityPlugin.class.isAssignableFrom(pluginClass)) {
										try {
											Log.d(TAG, "Creating instance of class ["+pluginClassName+"]");
											// Each plugin needs a public constructor taking
											// exactly an ActivityPluginHook; without it
											// NoSuchMethodException is printed and the plugin is
											// skipped.
											Constructor<?> ctor = pluginClass.getConstructor(ActivityPluginHook.class);
											Object plugin = ctor.newInstance(this);
											// getInterfaces lists only the interfaces the concrete
											// class declares itself, so callbacks inherited from a
											// superclass or reached through a sub-interface are
											// not registered.
											Class<?>[] interfaces = plugin.getClass().getInterfaces();
											for (Class<?> iface : interfaces) {
												if (iface == CallbackOnCreate.class) {
													addCallbackOnCreate((CallbackOnCreate)plugin);
												} else if (iface == CallbackOnStart.class) {
													addCallbackOnStart((CallbackOnStart)plugin);
												} else if (iface == CallbackOnRestart.class) {
													addCallbackOnRestart((CallbackOnRestart)plugin);
												} else if (iface == CallbackOnResume.class) {
													addCallbackOnResume((CallbackOnResume)plugin);
												} else if (iface == CallbackOnPause.class) {
													addCallbackOnPause((CallbackOnPause)plugin);
												} else if (iface == CallbackOnStop.class) {
													addCallbackOnStop((CallbackOnStop)plugin);
												} else if (iface == CallbackOnDestroy.class) {
													addCallbackOnDestroy((CallbackOnDestroy)plugin);
												} else if (iface == CallbackOnActivityResult.class) {
													addCallbackOnActivityResult((CallbackOnActivityResult)plugin);
												} else if (iface == CallbackOnLowMemory.class) {
													addCallbackOnLowMemory((CallbackOnLowMemory)plugin);
												} else if (iface == CallbackHandleIntent.class) {
													addCallbackHandleIntent((CallbackHandleIntent)plugin);
												}
											}
											// Reached only after the constructor succeeds, so a
											// failed plugin is in neither the map nor any callback
											// list.
											pluginInstanceMap.put(pluginClass, (ActivityPlugin)plugin);
										} catch (InstantiationException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (InvocationTargetException e) {
											e.printStackTrace();
										} catch (NoSuchMethodException e) {
											e.printStackTrace();
										}
									} else {
										Log.e(TAG, "Class ["+pluginClassName+"] is not derived class of ActivityPlugin.");
									}
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	/**
	 * Each add method appends and returns the hook for chaining; duplicates are not checked.
	 */
	private ActivityPluginHook addCallbackHandleIntent(CallbackHandleIntent obj) {
		Log.d(TAG, "addCallbackHandleIntent:"+obj.getClass().getName());
		handleIntentList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnActivityResult(CallbackOnActivityResult obj) {
		Log.d(TAG, "addCallbackOnActivityResult:"+obj.getClass().getName());
		onActivityResultList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnCreate(CallbackOnCreate obj) {
		Log.d(TAG, "addCallbackOnCreate:"+obj.getClass().getName());
		onCreateList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnDestroy(CallbackOnDestroy obj) {
		Log.d(TAG, "addCallbackOnDestroy:"+obj.getClass().getName());
		onDestroyList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnLowMemory(CallbackOnLowMemory obj) {
		Log.d(TAG, "addCallbackOnLowMemory:"+obj.getClass().getName());
		onLowMemoryList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnPause(CallbackOnPause obj) {
		Log.d(TAG, "addCallbackOnPause:"+obj.getClass().getName());
		onPauseList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnRestart(CallbackOnRestart obj) {
		Log.d(TAG, "addCallbackOnRestart:"+obj.getClass().getName());
		onRestartList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnResume(CallbackOnResume obj) {
		Log.d(TAG, "addCallbackOnResume:"+obj.getClass().getName());
		onResumeList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnStart(CallbackOnStart obj) {
		Log.d(TAG, "addCallbackOnStart:"+obj.getClass().getName());
		onStartList.add(obj);
		return this;
	}

	private ActivityPluginHook addCallbackOnStop(CallbackOnStop obj) {
		Log.d(TAG, "addCallbackOnStop:"+obj.getClass().getName());
		onStopList.add(obj);
		return this;
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Returns null when the name cannot be loaded or no plugin of exactly that class was
	 * registered; a superclass name does not match.
	 */
	public ActivityPlugin getPluginInstanceForClass(String name) {
		ActivityPlugin i = null;
		try {
			Class<?> c = Class.forName(name);
			if (pluginInstanceMap.containsKey(c)) {
				i = pluginInstanceMap.get(c);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Every handleIntent plugin receives the same intent object.
	 */
	public void handleIntent(Intent intent) {
		for (CallbackHandleIntent obj : handleIntentList) {
			obj.handleIntent(intent);
		}
	}
	
	/**
	 * Plugins are asked in registration order until one returns true; the result is false if none
	 * claims the request or none is registered.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		for (CallbackOnActivityResult obj : onActivityResultList) {
			result = obj.onActivityResult(requestCode, resultCode, data);
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * Passes the saved state unchanged to each onCreate plugin; the lifecycle methods below
	 * likewise call every plugin in their list in turn.
	 */
	public void onCreate(Bundle savedInstanceState) {
		for (CallbackOnCreate obj : onCreateList) {
			obj.onCreate(savedInstanceState);
		}
	}

	public void onDestroy() {
		for (CallbackOnDestroy obj : onDestroyList) {
			obj.onDestroy();
		}
	}

	public void onLowMemory() {
		for (CallbackOnLowMemory obj : onLowMemoryList) {
			obj.onLowMemory();
		}
	}

	/**
	 * CustomSchemeHandler, for example, registers here and clears its ready flag.
	 */
	public void onPause() {
		for (CallbackOnPause obj : onPauseList) {
			obj.onPause();
		}
	}

	public void onRestart() {
		for (CallbackOnRestart obj : onRestartList) {
			obj.onRestart();
		}
	}

	public void onResume() {
		for (CallbackOnResume obj : onResumeList) {
			obj.onResume();
		}
	}

	public void onStart() {
		for (CallbackOnStart obj : onStartList) {
			obj.onStart();
		}
	}

	public void onStop() {
		for (CallbackOnStop obj : onStopList) {
			obj.onStop();
		}
	}
}
