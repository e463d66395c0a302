/*
 * Animates a view's margins from the values they have at construction to the given targets, with
 * one optional target per side. A null target leaves that margin alone. The view's layout params
 * must be MarginLayoutParams, and start values are read only once, in the constructor.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

public class MarginAnimation extends ViewAnimation
	{
	private int[] _initialValues;
	private Integer[] _targetValues;
	public boolean useDP = true;

	public MarginAnimation(View view, Integer targetLeft, Integer targetTop, Integer targetRight, Integer targetBottom)
		{
		super(view);
		
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)_view.getLayoutParams();
		_initialValues = new int[] { p.leftMargin,
									 p.topMargin,
									 p.rightMargin,
									 p.bottomMargin };
		_targetValues = new Integer[] { targetLeft, targetTop, targetRight, targetBottom };
		
		setAnimation(new MyMarginAnimation());
		}
	
	private class MyMarginAnimation extends InternalAnimation
		{
		/**
		 * Each frame writes the interpolated margins and requests a layout, because margins move
		 * the view by changing its bounds rather than through a transform.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
			{
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)_view.getLayoutParams();
			
			if(_targetValues[0] != null)
				{
				p.leftMargin = calcValue(0, interpolatedTime);
				}
			if(_targetValues[1] != null)
				{
				p.topMargin = calcValue(1, interpolatedTime);
				}
			if(_targetValues[2] != null)
				{
				p.rightMargin = calcValue(2, interpolatedTime);
				}
			if(_targetValues[3] != null)
				{
				p.bottomMargin = calcValue(3, interpolatedTime);
				}

			_view.requestLayout();
			}
		
		/**
		 * Interpolates linearly and truncates to int, but the final frame returns the exact target
		 * so truncation cannot leave it short. Example: start 10, target 110, t 0.25 gives 35.
		 */
		private int calcValue(int index, float t)
			{
			return (t == 1.0f) ?
			          _targetValues[index] :
			       (int)(_initialValues[index] + (_targetValues[index] - _initialValues[index]) * t);
			}
		
		@Override
		public boolean willChangeBounds()
			{
			return true;
			}

		@Override
		public boolean willChangeTransformationMatrix()
			{
			return false;
			}
		}
	
	public Integer getTargetLeftMargin()
		{
		return _targetValues[0];
		}
	
	public Integer getTargetTopMargin()
		{
		return _targetValues[1];
		}
	
	public Integer getTargetRightMargin()
		{
		return _targetValues[2];
		}
	
	public Integer getTargetBottomMargin()
		{
		return _targetValues[3];
		}
	}
