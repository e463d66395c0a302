/*
 * Fragment wrapping a search text field, a search button and a clear button, and reporting
 * searches to an optional Listener. Views are bound lazily on the first onResume, once
 * onCreateView has inflated the layout and getView can find them. onDestroy unbinds the listeners
 * and drops the references. Enter, D-pad center or the search button all run search, which trims
 * the phrase, hides the keyboard and notifies the listener; text changes keep the clear button's
 * icon matched to whether the field is empty.
 */
package com.bralevio.wls_64746703.rc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;

public class SearchBox extends Fragment implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener, TextWatcher {

    /**
     * Optional callback; when null, searches still trim the field but nobody is notified.
     */
    public Listener listener;

    private EditText _searchBox;
    private Button _searchButton;
    private ImageView _clearButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_box, container, false);
    }

    @Override
    public void onResume() {
        // Binding happens once; later resumes reuse the views and only clear focus from the field.
        if ( _searchBox == null ) {
            initUI();
        }
        _searchBox.clearFocus();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (_searchBox != null) {
            _searchBox.setOnFocusChangeListener(null);
            _searchBox.setOnKeyListener(null);
            _searchBox.removeTextChangedListener(this);
            _searchButton.setOnClickListener(null);
            _clearButton.setOnClickListener(null);
        }
        
        // With these fields null, setEnabled becomes a no-op, and a later onResume would bind the
        // views again.
        _searchBox = null;
        _searchButton = null;
        _clearButton = null;
        super.onDestroy();
    }

    protected void initUI() {
        _searchBox = (EditText) getView().findViewById(R.id.search_box);
        _searchButton = (Button) getView().findViewById(R.id.search_button);
        _clearButton = (ImageView) getView().findViewById(R.id.clear_button);

        _searchBox.setOnFocusChangeListener(this);
        _searchBox.setOnKeyListener(this);
        _searchBox.addTextChangedListener(this);
        _searchButton.setOnClickListener(this);
        _clearButton.setOnClickListener(this);

        Localization.localize(getView());
    }
    
    public void setEnabled(boolean isEnabled) {
        if (_searchBox != null) {
            _searchBox.setEnabled(isEnabled);
            _searchButton.setEnabled(isEnabled);
            _clearButton.setEnabled(isEnabled);
        }
    }
    
    public void disable() {
        setEnabled(false);
    }
    
    public void enable() {
        setEnabled(true);
    }

    /**
     * Like setPhrase, this needs the views bound by the first onResume; surrounding spaces are
     * dropped, so "  rock " reads as "rock".
     */
    public String getPhrase() {
        return _searchBox.getText().toString().trim();
    }

    public void setPhrase(String phrase) {
        _searchBox.setText(phrase.trim());
        updateClearButtonVisibility();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a key-down of Enter or D-pad center is consumed; every other key returns false so
        // the field still handles it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                search();
                return true;
            default:
            }
        }
        updateClearButtonVisibility();

        return false;
    }

    private void updateClearButtonVisibility() {
        // The button is never hidden: an empty field shows the plain search icon, and any text
        // shows the clear icon.
        _clearButton.setImageResource(_searchBox.getText().length() == 0 ? R.drawable.search_box_icon
                : R.drawable.search_box_clear_icon);
    }

    private void search() {
        NobexUtils.hideKeyboard(_searchBox);
        // Writing the trimmed text back fires afterTextChanged, which refreshes the icon as well.
        _searchBox.setText(_searchBox.getText().toString().trim());
        _searchBox.clearFocus();

        updateClearButtonVisibility();

        // Both callbacks fire on every search, button press first, then phrase change.
        if (listener != null) {
            listener.onSearchButtonPressed();
            listener.onSearchPhraseChange();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == _searchButton) {
            search();
        } else if (view == _clearButton) {
            // Emptying the text fires afterTextChanged, which switches the icon back to the search
            // icon; the listener is not called.
            _searchBox.setText("");
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            NobexUtils.hideKeyboard(_searchBox);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable sequence) {
        updateClearButtonVisibility();
    }

    public interface Listener {
        public void onSearchButtonPressed();

        public void onSearchPhraseChange();
    }

}
