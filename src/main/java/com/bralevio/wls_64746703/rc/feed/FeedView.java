/*
 * A feed row inflated from post_view that shows a per-type icon, the item's title, a time label
 * and a post image. configure fills these for one item and records its list position, which picks
 * alternating row and image backgrounds. setupView looks up the child views during construction.
 * The text fields are protected so PlaylistFeedView can overwrite them after the base configure.
 */
package com.bralevio.wls_64746703.rc.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.utils.DateHelper;
import com.bralevio.wls_64746703.rc.R;

import java.text.ParseException;

public class FeedView extends InflatableRelativeLayout {

    /**
     * These fields are assigned in setupView, which runs from the superclass constructor. An
     * explicit initializer here, even one set to null, would run afterwards and wipe the lookups.
     */
    private ImageView _iconImage;
    private ImageView _postImage;
    protected TwitterTextView _contentTextView;
    protected TextView _timeTextView;

    int _index;

    @Override
    public void setSelected(boolean pSelected) {
        // Unchanged states are skipped. On a change the background is recomputed, because the
        // selected color takes precedence over the striping.
        if (pSelected != isSelected()) {
            super.setSelected(pSelected);
            updateBackground();
        }
    }

    public FeedView(Context context) {
        super(context);
    }

    public FeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setupView(Context context) {
        super.setupView(context);
        _iconImage = (ImageView) findViewById(R.id.postIcon);
        _postImage = (ImageView) findViewById(R.id.postImage);
        _contentTextView = (TwitterTextView) findViewById(R.id.postContentTextView);
        _timeTextView = (TextView) findViewById(R.id.postTimeTextView);

    }

    @Override
    protected int getTargetLayout() {
        return R.layout.post_view;
    }

    public void configure(FeedItem feedItem, int index) {
        _contentTextView.setText(feedItem.getTitle());
        _iconImage.setImageResource(iconForType(feedItem.getType()));

        _index = index;
        try {
            // A null time empties the label, and a ParseException while building the relevance
            // date hides the label instead.
            if (feedItem.getTime() == null)
                _timeTextView.setText("");
            else {
                String relevanceDate = DateHelper.relevanceDate(feedItem.getCalendar());
                _timeTextView.setText(relevanceDate);
                _timeTextView.setVisibility(VISIBLE);
            }
        } catch (ParseException e) {
            _timeTextView.setVisibility(INVISIBLE);
            e.printStackTrace();
        }

        updateBackground();
        updateImageBackground();
    }

    private int iconForType(FeedItem.Type type) {
        // The news flag is the fallback for any type not listed below.
        int iconResID = R.drawable.icon_flag_news_large;

        switch (type) {
            case Twitter:
                iconResID = R.drawable.icon_flag_twitter_large;
                break;
            case Facebook:
                iconResID = R.drawable.icon_flag_facebook_large;
                break;
            case Video:
                iconResID = R.drawable.icon_flag_video_large_w;
                break;
            case Playlist:
                iconResID = R.drawable.icon_flag_song_large;
                break;
            default:
                break;
        }

        return iconResID;
    }

    public ImageView getImageView() {
        return _postImage;
    }

    private void updateBackground() {
        // For example, row 0 gets the highlight color and row 1 the non-highlight color, unless
        // the row is selected.
        if (isSelected())
            setBackgroundResource(R.color.search_results_selected);
        else if (_index % 2 == 0)
            setBackgroundResource(R.color.search_results_highlight);
        else
            setBackgroundResource(R.color.search_results_non_highlight);
    }

    private void updateImageBackground() {
        // The image gets the opposite stripe from its row, so in row 0 it sits on the
        // non-highlight color against a highlight background.
        if (_index % 2 == 0)
            getImageView().setBackgroundResource(R.color.search_results_non_highlight);
        else
            getImageView().setBackgroundResource(R.color.search_results_highlight);
    }

}
