/*
 * Connects the app's BillingHandler contract to the Plasma purchase library. A purchase request
 * reads an item group ID and an item ID, from URL parameters or from child elements of an XML
 * element. It then creates a Plasma instance on the current activity and registers this object as
 * its listener. Plasma reports back through onPurchaseItemFinished. A nonzero status is mapped to
 * a Consts.ResponseCode and reported to every BillingListener as a failure. Status 0 first reports
 * the payment ID to the server synchronously, then tells listeners of success. The activity field
 * is shared between the request and the callback.
 */
package com.bralevio.rc.core.billing.samsung;

import android.app.Activity;

import com.bralevio.rc.core.billing.BillingHandler;
import com.bralevio.rc.core.billing.BillingListener;
import com.bralevio.rc.core.billing.Consts;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.ReportInAppPurchasingServerRequest;
import com.bralevio.rc.core.server.SynchronousServerRequestWrapper;
import com.bralevio.rc.core.ui.Notifier;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.popup.PopupManager;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Element;

public class PlasmaBillingHandler implements BillingHandler, PlasmaListener {

	/**
	 * Listeners are called in registration order; a listener added twice is called twice, and each
	 * removeBillingListener call drops one occurrence.
	 */
	private List<BillingListener> listeners = new ArrayList<BillingListener>();
	/**
	 * Null until the first purchase request; if a second request starts before the first callback,
	 * notifications use the newer activity.
	 */
	private Activity activity;
	
	/**
	 * Supplies the transactionId passed to Plasma; the callbacks never compare it, so its value is
	 * never checked.
	 */
	private Random rnd = new Random();
	
	@Override
	public void addBillingListener(BillingListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeBillingListener(BillingListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean isBillingSupported() {
		// Shall be always supported for Samsung
		return true;
	}

	@Override
	public void requestPurchase(String socialUrl) {
		// These parameter names match the XML child element names read by the other overload, so
		// both entry points reach privateRequestPurchase with the same pair of values.
		String itemGroupId = Utils.getURLParam(socialUrl, "SamsungItemGroupID");
		String itemId = Utils.getURLParam(socialUrl, "SamsungPremiumItemID");
		
		privateRequestPurchase(itemGroupId, itemId);
	}

	@Override
	public void requestPurchase(Element inAppPurchaseElement) {
		String itemGroupId = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "SamsungItemGroupID");
		String itemId = XMLUtils.getChildElementStringValue(inAppPurchaseElement, "SamsungPremiumItemID");
		
		privateRequestPurchase(itemGroupId, itemId);
	}
	
	private void privateRequestPurchase(String itemGroupId, String itemId) {
		// Stored in the field because onPurchaseItemFinished receives no activity and shows its
		// notification on this one.
		activity  = PopupManager.getInstance().getCurrentActivity();
		Plasma plasma = new Plasma(itemGroupId, activity);
		// The listener must be set before requestPurchaseItem so that the result callback reaches
		// this object.
		plasma.setPlasmaListener(this);
		
		// On a false return, listeners are told of failure at once with RESULT_ERROR, and no
		// notification is shown, unlike the failures reported through the callback.
		if (!plasma.requestPurchaseItem(rnd.nextInt(), itemId)) {
			Logger.logE("Failed requesting purchase item.");
			informPurchaseFailed(Consts.ResponseCode.RESULT_ERROR);
		}
	}

	/* PlasmaListener */
	
	@Override
	public void onItemInformationListReceived(int transactionId,
			int statusCode, ArrayList<ItemInformation> itemInformationList) {
		Logger.logV("onItemInformationListReceived");
		
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode,
			PurchasedItemInformation purchasedItemInformation) {
		Logger.logV("onPurchaseItemFinished: "+statusCode);
		
		// Only status 0 counts as success; any other value is a failure.
		if (statusCode != 0) {
			Consts.ResponseCode responseCode = Consts.ResponseCode.RESULT_ERROR;
			
			// For example, 100 maps to RESULT_USER_CANCELED and is the only failure that shows no
			// failure notification. 9201 gives RESULT_ITEM_UNAVAILABLE plus a notification. An
			// unlisted value such as 5 is logged and becomes RESULT_ERROR.
			switch (statusCode) {
			case 100:
				responseCode = Consts.ResponseCode.RESULT_USER_CANCELED;
				break;
			case 200:
			case 9000:
			case 9203:
				responseCode = Consts.ResponseCode.RESULT_ERROR;
				Notifier.showPurchaseDoneNotification(activity, false);
				break;
			case 9200:
				responseCode = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
				Notifier.showPurchaseDoneNotification(activity, false);
				break;
			case 9201:
			case 9207:
				responseCode = Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE;
				Notifier.showPurchaseDoneNotification(activity, false);
				break;
			default:
				Logger.logE("Unknwon status code: "+statusCode);
				responseCode = Consts.ResponseCode.RESULT_ERROR;
				Notifier.showPurchaseDoneNotification(activity, false);
				break;
			}
			
			informPurchaseFailed(responseCode);
			
		} else {
			// Success!
			String paymentId = purchasedItemInformation.getPaymentId();
						
			// Notify server (request is synchronous)
			SynchronousServerRequestWrapper ssrw = new SynchronousServerRequestWrapper(new ReportInAppPurchasingServerRequest(paymentId), true);
			// A null result means the server report failed; it is only logged, and listeners are
			// still told the purchase succeeded.
			if (ssrw.call() == null) {
				Logger.logE("PBH: ReportInAppPurchasingServerRequest failed for paymentId: "+paymentId);
			}
			
			// Notify listeners
			for (BillingListener bl : new ArrayList<BillingListener>(listeners)) {
				bl.onPurchaseDone();
			}

			// The success notification comes after every listener has run.
			Notifier.showPurchaseDoneNotification(activity, true);
		}
	}

	/**
	 * Iterates over a copy, so a listener that removes itself inside its callback, as
	 * InAppPurchase does, does not disturb the loop.
	 */
	private void informPurchaseFailed(Consts.ResponseCode responseCode) {
		for (BillingListener bl : new ArrayList<BillingListener>(listeners)) {
			bl.onPurchaseFailed(responseCode);
		}
	}
	
	@Override
	public void onPurchasedItemInformationListReceived(int transactionId,
			int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		Logger.logV("onPurchasedItemInformationListReceived");
		
	}

}
