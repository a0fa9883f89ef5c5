/*
 * Hosts the app's main WebView, loads the start page and routes each link the page follows either
 * to the WebView or to outside apps, by scheme, extension or host. onCreate opens a splash screen,
 * exposes AudioInterface to script as "android", and installs the chrome and view clients. The
 * back key first walks WebView history; at its start, a second press after a two-second timer ends
 * the activity. Losing window focus posts a notification that returns here, and onDestroy cancels
 * it, empties the cache and ends the process.
 */
package com.zenmeria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak", "NewApi" })
public class MainActivity extends Activity {

   private WebView mWebView;
   // Becomes true only when a CntTimer finishes, two seconds after an unhandled back press;
   // onResume always resets it to false.
   private boolean isTwoClickBack = false; // 백버튼 딜레이
   // Counts down only to flip isTwoClickBack in onFinish; ticks are ignored, so the
   // one-millisecond interval does not change the result.
   public class CntTimer extends CountDownTimer {

      public CntTimer(long millisInFuture, long countDownInterval) {
         super(millisInFuture, countDownInterval);
      }

      @Override
      public void onFinish() { // delay 1 = 2.0sec
         isTwoClickBack = true;
      }

      @Override
      public void onTick(long millisUntilFinished) {
         // millisUntilFinished : 남은 시간 (ms)
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      setLayout();
      // 스플래시 화면 호출
      Intent i = new Intent(MainActivity.this, SplashActivity.class);
      // The splash activity opens on top of this one while the page below starts loading.
      startActivity(i);

      // Local class whose only exposed method returns a fixed name, so script calling
      // injectedObject.toString() gets that string back.
      class JsObject {
         @JavascriptInterface
         public String toString() {
            return "injectedObject";
         }
      }

      /* html <=> js */

      // 새로운 javascript 인터페이스 추가
      mWebView.addJavascriptInterface(new JsObject(), "injectedObject");
      // Page script reaches play, pause, playAudio, cjplus and showToast as methods of the global
      // android object.
      mWebView.addJavascriptInterface(new AudioInterface(MainActivity.this), "android");

      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
      mWebView.getSettings().setBuiltInZoomControls(true); // 줌 컨트롤 허용 여부
      mWebView.setVerticalScrollbarOverlay(true);
      mWebView.setVerticalScrollBarEnabled(false);// 세로스크롤바 비활성화
      mWebView.setHorizontalScrollBarEnabled(false);// 가로스크롤바 비활성화
      mWebView.getSettings().setSupportZoom(false); // 확대,축소 기능을 사용할 것인지
      mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // javascript
      // 지원
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
      mWebView.setBackgroundColor(Color.parseColor("#000000"));
      mWebView.loadUrl("http://host12.example/myradio/index.php?app=20170420");
      // Guarded because this setting exists from API 17; with it off, page media may start without
      // a tap.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      }

      // From API 19 the page is fetched from the network instead of the cache.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      }

      // With automatic window opening allowed, this routes window.open and new-window links
      // through onCreateWindow below instead of reusing this view.
      mWebView.getSettings().setSupportMultipleWindows(true);
      mWebView.setWebChromeClient(new WebChromeClient() {
         @Override
         public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Each popup gets a fresh WebView with script and multiple windows on; reusing this
            // same chrome client lets a popup open further popups the same way.
            WebView newWebView = new WebView(view.getContext());

            WebSettings webSettings = newWebView.getSettings();
            webSettings.setJavaScriptEnabled(true); // javascript 사용여부
            webSettings.setSupportMultipleWindows(true); // 팝업창 기능 여부
            newWebView.setWebChromeClient(this);

            newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // javascript
            // 지원

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // Handing the new view back through the transport and sending the message completes
            // the window creation; returning true tells WebView a window was supplied.
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
         }
      });
      mWebView.setWebViewClient(new WebViewClient() {

         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
             // Checks run in this order and the first match wins, so an audio-extension URL on a
             // listed host goes to an external player rather than loading here. Store and
             // messaging schemes go to whatever app claims them; a missing app is only logged.
             if (url.contains("onestore:") || url.contains("market:") || url.contains("kakaolink:")) {
                 Uri uri = Uri.parse(url);
                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                 try {
                    startActivity(intent);
                 } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                 }
 
             }
             else if (url.endsWith(".pls") || url.endsWith(".mp3") || url.endsWith(".cast") || url.endsWith(".nsv")
                   || url.endsWith(".onAir")) {

                Uri uri = Uri.parse(url); // 웹페이지에서 전달 받은 url
                Intent intent = new Intent(Intent.ACTION_VIEW, uri); // 외부프로그램 실행위한
                // 인텐트 행동(action)
                intent.setDataAndType(uri, "audio/*");
                startActivity(intent); // url로 연결된 외부프로그램 시작활동 메소드

             } else if (url.endsWith(".XiiaLive")) {

                // A null launch intent means that package is not installed, which selects the
                // store branch below.
                Intent useXiiaPlayer = getPackageManager().getLaunchIntentForPackage("com.android.DroidLiveLite");

                if (useXiiaPlayer != null) {
                   Toast.makeText(MainActivity.this,
                         "☆ 행복한 방송 " + getResources().getString(R.string.app_name) + " 입니다 ☆", Toast.LENGTH_LONG)
                         .show();
                   Toast.makeText(MainActivity.this, "XiiaLive로 방송을 청취 합니다.", Toast.LENGTH_LONG).show();
                   Toast.makeText(MainActivity.this, "상세한 청취 정보를 보실려면", Toast.LENGTH_LONG).show();
                   Toast.makeText(MainActivity.this, "백(BAK)키를 눌러 화면을 이동 하세요.", Toast.LENGTH_LONG).show();

                   Uri uri = Uri.parse(url); // 웹페이지에서 전달 받은 url

                   Intent intent = new Intent(Intent.ACTION_VIEW);
                   // Pinning the package sends the stream straight to that player with no chooser.
                   intent.setPackage("com.android.DroidLiveLite");
                   intent.setDataAndType(uri, "audio/*");
                   startActivity(intent); // url로 연결된 외부프로그램 시작활동 메소드

                } else {
                   Toast.makeText(MainActivity.this, "XiiaLive 가 설치되어 있지 않습니다.", Toast.LENGTH_LONG).show();
                   Toast.makeText(MainActivity.this, "XiiaLive 설치후 이용 하시기 바랍니다.", Toast.LENGTH_LONG).show();
                   Toast.makeText(MainActivity.this, "설치가 완료되면 자동으로 방송앱과 연동 됩니다.", Toast.LENGTH_LONG).show();
                   Toast.makeText(MainActivity.this, "XiiaLive를 별도로 실행하실 필요는 없습니다.", Toast.LENGTH_LONG).show();
                   // Opens the store page for that package; without a store app the failure is
                   // only logged.
                   Uri uri = Uri.parse("market://details?id=com.android.DroidLiveLite");
                   Intent it = new Intent(Intent.ACTION_VIEW, uri);
                   try {
                      startActivity(it);
                   } catch (ActivityNotFoundException e) {
                      e.printStackTrace();
                   }
                }

             } else if (url.endsWith("stop")) {
                // Any URL ending in stop closes the activity, which leads to the cleanup in
                // onDestroy.
                Toast.makeText(MainActivity.this, "강제종료 합니다", Toast.LENGTH_SHORT).show();
                finish();

             } else if (url.contains("link") && url.contains(";")) {
                String modifiedStr = url.replaceFirst("link", "http");
                String[] tmp_title = modifiedStr.split(";");
                try {
                   String decodeStr = URLDecoder.decode(tmp_title[1], "UTF-8");
                   Intent intent = new Intent(Intent.ACTION_SEND);
                   intent.setType("text/plain");
                   intent.putExtra(Intent.EXTRA_SUBJECT, decodeStr);
                   intent.putExtra(Intent.EXTRA_TEXT, tmp_title[0]);
                   startActivity(Intent.createChooser(intent, decodeStr + " 공유"));
                } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
                }

             } else if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().equals("host01.example")
                   | Uri.parse(url).getHost().equals("host02.example") | Uri.parse(url).getHost().equals("host03.example") | Uri.parse(url).getHost().equals("host04.example")
                   | Uri.parse(url).getHost().equals("host05.example") | Uri.parse(url).getHost().equals("host06.example") | Uri.parse(url).getHost().equals("host07.example")
                   | Uri.parse(url).getHost().equals("host08.example") | Uri.parse(url).getHost().equals("host09.example") | Uri.parse(url).getHost().equals("host10.example")
                   | Uri.parse(url).getHost().equals("host11.example") | Uri.parse(url).getHost().equals("host12.example") | Uri.parse(url).getHost().equals("host13.example")
                   | Uri.parse(url).getHost().equals("host14.example") | Uri.parse(url).getHost().equals("host15.example") | Uri.parse(url).getHost().equals("host16.example")
                   | Uri.parse(url).getHost().equals("host17.example") | Uri.parse(url).getHost().equals("host18.example") | Uri.parse(url).getHost().equals("host19.example")
                   | Uri.parse(url).getHost().equals("host20.example") | Uri.parse(url).getHost().equals("host21.example") | Uri.parse(url).getHost().equals("m.youtube.com")
                   | Uri.parse(url).getHost().equals("gdata.youtube.com") | Uri.parse(url).getHost().equals("www.youtube.com")
                   | Uri.parse(url).getHost().equals("img.youtube.com") | Uri.parse(url).getHost().equals("host22.example") | Uri.parse(url).getHost().equals("host22.example:8711")) {

                // Returning false lets this WebView load pages on the listed hosts itself.
                return false;
             } else if (url.startsWith("http://")) {

                // Other plain http addresses open outside the app; https and other schemes fall to
                // the last branch and load in this view.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(intent);
             } else {
                view.loadUrl(url);
             }
             // True tells the WebView this method handled the URL, so it does not load it itself.
             return true;
         }
      });

   }

   // Posts the notification whenever the window loses focus, such as when another activity or a
   // dialog takes it.
   public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			Noti();
		}
	}

	public void Noti() {

		NotificationManager nm;
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Resources res = getResources();

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings back the running instance instead of stacking a new
		// copy; FLAG_ONE_SHOT lets the PendingIntent fire only once.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(getResources().getString(R.string.app_name))
				.setContentText("onLive Music Broadcast").setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)).setContentIntent(intent).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());

		Notification n = builder.build();
		// The same id is cancelled on exit and in onDestroy, and each notify with it replaces the
		// earlier notification rather than adding another.
		nm.notify(6504, n);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// History comes first: back only navigates inside the page until nothing is left to go
		// back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at 0 s shows the hint and starts a timer; a press at 1 s shows it
			// again and starts another; the first press at or after 2 s exits.
			if (isTwoClickBack) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(6504);
				finish();
				return true;
			}

			Toast.makeText(this, "뒤로가기를 한번 더 누르면 종료됩니다", Toast.LENGTH_LONG).show();

			CntTimer timer = new CntTimer(2000, 1); // 2초 후 종료 가능 상태로 전환

                           timer.start();

		}

		return false;

	}

	@Override
	protected void onResume() {

		// Both branches set false, so coming back to the activity always needs a fresh two-press
		// sequence.
		if(isTwoClickBack){
			isTwoClickBack = false;
		}else{
			isTwoClickBack = false;
		}
		
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(6504);

		// Passing null starts at the app cache directory; the process is then ended outright.
		clearApplicationCache(null); // 캐시파일 제거
		android.os.Process.killProcess(android.os.Process.myPid()); // 프로세스 강제 종료
	}

	// Depth-first: files are deleted and subdirectories recursed into, but no directory itself is
	// removed. A null listing or any exception ends the pass quietly in the empty catch.
	private void clearApplicationCache(java.io.File dir) {
		if (dir == null)
			dir = getCacheDir();
		if (dir == null)
			return;

		java.io.File[] children = dir.listFiles();

		try {
			for (int i = 0; i < children.length; i++)
				if (children[i].isDirectory())
					clearApplicationCache(children[i]);
				else
					children[i].delete();
		}

		catch (Exception e) {
		}
	}

	private void setLayout() {
		// Must run before onCreate configures the WebView, since every later step uses mWebView.
		mWebView = findViewById(R.id.webView1);
	}
}
