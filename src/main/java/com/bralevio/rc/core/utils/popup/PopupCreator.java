package com.bralevio.rc.core.utils.popup;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;

/**
 * Builds the app's popup dialogs; PopupManager asks it for each popup it shows.
 */
public interface PopupCreator {
	/**
	 * Creates the dialog for a popup id, hosted by activity.
	 */
	Dialog onCreateDialog(Activity activity, int id);

	/**
	 * Fills the dialog with the popup's texts and commands before it is shown.
	 */
	void onPrepareDialog(Activity activity, int id, Dialog dialog, Popup popup);

	/**
	 * The "don't ask again" box of the carrier-acceptable popup (id 6).
	 */
	CheckBox getCarrierAcceptableDontShowAgainCheckBox(Dialog dialog);
}
