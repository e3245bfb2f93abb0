/*
 * Holds the ad settings and objects shared by the ad formats. Banner and Interstitial reach the
 * activity and the revenue listener through the static instance, so this must be constructed
 * before either of them. Ad creation is started by the MAX initialization callback. Show requests
 * pass through here: interstitials are checked against the capping window, the last ad time is
 * recorded, the banner's requested visibility is kept, and the rewarded result is routed back to
 * the stored callback.
 */
package barcelona.blackout.max;

import android.app.Activity;
import android.content.res.Resources;

import barcelona.blackout.android.BlackoutManager;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads ad settings from app resources, passes on the user's consent, initializes MAX and Amazon,
 * then creates each ad format on a staggered schedule.
 */
public class MaxManager {
    public static MaxManager instance;
    BlackoutManager blackoutManager;

    public Activity unityActivity;
    Resources res;

    public Rewarded rewarded;
    public AppOpen appOpen;
    Interstitial interstitial;
    Banner banner;
    RevenueListener revenueListener;

    String unityGameObject = "AdManager";
    public int adDelayFirstSession= 0;
    Timer timer;
    /**
     * Held from ShowRewarded until the first of OnRewardedClosed or OnRewardedCompleted, which
     * clears it.
     */
    RewardedCallback rewardedCallback;

    boolean show_app_open = false;
    public boolean show_interstitial = true;
    public boolean show_banner = true;

    public String bannerId;
    public String interstitialId;
    public String rewardedId;
    public String appOpenId;

    boolean isFirstLaunch;

    /**
     * Minimum seconds between ads. lastAdTime is the epoch second of the last interstitial shown,
     * or of a rewarded show requested while an ad was loaded.
     */
    public Long capping;
    public Long lastAdTime;
    boolean bannerAlwaysVisible;
    public boolean interstitialOnFirstSession;
    public boolean bannerOnFirstSession;
    public boolean bannerHidden;
    boolean bannerAtTop;

    public MaxManager(BlackoutManager blackoutManager, boolean show_app_open) {
        instance = this;
        this.blackoutManager = blackoutManager;

        unityActivity = blackoutManager.unityActivity;
        res = unityActivity.getResources();

        isFirstLaunch = blackoutManager.isFirstLaunch;

        capping = new Long(GetIntegerFromXML("capping"));
        // Backdated by one capping period so the first check passes at once: with capping 60, now
        // minus lastAdTime is 60, which is not below 60.
        lastAdTime = System.currentTimeMillis() / 1000 - capping;

        bannerAlwaysVisible = GetBooleanFromXML("bannerAlwaysVisible");
        // The banner starts hidden unless the bannerAlwaysVisible resource is true.
        bannerHidden = !bannerAlwaysVisible;

        this.show_app_open = show_app_open;


        bannerAtTop = false;
        // The bannerAtTop bool resource's value, false when the app defines none.
        int bannerAtTopId = res.getIdentifier("bannerAtTop", "bool", unityActivity.getPackageName());
        if(bannerAtTopId > 0)
            bannerAtTop = res.getBoolean(bannerAtTopId);

        // On later launches the three first-session fields keep their false and 0 defaults;
        // InitializeAds does not read them on that path.
        if(isFirstLaunch) {

            interstitialOnFirstSession = GetBooleanFromXML("interstitialOnFirstSession");
            bannerOnFirstSession = GetBooleanFromXML("bannerOnFirstSession");

            adDelayFirstSession = GetIntegerFromXML("adDelayFirstSession");
        }

        bannerId = GetStringFromXML("maxBannerId");
        interstitialId = GetStringFromXML("maxInterstitialId");
        rewardedId = GetStringFromXML("maxRewardedId");
        appOpenId = GetStringFromXML("maxAppOpenId");

        // Consent reaches the networks before MAX starts, and Amazon is set up right after the MAX
        // start call.
        SetGDPR();
        InitializeMax();
        InitializeAmazon();
    }



