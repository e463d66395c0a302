/*
 * A View that plays a frame-by-frame animation from drawable resources. Frames are decoded and
 * scaled to the measured view size in recreateFrames, which onSizeChanged triggers. After play, a
 * posted runnable calls nextFrame once every interval, advance steps through the section and loops
 * or stops, and onDraw paints the current frame at the top-left corner.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs animation using list of image sources.
 * Usage:
 * 1) Specify list of 'drawable' source ids
 * 		int source[] = {R.drawable.source1, R.drawable.source2, ...};
 * 		this.setBitmaps(source);
 * 2) Specify frame rate of the animation anywhere in the code
 * 		this.setFrameRate(NUMBER_OF_FRAMES_PER_SECOND);
 * 3) If necessary, change section bounds (otherwise, starting frame number is 0 and last frame is the length of source[] array -1)
 * 		this.setSectionBounds(START_FRAME, END_FRAME);
 * 4) Play the animation
 * 		this.play();
 * 
 */
public class SpritesAnimator extends View {
	
	/**
	 * Kept large so that, by default, advance limits playback to the last loaded frame through its
	 * Math.min.
	 */
	public static final int ALL_FRAMES = 0x0FFFFFFF;
	public boolean loop = true; 
	
	private int[] _frameResources;
	private int _interval;
	private List<Bitmap> _frames = new ArrayList<Bitmap>();
	private boolean _playing;
	private int _sectionStart = 0;
	private int _sectionEnd = ALL_FRAMES;
	private int _currentFrame;
	/**
	 * advance clears this when no frames are loaded, and onDraw only draws while it is set.
	 */
	private boolean _changed = true;
	private Runnable _runnable; 
	
	public SpritesAnimator(Context context) {
		super(context);
		
		initRunnable();
	}
	
	public SpritesAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initRunnable();
	}
	
	public SpritesAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initRunnable();
	}
	
	private void initRunnable(){
		_runnable = new Runnable() {						
			@Override
			public void run() {
				nextFrame();
			}
		};		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until frames exist, which needs a non-zero measured size.
		if (_frames.size() != 0) {
			if (_changed) {
				canvas.drawBitmap(_frames.get(_currentFrame), 0, 0, null);
			}
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Set raw resources (e.g. images from drawable folder)
	 * @param res
	 */
	public void setBitmaps(int[] res) throws Exception {
		boolean wasPlaying = _playing;
		stop();
		
		_frameResources = res;
		// Frames are only rebuilt here if some were already loaded; otherwise the next
		// onSizeChanged builds them.
		if (_frames.size() != 0) {
			recreateFrames();
		}
				
		// The current frame is clamped to the section end and then into the new resource range,
		// e.g. current 9 with five resources becomes 4.
		if (Math.min(_currentFrame, _sectionEnd) != _currentFrame) _currentFrame = _sectionEnd;
		if (res != null && _currentFrame >= res.length) _currentFrame = Math.max(0, res.length - 1);
		
		if (wasPlaying) {
			play();
		}
	}
	
	private void recreateFrames() {
		_frames.clear();
		
		if (_frameResources == null) return;
		// Scaling needs a measured size. A zero size skips decoding, and onSizeChanged repeats the
		// work once a size exists.
		if (getMeasuredHeight() == 0 || getMeasuredWidth() == 0) return;
		
		for (int r : _frameResources) {
			Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), r);
			// Each frame is stretched to exactly the view size without filtering, so the aspect
			// ratio is not kept.
			b = Bitmap.createScaledBitmap(b, getMeasuredWidth(), getMeasuredHeight(), false);
			_frames.add(b);			
		}
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		recreateFrames();
		invalidate();
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Set frame rate
	 * @param frameRate - number of frames per second
	 */
	public void setFrameRate(int frameRate) throws Exception {
		boolean wasPlaying = isPlaying();
		stop();
		// The interval is in milliseconds and truncated, e.g. 12 fps gives 83 ms.
		_interval = (int) (1000F / frameRate);
		if (wasPlaying) {
			play();
		}
	}
	
	public void setSectionStart(int value) {
		_sectionStart = value;
		fixCurrentFrame();
	}
	
	public void setSectionEnd(int value) {
		_sectionEnd = value;
		fixCurrentFrame();
	}
	
	public void setSectionBounds(int start, int end) {
		_sectionStart = start;
		_sectionEnd = end;
		
		fixCurrentFrame();
	}
	
	/**
	 * The start bound is applied first, so if end is below start, end wins.
	 */
	private void fixCurrentFrame() {
		_currentFrame = Math.max(_sectionStart, _currentFrame);
		_currentFrame = Math.min(_sectionEnd, _currentFrame);
	}
	
	/**
	 * Advance the view to next frame (used by internal timer)
	 */
	public void nextFrame() {		
		// Each tick reposts itself while playing, and a failed advance ends the chain through
		// stop. The view is only redrawn when the frame index really moved.
		int oldFrame = _currentFrame;
		if (!advance()) {
			stop();
		}
		else {
			if (oldFrame != _currentFrame) {
				_changed = true;
				invalidate();
			}
				
			if (_playing) {
				postDelayed(_runnable, _interval);
			}
		}
	}
	
	private boolean advance() {
		boolean result = true;
		
		if (_frames.size() == 0) {
			_changed = false;
		}
		else {
			// For example, with section 2..4 and six frames, playback goes 2, 3, 4 and then back
			// to 2 when looping. Without looping it stays on 4 and returns false. A current frame
			// already past the limit stops playback without moving.
			int limit = Math.min(_sectionEnd, _frames.size() - 1);
			if (_currentFrame > limit) {
				result = false;
			}
			else {			
				_currentFrame ++;
				if (_currentFrame > limit) {
					if (loop) {
						_currentFrame = _sectionStart;
					}
					else {
						// Stays on the last frame, which onDraw keeps drawing.
						_currentFrame = limit;
						result = false;						
					}
				}
			}			
		}
		
		return result;
	}
	
	public void play() throws Exception {
		if (_sectionEnd < _sectionStart) throw new Exception("SECTION END IS LARGER THAN SECTION START");
		
		// Playback needs a non-zero interval and resources. The invalidate draws the current frame
		// at once, and the first step comes one interval later.
		if (!isPlaying() && isReady() && (loop || _currentFrame < _frameResources.length)) {
			_playing = true;
			invalidate();
			postDelayed(_runnable, _interval);			
		}
	}
	
	public void stop() {
		if (_playing) {
			// Removing the callback cancels the pending tick, so a later play does not run two
			// chains.
			removeCallbacks(_runnable);
			_playing = false;
		}
	}
	
	public void gotoAndPlay(int number) throws Exception {
		stop();		
		// The target is capped at the last resource index, e.g. 10 with six resources becomes 5.
		_currentFrame = Math.min(number, Math.max(0, _frameResources.length - 1));
		play();
	}
	
	public void gotoAndStop(int number) {
		stop();
		
		_currentFrame = Math.min(number, Math.max(0, _frameResources.length - 1));
		invalidate();
	}
	
	/**
	 * Only the bitmaps are dropped. _frameResources stays, so the next size change decodes the
	 * frames again.
	 */
	public void clearResources() {
		stop();
		_frames.clear();
	}
	
	public boolean isReady() {
		return _interval != 0 && _frameResources.length != 0; 
	}
	
	public boolean isPlaying() {
		return _playing;
	}
}
