/*
 * Collects an email address and registers the client with the server, or, when started with the
 * silent-registration extra set, registers with an empty email without asking. A button click, the
 * keyboard Done action or, in silent mode, each onResume goes through sendRegistrationRequest.
 * That method disables the button and shows the preloader while one RegisterClientServerRequest is
 * in flight. The request reports back through onRequestPhaseChange: success hands control to
 * SplashActivity, and failure restores the button and shows a retry message.
 */
package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.server.RegisterClientServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.SpritesAnimator;

public class RegisterActivity extends Activity implements View.OnClickListener, ServerRequest.ChangeListener {
    private Button _button;
    private EditText _emailView;
    private TextView _errorMessage;
    private Preloader _preloader;

    private RegisterClientServerRequest _registrationRequest;

    /**
     * Intent extra key; when true the activity hides the email field and registers without user
     * input.
     */
    public static String SilentRegistrationKey = "SilentRegistrationKey";
    private boolean _registerSilently;
    private View _popupContainer;
    private TextView _popupTitle;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logD("RegisterActivity: onCreate");
        setContentView(R.layout.register);
        _button = (Button) findViewById(R.id.register_ok);
        _button.setOnClickListener(this);
        
        _emailView = (EditText) findViewById(R.id.register_email);
        _emailView.setText(Utils.getDefaultEmailFromDevice(getApplicationContext()));
        
        _preloader = new Preloader((ViewGroup) findViewById(R.id.preloader), (SpritesAnimator) findViewById(R.id.preloader_anim));
        _errorMessage = (TextView) findViewById(R.id.register_error_message);

        _emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if ( actionId == EditorInfo.IME_ACTION_DONE ) {
                    // Routes the Done key through the same validation and sending path as the
                    // button; onClick ignores its view argument, so passing null works.
                    onClick(null);
                    result = true;
                }
                return result;
            }
        });

        _emailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onEmailFocusChange(hasFocus);
            }
        });

        _registerSilently = getIntent().getBooleanExtra(SilentRegistrationKey, false);
        _popupContainer = findViewById(R.id.popup_container);
        _popupTitle = (TextView) findViewById(R.id.popup_message);
        // Silent mode hides the whole popup and the email field, and relabels the button OK, so
        // that if the popup is shown after a failure the button reads as a plain retry.
        if (_registerSilently) {
            _popupContainer.setVisibility(View.INVISIBLE);
            _emailView.setVisibility(View.GONE);
            _popupTitle.setVisibility(View.GONE);
            _button.setText(Localization.getString("BUTTON_OK"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_registerSilently) {
            // Runs on every resume in silent mode; the guard in sendRegistrationRequest stops a
            // resume from sending another request while one is pending or has already succeeded.
            sendRegistrationRequest("");
        }
    }
    
    private void onEmailFocusChange(boolean hasFocus) {
        if (!hasFocus) {
            NobexUtils.hideKeyboard(_emailView);
        }
    }
    
    private void sendRegistrationRequest(String email) {
        if (_registerSilently) {
            _popupContainer.setVisibility(View.INVISIBLE);
        }
        
        _button.setEnabled(false);
        // Clears any earlier validation or retry message before the attempt.
        _errorMessage.setText(" ");
        _preloader.show();
        NobexUtils.hideKeyboard(_errorMessage);
        
        // A new request is created only when there is none yet or the last one finished without a
        // RESPONSE result; while one is still running or has succeeded, a repeat call only
        // disables the button again and shows the preloader.
        if ((_registrationRequest == null)
                || ((_registrationRequest.getPhase() == ServerRequest.Phase.DONE) && (_registrationRequest.getResult() != ServerRequest.Result.RESPONSE))) {

            _registrationRequest = new RegisterClientServerRequest(email, null);
            
            // The listener is added before send, so this activity is registered when the DONE
            // phase is reported.
            _registrationRequest.addChangeListener(this);
            _registrationRequest.send();
        }
    }
    
    @Override
    public void onClick(View v) {
        String email = _emailView.getText().toString();

        // Silent registration has no email to check, and a retry sends none, as the first try did.
        if (!_registerSilently && !Utils.isEmailAddressValid(email)) {
            _errorMessage.setText(Localization.getString("LABEL_DETAILS_VALID_EMAIL"));
        } else {
            // Silent mode always sends an empty email, even if the hidden field holds the device
            // default.
            email = (email != null && !_registerSilently) ? email : "";
            sendRegistrationRequest(email);
        }
    }
    
    
    @Override
    public void onRequestPhaseChange(final ServerRequest request) {
        if (request.getPhase() == ServerRequest.Phase.DONE) {
            // The phase change may be reported off the main thread, so all view updates are posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (request.getResult() == ServerRequest.Result.RESPONSE) {
                        SplashActivity.initAfterUserIsRegistered(RegisterActivity.this);
                    } else {
                        // On failure the preloader goes away and the button is enabled again so
                        // the user can retry; making the popup visible also reveals it in silent
                        // mode, where it started invisible.
                        _preloader.hide();
                        _errorMessage.setText(Localization.getString("LABEL_EMAIL_TRYAGAIN"));
                        _button.setEnabled(true);
                        _popupContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
}
