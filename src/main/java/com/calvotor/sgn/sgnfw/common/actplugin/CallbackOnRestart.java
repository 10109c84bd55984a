/*
 * Implemented by plugins that are told when the stopped activity restarts.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnRestart {
	void onRestart();
}
