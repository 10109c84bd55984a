/*
 * Implemented by plugins that are told when the activity starts.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnStart {
	void onStart();
}
