/*
 * Stand-in for Google Play services, which cannot run here (no maps renderer, ad, location or
 * Play services APK on this host): only the members this app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        public Builder setGender(int gender) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
