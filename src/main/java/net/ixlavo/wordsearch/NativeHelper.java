/*
 * Binds one activity and its SurfaceView to the native engine. onCreate gathers the directories,
 * language, audio buffer size, refresh rate and ads flag into a PlatformConfig, prepares files in
 * the cache directory, and creates the engine. Every later call passes back the handle the engine
 * returns. After that the class relays events: surface callbacks, key and touch input, back
 * presses and display refresh-rate changes are repacked into NativeWrapper structures and
 * dispatched, while the vibrate, soft-keyboard and link methods carry out requests. onCreate must
 * run before any other method, and onDestroy releases the engine and zeroes the handle.
 */
package net.ixlavo.wordsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * NativeHelper sets up the native game engine for an activity and forwards its events
 */
public class NativeHelper implements SurfaceHolder.Callback, DisplayManager.DisplayListener {
  private static final String TAG = "Game/NativeHelper";

  private Activity mActivity;
  private SurfaceView mView;
  private InputMethodManager mInputMethodManager;
  private Vibrator mVibrator;
  private AudioManager mAudioManager;
  private DisplayManager mDisplayManager;
  private NativeWrapper.PlatformEvent mPlatformEvent;

  /**
   * One key record and one motion record are reused for every dispatch, so each event overwrites
   * the previous fields instead of allocating a new object.
   */
  private final NativeWrapper.KeyEvent mKeyEvent = new NativeWrapper.KeyEvent();
  private final NativeWrapper.MotionEvent mMotionEvent = new NativeWrapper.MotionEvent();

  /**
   * Holds the handle returned by NativeWrapper.onCreate; it is 0 until onCreate finishes and again
   * after onDestroy.
   */
  public long nativeHandle;

  public void onCreate(
      Activity activity,
      SurfaceView view,
      NativeWrapper.PlatformEvent platformEvent,
      boolean adsEnabled) {
    mActivity = activity;
    mView = view;
    mPlatformEvent = platformEvent;

    // Keep the screen on and hide the navigation bar
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // The callback is registered before the engine exists, so each surface callback forwards
    // whatever nativeHandle holds when it fires.
    mView.getHolder().addCallback(this);

    // Copy the bundled assets from the APK to the cache directory
    Log.v(TAG, "copyAssetsToCacheDir");
    // The engine gets that path as platformConfig.cacheDir.
    copyAssetsToCacheDir();

    mInputMethodManager =
        (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
    mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
    mDisplayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);

    // Create platform config
    NativeWrapper.PlatformConfig platformConfig = new NativeWrapper.PlatformConfig();
    platformConfig.filesDir = mActivity.getApplicationContext().getFilesDir().getAbsolutePath();
    platformConfig.cacheDir = mActivity.getApplicationContext().getCacheDir().getAbsolutePath();
    platformConfig.systemLang = Locale.getDefault().getLanguage();

    // Fixed sample rate; frames per buffer as reported by the device, 1024 as fallback
    platformConfig.audioOutputSampleRate = 44100;
    // parseInt throws NumberFormatException if the property is not a number; a device that
    // reports none (null) or "0" falls back to 1024.
    String framesPerBuffer =
        mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    platformConfig.audioOutputFramesPerBuffer =
        framesPerBuffer == null ? 0 : Integer.parseInt(framesPerBuffer);
    if (platformConfig.audioOutputFramesPerBuffer == 0) {
      platformConfig.audioOutputFramesPerBuffer = 1024;
    }

    // Refresh rate
    var windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
    float refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
    // A display reporting 0 Hz is sent as 60 Hz, while 90.0 passes through unchanged.
    platformConfig.refreshRate = validateRefreshRate(refreshRate);
    Log.v(TAG, "platformConfig.refreshRate = " + platformConfig.refreshRate);

    // Monitor refresh rate changes when user is changing/moving between displays
    mDisplayManager.registerDisplayListener(this, null);

    platformConfig.adsEnabled = adsEnabled;

    // This runs before NativeWrapper.onCreate, so the migrated file is already in the cache
    // directory when the engine is created.
    savePlayerDataToJSON();

    // Initialize the game engine
    nativeHandle = NativeWrapper.onCreate(activity, platformConfig);

    Log.v(TAG, "nativeHandle = " + nativeHandle);
  }

