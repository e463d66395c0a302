/*
 * Runs the settings pane for auto-play, Wi-Fi-only streaming, the email address, the sleep timer
 * and an optional in-app upgrade purchase, and keeps each control in step with the User singleton
 * and the streaming service. initUI looks up the views and wires their listeners once. resumeUI
 * clears _paused, reloads the values and installs a carrier listener, and onPause removes that
 * listener and sets _paused again. The sleep-timer readout, the email reply and the billing
 * callbacks all arrive later and are applied only through _paused checks or view posts.
 */
package com.bralevio.wls_64746703.rc;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.billing.BillingHandler;
import com.bralevio.rc.core.billing.BillingListener;
import com.bralevio.rc.core.billing.Consts;
import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.utils.AutoSleepManager;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.bralevio.rc.core.utils.popup.TopButtonsManager;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.SwitchButton;

/**
 * Handles the Options page.
 */
public class OptionsPane extends LargePane implements User.EmailAddressChangeListener, BillingListener, SwitchButton.Listener {
	private CheckBox _autoPlay;
	private String _currentEmailAddress;
	private TextView _customerId;
	private EditText _emailBox;
	private TextView _emailMsgView;
	/**
	 * Never empty: an empty reply is replaced by a single space. resumeUI writes this text back
	 * into the message view.
	 */
	private String _emailMessage = " ";
	private Button _emailButton; 
	private Button _upgradeButton;
	private TextView _upgradeText;
	private View _upgradeSeperator; 
	private ViewGroup _upgradeLayout;
	private BillingHandler billingHandler;
	private CheckBox _wifiOnly;
	private Button _sleepTimerSetButton;
	private SwitchButton _sleepTimerSwitch;
	private TextView _sleepTimerTime;
	/**
	 * True from an email change request until its reply arrives. While it is set, resumeUI leaves
	 * the email box, button and message as they are.
	 */
	private boolean _updatingEmail;
	/**
	 * Starts true and only resumeUI clears it. It stops the sleep-timer refresh loop and delays
	 * applying an email reply to the views.
	 */
	private boolean _paused = true;
	
	@Override
	protected int getLayoutResource() {
		return R.layout.options;
	}
	
