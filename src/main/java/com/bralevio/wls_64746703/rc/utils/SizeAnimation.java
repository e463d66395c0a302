/*
 * Animates a view's width and/or height from the size it has at construction to given targets,
 * setting layout params on each frame and requesting a new layout. A null target leaves that side
 * unchanged. Targets are in dp unless useDP is cleared.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.view.View;
import android.view.animation.Transformation;

/**
 * Animate the size of a view.
 */
public class SizeAnimation extends ViewAnimation {
	
	public boolean useDP = true;
	private float _density = -1;
	private Integer _targetWidth;
	private Integer _targetHeight;
	private int _initialWidth;
	private int _initialHeight;
	
	public SizeAnimation(View v, Integer targetWidth, Integer targetHeight) {
		super(v);
		
		// Store the current and target sizes
		_density = _view.getResources().getDisplayMetrics().density;
		// The start size is captured now, so the view should already be laid out, or the animation
		// starts from 0.
		_initialWidth = v.getWidth();
		_initialHeight = v.getHeight();
		_targetWidth = targetWidth;
		_targetHeight = targetHeight;
		
		setAnimation(new MySizeAnimation());
	}

	private class MySizeAnimation extends InternalAnimation {

		/**
		 * Update the size of the view
		 * depending on the progress of the animation.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (_targetWidth != null) {
				// A linear blend in pixels, e.g. start 40 px, target 60 dp at density 2 (120 px),
				// halfway gives 80 px.
				_view.getLayoutParams().width = (int) (_initialWidth + (getTargetWidthInPixels() - _initialWidth) * interpolatedTime);
			}
			if (_targetHeight != null) {
				_view.getLayoutParams().height = (int) (_initialHeight + (getTargetHeightInPixels() - _initialHeight) * interpolatedTime);
			}
			_view.requestLayout();
		}
		
		private float getTargetWidthInPixels() {
			return (useDP ? _density : 1) * _targetWidth;
		}
		
		private float getTargetHeightInPixels() {
			return (useDP ? _density : 1) * _targetHeight;
		}
		
		@Override
		public boolean willChangeBounds() {
			return true;
		}
		
		@Override
		public boolean willChangeTransformationMatrix() {
			return false;
		}
	}
}
