package com.amazon.aps_verve_adapter;

import android.app.Application;
import android.content.Context;

import com.amazon.aps.ads.ApsAd;
import com.amazon.aps.ads.ApsLog;
import com.amazon.aps.ads.listeners.ApsAdListener;
import com.amazon.aps.ads.model.ApsAdFormat;
import com.amazon.aps.bidder.adapter.ApsBidderAdViewAdapter;
import com.amazon.aps.bidder.adapter.ApsBidderAdapter;
import com.amazon.aps.bidder.adapter.ApsBidderInterstitialAdAdapter;
import com.amazon.aps.bidder.adapter.ApsBidderRewardedAdAdapter;
import com.amazon.aps.bidder.listeners.ApsBidderSDKInitializationListener;
import com.amazon.aps.bidder.status.ApsBidderSDKInitializationStatus;
import com.amazon.aps.shared.APSAnalytics;
import com.amazon.aps.shared.ApsMetrics;
import com.amazon.aps.shared.analytics.APSEventSeverity;
import com.amazon.aps.shared.analytics.APSEventType;
import com.amazon.aps.shared.util.APSSharedUtil;
import com.amazon.device.ads.DtbCommonUtils;
import com.amazon.device.ads.DtbDeviceDataRetriever;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd;
import net.pubnative.lite.sdk.models.AdSize;
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd;
import net.pubnative.lite.sdk.views.HyBidAdView;

/**
 * <h1>Mediation Adapter for Verve Bidder</h1>
 * A Java class extending ApsBidderAdapter
 *
 */

