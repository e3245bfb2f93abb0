// Stand-in for Amazon Publisher Services (the DTB SDK), which no registry serves here; only what
// the ad classes call. Amazon's bid service cannot be reached from here, so no bid is ever made.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
