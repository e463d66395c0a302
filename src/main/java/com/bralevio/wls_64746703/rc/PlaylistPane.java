/*
 * Lists the playlist newest first and keeps it in step with the playlist manager and the user's
 * current station while the pane is resumed. Each change is copied, reversed and handed to
 * PlaylistAdapter on the UI thread. Rows report the measured width of their image; once that width
 * is known, it drives image fetches and the creation of one shared PlaylistItemButtons view. That
 * view is moved into whichever row is open, and at most one row is open at a time.
 */
package com.bralevio.wls_64746703.rc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.rc.core.utils.PlaylistManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlaylistPane extends LargePane implements
		PlayerPane.ModeListener, PlaylistManager.PlayListChangedListener, User.StationChangedListener,
		AdapterView.OnItemClickListener, BitmapFetcher.PlaylistItemImageListener {

	private PlaylistAdapter adapter;
    private PlaylistPaneItem currentOpen;
    private PlaylistItemButtons buttons;
    private Station currentStation;
    private boolean phoneVersion = false;
    private int originalPaneItemImageSize;
    private Lock originalPaneItemImageSizeLock = new ReentrantLock();

	/**
	 * Listeners are removed here and added again in resumeUI, so updates arrive only while the
	 * pane is resumed.
	 */
	@Override
	public void onPause() {
		PlaylistManager.getInstance().removeChangeListener(this);
		User.getInstance().removeStationChangedListener(this);
		super.onPause();
	}

	@Override
	protected void resumeUI() {
		super.resumeUI();

		User.getInstance().addStationChangedListener(this);
		PlaylistManager.getInstance().addChangeListener(this);
		
		PlaylistManager.getInstance().refresh();

		Station currentStation = User.getInstance().getCurrentStation();
		// Resets the list when either station is missing or their IDs differ; this also closes the
		// open row.
		if (currentStation == null || this.currentStation == null || !this.currentStation.getID().equals(currentStation.getID())) {
			updateStation(currentStation);
		}
	}
	
	@Override
	protected void initUI() {
	    // On the phone activity the start state follows the user's playlist mode, and it is set
	    // before super.initUI() runs.
	    this.phoneVersion = this.getActivity() instanceof NowPlayingActivity;
	    
	    if (this.phoneVersion) {
	        startOpen = User.getInstance().isPlaylistMode();
	    }
	    
		super.initUI();

		adapter = new PlaylistAdapter(this);
		ListView list = (ListView) this.getView().findViewById(R.id.playlist_list);
		list.setDivider(null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}
	
	@Override
	int getLayoutResource() {
		return R.layout.playlist;
	}

	@Override
	public void onStationChanged(final Station station) {
		if (this.getActivity() != null) {
			// Pending item image requests are cancelled before the list for the new station is
			// loaded.
			BitmapFetcher.getInstance().cancelPlaylistItemRequests();
			updateStation(station);
		}
	}

	private void updateStation(Station station) {
		this.currentStation = station;
        // Passing null detaches the buttons from whichever row holds them.
        removeButtonsFromOpen(null);
        this.currentOpen = null;
		updateListFromManager();
	}

	private void updateListFromManager() {
		List<PlaylistItem> playlist = null;
		PlaylistItem[] items = PlaylistManager.getInstance().getPlaylistItems();
		if (items != null) {
			// The reversal works on a copy, so the manager's array is left untouched. A null array
			// stays null, which makes the adapter clear its list.
			playlist = new ArrayList<PlaylistItem>(Arrays.asList(items));
			Collections.reverse(playlist);
		}
		final List<PlaylistItem> list = playlist;

		// The adapter is changed on the UI thread, where the list view reads it.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				adapter.setItems(list);
			}
		});
	}

	@Override
	public void onPlaylistChanged() {
		updateListFromManager();
	}

	@Override
	public void onChangePlaylistMode(boolean playlistMode) {
		if (playlistMode) {
			this.showPane();
		} else {
			this.hidePane();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int index, long l) {
	}

	public void fetchImage(final PlaylistPaneItem item, int targetImageWidth) {
	    if (this.getActivity() != null) {
	        BitmapFetcher.getInstance().fetchPlaylistImage(this.getActivity(), item.getItem(), targetImageWidth, R.drawable.playlist_image_frame, R.integer.playlistitem_mask_roundpx, R.integer.playlistitem_mask_size, this);
	    }
	}

	@Override
	public void onPlaylistItemBitmapReady(final PlaylistItem item, final ItemBitmap bitmap) {

		// Results are ignored when empty or when the pane is detached.
		if (bitmap == null || bitmap.getBitmap() == null || this.getActivity() == null)
			return;

		for (final PlaylistPaneItem paneItem : adapter.getItems()) {
			// Matches by identity and stops at the first row that holds this item.
			if (paneItem.getItem() == item) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						adapter.setPaneItemImageIfVisible(paneItem, bitmap.getBitmap());
					}
				});
				return;
			}
		}
	}

	public void setIfNeededOriginalPaneItemImageSize(ImageView imageView) {
		// The check is repeated under the lock, so the size is taken, images fetched and buttons
		// created only once. A measured width of 0 leaves the size unset, so the next call tries
		// again.
		if (originalPaneItemImageSize == 0) {
	        originalPaneItemImageSizeLock.lock();
	        try {
	        	if (originalPaneItemImageSize == 0) {
			        originalPaneItemImageSize = imageView.getMeasuredWidth();
			        
			        for (PlaylistPaneItem item : adapter.getItems()) {
			        	if (!item.doesHaveOwnImage()) {
			        		// Rows bound before the size was known only show the placeholder, so
			        		// their images are fetched now at the open size.
			        		fetchImage(item, PlaylistPaneItem.getTargetImageSize(getResources(), getOriginalPaneItemImageSize(), true));
			        	}
			        }
			        	
	                createButtons(imageView);
	        	}
	        } finally {
	            originalPaneItemImageSizeLock.unlock();
	        }
		}		
	}
	
	public int getOriginalPaneItemImageSize() {
	    return originalPaneItemImageSize;
	}
	
	public void onPlaylistItemOpenChange(PlaylistPaneItem item) {
        // Keeps one row open at a time. With A open, clicking B closes A and opens B; clicking B
        // again closes it and leaves nothing open.
        if (currentOpen != null && currentOpen != item) {
            currentOpen.setOpen(false);
        }
        
        if (currentOpen == item) {
            currentOpen.setOpen(false);
            currentOpen = null;
        } else {
            currentOpen = item;
            currentOpen.setOpen(true);
        }
	}
	
	public void createButtons(ImageView imageView) {
		Logger.logD("creating buttons: "+buttons);
        buttons = new PlaylistItemButtons(this.getActivity(), this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        if (phoneVersion) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // On phones the buttons sit left-aligned just past the row image at its open size,
            // plus the image's right margin, minus a fixed 6 px.
            int offset = PlaylistPaneItem.getTargetImageSize(this.getResources(), originalPaneItemImageSize, true);
            offset += ((RelativeLayout.LayoutParams)(imageView.getLayoutParams())).rightMargin;
            lp.leftMargin = offset - 6;
            
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        buttons.setLayoutParams(lp);
	}
    
    public void removeButtonsFromOpen(PlaylistPaneItem item) {
        if (buttons != null) {
            synchronized (buttons) {
                ViewGroup buttonsParent = (ViewGroup)buttons.getParent();
                // A null item removes the buttons from any row; otherwise they are removed only
                // from that item's own row.
                if (buttonsParent != null && (item == null || buttonsParent == item.getLayout())) {
                    buttonsParent.removeView(buttons);
                }
           }
        }
    }

    public void addButtonsTo(PlaylistPaneItem item) {
        // Requires createButtons to have run first.
        synchronized (buttons) {
            ViewGroup buttonsParent = (ViewGroup)buttons.getParent();
            if (buttonsParent != null) {
                if (buttonsParent != item.getLayout()) {
                    buttonsParent.removeView(buttons);
                    buttonsParent = null;
                }
            }
            // The buttons are rebound to the item only when they move into a new row. If they are
            // already in this row, they keep their item and only fade in again.
            if (buttonsParent == null) {
                buttons.setItem(item.getItem());
                item.getLayout().addView(buttons);
            }
            buttons.show();
        }
    }
    
    @Override
    public void onFinishedTyping() {
    }

}
