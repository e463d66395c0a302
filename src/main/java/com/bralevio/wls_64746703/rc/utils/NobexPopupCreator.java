/*
 * Builds and refreshes the app's popup dialogs from one shared layout. onCreateDialog creates the
 * dialog once per id, and only for popup 10 does it also set up a time picker and an OK button
 * that saves the sleep time. onPrepareDialog runs before each showing: it clears earlier command
 * buttons, adds one button per PopupCommand, and switches the title, dismiss labels, link,
 * checkbox, logo and timer views on or off. createButton is the shared helper that inflates each
 * button, appends it to the button row and sizes it from dp resources.
 */
package com.bralevio.wls_64746703.rc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupCreator;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.rc.core.utils.popup.TopButtonsManager;
import com.bralevio.wls_64746703.rc.R;

import java.util.ArrayList;
import java.util.List;

public class NobexPopupCreator implements PopupCreator {
	@Override
	public Dialog onCreateDialog(final Activity activity, final int id) {
		final Dialog dialog = new Dialog(activity, R.style.customDialogTheme);

		dialog.setContentView(R.layout.popup);
		
		// Prepare the sleep timer popup for the first-time show
		if (id == 10) {
			final ViewGroup buttonsLayout;
			final TimePicker time;
			final TextView message;
			
			buttonsLayout = (ViewGroup) dialog.findViewById(R.id.popup_buttons_layout);
			message = (TextView) dialog.findViewById(R.id.popup_sleep_timer_message);
			
			time = (TimePicker) dialog.findViewById(R.id.popup_sleep_timer_time);
			time.setIs24HourView(true);
			
			// The stored total of minutes is split into picker hours and minutes, e.g. 90 becomes
			// 1:30.
			int minutes = User.getInstance().getAutoSleepTimeInMinutes();
			time.setCurrentHour(minutes / 60);
			time.setCurrentMinute(minutes % 60);
			
			Button button;
			// This OK button is added once, at creation, which is why onPrepareDialog skips button
			// removal for id 10.
			button = createButton(activity, "::BUTTON_OK", buttonsLayout);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A zero duration is refused and a hint is shown instead, so the dialog stays
					// open until a positive time is picked.
					if (time.getCurrentHour() == 0 && time.getCurrentMinute() == 0) {
						message.setText(Localization.getString("LABEL_POSITIVE_DURATION"));
					}
					else {
						message.setText(" ");
						// This reverses the split done above, e.g. 2:15 is saved as 135 minutes.
						int minutes = time.getCurrentHour() * 60 + time.getCurrentMinute();
						User.getInstance().setAutoSleepTimeInMinutes(minutes);
						dialog.dismiss();
					}
				}
			});
			
		}
		
		return dialog;
	}

	@Override
	public void onPrepareDialog(final Activity activity, final int id, final Dialog dialog, Popup popup) {
		View layout = dialog.findViewById(R.id.popup_title_layout);
		TextView message = (TextView) dialog.findViewById(R.id.popup_message);
		
		message.setText(popup.message);
				
		// Remove old buttons
		ViewGroup buttonsLayout = (ViewGroup) dialog.findViewById(R.id.popup_buttons_layout);
		
		// The dialog is reused across showings, so buttons from the last popup must go first. Only
		// Button children are removed, and they are collected before removal so that removing does
		// not shift indexes during the loop.
		if (id != 10) {
			
			final List<View> toRemove = new ArrayList<View>();
			for (int z = 0; z < buttonsLayout.getChildCount(); z++) {
				final View v = buttonsLayout.getChildAt(z);
				if (v instanceof Button) {
					toRemove.add(v);
				}
			}
			for (View currentView : toRemove) {
				buttonsLayout.removeView(currentView);
			}	
		}
		
		// Prepare the interface for current Popup
		// Add buttons
		if (popup.commands != null) {
			for (final PopupCommand c : popup.commands) {
				// Each command's action type picks the button's behaviour, and an unknown type
				// only logs a warning and adds no button.
				if ("url".equals(c.getActionType())) {
					createButton(activity, c.getCaption(), buttonsLayout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent newIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(c.getActionValue()));
							activity.startActivity(newIntent);
						}
					});
				}
				else if ("runnable".equals(c.getActionType())) {
					createButton(activity, c.getCaption(), buttonsLayout).setOnClickListener(c.getOnClickListener());
				}
				else if ("dismiss".equals(c.getActionType())) {
					// A dismiss command always uses the close caption and ignores the command's
					// own caption.
					createButton(activity, "::BUTTON_CLOSE", buttonsLayout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
				else {
					Logger.logW("PM: Unknown action type: " + c.getActionType());
				}
			}
		}
		
		View dismissLabel1 = dialog.findViewById(R.id.popup_title_dismiss);
		View dismissLabel2 = dialog.findViewById(R.id.popup_body_dismiss);
		
		// Either the title or the body carries a dismiss label, never both. dismissLabel2 ends up
		// pointing at whichever one fits this popup, so the showDismissButton step below acts on
		// the correct label.
		if (popup.title == null) {
			dialog.findViewById(R.id.popup_title_layout).setVisibility(View.GONE);
			dialog.findViewById(R.id.popup_body_layout).setBackgroundResource(R.drawable.popup_body_no_title_bg);
			dismissLabel1.setVisibility(View.GONE);
		}
		else {
			layout.setVisibility(View.VISIBLE);
			((TextView) dialog.findViewById(R.id.popup_title)).setText(popup.title);
			dismissLabel2.setVisibility(View.GONE);
			dialog.findViewById(R.id.popup_body_layout).setBackgroundResource(R.drawable.popup_body_with_title_bg);
			dismissLabel2 = dismissLabel1;
		}
		
		if (popup.showDismissButton) {
			dismissLabel2.setVisibility(View.VISIBLE);
			dismissLabel2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		else {
			dismissLabel2.setVisibility(View.GONE);
		}
		
		TextView link = (TextView) dialog.findViewById(R.id.popup_link_textview);
		// An empty link counts as no link. INVISIBLE rather than GONE keeps the link's space in
		// the layout.
		if(popup.link != null && popup.link.length() > 0){
			link.setText(popup.link);
			link.setVisibility(View.VISIBLE);
		}else{
			link.setVisibility(View.INVISIBLE);
		}

		// The checkbox is only made visible here, never hidden, so other ids rely on the layout's
		// own default visibility.
		if (id == PopupManager.CARRIER_ACCEPTABLE_POPUP_ID) {
			getCarrierAcceptableDontShowAgainCheckBox(dialog).setVisibility(View.VISIBLE);
		}
		
		// The logo is shown only for the about popup, the sleep timer views only for popup 10
		dialog.findViewById(R.id.popup_logo).setVisibility(id == TopButtonsManager.ABOUT_POPUP_ID ? View.VISIBLE : View.GONE);	
		dialog.findViewById(R.id.popup_sleep_timer_time).setVisibility(id == 10 ? View.VISIBLE : View.GONE);
		dialog.findViewById(R.id.popup_sleep_timer_message).setVisibility(id == 10 ? View.VISIBLE : View.GONE);
		
		// This runs last, over the whole popup layout, so it covers the texts and buttons set
		// above.
		Localization.localize(dialog.findViewById(R.id.popup_layout));
	}
	
	/**
	 * Inflating with a null parent leaves the button without layout params. addView then gives it
	 * params from buttonsLayout, so the margin-params cast is only possible after adding it. Sizes
	 * are integer resources in dp, converted for the screen, e.g. 100 dp at density 2 becomes 200
	 * px.
	 */
	private Button createButton(Activity activity, String textId, ViewGroup buttonsLayout) {
		Button button = (Button) activity.getLayoutInflater().inflate(
				R.layout.popup_button, null);
		button.setText(textId);
		buttonsLayout.addView(button);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		params.width = (int) NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.popup_button_width));
		params.height = (int) NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.popup_button_height));
		params.leftMargin = (int)NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.popup_button_margin));
		params.rightMargin = params.leftMargin;
		button.requestLayout();

		return button;
	}
	
	@Override
	public CheckBox getCarrierAcceptableDontShowAgainCheckBox(Dialog dialog) {		
		return (CheckBox)dialog.findViewById(R.id.popup_carrier_acceptable_popup_dont_show_again);
	}
}
