/*
 * Shows the launcher icon as the whole screen and finishes the activity after a delay, so the
 * splash disappears without any user input.
 */
package com.zenmeria;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class SplashActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ImageView splash = new ImageView(this);
      splash.setImageResource(R.drawable.ic_launcher);
      setContentView(splash);

      // The Handler binds to the calling thread's looper, so the 2000 ms delay elapses only as
      // that looper runs; the splash test idles it for two seconds.
      new Handler().postDelayed(new Runnable() {
         public void run() {
            finish(); // 스플래시 화면 닫기
         }
      }, 2000);
   }
}
