/*
 * Application subclass that configures the shared applet core. init builds an AppletCustomization
 * from this package's R class, then passes the app name, the customization's ids, slogan and
 * locale, notification resources, a launch intent and a popup creator to the base init. onCreate
 * only defers to the base class.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Intent;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.AppletCustomization;
import com.bralevio.wls_64746703.rc.utils.NobexPopupCreator;

public class NobexRadioApplication extends AppletApplication
{
	@Override
	public void init()
	{
		// Passing R.class lets the customization read this package's resources.
		AppletCustomization customization = new AppletCustomization(getApplicationContext(), R.class);

		// The arguments are positional, so their order must match the base init signature.
		init(
			"Nobex Radio",  // appName
			customization.logtag,
			1L,
			customization.customId,
			customization.appletId, // appletId
			customization.aboutSlogan,
			customization,

			customization.defaultLocaleID,

			R.drawable.status_icon,                     // status_bar_icon
			R.layout.ron_notification,                // status_bar_layout
			R.id.icon,                                // status_bar_layout_image
			R.drawable.notif_icon,                    // notification_icon 
			R.id.text,                                // status_bar_layout_text;
			new Intent(this, SplashActivity.getMainActivityClass(false)), // status_bar_pending_intent
			new NobexPopupCreator()
			);



	}


	@Override
	public void onCreate ()
	{
		super.onCreate();
	}
}
