/*
 * Keeps one MAX interstitial loaded and shows it on request. Construction asks Amazon for a video
 * bid, attaches the result and loads the ad. After each hide or display failure, the stored
 * callback runs and a new load starts; failed loads retry with growing delays. Show runs the
 * callback at once when nothing is ready, and otherwise keeps it for onAdHidden or
 * onAdDisplayFailed.
 */
package barcelona.blackout.max;

import android.os.Handler;

import barcelona.blackout.android.BlackoutManager;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class Interstitial implements MaxAdListener{
    private MaxInterstitialAd interstitialAd;
    String id;
    /**
     * Starts at 1 and is reset to 1 on each successful load; it drives the retry delay in
     * onAdLoadFailed.
     */
    int retryAttempt;
    InterstitialCallback interstitialCallback;

    public Interstitial(String id, String amazonInterstitialId) {
        retryAttempt = 1;
        this.id = id;

        interstitialAd = new MaxInterstitialAd(id, MaxManager.instance.unityActivity);
        interstitialAd.setListener(this);

        interstitialAd.setRevenueListener(MaxManager.instance.revenueListener);

        DTBAdRequest loader = new DTBAdRequest();
        // The Amazon request is made only here; later reloads through LoadAd go straight to MAX.
        loader.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonInterstitialId));

        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(final AdError adError) {
                interstitialAd.setLocalExtraParameter( "amazon_ad_error", adError );
                LoadAd();
            }

            @Override
            public void onSuccess(final DTBAdResponse dtbAdResponse) {
                interstitialAd.setLocalExtraParameter( "amazon_ad_response", dtbAdResponse );
                LoadAd();
            }
        });
    }

    void LoadAd() {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        });
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        retryAttempt = 1;

        // Records which network filled the ad, for BlackoutManager to read.
        BlackoutManager.instance.loadedInterstitialNetwork = maxAd.getNetworkName();
    }

    @Override
    public void onAdDisplayed( final MaxAd maxAd ) {}
    @Override
    public void onAdHidden(final MaxAd maxAd )
    {
        interstitialCallback.onComplete();
        LoadAd();
    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {}

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        retryAttempt++;
        // The delay is 2^min(4, retryAttempt) seconds: the first failure waits 4 s, the next 8 s,
        // and every later one 16 s until a load succeeds.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 4, retryAttempt ) ) );

        new Handler().postDelayed( new Runnable() {
            @Override
            public void run()
            {
                LoadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
    {
        interstitialCallback.onComplete();
        LoadAd();
    }

    boolean Show(InterstitialCallback callback) {

        if (!interstitialAd.isReady())
        {
            callback.onComplete();
            return false;
        }
        else
        {
            interstitialCallback = callback;
            MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Stamped in seconds just before showing, so MaxManager.ShowInterstitial's
                    // capping window counts from this display.
                    MaxManager.instance.lastAdTime = System.currentTimeMillis() / 1000;

                    BlackoutManager.instance.OnInterstitial();

                    interstitialAd.showAd();

                }
            });
        }
        // True means a show was started, not that it finished; the callback reports the end.
        return true;
    }
}
