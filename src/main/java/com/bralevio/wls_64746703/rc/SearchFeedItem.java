/*
 * One clickable search result row that shows a feed item's title and, when present, its subtitle,
 * and passes itself to a Listener when tapped.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bralevio.rc.core.data.feed.FeedItem;

public class SearchFeedItem extends SearchResult {

    public FeedItem _feedItem;
    private Listener _listener;

    public SearchFeedItem(Context context, FeedItem feedItem, int index, Listener listener) {
        super(context, feedItem, index);

        // initTexts reads _feedItem, so it must run after this assignment.
        _feedItem = feedItem;
        _listener = listener;

        initTexts();
        initClickEvent();
    }

    private void initTexts() {
        TextView title = (TextView) findViewById(R.id.main_text);
        TextView description = (TextView) findViewById(R.id.description);

        title.setText(_feedItem.getTitle());
        setText(description, _feedItem.getSubtitle());
    }

    private void setText(TextView textView, String text) {
        // A null or empty text hides the view entirely instead of leaving a blank line.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void initClickEvent() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null, in which case taps do nothing.
                if (_listener != null) {
                    _listener.onItemSelected(SearchFeedItem.this);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // Layout whose main_text and description views initTexts fills.
        return R.layout.search_item_station;
    }


    public interface Listener {
        public void onItemSelected(SearchFeedItem item);
    }

}
