/*
 * Plain holder of one popup's content and buttons, which PopupManager keeps by id and hands to the
 * PopupCreator when filling the dialog.
 */
package com.bralevio.rc.core.utils.popup;

import android.content.DialogInterface;

/**
 * What a popup shows. Texts starting with "::" are localization keys, resolved when the popup is
 * prepared. The id picks the popup's kind in the PopupCreator.
 */
public class Popup {
	public int id;
	public String title;
	public String message;
	public String link;
	public PopupCommand[] commands;
	public boolean showDismissButton = true;
	public DialogInterface.OnDismissListener onDismissListener;
}
