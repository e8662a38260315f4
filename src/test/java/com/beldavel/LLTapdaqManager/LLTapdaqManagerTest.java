/*
 * Checks LLTapdaqManager's interstitial flow, its init guard and consent under Robolectric. The
 * callbacks record event names into one list so a test can assert their order, and log checks go
 * through ShadowLog by tag.
 */
package com.beldavel.LLTapdaqManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLTapdaqManagerTest {
    /**
     * Filled in callback order, e.g. "show true" for an event with a flag.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startGame() {
        Robolectric.buildActivity(LLActivity.class).setup();
        LLTapdaqManager.LLTapdaqSetCallbacks(record("show"), record("finish"), record("click"));
    }

    private ILLLibSetCallback record(final String name) {
        return new ILLLibSetCallback() {
            @Override
            public void OnCallback() {
                events.add(name);
            }

            @Override
            public void OnCallback(boolean value) {
                events.add(name + " " + value);
            }
        };
    }

    /**
     * True when any log entry under the tag starts with the prefix.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    /**
     * Showing is posted to the main looper, so idle before taking the latest dialog.
     */
    private static Dialog show() {
        LLTapdaqManager.LLTapdaqShowInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicking the ad's first content child and dismissing it must report show, click and finish
     * in that order; a second successful show proves another ad was loaded.
     */
    @Test
    public void showsTheLoadedInterstitialAndTellsTheGame() {
        LLTapdaqManager.LLTapdaqInit("app", "key", "menu", false, false);
        assertTrue(LLTapdaqManager.LLTapdaqIsInterstitialAvailable());

        Dialog ad = show();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("show true", "click", "finish"), events);

        assertTrue("the next one is preloaded", show().isShowing());
    }

    /**
     * An empty app id or a null client key must stop init before anything is logged.
     */
    @Test
    public void initWithoutAppIdOrClientKeyDoesNothing() {
        LLTapdaqManager.LLTapdaqInit("", "key", "menu", false, false);
        LLTapdaqManager.LLTapdaqInit("app", null, "menu", false, false);

        assertFalse(logged("LLTapdaqManager", "Initialize"));
        assertFalse(logged("Tapdaq", "Initialised"));
    }

    /**
     * The consent value must reach the log under the "Tapdaq" tag.
     */
    @Test
    public void passesTheConsentToTapdaq() {
        LLTapdaqManager.LLTapdaqSetUserConsent(true);

        assertTrue(logged("Tapdaq", "Consent given: true"));
    }
}
