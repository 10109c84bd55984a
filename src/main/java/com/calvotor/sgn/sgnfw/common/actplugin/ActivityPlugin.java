package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Base of the plugins that ActivityPluginHook builds from the manifest meta-data. A plugin gets
 * lifecycle calls through the Callback* interfaces that its own class implements.
 */
public abstract class ActivityPlugin {
	protected ActivityPluginHook mHook;

	public ActivityPlugin(ActivityPluginHook hook) {
		mHook = hook;
	}
}
