/*
 * Base activity that sets the task description seen in the recent-apps list: app name, launcher
 * icon bitmap and the white colour resource. LogViewActivity extends it.
 */
package com.elrero.centaur.android;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MIActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    setTaskDescription(
        new ActivityManager.TaskDescription(
            getString(R.string.mi_tunnel_app_name),
            bitmap,
            getResources().getColor(R.color.MIWhiteColor)));
  }
}
