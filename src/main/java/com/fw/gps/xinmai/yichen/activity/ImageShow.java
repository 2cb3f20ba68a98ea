/*
 * Full-screen viewer that loads the image named by the "url" intent extra into one ImageView
 * through Universal Image Loader with a fade listener, and closes when either the close button or
 * the image itself is tapped.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.fw.gps.util.ImageFadeListener;
import com.fw.gps.xinmai.yichen.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageShow extends Activity{
	  private ImageView imageView;
	  
	  protected void onCreate(Bundle paramBundle)
	  {
	    super.onCreate(paramBundle);
	    // It must be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.act_image);
	    findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View paramView)
	      {
	        finish();
	      }
	    });
	    imageView = (ImageView)findViewById(R.id.iv_pic);
	    // The library loads asynchronously, so the screen appears before the picture does.
	    ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), this.imageView, new ImageFadeListener());
	    imageView.setOnClickListener(new View.OnClickListener()
	    {
	      public void onClick(View paramView)
	      {
	        finish();
	      }
	    });
	  }	  
}
