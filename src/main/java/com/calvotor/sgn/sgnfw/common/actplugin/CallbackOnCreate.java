/*
 * Implemented by plugins that are called when the activity is created.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.os.Bundle;

public interface CallbackOnCreate {
	void onCreate(Bundle savedInstanceState);
}
