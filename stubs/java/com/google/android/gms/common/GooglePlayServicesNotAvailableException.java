// Stand-in for Google Play services' exception of the same name, a closed library not available
// to this build. It exists so GrowMobileTracker's catch clause compiles and so the stand-in
// AdvertisingIdClient can throw it.
package com.google.android.gms.common;

/**
 * Thrown when Play services are missing on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available, error code " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
