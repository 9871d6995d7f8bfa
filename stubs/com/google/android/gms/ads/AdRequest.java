// Stand-in for the ad service's request (not the real SDK): the stand-in banner needs nothing from it.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        /**
         * Ignores the device id, unlike the real builder, which records it as a test device.
         */
        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
