// Stand-in for the Sigmob ad SDK (not the real SDK): ad errors with code and message.
package com.sigmob.windad;

public enum WindAdError {

    /** The error every Sigmob load answers while WindAds.noFill is set. */
    ERROR_AD_NOT_FILL(200000, "没有广告填充");

    private final int errorCode;
    private final String message;

    WindAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return errorCode + ":" + message;
    }
}
