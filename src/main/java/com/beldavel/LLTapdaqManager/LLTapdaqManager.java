/*
 * Wraps the Tapdaq ad SDK behind static entry points that all forward to one shared instance, for
 * showing interstitial ads in a single placement. LLTapdaqInit configures that placement and
 * starts SDK initialisation. Once the SDK reports it is ready, the first interstitial load begins,
 * and each close starts the next load. Load results update a readiness flag that
 * LLTapdaqIsInterstitialAvailable reads. Display, click and close events are forwarded to the
 * three callbacks given to LLTapdaqSetCallbacks, so those should be set before an ad is shown.
 */
package com.beldavel.LLTapdaqManager;

import android.app.Activity;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TLogLevel;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LLTapdaqManager
{
    private final static String TAG = LLTapdaqManager.class.getSimpleName();

    /**
     * Stays null until initialize runs with a non-empty app id and client key; every load and show
     * uses it.
     */
    private String placementTag;

    private BeldaVelCallbackProxy callbackShow;
    private BeldaVelCallbackProxy callbackFinish;
    private BeldaVelCallbackProxy callbackClick;
    /**
     * Becomes true only after a load whose readiness the SDK confirms, and false after a failed
     * load.
     */
    private boolean isLoadInterstitial;

    private static LLTapdaqManager getInstance() {
        return LLTapdaqManager.Singleton.getInstance();
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, which creates the
     * single manager then.
     */
    private static class Singleton {
        private final static LLTapdaqManager instance = new LLTapdaqManager();

        private static LLTapdaqManager getInstance() {
            return instance;
        }
    }


    /**
     * The three proxies exist from construction, so the listeners can call them even before
     * setCallbacks runs.
     */
    private LLTapdaqManager() {
        LLCustomDebug.logDebug(TAG, "Create LLTapdaqManager");
        callbackShow = new BeldaVelCallbackProxy();
        callbackFinish = new BeldaVelCallbackProxy();
        callbackClick = new BeldaVelCallbackProxy();
    }

    private void initialize(String appId, String clientKey, String placementTag, boolean testMode, boolean restrictLogging) {
        // A missing app id or client key returns silently, leaving the SDK uninitialised and
        // placementTag unset.
        if (appId == null || appId.isEmpty() || clientKey == null || clientKey.isEmpty()) {
            return;
        }
        LLCustomDebug.logDebug(TAG, "Initialize with \n appId: " + appId + "\n placementTag: " + placementTag);
        if (restrictLogging) {
            TLog.setLoggingLevel(TLogLevel.ERROR);
        }
        // For example, null or "" becomes "default", while "level_end" is kept as given.
        this.placementTag = (placementTag == null || placementTag.isEmpty())? "default" : placementTag;
        List<TapdaqPlacement> placements = new ArrayList<>();
        // A single placement accepts both portrait and landscape interstitial creatives under the
        // same tag.
        placements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE), this.placementTag));
        TapdaqConfig config = new TapdaqConfig();
        config.withPlacementTagSupport(placements.toArray(new TapdaqPlacement[placements.size()]));
        // Initialisation completes later, and tmInitListener then starts the first interstitial
        // load.
        Tapdaq.getInstance().initialize(getCurrentActivity(), appId, clientKey, config, tmInitListener);
    }

    private void setConsent(boolean value) {
        LLCustomDebug.logDebug(TAG, "setConsent " + value);
        Tapdaq.getInstance().setConsentGiven(getCurrentActivity(), value);
    }

    private void setCallbacks(ILLLibSetCallback callbackShow, ILLLibSetCallback callbackFinish, ILLLibSetCallback callbackClick) {
        this.callbackFinish.setCallback(callbackFinish, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackShow.setCallback(callbackShow, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        this.callbackClick.setCallback(callbackClick, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    private void showInterstitial() {
        // If the SDK has no ready interstitial, nothing is shown and no callback fires.
        if (Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag)) {
            Tapdaq.getInstance().showInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
        }
    }


    // listeners
    private TMInitListener tmInitListener = new TMInitListener()
    {
        @Override
        public void didInitialise() {
            super.didInitialise();
            LLCustomDebug.logDebug(TAG, "Tapdaq initialized");
            // placementTag is already assigned here, because initialize sets it before starting
            // the SDK.
            Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, tmInterstitialListener);
        }
    };

    private TMAdListener tmInterstitialListener = new TMAdListener()
    {
        @Override
        public void didLoad() {
            LLCustomDebug.logDebug(TAG, "Interstitial loaded");
            // The flag is re-queried from the SDK rather than simply set to true.
            isLoadInterstitial = Tapdaq.getInstance().isInterstitialReady(getCurrentActivity(), placementTag);
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            LLCustomDebug.logDebug(TAG, "Interstitial error load, code " + error.getErrorCode() + ": " + error.getErrorMessage());
            isLoadInterstitial = false;
            // A load failure is reported through the show callback with false, so a caller waiting
            // on a show learns that no ad is coming.
            callbackShow.OnCallback(false);
        }

        @Override
        public void didDisplay() {
            LLCustomDebug.logDebug(TAG, "Interstitial display");
            callbackShow.OnCallback(true);
        }

        @Override
        public void didClick() {
            LLCustomDebug.logDebug(TAG, "Interstitial click");
            callbackClick.OnCallback();
        }

        @Override
        public void didClose() {
            LLCustomDebug.logDebug(TAG, "Interstitial close");
            // The finish callback runs before the next load is requested with this same listener,
            // which keeps the load, show and close cycle going.
            callbackFinish.OnCallback();
            // preload the next interstitial
            Tapdaq.getInstance().loadInterstitial(getCurrentActivity(), placementTag, this);
        }
    };


    // helpers
    private Activity getCurrentActivity() {
        // Every SDK call in this class takes the activity returned here.
        return LLActivity.getSelfInstance();
    }


    // public api
    public static void LLTapdaqInit(String appId, String clientKey, String placementTag, boolean testMode, boolean restrictLogging) {
        getInstance().initialize(appId, clientKey, placementTag, testMode, restrictLogging);
    }

    public static void LLTapdaqSetUserConsent(boolean value) {
        getInstance().setConsent(value);
    }

    public static void LLTapdaqSetCallbacks(ILLLibSetCallback callbackShow, ILLLibSetCallback callbackFinish, ILLLibSetCallback callbackClick) {
        getInstance().setCallbacks(callbackShow, callbackFinish, callbackClick);
    }

    public static boolean LLTapdaqIsInterstitialAvailable() {
        // Returns the cached flag without asking the SDK.
        return getInstance().isLoadInterstitial;
    }

    public static void LLTapdaqShowInterstitial() {
        getInstance().showInterstitial();
    }

}
