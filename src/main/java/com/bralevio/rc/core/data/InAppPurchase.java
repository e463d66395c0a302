/*
 * Describes one in-app purchase offer read from an XML element, with messages and URLs for the
 * before, after, alternative and error cases. It drives the purchase through a BillingHandler
 * chosen by the static USE_SAMSUNG_IAP flag. purchase runs on a new thread. If billing is
 * unsupported, it shows the alternative message or opens the alternative URL. Otherwise it shows
 * the pre-message with openBlockingPopup, and that popup's OK command calls onClick on this
 * object. onClick registers this object and requests the purchase; the success or failure callback
 * unregisters it and shows the outcome. Every popup uses id 4, which is the id onClick closes.
 */
package com.bralevio.rc.core.data;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.bralevio.rc.core.billing.BillingHandler;
import com.bralevio.rc.core.billing.BillingListener;
import com.bralevio.rc.core.billing.BillingService;
import com.bralevio.rc.core.billing.Consts;
import com.bralevio.rc.core.billing.samsung.PlasmaBillingHandler;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;

import org.w3c.dom.Element;

public class InAppPurchase implements View.OnClickListener, BillingListener {
	
	/**
	 * Read only when a handler is created or support is checked, so a change affects later
	 * instances and calls, not existing ones.
	 */
	public static boolean USE_SAMSUNG_IAP = false;

	/**
	 * Kept whole because requestPurchase takes the element; PlasmaBillingHandler reads its own
	 * SamsungItemGroupID and SamsungPremiumItemID children from it.
	 */
	private Element inAppPurchaseElement;

	private String _preMessage;
	private String _postMessage;
	private String _altMessage;
	private String _errMessage;
	private String _altUrl;
	private String _errUrl;
	
	private String _id;
	private String _name;
	private String _metadata;
	private String _appName;
	
	private BillingHandler billingHandler;
	
	public InAppPurchase(Element inAppPurchaseElement) {
		this.inAppPurchaseElement = inAppPurchaseElement;

		// Each value may be null or empty; every use below goes through TextUtils.isEmpty, which
		// treats both the same.
		_preMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "PreMessage");
		_postMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "PostMessage");
		_altMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "AltMessage");
		_errMessage = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "ErrMessage");
		_altUrl = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "AltUrl");
		_errUrl = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "ErrUrl");
		_id = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "ID");
		_name = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "Name");
		_metadata = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "Metadata");
		_appName = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "AppName");
		
		// Chosen once per instance. With the flag false, every offer shares
		// BillingService.getInstance(), so listeners from different offers sit on the same
		// handler.
		billingHandler = createBillingHandler();
	}
	
	public static BillingHandler createBillingHandler() {
		// A new PlasmaBillingHandler is created per call, while the other branch returns the
		// shared instance.
		return USE_SAMSUNG_IAP ? new PlasmaBillingHandler() : BillingService.getInstance();
	}
	
	public static boolean isBillingSupported() {
		// Mirrors PlasmaBillingHandler, which always reports support.
		return USE_SAMSUNG_IAP ? true : BillingService.getInstance().isBillingSupported();
	}
	
	public void purchase() {
		// Perform in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!billingHandler.isBillingSupported()) {
					// Alt message and URL: popup whose OK opens the URL. Message only:
					// dismiss-only popup. URL only: browser opened directly. Neither: nothing
					// happens.
					if (!TextUtils.isEmpty(_altMessage)) {
			    		Popup popup = new Popup();
			    		popup.id = 4;
			    		popup.message = _altMessage;
			    		
			    		if (!TextUtils.isEmpty(_altUrl)) {
				    		popup.commands = new PopupCommand[] { 
					    			new PopupCommand("::BUTTON_OK", "url", Utils.appendParmsToUrl(_altUrl), null),
					    			PopupCommand.DISMISS_COMMAND 
					    		};
			    		} else {
				    		popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;			    			
			    		}
			    			    		
			    		PopupManager.getInstance().openPopup(popup);
			    	} else {
			    		// No alt message. Launch the alt url in the browser.
			    		
			    		if (!TextUtils.isEmpty(_altUrl)) {
			    			// With no current activity, the alternative URL is dropped silently.
			    			if (PopupManager.getInstance().getCurrentActivity() != null) {
			    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_altUrl));
			    				PopupManager.getInstance().getCurrentActivity().startActivity(browserIntent);
			    			}			    			
			    		}			    		
			    	}
				} else {
					// With an empty pre-message nothing is shown, and within this class no
					// purchase is requested, since onClick is reached only through this popup's
					// command.
					if (!TextUtils.isEmpty(_preMessage)) {
			    		// Display the pre message first
						Popup popup = new Popup();
						popup.id = 4;
						popup.message = _preMessage;
						// The "runnable" command carries this object as the click listener that
						// starts the purchase.
						popup.commands = new PopupCommand[] {
								new PopupCommand("::BUTTON_OK", "runnable", null, InAppPurchase.this),
								PopupCommand.DISMISS_COMMAND
						};
						PopupManager.getInstance().openBlockingPopup(popup);
					}	
				}
			}
		}).start();

	}
	
	public void onClick(View v) {
		// On clicking the pre message ok...
		billingHandler.addBillingListener(this);
		// The listener is added before requestPurchase because PlasmaBillingHandler can report
		// failure from inside that call.
		billingHandler.requestPurchase(inAppPurchaseElement);
		// Closes the pre-message popup only after the request has been made.
		PopupManager.getInstance().closePopup(4);
	}
	
	@Override
	public void onPurchasePending() {
		// Not applicable
	}

	@Override
	public void onPurchaseDone() {
		// On successful purchase
		billingHandler.removeBillingListener(this);
		if (!TextUtils.isEmpty(_postMessage)) {
			Popup popup = new Popup();
			popup.id = 4;
			popup.message = _postMessage;				
			PopupManager.getInstance().openPopup(popup);
		}			    
	}
	
	@Override
	public void onPurchaseFailed(Consts.ResponseCode errorCode) {
		// On purchase failed
		billingHandler.removeBillingListener(this);
		// A user cancel shows nothing and opens no URL.
		if (errorCode != Consts.ResponseCode.RESULT_USER_CANCELED) { // report error only if not canceled by user
			if (!TextUtils.isEmpty(_errMessage)) {
				Popup popup = new Popup();
				popup.id = 4;
				popup.message = _errMessage;				
				// With an error URL the popup gets a single OK command that opens it; without one,
				// commands stay as the Popup was constructed.
				if (!TextUtils.isEmpty(_errUrl)) {
					popup.commands = new PopupCommand[] { 
							new PopupCommand("::BUTTON_OK", "url", Utils.appendParmsToUrl(_errUrl), null)
						};
				}
				PopupManager.getInstance().openPopup(popup);
			} else {
				// No error message. Launch the error url in the browser.
				
				if (!TextUtils.isEmpty(_errUrl)) {
					// With no current activity, the error URL is dropped silently.
					if (PopupManager.getInstance().getCurrentActivity() != null) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_errUrl));
						PopupManager.getInstance().getCurrentActivity().startActivity(browserIntent);
					}
				}
			}
		}
		
	}
}
