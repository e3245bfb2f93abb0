/*
 * Keeps two rewarded-ad slots for one ad unit, so one slot can be shown while the other loads. The
 * constructor starts loading the first slot. Each successful load calls LoadRewarded, which fills
 * whichever slot is neither loaded nor loading; each failure schedules a delayed retry that makes
 * the same choice. Show alternates between slots using priorityRewarded and reports a close when
 * neither slot is ready. Closing or failing to display clears the slot's flag and reloads it.
 * Shared state lives on AdManager.instance: its activity, impression counter, banner and event
 * callbacks.
 */
package barcelona.blackout.ads;

import android.os.Handler;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.TimeUnit;

public class Rewarded {
    private RewardedObject rewardedObj1;
    private RewardedObject rewardedObj2;
    /**
     * Value 1 means Show tries slot 1 first, and any other value means slot 2 first. It flips only
     * when the preferred slot is the one shown.
     */
    int priorityRewarded = 1;
    /**
     * Counts consecutive failed loads across both slots and feeds the backoff delay.
     */
    int retryAttempt = 0;
    public Rewarded(String adUnitId) {
        rewardedObj1 = new RewardedObject(adUnitId);
        rewardedObj2 = new RewardedObject(adUnitId);
        // Only slot 1 loads here; slot 2 starts when slot 1's load succeeds and calls
        // LoadRewarded.
        rewardedObj1.Load();
    }

    void OnRewardedFailedToLoad() {
        retryAttempt++;
        // Exponential backoff in whole seconds: attempt 1 waits 2 s, attempt 3 waits 8 s, capped at
        // 64 s from attempt 6. The counter resets to 0 only on a successful load.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // When the retry fires it re-checks both slots instead of reloading the slot that failed,
        // so a slot that began loading in the meantime is skipped.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if (!rewardedObj1.isLoaded && !rewardedObj1.isLoading) {
                            rewardedObj1.Load();
                        } else if (!rewardedObj2.isLoaded && !rewardedObj2.isLoading) {
                            rewardedObj2.Load();
                        }
                    }
                },
                delayMillis);
    }

    /**
     * Starts at most one load per call, preferring slot 1, and does nothing when both slots are
     * loaded or loading.
     */
    void LoadRewarded() {
        if (!rewardedObj1.isLoaded && !rewardedObj1.isLoading) {
            rewardedObj1.Load();
        } else if (!rewardedObj2.isLoaded && !rewardedObj2.isLoading) {
            rewardedObj2.Load();
        }
    }

    /**
     * Returns the ad before loading finishes, because loadAd is only queued on the UI thread. As a
     * result, the slot's ad field is set while isLoading is still true. Paid events report the
     * revenue in micros as a string.
     */
    RewardedAd createAndLoadRewardedAd(final RewardedObject rewardedObj) {
        final RewardedAd rewarded = new RewardedAd(AdManager.instance.unityActivity, rewardedObj.adUnitId);
        rewarded.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue adValue) {
                if (rewarded != null) {
                    if(adValue != null)
                        AdManager.instance.OnAdImpression("rewarded", rewardedObj.adUnitId, rewarded.getResponseInfo(), Long.toString(adValue.getValueMicros()));
                }
            }
        });
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                AdManager.instance.OnRewardedLoaded();
                rewardedObj.isLoading = false;
                rewardedObj.isLoaded = true;
                retryAttempt = 0;
                // Chaining LoadRewarded here is what fills the second slot, so after two successes
                // both slots hold an ad.
                LoadRewarded();
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                // isLoading must be cleared before the retry, or the delayed runnable would skip
                // this slot.
                rewardedObj.isLoading = false;
                OnRewardedFailedToLoad();
            }
        };
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                rewarded.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            }
        });
        return rewarded;
    }

    RewardedAdCallback adCallback(final RewardedObject rewardedObj) {
        RewardedAdCallback adCallback = new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                // Ad opened.
            }

            @Override
            public void onRewardedAdClosed() {
                AdManager.instance.OnRewardedClosed();
                rewardedObj.OnClosed();
                // Repositions the banner after the full-screen ad closes; this is skipped when no
                // banner exists.
                if (AdManager.instance.banner != null) {
                    AdManager.instance.banner.updatePosition();
                }
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                //Give reward to user
                AdManager.instance.OnRewardeCompleted();
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                // Ad failed to display
                AdManager.instance.OnRewardedClosed();
                // A failed display is handled like a close, so the slot is reloaded.
                rewardedObj.OnClosed();
            }
        };
        return adCallback;
    }

    /**
     * Reads the cached flags rather than the SDK's isLoaded, which is what Show checks.
     */
    boolean IsLoaded() {
        boolean loaded = false;
        if (rewardedObj1.isLoaded) {
            loaded = true;
        } else if (rewardedObj2.isLoaded) {
            loaded = true;
        }
        return loaded;
    }

    public void Show() {
        AdManager.instance.unityActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Example: with priority 1 and slot 1 ready, slot 1 shows and priority becomes 2.
                // If only slot 2 is ready, it shows but priority stays 1.
                if (priorityRewarded == 1) {
                    if (rewardedObj1.ad != null && rewardedObj1.ad.isLoaded()) {
                        rewardedObj1.Show();
                        priorityRewarded = 2;
                        rewardedObj1.isLoaded = false;
                    } else if (rewardedObj2.ad != null && rewardedObj2.ad.isLoaded()) {
                        rewardedObj2.Show();
                        rewardedObj2.isLoaded = false;
                    } else {
                        // Neither SDK ad is ready, so both flags are reset to let LoadRewarded
                        // restart them. OnRewardedClosed tells the caller that no ad will appear.
                        rewardedObj1.isLoaded = false;
                        rewardedObj2.isLoaded = false;
                        AdManager.instance.OnRewardedClosed();
                        LoadRewarded();
                    }
                } else {
                    if (rewardedObj2.ad != null && rewardedObj2.ad.isLoaded()) {
                        rewardedObj2.Show();
                        priorityRewarded = 1;
                        rewardedObj2.isLoaded = false;
                    } else if (rewardedObj1.ad != null && rewardedObj1.ad.isLoaded()) {
                        rewardedObj1.Show();
                        rewardedObj1.isLoaded = false;
                    } else {
                        rewardedObj1.isLoaded = false;
                        rewardedObj2.isLoaded = false;
                        AdManager.instance.OnRewardedClosed();
                        LoadRewarded();
                    }
                }
            }
        });
    }

    class RewardedObject {
        public String adUnitId;
        public boolean isLoading;
        public boolean isLoaded;
        RewardedAdCallback adCallback;
        public RewardedAd ad;

        public RewardedObject(String unitId) {
            adUnitId = unitId;
            adCallback = adCallback(this);
        }

        public void Load() {
            // Blocks a second request while one is pending or while a loaded ad is still unused.
            if (!isLoading && !isLoaded) {
                isLoading = true;
                ad = createAndLoadRewardedAd(this);
            }
        }

        public void Show() {
            // The counter increments before show, so it also counts attempts that later fail to
            // display.
            AdManager.instance.rewardedImpression++;
            ad.show(AdManager.instance.unityActivity, adCallback);
        }

        public void OnClosed() {
            // Clearing isLoaded first is required, because Load ignores a slot still marked
            // loaded.
            isLoaded = false;
            Load();
        }
    }
}
