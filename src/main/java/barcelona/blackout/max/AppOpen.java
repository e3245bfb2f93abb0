package barcelona.blackout.max;

import android.os.Handler;

import barcelona.blackout.android.BlackoutManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;

import java.util.concurrent.TimeUnit;

/**
 * Wraps one MAX app-open ad. It loads at once, loads the next one after each close or display
 * failure, and records every shown ad for BlackoutManager's hour capping.
 */
public class AppOpen implements MaxAdListener {
    private MaxAppOpenAd appOpenAd;
    int retryAttempt;

    public AppOpen(String adUnitId) {
        appOpenAd = new MaxAppOpenAd(adUnitId, MaxManager.instance.unityActivity);
        appOpenAd.setListener(this);
        appOpenAd.setRevenueListener(MaxManager.instance.revenueListener);

        LoadAd();
    }

    void LoadAd() {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appOpenAd.loadAd();
            }
        });
    }

    /**
     * An ad that is not ready is not waited for: a load starts instead, for the next app start.
     */
    public void ShowAdIfReady() {
        MaxManager.instance.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appOpenAd.isReady())
                    appOpenAd.showAd();
                else
                    LoadAd();
            }
        });
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // The same backoff as Rewarded: 2 s, 4 s, 8 s, then capped at 64 s.
        ++retryAttempt;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        BlackoutManager.instance.OnAppOpenShowed();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        LoadAd();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        LoadAd();
    }

    @Override
    public void onAdClicked(MaxAd ad) {}
}
