/*
 * Lets page script control one shared background MediaPlayer and show toasts through bridge
 * methods. playAudio builds a player for a URL, prepares it without blocking and starts it once it
 * is ready. pause stops and releases that player, so a later play does nothing until playAudio
 * runs again. cjplus uses its own short-lived player and never touches the shared one.
 */
package com.zenmeria;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.IOException;

public class AudioInterface {

	Context mContext;
	private MediaPlayer myAudio;
	/**
	 * Static, so one buffering dialog is shared by every instance; the prepared callback and the
	 * error path both dismiss it.
	 */
	private static ProgressDialog progressDialog;
	AudioInterface(Context c) {
		mContext = c;
	}

	@JavascriptInterface
	public void play() {
		if (myAudio == null) return;
		myAudio.start();

		Toast toast = Toast.makeText(this.mContext, "Background Audio start...", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	@JavascriptInterface
	public void pause() { 
		if (myAudio == null) return;
		// Releasing and nulling here makes pause final for this stream; play then returns early at
		// its null check.
		myAudio.stop();
		myAudio.release();
		myAudio = null;

		Toast toast = Toast.makeText(this.mContext, "Background Audio Stop...", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();


	}

	 @JavascriptInterface
	   public void playAudio(String AudioURL) {
		   try {
			  progressDialog = ProgressDialog.show(mContext, "잠시만기다려주세요.", "Buffering audio...", true);
		      progressDialog.setCancelable(true);
			  // Any earlier player is released first so only one stream plays at a time.
			  if (myAudio != null) myAudio.release();
			  myAudio = new MediaPlayer(); 
		      myAudio.setAudioStreamType(AudioManager.STREAM_MUSIC);
		      myAudio.setDataSource(AudioURL);
		      myAudio.setOnPreparedListener(new OnPreparedListener() {

		        public void onPrepared(MediaPlayer mp) {
		          myAudio.start();
		          progressDialog.dismiss();
		        }
		      });
		      myAudio.prepareAsync();
		      return;
	    } catch (IllegalArgumentException e) { 
	      e.printStackTrace();
	    } catch (SecurityException e) {
	      e.printStackTrace();
	    } catch (IllegalStateException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // Reached only when setup throws; on success the early return skips this cleanup.
	    progressDialog.dismiss();
	    myAudio.release();
	    myAudio = null;
	}
	 

	 
        @JavascriptInterface // Must add this to specify which
		// functions are callable from JS
	public void cjplus(String AudioURL) {
		Uri uri = Uri.parse(AudioURL);

		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mp.setDataSource(this.mContext, uri);
			// Prepared synchronously, so this call blocks until the source is reached or fails;
			// the player is then released without ever starting.
			mp.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
			return;
		}

		mp.setVolume(0.0f, 0.0f);
		mp.pause();
		mp.release();
		Toast.makeText(this.mContext, "감사 합니다.\nCJ님께 사랑의 응원을 보냈습니다.", Toast.LENGTH_LONG).show();
	}

	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
	}
}
