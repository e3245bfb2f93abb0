/*
 * Sets up a launch screen with a start button, a delayed test notification, the mediation debugger
 * and two switches: one for showing this screen on later launches and one for disabling ads. The
 * first switch is saved in this activity's own preferences. The second goes through
 * PlatformManager's ads flag, which onResume reads back into the switch. onCreate always ends by
 * setting the ads flag to enabled, launching FullGameActivity once and finishing, so this screen
 * leaves the back stack.
 */
package net.ixlavo.wordsearch;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class StartupActivity extends AppCompatActivity {

  private static final String TAG = "Game/StartupActivity";
  private static final String SHOW_STARTUP_ACTIVITY_PREF = "showStartupActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_startup);

    // Each tap starts a new FullGameActivity.
    Button startButton = findViewById(R.id.start_button);
    startButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(StartupActivity.this, FullGameActivity.class);
            startActivity(intent);
          }
        });

    Button testNotificationButton = findViewById(R.id.test_notification_button);
    // Requests POST_NOTIFICATIONS, creates the channel and builds the notification. It posts the
    // notification 2 s later only if the permission is held at the moment of the tap.
    // requestPermissions returns at once, so on a first tap the dialog opens while the toast
    // already says notifications are not allowed.
    testNotificationButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Ask for notif permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                  != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
              }
            }

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              // The builder below uses the same channel id, so the notification goes to this
              // channel; creating a channel that already exists again is allowed.
              String channelId = "notif_channel";
              NotificationChannel channel =
                  new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
              NotificationManager notificationManager = getSystemService(NotificationManager.class);
              notificationManager.createNotificationChannel(channel);
            }

            // Tapping the notification opens FullGameActivity. FLAG_IMMUTABLE prevents other apps
            // from altering the wrapped intent, and setAutoCancel removes the notification once it
            // is tapped.
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(StartupActivity.this, "notif_channel")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle("Une envie de challenge ?")
                    .setContentText(
                        "Margot a trouv\u00e9 120 mots aujourd'hui. Combien pouvez-vous en trouver ?")
                    .setContentIntent(
                        PendingIntent.getActivity(
                            StartupActivity.this,
                            0,
                            new Intent(StartupActivity.this, FullGameActivity.class),
                            PendingIntent.FLAG_IMMUTABLE))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_EVENT)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            StartupActivity.this.getResources(),
                            R.mipmap.ic_notification_large_icon))
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(StartupActivity.this);

            if (ActivityCompat.checkSelfPermission(
                        StartupActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {

              Toast.makeText(StartupActivity.this, "Will appear in 2 secs", Toast.LENGTH_SHORT)
                  .show();
              // With a fixed id, a later test notification replaces the earlier one instead of
              // stacking.
              final int notificationId = 5000;
              // Handler() binds to the main looper here, so notify runs on the UI thread after the
              // 2000 ms delay.
              new Handler()
                  .postDelayed(
                      () -> notificationManager.notify(notificationId, builder.build()),
                      2000);
            } else {
              Toast.makeText(StartupActivity.this, "Notification not allowed", Toast.LENGTH_SHORT)
                  .show();
            }
          }
        });

    Button testAppLovinButton = findViewById(R.id.app_lovin_button);
    testAppLovinButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            PlatformManager.showMediationDebugger(StartupActivity.this);
          }
        });

    // getPreferences uses a file private to this activity class. The flag defaults to true, so the
    // screen is shown until the switch turns it off.
    final SharedPreferences playerPrefs = getPreferences(Context.MODE_PRIVATE);
    var showStartupActivity = playerPrefs.getBoolean(SHOW_STARTUP_ACTIVITY_PREF, true);
    SwitchCompat showOnNextLaunchSwitch = findViewById(R.id.show_startup_activity_switch);
    showOnNextLaunchSwitch.setChecked(showStartupActivity);
    // The listener is attached after setChecked, so the initial state is not written back.
    showOnNextLaunchSwitch.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SHOW_STARTUP_ACTIVITY_PREF, isChecked)
                .apply();
          }
        });

    // The switch is inverted: checked means ads are disabled, so !isChecked is stored as the
    // enabled flag.
    var disableAdSwitch = (SwitchCompat) findViewById(R.id.disable_ad_switch);
    disableAdSwitch.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PlatformManager.setAdEnabledSettings(StartupActivity.this, !isChecked);
          }
        });

    // startActivity only queues the launch; the rest of onCreate still runs, including the ads
    // reset and finish below.
    if (!showStartupActivity) {
      Intent intent = new Intent(this, FullGameActivity.class);
      startActivity(intent);
    }

    // Enable ads
    PlatformManager.setAdEnabledSettings(this, true);
    // finish() drops this screen from the back stack, so leaving the game does not return here.
    // The game is opened once: above when the startup screen is switched off, else here.
    if (showStartupActivity) {
      startActivity(new Intent(this, FullGameActivity.class));
    }
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();

    SwitchCompat disableAdSwitch = findViewById(R.id.disable_ad_switch);
    // setChecked fires the change listener, which writes the same value back to the ads setting.
    disableAdSwitch.setChecked(!PlatformManager.getAdEnabledSettings(this));
  }
}
