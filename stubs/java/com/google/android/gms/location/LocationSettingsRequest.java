// Stand-in for the Google Play services location API: the request of a location-settings check.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        /** The check looks at the providers only, so the requests are not kept. */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }

    private LocationSettingsRequest() {
    }
}
