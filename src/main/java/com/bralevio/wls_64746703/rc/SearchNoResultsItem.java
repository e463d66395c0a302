/*
 * Placeholder result row, built with no feed item at index 0, that shows the localized empty-list
 * label in the submenu layout with its button hidden.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bralevio.rc.core.global.Localization;

public class SearchNoResultsItem extends SearchResult {

    public SearchNoResultsItem(Context context) {
        super(context, null, 0);

        TextView text = (TextView) findViewById(R.id.text);
        text.setText(Localization.getString("LABEL_EMPTYLIST"));
        
        View button = findViewById(R.id.button);
        button.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_item_submenu;
    }
}