  /**
   * Migrates player data stored under the "playerdata" preference: the string is URL-decoded and
   * written to old_playerdata.json in the cache directory, so "%7B%22level%22%3A3%7D" becomes
   * {"level":3}. Nothing happens when the key is absent. The preference is not removed, so the
   * file is rewritten on every onCreate, and any failure is rethrown unchecked and aborts
   * onCreate.
   */
  private void savePlayerDataToJSON() {
    var preferences =
        mActivity.getSharedPreferences("com.blackout.word.v2.playerprefs", Context.MODE_PRIVATE);
    var playerData = preferences.getString("playerdata", null);
    if (playerData == null) {
      return;
    }

    Log.v(TAG, "Create old_playerdata.json with playerdata from Unity version");

    try {
      playerData = URLDecoder.decode(playerData, "UTF-8");

      // FileOutputStream truncates an existing file, and getBytes uses the platform default
      // charset, which is UTF-8 on Android.
      try (var fos = new FileOutputStream(new File(mActivity.getCacheDir(), "old_playerdata.json"))) {
        fos.write(playerData.getBytes());
        fos.flush();
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The display listener and surface callback are removed before the engine is destroyed, so
   * neither can reach the freed handle; any dispatch after this passes 0.
   */
  protected void onDestroy() {
    mDisplayManager.unregisterDisplayListener(this);
    mView.getHolder().removeCallback(this);

    NativeWrapper.onDestroy(nativeHandle);
    nativeHandle = 0;
  }

  @Override
  public void onDisplayChanged(int displayId) {
    // Only changes to the display showing this view are forwarded; a detached view has no display
    // and is ignored.
    if (mView == null
        || mView.getDisplay() == null
        || displayId != mView.getDisplay().getDisplayId()) {
      return;
    }

    // mPlatformEvent is one shared object, also used by onBackPressed, so fields not set for an
    // event keep their last values.
    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_REFRESH_RATE_CHANGED;
    mPlatformEvent.refreshRate = validateRefreshRate(mView.getDisplay().getRefreshRate());

    NativeWrapper.dispatchPlatformEvent(nativeHandle, mPlatformEvent);
  }

  @Override
  public void onDisplayAdded(int displayId) {}

  @Override
  public void onDisplayRemoved(int displayId) {}

  /**
   * On ACTION_DOWN, unicodeChar is computed with the meta state, so Shift+A gives 'A'. For
   * ACTION_MULTIPLE with KEYCODE_UNKNOWN, which carries a string, only its first character is
   * sent. Any other action sends 0. The engine's boolean result is returned unchanged.
   */
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    int action = event.getAction();
    int unicodeChar = 0;

    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      unicodeChar = event.getUnicodeChar(event.getMetaState());
    } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE
        && keyCode == KeyEvent.KEYCODE_UNKNOWN) {
      unicodeChar = event.getCharacters().charAt(0);
    }

    mKeyEvent.action = action;
    mKeyEvent.keyCode = keyCode;
    mKeyEvent.scanCode = event.getScanCode();
    mKeyEvent.unicodeChar = unicodeChar;
    mKeyEvent.metaState = event.getMetaState();
    return NativeWrapper.dispatchKeyEvent(nativeHandle, mKeyEvent);
  }

