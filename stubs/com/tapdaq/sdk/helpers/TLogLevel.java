/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk.helpers;

public enum TLogLevel {
    DEBUG,
    ERROR
}
