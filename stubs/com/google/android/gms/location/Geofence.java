// Stand-in for play-services-location's Geofence: a circular region with an id and the transitions
// it reports.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitions;
        private long mDuration;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitions = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mDuration = durationMillis;
            return this;
        }

        public Geofence build() {
            // Unlike the real builder, this one does not refuse an unset expiration: the duration
            // stays 0 and the fence is built already expired.
            if (mRequestId == null || mTransitions == 0 || mRadius <= 0) {
                throw new IllegalArgumentException("Request id, transition types and radius are required");
            }
            return new CircleFence(mRequestId, mLatitude, mLongitude, mRadius, mTransitions, mDuration);
        }
    }
}
