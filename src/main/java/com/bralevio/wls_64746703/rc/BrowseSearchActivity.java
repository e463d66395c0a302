/*
 * Hosts one search pane that can both browse and search, optionally rooted at a generic list whose
 * ID comes from the launching intent. onCreate reads that ID, configures the pane and attaches it
 * to the navigation bar's browse option. getNavOption uses the same ID to choose the highlighted
 * option, and Back goes to the pane first.
 */
package com.bralevio.wls_64746703.rc;

import android.os.Bundle;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.User;

public class BrowseSearchActivity extends PhoneActivity {
    /**
     * Intent extra holding the root list ID; when the extra is absent the pane keeps its default
     * root.
     */
    public static final String GENERIC_LIST_ID_KEY = "com.bralevio.wls_64746703.rc.BrowseSearchActivity.list_id_key";

    protected SearchPane _browsePane;
    private String _rootListID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped if the activity is already finishing once the superclass onCreate
        // returns.
        if (!isFinishing()) {
            _rootListID = getIntent().getStringExtra(GENERIC_LIST_ID_KEY);
            _browsePane = (SearchPane)getSupportFragmentManager().findFragmentById(R.id.main_browse_search);
            if (_rootListID != null) {
                _browsePane.setRootListID(_rootListID);
            }
            _browsePane.browseSupported = true;
            _browsePane.searchSupported = true;

            _navigationBar.setListener(NavigationBar.NavOption.BROWSE, _browsePane);
        }
    }

    @Override
    protected LargePane getLargePane() {
        return (LargePane)getSupportFragmentManager().findFragmentById(R.id.main_browse_search);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.browse_search_activity;
    }

    @Override
    protected NavigationBar.NavOption getNavOption() {
        // Compares the root ID with the user's first two generic lists. An ID equal to list 0's
        // gives GENERIC_LIST1 and one equal to list 1's gives GENERIC_LIST2. Any other ID, a null
        // ID or a null list array falls back to BROWSE.
        NavigationBar.NavOption option = NavigationBar.NavOption.BROWSE;

        GenericList[] genericLists = User.getInstance().getGenericLists();

        if (_rootListID != null && genericLists != null) {
            if (genericLists.length > 0 && genericLists[0].getID().equals(_rootListID)) {
                option = NavigationBar.NavOption.GENERIC_LIST1;
            } else if (genericLists.length > 1 &&genericLists[1].getID().equals(_rootListID)) {
                option = NavigationBar.NavOption.GENERIC_LIST2;
            }
        }

        return option;
    }

    @Override
    public void onBackPressed() {
        // The superclass handles Back only when the pane returns false, meaning it did not consume
        // the press.
        if (!_browsePane.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