public class ApsVerveAdapter extends ApsBidderAdapter implements ApsBidderAdViewAdapter,
        ApsBidderInterstitialAdAdapter, ApsBidderRewardedAdAdapter, ApsVerveAdapterConstant {

    /**
     * Holds the logging tag
     */
    private static final String LOGTAG = ApsVerveAdapter.class.getSimpleName();

    /**
     * Stores the hyBid sdk version
     */
    private static String hyBidSDKVersion;

    /**
     * Stores the bidder params returned by getSignal
     */
    private static ConcurrentHashMap<String, Object> bidderParams = new ConcurrentHashMap<>();

    /**
     * Holds the reference of HyBidAdView object
     */
    private HyBidAdView hyBidAdView;

    /**
     * Holds the reference of HyBidInterstitialAd object
     */
    private HyBidInterstitialAd hyBidInterstitialAd;

    /**
     * Holds the reference of HyBidRewardedAd object
     */
    private HyBidRewardedAd hyBidRewardedAd;

    /**
     * Verve class availability flag
     */
    private final static AtomicBoolean isSDKClassAvailable = new AtomicBoolean();

    /**
     * Verve sdk versions compatibility flag
     */
    private final static AtomicBoolean isSDKVersionValid = new AtomicBoolean();

    /**
     * Check SDK class availability and that the Verve sdk version is supported
     */
    public ApsVerveAdapter() {
        // compareAndSet succeeds whenever a flag is still false, whatever value it stores, so the
        // class check reruns on each construction until its flag turns true; its metric always
        // runs, because the argument is evaluated before the call. The version check runs only
        // when the class flag has just turned true, as it touches the SDK's classes.
        if (isSDKClassAvailable.compareAndSet(false, checkHyBidSDKClassAvailability()) &&
                isSDKClassAvailable.get() &&
                isSDKVersionValid.compareAndSet(false, checkHyBidSDKVersion())) {
            ApsLog.d(LOGTAG, "Verve : SDK is available and version is valid");
        }
    }

    /**
     * Check Verve SDK availability and compatible version
     * @return boolean value if successful or not
     */
    public boolean isHyBidSDKAvailable() {
        return isSDKClassAvailable.get() && isSDKVersionValid.get();
    }

    /**
     * This method will be called by APS SDK to get token which is to be sent
     * to the third party bidding sdks to fetch ad
     * @return Map containing usefulParams returned by the Bidder
     */
    @Override
    public Map<String, Object> getSignal() {

        if(!isHyBidSDKAvailable()) {
            ApsLog.e(LOGTAG, "VERVE SDK not available");
            // bidderParams is static and shared by all instances, so this empty token replaces any
            // token stored earlier.
            bidderParams.put("bidderName", "HyBid");
            bidderParams.put("token", "");
            return new HashMap<>(bidderParams);
        }

        // The token is fetched before the map is copied, so the map returned below carries this
        // call's token, or an empty one when it failed.
        String token = processToken();
        if (!DtbCommonUtils.isNullOrEmpty(token)) {
            bidderParams.put("token", token);
            ApsMetrics.customEvent("VERVE_GET_TOKEN", "SUCCESS", null);
        } else {
            bidderParams.put("token", "");
            ApsMetrics.customEvent("VERVE_GET_TOKEN", "FAILURE", null);
        }

        bidderParams.put("bidderName", "HyBid");
        return new HashMap<>(bidderParams);
    }

    String processToken() {

        // An empty string is returned when the SDK throws, and getSignal counts that as a
        // failure.
        String token = "";
        try {
            token = HyBid.getEncodedCustomRequestSignalData();
            ApsMetrics.customEvent("VERVE_GET_SIGNAL", "SUCCESS", null);
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            ApsMetrics.customEvent("VERVE_GET_SIGNAL", "FAILURE", null);
        }

        return token;
    }

    /**
     * This method will be called to third party SDKs initialization
     * @param context
     * @param initializationListener
     */
    @Override
    public void initialize(Context context, ApsBidderSDKInitializationListener initializationListener) {

        try {
            // HyBid needs an Application, so the application context is cast. If this or the call
            // throws, failure is reported synchronously through the catch below.
            HyBid.initialize("YOUR_HYBID_APP_TOKEN", (Application) context.getApplicationContext(),
                    success -> {
                        if (success) {
                            initializationListener.OnInitializationComplete(
                                    ApsBidderSDKInitializationStatus.SUCCESS, "");
                        } else {
                            initializationListener.OnInitializationComplete(
                                    ApsBidderSDKInitializationStatus.FAILURE, "VERVE SDK initialization failed");
                        }
                    });
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            initializationListener.OnInitializationComplete(
                    ApsBidderSDKInitializationStatus.FAILURE,
                    "VERVE SDK initialization exception: "+ exception.getMessage());
        }
    }

    /**
     * This method is used to provide third party sdk version to APS SDK.
     * @return returns to third party sdk version
     */
    @Override
    public String getBidderSDKVersion() {
        // Null until checkHyBidSDKVersion has run. It is set even when the version turns out to be
        // too old.
        return hyBidSDKVersion;
    }

    /**
     * This method is used to provide adapter version to APS SDK.
     * @return returns the adapter version
     */
    @Override
    public String getAdapterSDKVersion() {
        return "2.0.1";
    }

    /**
     * APS SDK call this method after the ad is closed, so that all the allocated resources of 3P SDK
     * are cleaned properly
     */
    @Override
    public void cleanUp() {
        // Only the banner view is destroyed; the interstitial and rewarded objects are just
        // released.
        if (hyBidAdView != null) {
            hyBidAdView.destroy();
            hyBidAdView = null;
        }

        hyBidInterstitialAd = null;
        hyBidRewardedAd = null;
    }

    /**
     * Load Banner ad
     * @param context
     * @param apsAd
     * @param apsAdListener
     */
    @Override
    public void loadAdView(Context context, ApsAd apsAd, ApsAdListener apsAdListener) {
        if (!validateAndGetCreative(context, apsAd, apsAdListener)) {
            return;
        }
        // validateAndGetCreative has already ensured adm is non-empty.
        String adm = apsAd.getBridgingBidderExtra().optString("adm");

        try {
            AdSize hybidAdSize = convertToHyBidSize(apsAd.getApsAdFormat());
            // A format with no HyBid size fails the load rather than rendering at a default size.
            if(hybidAdSize == null) {
                apsAdListener.onAdFailedToLoad(apsAd);
                return;
            }
            hyBidAdView = new HyBidAdView(context, hybidAdSize);
            // The banner shows as soon as rendering finishes, with no separate show call.
            hyBidAdView.setAutoShowOnLoad(true);
            hyBidAdView.renderAd(adm, new ApsVerveBannerListener(apsAdListener, apsAd));
            // APS keeps only a weak reference, so the view stays alive through the hyBidAdView
            // field until cleanUp.
            apsAd.getAdView().setViewWeakReference(new WeakReference<>(hyBidAdView));
            ApsMetrics.customEvent("VERVE_DISPLAY_LOAD_ADVIEW", "SUCCESS", null);
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            apsAdListener.onAdFailedToLoad(apsAd);
        }
    }

    /**
     * Load Interstitial Ad
     * @param context
     * @param apsAd
     * @param apsAdListener
     */
    @Override
    public void fetchInterstitialAd(Context context, ApsAd apsAd, ApsAdListener apsAdListener) {
        if (!validateAndGetCreative(context, apsAd, apsAdListener)) {
            return;
        }

        try {
            ApsVerveInterstitialListener hybidAdListener = new ApsVerveInterstitialListener(apsAdListener, apsAd);
            hyBidInterstitialAd = new HyBidInterstitialAd(context,
                    "", hybidAdListener);

            String adm = apsAd.getBridgingBidderExtra().optString("adm");
            hyBidInterstitialAd.prepareAd(adm);
            ApsMetrics.customEvent("VERVE_INTERSTITIAL_LOAD_AD", "SUCCESS", null);
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            apsAdListener.onAdFailedToLoad(apsAd);
        }
    }

    /**
     * Show InterstitialAd which is already fetched
     * @param context
     * @param apsAd
     * @param apsAdListener
     */
    @Override
    public void showInterstitialAd(Context context, ApsAd apsAd, ApsAdListener apsAdListener) {
        try {
            // Showing before prepareAd has finished, or after cleanUp, is reported through
            // onAdFailedToLoad.
            if (hyBidInterstitialAd == null || !hyBidInterstitialAd.isReady()) {
                ApsMetrics.customEvent("VERVE_INTERSTITIAL_SHOW_AD", "FAILURE", null);
                apsAdListener.onAdFailedToLoad(apsAd);
                return;
            }

            hyBidInterstitialAd.show();
            ApsMetrics.customEvent("VERVE_INTERSTITIAL_SHOW_AD", "SUCCESS", null);
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            apsAdListener.onAdFailedToLoad(apsAd);
        }
    }

    /**
     * Load Rewarded Ad
     * @param context
     * @param apsAd
     * @param apsAdListener
     */
    @Override
    public void loadRewardedAd(Context context, ApsAd apsAd, ApsAdListener apsAdListener) {
        if(!validateAndGetCreative(context, apsAd, apsAdListener)) {
            return;
        }

        try {
            ApsVerveRewardedListener hybidAdListener = new ApsVerveRewardedListener(
                    apsAdListener, apsAd);
            hyBidRewardedAd = new HyBidRewardedAd(context, "",
                    hybidAdListener);

            String adm = apsAd.getBridgingBidderExtra().optString("adm");
            hyBidRewardedAd.prepareAd(adm);

            ApsMetrics.customEvent("VERVE_REWARDED_LOAD_AD", "SUCCESS", null);
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            apsAdListener.onAdFailedToLoad(apsAd);
        }
    }

    /**
     * Show RewardedAd which is already fetched
     * @param context
     * @param apsAd
     * @param apsAdListener
     */
    @Override
    public void showRewaredAd(Context context, ApsAd apsAd, ApsAdListener apsAdListener) {
        try {
            // Showing before prepareAd has finished, or after cleanUp, is reported through
            // onAdFailedToLoad.
            if (hyBidRewardedAd == null || !hyBidRewardedAd.isReady()) {
                ApsMetrics.customEvent("VERVE_REWARDED_SHOW_AD", "FAILURE", null);
                apsAdListener.onAdFailedToLoad(apsAd);
                return;
            }

            hyBidRewardedAd.show();
            ApsMetrics.customEvent("VERVE_REWARDED_SHOW_AD", "SUCCESS", null);
        } catch (Exception exception) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, exception);
            apsAdListener.onAdFailedToLoad(apsAd);
        }
    }

    /**
     * Validate SDK availability and creative
     *
     * @param context
     * @param apsAd
     * @param apsAdListener
     * @return boolean value if successful or not
     */
    private boolean validateAndGetCreative(Context context, ApsAd apsAd, ApsAdListener apsAdListener) {
        // A missing bidder extra fails silently, while a missing creative below is also logged as
        // an exception.
        if(!isHyBidSDKAvailable() || DtbCommonUtils.isNullOrEmpty(apsAd.getBridgingBidderExtra())) {
            apsAdListener.onAdFailedToLoad(apsAd);
            return false;
        }
        if(DtbCommonUtils.isNullOrEmpty(apsAd.getBridgingBidderExtra().optString("adm"))) {
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, "Verve: Empty creative");
            apsAdListener.onAdFailedToLoad(apsAd);
            return false;
        }
        return true;
    }

    /**
     * Check Verve sdk availability
     * @return boolean value if successful or not
     */
    private boolean checkHyBidSDKClassAvailability() {
        boolean isClassExistInPackage = APSSharedUtil.isClassExistInPackage("net.pubnative.lite.sdk.HyBid");
        ApsMetrics.customEvent("VERVE_SDK_CLASS_CHECK", String.valueOf(isClassExistInPackage), null);
        return isClassExistInPackage;
    }

    /**
     * Check that the Verve sdk version meets the minimum required version
     * @return boolean value if successful or not
     */
    private boolean checkHyBidSDKVersion() {
        try {
            // Stored before validation so getBidderSDKVersion can report whatever version is
            // installed.
            hyBidSDKVersion = HyBid.getHyBidVersion();

            if(DtbCommonUtils.isNullOrEmpty(hyBidSDKVersion)) {
                return false;
            }

            // Versions below 3.7.1 are rejected, as are versions that cannot be parsed, since the
            // parse exception lands in the catch below.
            return compareVersions(hyBidSDKVersion, "3.7.1") >= 0;

        } catch (Exception exception) {
            return false;
        }

    }

    /**
     * Compares dotted versions part by part, numerically. Example: "3.10" vs "3.7.1" gives 10 > 7,
     * so the result is positive. Missing parts count as 0, so "3.7" vs "3.7.1" compares 0 with 1
     * and the result is negative.
     */
    private int compareVersions(String version1, String version2) {
        String[] split1 = version1.split("\\.");
        String[] split2 = version2.split("\\.");

        int length = Math.max(split1.length, split2.length);
        for (int i = 0; i < length; i++) {
            // Non-digits are stripped before parsing, so "1b" reads as 1. A part with no digits
            // becomes empty and parseInt throws.
            int v1 = i < split1.length ? Integer.parseInt(split1[i].replaceAll("[^0-9]", "")) : 0;
            int v2 = i < split2.length ? Integer.parseInt(split2[i].replaceAll("[^0-9]", "")) : 0;
            if (v1 != v2) {
                return Integer.compare(v1, v2);
            }
        }
        return 0;
    }

    private AdSize convertToHyBidSize(ApsAdFormat apsAdFormat) {
        if (apsAdFormat == null) {
            // Logged here because the caller only sees null, the same result as an unsupported
            // format.
            APSAnalytics.logEvent(APSEventSeverity.FATAL, APSEventType.EXCEPTION, "Verve: Null AdFormat passed");
            return null;
        }

        switch (apsAdFormat) {

            case BANNER:
                return AdSize.SIZE_320x50;

            case MREC:
                return AdSize.SIZE_300x250;

            case LEADERBOARD:
                return AdSize.SIZE_728x90;

            case BANNER_SMART:
                // Smart banners take the leaderboard size on tablets and the phone banner size
                // elsewhere.
                if (DtbDeviceDataRetriever.isTablet()) {
                    return AdSize.SIZE_728x90;
                }
                return AdSize.SIZE_320x50;

            default:
                // Formats not listed here, such as interstitial or rewarded, have no banner size,
                // and loadAdView fails the load.
                return null;
        }
    }
}
