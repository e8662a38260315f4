/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads an interstitial for a placement that the config holds, and shows it as a plain dialog.
 */
public class Tapdaq {
    public static final int ERROR_NO_PLACEMENT = 1;

    private static final Tapdaq instance = new Tapdaq();

    private TapdaqConfig config = new TapdaqConfig();
    private boolean consentGiven;
    private final Set<String> loadedTags = new HashSet<>();

    public static Tapdaq getInstance() {
        return instance;
    }

    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config, TMInitListener listener) {
        this.config = config;
        TLog.debug("Initialised for app " + appId);
        listener.didInitialise();
    }

    /**
     * The stored consent flag is only logged, unlike the Tapdaq SDK, which passes it on to its ad
     * networks.
     */
    public void setConsentGiven(Activity activity, boolean value) {
        consentGiven = value;
        TLog.debug("Consent given: " + consentGiven);
    }

    /**
     * Loading succeeds at once, with no network request, for any configured placement whose
     * creative type list is not empty, unlike the Tapdaq SDK, which fetches the ad from its ad
     * networks and reports didLoad or didFailToLoad later.
     */
    public void loadInterstitial(Activity activity, String tag, TMAdListener listener) {
        for (TapdaqPlacement placement : config.placements) {
            if (placement.tag.equals(tag) && !placement.creativeTypes.isEmpty()) {
                loadedTags.add(tag);
                listener.didLoad();
                return;
            }
        }
        listener.didFailToLoad(new TMAdError(ERROR_NO_PLACEMENT, "No interstitial placement " + tag));
    }

    public boolean isInterstitialReady(Activity activity, String tag) {
        return loadedTags.contains(tag);
    }

    public void showInterstitial(Activity activity, String tag, final TMAdListener listener) {
        if (!loadedTags.remove(tag)) return;
        TextView ad = new TextView(activity);
        ad.setText("Ad: " + tag);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.didClick();
            }
        });
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(ad);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                listener.didDisplay();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.didClose();
            }
        });
        dialog.show();
    }
}
