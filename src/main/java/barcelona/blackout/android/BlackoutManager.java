/*
 * Connects a game activity to Firebase, Crashlytics, Facebook, Adjust, AppLovin MAX and a tracking
 * server reached over Volley GET requests. The constructor registers a static instance, counts the
 * session in the "blackout" SharedPreferences and initializes Facebook. On a background thread it
 * reads the advertising ID, then either reports a new session for a cached id or asks the server
 * for one, and starts Remote Config. Remote Config completion builds the MaxManager and may create
 * the AdjustManager. Ad revenue flows through OnAdImpression into RegisterRevenue, which turns
 * accumulated revenue into c7count events, while fields, preferences, one retry Timer and one
 * retryCount are shared across the server callbacks.
 */
package barcelona.blackout.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import barcelona.blackout.adjust.AdjustManager;
import barcelona.blackout.max.InterstitialCallback;
import barcelona.blackout.max.MaxManager;
import barcelona.blackout.max.RewardedCallback;

import com.adjust.sdk.Adjust;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.applovin.mediation.MaxAd;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observes the process lifecycle, not a single activity, so foreground and background transitions
 * of the whole app are forwarded to Adjust.
 */
public class BlackoutManager implements DefaultLifecycleObserver {
    /**
     * Assigned by the constructor, so it refers to the most recently constructed manager.
     */
    public static BlackoutManager instance;
    public Activity unityActivity;
    public FirebaseAnalytics mFirebaseAnalytics;
    FirebaseCrashlytics crashlytics;

    AppEventsLogger facebookLogger;
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    public String unityGameObject = "BlackoutManager";

    /**
     * Country codes from two sources: the ad SDK and the tracking server. Empty means not yet
     * known, and RegisterRevenue counts nothing until both are set. When they differ, the c7
     * threshold comes from the bundled asset instead of the server.
     */
    String applovinCountryCode = "";
    String serverCountryCode = "";

    /**
     * Package name. The third dot-separated segment, lowercased, becomes game, which every server
     * URL carries.
     */
    String bundle;
    public String game;
    public String appVersion;
    /**
     * Filled on the background thread in the constructor. Set to empty and true when Play services
     * cannot supply the ID.
     */
    String idfa;
    boolean isLAT;
    /**
     * Already URL-encoded by BuildUserAgent, so it can be appended to query strings directly.
     */
    String userAgent;
    public String osVersion;

    public SharedPreferences sharedPreferences;
    /**
     * Server-issued user id, cached in preferences under "id". It stays empty until a newuser
     * response provides one.
     */
    public String blackout_id;
    /**
     * One-based session count, incremented and persisted by SetSession on each construction.
     */
    public int session;

    /**
     * Shared by the retry paths of GetBlackoutId and SendNewSession. CancelTimer nulls it on any
     * success, and the error handlers recreate it lazily.
     */
    Timer timer;
    /**
     * Incremented by each failed newuser or newsession request, and shared by both. Once it
     * exceeds maxRetry, no further retry is scheduled.
     */
    int retryCount = 0;
    int maxRetry = 20;

    public MaxManager maxManager;
    /**
     * Written outside this class and copied into a Crashlytics key each time an interstitial is
     * requested.
     */
    public String loadedInterstitialNetwork = "";

    /**
     * Whole days since install. SetSession divides milliseconds as longs before the value reaches
     * this float, so 3.9 days becomes 3.
     */
    float days_since_install = 0;
    public boolean isFirstLaunch;

    /**
     * Start time in milliseconds of the previous session, read by SetSession before it overwrites
     * the stored value.
     */
    long last_session_t = 0;
    /**
     * Defaults for the app-open gates in ShowAppOpenAds. ShouldLoadAppOpen replaces them from
     * Remote Config only when all app-open keys are present.
     */
    long appopen_hours_capping = 24;
    long appopen_minutes_last_session = 15;
    /**
     * Set when Adjust is enabled before a user id exists. It is consumed, and cleared, by the
     * newuser response or by the third failed newuser request.
     */
    boolean shouldInitializeAdjust = false;

    // C7
    long revenue = 0;
    /**
     * Revenue step that produces one c7 event. Zero disables the conversion in RegisterRevenue,
     * though revenue still accumulates and is persisted.
     */
    int c7threshold = 0;
    int c7count = 0;
    /**
     * Exact c7count at which the one-time Adjust event fires. With the default 0 it never matches,
     * because c7count is incremented before the comparison.
     */
    int uniqC7countTrigger = 0;

    // Inter
    int interThreshold = 0;
    /**
     * Interstitials shown so far, persisted under "interCount" and compared with interThreshold in
     * OnInterstitial. A threshold of 0 disables that check.
     */
    int interCount = 0;
    /**
     * Maximum days since install for the one-time interstitial event to be tracked. Remote Config
     * can override it.
     */
    int interDayLimit = 7;
    public static String mainActivity = "com.google.firebase.MessagingUnityPlayerActivity";

    public RequestQueue queue;
    /**
     * Both policies use a 10-second timeout and a backoff multiplier of 1. The default policy
     * gives Volley no retries, because newuser and newsession retry through the Timer instead. Ad
     * impressions get two Volley retries.
     */
    public DefaultRetryPolicy defaultRetryPolicy;
    public DefaultRetryPolicy adImpressionRetryPolicy;

