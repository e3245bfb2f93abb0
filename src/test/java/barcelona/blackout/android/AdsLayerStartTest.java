package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import barcelona.blackout.max.MaxManager;

import com.android.volley.RequestQueue;
import com.applovin.sdk.AppLovinSdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixlavo.wordsearch.AppLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ads and analytics layer's first start, alone in its process: no earlier timer retries. */
@RunWith(RobolectricTestRunner.class)
public class AdsLayerStartTest {

  @Test
  public void startsOfflineCountsTheSessionAndRetriesTheTrackingServer() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    AppLaunch.startProcess();
    RequestQueue queue = VolleyManager.getInstance(RuntimeEnvironment.getApplication())
        .getRequestQueue();
    queue.addRequestEventListener((request, event) -> {
      if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
        requests.add(request.getUrl());
      }
    });
    AppLaunch.openGame();
    AppLaunch.run(6000);

    BlackoutManager manager = BlackoutManager.instance;
    assertEquals(1, manager.sharedPreferences.getInt("session", 0));
    assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()),
        manager.sharedPreferences.getString("first_open_day", ""));
    assertTrue(manager.isFirstLaunch);
    assertNotNull(manager.maxManager);
    // MAX started with the test devices: the first session's rewarded ad exists
    assertNotNull(MaxManager.instance.rewarded);
    assertEquals(3, AppLovinSdk.getInstance(manager.unityActivity).getSettings()
        .getTestDeviceAdvertisingIds().size());
    // The tracking server cannot be reached: the id request fails and is sent again 4 s later
    assertTrue(requests.get(0).startsWith("https://track.example/newuser?g=word&v=2.03&"));
    assertEquals(2, requests.stream().filter(url -> url.contains("/newuser?")).count());
    assertTrue(manager.retryCount >= 1);
  }
}
