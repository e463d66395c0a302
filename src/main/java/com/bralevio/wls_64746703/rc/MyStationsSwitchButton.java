/*
 * SwitchButton variant that supplies the my-stations drawables for the pressed and released
 * handle. Its three constructors forward to the superclass, covering creation from code and
 * inflation from XML with or without a style.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.util.AttributeSet;

import com.bralevio.wls_64746703.rc.utils.SwitchButton;

public class MyStationsSwitchButton extends SwitchButton {
	public MyStationsSwitchButton(Context context) {
		super(context);
	}

	public MyStationsSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyStationsSwitchButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Drawable resource ids are returned for the superclass to use when drawing the handle.
	 */
	@Override
	public int getHandlePressedResource() {
		return R.drawable.my_stations_switch_button_handle_pressed;
	}

	@Override
	public int getHandleReleasedResource() {
		return R.drawable.my_stations_switch_button_handle_released;
	}
}
