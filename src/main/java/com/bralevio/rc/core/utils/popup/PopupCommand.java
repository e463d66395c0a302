/*
 * Describes one popup button as a caption, an action type string and either a url or a click
 * listener. The constructor sets these once, and whoever builds the dialog reads them back through
 * the getters.
 */
package com.bralevio.rc.core.utils.popup;

import android.view.View;

import com.bralevio.rc.core.global.Localization;

/**
 * One popup button. The type tells what a click does: "url" opens the url with ACTION_VIEW,
 * "runnable" calls the click listener, "dismiss" closes the popup.
 */
public class PopupCommand {
	/**
	 * This is the shared close button. Its caption is looked up on every getCaption call, so it
	 * always follows the current localization.
	 */
	public static final PopupCommand DISMISS_COMMAND = new PopupCommand("::BUTTON_CLOSE", "dismiss", null, null);
	public static final PopupCommand[] ONLY_DISMISS_COMMAND_ARRAY = { DISMISS_COMMAND };

	private static final String TEXT_PREFIX = "::";

	private final String _text;
	private final String _type;
	private final String _url;
	private final View.OnClickListener _onClickListener;

	public PopupCommand(String text, String type, String url, View.OnClickListener onClickListener) {
		_text = text;
		_type = type;
		_url = url;
		_onClickListener = onClickListener;
	}

	/**
	 * The button text; a "::KEY" text is looked up in Localization.
	 */
	public String getCaption() {
		// For "::BUTTON_YES" the two-character prefix is cut off and "BUTTON_YES" is looked up.
		// Any other text is returned as it is, and a null text stays null.
		if (_text != null && _text.startsWith(TEXT_PREFIX)) {
			return Localization.getString(_text.substring(TEXT_PREFIX.length()));
		}
		return _text;
	}

	public String getActionType() {
		return _type;
	}

	public String getActionValue() {
		return _url;
	}

	public View.OnClickListener getOnClickListener() {
		return _onClickListener;
	}
}
