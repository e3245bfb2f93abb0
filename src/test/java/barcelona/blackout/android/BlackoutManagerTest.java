/*
 * Robolectric tests of BlackoutManager's revenue counting, Adjust start and interstitial logging,
 * attribution properties, purchase reporting, app-open gating and the ad-manager switch. Each test
 * starts the app through AppLaunch, in some cases after earlierLaunch() seeds the preferences an
 * earlier run would have left. It then calls BlackoutManager.instance's methods directly and
 * checks its fields and the "blackout" preferences. Remote config values reach the game as
 * defaults passed to startGame, since nothing can be fetched offline.
 */
package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import barcelona.blackout.adjust.AdjustManager;
import barcelona.blackout.max.AppOpen;
import barcelona.blackout.max.MaxManager;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.ixlavo.wordsearch.AppLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackoutManagerTest {
  /**
   * Milliseconds in a minute, used to place the dates given to ShowAppOpenAds relative to now.
   */
  private static final long MINUTE = 60 * 1000;

  /** Each test is a new process: no Firebase app, remote config or Adjust survives the one before. */
  @Before
  public void newProcess() {
    FirebaseApp.clearInstancesForTest();
    AdjustManager.instance = null;
  }

  /** Stores what an earlier launch left: the tracking server's id, country and c7 threshold. */
  private static SharedPreferences earlierLaunch() {
    // commit() writes at once, so these values are in place before startGame runs.
    SharedPreferences preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("blackout", Context.MODE_PRIVATE);
    preferences.edit().putString("id", "u1").putString("servercc", "US")
        .putInt("c7threshold", 100).commit();
    return preferences;
  }

  @Test
  public void revenueFiresAnEventPerThresholdOnceBothCountriesAreKnown() throws Exception {
    // Seeds the server country US and a c7 threshold of 100.
    earlierLaunch();
    AppLaunch.startGame(Map.of());
    BlackoutManager manager = BlackoutManager.instance;

    // Offline, AppLovin reports no country: nothing is counted
    manager.RegisterRevenue(500);
    assertEquals(0, manager.revenue);

    manager.SetAppLovinCountryCode("US");
    manager.SetC7Threshold(100);
    // With both countries US and a threshold of 100, the 30 already counted plus 250 gives 280.
    // That crosses the threshold twice, so c7count becomes 2 and the leftover 80 is stored under
    // "revenue".
    manager.revenue = 30;
    manager.RegisterRevenue(250);
    assertEquals(2, manager.c7count);
    assertEquals(80, manager.sharedPreferences.getLong("revenue", 0));

    // Another country: revenue restarts and the bundled c7.json decides the threshold
    manager.SetAppLovinCountryCode("FR");
    assertEquals(0, manager.revenue);
    assertEquals(50000, manager.c7threshold);
    // While AppLovin's FR differs from the server's US, the test expects a server threshold to
    // zero c7threshold rather than replace the bundled value, and switching to JP keeps it at
    // zero.
    manager.SetC7Threshold(100);
    assertEquals(0, manager.c7threshold);
    manager.SetAppLovinCountryCode("JP");
    assertEquals(0, manager.c7threshold);
    // With a zero threshold the 500 is only added up: c7count stays at 2 and revenue goes from the
    // reset 0 to 500.
    manager.RegisterRevenue(500);
    assertEquals(2, manager.c7count);
    assertEquals(500, manager.sharedPreferences.getLong("revenue", 0));
  }

  @Test
  public void adjustStartsFromRemoteConfigAndLogsTheInterstitialCountOnce() throws Exception {
    SharedPreferences preferences = earlierLaunch();
    // With interThreshold 2 the flag is set by the second interstitial, not the first, and
    // interCount counts both.
    AppLaunch.startGame(Map.of("adjust_on", true, "interThreshold", 2));
    BlackoutManager manager = BlackoutManager.instance;
    assertNotNull(AdjustManager.instance);

    manager.OnInterstitial();
    assertFalse(preferences.getBoolean("loggedInter", false));
    manager.OnInterstitial();
    assertTrue(preferences.getBoolean("loggedInter", false));
    assertEquals(2, preferences.getInt("interCount", 0));

    // Past the day limit nothing is logged
    preferences.edit().remove("loggedInter").commit();
    // Eight days since install is past the limit, so even with the flag removed the third call
    // leaves it unset.
    manager.days_since_install = 8;
    manager.OnInterstitial();
    assertFalse(preferences.getBoolean("loggedInter", false));
  }

  @Test
  public void attributionSetsTheChannelPropertyWithTheCampaignCut() throws Exception {
    AppLaunch.startGame();
    BlackoutManager manager = BlackoutManager.instance;

    // Each network gets its own up_ key. The campaign is kept whole for Unity Ads ("Words (12)"),
    // cut to "Words" for Facebook, and cut from "spring_fr" to "spring" for Vungle.
    manager.OnAdjustAttribution("Unity Ads", "Words (12)");
    manager.OnAdjustAttribution("Facebook Installs", "Words (12)");
    manager.OnAdjustAttribution("Vungle", "spring_fr");
    // Google Ads UAC and Organic are expected to write no up_ key, which the set comparison below
    // enforces.
    manager.OnAdjustAttribution("Google Ads UAC", "Words (12)");
    manager.OnAdjustAttribution("Organic", "none");

    SharedPreferences preferences = manager.sharedPreferences;
    assertEquals("Words (12)", preferences.getString("up_unityads", null));
    assertEquals("Words", preferences.getString("up_facebookads", null));
    assertEquals("spring", preferences.getString("up_vungle", null));
    // up_mediation is left out of the comparison, so only the attribution keys are counted.
    assertEquals(Set.of("up_unityads", "up_facebookads", "up_vungle"),
        preferences.getAll().keySet().stream()
            .filter(key -> key.startsWith("up_") && !key.equals("up_mediation"))
            .collect(Collectors.toSet()));
  }

  @Test
  public void purchasesReachAdjustInUsdLessTheStoreShare() throws Exception {
    earlierLaunch();
    AppLaunch.startGame(Map.of("adjust_on", true));
    List<String> purchases = new ArrayList<>();
    // Swaps in a recorder after start that formats each OnIAP call to four decimals, so amount,
    // currency code and order id can be compared as text.
    AdjustManager.instance = new AdjustManager() {
      @Override
      public void OnIAP(double revenue, String currencyCode, String orderId) {
        purchases.add(String.format(Locale.US, "%.4f %s %s", revenue, currencyCode, orderId));
      }
    };

    // 4990000 micros is 4.99 EUR, expected to arrive as 3.5346 with the code EUR. 1000000 JPY
    // micros is 1.0, expected as 0.8500, i.e. 15% taken off.
    BlackoutManager.instance.IAP(4990000, "EUR", "order1");
    BlackoutManager.instance.IAP(1000000, "JPY", "order2");
    assertEquals(List.of("3.5346 EUR order1", "0.8500 JPY order2"), purchases);

    // With no Adjust instance the purchase is dropped without error, and the recorder gets no
    // third entry.
    AdjustManager.instance = null;
    BlackoutManager.instance.IAP(4990000, "EUR", "order3");
    assertEquals(2, purchases.size());
  }

  @Test
  public void appOpenAdShowsOnlyPastItsThreeGates() throws Exception {
    AppLaunch.startGame(Map.of());
    BlackoutManager manager = BlackoutManager.instance;
    List<String> shows = new ArrayList<>();
    // The overriding ShowAdIfReady records the call instead of showing anything; construction
    // still runs AppOpen's initial load.
    MaxManager.instance.appOpen = new AppOpen("0000000000000004") {
      @Override
      public void ShowAdIfReady() {
        shows.add("shown");
      }
    };
    long now = System.currentTimeMillis();

    // The test expects dates 5 minutes and 5 hours before now to be refused, and 30 minutes before
    // now to pass.
    manager.ShowAppOpenAds(new Date(now - 5 * MINUTE));
    manager.ShowAppOpenAds(new Date(now - 5 * 60 * MINUTE));
    assertEquals(0, shows.size());
    manager.ShowAppOpenAds(new Date(now - 30 * MINUTE));
    assertEquals(1, shows.size());

    // A shown ad holds the next one back for the hour capping
    manager.OnAppOpenShowed();
    manager.ShowAppOpenAds(new Date(now - 30 * MINUTE));
    assertEquals(1, shows.size());
  }

  @Test
  public void noAdManagerForAListedBrandOrAnOlderAndroid() throws Exception {
    // Lowercased device brand, listed in no_ads_brands next to another brand so the match must
    // find it in the list.
    String brand = Build.BRAND.toLowerCase();
    AppLaunch.startGame(Map.of("no_ads_brands", "nokia," + brand));
    BlackoutManager manager = BlackoutManager.instance;
    assertNull(manager.maxManager);

    // Defaults are set asynchronously, hence run(500) before InitiateAdManager reads them. A
    // minimum one above the device's SDK keeps the manager null, and an equal one creates it.
    manager.mFirebaseRemoteConfig.setDefaultsAsync(
        Map.of("ads_min_android_sdk", Build.VERSION.SDK_INT + 1));
    AppLaunch.run(500);
    manager.InitiateAdManager();
    assertNull(manager.maxManager);

    manager.mFirebaseRemoteConfig.setDefaultsAsync(Map.of("ads_min_android_sdk", Build.VERSION.SDK_INT));
    AppLaunch.run(500);
    manager.InitiateAdManager();
    assertNotNull(manager.maxManager);
  }
}
