package barcelona.blackout.max;

import barcelona.blackout.adjust.AdjustManager;
import barcelona.blackout.android.BlackoutManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;

/**
 * Given to every MAX ad. Each paid impression is reported to Firebase, to Adjust when it exists,
 * and to the tracking server and the c7 count.
 */
public class RevenueListener implements MaxAdRevenueListener {
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        BlackoutManager.instance.OnMaxAdRevenue(ad);

        if (AdjustManager.instance != null)
            AdjustManager.instance.OnAdImpression(ad);

        // MAX reports USD, the c7 thresholds count micros: 0.0125 USD gives 12500.
        long revenueMicros = Math.round(ad.getRevenue() * 1000000);
        MaxManager.instance.OnAdImpression(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), revenueMicros);
    }
}
