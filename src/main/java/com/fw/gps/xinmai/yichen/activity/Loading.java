/*
 * Splash screen. onCreate shows a full-screen layout and posts launchTask to handler with a
 * one-second delay. launchTask then sends a message to the same handler, whose handleMessage opens
 * Login and finishes the splash. onDestroy clears the handler queue, so neither the pending task
 * nor its message outlives the activity.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.xinmai.yichen.R;

public class Loading extends Activity{
	 Runnable launchTask = new Runnable()
	  {
	    public void run()
	    {
	      Message localMessage = Message.obtain();
	      localMessage.what = 0;
	      Loading.this.handler.sendMessage(localMessage);
	    }
	  };
	  public Handler handler = new Handler(){
	    // The message's what value is never read; any message delivered here opens Login.
	    public void handleMessage(Message paramMessage){
	      Intent localIntent = new Intent();
	      localIntent.setClass(Loading.this, Login.class);
	      Loading.this.startActivity(localIntent);
	      Loading.this.finish();
	    }
	  };
	  
	  
	  /**
	   * Returning true without inflating anything leaves the options menu with no items.
	   */
	  public boolean onCreateOptionsMenu(Menu menu) {
			return true;
		}

	  protected void onCreate(Bundle paramBundle){
	    super.onCreate(paramBundle);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.activity_loading);
	    handler.postDelayed(launchTask, 1000L);
	  }

	  protected void onDestroy(){
	    super.onDestroy();
	    // a splash left within the second (Back, rotation) opens no Login
	    handler.removeCallbacksAndMessages(null);
	  }
}
