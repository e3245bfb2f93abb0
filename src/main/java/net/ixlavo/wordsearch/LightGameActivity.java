/*
 * Runs the native game in a SurfaceView built in code. It forwards lifecycle, focus, key and touch
 * events the same way FullGameActivity does, but has no ad or consent handling. It passes false
 * where FullGameActivity passes the ad setting, and answers a GDPR request by reporting acceptance
 * at once without showing a dialog. A transition request is reported completed immediately, and a
 * simulated back press also finishes the activity.
 */
package net.ixlavo.wordsearch;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class LightGameActivity extends Activity implements NativeWrapper.GameActivityListener {

    private static final String TAG = "Game";

    private final NativeHelper mHelper = new NativeHelper();
    /**
     * Reused for every dispatch, so fields a dispatch does not set keep their earlier values.
     */
    private final NativeWrapper.PlatformEvent mPlatformEvent = new NativeWrapper.PlatformEvent();

    // Loads the native 'app' library.
    static {
        System.loadLibrary("app");
    }

    private long getNativeHandle() {
        return mHelper.nativeHandle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "----------------------------------------------------------------");
        super.onCreate(savedInstanceState);

        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        mHelper.onCreate(this, surfaceView, mPlatformEvent, false);

        // Sent right after the helper is created, as FullGameActivity also does at startup.
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
    }

    @Override
    protected void onDestroy() {
        mHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NativeWrapper.onStart(getNativeHandle());
    }

    @Override
    protected void onStop() {
        super.onStop();
        NativeWrapper.onStop(getNativeHandle());
    }

    @Override
    protected void onPause() {
        // Unlike FullGameActivity, super.onPause runs before native code is paused.
        super.onPause();
        NativeWrapper.onPause(getNativeHandle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeWrapper.onResume(getNativeHandle());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NativeWrapper.onWindowFocusChanged(getNativeHandle(), hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Native code receives only the key or touch events that normal activity dispatch left
        // unconsumed.
        if (super.dispatchKeyEvent(event))
            return true;
        return mHelper.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (super.dispatchTouchEvent(ev))
            return true;
        return mHelper.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back handling is left to native code, which can trigger the
        // default behaviour through GAME_EVENT_SIMULATE_BACK_PRESSED.
        mHelper.onBackPressed();
    }

    public void adsSetEnable(boolean enable) {
        Log.v(TAG, "adsSetEnable(" + enable + ") (not implemeneted)");
    }

    private void showGDPRModalDialog() {
        Log.v(TAG, "showGDPRModalDialog() (not implemeneted)");
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_GDPR_POPUP_ACCEPTED;
        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
    }

    @Override
    public void onGameEvent(NativeWrapper.GameEvent gameEvent) {
        // Cloned so the runnable, which runs later on the UI thread, reads the values as they were
        // at the time of the call.
        final NativeWrapper.GameEvent event = gameEvent.clone();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only five event types are handled; toast, ad, tracking and other requests fall
                // through the switch and are ignored.
                switch (event.type) {
                    case NativeWrapper.GAME_EVENT_SIMULATE_BACK_PRESSED:
                        LightGameActivity.super.onBackPressed();
                        // After the default back handling, finish() also closes the activity
                        // explicitly.
                        LightGameActivity.this.finish();
                        break;

                    case NativeWrapper.GAME_EVENT_OPEN_URL:
                        mHelper.openLink(event.openUrlLink);
                        break;

                    case NativeWrapper.GAME_EVENT_TRANSITION:
                        // The transition is reported completed at once, with no interstitial in
                        // between.
                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                        break;

                    case NativeWrapper.GAME_EVENT_VIBRATE:
                        mHelper.vibrate(event);
                        break;

                    case NativeWrapper.GAME_EVENT_GDPR_POPUP_REQUESTED:
                        showGDPRModalDialog();
                        break;
                }
            }
        });
    }
}
