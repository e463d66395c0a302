/*
 * Shows and hides a loading overlay and an eight-frame sprite animation at 12 fps together. Either
 * part may be null, and the preloader starts hidden.
 */
package com.bralevio.wls_64746703.rc;

import android.view.View;
import android.view.ViewGroup;

import com.bralevio.wls_64746703.rc.utils.SpritesAnimator;

public class Preloader{
	public static final int ANIM_FPS = 12;
	
	public static final int[] ANIM_FRAMES = {
	
		R.drawable.pane_preloader_0001,
		R.drawable.pane_preloader_0002,
		R.drawable.pane_preloader_0003,
		R.drawable.pane_preloader_0004,
		R.drawable.pane_preloader_0005,
		R.drawable.pane_preloader_0006,
		R.drawable.pane_preloader_0007,
		R.drawable.pane_preloader_0008
	};
	
	private ViewGroup _shader;
	private SpritesAnimator _anim;
	
	public Preloader(ViewGroup shader, SpritesAnimator anim){
		_shader = shader;
		_anim = anim;
		
		if (_anim != null){
			// Errors while loading the frames are swallowed, and construction goes on.
			try{
				_anim.setBitmaps(ANIM_FRAMES);
				_anim.setFrameRate(ANIM_FPS);
			} catch (Exception e){}
		}
		hide();
	}
	
	public void show(){
		// Errors from play() are swallowed, so the overlay is still shown.
		if (_anim != null){
			_anim.setVisibility(View.VISIBLE);
			
			try{
				_anim.play();
			} catch (Exception e){}
		}
		
		if (_shader != null)
			_shader.setVisibility(View.VISIBLE);
	}
	
	public void hide(){
		if (_anim != null){
			_anim.stop();
			_anim.setVisibility(View.GONE);
		}
		if (_shader != null)
			_shader.setVisibility(View.GONE);
	}
	
	public boolean isVisible(){
		// Counts as visible if either part is visible.
		return (_shader != null && _shader.getVisibility() == View.VISIBLE) || 
			(_anim != null && _anim.getVisibility() == View.VISIBLE);
	}
	
	public void setVisible(boolean visible){
		if (visible) show(); else hide();
	}
	
}
