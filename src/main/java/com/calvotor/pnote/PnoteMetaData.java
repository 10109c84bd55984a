/*
 * Reads the launch activity class name and the small icon resource id from the app's manifest
 * meta-data, once, when constructed.
 */
package com.calvotor.pnote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * PnoteのAndroidManifestから取れる情報
 */
class PnoteMetaData {
    final String	launchActivityClassName;	/*!< 起動するアクティビティクラス */
    final int smallIconId;

    PnoteMetaData(Context context) {
        String activityName = null;
        int smallIcon = 0;

        ApplicationInfo application = null;
        try {
            application = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            activityName = application.metaData.getString("com.calvotor.pnote.launch_activity");
            smallIcon = application.metaData.getInt("com.calvotor.pnote.small_icon", 0);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(PnoteUtil.TAG, "cannot find pnote meta data");
        }
        // When the package lookup fails, the name stays null and the icon stays 0.
        // generateNotification treats a null name as a reason to post nothing, and an icon of 0 as
        // a cue to use the app_icon drawable.
        launchActivityClassName = activityName;
        smallIconId = smallIcon;
    }
}
