/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

public class TMAdListener {
    public void didLoad() {
    }

    public void didFailToLoad(TMAdError error) {
    }

    public void didDisplay() {
    }

    public void didClick() {
    }

    public void didClose() {
    }
}
