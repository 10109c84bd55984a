/*
 * Implemented by plugins that are told when the activity is destroyed.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnDestroy {
	void onDestroy();
}
