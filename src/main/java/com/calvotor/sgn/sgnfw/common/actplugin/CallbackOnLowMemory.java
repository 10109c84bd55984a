/*
 * Implemented by plugins that are told when the system reports low memory.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

public interface CallbackOnLowMemory {
	void onLowMemory();
}
