// Stand-in for the ads SDK's AdRequest. A plain stand-in for this build: it carries nothing.
package com.google.android.gms.ads;

/**
 * A request for an ad, made through its Builder.
 */
public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds an empty request.
     */
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
