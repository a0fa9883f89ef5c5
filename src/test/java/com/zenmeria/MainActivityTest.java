package com.zenmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   private static final String STATION = "http://host12.example/myradio/index.php?app=20170420";

   private ActivityController<MainActivity> controller;
   private MainActivity activity;
   private WebView webView;
   private ShadowWebView web;

   @Before
   public void start() {
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
      webView = activity.findViewById(R.id.webView1);
      web = shadowOf(webView);
   }

   private boolean open(String url) {
      return web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
   }

   private Intent started() {
      return shadowOf(activity).getNextStartedActivity();
   }

   private boolean back() {
      return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
   }

   private NotificationManager notifications() {
      return (NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
   }

   @Test
   public void startLoadsStationWithInterfacesAndSplash() {
      assertEquals(STATION, web.getLastLoadedUrl());
      assertTrue(web.getJavascriptInterface("android") instanceof AudioInterface);
      assertEquals("injectedObject", web.getJavascriptInterface("injectedObject").toString());
      assertTrue(webView.getSettings().getJavaScriptEnabled());
      assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
   }

   @Test
   public void splashClosesItselfAfterDelay() {
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started()).setup().get();
      assertFalse(splash.isFinishing());
      ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
      assertTrue(splash.isFinishing());
   }
}
