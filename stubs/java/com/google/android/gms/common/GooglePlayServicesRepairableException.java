// Stand-in for Google Play services' exception of the same name, a closed library not available
// to this build. It exists so GrowMobileTracker's catch clause compiles; nothing here throws it.
package com.google.android.gms.common;

/**
 * Thrown when Play services are present but need a user action (update, enable) to work.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;

    /**
     * Unlike Play services, carries no repair Intent.
     */
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
