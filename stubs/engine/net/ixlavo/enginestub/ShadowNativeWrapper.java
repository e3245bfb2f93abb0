// Stand-in for the native game engine (library "app"), which is not in this repository: a
// Robolectric shadow of NativeWrapper, on the test class path only, as the host's part. It answers
// every native method and records what reached each engine. It sends no game events by itself: a
// run plays the engine's part by calling onGameEvent on the activity.
package net.ixlavo.enginestub;

import android.app.Activity;
import android.view.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ixlavo.wordsearch.NativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = NativeWrapper.class, isInAndroidSdk = false)
public class ShadowNativeWrapper {

  /** What one engine received, from onCreate to onDestroy. */
  public static class Engine {
    public final NativeWrapper.PlatformConfig config;
    /** Lifecycle, focus and surface calls in order, such as "onStart" or "surfaceChanged 1 480 800". */
    public final List<String> calls = new ArrayList<>();
    /** Copies of the events as they were at the time of each call: the callers reuse theirs. */
    public final List<NativeWrapper.PlatformEvent> platformEvents = new ArrayList<>();
    public final List<NativeWrapper.KeyEvent> keyEvents = new ArrayList<>();
    public final List<NativeWrapper.MotionEvent> touchEvents = new ArrayList<>();
    public boolean destroyed;

    Engine(NativeWrapper.PlatformConfig config) {
      this.config = config;
    }
  }

  private static final Map<Long, Engine> engines = new LinkedHashMap<>();
  private static long lastHandle;

  /** The engine that the newest onCreate made, or null. */
  public static Engine latest() {
    return engines.isEmpty() ? null : engines.get(lastHandle);
  }

  public static Engine engine(long handle) {
    return engines.get(handle);
  }

  @Resetter
  public static void reset() {
    engines.clear();
  }

  /** A call with a handle that onCreate did not give, or that onDestroy ended, fails as in native code. */
  private static Engine running(long handle) {
    Engine engine = engines.get(handle);
    if (engine == null || engine.destroyed) {
      throw new IllegalStateException("no running engine for handle " + handle);
    }
    return engine;
  }

  @Implementation
  protected static long onCreate(Activity activity, NativeWrapper.PlatformConfig config) {
    engines.put(++lastHandle, new Engine(config));
    return lastHandle;
  }

  @Implementation
  protected static void onDestroy(long nativeHandle) {
    running(nativeHandle).calls.add("onDestroy");
    engines.get(nativeHandle).destroyed = true;
  }

  @Implementation
  protected static void onWindowFocusChanged(long nativeHandle, boolean focus) {
    running(nativeHandle).calls.add("onWindowFocusChanged " + focus);
  }

  @Implementation
  protected static void onStart(long nativeHandle) {
    running(nativeHandle).calls.add("onStart");
  }

  @Implementation
  protected static void onResume(long nativeHandle) {
    running(nativeHandle).calls.add("onResume");
  }

  @Implementation
  protected static void onStop(long nativeHandle) {
    running(nativeHandle).calls.add("onStop");
  }

  @Implementation
  protected static void onPause(long nativeHandle) {
    running(nativeHandle).calls.add("onPause");
  }

  @Implementation
  protected static void surfaceCreated(long nativeHandle, Surface surface) {
    running(nativeHandle).calls.add("surfaceCreated");
  }

  @Implementation
  protected static void surfaceChanged(long nativeHandle, int format, int width, int height) {
    running(nativeHandle).calls.add("surfaceChanged " + format + " " + width + " " + height);
  }

  @Implementation
  protected static void surfaceDestroyed(long nativeHandle) {
    running(nativeHandle).calls.add("surfaceDestroyed");
  }

  /** The engine takes every key and touch event. */
  @Implementation
  protected static boolean dispatchKeyEvent(long nativeHandle, NativeWrapper.KeyEvent event) {
    NativeWrapper.KeyEvent copy = new NativeWrapper.KeyEvent();
    copy.action = event.action;
    copy.keyCode = event.keyCode;
    copy.scanCode = event.scanCode;
    copy.unicodeChar = event.unicodeChar;
    copy.metaState = event.metaState;
    running(nativeHandle).keyEvents.add(copy);
    return true;
  }

  @Implementation
  protected static boolean dispatchTouchEvent(long nativeHandle, NativeWrapper.MotionEvent event) {
    NativeWrapper.MotionEvent copy = new NativeWrapper.MotionEvent();
    copy.action = event.action;
    copy.pointerCount = event.pointerCount;
    copy.x = event.x.clone();
    copy.y = event.y.clone();
    running(nativeHandle).touchEvents.add(copy);
    return true;
  }

  @Implementation
  protected static void dispatchPlatformEvent(long nativeHandle, NativeWrapper.PlatformEvent event) {
    NativeWrapper.PlatformEvent copy = new NativeWrapper.PlatformEvent();
    copy.type = event.type;
    copy.refreshRate = event.refreshRate;
    copy.bannerHeightInPx = event.bannerHeightInPx;
    copy.adRewardedCompletedSuccess = event.adRewardedCompletedSuccess;
    running(nativeHandle).platformEvents.add(copy);
  }
}
