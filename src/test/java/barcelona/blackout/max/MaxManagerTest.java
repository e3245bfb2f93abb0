/*
 * Robolectric tests of the MAX wrappers: interstitial capping, load-retry backoff, the revenue
 * listener and the app-open ad. Before each test, the preferences an earlier launch would leave
 * are seeded, the app is started through AppLaunch, and MaxManager.instance is kept for the test.
 * Ad objects are replaced by anonymous subclasses whose LoadAd or Show only append to log, so no
 * real load runs. Time is advanced on the main looper with idle, so posted retries can be caught
 * at exact millisecond marks.
 */
package barcelona.blackout.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import barcelona.blackout.adjust.AdjustManager;
import barcelona.blackout.android.BlackoutManager;
import barcelona.blackout.android.VolleyManager;

import com.android.volley.RequestQueue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlavo.wordsearch.AppLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxManagerTest {
  /**
   * Calls recorded by the overriding ad methods, in order.
   */
  private final List<String> log = new ArrayList<>();
  private MaxManager manager;

  /** Each test is a new process: no Firebase app, remote config or Adjust survives the one before. */
  @Before
  public void startAds() throws Exception {
    FirebaseApp.clearInstancesForTest();
    AdjustManager.instance = null;
    // An earlier launch left the tracking server's id and country
    RuntimeEnvironment.getApplication().getSharedPreferences("blackout", Context.MODE_PRIVATE)
        .edit().putString("id", "u1").putString("servercc", "US").commit();
    AppLaunch.startGame(Map.of());
    manager = MaxManager.instance;
  }

  /**
   * Advances the main looper's clock, running every runnable posted within that span, such as the
   * Handler retries.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void interstitialShowsOnlyPastTheCappingAndCompletesWithoutAnAd() {
    InterstitialCallback completed = () -> log.add("completed");
    manager.interstitial = new Interstitial("0000000000000002", "") {
      @Override
      boolean Show(InterstitialCallback callback) {
        log.add("shown");
        return true;
      }
    };

    // The first call is shown, so lastAdTime starts far enough back. The next call sets it 5 s
    // inside the capping window, so that call completes without showing.
    manager.ShowInterstitial(completed);
    manager.lastAdTime = System.currentTimeMillis() / 1000 - manager.capping + 5;
    manager.ShowInterstitial(completed);
    // At exactly the capping age the third call is still refused because show_interstitial is off,
    // and the fourth because there is no interstitial. Each refused call runs the callback
    // instead.
    manager.lastAdTime -= 5;
    manager.show_interstitial = false;
    manager.ShowInterstitial(completed);
    manager.show_interstitial = true;
    manager.interstitial = null;
    manager.ShowInterstitial(completed);
    assertEquals(List.of("shown", "completed", "completed", "completed"), log);

    // A real interstitial with no ad loaded completes at once
    log.clear();
    assertFalse(new Interstitial("0000000000000002", "").Show(completed));
    assertEquals(List.of("completed"), log);
  }

  @Test
  public void failedLoadsRetryWithCappedBackoffs() {
    // Units of their own: MAX shares one rewarded ad per unit, and with it the listener
    Interstitial interstitial = new Interstitial("retry-test", "") {
      @Override
      void LoadAd() {
        log.add("interstitial");
      }
    };
    // 4 s after the first failure, capped at 16 s
    interstitial.onAdLoadFailed("retry-test", null);
    // The first entry is the load started from the constructor; the retry adds the second at
    // exactly 4000 ms, not at 3999.
    idle(3999);
    assertEquals(List.of("interstitial"), log);
    idle(1);
    assertEquals(2, log.size());
    // Setting retryAttempt to 4 lets the next failure reach the cap, so the retry comes at 16000
    // ms.
    interstitial.retryAttempt = 4;
    interstitial.onAdLoadFailed("retry-test", null);
    idle(15999);
    assertEquals(2, log.size());
    idle(1);
    assertEquals(3, log.size());

    // 2 s after the first failure, capped at 64 s
    log.clear();
    Rewarded rewarded = new Rewarded("retry-test", "") {
      @Override
      void LoadAd() {
        log.add("rewarded");
      }
    };
    // The expected delays fit AppOpen's formula of 2^min(6, attempt) seconds. The first failure
    // makes attempt 1, so 2 s. Attempt 6 becomes 7 and is capped at 2^6 = 64 s.
    rewarded.onAdLoadFailed("retry-test", null);
    idle(1999);
    assertEquals(1, log.size());
    idle(1);
    assertEquals(2, log.size());
    rewarded.retryAttempt = 6;
    rewarded.onAdLoadFailed("retry-test", null);
    idle(63999);
    assertEquals(2, log.size());
    idle(1);
    assertEquals(3, log.size());
  }

  /**
   * A MaxAd built as a dynamic proxy that answers the four getters RevenueListener calls; any
   * other method returns null.
   */
  private static MaxAd paidAd(double revenue) {
    return (MaxAd) Proxy.newProxyInstance(MaxAd.class.getClassLoader(), new Class<?>[] {MaxAd.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getRevenue":
              return revenue;
            case "getFormat":
              return MaxAdFormat.REWARDED;
            case "getNetworkName":
              return "AppLovin";
            case "getAdUnitId":
              return "0000000000000003";
            default:
              return null;
          }
        });
  }

  @Test
  public void revenueListenerReportsThePaidImpressionInMicros() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    // Records each URL queued on the shared Volley queue, which is where the /adimpression request
    // is expected.
    VolleyManager.getInstance(manager.unityActivity).getRequestQueue()
        .addRequestEventListener((request, event) -> {
          if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            requests.add(request.getUrl());
          }
        });
    // Not the server's country: c7.json gives France's threshold of 50000 micros
    BlackoutManager.instance.SetAppLovinCountryCode("FR");

    // 0.125 USD becomes 125000 micros, sent as c=125000. Against France's 50000 it fires two c7
    // events and leaves 25000 as stored revenue.
    manager.revenueListener.onAdRevenuePaid(paidAd(0.125));

    assertEquals(2, BlackoutManager.instance.sharedPreferences.getInt("c7count", 0));
    assertEquals(25000, BlackoutManager.instance.sharedPreferences.getLong("revenue", 0));
    assertTrue(requests.stream().anyMatch(url -> url.contains("/adimpression?")
        && url.contains("&t=AppLovin&n=0000000000000003&p=REWARDED&c=125000")));
  }

  @Test
  public void appOpenLoadsAtOnceRecordsAShownAdAndLoadsTheNext() {
    // Constructing the subclass logs the first load. ShowAdIfReady finds no ready ad and logs the
    // second, which runs at once because the test is already on the UI thread.
    manager.appOpen = new AppOpen("0000000000000004") {
      @Override
      void LoadAd() {
        log.add("load");
      }
    };
    manager.appOpen.ShowAdIfReady();
    assertEquals(List.of("load", "load"), log);

    // onAdDisplayed makes BlackoutManager store the show time as last_appopen; the check allows 5
    // s of slack.
    manager.appOpen.onAdDisplayed(null);
    assertTrue(Math.abs(System.currentTimeMillis()
        - BlackoutManager.instance.sharedPreferences.getLong("last_appopen", 0)) < 5000);
    // Closing and a failed display each start a load, giving four loads in all.
    manager.appOpen.onAdHidden(null);
    manager.appOpen.onAdDisplayFailed(null, null);
    assertEquals(4, log.size());
  }
}
