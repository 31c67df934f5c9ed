// Stand-in for the ads SDK's AdSize. A plain stand-in for this build.
package com.google.android.gms.ads;

/**
 * Size of a banner. Only the smart banner is offered.
 */
public final class AdSize {

    /** A banner as wide as the screen. */
    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
