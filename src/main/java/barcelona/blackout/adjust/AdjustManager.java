/*
 * Starts the Adjust SDK for the app and forwards tracking calls to it. The constructor reads the
 * app token and two event tokens from string resources, configures Adjust with an attribution
 * callback and a user_id session parameter, and then starts it. It also registers itself with the
 * process lifecycle, so Adjust is told when the whole app moves to the foreground or background.
 * The constructor depends on BlackoutManager.instance already holding its activity and id, and it
 * publishes itself in the static instance for other code to reach.
 */
package barcelona.blackout.adjust;

import android.content.res.Resources;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import barcelona.blackout.android.BlackoutManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.applovin.mediation.MaxAd;

public class AdjustManager implements DefaultLifecycleObserver {
    public static AdjustManager instance;

    String c7token;
    String interCountToken;

    public AdjustManager() {
        instance = this;

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Resources res = BlackoutManager.instance.unityActivity.getResources();
        // getIdentifier returns 0 for a missing name and getString then throws, so the adjust,
        // c7token and interCountToken string resources must all exist.
        String token = res.getString(res.getIdentifier("adjust", "string", BlackoutManager.instance.unityActivity.getPackageName()));
        c7token = res.getString(res.getIdentifier("c7token", "string", BlackoutManager.instance.unityActivity.getPackageName()));
        interCountToken = res.getString(res.getIdentifier("interCountToken", "string", BlackoutManager.instance.unityActivity.getPackageName()));

        AdjustConfig config = new AdjustConfig(BlackoutManager.instance.unityActivity, token, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // Organic installs are not reported to BlackoutManager; the match ignores case, so
                // a network named "Organic" is dropped too.
                if (attribution.network.toLowerCase().contains("organic"))
                    return;

                BlackoutManager.instance.OnAdjustAttribution(attribution.network, attribution.campaign);
            }
        });
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccessResponseData) {

            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailureResponseData) {

            }
        });
        // Added before onCreate so that the blackout_id is attached to the sessions Adjust sends.
        Adjust.addSessionCallbackParameter("user_id", BlackoutManager.instance.blackout_id);
        Adjust.onCreate(config);
        Adjust.onResume();
    }

    public void TrackUniqC7(){
        Adjust.trackEvent(new AdjustEvent(c7token));
    }

    public void TrackInterCount(){
        Adjust.trackEvent(new AdjustEvent(interCountToken));
    }

    public void OnAdImpression(MaxAd ad) {
        // Reports a MAX impression's revenue to Adjust as ad revenue, tagged with the ad's
        // network, unit and placement.
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        adRevenue.setRevenue(ad.getRevenue(), "USD"); // In USD.
        adRevenue.setAdRevenueNetwork(ad.getNetworkName());
        adRevenue.setAdRevenueUnit(ad.getAdUnitId());
        adRevenue.setAdRevenuePlacement(ad.getPlacement());
        Adjust.trackAdRevenue(adRevenue);
    }

    public void OnIAP(double revenue, String currencyCode, String orderId){
        Resources res = BlackoutManager.instance.unityActivity.getResources();
        // The IAP event token is looked up again on every call, so the iaptoken string resource
        // must exist by the first purchase.
        String token = res.getString(res.getIdentifier("iaptoken", "string", BlackoutManager.instance.unityActivity.getPackageName()));

        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.setRevenue(revenue, currencyCode);
        adjustEvent.setOrderId(orderId);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Together with onPause, this keeps Adjust's session state in step with the whole app's
     * foreground state rather than with a single activity's.
     */
    @Override
    public void onResume(LifecycleOwner owner) {
        Adjust.onResume();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Adjust.onPause();
    }
}
