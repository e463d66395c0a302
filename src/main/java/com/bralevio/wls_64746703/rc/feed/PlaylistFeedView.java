/*
 * A feed row for playlist items that uses playlist_feed_view as its layout and playlistThumbnail
 * as its image slot. configure lets the base class set the icon, backgrounds and time first. It
 * then puts the title in its own title view and the subtitle in the content view. When a time is
 * present, the time label reads "Played at" followed by a short date.
 */
package com.bralevio.wls_64746703.rc.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.utils.DateHelper;
import com.bralevio.wls_64746703.rc.R;

public class PlaylistFeedView extends FeedView {

    public PlaylistFeedView(Context context) {
        super(context);
    }

    public PlaylistFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaylistFeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getTargetLayout() {
        return R.layout.playlist_feed_view;
    }

    @Override
    public ImageView getImageView() {
        // Overriding the image view makes the adapter's image loading and tagging target the
        // thumbnail.
        return (ImageView) findViewById(R.id.playlistThumbnail);
    }

    @Override
    public void configure(FeedItem feedItem, int index) {
        super.configure(feedItem, index);

        TextView titleTextView = (TextView) findViewById(R.id.playlistFeedTitleView);
        titleTextView.setText(feedItem.getTitle());

        _contentTextView.setText(feedItem.getSubtitle());

        // With a null or empty time, the label keeps what the base configure set.
        if (feedItem.getTime() != null && feedItem.getTime().length() > 0) {
            String formattedDate = DateHelper.shortDateDescription(feedItem.getCalendar().getTime());

            if (formattedDate != null) {
                _timeTextView.setText(String.format("Played at %s", formattedDate));
            } else {
                _timeTextView.setText("");
            }
         }
    }
}
