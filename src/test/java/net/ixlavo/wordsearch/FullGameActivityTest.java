/*
 * Robolectric tests of FullGameActivity as the bridge between Android and the native engine. Each
 * test starts the app through AppLaunch, then drives the activity with lifecycle steps, input,
 * display changes and engine game events. It then checks what the engine record from
 * ShadowNativeWrapper.latest() received: its PlatformConfig, forwarded calls, key and touch
 * events, and platform events. Where the activity posts work to the main looper, the tests idle
 * that looper before checking.
 */
package net.ixlavo.wordsearch;

import static net.ixlavo.wordsearch.AppLaunch.run;
import static net.ixlavo.wordsearch.AppLaunch.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import barcelona.blackout.max.MaxManager;
import barcelona.blackout.max.Rewarded;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ixlavo.enginestub.ShadowNativeWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FullGameActivityTest {
  /**
   * Saved when the test object is built, so restoreLocale can undo the consent test's
   * Locale.setDefault calls before the next test.
   */
  private final Locale defaultLocale = Locale.getDefault();

  @After
  public void restoreLocale() {
    Locale.setDefault(defaultLocale);
  }

  /**
   * Fetched again on each call, so the helpers always read the engine of the latest start.
   */
  private static ShadowNativeWrapper.Engine engine() {
    return ShadowNativeWrapper.latest();
  }

  /**
   * Event types in the order the engine received them.
   */
  private static List<Integer> platformEventTypes() {
    List<Integer> types = new ArrayList<>();
    for (NativeWrapper.PlatformEvent event : engine().platformEvents) {
      types.add(event.type);
    }
    return types;
  }

  /**
   * Throws if the engine has received no platform event yet.
   */
  private static NativeWrapper.PlatformEvent lastPlatformEvent() {
    List<NativeWrapper.PlatformEvent> events = engine().platformEvents;
    return events.get(events.size() - 1);
  }

  private static void gameEvent(FullGameActivity activity, int type) {
    NativeWrapper.GameEvent event = new NativeWrapper.GameEvent();
    event.type = type;
    event.vibrateDuration = 100;
    event.vibrateAmplitude = 128;
    event.openUrlLink = "https://example.org/words";
    // Numbered by the toasts shown so far, so the first toast reads "toast 0" and the next "toast
    // 1".
    event.toastText = "toast " + ShadowToast.shownToastCount();
    event.tracking = "level_end";
    activity.onGameEvent(event);
  }

  @Test
  public void startsTheEngineWithAssetsPlayerDataConfigAndStartEvents() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Stored percent-encoded; the test expects it written out decoded as old_playerdata.json in
    // the cache directory.
    app.getSharedPreferences("com.blackout.word.v2.playerprefs", Context.MODE_PRIVATE)
        .edit().putString("playerdata", "%7B%22words%22%3A%5B%22cat%22%5D%7D").commit();
    // Set to off beforehand, so the adsEnabled assertion below can tell whether the launch turned
    // it on.
    PlatformManager.setAdEnabledSettings(app, false);

    FullGameActivity activity = startGame().get();

    assertTrue(activity.findViewById(R.id.surfaceView) instanceof SurfaceView);
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    File cache = app.getCacheDir();
    assertTrue(new File(cache, "README.txt").isFile());
    assertEquals("{\"words\":[\"cat\"]}",
        new String(Files.readAllBytes(new File(cache, "old_playerdata.json").toPath())));

    NativeWrapper.PlatformConfig config = engine().config;
    // Paths and language are expected straight from the app's context and the default locale.
    assertEquals(app.getFilesDir().getAbsolutePath(), config.filesDir);
    assertEquals(cache.getAbsolutePath(), config.cacheDir);
    assertEquals(Locale.getDefault().getLanguage(), config.systemLang);
    assertEquals(44100, config.audioOutputSampleRate);
    // The device reports no frames per buffer
    assertEquals(1024, config.audioOutputFramesPerBuffer);
    assertEquals(60f, config.refreshRate, 0f);
    // StartupActivity switches ads on again before it opens the game
    assertTrue(config.adsEnabled);

    // Three events arrive at start, of types 3, 5 and 7. The second carries
    // adRewardedCompletedSuccess false, and the last carries a banner height of 50 px.
    assertEquals(List.of(3, 5, 7), platformEventTypes());
    assertFalse(engine().platformEvents.get(1).adRewardedCompletedSuccess);
    assertEquals(50f, lastPlatformEvent().bannerHeightInPx, 0f);
  }

  @Test
  public void forwardsLifecycleFocusAndSurface() throws Exception {
    ActivityController<FullGameActivity> game = startGame();
    ShadowNativeWrapper.Engine engine = engine();
    // restart() produces no entry of its own: the expected list goes from onStop straight to
    // onStart.
    game.pause().stop().restart().resume().windowFocusChanged(false);
    SurfaceView view = game.get().findViewById(R.id.surfaceView);
    // Only the first registered surface callback gets surfaceDestroyed, with a null holder.
    shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceDestroyed(null);
    game.pause().stop().destroy();

    // The 1 in surfaceChanged is PixelFormat.RGBA_8888, passed by AppLaunch.showSurface together
    // with the 1080 by 2340 size.
    assertEquals(List.of("onStart", "onResume", "onWindowFocusChanged true", "surfaceCreated",
        "surfaceChanged 1 1080 2340", "onPause", "onStop", "onStart", "onResume",
        "onWindowFocusChanged false", "surfaceDestroyed", "onPause", "onStop", "onDestroy"),
        engine.calls);
  }

  @Test
  public void forwardsKeysWithTheirCharacterAndTouchesInViewCoordinates() throws Exception {
    FullGameActivity activity = startGame().get();

    // A key down is consumed and carries its character; the matching up is expected with
    // unicodeChar 0.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
    // A KeyEvent built from the text "éa" is ACTION_MULTIPLE, and only its first character, é, is
    // forwarded.
    activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "éa", 0, 0));
    List<NativeWrapper.KeyEvent> keys = engine().keyEvents;
    assertEquals(3, keys.size());
    assertEquals(KeyEvent.KEYCODE_A, keys.get(0).keyCode);
    assertEquals('a', keys.get(0).unicodeChar);
    assertEquals(KeyEvent.ACTION_UP, keys.get(1).action);
    assertEquals(0, keys.get(1).unicodeChar);
    assertEquals(KeyEvent.ACTION_MULTIPLE, keys.get(2).action);
    assertEquals('é', keys.get(2).unicodeChar);

    View view = activity.findViewById(R.id.surfaceView);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    // The margins move the surface 30 px right and 120 px down. Idling the looper runs the layout,
    // so getLocationOnScreen sees them.
    params.leftMargin = 30;
    params.topMargin = 120;
    view.setLayoutParams(params);
    shadowOf(activity.getMainLooper()).idle();
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    assertEquals(30, location[0]);

    long now = SystemClock.uptimeMillis();
    // A touch at screen x 500 reaches the engine as 500 - 30 = 470. Its y likewise has the view's
    // screen top taken off, which is read back rather than assumed to be 120.
    assertTrue(activity.dispatchTouchEvent(
        MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 900, 0)));
    NativeWrapper.MotionEvent touch = engine().touchEvents.get(0);
    assertEquals(MotionEvent.ACTION_DOWN, touch.action);
    assertEquals(1, touch.pointerCount);
    assertEquals(470, touch.x[0]);
    assertEquals(900 - location[1], touch.y[0]);
  }

  @Test
  public void backGoesToTheEngineAndGameEventTwoFinishes() throws Exception {
    FullGameActivity activity = startGame().get();

    // Back is handed to the engine as a platform event and the activity stays open; the engine's
    // simulated back is what finishes it.
    activity.onBackPressed();
    assertEquals(NativeWrapper.PLATFORM_EVENT_BACK_PRESSED, lastPlatformEvent().type);
    assertFalse(activity.isFinishing());

    gameEvent(activity, NativeWrapper.GAME_EVENT_SIMULATE_BACK_PRESSED);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void showsTheConsentDialogInTheDeviceLanguageAndReportsTheAccept() throws Exception {
    FullGameActivity activity = startGame(Map.of()).get();
    // The ad networks have no consent until the user accepts
    assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));

    // The dialog text follows Locale.getDefault() at the time of the request, so French gives the
    // French title.
    Locale.setDefault(Locale.FRANCE);
    gameEvent(activity, NativeWrapper.GAME_EVENT_GDPR_POPUP_REQUESTED);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Bienvenue !", shadowOf(dialog).getTitle().toString());
    // Not cancelable: back and outside taps do not close it, so a button must be pressed.
    assertFalse(shadowOf(dialog).isCancelable());
    TextView text = (TextView) shadowOf(dialog).getView();
    // The message is a Spanned whose two URLSpans link the EULA first and the privacy page second.
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
    assertEquals("https://studio.example/eula.php", links[0].getURL());
    assertEquals("https://studio.example/privacy.php", links[1].getURL());

    // Clicking accept, then idling, closes the dialog, reports the acceptance to the engine and
    // grants AppLovin consent.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(activity.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertEquals(NativeWrapper.PLATFORM_EVENT_GDPR_POPUP_ACCEPTED, lastPlatformEvent().type);
    assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));

    // A language without a translation falls back to English
    Locale.setDefault(Locale.JAPAN);
    gameEvent(activity, NativeWrapper.GAME_EVENT_GDPR_POPUP_REQUESTED);
    dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Welcome!", shadowOf(dialog).getTitle().toString());
  }

  @Test
  public void answersTheEnginesGameEvents() throws Exception {
    FullGameActivity activity = startGame().get();
    // Lets the SDK threads and the looper run 5 s more before ad events are sent.
    run(5000);

    // Vibrates for the 100 ms that gameEvent puts in vibrateDuration.
    gameEvent(activity, NativeWrapper.GAME_EVENT_VIBRATE);
    assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE))
        .getMilliseconds());

    // No interstitial is loaded: the transition completes at once
    gameEvent(activity, NativeWrapper.GAME_EVENT_TRANSITION);
    assertEquals(NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED, lastPlatformEvent().type);

    // No rewarded ad is loaded: it completes without the reward
    engine().platformEvents.clear();
    // The list was cleared just before, and the completion is posted, so the looper is idled and
    // then exactly one event is expected.
    gameEvent(activity, NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY);
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(List.of(NativeWrapper.PLATFORM_EVENT_AD_REWARDED_COMPLETED), platformEventTypes());
    assertFalse(lastPlatformEvent().adRewardedCompletedSuccess);

    // The banner is a direct child of the content view and starts GONE. Enable and disable events
    // switch it once the looper has run.
    MaxAdView banner = findBanner(activity.findViewById(android.R.id.content));
    assertEquals(View.GONE, banner.getVisibility());
    gameEvent(activity, NativeWrapper.GAME_EVENT_ADS_REQUEST_ENABLE);
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(View.VISIBLE, banner.getVisibility());
    gameEvent(activity, NativeWrapper.GAME_EVENT_ADS_REQUEST_DISABLE);
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(View.GONE, banner.getVisibility());

    // The link opens as an ACTION_VIEW intent on gameEvent's openUrlLink.
    gameEvent(activity, NativeWrapper.GAME_EVENT_OPEN_URL);
    Intent link = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("https://example.org/words", link.getDataString());

    // A second toast cancels the first. Its text is "toast 1" because one toast had been shown
    // when its event was built.
    gameEvent(activity, NativeWrapper.GAME_EVENT_TOAST_MESSAGE);
    Toast first = ShadowToast.getLatestToast();
    gameEvent(activity, NativeWrapper.GAME_EVENT_TOAST_MESSAGE);
    assertTrue(shadowOf(first).isCancelled());
    assertEquals("toast 1", ShadowToast.getTextOfLatestToast());

    // Tracking events are logged under the activity's tag, with the value in single quotes.
    gameEvent(activity, NativeWrapper.GAME_EVENT_TRACKING);
    assertTrue(ShadowLog.getLogsForTag("Game/FullGameActivity").stream()
        .anyMatch(log -> log.msg.contains("'level_end'")));
  }

  /**
   * Searches only the direct children of the content view and fails the test if none is a
   * MaxAdView.
   */
  private static MaxAdView findBanner(ViewGroup content) {
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof MaxAdView) {
        return (MaxAdView) content.getChildAt(i);
      }
    }
    throw new AssertionError("no banner");
  }

  @Test
  public void reportsALoadedRewardedAdOnceAndStopsPollingWhenDestroyed() throws Exception {
    ActivityController<FullGameActivity> game = startGame();
    // Three seconds in, the rewarded ad is replaced by one that always reports loaded, ahead of
    // the first check.
    run(3000);
    MaxManager.instance.rewarded = new Rewarded("0000000000000003", "") {
      @Override
      public boolean IsLoaded() {
        return true;
      }
    };

    // The first check comes 15 s after the start, then polling stops
    shadowOf(game.get().getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
    // Over 30 s of looper time the availability event appears exactly once.
    assertEquals(1, platformEventTypes().stream()
        .filter(type -> type == NativeWrapper.PLATFORM_EVENT_AD_REWARDED_AVAILABLE).count());

    // A rewarded ad re-arms it; once the activity is gone, nothing reaches the ended engine
    gameEvent(game.get(), NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY);
    // This part has no assertion: it passes if the re-armed checks run after destroy without
    // throwing.
    game.pause().stop().destroy();
    shadowOf(game.get().getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
  }

  @Test
  public void reportsRefreshRateChangesWithASixtyHertzFallback() throws Exception {
    FullGameActivity activity = startGame().get();

    ShadowDisplay display = shadowOf(activity.findViewById(R.id.surfaceView).getDisplay());
    // changeDisplay notifies display listeners of the new rate, and idling the main looper
    // delivers the change before the check.
    display.setRefreshRate(90f);
    ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "land");
    shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    assertEquals(NativeWrapper.PLATFORM_EVENT_REFRESH_RATE_CHANGED, lastPlatformEvent().type);
    assertEquals(90f, lastPlatformEvent().refreshRate, 0f);

    // A rate of 0.5 Hz is expected to be reported as the 60 Hz fallback.
    display.setRefreshRate(0.5f);
    ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "port");
    shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    assertEquals(60f, lastPlatformEvent().refreshRate, 0f);
  }
}
