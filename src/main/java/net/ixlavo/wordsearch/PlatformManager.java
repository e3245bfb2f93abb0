/*
 * Wraps the ad stack for the game activity. The constructor configures the AppLovin SDK, creates a
 * BlackoutManager and starts polling for a loaded rewarded ad. The instance methods show
 * interstitials, rewarded ads and banners and report results through Listener. Every completed
 * rewarded ad restarts the polling, so each newly loaded ad is reported once. The static helpers
 * keep an ads-enabled flag in the "platform" preferences and open the mediation debugger, and
 * onDestroy stops the polling.
 */
package net.ixlavo.wordsearch;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import barcelona.blackout.android.BlackoutManager;
import barcelona.blackout.max.InterstitialCallback;
import barcelona.blackout.max.RewardedCallback;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Arrays;

public class PlatformManager {
  private static final String TAG = "Game/BlackoutPlatform";
  private static final String SETTINGS = "platform";
  private static final String AD_ENABLED_SETTING = "adEnabled";
  private final Activity mActivity;
  private final Listener mListener;

  /**
   * Created in the constructor; every ad call in this class goes through it.
   */
  BlackoutManager mBlackoutManager;
  Handler mCheckRewardedAvailability;
  Runnable mCheckRewardedAvailabilityRunner;

  public interface Listener {
    void onInterstitialAdCompleted();

    void onRewardedAdLoaded();

    void onRewardedAdCompleted(boolean success);
  }

  public PlatformManager(Activity activity, Listener listener) {
    mActivity = activity;
    mListener = listener;

    Log.v(TAG, "Blackout PlatformManager initialized");

    // Add APPLOVIN test devices here
    AppLovinSdkSettings settings = new AppLovinSdkSettings(activity);
    settings.setTestDeviceAdvertisingIds(
        Arrays.asList(
            "00000000-0000-0000-0000-000000000001",
            "00000000-0000-0000-0000-000000000002",
            "00000000-0000-0000-0000-000000000003"));
    AppLovinSdk.getInstance(settings, activity);

    mBlackoutManager = new BlackoutManager(activity);

    // Poll until a rewarded ad is available, then notify the listener
    mCheckRewardedAvailability = new Handler();
    // Each run checks availability. When an ad is ready it notifies the listener once and stops;
    // otherwise it re-posts itself after 5 s. It runs on the looper of the thread that built this
    // object, since Handler() binds to that thread.
    mCheckRewardedAvailabilityRunner =
        new Runnable() {
          @Override
          public void run() {
            Log.v(TAG, "Check onRewardedAdCompleted");
            if (mBlackoutManager.IsRewardedAvailable()) {
              Log.v(TAG, "Check onRewardedAdCompleted success");
              mListener.onRewardedAdLoaded();
            } else {
              mCheckRewardedAvailability.postDelayed(this, 5_000);
            }
          }
        };
    // The first check comes 15 s after construction, and later checks follow every 5 s until an ad
    // is available.
    mCheckRewardedAvailability.postDelayed(mCheckRewardedAvailabilityRunner, 15_000);
  }

  /**
   * The adaptive banner height comes back in dp and is converted using the screen density, so 50
   * dp at density 3.0 gives 150 px.
   */
  public int getMaxBannerHeightInPx() {
    int maxBannerHeight = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
    return AppLovinSdkUtils.dpToPx(mActivity, maxBannerHeight);
  }

  /**
   * Removes only a pending availability check, so no further poll or onRewardedAdLoaded comes from
   * this object.
   */
  public void onDestroy() {
    mCheckRewardedAvailability.removeCallbacks(mCheckRewardedAvailabilityRunner);
  }

  public void notifyTransitionForInterstitial() {
    mBlackoutManager.ShowInterstitial(
        new InterstitialCallback() {
          @Override
          public void onComplete() {
            // Interstitial completion goes straight to the listener on the callback's thread,
            // unlike the rewarded result below.
            mListener.onInterstitialAdCompleted();
          }
        });
  }

  public void showRewardedAd() {
    mBlackoutManager.ShowRewarded(
        new RewardedCallback() {
          @Override
          public void onComplete(boolean success) {
            // Listener receives the rewarded result on the UI thread, whatever thread invoked
            // onComplete.
            mActivity.runOnUiThread(
                () -> {
                  mListener.onRewardedAdCompleted(success);
                });

            // Restarts availability polling 1 s after every rewarded ad, so the next loaded ad is
            // reported again. A check still pending is dropped, so only one polling loop runs.
            mCheckRewardedAvailability.removeCallbacks(mCheckRewardedAvailabilityRunner);
            mCheckRewardedAvailability.postDelayed(mCheckRewardedAvailabilityRunner, 1000);
          }
        });
  }

  /**
   * true shows the banner and false hides it; the stored ads setting is not changed here.
   */
  public void setAdEnabled(boolean isAdEnabled) {
    if (isAdEnabled) {
      mBlackoutManager.ShowBanner();
    } else {
      mBlackoutManager.HideBanner();
    }
  }

  public void onConsentAccepted() {
    mBlackoutManager.SetUserConsent();
  }

  public static void onAppCreation(Application application) {}

  public static void showMediationDebugger(Activity activity) {
    AppLovinSdk.getInstance(activity).showMediationDebugger();
  }

  /**
   * apply() writes to disk asynchronously, but a read in the same process right afterwards already
   * sees the new value.
   */
  public static void setAdEnabledSettings(Context context, boolean isAdEnabled) {
    context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(AD_ENABLED_SETTING, isAdEnabled)
        .apply();
  }

  /**
   * Defaults to true, so ads stay on until false has been stored.
   */
  public static boolean getAdEnabledSettings(Context context) {
    return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
        .getBoolean(AD_ENABLED_SETTING, true);
  }
}
