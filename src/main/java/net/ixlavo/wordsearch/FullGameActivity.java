/*
 * Runs the native game in a surface view through NativeHelper and forwards lifecycle, focus, key
 * and touch events to native code through NativeWrapper. It connects the game to ads and GDPR
 * consent through PlatformManager. Requests from native code arrive in onGameEvent, are copied,
 * and are handled on the UI thread. Results go back to native code as PlatformEvent values through
 * dispatchPlatformEvent. One PlatformEvent instance is reused for every dispatch: each call site
 * sets the type and only the payload field it needs, so other fields keep whatever an earlier
 * dispatch left there.
 */
package net.ixlavo.wordsearch;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FullGameActivity extends AppCompatActivity implements NativeWrapper.GameActivityListener {

    private static final String TAG = "Game/FullGameActivity";

    private final NativeHelper mHelper = new NativeHelper();
    /**
     * Because this object is reused, adRewardedCompletedSuccess, for example, keeps its last value
     * when later events of other types are sent.
     */
    private final NativeWrapper.PlatformEvent mPlatformEvent = new NativeWrapper.PlatformEvent();
    private PlatformManager mPlatformManager;
    private Toast mCurrentToast = null;

    private long getNativeHandle() {
        return mHelper.nativeHandle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The last argument is the ad-enabled setting, read through the static
        // PlatformManager.getAdEnabledSettings before any PlatformManager instance exists.
        mHelper.onCreate(this, findViewById(R.id.surfaceView), mPlatformEvent,
                PlatformManager.getAdEnabledSettings(this));

        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);

        // At startup, native code is told that a rewarded ad completed without success, before any
        // ad has been requested.
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_COMPLETED;
        mPlatformEvent.adRewardedCompletedSuccess = false;
        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Each listener callback turns an ad outcome into the matching platform event;
        // onRewardedAdCompleted also carries whether the reward was earned.
        mPlatformManager = new PlatformManager(this, new PlatformManager.Listener() {
            @Override
            public void onInterstitialAdCompleted() {
                mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_NOTIFY_TRANSITION_COMPLETED;
                NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
            }

            @Override
            public void onRewardedAdLoaded() {
                mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_AVAILABLE;
                NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
            }

            @Override
            public void onRewardedAdCompleted(boolean hasRewarded) {
                mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_AD_REWARDED_COMPLETED;
                mPlatformEvent.adRewardedCompletedSuccess = hasRewarded;
                NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
            }
        });

        // Report the banner height to native code.
        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_BANNER_HEIGHT_CHANGED;
        // Sent only after the manager is built, because the height comes from it.
        mPlatformEvent.bannerHeightInPx = mPlatformManager.getMaxBannerHeightInPx();
        NativeWrapper.dispatchPlatformEvent(mHelper.nativeHandle, mPlatformEvent);
    }

    @Override
    protected void onDestroy() {
        mPlatformManager.onDestroy();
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
        // Native code is paused before super.onPause, whereas the other lifecycle callbacks call
        // super first.
        NativeWrapper.onPause(getNativeHandle());
        super.onPause();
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
        // Native code receives only the key events that normal activity dispatch left unconsumed;
        // touch events follow the same rule.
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

    private void showGDPRModalDialog() {
        GDPRConsentDialogHelper.show(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // PlatformManager learns of consent before native code receives the
                        // accepted event.
                        mPlatformManager.onConsentAccepted();
                        mPlatformEvent.type = NativeWrapper.PLATFORM_EVENT_GDPR_POPUP_ACCEPTED;
                        NativeWrapper.dispatchPlatformEvent(getNativeHandle(), mPlatformEvent);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does nothing by default; native code decides, and can ask
        // for the default behaviour with GAME_EVENT_SIMULATE_BACK_PRESSED.
        mHelper.onBackPressed();
    }

    @Override
    public void onGameEvent(NativeWrapper.GameEvent gameEvent) {
        // The event is cloned so that the runnable, which runs later on the UI thread, is
        // unaffected by any later change to the passed object.
        final NativeWrapper.GameEvent event = gameEvent.clone();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Event types without a case here are ignored, since the switch has no default
                // branch.
                switch (event.type) {
                    case NativeWrapper.GAME_EVENT_GDPR_POPUP_REQUESTED:
                        showGDPRModalDialog();
                        break;

                    case NativeWrapper.GAME_EVENT_SIMULATE_BACK_PRESSED:
                        FullGameActivity.super.onBackPressed();
                        break;

                    case NativeWrapper.GAME_EVENT_VIBRATE:
                        mHelper.vibrate(event);
                        break;

                    case NativeWrapper.GAME_EVENT_TRANSITION:
                        mPlatformManager.notifyTransitionForInterstitial();
                        break;

                    case NativeWrapper.GAME_EVENT_AD_REWARDED_REQUEST_DISPLAY:
                        mPlatformManager.showRewardedAd();
                        break;

                    case NativeWrapper.GAME_EVENT_ADS_REQUEST_ENABLE:
                        mPlatformManager.setAdEnabled(true);
                        break;

                    case NativeWrapper.GAME_EVENT_ADS_REQUEST_DISABLE:
                        mPlatformManager.setAdEnabled(false);
                        break;

                    case NativeWrapper.GAME_EVENT_OPEN_URL:
                        mHelper.openLink(event.openUrlLink);
                        break;

                    case NativeWrapper.GAME_EVENT_TRACKING:
                        Log.v(TAG, "TODO: Send tracking : '" + event.tracking + "'");
                        break;

                    case NativeWrapper.GAME_EVENT_TOAST_MESSAGE:
                        // The previous toast is cancelled so a burst of messages replaces one
                        // another instead of queueing.
                        if (mCurrentToast != null)
                            mCurrentToast.cancel();

                        mCurrentToast = Toast.makeText(FullGameActivity.this, event.toastText, Toast.LENGTH_SHORT);
                        mCurrentToast.show();
                }
            }
        });
    }
}
