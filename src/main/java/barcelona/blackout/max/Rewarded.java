/*
 * Loads and shows one rewarded ad through AppLovin MAX. Before the first load it requests an
 * Amazon video bid and attaches the bid response or error to the ad as a local extra parameter.
 * Load success, the reward, and a close or display failure are each reported to
 * MaxManager.instance. Every close, display failure or failed show queues the next load at once,
 * and failed loads retry after growing delays. isLoading keeps loads from overlapping, and
 * retryAttempt counts consecutive failures until a load succeeds.
 */
package barcelona.blackout.max;

import android.os.Handler;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class Rewarded implements MaxRewardedAdListener
{
    MaxRewardedAd rewardedAd;
    /**
     * Set when a load is queued and cleared only by onAdLoaded or onAdLoadFailed; LoadAd returns
     * early while it is true.
     */
    boolean isLoading;
    int retryAttempt;

    public Rewarded(String adId, String bidId)
    {
        rewardedAd = MaxRewardedAd.getInstance(adId, MaxManager.instance.unityActivity);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(MaxManager.instance.revenueListener);

        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, bidId));
        // Both outcomes end in LoadAd, so the MAX load happens whether or not a bid was obtained.
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                rewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                LoadAd();
            }

            @Override
            public void onFailure(AdError adError) {
                rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                LoadAd();
            }
        });
    }

    void LoadAd()
    {
        if(isLoading)
            return;

        isLoading = true;
        // isLoading is set before the load is posted to the UI thread, so a second call made
        // before the post runs is dropped.
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedAd.loadAd();
            }
        });
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {

    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        retryAttempt = 0;
        isLoading = false;
        MaxManager.instance.OnRewardedLoaded();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        isLoading = false;

        // Exponential backoff, capped at 2^6 seconds
        ++retryAttempt;
        // The delay is 2, 4, 8, 16, 32 and 64 seconds for attempts 1 to 6; attempt 7 or later
        // still waits 64 seconds, since min(6, 7) is 6.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // A no-argument Handler runs the retry on the looper of the thread delivering this
        // callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        MaxManager.instance.OnRewardedClosed();
        LoadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        MaxManager.instance.OnRewardedClosed();
        LoadAd();
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        MaxManager.instance.OnRewardedCompleted();
    }

    public boolean IsLoaded()
    {
        // Reports whether an ad is ready to show, not whether a load is in progress.
        return rewardedAd.isReady();
    }

    public void Show()
    {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When no ad is ready, closed is reported so the caller is not left waiting for a
                // close that never comes, and a new load is started.
                if(rewardedAd.isReady()) {
                    rewardedAd.showAd();
                } else {
                    MaxManager.instance.OnRewardedClosed();
                    LoadAd();
                }
            }
        });
    }
}
