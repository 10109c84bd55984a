/*
 * A plugin implements this to receive intents passed on by the hook.
 */
package com.calvotor.sgn.sgnfw.common.actplugin;

import android.content.Intent;

public interface CallbackHandleIntent {
	void handleIntent(Intent intent);
}
