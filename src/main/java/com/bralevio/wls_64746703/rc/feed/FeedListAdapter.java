/*
 * Supplies a ListView with one row per item of a GenericList. It builds a PlaylistFeedView for
 * playlist items and a FeedView for all others, then fills each row's text through its configure
 * method. A row's image comes from ImageCache for news items with an image URL, or from
 * BitmapFetcher for playlist items with an aux ID. Images arrive later through onImageLoaded or
 * onPlaylistItemBitmapReady and are matched to rows by the tag set on each image view. The adapter
 * starts paused: start registers for image callbacks and schedules a periodic data reload and a
 * 60-second redraw on a one-thread executor, and pause undoes all of it.
 */
package com.bralevio.wls_64746703.rc.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.data.feed.NewsFeedItem;
import com.bralevio.rc.core.data.feed.PlaylistFeedItem;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.wls_64746703.rc.R;

import edu.mit.mobile.android.imagecache.ImageCache;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FeedListAdapter extends BaseAdapter
        implements ImageCache.OnImageLoadListener, BitmapFetcher.PlaylistItemImageListener {

    private final GenericList _genericList;
    private final Context _context;
    private ImageCache _imageCache;
    /**
     * True from construction until start, and again after pause. It makes start and pause act only
     * once per transition, and image callbacks are dropped while it is set.
     */
    private boolean _isPaused;
    /**
     * Non-null only while a task is scheduled. The schedule methods skip when it is set and the
     * cease methods clear it, so each start schedules at most one task of each kind.
     */
    private ScheduledFuture _scheduledRefresh;
    private ScheduledFuture _scheduledVisualRefresh;
    /**
     * Taken from the parent passed to getView, so it stays null until the first row is built; the
     * sizing and redraw code read it.
     */
    private ListView _listView;
    /**
     * Has a single thread, so the reload and redraw tasks never run at the same time. pause shuts
     * it down and start creates a new one, because a shut-down executor rejects new tasks.
     */
    private ScheduledExecutorService _executor;

    private static final Object LOG_TAG = "FeedListAdapter: ";

    private static final int PLAYLIST_VIEW_TYPE = 0;
    private static final int NEWS_VIEW_TYPE = 1;

    @Override
    public int getCount() {
        return _genericList.getItems().length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        _listView = (ListView) viewGroup;

        final FeedItem feedItem = (FeedItem) _genericList.getItems()[i];
        // A recycled view only comes from rows of the same view type, since getViewTypeCount and
        // getItemViewType split rows into two pools, so it already has the right subclass.
        FeedView feedView = (FeedView) view;
        if (feedView == null) {
            if (getItemViewType(i) == PLAYLIST_VIEW_TYPE) {
                feedView = new PlaylistFeedView(_context);
            } else {
                feedView = new FeedView(_context);
            }
        }

        feedView.configure(feedItem, i);

        configureImage(feedView, feedItem);

        // A new listener is set on each call because a recycled view would otherwise open the URL
        // of the item it showed before. Rows with a null or empty click URL do nothing when
        // tapped.
        feedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedItem.getClickURL() != null && feedItem.getClickURL().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(feedItem.getClickURL()));
                    _context.startActivity(intent);
                }
            }
        });


        return feedView;
    }

    @Override
    public int getItemViewType(int i) {
        FeedItem feedItem = (FeedItem) _genericList.getItems()[i];
        return (feedItem.getType() == FeedItem.Type.Playlist)
                ? PLAYLIST_VIEW_TYPE : NEWS_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public FeedListAdapter(GenericList list, Context context) {
        _genericList = list;
        _context = context;

        _imageCache = ImageCache.getInstance(_context.getApplicationContext());
        // Starting paused means the first start call is the one that registers the listener and
        // schedules work.
        _isPaused = true;

        _executor = Executors.newScheduledThreadPool(1);
    }

    public void pause() {
        if (!_isPaused) {
            _imageCache.unregisterOnImageLoadListener(this);
            _isPaused = true;

            // Needs _context to be an Activity, as do start and the playlist image fetch; any
            // other Context fails here with a ClassCastException.
            BitmapFetcher.getInstance().destroyActivity((Activity) _context);

            ceaseRefresh();
            ceaseVisualRefresh();
            _executor.shutdown();
        }
    }

    public void start() {
        if (_isPaused) {
            _imageCache.registerOnImageLoadListener(this);
            _isPaused = false;

            BitmapFetcher.getInstance().resume((Activity) _context);

            if (_executor.isShutdown()) {
                _executor = Executors.newScheduledThreadPool(1);
            }
            scheduleRefresh();
            scheduleVisualRefresh();
        }
    }

    private void configureImage(FeedView feedView, FeedItem feedItem) {
        // The check is on the exact class, so every other item is treated as a playlist item and
        // its view is cast to PlaylistFeedView.
        if (feedItem.getClass() == NewsFeedItem.class) {
            final NewsFeedItem newsFeedItem = (NewsFeedItem) feedItem;
            if (newsFeedItem.getImageURL() == null || newsFeedItem.getImageURL().length() == 0) {
                // The image view is hidden rather than cleared, so a news post without an image
                // takes no space.
                feedView.getImageView().setVisibility(View.GONE);
            } else {
                Point imageSize = postImageSize(newsFeedItem, true);
                configureImage(feedView.getImageView(), imageSize, newsFeedItem.getImageURL());
                feedView.getImageView().setVisibility(View.VISIBLE);
            }
        } else {
            PlaylistFeedItem playlistFeedItem = (PlaylistFeedItem) feedItem;
            final PlaylistFeedView playlistView = (PlaylistFeedView) feedView;
            if (playlistFeedItem.getAuxID() != null && playlistFeedItem.getAuxID().length() != 0) {
                // The item ID must be a decimal integer; Integer.parseInt throws
                // NumberFormatException otherwise.
                PlaylistItem item = PlaylistItem.createItem(Integer.parseInt(playlistFeedItem.getId()),
                        null,
                        playlistFeedItem.getPlaylistType(),
                        playlistFeedItem.getTitle(),
                        playlistFeedItem.getSubtitle(), playlistFeedItem.getAuxID(), null);
                // The detection ID becomes the tag so that onPlaylistItemBitmapReady, which passes
                // the same ID to onImageLoaded, can find this view with findViewWithTag.
                playlistView.getImageView().setTag(item.getDetectionID());
                BitmapFetcher.getInstance().fetchPlaylistImage((Activity) _context, item,
                        _context.getResources().getDimensionPixelSize(R.dimen.cell_thumbnail_width), 1f, this);
            }
        }
    }

    private void configureImage(ImageView imageView, Point size, String url) {
        // The URL's hash code serves as both the tag and the cache ID. When the cache reports that
        // ID, onImageLoaded finds the view still showing this URL, while a view recycled for
        // another URL carries another tag and is left alone.
        imageView.setTag(url.hashCode());
        try {
            Drawable drawable = _imageCache.loadImage(url.hashCode(), Uri.parse(url),
                    size.x, size.y);
            ViewGroup.LayoutParams imageViewParams = imageView.getLayoutParams();
            if (imageViewParams != null) {
                imageViewParams.width = size.x;
                imageViewParams.height = size.y;
                imageView.setLayoutParams(imageViewParams);
            }
            // A null result means the image is not ready yet. The transparent placeholder clears
            // any image left from a recycled row until onImageLoaded supplies the real one.
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            } else {
                imageView.setImageResource(R.drawable.transparent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the display size of the post image: the list width minus padding on both sides,
     * or the image's own width if preferred and it fits, with the height scaled to keep the
     * image's aspect ratio.
     *
     * @return the (width, height) to display the image at
     */
    private Point postImageSize(NewsFeedItem newsFeedItem, boolean preferFullSize) {
        Point size = new Point(0, 0);
        int width = _listView.getWidth();
        int availablePixelsForImage = width - _context.getResources().getDimensionPixelSize(R.dimen.large_padding) * 2;
        if (preferFullSize && newsFeedItem.getImageWidth() <= availablePixelsForImage)
            size.x = newsFeedItem.getImageWidth();
        else
            size.x = availablePixelsForImage;

        // For example, a list 1080 pixels wide with a large_padding of 24 leaves 1032 pixels. An
        // 800 by 600 image fits and keeps its size, while a 2000 by 1000 image gets width 1032 and
        // height 1032 / 2000 * 1000 = 516.
        size.y = (int) (((float) size.x / newsFeedItem.getImageWidth())
                * newsFeedItem.getImageHeight());

        return size;
    }

    private void scheduleRefresh() {
        if (_genericList != null && _genericList.getRefreshInterval() > 0) {
            if (_scheduledRefresh != null) {
                Logger.logD(LOG_TAG + "Already refreshing, avoiding re-schedule");
            } else {
                Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD(LOG_TAG + "refresh");
                        refreshList();
                    }
                };
                // The first reload runs one full interval after start, then once every interval in
                // seconds. refreshList runs on the executor thread, not the UI thread.
                _scheduledRefresh = _executor.scheduleAtFixedRate(refreshRunnable,
                        _genericList.getRefreshInterval(), _genericList.getRefreshInterval(),
                        TimeUnit.SECONDS);
            }
        } else {
            // A null list or a zero or negative interval means no reload is scheduled.
            Logger.logE(LOG_TAG + "Generic list is null or has illegal refresh value");
        }
    }

    private void scheduleVisualRefresh() {
        if (_scheduledVisualRefresh != null) {
            Logger.logD(LOG_TAG + "Already refreshing visuals, avoiding re-schedule");
        } else {
            Runnable visualRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.logD(LOG_TAG + "refresh visual");
                    // invalidateViews must run on the UI thread, so it is posted to the list. It
                    // makes the list rebuild every visible row through getView, which recomputes
                    // each row's time text.
                    _listView.post(new Runnable() {
                        @Override
                        public void run() {
                            _listView.invalidateViews();
                        }
                    });
                }
            };
            _scheduledVisualRefresh = _executor.scheduleAtFixedRate(visualRefreshRunnable, 60, 60,
                    TimeUnit.SECONDS);
        }
    }

    private void ceaseRefresh() {
        if (_scheduledRefresh != null) {
            // Passing false lets a run already in progress finish, and clearing the field lets a
            // later start schedule again.
            _scheduledRefresh.cancel(false);
            _scheduledRefresh = null;
        }
    }

    private void ceaseVisualRefresh() {
        if (_scheduledVisualRefresh != null) {
            _scheduledVisualRefresh.cancel(false);
            _scheduledVisualRefresh = null;
        }
    }

    private void refreshList() {
        _genericList.getData(true);
    }

    public GenericList getGenericList() {
        return _genericList;
    }

    @Override
    public void onImageLoaded(int id, Uri uri, Drawable drawable) {
        // Results that arrive while paused, with an empty list or before any row is built are
        // ignored.
        if (!_isPaused && _genericList.getItems().length != 0 && _listView != null) {
            // Rows are found by tag, so an image that arrives after its view was recycled for
            // another item finds no match and is dropped.
            ImageView iv = (ImageView) _listView.findViewWithTag(id);
            if (iv != null)
                iv.setImageDrawable(drawable);
        }
    }

    @Override
    public void onPlaylistItemBitmapReady(final PlaylistItem item, final ItemBitmap bitmap) {
        if (_listView != null) {
            // The update is posted so it reaches the views on the UI thread, whichever thread
            // delivers the bitmap. The detection ID matches the tag set in configureImage.
            _listView.post(new Runnable() {
                @Override
                public void run() {
                    if (item != null && bitmap != null) {
                        onImageLoaded(item.getDetectionID(), null, new BitmapDrawable(bitmap.getBitmap()));
                    }
                }
            });
        }
    }
}