	@Override
	public void onPause() {
		// Detaches from any pending purchase so billing callbacks no longer reach this pane while
		// it is paused. A NullPointerException here is logged rather than thrown.
		if (billingHandler != null) {
			try {
				billingHandler.removeBillingListener(this);
				billingHandler = null;
			} catch (NullPointerException e) {
				Logger.logE("NPE", e);
			}
		}
		// Pairs with the carrier listener that resumeUI installs.
		User.getInstance().removeCarrierAcceptableForStreamingListener();
		_sleepTimerSwitch.disableAndReset();
		_paused = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops the email listeners while the views still exist. initEmailField is skipped when
		// email registration is turned off.
		if (_emailBox != null) {
			destroyEmailField();
		}
		
		_autoPlay = null;
		_wifiOnly = null;
		_customerId = null;
		_emailBox = null;
		_emailMsgView = null;
		_emailButton = null;
		_upgradeSeperator = null;
		_upgradeLayout = null; 
		_upgradeButton = null;
		_upgradeText = null; 
		super.onDestroy(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (!NobexUtils.isTabletVersion()) {
			Analytics.INSTANCE.report("Settings");
		}
	}	
	
	@Override
	protected void initUI() {
		_swipeEnabled = false;
		_autoPlay = (CheckBox)getView().findViewById(R.id.options_auto_play);
		_wifiOnly = (CheckBox)getView().findViewById(R.id.options_wifi_only);
		_customerId = (TextView)getView().findViewById(R.id.options_customer_id);
		_emailBox = (EditText)getView().findViewById(R.id.options_email_box); 
		_emailMsgView = (TextView)getView().findViewById(R.id.options_email_message);
		_emailButton = (Button)getView().findViewById(R.id.options_email_button);
		_upgradeSeperator = getView().findViewById(R.id.options_upgrade_seperator);
		_upgradeLayout = (ViewGroup)getView().findViewById(R.id.options_upgrade_layout);
		_upgradeButton = (Button)getView().findViewById(R.id.options_upgrade_button);
		_upgradeText = (TextView)getView().findViewById(R.id.options_upgrade_text);
		_sleepTimerTime = (TextView)getView().findViewById(R.id.options_sleep_timer_time);
		// Opens the duration popup only when no sleep is set. Dismissing the popup refreshes the
		// readout so a newly chosen duration shows.
		View.OnClickListener sleepTimerSetClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (!StreamingService.getInstance().getAutoSleepManager().isSet()) {
					Popup popup = new Popup();
					popup.id = 10;
					popup.title = "::MENU_TIMED_PLAY";
					popup.message = "::LABEL_STOPPLAYINGAFTER";
					popup.onDismissListener = new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							updateSleepTimer();
						}
					};
					PopupManager.getInstance().openPopup(popup);
				}
			}
		};

		_sleepTimerSetButton = (Button) getView().findViewById(R.id.options_sleep_timer_set_button);
		_sleepTimerSetButton.setOnClickListener(sleepTimerSetClickListener);
		// Starts disabled; updateSleepTimer enables it once it sees that no sleep is set.
		_sleepTimerSetButton.setEnabled(false);

		_sleepTimerSwitch = (SwitchButton) getView().findViewById(R.id.options_sleep_timer_switch_button);
		_sleepTimerSwitch.setTexts("::LABEL_ON", "::LABEL_OFF");
		// Option 0 means on and option 1 means off, matching the order of the texts above and the
		// checks in onSwitchButtonChange.
		_sleepTimerSwitch.jumpToOption(1);
		_sleepTimerSwitch.listener = this;
		
		_customerId.setText("Support ID: " + User.getInstance().getClientID());
		
		_autoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onAutoPlayChange(isChecked);
			}
		});
		
		_wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onWifiModeChange(isChecked);
			}
		});

		Logger.logD("OP: social-status=" + User.getInstance().getSocialStatus() + ",isBillingSupported=" + InAppPurchase.isBillingSupported());
		// The upgrade section shows only when the social status is positive, billing is supported
		// and the layout has the button; in every other case it is hidden.
		if (User.getInstance().getSocialStatus() > 0 && InAppPurchase.isBillingSupported()
				&& _upgradeButton != null) {
			_upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upgrade();
				}
			});
			_upgradeText.setText(User.getInstance().getSocialMenuItemText());
			_upgradeButton.setEnabled(true);
			_upgradeText.setEnabled(true); 
			_upgradeSeperator.setVisibility(View.VISIBLE); 
			_upgradeLayout.setVisibility(View.VISIBLE);
		}
		else {
			hideUpgrade(); 
		}

		// The customization can remove the whole email section. Otherwise the email listeners are
		// wired.
		if (AppletApplication.getInstance().getAppletCustomization().noEmailRegistration) {
			View emailView = getView().findViewById(R.id.options_email);
			if (emailView != null) {
				emailView.setVisibility(View.GONE);
			}

			View emailDividerView = getView().findViewById(R.id.options_email_divider); 
			if (emailDividerView != null) {
				emailDividerView.setVisibility(View.GONE);
			}

			_emailMsgView.setVisibility(View.GONE);

		} else {
			initEmailField();
		}
		
		initTopButtons();
		
		super.initUI();
	}
	
	private void initTopButtons() {
		ImageButton button = (ImageButton)getView().findViewById(R.id.options_button_help);
		ImageButton aboutButton = (ImageButton)getView().findViewById(R.id.options_button_about);
		if(button != null) {
		    
		    // Any applet id, whatever its value, swaps in the generic about icon.
		    if(AppletApplication.getInstance().getAppletCustomization().appletId!=null) {
		    	aboutButton.setImageResource(R.drawable.options_generic_button_about);
		    }
		    button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.INSTANCE.report("Help");
					TopButtonsManager.showHelp(getActivity());
				}
			});
		    aboutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Analytics.INSTANCE.report("About");
					// One specific applet id opens its own about activity; every other case uses
					// the shared about screen.
					if("CBCRADIO".equals(AppletApplication.getInstance().getAppletCustomization().appletId)) {
						Intent intent = new Intent(AppletApplication.getInstance().getApplicationContext(), CBCAboutActivity.class);
						OptionsPane.this.startActivity(intent);
					} else {
						TopButtonsManager.showAbout();
					}
				}
			});
		}    
	}
	
	/**
	 * Shows the configured duration while no sleep is set, or a live countdown while one is. Each
	 * call returns at once when the pane is paused or not shown.
	 */
	private void updateSleepTimer() {
		if (_paused || !isPaneShown()) {
			return;
		}

		final AutoSleepManager autoSleepManager = StreamingService.getInstance().getAutoSleepManager();

		if (!autoSleepManager.isSet()) {

			_sleepTimerSwitch.setSelectedOption(1);
			// The stored value is in minutes. For example, 30 gives 1800 seconds, shown as
			// "00:30:00".
			_sleepTimerTime.setText(secondsToString(User.getInstance().getAutoSleepTimeInMinutes() * 60));
			_sleepTimerSetButton.setEnabled(true);
			
		} else {

			_sleepTimerSwitch.setSelectedOption(0);
			// Remaining time is the sleep deadline minus now, in milliseconds, cut to whole
			// seconds.
			_sleepTimerTime.setText(secondsToString((int)((autoSleepManager.getSleepTime() - System.currentTimeMillis()) / 1000)));
			_sleepTimerSetButton.setEnabled(false);

			// Calls itself again every 500 ms while a sleep is set. The loop ends once the sleep
			// is cleared or the pane is paused or hidden.
			_sleepTimerSwitch.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateSleepTimer();
				}
			}, 500);
		}
	}

	@Override
	public void onSwitchButtonChange(SwitchButton sender, int newStatus) {
		final AutoSleepManager autoSleepManager = StreamingService.getInstance().getAutoSleepManager();

		if (newStatus == 0 && !autoSleepManager.isSet()) {
			autoSleepManager.setAutoSleepIn(User.getInstance().getAutoSleepTimeInMinutes());
		} else if (newStatus == 1 && autoSleepManager.isSet()) {
			autoSleepManager.cancelAutoSleep();
		}

		updateSleepTimer();
	}
	
	/**
	 * Formats as hh:mm:ss. For example, 3725 gives hours 1, minutes 2 and seconds 5, so
	 * "01:02:05".
	 */
	private String secondsToString(int seconds) {
		int hours = (seconds / 3600) % 60;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;

		return toTwoDigits(hours) + ":" + toTwoDigits(minutes) + ":" + toTwoDigits(secs);
	}
	
	private String toTwoDigits(int number) {
		// Pads 0 to 9 with a leading zero, so 7 becomes "07" and 12 stays "12".
		return (number >= 10) ? Integer.toString(number) : "0" + number;
	}
	
	/**
	 * Disables the button and its text so a second purchase cannot start while one is pending. A
	 * fresh handler is made for each attempt and this pane listens to it; only onPurchaseFailed
	 * turns the controls back on.
	 */
	private void upgrade() {
		if (_upgradeButton != null) {
			_upgradeText.setEnabled(false); 
			_upgradeButton.setEnabled(false); 
	        billingHandler = InAppPurchase.createBillingHandler();
	        billingHandler.addBillingListener(this);
	        billingHandler.requestPurchase(User.getInstance().getSocialUrl()); 
		}
	}
	
	@Override
	public void onPurchasePending() {
	}

	@Override
	public void onPurchaseDone() {
		billingHandler.removeBillingListener(this);
		billingHandler = null;
		hideUpgrade(); 
	} 
	
	private void hideUpgrade() {
		// Hide the social upgrade part of the screen
		if (_upgradeSeperator != null || _upgradeLayout != null) {
			// Posted to the layout's message queue so the visibility changes run on the UI thread.
			_upgradeLayout.post(new Runnable() {
				public void run() {
					if (_upgradeSeperator != null || _upgradeLayout != null) {
						if (_upgradeSeperator != null) {
							_upgradeSeperator.setVisibility(View.GONE); 
						}
						_upgradeLayout.setVisibility(View.GONE); 
					}
				}
			});
		}		
	}
	
	@Override 
	public void onPurchaseFailed(final Consts.ResponseCode error) {
		// Detaches the handler first, then re-enables the controls and shows a localized failure
		// toast on the UI thread.
		billingHandler.removeBillingListener(this);
		billingHandler = null;
		if (_upgradeButton != null) {
			_upgradeButton.post(new Runnable() {
				public void run() {
					_upgradeText.setEnabled(true); 
					_upgradeButton.setEnabled(true); 
					Toast.makeText(getActivity().getApplicationContext(), Localization.getString("LABEL_PURCHASE_FAILED"), 
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	} 
	
	@Override
	protected void resumeUI() {
		// Clears _paused before updateSleepTimer runs below, since that method returns at once
		// while paused.
		_paused = false;
		_autoPlay.setChecked(User.getInstance().shouldAutoStart());
		// The Wi-Fi-only box is the inverse of whether carrier streaming is allowed.
		_wifiOnly.setChecked(!User.getInstance().isCarrierAcceptableForStreaming());
		
		if (!AppletApplication.getInstance().getAppletCustomization().noEmailRegistration) {
			// A pending email change keeps its disabled fields and "updating" text. Otherwise the
			// box shows the stored address again and the last reply message.
			if (!_updatingEmail) {
				_currentEmailAddress = User.getInstance().getEmailAddress();
				_emailBox.setText(_currentEmailAddress);
				_emailMsgView.setText(_emailMessage);
				_emailButton.setEnabled(true);
				_emailBox.setEnabled(true);
			}
			_emailBox.clearFocus();
		}
		updateSleepTimer();

		// Keeps the Wi-Fi box in step with outside changes by posting the update to the UI thread.
		// onPause removes this listener.
		User.getInstance().setCarrierAcceptableForStreamingListener(new User.CarrierAcceptableForStreamingListener() {
			@Override
			public void onCarrierAcceptableForStreamingChanged(final boolean acceptable) {
				_wifiOnly.post(new Runnable() {
					public void run() {
						_wifiOnly.setChecked(!User.getInstance().isCarrierAcceptableForStreaming());
					}
				});
			}
		});
						
		_sleepTimerSwitch.setEnabled(true); 
		super.resumeUI();
	}
	
	@Override
	public void onDrawerOpened() {
		updateSleepTimer();
		_wifiOnly.setChecked(!User.getInstance().isCarrierAcceptableForStreaming());
		super.onDrawerOpened();
	}
	
	@Override
	public void onDrawerClosed() {
		super.onDrawerClosed();
		// Closing the drawer clears the last email reply so it does not show again on the next
		// open.
		_emailMessage = " ";
		_emailMsgView.setText(" ");
	}

	@Override
	public boolean onBackPressed() {
		requestToHidePane();
		return true;
	}
	
	public void onMenuPressed() {
		requestToShowPane();
	}
	
	private void initEmailField() {
		// The keyboard Done action and the button both submit the address. Losing focus only hides
		// the keyboard.
		_emailBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	updateEmail();
	                handled = true;
	            }
	            return handled;
	        }
	    });

		_emailBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				onEmailFocusChange(hasFocus);
			}
		});
		
		_emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateEmail();
			}
		});
	}
	
	private void destroyEmailField() {
		_emailBox.setOnEditorActionListener(null);
		_emailBox.setOnFocusChangeListener(null);
		_emailButton.setOnClickListener(null);
	}
	
	private void onEmailFocusChange(boolean hasFocus) {
		if (!hasFocus) {
			NobexUtils.hideKeyboard(_emailBox);
		}
	}
	
	private void updateEmail() {
		NobexUtils.hideKeyboard(_emailBox);
		
		String newAddress = _emailBox.getText().toString().trim();
		_emailBox.setText(newAddress);
		
		if (newAddress.equals(_currentEmailAddress)) {
			_emailMsgView.setText("");
		} else {
			_updatingEmail = true;
			_emailButton.setEnabled(false);
			_emailBox.setEnabled(false);
			
			_emailMessage = Localization.getString("LABEL_UPDATING_ADDRESS");
			_emailMsgView.setText(_emailMessage);
			User.getInstance().requestEmailAddressChange(newAddress, this);
		}
	}
	
	/**
	 * Clears _updatingEmail in every case. When the pane is paused, the views are left alone and
	 * resumeUI later restores the fields and shows _emailMessage.
	 */
	private void onUpdateEmailReply(String reply) {
		_emailMessage = reply;
		if (_emailMessage.length() == 0) {
			_emailMessage = " ";
		}
		_updatingEmail = false;
		
		if (!_paused) {
			_emailBox.post(new Runnable() {
				@Override
				public void run() {
					_emailButton.setEnabled(true);
					_emailBox.setEnabled(true);
					
					_emailMsgView.setText(_emailMessage);
				}
			});
		}
	}
	
	private void onAutoPlayChange(boolean isChecked) {
		// Reads the checkbox itself rather than the argument; both hold the new state inside this
		// listener.
		User.getInstance().setAutoStart(_autoPlay.isChecked());
	}
	
	private void onWifiModeChange(boolean isChecked) {
		// Checked means Wi-Fi only, so carrier streaming is stored as the inverse.
		User.getInstance().setCarrierAcceptableForStreaming(!_wifiOnly.isChecked());
	}

	@Override
	public void onEmailChanged() {
		_currentEmailAddress = _emailBox.getText().toString().trim();
		onUpdateEmailReply("Email successfully changed.");
	}

	@Override
	public void onEmailFailed(String reason) {
		onUpdateEmailReply(reason);
	}
}
