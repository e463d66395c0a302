package com.bralevio.wls_64746703.rc;

/**
 * An activity that shows browse or search pane with specified generic list as a root.
 */
public class FeedActivity extends BrowseSearchActivity {

}
