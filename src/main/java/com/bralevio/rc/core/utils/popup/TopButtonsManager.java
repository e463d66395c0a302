/*
 * Static helpers for help and about. Help goes either to a browser or to a Popup, while about
 * assembles its text from the application, the localization and the user, and passes it to the
 * shared PopupManager.
 */
package com.bralevio.rc.core.utils.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.Utils;

/**
 * The help and about actions of the options screen's top buttons.
 */
public class TopButtonsManager {
	public static final int HELP_POPUP_ID = 7;
	/** The about popup; the PopupCreator shows the logo for this id. */
	public static final int ABOUT_POPUP_ID = 9;

	/**
	 * Opens the localized help URL (URL_HELP) in a browser, or shows the help text in a popup when
	 * there is no URL.
	 */
	public static void showHelp(Activity activity) {
		String url = Localization.getString("URL_HELP");
		// Any non-empty value is used as the URL; a null or empty one falls back to the help
		// popup.
		if (!TextUtils.isEmpty(url)) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			Popup popup = new Popup();
			popup.id = HELP_POPUP_ID;
			popup.title = "::LABEL_HELP";
			popup.message = "::LABEL_HELP_TEXT";
			popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
			PopupManager.getInstance().openPopup(popup);
		}
	}

	/**
	 * Shows the shared about popup: product name, version, the note the server gave at
	 * registration, and the copyright.
	 */
	public static void showAbout() {
		StringBuilder sb = new StringBuilder();
		sb.append(AppletApplication.getInstance().getProductName()).append('\n');
		sb.append(Localization.getString("LABEL_VERSION")).append(' ').append(Utils.getVersionName());
		String note = User.getInstance() == null ? null : User.getInstance().getAboutNote();
		if (!TextUtils.isEmpty(note)) {
			sb.append("\n\n").append(note);
		}
		sb.append("\n\n").append(Localization.getString("PRODUCT_COPYRIGHT"));
		Popup popup = new Popup();
		popup.id = ABOUT_POPUP_ID;
		popup.title = "::LABEL_ABOUT";
		// Because the built text does not start with "::", it is not taken as a localization key
		// and is shown as it is.
		popup.message = sb.toString();
		popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
		PopupManager.getInstance().openPopup(popup);
	}
}
