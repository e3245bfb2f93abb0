package net.ixlavo.wordsearch;

import android.app.Activity;
import android.view.Surface;

/** Bindings to the native game engine and the types it consumes */
public class NativeWrapper {

  //
  // BEGIN: Native Wrapper Methods
  //
  public static native long onCreate(Activity activity, PlatformConfig config);

  /**
   * Every call below takes the handle returned by onCreate; NativeHelper sets its copy to 0 after
   * onDestroy.
   */
  public static native void onDestroy(long nativeHandle);

  public static native void onWindowFocusChanged(long nativeHandle, boolean focus);

  public static native void onStart(long nativeHandle);

  public static native void onResume(long nativeHandle);

  public static native void onStop(long nativeHandle);

  public static native void surfaceCreated(long nativeHandle, Surface surface);

  public static native void surfaceChanged(long nativeHandle, int format, int width, int height);

  public static native void surfaceDestroyed(long nativeHandle);

  public static native void onPause(long nativeHandle);

  public static native boolean dispatchKeyEvent(long nativeHandle, KeyEvent event);

  public static native boolean dispatchTouchEvent(long nativeHandle, MotionEvent event);

  public static native void dispatchPlatformEvent(long nativeHandle, PlatformEvent event);
  //
  // END: Native Wrapper Methods
  //

  //
  // BEGIN: Native Consumable Types
  //
  /** PlatformConfig stores platform specific data to be passed to the game */
  public static class PlatformConfig {
    /** Absolute path of the app's files directory */
    public String filesDir;

    /** Absolute path of the app's cache directory */
    public String cacheDir;

    /** Language code in ISO 639-1 */
    public String systemLang;

    /** Audio output sample rate */
    public int audioOutputSampleRate;

    /** Number of frames per buffer of the output device */
    public int audioOutputFramesPerBuffer;

    /** Screen refresh rate of the device */
    public float refreshRate;

    /** Indicates ads should be enabled in the game */
    public boolean adsEnabled;
  }

  /**
   * One instance is reused for all platform events; type tells which of the other fields is meant,
   * and the rest hold stale values.
   */
  public static class PlatformEvent {
    public int type;
    public float refreshRate;
    public float bannerHeightInPx;
    public boolean adRewardedCompletedSuccess;
  }

  /**
   * KeyEvent
   *
   * <p>Wrap original KeyEvent class with only the important fields
   */
  public static class KeyEvent {
    /**
     * action, keyCode, scanCode and metaState are copied unchanged from android.view.KeyEvent.
     */
    public int action;
    public int keyCode;
    public int scanCode;

    /** Unicode character produced by the key, 0 if none */
    public int unicodeChar;

    public int metaState;
  }

  /**
   * MotionEvent
   *
   * <p>Wrap original MotionEvent class with only the important fields and flatten it
   */
  public static class MotionEvent {
    /**
     * The raw getAction() value, so for ACTION_POINTER_DOWN and ACTION_POINTER_UP the pointer
     * index is packed into the high bits.
     */
    public int action;
    public int pointerCount;
    /**
     * Fixed capacity of 10. Only the first pointerCount entries belong to the current event; later
     * ones keep values from earlier events.
     */
    public int[] x = new int[10];
    public int[] y = new int[10];
  }

  public interface GameActivityListener {
    void onGameEvent(GameEvent event);
  }

  /**
   * vibrateAmplitude and vibrateDuration go to NativeHelper.vibrate, and the amplitude must stay
   * within 1 to 255 there.
   */
  public static class GameEvent {
    public int type;
    public String openUrlLink;
    public int vibrateAmplitude;
    public int vibrateDuration;
    public String playMusicFilePath;
    public String toastText;
    public String tracking;

    /**
     * Copies field by field without super.clone(); a new field must be added here too or copies
     * silently lose it.
     */
    @Override
    public GameEvent clone() {
      var newEvent = new GameEvent();
      newEvent.type = type;
      newEvent.openUrlLink = openUrlLink;
      newEvent.vibrateAmplitude = vibrateAmplitude;
      newEvent.vibrateDuration = vibrateDuration;
      newEvent.playMusicFilePath = playMusicFilePath;
      newEvent.toastText = toastText;
      newEvent.tracking = tracking;
      return newEvent;
    }
  }

  //
  // END: Native Consumable Types
  //

  //
  // BEGIN: Game Events
  //
  public static final int GAME_EVENT_INVALID = 0;

  /**
   * These integers travel as the type field across the native boundary; renumbering one changes
   * what the engine receives.
   */
  public static final int GAME_EVENT_GDPR_POPUP_REQUESTED = 1;
  public static final int GAME_EVENT_SIMULATE_BACK_PRESSED = 2;

  public static final int GAME_EVENT_VIBRATE = 3;
  public static final int GAME_EVENT_TRANSITION = 4;
  public static final int GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY = 5;
  public static final int GAME_EVENT_ADS_REQUEST_ENABLE = 6;
  public static final int GAME_EVENT_ADS_REQUEST_DISABLE = 7;
  public static final int GAME_EVENT_OPEN_URL = 8;
  public static final int GAME_EVENT_PLAY_MUSIC = 9;
  public static final int GAME_EVENT_STOP_MUSIC = 10;
  public static final int GAME_EVENT_TOAST_MESSAGE = 11;
  public static final int GAME_EVENT_TRACKING = 12;
  //
  // END: Game Events
  //

  //
  // BEGIN: Platform Events
  //
  public static final int PLATFORM_EVENT_INVALID = 0;
  /**
   * A separate number space from the game events: 2 is BACK_PRESSED in both lists, and 0 is
   * INVALID in both.
   */
  public static final int PLATFORM_EVENT_GDPR_POPUP_ACCEPTED = 1;
  public static final int PLATFORM_EVENT_BACK_PRESSED = 2;
  public static final int PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED = 3;
  public static final int PLATFORM_EVENT_AD_REWARDED_AVAILABLE = 4;
  public static final int PLATFORM_EVENT_AD_REWARDED_COMPLETED = 5;
  public static final int PLATFORM_EVENT_REFRESH_RATE_CHANGED = 6;
  public static final int PLATFORM_EVENT_BANNER_HEIGHT_CHANGED = 7;
  //
  // END: Platform Events
  //
}
