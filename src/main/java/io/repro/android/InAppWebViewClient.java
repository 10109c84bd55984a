package io.repro.android;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import io.repro.android.message.InAppMessageDialog;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.recommendation.RecommendationParams;
import io.repro.android.message.recommendation.RecommendationTracker;

/**
 * Routes links from an HTML in-app message: "repro" scheme URLs call into the SDK, and any other
 * URL is handed to an external activity.
 */
public class InAppWebViewClient extends WebViewClient {
    private final InAppMessageDialog dialog;
    private final InAppMessage message;
    private final String campaignId;

    // Set to true once CTA(closeDialog or clickCta) button is tapped to make sure action
    // related to CTA is done only once.
    private boolean ctaTapped = false;

    public InAppWebViewClient(
            InAppMessageDialog dialog,
            InAppMessage message,
            String campaignId
    ) {
        this.dialog = dialog;
        this.message = message;
        this.campaignId = campaignId;
    }


    private void trackSilverEgg(JSONObject data) {
        try {
            final String product = data.getString("silverEggProd");
            final String creativeId = data.getString("silverEggCref");
            RecommendationTracker.trackClick(this.message, product, creativeId, this.campaignId);
        } catch (JSONException e) {
            ErrorReporter.report("InAppWebTracker: Could not get silverEggProd or silverEggCref.", e);
        }
    }

    private boolean isReproScheme(Uri uri) {
        return "repro".equals(uri.getScheme());
    }

    private boolean isCloseOrCtaHost(@NonNull final String host) {
        return host.equals("closeDialog")
                || host.equals("clickCta");
    }

    private boolean handleCtaData(JSONObject data) {
        // Tracking happens before the CTA number is checked, so a recommendation click is recorded
        // even when the dialog just closes.
        if (RecommendationParams.hasRecommendation(data)) {
            if (RecommendationParams.isValid(data)) {
                trackSilverEgg(data);
            } else {
                Logger.warn("HTML InApp: Received invalid parameters for Silver Egg recommendation. data="
                        + data.toString());
            }
        }

        // optInt returns -1 when the key is missing or not numeric, which is the "no index" case
        // below.
        final int ctaNumber = data.optInt("ctaNumber", -1);

        if (ctaNumber == -1) {
            // Silver egg cta number has no index specified
            if (!RecommendationParams.hasRecommendation(data)) {
                Logger.warn("HTML InApp: Received invalid CTA number. data="
                        + data.toString());
            }

            // if failed to parse cta or silver egg info, simply close the dialog.
            return dialog.close();
        } else if (ctaNumber != 1 && ctaNumber != 2) {
            Logger.warn("HTML InApp: Received invalid CTA number. data="
                    + data.toString());

            // if failed to parse cta or silver egg info, simply close the dialog.
            return dialog.close();
        }

        Logger.info("HTML InApp: CTA " + ctaNumber + " button tapped.");
        // CTA numbers 1 and 2 map to indexes 0 and 1.
        return dialog.performCta(ctaNumber - 1);
    }

    /**
     * Handle data of called SDK method and call it.
     *
     * @param host  host name of called SDK method
     * @param data  always data that is like key value at JSON style
     */
    void handleHostCall(@Nullable final String host, @Nullable String data) {
        if (host == null) {
            Logger.verbose("InAppWebTracker: Passed host was null.");
            return;
        }

        // Already CTA action has been done
        if (isCloseOrCtaHost(host) && ctaTapped) {
            Logger.verbose("InAppWebTracker: Already tapped html in app button.");
            return;
        }

        try {
            switch (host) {
                case "closeDialog": {
                    Logger.info("HTML InApp: Close button tapped.");
                    ctaTapped = dialog.close();
                    break;
                }
                case "clickCta": {
                    // Malformed data throws JSONException here, which is reported below.
                    ctaTapped = handleCtaData(new JSONObject(data));
                    break;
                }
                default: {
                    Logger.verbose("InAppWebTracker: Passed host name is not supported one, "
                            + "host name: " + host);
                    break;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report("Failed to call SDK method via WebView", e);
            // After a failure the user may tap again.
            ctaTapped = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (this.isReproScheme(url)) {
            this.handleHostCall(url.getHost(), url.getQueryParameter("data"));
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                dialog.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No activity can handle the URL, so fall back to the default handling.
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
        // Returning true stops the WebView from loading the URL itself, both for SDK calls and for
        // URLs opened externally.
        return true;
    }

    /**
     * Pre-API-24 counterpart of the request-based overload. Both must handle URLs the same way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (this.isReproScheme(uri)) {
            this.handleHostCall(uri.getHost(), uri.getQueryParameter("data"));
        } else {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                dialog.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // No activity can handle the URL, so fall back to the default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
        return true;
    }
}
