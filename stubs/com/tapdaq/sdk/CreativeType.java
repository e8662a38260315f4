/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk;

public enum CreativeType {
    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE
}
