/*
 * Implemented by plugins that are told when the activity resumes.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnResume {
	void onResume();
}
