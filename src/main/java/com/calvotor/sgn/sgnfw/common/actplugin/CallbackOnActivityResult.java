/*
 * Implemented by plugins that receive the activity's request code, result code and data.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.content.Intent;

public interface CallbackOnActivityResult {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
