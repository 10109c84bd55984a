package com.calvotor.sgn.sgnfw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.unityactivity.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityPluginHookTest {
	@Test
	public void startRegistersThePluginsFromTheManifest() {
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		ActivityPluginHook hook = ActivityPluginHook.Instance();
		assertNotNull(hook.getPluginInstanceForClass("com.calvotor.sgn.appmodulekit.pnote.PnoteHandler"));
		assertNotNull(hook.getPluginInstanceForClass("com.calvotor.sgn.sgnfw.common.CustomSchemeHandler"));
		assertNotNull(hook.getPluginInstanceForClass("jp.co.calvotor.sgn.yumiko.YumikoHandler"));
		assertEquals("000000000000", ((com.calvotor.sgn.appmodulekit.pnote.PnoteHandler)
				hook.getPluginInstanceForClass("com.calvotor.sgn.appmodulekit.pnote.PnoteHandler")).getSenderID());
		controller.destroy();
	}
}
