package net.ixlavo.wordsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import net.ixlavo.enginestub.ShadowNativeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: the app launched as a device launches it when the user taps its icon, with
 * Robolectric as the host (`mvn -B test -Dtest=AppLaunch`). Robolectric creates the manifest's
 * Application; this does the rest of the host's part and no more: the manifest's init providers
 * and permissions, the launcher activity, the activity that it starts, the surface callbacks and
 * the passing of time. Then it prints the screen and what the engine stand-in received. The tests
 * start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

  /** Grants the manifest's permissions, then starts its content providers, highest initOrder first. */
  @SuppressWarnings("unchecked")
  public static void startProcess() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
    shadowOf(app).grantPermissions(info.requestedPermissions);
    ProviderInfo[] providers = info.providers.clone();
    Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
    for (ProviderInfo provider : providers) {
      Robolectric.setupContentProvider(
          (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
    }
  }

  /** Launches the activity that the intent names, as the system does, and brings it to the front. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
    Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
    if (controller.get().isFinishing()) {
      return controller.destroy();
    }
    return controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
  }

  /** Fires the callbacks that a device fires when the view's surface is ready. */
  public static void showSurface(SurfaceView view, int width, int height) {
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }
  }

  /** Lets the SDKs' threads and the main looper's clock run together, in steps of 100 ms. */
  public static void run(long millis) throws InterruptedException {
    for (long t = 0; t < millis; t += 100) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  /** The whole start: the process, then the game as {@link #openGame} opens it. */
  public static ActivityController<FullGameActivity> startGame() throws Exception {
    startProcess();
    return openGame();
  }

  /**
   * The whole start with remote config values, which cannot be fetched offline: set as defaults,
   * they stand for the console's. Returns once MAX has had time to start.
   */
  public static ActivityController<FullGameActivity> startGame(Map<String, Object> remoteConfig)
      throws Exception {
    startProcess();
    FirebaseRemoteConfig.getInstance().setDefaultsAsync(remoteConfig);
    ActivityController<FullGameActivity> game = openGame();
    run(4000);
    return game;
  }

  /** The launcher activity from the manifest, then the activity that it starts, with its surface. */
  public static ActivityController<FullGameActivity> openGame() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    ActivityController<Activity> startup =
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    ActivityController<FullGameActivity> game =
        launch(shadowOf(startup.get()).getNextStartedActivity());
    showSurface(game.get().findViewById(R.id.surfaceView), 1080, 2340);
    return game;
  }

  @Test
  public void launch() throws Exception {
    ActivityController<FullGameActivity> game = startGame();
    run(5000);

    Activity activity = game.get();
    System.out.println("Screen: " + activity.getClass().getName()
        + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
    printViews(activity.findViewById(android.R.id.content), "  ");

    ShadowNativeWrapper.Engine engine = ShadowNativeWrapper.latest();
    NativeWrapper.PlatformConfig config = engine.config;
    System.out.println("Engine received PlatformConfig: filesDir=" + config.filesDir
        + " cacheDir=" + config.cacheDir + " systemLang=" + config.systemLang
        + " audioOutputSampleRate=" + config.audioOutputSampleRate
        + " audioOutputFramesPerBuffer=" + config.audioOutputFramesPerBuffer
        + " refreshRate=" + config.refreshRate + " adsEnabled=" + config.adsEnabled);
    System.out.println("Engine received calls: " + engine.calls);
    for (NativeWrapper.PlatformEvent event : engine.platformEvents) {
      System.out.println("Engine received platform event: type=" + event.type
          + " refreshRate=" + event.refreshRate + " bannerHeightInPx=" + event.bannerHeightInPx
          + " adRewardedCompletedSuccess=" + event.adRewardedCompletedSuccess);
    }
  }

  private static void printViews(View view, String indent) {
    String id = "";
    if (view.getId() != View.NO_ID) {
      try {
        id = " @" + view.getResources().getResourceEntryName(view.getId());
      } catch (Resources.NotFoundException e) {
        id = " #" + view.getId();
      }
    }
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + id + text
        + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printViews(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
