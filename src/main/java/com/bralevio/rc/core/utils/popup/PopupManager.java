/*
 * Shows popups on whichever activity is in front, and lets a worker thread wait until the user
 * dismisses one. show() picks the activity, then on the UI thread asks the PopupCreator for a
 * dialog and records the Popup and the Dialog under the popup id. It also sets a dismiss listener
 * that drops the dialog entry, forwards to the popup's own listener and releases any waiting
 * latch. openBlockingPopup polls that latch and shows the popup again if its host was destroyed.
 * The static currentActivity is written by the lifecycle tracker and by activities, and read from
 * any thread.
 */
package com.bralevio.rc.core.utils.popup;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shows popups on the activity in front. The PopupCreator builds and fills each dialog. The
 * activity in front is set by the activities themselves (ExtendedFragmentActivity) and, for the
 * others, from the application's activity lifecycle. The last constructed instance is the one
 * getInstance returns.
 */
public class PopupManager {
	public static final int CARRIER_ACCEPTABLE_POPUP_ID = 6;

	private static PopupManager instance;
	/**
	 * This field is volatile because UI-thread callbacks write it while show() can read it on a
	 * worker thread waiting for a blocking popup.
	 */
	private static volatile Activity currentActivity;

	private final PopupCreator _creator;
	private final Handler _uiHandler = new Handler(Looper.getMainLooper());
	// Both maps are used on the UI thread only.
	private final Map<Integer, Popup> _popups = new HashMap<Integer, Popup>();
	/**
	 * Only the dialog last shown for an id is kept here. Showing the same id again replaces the
	 * entry, and closePopup dismisses only that dialog.
	 */
	private final Map<Integer, Dialog> _dialogs = new HashMap<Integer, Dialog>();
	private final Application.ActivityLifecycleCallbacks _tracker = new ActivityTracker();

	public PopupManager(PopupCreator creator) {
		_creator = creator;
		// The tracker registered here stays registered until stop() is called on this same
		// instance.
		instance = this;
		AppletApplication.getInstance().registerActivityLifecycleCallbacks(_tracker);
	}

