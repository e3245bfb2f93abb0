// Stand-in for Amazon Publisher Services (the DTB SDK), which no registry serves here; only what
// the ad classes call. Amazon's bid service cannot be reached from here, so no bid is ever made.
package com.amazon.device.ads;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    /** Answers at once with a failure, so the caller goes on to its MAX load without a bid. */
    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError("Amazon's bid service cannot be reached: no bid for " + sizes.length + " size(s)"));
    }
}
