/*
 * Drives LightGameActivity through one run against the engine shadow that records calls: it
 * launches the activity, sizes its surface, plays the engine's part by sending game events, then
 * reads back what reached the engine. The checks show that ads stay off, that consent and
 * interstitial requests are answered at once, and that only the engine's simulated back closes the
 * activity.
 */
package net.ixlavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.ixlavo.enginestub.ShadowNativeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LightGameActivityTest {

  @Test
  public void hostsTheGameWithoutAds() throws Exception {
    AppLaunch.startProcess();
    LightGameActivity activity = AppLaunch.<LightGameActivity>launch(
        new Intent(RuntimeEnvironment.getApplication(), LightGameActivity.class)).get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The surface is the content view's first child, and sizing it to 480 by 800 produces the
    // surfaceChanged call checked below.
    AppLaunch.showSurface((SurfaceView) content.getChildAt(0), 480, 800);
    // latest() returns the engine from the activity's onCreate, so its config is what the activity
    // passed in.
    ShadowNativeWrapper.Engine engine = ShadowNativeWrapper.latest();
    assertFalse(engine.config.adsEnabled);

    NativeWrapper.GameEvent event = new NativeWrapper.GameEvent();
    for (int type : new int[] {NativeWrapper.GAME_EVENT_GDPR_POPUP_REQUESTED,
        NativeWrapper.GAME_EVENT_TRANSITION}) {
      event.type = type;
      activity.onGameEvent(event);
    }
    activity.onBackPressed();
    // Back goes to the engine as a platform event rather than opening a dialog.
    assertNull(ShadowAlertDialog.getLatestDialog());

    List<Integer> types = new ArrayList<>();
    for (NativeWrapper.PlatformEvent platformEvent : engine.platformEvents) {
      types.add(platformEvent.type);
    }
    // Start, consent accepted at once, interstitial answered at once, back
    assertEquals(List.of(3, 1, 3, 2), types);
    // The surface change is still the last recorded call, so the game events and the back press
    // caused no lifecycle, focus or surface call.
    assertEquals("surfaceChanged 1 480 800", engine.calls.get(engine.calls.size() - 1));

    event.type = NativeWrapper.GAME_EVENT_SIMULATE_BACK_PRESSED;
    activity.onGameEvent(event);
    // The engine's simulated back is what finishes the activity.
    assertTrue(activity.isFinishing());
  }
}
