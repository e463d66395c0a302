/*
 * Shows an ad banner made of an optional image and optional text, fed by an AdBannerManager that
 * calls back into onUpdate. init must run first: it inflates the layout, hides the view, and
 * builds the manager with the screen size and the default WebView user agent. Each update fetches
 * the image over the network when its URL changes, then posts the text and bitmap to the UI
 * thread, where updateAd lays them out or hides the whole banner. The manager is started when the
 * window becomes visible, stopped when it is hidden, and destroyed on detach. A tap opens the
 * current click URL.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.AdBannerManager;
import com.bralevio.wls_64746703.rc.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AdBannerGbaView extends RelativeLayout implements View.OnClickListener, AdBannerManager.AdBannerGbaListener
{
    /**
     * Kept for init, which casts it to Activity, so the view must be built with an Activity
     * context before init is called.
     */
    private Context context;

	private AdBannerManager _manager;

	private TextView _text;
	private ImageView _image;

	private String _imageUrl;
	private Bitmap _img;
	private String _clickUrl;

	/**
	 * Optional; called after every update that leaves the banner visible.
	 */
	public Listener listener;

	public AdBannerGbaView(Context context)
	    {
	    super(context);
	    
	    this.context = context;
	    }
	
	public AdBannerGbaView(Context context, AttributeSet attrs)
	    {
	    super(context, attrs);
	    
	    this.context = context;
	    }
	
	public AdBannerGbaView(Context context, AttributeSet attrs, int defStyle)
	    {
	    super(context, attrs, defStyle);
	    
	    this.context = context;
	    }
	
	public void init()
	    {
		LayoutInflater.from(context).inflate(R.layout.ad, this);
		// Stays hidden until an update brings text or an image.
		setVisibility(GONE);
		
		_text = (TextView)findViewById(R.id.ad_text);
		_image = (ImageView)findViewById(R.id.ad_image);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// A throwaway WebView is created only to read the default user agent string for the
		// manager, and is destroyed right after.
		WebView webView = new WebView(context);
		_manager = new AdBannerManager(this, metrics.widthPixels, metrics.heightPixels, webView.getSettings().getUserAgentString());
		webView.destroy();

		setOnClickListener(this);
	    }
	
	/**
	 * Called for each manager update. imgChanged is true when imageUrl is not the same String
	 * object as the last URL that loaded successfully. A failed load leaves _imageUrl and _img as
	 * they were, so the next update tries the URL again while this update shows no image. An empty
	 * URL also yields no image. clickUrl is replaced on every call, even with null.
	 */
	private void update(final String imageUrl, String text, String clickUrl)
    	{
    	Bitmap img = null;
    	boolean imgChanged = (_imageUrl != imageUrl);
    	
    	if(imgChanged && !TextUtils.isEmpty(imageUrl))
        	{
        	img = bitmapFromUrl(imageUrl, "src");
			
			if(img == null)
			    {
			    Logger.logE("ABGV: img is null: " + imageUrl);
			    }
			else 
			    {
			    _imageUrl = imageUrl; 
			    _img = img;
			    }
        	}
    	else if(!imgChanged)
    	    {
    	    // The image already loaded for this URL stays shown.
    	    img = _img;
    	    }
    	
    	// Null text becomes empty, and whitespace-only text trims to empty, so both count as no
    	// text.
    	final String finalText = (text == null) ? "" : text.trim();
    	_clickUrl = clickUrl;
    	final Bitmap finalImg = img;

	    post(new Runnable() {                                                                  //apply the update on the UI thread
	        public void run() {
	            updateAd(finalText, finalImg);
	            }
	        });
    	}
    
    /**
     * Runs on the UI thread. With neither text nor image the banner goes GONE and the listener is
     * not called. Otherwise margins are set in pixels by which parts show: with both, the image
     * gets top 7 and bottom 0 and the text gets top 3 and bottom 7; a lone part gets 7 above and
     * below.
     */
    private void updateAd(String text, Bitmap img)
        {
        if(text.length() == 0 && img == null)
            {
            setVisibility(GONE);
            }
        else
            {
            _text.setText(text); 
            _text.setVisibility((text.length() == 0) ? GONE : VISIBLE);
            
            if(img != null)
                {
                _image.setImageBitmap(img);
                _image.setVisibility(VISIBLE);
                }
            else
                {
                _image.setImageDrawable(null);
                _image.setVisibility(GONE);
                }
            
            if(_text.getVisibility() == VISIBLE)
                {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)_text.getLayoutParams();
                
                p.topMargin = (_image.getVisibility() == VISIBLE) ? 3 : 7;
                p.bottomMargin = 7;
                
                _text.requestLayout();
                }
            
            if(_image.getVisibility() == VISIBLE)
                {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)_image.getLayoutParams();
                
                p.topMargin = 7;
                p.bottomMargin = (_text.getVisibility() == VISIBLE) ? 0 : 7;
                
                _image.requestLayout();
                }
            
            setVisibility(VISIBLE);
            
            if(listener != null)
                {
                listener.onAdUpdate(this);
                }
            }
        }
    
	/**
	 * Blocking fetch that opens the URL and decodes the stream with BitmapFactory; returns null
	 * when decoding fails or an IOException is caught.
	 */
	private Bitmap bitmapFromUrl(String urlString, String name)
    	{
    	Bitmap bmp = null;
    	
        try {
            URL url = new URL(urlString);
            InputStream is = (InputStream)url.getContent();
            bmp = BitmapFactory.decodeStream(is);
            is.close();
            
            if(bmp == null)
                {
                Logger.logE("ABGV: Failed decoding bitmap.");
                }
        	} 
        catch (IOException e)
        	{
            Logger.logW("ABGV: Can't create drawable from URL: " + urlString, e);
        	}
        
        return bmp;
    	}

	@Override
	public void onClick(View v)
	    {
	    // With no click URL, taps do nothing.
	    if(!TextUtils.isEmpty(_clickUrl))
	        {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_clickUrl)); 
            getContext().startActivity(intent);
	        }
	    }
	
	@Override
	public void onUpdate(final String imageUrl, String text, String clickUrl)
		{
		update(imageUrl, text, clickUrl);
		}
	
	/**
	 * Does nothing before init, because _manager is still null then.
	 */
	public void onResume()
	    {
	    if(_manager != null)
	        {
	        if(AdBannerManager.debug)
	            {
	            Logger.logV("onResume");
	            }
	        
	        _manager.start();
	        }
	    }

	private void onPause()
	    {
	    if(_manager != null)
	        {
	        if(AdBannerManager.debug)
	            {
	            Logger.logV("onPause");
	            }
	        
	        _manager.stop();
	        }
	    }

	private void onDestroy()
		{
	    if(_manager != null)
	        {
	        if(AdBannerManager.debug)
	            {
	            Logger.logV("onDestroy");
	            }
	        
	        _manager.destroy();
	        }
		}

	/**
	 * Drives the manager: a visible window resumes it, INVISIBLE or GONE pauses it.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility)
		{
		if(visibility == View.VISIBLE)
			{
			onResume();
			}
		else
			{
			onPause();
			}
		}
	
	@Override
	protected void onDetachedFromWindow()
		{
		super.onDetachedFromWindow();
		onDestroy();
		}

    public static interface Listener
        {
        public void onAdUpdate(AdBannerGbaView view);
        }
	
    }
