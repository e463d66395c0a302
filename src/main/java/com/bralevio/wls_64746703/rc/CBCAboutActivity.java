package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;

public class CBCAboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cbc_about);

        // Tablets are locked to landscape and phones to portrait, so each device class sees this
        // layout in only one orientation.
        if (NobexUtils.isTabletVersion()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView cbcAppVersionTextView = (TextView) findViewById(R.id.cbcAppVersionTextView);
        // The version line is the localized label, a single space, then the app's version name.
        cbcAppVersionTextView.setText(Localization.getString("LABEL_VERSION")+" "+ Utils.getVersionName());

        TextView copyrightText = (TextView) findViewById(R.id.cbcAboutCopyright);
        copyrightText.setText(Localization.getString("PRODUCT_COPYRIGHT"));

        // A single listener instance serves all five buttons, and onClick tells them apart by view
        // ID.
        AboutOnClickListener onClickListener = new AboutOnClickListener();
        Button contactUs = (Button) findViewById(R.id.cbcContactUsButton);
        contactUs.setOnClickListener(onClickListener);
        Button learnMore = (Button) findViewById(R.id.cbcLearnMoreButton);
        learnMore.setOnClickListener(onClickListener);
        Button termOfUse = (Button) findViewById(R.id.cbcTermOfUseButton);
        termOfUse.setOnClickListener(onClickListener);
        Button privacy = (Button) findViewById(R.id.cbcPrivacyButton);
        privacy.setOnClickListener(onClickListener);
        Button fAQ = (Button) findViewById(R.id.cbcFAQButton);
        fAQ.setOnClickListener(onClickListener);

    }

    /**
     * Turns a button press into a view intent for that button's page. Contact, terms, privacy and
     * FAQ taps also send an analytics event named after the page; the learn-more button sends
     * none.
     */
    private class AboutOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String url = null;
            switch (view.getId()) {
                case R.id.cbcContactUsButton:
                    url = "http://www.radio-app.example/m/appsupport/contact/index.html";
                    Analytics.INSTANCE.report("ContactUs");
                    break;
                case R.id.cbcLearnMoreButton:
                    url = "http://www.radio-app.example/mobile/services/";
                    break;
                case R.id.cbcTermOfUseButton:
                    url = "http://www.radio-app.example/m/rich/termsofuse.html";
                    Analytics.INSTANCE.report("TermsOfUse");
                    break;
                case R.id.cbcPrivacyButton:
                    url = "http://www.radio-app.example/m/rich/privacy.html";
                    Analytics.INSTANCE.report("Privacy");
                    break;
                case R.id.cbcFAQButton:
                    url = "http://www.radio-app.example/help/faq/view/category/radio-mobile-app#faq_body";
                    Analytics.INSTANCE.report("FAQ");
                    break;
            }
            // ACTION_VIEW with an http URI lets the system choose a browser or another app that
            // handles web links.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }
}
