/*
 * Base activity that registers itself with PopupManager while it is in the foreground, localizes
 * its content view on each resume, and passes dialog creation and preparation to PopupManager.
 */
package com.bralevio.rc.core.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.popup.PopupManager;

public abstract class ExtendedFragmentActivity extends FragmentActivity {
	protected void onCreate(Bundle savedInstanceState) {
		// The activity is registered before super.onCreate, so popups raised during creation have
		// an activity to attach to.
		PopupManager.setCurrentActivity(this);

		super.onCreate(savedInstanceState);
	}
	
	protected void onResume() {
		Logger.logD("ExtendedFragmentActivity: onResume");

		// Registers again because onPause removed the registration.
		PopupManager.setCurrentActivity(this);
		super.onResume();
		if (Localization.getInstance() != null) {
		    Localization.localize(findViewById(android.R.id.content));
		} else {
			Logger.logE("ExtendedFragmentActivity: Localization shared instance is null, skipping view localization");
		}
	}

	protected void onPause() {
        // While no activity is registered, StreamingService skips interstitial ads.
        PopupManager.removeCurrentActivity();
		super.onPause();
	}
	
	protected Dialog onCreateDialog(int id) {
		// Popup ids such as 5 and 11 arrive here as dialog ids.
		return PopupManager.getInstance().onCreateDialog(this, id);
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		PopupManager.getInstance().onPrepareDialog(this, id, dialog);
	}
}
