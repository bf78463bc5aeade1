package net.dorlelio.readcaps;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * Launcher. Creates MyNotification's channel, then asks for the draw-over-other-apps permission
 * when it is missing, or else starts BackgroundService in the foreground.
 */
public class MainActivity extends Activity
{
    public static final String DEBUG_TAG = "readcaps";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MyNotification posts only once its channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MyNotification.CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        if (!Settings.canDrawOverlays(this)) {
            // オーバーレイ許可画面を開く
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            ContextCompat.startForegroundService(this, new Intent(this, BackgroundService.class));
        }
        finish();
    }
}
