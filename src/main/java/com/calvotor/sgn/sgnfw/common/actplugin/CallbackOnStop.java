/*
 * Implemented by plugins that are told when the activity stops.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnStop {
	void onStop();
}
