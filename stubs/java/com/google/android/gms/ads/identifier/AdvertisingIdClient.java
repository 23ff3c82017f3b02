// Stand-in for Google Play services' advertising-id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient), a closed library not available to
// this build. Play services are absent here, so the lookup always fails the way it does on a
// device without them; GrowMobileTracker then falls back to "unknown".
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Advertising id lookup; always reports that Play services are not available.
 */
public class AdvertisingIdClient {

    /**
     * Advertising id and the user's limit-ad-tracking choice.
     */
    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Always throws GooglePlayServicesNotAvailableException. The other exceptions are declared
     * because the caller handles them.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Play services would return the advertising id; this stub always throws instead.
        throw new GooglePlayServicesNotAvailableException(1);
    }
}
