/*
 * Looks up the device advertising ID on a background thread and passes it to a callback.
 * fetchAdvertisingId first checks by name that the identifier client class can be loaded. If it
 * can, the lookup is queued on a single named executor, and the callback runs on that thread. The
 * callback gets the ID, or an empty string when limit-ad-tracking is on or the lookup throws. When
 * an argument is null or the class is absent, the callback is never invoked.
 */
package io.repro.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

final class AdvertisingIdUtil {

    interface Callback {
        void onResult(String advertisingId);
    }

    /**
     * One thread is shared by every call, so concurrent fetches queue up and run one at a time in
     * submission order.
     */
    private static ExecutorService executor =
            AppUtils.newNamedSingleThreadExecutor("io.repro.android.AAIDUtil");

    static void fetchAdvertisingId(final Context context, final Callback callback) {
        if (context == null || callback == null) {
            ErrorReporter.report("context and callback should not be null");
            return;
        }

        if (isAdvertisingIdAvailable()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String advertisingId = "";
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        // With limit-ad-tracking on, advertisingId keeps its initial empty string.
                        if (!adInfo.isLimitAdTrackingEnabled()) {
                            advertisingId = adInfo.getId();
                        } else {
                            Logger.error("AAID is disabled");
                        }
                    } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        Logger.error(e.getLocalizedMessage());
                    } catch (Exception e) {
                        Logger.warn(e.getLocalizedMessage());
                    } catch (NoClassDefFoundError e) {
                        Logger.info("The lib 'play-services-ads' seems to not be linked in. AAID not available. Orig err msg: " +
                                e.getLocalizedMessage());
                    }
                    
                    callback.onResult(advertisingId);
                }
            });
        } else {
            Logger.error("AdvertisingIdClient not found");
        }
    }

    private static boolean isAdvertisingIdAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
