/*
 * Stand-in for the Tapdaq SDK, an ad service that no package registry serves: only what
 * LLTapdaqManager calls. See README.md.
 */
package com.tapdaq.sdk.common;

public class TMAdError {
    private final int errorCode;
    private final String errorMessage;

    public TMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