    /**
     * Passes on the user's consent: granted once the consent dialog is accepted
     * (BlackoutManager.SetUserConsent), refused until then.
     */
    public void SetGDPR() {
        boolean consent = blackoutManager.sharedPreferences.getBoolean("consent", false);
        AppLovinPrivacySettings.setHasUserConsent(consent, unityActivity);

        IronSource.setConsent(consent);

        MetaData metaData = new MetaData(unityActivity);
        metaData.set("gdpr.consent", consent);
        metaData.commit();

        InneractiveAdManager.setGdprConsent(consent);
    }

    void InitializeMax() {
        AppLovinSdk.getInstance(unityActivity).setMediationProvider("max");

        AppLovinSdk.initializeSdk(unityActivity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration appLovinSdkConfiguration) {
                String countryCode = AppLovinSdk.getInstance(unityActivity).getConfiguration().getCountryCode();
                BlackoutManager.instance.SetAppLovinCountryCode(countryCode);

                // Re-reads the stored consent, so MAX gets the value current when initialization
                // ends.
                AppLovinPrivacySettings.setHasUserConsent(blackoutManager.sharedPreferences.getBoolean("consent", false), unityActivity);

                // The Banner and Interstitial constructors attach this listener, so it must exist
                // before InitializeAds creates them.
                revenueListener = new RevenueListener();

                InitializeAds();
            }
        });



    }

    void InitializeAmazon() {
        // Uses the amazonAppId string resource, or an empty id when that resource is missing.
        AdRegistration.getInstance(GetStringFromXML("amazonAppId"), unityActivity);

        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));

    }

    /**
     * Returns an empty string for a missing resource, which the Initiate methods take as a reason
     * to create nothing.
     */
    String GetStringFromXML(String id) {
        int nameResourceID = res.getIdentifier(id, "string", unityActivity.getPackageName());

        if (nameResourceID > 0)
            return res.getString(nameResourceID);

        return "";
    }

    /**
     * There is no missing check here: getIdentifier gives 0 and getInteger then throws
     * Resources.NotFoundException, so capping and, on first launch, adDelayFirstSession must be
     * defined.
     */
    Integer GetIntegerFromXML(String id) {

        int nameResourceID = res.getIdentifier(id, "integer", unityActivity.getPackageName());

        return res.getInteger(nameResourceID);
    }

    /**
     * The same requirement applies to the bool resources read through this method.
     */
    Boolean GetBooleanFromXML(String id) {

        int nameResourceID = res.getIdentifier(id, "bool", unityActivity.getPackageName());

        return res.getBoolean(nameResourceID);
    }


    /**
     * On first launch, rewarded and (if enabled) the banner start now, and the interstitial starts
     * after adDelayFirstSession seconds if enabled. On later launches, the interstitial starts
     * now, the banner at 3 s, rewarded at 6 s and app open at 16 s when show_app_open is set.
     */
    public void InitializeAds() {
        if(isFirstLaunch)
        { // first launch
            timer = new Timer();
            TimerTask interstitialTask = new TimerTask () {
                @Override
                public void run () {
                    // Each task cancels the Timer that ran it and clears the shared field, so each
                    // step of the chain gets a fresh Timer and no finished timer thread is left
                    // behind.
                    if(timer!= null){
                        timer.cancel();
                        timer = null;
                    }

                    if(interstitialOnFirstSession)
                        InitiateInterstitial();
                }
            };

            // adDelayFirstSession is in seconds; for example, 30 schedules the interstitial 30000
            // ms from now.
            timer.schedule(interstitialTask,  adDelayFirstSession * 1000);

            if(bannerOnFirstSession)
                InitiateBanner();

            InitiateRewarded();

        }
        else { // second or later launches
            InitiateInterstitial();

            timer = new Timer();
            TimerTask bannerTask = new TimerTask() {
                @Override
                public void run() {
                    if(timer!= null){
                        timer.cancel();
                        timer = null;
                    }

                    InitiateBanner();

                    timer = new Timer();
                    TimerTask rewardedTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(timer!= null){
                                timer.cancel();
                                timer = null;
                            }
                            InitiateRewarded();

                            if (show_app_open) {
                                timer = new Timer();
                                TimerTask appOpenTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if(timer!= null){
                                            timer.cancel();
                                            timer = null;
                                        }

                                        InitiateAppOpen();
                                    }
                                };

                                // 10 s after rewarded, which is 16 s after InitializeAds.
                                timer.schedule(appOpenTask, 10000);
                            }
                        }
                    };

                    // run once, 3 seconds after the banner
                    timer.schedule(rewardedTask, 3000);
                }
            };

            // run once, 3 seconds from now
            timer.schedule(bannerTask, 3000);
        }
    }

    void InitiateBanner() {
        if (!show_banner)
            return;

        // An empty id leaves banner null; ShowBanner and HideBanner then only update the flag.
        if (!bannerId.isEmpty())
            banner = new Banner(bannerId, bannerAtTop, GetStringFromXML("amazonMAXBannerId"));
    }

    void InitiateRewarded() {
        if (!rewardedId.isEmpty())
            rewarded = new Rewarded(rewardedId, GetStringFromXML("amazonMAXRewardedId"));
    }

    void InitiateInterstitial() {
        if (!show_interstitial)
            return;

        if (!interstitialId.isEmpty())
            interstitial = new Interstitial(interstitialId, GetStringFromXML("amazonMAXVideoInterstitialId"));
    }

    public void ShowInterstitial(InterstitialCallback callback) {
        if (!show_interstitial) {
            callback.onComplete();
            return;
        }

        long currentTime = System.currentTimeMillis() / 1000;
        // Inside the capping window the callback runs at once: with capping 60 and a last ad 45 s
        // ago, 45 < 60, so no ad is shown.
        if (currentTime - lastAdTime < capping) {
            callback.onComplete();
            return;
        }

        // A null interstitial, whether disabled or not yet created by the timer, also completes
        // right away.
        if (interstitial != null)
            interstitial.Show(callback);
        else
            callback.onComplete();
    }

    void InitiateAppOpen() {
        if(!appOpenId.isEmpty()) {
            appOpen = new AppOpen(appOpenId);
        }
    }

    void OnRewardedLoaded() {

    }

    /**
     * Only the first of this method and OnRewardedCompleted reaches the caller, since both clear
     * the callback.
     */
    void OnRewardedClosed() {

        if ( rewardedCallback != null )
        {
            rewardedCallback.onComplete(false);
        }

        rewardedCallback = null;
    }

    void OnRewardedCompleted() {
        if ( rewardedCallback != null )
        {
            rewardedCallback.onComplete(true);
        }

        rewardedCallback = null;
    }

    void OnAdImpression(String network, String adUnitId, String adFormat, Long revenue) {
        // The format and unit id arguments are passed on in swapped order.
        blackoutManager.OnAdImpression(network, adFormat, adUnitId, revenue);
    }

    public void ShowRewarded(RewardedCallback callback) {
        if (rewarded == null) {
            callback.onComplete(false);
            return;
        }

        // Only a show of a loaded ad restarts the interstitial capping window.
        if(rewarded.IsLoaded())
            lastAdTime = System.currentTimeMillis() / 1000;

        rewardedCallback = callback;

        rewarded.Show();
    }

    public void ShowBanner() {
        // Returns early when the banner is already shown, so repeated calls do not post show to
        // the UI thread again.
        if(!bannerHidden)
            return;

        bannerHidden = false;

        if(banner != null)
            banner.show();
    }

    public void HideBanner() {
        if(bannerHidden)
            return;

        // Set before hiding, so a banner that loads afterwards stays hidden in Banner.onAdLoaded.
        bannerHidden = true;

        if(banner != null)
            banner.hide();
    }
}
