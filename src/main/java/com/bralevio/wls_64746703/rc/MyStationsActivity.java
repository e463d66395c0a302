/*
 * Phone screen for the my-stations list. After the base onCreate, it gives the pane three rows,
 * makes itself the pane listener, and attaches a drag helper built on the drag_surface view. Every
 * touch event goes to that helper before normal dispatch.
 */
package com.bralevio.wls_64746703.rc;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bralevio.wls_64746703.rc.utils.ItemDraggerDropper;

public class MyStationsActivity extends PhoneActivity implements Pane.PaneListener {
	private MyStationsPane _myStationsPane;
	private ItemDraggerDropper _draggerDropper;
		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the base onCreate has finished the activity, setup is skipped and _draggerDropper
		// stays null, which dispatchTouchEvent checks.
		if (!isFinishing()) {
			_myStationsPane = (MyStationsPane) getSupportFragmentManager().findFragmentById(
					R.id.main_my_stations);
			_myStationsPane.rowsCount = 3;			
			_myStationsPane.listener = this;
			
			_draggerDropper = new ItemDraggerDropper((ViewGroup) findViewById(R.id.drag_surface));
			_myStationsPane.setDraggerDropper(_draggerDropper);
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.my_stations_activity;
	}

	@Override
	protected NavigationBar.NavOption getNavOption() {
		return NavigationBar.NavOption.MY_STATIONS;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_draggerDropper != null) {
			// The helper sees each event first. Its result is ignored, so child views still
			// receive the event.
			_draggerDropper.onTouchEvent(ev);
		}
		
	    return super.dispatchTouchEvent(ev);
	}
}
