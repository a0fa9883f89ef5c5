/*
 * Robolectric tests that drive MainActivity through its WebView, mapping each kind of link to the
 * intent, toast or page load expected. Every test gets a fresh activity from start(), which also
 * reads off the splash intent fired at launch. Helpers wrap the WebView client, the
 * started-activity queue and the back key so each test reads as one action per line. Audio tests
 * fetch the page's JavaScript interface through audio(), which first registers fake media so
 * MediaPlayer calls succeed or fail on demand. Looper idling stands in for elapsed time wherever a
 * delay matters.
 */
package com.zenmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   /**
    * Expected URL of the first page load, compared verbatim with the WebView's last loaded URL.
    */
   private static final String STATION = "http://host12.example/myradio/index.php?app=20170420";

   private ActivityController<MainActivity> controller;
   private MainActivity activity;
   private WebView webView;
   private ShadowWebView web;
   /**
    * Intent consumed at setup, so later started() calls in a test see only the activities that
    * test triggers.
    */
   private Intent splash;
   /**
    * Set by the create listener in audio() to the most recently created MediaPlayer, so it changes
    * each time the activity builds a new player.
    */
   private MediaPlayer player;

   @Before
   public void start() {
      // setup() runs create, start and resume, so the page load and splash launch have already
      // happened when each test begins.
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
      webView = activity.findViewById(R.id.webView1);
      web = shadowOf(webView);
      splash = started();
   }

   /**
    * Calls the activity's WebViewClient directly; true means the activity took over the URL, false
    * means the WebView loads it itself.
    */
   private boolean open(String url) {
      return web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
   }

   /**
    * getNextStartedActivity removes the intent it returns, so two calls never return the same
    * intent, and null means nothing else was started.
    */
   private Intent started() {
      return shadowOf(activity).getNextStartedActivity();
   }

   /**
    * Returns the activity's own answer to a back press, which the back tests use to tell "handled"
    * from "passed on".
    */
   private boolean back() {
      return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
   }

   /**
    * Must run before the page calls playAudio or cjplus, since the listener only sees players
    * created afterwards and the media info must be registered before preparation.
    */
   private AudioInterface audio(DataSource source, int preparationDelay) {
      ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
         player = mp;
         // EMULATE makes a call made in the wrong player state behave as on a device rather than
         // by the shadow's default.
         shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
      });
      // The fake stream lasts 60000 ms and takes preparationDelay ms to prepare, which the looper
      // idling in the tests must cover.
      ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, preparationDelay));
      return (AudioInterface) web.getJavascriptInterface("android");
   }

   private NotificationManager notifications() {
      return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   @Test
   public void startLoadsStationWithInterfacesAndSplash() {
      assertEquals(STATION, web.getLastLoadedUrl());
      assertTrue(web.getJavascriptInterface("android") instanceof AudioInterface);
      assertEquals("injectedObject", web.getJavascriptInterface("injectedObject").toString());
      assertTrue(webView.getSettings().getJavaScriptEnabled());
      assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
   }

   @Test
   public void splashClosesItselfAfterDelay() {
      SplashActivity screen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
      assertFalse(screen.isFinishing());
      ShadowLooper.idleMainLooper(2, SECONDS);
      assertTrue(screen.isFinishing());
   }

   @Test
   public void storeAndMessengerLinksOpenTheirApp() {
      for (String url : new String[] { "onestore://common/product/1", "market://details?id=a.b", "kakaolink://send" }) {
         assertTrue(open(url));
         Intent intent = started();
         assertEquals(Intent.ACTION_VIEW, intent.getAction());
         assertEquals(url, intent.getDataString());
      }
      // From here an intent nothing can handle makes startActivity throw; the link must still be
      // reported as handled, so the missing app is expected to be caught.
      shadowOf(activity.getApplication()).checkActivities(true);
      assertTrue(open("market://details?id=a.b"));
   }

   @Test
   public void streamsOpenInAudioPlayer() {
      assertTrue(open("http://stream.example/live.pls"));
      Intent intent = started();
      assertEquals("audio/*", intent.getType());
      assertEquals("http://stream.example/live.pls", intent.getDataString());
   }

   @Test
   public void xiiaLiveLinkPlaysInXiiaLiveWhenInstalled() {
      ResolveInfo info = new ResolveInfo();
      info.activityInfo = new ActivityInfo();
      info.activityInfo.packageName = "com.android.DroidLiveLite";
      info.activityInfo.name = "com.android.DroidLiveLite.Main";
      // Registers a launcher entry for the player's package so the activity can detect that it is
      // installed.
      shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.DroidLiveLite"), info);
      assertTrue(open("http://stream.example/live.XiiaLive"));
      Intent intent = started();
      assertEquals("com.android.DroidLiveLite", intent.getPackage());
      assertEquals("audio/*", intent.getType());
      // The toast text is the activity's literal string and must match exactly, including spacing.
      assertEquals("백(BAK)키를 눌러 화면을 이동 하세요.", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void xiiaLiveLinkOpensStoreWhenMissing() {
      assertTrue(open("http://stream.example/live.XiiaLive"));
      // With no launcher entry registered, the link is redirected to the store page for the
      // player's package instead.
      assertEquals("market://details?id=com.android.DroidLiveLite", started().getDataString());
      assertEquals("XiiaLive를 별도로 실행하실 필요는 없습니다.", ShadowToast.getTextOfLatestToast());
      shadowOf(activity.getApplication()).checkActivities(true);
      // The store fallback itself must survive having no store app installed.
      assertTrue(open("http://stream.example/live.XiiaLive"));
   }

   @Test
   public void stopLinkClosesApp() {
      assertTrue(open("http://host12.example/stop"));
      assertTrue(activity.isFinishing());
      assertEquals("강제종료 합니다", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void shareLinkOpensChooserWithDecodedTitle() {
      // The part after the semicolon is percent-encoded and must reach the subject decoded, while
      // the part before it becomes the shared text.
      assertTrue(open("link://host12.example/song;%EC%9D%8C%EC%95%85%20A"));
      Intent chooser = started();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals("http://host12.example/song", send.getStringExtra(Intent.EXTRA_TEXT));
      assertEquals("음악 A", send.getStringExtra(Intent.EXTRA_SUBJECT));
      // A plain http link on the own host, even one that resembles a share link, is left for the
      // WebView to load.
      assertFalse(open("http://host12.example/playlink.php"));
   }

   @Test
   public void ownHostsStayOtherHttpGoesToBrowserRestLoadsInPage() {
      // Own hosts and YouTube return false and start nothing, so the WebView loads them in place.
      assertFalse(open("http://host03.example/board"));
      assertFalse(open("https://m.youtube.com/watch?v=1"));
      assertNull(started());
      // Other plain http links go to an outside viewer, while https and tel links are loaded into
      // the same WebView and report true.
      assertTrue(open("http://news.example/today"));
      assertEquals("http://news.example/today", started().getDataString());
      assertTrue(open("https://news.example/today"));
      assertNull(started());
      assertEquals("https://news.example/today", web.getLastLoadedUrl());
      assertTrue(open("tel:0212345678"));
      assertEquals("tel:0212345678", web.getLastLoadedUrl());
   }

   @Test
   public void popupWindowGetsNewWebView() {
      WebView.WebViewTransport transport = webView.new WebViewTransport();
      // The message carries the transport as its obj, which is how onCreateWindow hands back the
      // popup WebView.
      Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
      assertTrue(web.getWebChromeClient().onCreateWindow(webView, false, true, msg));
      assertNotNull(transport.getWebView());
      assertTrue(transport.getWebView() != webView);
      assertTrue(transport.getWebView().getSettings().getJavaScriptEnabled());
   }

   @Test
   public void losingFocusPostsNotificationThatReturnsToApp() {
      // Losing focus is what posts the notification; 6504 is simply the id the activity uses,
      // which later tests check for removal.
      activity.onWindowFocusChanged(false);
      Notification n = shadowOf(notifications()).getNotification(6504);
      assertEquals(activity.getString(R.string.app_name), shadowOf(n).getContentTitle());
      assertEquals("onLive Music Broadcast", shadowOf(n).getContentText());
      Intent back = shadowOf(n.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
   }

   @Test
   public void backGoesBackInPageHistory() {
      web.pushEntryToHistory(STATION);
      web.pushEntryToHistory("http://host12.example/second");
      assertTrue(back());
      assertEquals(1, web.getGoBackInvocations());
      assertFalse(activity.isFinishing());
   }

   @Test
   public void backWithoutHistoryWarnsThenExitsOnceTimerHasRun() {
      // Posts the notification first so the test can check that exiting removes it.
      activity.onWindowFocusChanged(false);
      assertFalse(back());
      assertEquals("뒤로가기를 한번 더 누르면 종료됩니다", ShadowToast.getTextOfLatestToast());
      // One second after the warning a second press still does not exit; only after three more
      // seconds, four in all, does a press return true and finish.
      ShadowLooper.idleMainLooper(1, SECONDS);
      back();
      assertFalse(activity.isFinishing());
      ShadowLooper.idleMainLooper(3, SECONDS);
      assertTrue(back());
      assertTrue(activity.isFinishing());
      assertNull(shadowOf(notifications()).getNotification(6504));
   }

   @Test
   public void destroyCancelsNotificationAndEmptiesCache() throws Exception {
      activity.onWindowFocusChanged(false);
      File dir = new File(activity.getCacheDir(), "pages");
      dir.mkdirs();
      assertTrue(new File(dir, "a.html").createNewFile());
      assertTrue(new File(activity.getCacheDir(), "b.tmp").createNewFile());
      // Destroy must delete files in nested cache folders as well as at the top level, and cancel
      // the notification.
      controller.pause().stop().destroy();
      assertNull(shadowOf(notifications()).getNotification(6504));
      assertFalse(new File(dir, "a.html").exists());
      assertFalse(new File(activity.getCacheDir(), "b.tmp").exists());
   }

   @Test
   public void pageAudioBuffersPlaysAndStops() {
      AudioInterface audio = audio(DataSource.toDataSource("http://stream.example/live"), 500);
      // play and pause before any stream exists must not fail even though no player has been
      // created yet.
      audio.play();
      audio.pause();
      audio.playAudio("http://stream.example/live");
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      // One second covers the 500 ms preparation, after which the buffering dialog is dismissed
      // and playback has started.
      ShadowLooper.idleMainLooper(1, SECONDS);
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      assertTrue(player.isPlaying());
      audio.play();
      assertEquals("Background Audio start...", ShadowToast.getTextOfLatestToast());
      MediaPlayer first = player;
      audio.playAudio("http://stream.example/live");
      // Starting a second stream must release the first player, which is why its state is END.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
      ShadowLooper.idleMainLooper(1, SECONDS);
      audio.pause();
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      assertEquals("Background Audio Stop...", ShadowToast.getTextOfLatestToast());
      audio.play();
      // A source registered to throw IOException lets the test check that a failed start still
      // dismisses the buffering dialog.
      ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example/gone"), new IOException());
      audio.playAudio("http://stream.example/gone");
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
   }

   @Test
   public void cheerSoundIsPreparedWithThanksAndPageToastsShow() {
      // Cheer sounds are created from a Uri, so the fake media is registered under the Uri form of
      // the source, with no preparation delay.
      AudioInterface audio = audio(DataSource.toDataSource(activity, Uri.parse("http://cheer.example/a.mp3")), 0);
      ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("http://cheer.example/gone")), new IOException());
      audio.cjplus("http://cheer.example/gone");
      // A cheer sound that fails to load shows no toast at all.
      assertNull(ShadowToast.getTextOfLatestToast());
      audio.cjplus("http://cheer.example/a.mp3");
      // A successful cheer sound leaves its player released, and only then is the thank-you toast
      // shown.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      assertEquals("감사 합니다.\nCJ님께 사랑의 응원을 보냈습니다.", ShadowToast.getTextOfLatestToast());
      audio.showToast("안녕하세요");
      assertEquals("안녕하세요", ShadowToast.getTextOfLatestToast());
   }
}
