/*
 * Checks the startup screen under Robolectric. Launching from the launcher turns the stored ads
 * setting on, starts FullGameActivity and finishes. A screen that has been set up opens the game
 * and the ad debugger from its buttons. When allowed, it posts a test notification two seconds
 * later, and otherwise it asks for the permission. It also stores the settings of its two
 * switches. Each test starts from AppLaunch's process start, and screen() empties the
 * started-activity queue so each check sees only what its own click started.
 */
package net.ixlavo.wordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
  private android.app.Application app;

  @Before
  public void startProcess() throws Exception {
    app = RuntimeEnvironment.getApplication();
    AppLaunch.startProcess();
  }

  @Test
  public void theLauncherSwitchesAdsOnOpensTheGameAndFinishes() throws Exception {
    // Ads are stored as off first, so the true read at the end shows that the launch itself turned
    // them on.
    PlatformManager.setAdEnabledSettings(app, false);

    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity startup = AppLaunch.launch(launcher).get();

    // The launcher intent reaches the app's own Application subclass and StartupActivity, which
    // finishes right after starting the game.
    assertTrue(app instanceof Application);
    assertTrue(startup instanceof StartupActivity);
    assertTrue(startup.isFinishing());
    assertEquals(FullGameActivity.class.getName(),
        shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    assertTrue(PlatformManager.getAdEnabledSettings(app));
  }

  private ActivityController<StartupActivity> screen() {
    ActivityController<StartupActivity> screen =
        Robolectric.buildActivity(StartupActivity.class).setup();
    // Clears whatever setup() started, so getNextStartedActivity returns only what a test's own
    // click starts.
    shadowOf(screen.get()).clearNextStartedActivities();
    return screen;
  }

  @Test
  public void startButtonAndDebuggerButtonOpenTheirScreens() {
    StartupActivity activity = screen().get();

    activity.findViewById(R.id.start_button).performClick();
    assertEquals(FullGameActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    activity.findViewById(R.id.app_lovin_button).performClick();
    // Idling the main looper for a second lets the posted debugger launch run before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("com.applovin.mediation.MaxDebuggerActivity",
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void testNotificationComesTwoSecondsLaterAndOpensTheGame() {
    StartupActivity activity = screen().get();
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);

    activity.findViewById(R.id.test_notification_button).performClick();
    assertEquals("Will appear in 2 secs", ShadowToast.getTextOfLatestToast());
    assertTrue(notifications.getNotificationChannel("notif_channel") != null);
    // At the click the channel exists but nothing is shown yet, because the notification waits out
    // the two-second delay.
    assertEquals(0, notifications.getActiveNotifications().length);

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The notification is looked up under id 5000, and its content intent must open
    // FullGameActivity.
    Notification notification = shadowOf(notifications).getNotification(5000);
    assertEquals(FullGameActivity.class.getName(), shadowOf(notification.contentIntent)
        .getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void testNotificationWithoutPermissionAsksForIt() {
    // Denying the permission before setup makes the click ask for it instead of scheduling a
    // notification.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    StartupActivity activity = screen().get();

    activity.findViewById(R.id.test_notification_button).performClick();
    assertEquals("Notification not allowed", ShadowToast.getTextOfLatestToast());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Even after the full delay no notification is active, so the denied click scheduled none.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(0, activity.getSystemService(NotificationManager.class)
        .getActiveNotifications().length);
  }

  @Test
  public void switchesStoreTheirSettingsAndTheScreenShowsTheStoredAdsSetting() {
    ActivityController<StartupActivity> screen = screen();
    StartupActivity activity = screen.get();
    SwitchCompat showOnNextLaunch = activity.findViewById(R.id.show_startup_activity_switch);
    SwitchCompat disableAds = activity.findViewById(R.id.disable_ad_switch);
    assertTrue(showOnNextLaunch.isChecked());
    assertFalse(disableAds.isChecked());

    showOnNextLaunch.performClick();
    // The show-on-next-launch switch is stored in the activity's own preferences under
    // showStartupActivity, which reads true when unset.
    assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("showStartupActivity", true));
    disableAds.performClick();
    // Checking the disable-ads switch stores ads as off in PlatformManager's setting.
    assertFalse(PlatformManager.getAdEnabledSettings(app));

    PlatformManager.setAdEnabledSettings(app, true);
    // Pausing and resuming reads the stored ads setting back into the switch, so turning ads on
    // elsewhere unchecks it.
    screen.pause().resume();
    assertFalse(disableAds.isChecked());
  }
}
