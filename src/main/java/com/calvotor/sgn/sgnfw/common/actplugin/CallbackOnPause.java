/*
 * Implemented by plugins that are told when the activity pauses.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnPause {
	void onPause();
}