	public static PopupManager getInstance() {
		return instance;
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public static void removeCurrentActivity() {
		currentActivity = null;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public Dialog onCreateDialog(Activity activity, int id) {
		return _creator.onCreateDialog(activity, id);
	}

	/**
	 * This does nothing for an id with no Popup recorded yet. show() records the Popup before it
	 * calls the creator itself.
	 */
	public void onPrepareDialog(Activity activity, int id, Dialog dialog) {
		Popup popup = _popups.get(id);
		if (popup != null) {
			_creator.onPrepareDialog(activity, id, dialog, popup);
		}
	}

	public void openPopup(Popup popup) {
		show(popup, null, null);
	}

	/**
	 * Shows the popup and waits until it is dismissed. On the UI thread it cannot wait, so it only
	 * shows the popup. While one activity hands over to the next (as at the start), it waits for
	 * the next to be in front; when the hosting activity is destroyed before an answer, the popup
	 * is shown again on the next one. It returns when none comes.
	 */
	public void openBlockingPopup(Popup popup) {
		if (isUiThread()) {
			show(popup, null, null);
			return;
		}
		// The latch is counted down once, either by the dismiss listener or by show() when no
		// activity can host the popup. host receives the activity the dialog went onto.
		CountDownLatch latch = new CountDownLatch(1);
		AtomicReference<Activity> host = new AtomicReference<Activity>();
		show(popup, latch, host);
		try {
			// Polling once a second lets the loop notice a destroyed host. host is cleared before
			// showing again, so the same dead activity is not caught twice. The shared latch still
			// ends the wait on the first dismissal.
			while (!latch.await(1, TimeUnit.SECONDS)) {
				if (host.get() != null && host.get().isDestroyed()) {
					host.set(null);
					show(popup, latch, host);
				}
			}
		} catch (InterruptedException e) {
			Logger.logW("PM: interrupted waiting for popup " + popup.id);
		}
	}

	public void closePopup(final int id) {
		// This is posted to the UI thread because _dialogs is only touched there; from a click
		// listener it runs at once. Dismissing fires the listener set in show(), which removes the
		// entry.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = _dialogs.get(id);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Asks whether streaming over the mobile carrier is acceptable and returns the answer. A yes
	 * with "don't ask again" checked is stored in the user's preferences.
	 */
	public boolean openCarrierAcceptablePopup() {
		// An array is used so the anonymous listener can set the value. The latch countdown in the
		// dismiss listener orders this write before the read after openBlockingPopup returns, and
		// the value stays false on any other way out.
		final boolean[] accepted = { false };
		Popup popup = new Popup();
		popup.id = CARRIER_ACCEPTABLE_POPUP_ID;
		popup.message = "::LABEL_CARRIER_ACCEPTABLE";
		popup.showDismissButton = false;
		popup.commands = new PopupCommand[] {
				new PopupCommand("::BUTTON_YES", "runnable", null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						accepted[0] = true;
						Dialog dialog = _dialogs.get(CARRIER_ACCEPTABLE_POPUP_ID);
						// The checkbox is read from the dialog still registered for this id, so
						// this must happen before closePopup leads to the entry's removal.
						CheckBox box = dialog == null ? null : _creator.getCarrierAcceptableDontShowAgainCheckBox(dialog);
						if (box != null && box.isChecked()) {
							User.getInstance().setCarrierAcceptableForStreaming(true);
						}
						closePopup(CARRIER_ACCEPTABLE_POPUP_ID);
					}
				}),
				new PopupCommand("::BUTTON_NO", "runnable", null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closePopup(CARRIER_ACCEPTABLE_POPUP_ID);
					}
				})
		};
		openBlockingPopup(popup);
		return accepted[0];
	}

	public void stop() {
		AppletApplication.getInstance().unregisterActivityLifecycleCallbacks(_tracker);
		// The static reference is cleared only if no newer manager has replaced it.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Builds, fills and shows the dialog on the UI thread of the activity in front, which a blocking
	 * popup's host receives. With no activity in front (a blocking popup waits up to 5 s for one),
	 * the latch is released at once.
	 */
	private void show(final Popup popup, final CountDownLatch latch, final AtomicReference<Activity> host) {
		Activity front = currentActivity;
		// Only blocking popups wait here, polling every 100 ms for up to 50 rounds. This covers
		// the gap while there is no activity or the current one is finishing, such as one activity
		// pausing before the next resumes.
		for (int i = 0; i < 50 && latch != null && (front == null || front.isFinishing()); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
			front = currentActivity;
		}
		final Activity activity = front;
		if (activity == null || activity.isFinishing()) {
			Logger.logW("PM: no activity to show popup " + popup.id);
			if (latch != null) {
				latch.countDown();
			}
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity is checked again on the UI thread because it can start finishing
				// after the check above. A non-blocking popup is shown regardless.
				if (latch != null && activity.isFinishing()) {
					// It finished meanwhile: wait for the next one off the UI thread.
					new Thread(new Runnable() {
						public void run() {
							show(popup, latch, host);
						}
					}).start();
					return;
				}
				if (host != null) {
					host.set(activity);
				}
				// A fresh Dialog is created on every show, so a blocking popup shown again gets a
				// new dialog that replaces the old one in _dialogs.
				final Dialog dialog = _creator.onCreateDialog(activity, popup.id);
				_popups.put(popup.id, popup);
				_creator.onPrepareDialog(activity, popup.id, dialog, popup);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// The entry is compared with the dialog captured here, so dismissing an
						// older dialog for this id never removes a newer one.
						if (_dialogs.get(popup.id) == dialog) {
							_dialogs.remove(popup.id);
						}
						if (popup.onDismissListener != null) {
							popup.onDismissListener.onDismiss(d);
						}
						if (latch != null) {
							latch.countDown();
						}
					}
				});
				_dialogs.put(popup.id, dialog);
				dialog.show();
			}
		});
	}

	private static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private void runOnUiThread(Runnable r) {
		if (isUiThread()) {
			r.run();
		} else {
			_uiHandler.post(r);
		}
	}

	/**
	 * Makes every resumed activity the current one, including those that do not set it.
	 */
	private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityResumed(Activity activity) {
			setCurrentActivity(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			// The field is cleared only when the paused activity is the current one, so pausing an
			// older activity leaves a newer one in place.
			if (currentActivity == activity) {
				removeCurrentActivity();
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