  /**
   * Coordinates are rebased onto the view: a raw touch at (300, 500) with the view on screen at
   * (0, 120) moves the event to (300, 380). setLocation shifts every pointer by the same offset,
   * so the per-pointer X and Y read below are view-relative too, and the caller's event object is
   * itself modified. action is the raw getAction value, pointer index bits included, and the
   * record's x and y arrays have ten slots.
   */
  public boolean dispatchTouchEvent(MotionEvent event) {
    int rawX = (int) event.getRawX();
    int rawY = (int) event.getRawY();
    int action = event.getAction();

    // convert screen coordinates to view coordinates
    int[] locs = new int[] {0, 0};
    mView.getLocationOnScreen(locs);
    event.setLocation(rawX - locs[0], rawY - locs[1]);

    mMotionEvent.action = action;
    mMotionEvent.pointerCount = event.getPointerCount();
    for (int i = 0; i < mMotionEvent.pointerCount; i++) {
      mMotionEvent.x[i] = (int) event.getX(i);
      mMotionEvent.y[i] = (int) event.getY(i);
    }
    return NativeWrapper.dispatchTouchEvent(nativeHandle, mMotionEvent);
  }

  public void onBackPressed() {
    mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_BACK_PRESSED;
    NativeWrapper.dispatchPlatformEvent(nativeHandle, mPlatformEvent);
  }

  /**
   * Requests the keyboard for the window's decor view as an implicit request.
   */
  public void showSoftInput() {
    mInputMethodManager.showSoftInput(
        mActivity.getWindow().getDecorView(), InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * HIDE_IMPLICIT_ONLY hides the keyboard only when the user did not open it explicitly.
   */
  public void hideSoftInput() {
    mInputMethodManager.hideSoftInputFromWindow(
        mView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  /**
   * On Android 10 and later, duration and amplitude go into a one-shot effect, whose amplitude
   * must be 1 to 255 or the default constant. Earlier versions scale the duration by the amplitude
   * instead: 200 ms at 128 gives (int)(200*128/255.0) = 100 ms.
   */
  public void vibrate(NativeWrapper.GameEvent event) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      mVibrator.vibrate(
          VibrationEffect.createOneShot(event.vibrateDuration, event.vibrateAmplitude));
    } else {
      mVibrator.vibrate((int) (event.vibrateDuration * event.vibrateAmplitude / 255.0f));
    }
  }

  /**
   * Each surface callback is forwarded with the current handle; the new Surface object goes only
   * to the engine.
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    NativeWrapper.surfaceCreated(nativeHandle, holder.getSurface());
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    NativeWrapper.surfaceChanged(nativeHandle, format, width, height);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    NativeWrapper.surfaceDestroyed(nativeHandle);
  }

  /**
   * Copies in 1024-byte chunks until read returns -1; the caller's try-with-resources closes both
   * streams.
   */
  private void copyFile(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Copies each entry of the APK's assets/assets folder, flattened, into the cache directory and
   * overwrites older copies. A subfolder cannot be opened as a stream, so its exception is logged
   * and the loop moves on to the next entry. A failure to list the folder is only logged.
   */
  private void copyAssetsToCacheDir() {
    AssetManager assetManager = mActivity.getAssets();
    try {
      String[] assetDirectory = assetManager.list("assets");
      if (assetDirectory == null) return;
      for (String file : assetDirectory) {
        try (InputStream in = assetManager.open("assets/" + file);
            var out = new FileOutputStream(new File(mActivity.getCacheDir(), file))) {
          copyFile(in, out);
          out.flush();
          Log.v(TAG, "\"files/" + file + "\" copied");
        } catch (Exception e) {
          // Not a file, copy recursively (TODO)
          Log.v(TAG, "Cannot copy folder (TODO): " + e);
        }
      }
    } catch (IOException e) {
      Log.v(TAG, "IOException: " + e);
    }
  }

  /**
   * startActivity throws ActivityNotFoundException when no installed app can view the URI.
   */
  public void openLink(String link) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    mActivity.startActivity(browserIntent);
  }

  // Fall back to 60 Hz when the reported rate is below 1 Hz
  private float validateRefreshRate(float refreshRate) {
    return refreshRate < 1.0f ? 60.0f : refreshRate;
  }
}