    String endPoint = "https://track.example/";

    /**
     * The order of steps matters. BuildUserAgent sets appVersion and osVersion, which later URLs
     * use. SetSession needs crashlytics and sharedPreferences, which are assigned first. The
     * observer is registered last, after all fields exist.
     */
    public BlackoutManager(Activity unityActivity) {
        this.unityActivity = unityActivity;
        BlackoutManager.instance = this;

        this.queue = VolleyManager.getInstance(unityActivity).getRequestQueue();
        defaultRetryPolicy = new DefaultRetryPolicy(10000, 0, 1f);
        adImpressionRetryPolicy = new DefaultRetryPolicy(10000, 2, 1f);

        this.sharedPreferences = this.unityActivity.getSharedPreferences("blackout", 0);
        bundle = this.unityActivity.getPackageName();
        // Needs a package name with at least three segments: "a.b.MyGame" yields "mygame". With
        // fewer segments the indexing throws ArrayIndexOutOfBoundsException.
        this.game = bundle.split("\\.")[2].toLowerCase();

        this.BuildUserAgent(bundle);
        this.timer = new Timer();
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.unityActivity);
        this.crashlytics = FirebaseCrashlytics.getInstance();

        this.SetSession();
        this.InitializeFacebook();

        final Activity activity = this.unityActivity;
        // Reading the advertising ID blocks, so it runs off the calling thread. The id request and
        // Remote Config start only after it, so idfa and isLAT are already set when URLs are
        // built.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    idfa = adInfo != null ? adInfo.getId() : "";
                    isLAT = adInfo.isLimitAdTrackingEnabled();
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    idfa = "";
                    isLAT = true;
                }
                // Also loads revenue, the c7 counters, the server country and interCount from
                // preferences before any request can update them.
                boolean hasCachedId = GetCachedId();

                // A cached id means a returning user, so only the session is reported. Otherwise a
                // new id is requested, and isFirstLaunch later triggers the blackout_first_open
                // event.
                if (hasCachedId) {
                    isFirstLaunch = false;
                    SendNewSession();
                    mFirebaseAnalytics.setUserId(blackout_id);
                } else {
                    isFirstLaunch = true;
                    GetBlackoutId();
                }

                // Runs without waiting for the server reply, so InitializeAdjust can still see an
                // empty blackout_id and defer Adjust through shouldInitializeAdjust.
                InitializeRemoteConfig();
            }
        });

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Adjust receives lifecycle events only once an AdjustManager has been created by the
        // id-dependent path.
        if (AdjustManager.instance != null) {
            Adjust.onResume();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        if (AdjustManager.instance != null) {
            Adjust.onPause();
        }
    }

    /**
     * In Remote Config an empty string means the key has no value. Adjust therefore starts only
     * when "adjust_on" is present and true. It also reads the c7 trigger, so uniqC7countTrigger
     * stays 0 when Adjust is off.
     */
    void InitializeAdjust() {
        if (mFirebaseRemoteConfig.getString("adjust_on").isEmpty()) {
            return;
        }

        boolean adjust_on = mFirebaseRemoteConfig.getBoolean("adjust_on");
        if (!adjust_on) {
            return;
        }

        if (!mFirebaseRemoteConfig.getString("c7_trigger").isEmpty()) {
            uniqC7countTrigger = (int) mFirebaseRemoteConfig.getLong("c7_trigger");
        }

        // Adjust is created only once an id exists. Otherwise creation waits for the newuser
        // response, or for its third failure.
        if (blackout_id == null || blackout_id.isEmpty()) {
            shouldInitializeAdjust = true;
        } else {
            new AdjustManager();
        }
    }

    /**
     * Maps an attribution source to a channel name and trims the campaign. For example, source
     * "Facebook Installs" with campaign "Summer (123)" stores the user property facebookads =
     * "Summer". A Vungle campaign "camp_a_b" becomes "camp". The checks run in order, so a source
     * containing both "unity" and "google" counts as unityads.
     */
    public void OnAdjustAttribution(String source, String campaign) {
        boolean shouldTrack = true;
        String appad_channel = "";
        String source_lower = source.toLowerCase();
        if (source_lower.contains("unity")) {
            appad_channel = "unityads";
        } else if (source_lower.contains("google")) {
            campaign = campaign.split(" \\(")[0];
            appad_channel = "adwords";
            // Google and unmatched sources are not stored as user properties, even though Google
            // campaigns are trimmed.
            shouldTrack = false;
        } else if (source_lower.contains("vungle")) {
            campaign = campaign.split("_")[0];
            appad_channel = "vungle";
        } else if (source_lower.contains("facebook")) {
            campaign = campaign.split(" \\(")[0];
            appad_channel = "facebookads";
        } else if (source_lower.contains("applovin")) {
            campaign = campaign.split(" \\(")[0];
            appad_channel = "applovin";
        } else if (source_lower.contains("ironsource")) {
            campaign = campaign.split(" \\(")[0];
            appad_channel = "ironsource";
        } else {
            shouldTrack = false;
        }

        if (shouldTrack) {
            JSONArray up = new JSONArray();
            up.put(appad_channel);
            up.put(campaign);
            // SetUserProperty skips the write when this channel already holds the same campaign.
            SetUserProperty(up);
        }
    }

    /**
     * Uses default fetch settings. Everything that depends on config values runs in the completion
     * listener, not after this method returns.
     */
    void InitializeRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(unityActivity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        Map<String, FirebaseRemoteConfigValue> remote_config = mFirebaseRemoteConfig.getAll();

                        JSONObject remote_config_json = new JSONObject();
                        for (Map.Entry<String, FirebaseRemoteConfigValue> entry : remote_config.entrySet()) {
                            try {
                                remote_config_json.put(entry.getKey(), entry.getValue().asString());
                            } catch (JSONException e) {
                            }
                        }

                        // The task result is not checked, so on a failed fetch these run with
                        // previously activated or default values. Ads are set up before Adjust.
                        InitiateAdManager();
                        InitializeAdjust();

                        // isFirstLaunch was set on the background thread before this listener was
                        // registered, so its value is final here.
                        if (isFirstLaunch) {
                            mFirebaseAnalytics.logEvent("blackout_first_open", null);
                        }
                    }
                });
    }

    /**
     * Leaves maxManager null when the device brand or SDK level is excluded, which makes every
     * Show call fall back to its no-ads path.
     */
    void InitiateAdManager() {
        crashlytics.setCustomKey("brand", Build.BRAND);

        if (!mFirebaseRemoteConfig.getString("no_ads_brands").isEmpty()) {
            // Entries are compared as written, not trimmed or lowercased, against the lowercased
            // brand, using substring matching. "sam" matches "samsung".
            String[] no_ads_brands = mFirebaseRemoteConfig.getString("no_ads_brands").split(",");
            boolean return_out = false;
            for (int i = 0; i < no_ads_brands.length; ++i) {
                if (Build.BRAND.toLowerCase().contains(no_ads_brands[i])) {
                    return_out = true;
                    break;
                }
            }

            if (return_out) {
                return;
            }
        }

        // Defaults to 1, so every device passes when the key is absent.
        int min_android_sdk = 1;
        if (!mFirebaseRemoteConfig.getString("ads_min_android_sdk").isEmpty()) {
            min_android_sdk = (int) mFirebaseRemoteConfig.getLong("ads_min_android_sdk");
        }

        if ((Build.VERSION.SDK_INT < min_android_sdk)) {
            return;
        }

        if (!mFirebaseRemoteConfig.getString("interThreshold").isEmpty()) {
            interThreshold = (int) mFirebaseRemoteConfig.getLong("interThreshold");
        }

        if (!mFirebaseRemoteConfig.getString("interDayLimit").isEmpty()) {
            interDayLimit = (int) mFirebaseRemoteConfig.getLong("interDayLimit");
        }

        // Must run before ShowAppOpenAds can be used, because it also loads the app-open capping
        // values into the fields.
        boolean should_load_appopen = ShouldLoadAppOpen();
        maxManager = new MaxManager(this, should_load_appopen);
        SetAdParameter(maxManager);

        // Written only when ads are enabled, because the earlier returns skip it.
        JSONArray firebase_user_property = new JSONArray();
        firebase_user_property.put("mediation");
        firebase_user_property.put("max");
        SetUserProperty(firebase_user_property);
    }

    /**
     * Three gates apply, in order. The last shown app-open ad must be at least the capping in
     * hours ago, truncated, so 23.9 hours counts as 23. The previous start must be at least the
     * configured minutes ago. The previous start must also be no more than four hours ago. With a
     * 15-minute minimum, a return after 10 minutes or after 5 hours shows nothing.
     */
    public void ShowAppOpenAds(Date last_app_start_t) {
        if (MaxManager.instance == null) {
            return;
        }

        if (MaxManager.instance.appOpen == null) {
            return;
        }

        // Stays 0 until OnAppOpenShowed records a display, so the first capping check always
        // passes.
        long last_appopen_ad = sharedPreferences.getLong("last_appopen", 0);
        long now = new Date().getTime();
        if ((now - last_appopen_ad) / (60 * 60 * 1000) < appopen_hours_capping) {
            return;
        }
        long appopen_minutes_from_prev_session = now - last_app_start_t.getTime();
        if (appopen_minutes_from_prev_session / (60 * 1000) < appopen_minutes_last_session) {
            return;
        }
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, an absolute ceiling that Remote Config cannot
        // change.
        if (appopen_minutes_from_prev_session > 4 * 60 * 60 * 1000) {
            return;
        }

        MaxManager.instance.appOpen.ShowAdIfReady();
    }

    public void OnAppOpenShowed() {
        long now = new Date().getTime();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("last_appopen", now);
        editor.commit();
    }

    /**
     * Requires "show_appopen" to be true and all three app-open keys to be present. For example,
     * with appopen_install_days = 2, installs younger than two whole days do not load app-open
     * ads.
     */
    boolean ShouldLoadAppOpen() {
        if (!mFirebaseRemoteConfig.getBoolean("show_appopen")) {
            return false;
        }

        if (mFirebaseRemoteConfig.getString("appopen_install_days").isEmpty()) {
            return false;
        } else if (mFirebaseRemoteConfig.getString("appopen_hours_capping").isEmpty()) {
            return false;
        } else if (mFirebaseRemoteConfig.getString("appopen_minutes_last_session").isEmpty()) {
            return false;
        }

        int install_days_before_show = (int) mFirebaseRemoteConfig.getLong("appopen_install_days");
        if (days_since_install < install_days_before_show) {
            return false;
        }

        appopen_hours_capping = mFirebaseRemoteConfig.getLong("appopen_hours_capping");
        appopen_minutes_last_session = mFirebaseRemoteConfig.getLong("appopen_minutes_last_session");

        return true;
    }

    /**
     * Capping is in seconds, matching currentTimeMillis / 1000. lastAdTime is moved back by one
     * capping interval so the capping window counts as already elapsed at startup. With capping
     * 60, lastAdTime = now − 60.
     */
    void SetAdParameter(MaxManager maxManager) {
        long capping = mFirebaseRemoteConfig.getLong("capping");
        if (capping > 0) {
            maxManager.capping = capping;
            maxManager.lastAdTime = System.currentTimeMillis() / 1000 - capping;
        }

        if (!mFirebaseRemoteConfig.getString("show_interstitial").isEmpty()) {
            maxManager.show_interstitial = mFirebaseRemoteConfig.getBoolean("show_interstitial");
        }

        if (!mFirebaseRemoteConfig.getString("show_banner").isEmpty()) {
            maxManager.show_banner = mFirebaseRemoteConfig.getBoolean("show_banner");
        }

        if (!mFirebaseRemoteConfig.getString("banner_first_session").isEmpty()) {
            maxManager.bannerOnFirstSession = mFirebaseRemoteConfig.getBoolean("banner_first_session");
        }

        if (!mFirebaseRemoteConfig.getString("interstitial_first_session").isEmpty()) {
            maxManager.interstitialOnFirstSession = mFirebaseRemoteConfig.getBoolean("interstitial_first_session");
        }

        // A missing key reads as 0, so the MaxManager default is kept.
        int ad_delay_first_session = (int) mFirebaseRemoteConfig.getLong("ad_delay_first_session");
        if (ad_delay_first_session > 0) {
            maxManager.adDelayFirstSession = ad_delay_first_session;
        }
    }

    /**
     * Automatic app-event logging is turned off, so Facebook receives only the events sent through
     * facebookLogger in RegisterRevenue.
     */
    void InitializeFacebook() {
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        AppEventsLogger.activateApp(this.unityActivity.getApplication());
        this.facebookLogger = AppEventsLogger.newLogger(this.unityActivity);
    }

    /**
     * Increments the stored session, for example 4 to 5. It rotates last_session_t and sets
     * days_since_install. On first run it stores install_t and the first-open day. All edits go
     * out in one commit at the end.
     */
    void SetSession() {
        this.session = sharedPreferences.getInt("session", 0);
        ++this.session;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("session", this.session);
        this.crashlytics.setCustomKey("session", this.session);

        long new_session_t = new Date().getTime();
        this.last_session_t = sharedPreferences.getLong("last_session_t", 0);
        editor.putLong("last_session_t", new_session_t);

        if (sharedPreferences.contains("install_t")) {
            long install_t = sharedPreferences.getLong("install_t", 0);
            // Integer millisecond division: an install 3.5 days ago yields 3.
            this.days_since_install = (new_session_t - install_t) / (24 * 60 * 60 * 1000);

            // Backfills the first-open day for installs that already have install_t but lack
            // first_open_day, deriving it from the stored install time.
            if (!sharedPreferences.contains("first_open_day")) {
                String first_open_day = MillisecondsToDateString(install_t);
                SetFirebaseUserProperty("blackout_first_open_day", first_open_day);
                editor.putString("first_open_day", first_open_day);
            }
        } else {
            editor.putLong("install_t", new_session_t);
            this.days_since_install = 0;

            String first_open_day = MillisecondsToDateString(new_session_t);
            SetFirebaseUserProperty("blackout_first_open_day", first_open_day);
            editor.putString("first_open_day", first_open_day);
        }

        editor.commit();
    }

    /**
     * Formats as eight digits, year then month then day. It uses US digits and the device's
     * default time zone.
     */
    String MillisecondsToDateString(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    boolean GetCachedId() {
        this.revenue = sharedPreferences.getLong("revenue", 0);

        try {
            // getInt throws ClassCastException when the stored value is a long. The fallback then
            // reads it as a long and truncates it to int.
            this.c7threshold = sharedPreferences.getInt("c7threshold", 0);
        } catch (ClassCastException e) {
            this.c7threshold = (int) sharedPreferences.getLong("c7threshold", 0);
        }

        this.c7count = sharedPreferences.getInt("c7count", 0);
        this.blackout_id = sharedPreferences.getString("id", "");
        this.serverCountryCode = sharedPreferences.getString("servercc", "");

        this.interCount = sharedPreferences.getInt("interCount", 0);

        // True only when a non-empty id is cached.
        return !this.blackout_id.isEmpty();
    }

    /**
     * Only ua and os were URL-encoded beforehand, and the other values are appended raw. A
     * response without "id" is ignored, so nothing is stored and no FCM token is sent.
     */
    public void GetBlackoutId() {
        String url = endPoint + "newuser?"
                + "g=" + this.game + "&"
                + "v=" + this.appVersion + "&"
                + "os=" + this.osVersion + "&"
                + "idfa=" + this.idfa + "&"
                + "l=" + (this.isLAT ? "1" : "0") + "&"
                + "ua=" + this.userAgent;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any successful response cancels a pending retry, before the body is
                            // parsed.
                            CancelTimer();
                            JSONObject responseJson = new JSONObject(response);
                            if (responseJson.has("id")) {
                                blackout_id = responseJson.getString("id");

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("id", blackout_id);

                                // Completes an Adjust start deferred by InitializeAdjust, now that
                                // the id exists.
                                if (shouldInitializeAdjust) {
                                    shouldInitializeAdjust = false;
                                    new AdjustManager();
                                }

                                mFirebaseAnalytics.setUserId(blackout_id);

                                if (responseJson.has("day")) {
                                    try {
                                        String day = responseJson.getString("day");
                                        editor.putString("last_day", day);

                                    } catch (JSONException ignored) {
                                    }
                                }

                                if (responseJson.has("p")) {
                                    try {
                                        JSONArray user_property = responseJson.getJSONArray("p");
                                        SetUserProperty(user_property);
                                    } catch (JSONException ignored) {
                                    }
                                }

                                // Both keys must be present. The server country is stored before
                                // SetC7Threshold compares it with the AppLovin country.
                                if (responseJson.has("c7") && responseJson.has("cc")) {
                                    try {
                                        serverCountryCode = responseJson.getString("cc");
                                        editor.putString("servercc", serverCountryCode);

                                        int threshold = responseJson.getInt("c7");
                                        editor.putInt("c7threshold", threshold);
                                        SetC7Threshold(threshold);
                                    } catch (JSONException ignored) {
                                    }
                                }

                                // All preference edits go out together. The FCM token is sent only
                                // after the id exists, so the notification URL carries it.
                                editor.commit();
                                GetFCMToken();
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Delay is (retryCount + 3) seconds: 4 s after the first failure, 5 s
                        // after the second, and so on. The third failure starts a deferred Adjust
                        // without an id. After the 21st failure no retry is scheduled.
                        ++retryCount;

                        if (retryCount >= 3) {
                            if (shouldInitializeAdjust) {
                                shouldInitializeAdjust = false;
                                new AdjustManager();
                            }
                        }

                        if (retryCount > maxRetry) {
                            return;
                        }

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                GetBlackoutId();
                            }
                        };

                        // CancelTimer may have nulled the timer, and a cancelled Timer cannot be
                        // reused.
                        if (timer == null) {
                            timer = new Timer();
                        }

                        timer.schedule(task, (retryCount + 3) * 1000);
                    }
                });

        stringRequest.setRetryPolicy(defaultRetryPolicy);
        queue.add(stringRequest);
    }

    void ShowGDPR(String countryCode) {
        String[] gdprCountries = new String[]{
                "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LU", "MT", "NL",
                "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "GF", "GP", "MQ", "ME", "YT", "RE", "LV", "MF",
                "GI", "AX", "PM", "GL", "BL", "SX", "AW", "CW", "WF", "PF", "NC", "TF", "AI", "BM", "IO",
                "VG", "LT", "KY", "FK", "MS", "PN", "SH", "GS", "TC", "AD", "LI", "MC", "SM", "VA", "JE",
                "GG", "GI"};

        Arrays.asList(gdprCountries).contains(countryCode);
    }

    /**
     * Expects a two-element array of name and value. The value is sent to Firebase only when it
     * differs from the copy stored under "up_" + name. Because the default is empty, an empty
     * value is never sent for a new name.
     */
    public void SetUserProperty(JSONArray user_property) {
        if (user_property.length() != 2) {
            return;
        }

        if (this.mFirebaseAnalytics == null) {
            return;
        }

        try {
            String prop = user_property.getString(0);
            String val = user_property.getString(1);

            String stored_val = sharedPreferences.getString("up_" + prop, "");
            if (!stored_val.equals(val)) {
                this.mFirebaseAnalytics.setUserProperty(prop, val);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("up_" + prop, val);
                editor.commit();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reports the session with the cached id, session number and last server day. The tz value is
     * integer-divided before rounding, so +5:30 becomes 5 and −3:30 becomes −3.
     */
    void SendNewSession() {
        String last_day = sharedPreferences.getString("last_day", "");

        String url = (endPoint + "newsession?"
                + "&g=" + this.game
                + "&u=" + this.blackout_id
                + "&v=" + this.appVersion
                + "&os=" + this.osVersion
                + "&idfa=" + this.idfa
                + "&l=" + (this.isLAT ? "1" : "0")
                + "&ua=" + this.userAgent
                + "&s=" + this.session
                + "&d=" + last_day
                + "&tz=" + Math.round(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000));

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cancels the retry timer even when the body fails to parse.
                        CancelTimer();
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            boolean should_commit = false;

                            if (responseJson.has("id")) {
                                try {
                                    blackout_id = responseJson.getString("id");
                                    editor.putString("id", blackout_id);
                                    should_commit = true;
                                } catch (JSONException ignored) {
                                }
                            }

                            if (responseJson.has("day")) {
                                try {
                                    String day = responseJson.getString("day");
                                    editor.putString("last_day", day);
                                    should_commit = true;
                                } catch (JSONException ignored) {
                                }
                            }

                            if (responseJson.has("c7") && responseJson.has("cc")) {
                                try {
                                    String server_cc = responseJson.getString("cc");
                                    // A changed server country discards revenue accumulated under
                                    // the previous country before the new threshold applies.
                                    if (!server_cc.equals(serverCountryCode)) {
                                        revenue = 0;
                                        serverCountryCode = responseJson.getString("cc");
                                        editor.putString("servercc", serverCountryCode);
                                    }

                                    int threshold = responseJson.getInt("c7");
                                    editor.putInt("c7threshold", threshold);
                                    SetC7Threshold(threshold);

                                    should_commit = true;
                                } catch (JSONException ignored) {
                                }
                            }

                            if (responseJson.has("p")) {
                                try {
                                    JSONArray user_property = responseJson.getJSONArray("p");
                                    SetUserProperty(user_property);
                                } catch (JSONException ignored) {
                                }
                            }

                            // Commits only when one of the preceding keys changed. User properties
                            // are committed separately inside SetUserProperty.
                            if (should_commit) {
                                editor.commit();
                            }
                        } catch (JSONException ignored) {
                        }

                        // Runs even when parsing failed, unlike the newuser path, which requires
                        // an id.
                        GetFCMToken();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same schedule as the newuser retries, and the same shared counter, but
                        // without the Adjust fallback.
                        ++retryCount;

                        if (retryCount > maxRetry) {
                            return;
                        }

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                SendNewSession();
                            }
                        };

                        if (timer == null) {
                            timer = new Timer();
                        }

                        timer.schedule(task, (retryCount + 3) * 1000);
                    }
                });

        stringRequest.setRetryPolicy(defaultRetryPolicy);
        queue.add(stringRequest);
    }

    /**
     * Timer.cancel drops every scheduled task. Nulling the field lets the error handlers create a
     * fresh Timer for the next retry.
     */
    void CancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * The token is sent only when it differs from the cached one. The cache is updated before the
     * request, so a failed send is not repeated for the same token.
     */
    void GetFCMToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        String cached = sharedPreferences.getString("fcmtoken", "");

                        if (cached.isEmpty() || !token.equals(cached)) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("fcmtoken", token);
                            editor.commit();

                            String url = endPoint + "notification?"
                                    + "&g=" + game
                                    + "&t=" + token
                                    + "&u=" + blackout_id
                                    + "&l=" + Locale.getDefault().getLanguage()
                                    + "&tz=" + Integer.toString(Math.round(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000));

                            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    });
                            queue.add(stringRequest);
                        }
                    }
                });

        // The notification permission is requested only on even session numbers, on Android 13 and
        // later, with request code 101.
        if (session % 2 == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(unityActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(unityActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            }
        }
    }

    /**
     * The same long value feeds the c7 revenue counter and the server ad-impression report.
     */
    public void OnAdImpression(String ad_platform, String ad_format, String ad_unit_name, Long value) {
        RegisterRevenue(value);
        SendAdImpression(ad_platform, ad_unit_name, ad_format, Long.toString(value));
    }

    /**
     * Logs the MAX ad revenue to Firebase as an ad_impression in USD. It does not touch the c7
     * counters, which only OnAdImpression feeds.
     */
    public void OnMaxAdRevenue(MaxAd ad) {
        double revenue = ad.getRevenue();

        Bundle result = new Bundle();
        result.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
        result.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName());
        result.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getDisplayName());
        result.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());
        result.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        result.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, result);
    }

    /**
     * A matching server country keeps the current threshold. Otherwise revenue is reset and the
     * threshold is read from the bundled c7.json under this country code. A missing file or key
     * gives 0, which disables conversion.
     */
    public void SetAppLovinCountryCode(String countryCode) {
        this.applovinCountryCode = countryCode;
        this.crashlytics.setCustomKey("country", countryCode);
        ShowGDPR(this.applovinCountryCode);

        if (!this.applovinCountryCode.equals(this.serverCountryCode)) {
            revenue = 0;

            String jsonString = loadJSONFromAsset("c7.json");
            if (jsonString == null) {
                this.c7threshold = 0;
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has(this.applovinCountryCode)) {
                    this.c7threshold = jsonObject.getInt(this.applovinCountryCode);
                } else {
                    this.c7threshold = 0;
                }
            } catch (JSONException e) {
                this.c7threshold = 0;
            }
        }
    }

    /**
     * Accepts a server threshold while the AppLovin country is unknown. Once it is known, the
     * threshold is accepted only if both countries match; otherwise it is zeroed and revenue is
     * reset.
     */
    void SetC7Threshold(int threshold) {
        if (this.applovinCountryCode.isEmpty()) {
            this.c7threshold = threshold;
        } else {
            if (this.applovinCountryCode.equals(this.serverCountryCode)) {
                this.c7threshold = threshold;
            } else {
                this.c7threshold = 0;
                revenue = 0;
            }
        }
    }

    /**
     * Sizes the buffer from available() and decodes a single read as UTF-8. Returns null when the
     * asset cannot be opened or read.
     */
    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            AssetManager assetManager = unityActivity.getAssets();
            InputStream inputStream = assetManager.open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);

            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Example: threshold 100, stored revenue 30 and value 250 give 280. That fires two events,
     * adds 2 to c7count and leaves 80. The Adjust event fires only within the first 7 days, with
     * Adjust running, on the crossing where c7count equals the trigger exactly.
     */
    void RegisterRevenue(long value) {
        if (this.applovinCountryCode.isEmpty()) {
            return;
        }

        if (this.serverCountryCode.isEmpty()) {
            return;
        }

        revenue += value;

        if (this.c7threshold > 0) {
            while (revenue >= this.c7threshold) {
                revenue -= this.c7threshold;
                ++c7count;

                Bundle result = new Bundle();
                result.putInt("c7count", c7count);
                mFirebaseAnalytics.logEvent("blackout_adevent", result);

                Bundle params = new Bundle();
                params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, "ad_click");
                facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);

                if (this.days_since_install < 7) {
                    if (AdjustManager.instance != null) {
                        if (c7count == uniqC7countTrigger) {
                            AdjustManager.instance.TrackUniqC7();
                            mFirebaseAnalytics.logEvent("blackout_adevent_uniq", result);
                        }
                    }
                }
            }
        }

        // Persists the counters even when the threshold is 0, so revenue keeps accumulating for a
        // later threshold.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("c7count", c7count);
        editor.putLong("revenue", revenue);
        editor.commit();
    }

    /**
     * Example: with interThreshold 5, the fifth interstitial within interDayLimit days tracks the
     * Adjust event once. The loggedInter flag prevents repeats. If Adjust was not yet running at
     * the fifth interstitial, any later one within the limit still qualifies, because the count
     * only grows.
     */
    public void OnInterstitial() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean loggedInter = sharedPreferences.getBoolean("loggedInter", false);
        ++interCount;
        if (interThreshold > 0) {
            if (interCount >= interThreshold) {
                if (AdjustManager.instance != null) {
                    if (days_since_install <= interDayLimit) {
                        if (!loggedInter) {
                            editor.putBoolean("loggedInter", true);
                            AdjustManager.instance.TrackInterCount();
                            LogFirebaseEvent("uniqInterCount");
                        }
                    }
                }
            }
        }

        editor.putInt("interCount", interCount);
        editor.commit();
    }

    void SendAdImpression(String ad_platform, String ad_unit_name, String ad_format, String value) {
        // Only a null id skips the report. An empty id loaded from preferences is still sent.
        if (blackout_id == null) {
            return;
        }

        String url = (endPoint + "adimpression?"
                + "g=" + this.game + "&"
                + "v=" + this.appVersion + "&"
                + "u=" + this.blackout_id + "&"
                + "i=" + this.idfa + "&"
                + "t=" + ad_platform + "&"
                + "n=" + ad_unit_name + "&"
                + "p=" + ad_format + "&"
                + "c=" + value);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        stringRequest.setRetryPolicy(adImpressionRetryPolicy);
        queue.add(stringRequest);
    }

    // Utility
    void BuildUserAgent(String game) {
        this.userAgent = game;

        try {
            this.appVersion = this.unityActivity.getPackageManager().getPackageInfo(this.unityActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            this.appVersion = "";
        }

        this.userAgent = this.userAgent + "/" + this.appVersion + " (Android " + Build.VERSION.RELEASE + "; " + getLocale() + "; " + Build.MODEL + "; Build/" + Build.ID + ")";
        try {
            this.userAgent = URLEncoder.encode(this.userAgent, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        try {
            this.osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Returns the default locale's string form, for example "en_US".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getPackageName() {
        return this.unityActivity.getPackageName();
    }

    public String GetSDKLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Completes the callback immediately when ads were not set up, either because config has not
     * arrived or because brand or SDK gating excluded the device.
     */
    public void ShowInterstitial(InterstitialCallback callback) {
        this.crashlytics.setCustomKey("interstitial", this.loadedInterstitialNetwork);
        if (this.maxManager != null) {
            this.maxManager.ShowInterstitial(callback);
        } else {
            callback.onComplete();
        }
    }

    public void ShowBanner() {
        if (this.maxManager != null) {
            this.maxManager.ShowBanner();
        }
    }

    public void HideBanner() {
        if (this.maxManager != null) {
            this.maxManager.HideBanner();
        }
    }

    /** Stores the user's accept of the consent dialog and passes it on to the ad networks. */
    public void SetUserConsent() {
        sharedPreferences.edit().putBoolean("consent", true).commit();
        // Before ads are initialized, only the preference is written.
        if (this.maxManager != null) {
            this.maxManager.SetGDPR();
        }
    }

    public void ShowRewarded(RewardedCallback callback) {
        if (this.maxManager != null) {
            this.maxManager.ShowRewarded(callback);
        } else {
            // Reports no reward when ads were never set up.
            callback.onComplete(false);
        }
    }

    /**
     * Sends the value directly, unlike SetUserProperty, which skips unchanged values.
     */
    public void SetFirebaseUserProperty(String name, String value) {
        if (this.mFirebaseAnalytics == null) {
            return;
        }
        this.mFirebaseAnalytics.setUserProperty(name, value);
    }

    public void LogFirebaseEvent(String name) {
        if (this.mFirebaseAnalytics == null) {
            return;
        }
        this.mFirebaseAnalytics.logEvent(name, null);
    }

    public void LogFirebaseEventLevelStart(int level) {
        if (this.mFirebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        // The int level is widened to a long parameter.
        params.putLong("level", level);
        this.mFirebaseAnalytics.logEvent("level_start", params);
    }

    public void LogFirebaseEventLevelEnd(int level) {
        if (this.mFirebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putLong("level", level);
        this.mFirebaseAnalytics.logEvent("level_end", params);
    }

    public void LogFirebaseEventSpendVirtualCurrency(int value) {
        if (this.mFirebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putLong("value", value);
        this.mFirebaseAnalytics.logEvent("spend_virtual_currency", params);
    }

    public void LogFirebaseEventWithParameter(String name, String parameterKey, String parameterValue) {
        if (this.mFirebaseAnalytics == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(parameterKey, parameterValue);
        this.mFirebaseAnalytics.logEvent(name, params);
    }

    /**
     * Does nothing on devices without a vibrator. Uses a one-shot effect at default amplitude on
     * API 26 and later.
     */
    public void Vibrate(int milliseconds) {
        Vibrator v = (Vibrator) this.unityActivity.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator() == false) {
            return;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
            v.vibrate(vibrationEffect);
        } else {
            v.vibrate(milliseconds);
        }
    }

    /**
     * Divides the price by a per-currency factor, then multiplies by 0.85. Example: 4,990,000
     * micros in USD gives 4.99 / 1.10 ≈ 4.536, times 0.85 ≈ 3.856. Currencies not listed skip the
     * division. Nothing is reported unless Adjust is running.
     */
    public void IAP(int micros, String currency, String receipt) {
        if (AdjustManager.instance == null) {
            return;
        }
        double usd = 0;

        double value = micros / 1000000.0;
        if (currency.equals("TWD")) {
            value /= 1.03;
        } else if (currency.equals("CAD")) {
            value /= 1.05;
        } else if (currency.equals("KRW")) {
            value /= 1.10;
        } else if (currency.equals("IDR")) {
            value /= 1.10;
        } else if (currency.equals("SAR")) {
            value /= 1.15;
        } else if (currency.equals("NZD")) {
            value /= 1.15;
        } else if (currency.equals("AUD")) {
            value /= 1.10;
        } else if (currency.equals("MXN")) {
            value /= 1.16;
        } else if (currency.equals("GHS")) {
            value /= 1.17;
        } else if (currency.equals("SGD")) {
            value /= 1.07;
        } else if (currency.equals("TRY")) {
            value /= 1.18;
        } else if (currency.equals("INR")) {
            value /= 1.18;
        } else if (currency.equals("CLP")) {
            value /= 1.19;
        } else if (currency.equals("USD")) {
            value /= 1.10;
        } else if (currency.equals("UAH")) {
            value /= 1.20;
        } else if (currency.equals("GBP")) {
            value /= 1.20;
        } else if (currency.equals("EUR")) {
            value /= 1.20;
        } else if (currency.equals("RUB")) {
            value /= 1.21;
        } else if (currency.equals("PLN")) {
            value /= 1.23;
        } else if (currency.equals("DKK")) {
            value /= 1.25;
        } else if (currency.equals("HUF")) {
            value /= 1.27;
        }
        usd = value * 0.85;
        AdjustManager.instance.OnIAP(usd, currency, receipt);
    }

    /**
     * A failed review request is ignored silently, and the launched flow's completion is not
     * inspected.
     */
    public void ShowNativeReview() {
        ReviewManager manager = ReviewManagerFactory.create(this.unityActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this.unityActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                });
            }
        });
    }

    /**
     * Returns the cutout safe insets in pixels as "top/bottom/left/right". Returns empty below API
     * 28, before the window has insets, or when there is no cutout.
     */
    public String GetSafeArea() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = this.unityActivity.getWindow().getDecorView().getRootWindowInsets();
            if (insets == null) {
                return "";
            }

            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout == null) {
                return "";
            }

            return cutout.getSafeInsetTop() + "/" + cutout.getSafeInsetBottom() + "/" + cutout.getSafeInsetLeft() + "/" + cutout.getSafeInsetRight();
        } else {
            return "";
        }
    }

    /**
     * False until MaxManager exists and has created a rewarded ad; otherwise reports whether that
     * ad is loaded.
     */
    public boolean IsRewardedAvailable() {
        if (MaxManager.instance == null) {
            return false;
        }

        if (MaxManager.instance.rewarded == null) {
            return false;
        }

        return MaxManager.instance.rewarded.IsLoaded();
    }
}
