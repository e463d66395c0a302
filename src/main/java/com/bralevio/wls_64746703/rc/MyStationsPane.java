/*
 * Shows the user's favorite and recently played stations as a paged grid of tiles, with one of the
 * two lists visible at a time and a switch to change between them. On resume the views are looked
 * up once, and a one-shot pre-draw pass measures the page grid before either list is built,
 * because the cell sizes depend on the laid-out area. Changes from the favorites list, the recent
 * list and the current station arrive through callbacks that are moved onto the UI thread. These
 * callbacks add, remove, reorder or rebuild tiles, keep a selection frame over the playing
 * station, and fetch tile icons once their size is measured. A static lock is held while a list is
 * rebuilding or a page scroll is running, and it disables the mode switch until that work is done.
 * Long-pressing a favorite starts a drag that either moves it to a new slot or drops it on a trash
 * bin.
 */
package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.RecentlyPlayedList;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ItemBitmap;
import com.bralevio.wls_64746703.rc.utils.DragDropDetector;
import com.bralevio.wls_64746703.rc.utils.ItemDraggerDropper;
import com.bralevio.wls_64746703.rc.utils.MarginAnimation;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.SwipeDetector;
import com.bralevio.wls_64746703.rc.utils.SwitchButton;
import com.bralevio.wls_64746703.rc.utils.Touchy;
import com.bralevio.wls_64746703.rc.utils.TouchyFrameLayout;
import com.bralevio.wls_64746703.rc.utils.ViewAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for vertical swipes, page drags, animation ends, list and
 * station changes, switch changes, edit drags and icon results, so all of these paths share the
 * fields below.
 */
public class MyStationsPane extends Fragment 
implements Pane, SwipeDetector.OnVSwipe, DragDropDetector.Listener, ViewAnimation.OnEnd, 
ViewTreeObserver.OnPreDrawListener, MyStationItem.Listener, 
FavoritesList.FavoritesListListener, RecentlyPlayedList.RecentlyPlayedListListener, SwitchButton.Listener, 
ItemDraggerDropper.Listener,
User.StationChangedListener, BitmapFetcher.StationImageListener {
    /**
     * Picks which of the two item lists is shown or acted on; each tile keeps the type it was
     * created with.
     */
    public static enum ListType {FAVORITES, RECENT};
    /**
     * Milliseconds used for page-scroll animations and for moving a dropped tile into its new
     * cell.
     */
    private static final int ANIM_DURATION = 200;
    /**
     * A drop counts as a page swipe only if it moved at least this many pixels horizontally with
     * velocity in the same direction; shorter drags snap back to the current page.
     */
    private static final float MIN_DISTANCE_FOR_SCROLL = 30;
    
    /**
     * Requested row count; initPageDimensions lowers 3 to 2 when three rows do not fit the area,
     * and the result fixes _pageSize.
     */
    public int rowsCount = 1;
    
    /**
     * Receives the request to show the now-playing pane after a tile's station is started.
     */
    public PaneListener listener;
    private List<PaneListener> _paneListeners = new ArrayList<PaneListener>();
    
    private ImageButton _collapseButton;
    /**
     * While _collapsing is true, setShown ignores new requests until onShown or onHidden ends the
     * transition.
     */
    private boolean _shown = true;
    private boolean _collapsing = false;
    
    /**
     * Pixel width of one page, measured from the items area at the first pre-draw; stays 0 until
     * then, which keeps initPageDimensions active.
     */
    private int _pageWidth;
    private ImageButton _nextPageButton;
    private ImageButton _prevPageButton;
    private ListType _mode = ListType.FAVORITES;
    /**
     * Tiles in display order; a tile's position in its list is kept equal to its index field,
     * which decides its page, row and column.
     */
    private List<MyStationItem> _favorites = new ArrayList<MyStationItem>();
    private List<MyStationItem> _recent = new ArrayList<MyStationItem>();
    private int _pageSize;
    private TouchyFrameLayout _itemsArea;
    private FrameLayout _itemsContainer;
    private SwipeDetector _drawerSwiper;
    private View _lastPageHitArea;
    /**
     * Zero-based page being shown, kept within 0 and _pageCount - 1 wherever it is changed, except
     * by the edit-drag paging runnables.
     */
    private int _currentPage = 0;
    private int _pageCount = 0;
    private int _rowSize;
    private int _cellMarginX;
    private int _cellMarginY;
    /**
     * Non-null only while a page scroll animation runs; page drags, drops and clicks check it to
     * avoid starting a second movement.
     */
    private MarginAnimation _scrollAnim;
    private boolean _dragging = false;
    private MyStationItem _clicked;
    /**
     * Tile being faded out after removal from the shown list; its view stays in the container
     * until onMyStationItemHidden removes it.
     */
    private MyStationItem _removedItem;
    /**
     * Static, so isLocked can be read without an instance; set while lists rebuild or pages
     * scroll, and mirrored as the mode switch's enabled state.
     */
    private static boolean _locked = false;
    private SwitchButton _modeSwitchButton;
    private DragDropDetector _pageDragger;
    private int _cellHeight;
    private int _cellWidth;
    /**
     * A tile with no station, used only as the highlight frame drawn over the playing station's
     * cell.
     */
    private MyStationItem _selectionFrame;
    private ItemDraggerDropper _draggerDropper;
    /**
     * Screen x limits for edit-drag paging: a finger at or right of _nextPageX, or at or left of
     * _prevPageX, arms a delayed page turn; 0 means not yet computed.
     */
    private int _nextPageX;
    private int _prevPageX;
    private ImageView _cursor;
    /**
     * Top margin from the layout, added to each target cell so the cursor keeps its offset from
     * the tile.
     */
    private int _cursorTopMargin;
    private TextView _titleText;
    private ViewGroup _trashBin;
    /**
     * Trash bin bounds in screen coordinates, widened on every side by a sensitivity margin;
     * computed the first time the bin is shown.
     */
    private Rect _trashBinEdges;
    /**
     * Favorite being dragged in edit mode; null whenever no edit drag is open.
     */
    private MyStationItem _editedItem;
    private Handler _editPagingTimer;
    private Runnable _editGotoPrevPage;
    private Runnable _editGotoNextPage;
    /**
     * Pages scrolled since the current edit drag began, counted by the paging runnables so the
     * drop index lands on the right page.
     */
    private int _editedItemPageOffset = 0;
    /**
     * Nonzero only while a page scroll animates: -1 when moving toward an earlier page, 1 toward a
     * later one, reset to 0 when the animation ends.
     */
    private int _scrollDirection;

    /**
     * -1 means the icon size is unknown, 0 means a tile is being measured, and a positive value is
     * the pixel size requested for every icon.
     */
    private int _itemBitmapSize = -1;
    private BitmapSizeListener _bitmapSizeListener = new BitmapSizeListener();

    /**
     * Tells other code whether a list rebuild, reorder or page scroll is still in progress.
     */
    public static synchronized boolean isLocked() {
    	return _locked;
    }
    
    @Override
    public void addPaneListener(PaneListener l) {
    	// indexOf uses equals, so the same listener is added only once.
    	if (_paneListeners.indexOf(l) == -1)
    		_paneListeners.add(l);
    }
    
    @Override
    public void removePaneListener(PaneListener l) {
    	_paneListeners.remove(l);
    }

    @Override       
    public View onCreateView (LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment machinery attaches the returned view.
        return inflater.inflate(R.layout.my_stations,  container, false);     
    }
    
    @Override
    public void onPause() {
        // Unregisters every data source before the rest of the pause, so no list or station
        // callback reaches the views while paused.
        User.getInstance().getFavoritesList().removeListener(this);
        User.getInstance().getRecentlyPlayedList().removeListener();    	
        User.getInstance().removeStationChangedListener(this);
    	getView().getViewTreeObserver().removeOnPreDrawListener(this);
    	// Saves the visible tab so onResume reopens the same list.
    	User.getInstance().setFavoritesTabSelected(_mode == ListType.FAVORITES);
    	_clicked = null;
    	// Ends any page scroll at once rather than leaving it running while paused.
    	if (_scrollAnim != null) _scrollAnim.jumpToEnd();  	
    	if (_removedItem != null) _removedItem.stopAnimation();
    	_modeSwitchButton.disableAndReset();
    	// An open edit drag is ended in place, without reordering, and its tile is shown again.
    	if (_editedItem != null) {
    		_draggerDropper.done(_editedItem);
    		_editedItem.setVisibility(View.VISIBLE);
    		_editedItem = null;
    	}
    	// Cancels pending page turns, which would otherwise run after the pause.
    	_editPagingTimer.removeCallbacks(_editGotoPrevPage);
    	_editPagingTimer.removeCallbacks(_editGotoNextPage);
    	hideTrashBin();
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Locks first; the lock is released only after the pre-draw pass finds the shown list
        // ready or rebuilds it.
        setLocked(true);
    	// _pageDragger is created in initUI, so a null value marks the first resume of this view.
    	if (_pageDragger == null) initUI();
    	_mode = User.getInstance().isFavoritesTabSelected()? ListType.FAVORITES: ListType.RECENT;
    	_modeSwitchButton.jumpToOption(_mode == ListType.FAVORITES? 0: 1);
		Localization.localize(getView());		
    	// List building waits for this pre-draw callback, because page and cell sizes need the
    	// laid-out area.
    	getView().getViewTreeObserver().addOnPreDrawListener(this);
    	User.getInstance().addStationChangedListener(this);
        User.getInstance().getFavoritesList().addListener(this);
        User.getInstance().getRecentlyPlayedList().setListener(this);
    }

    @Override
    public void onDestroy() {
    	// Frees the icon bitmaps of both lists before dropping the references to lists and views.
    	for (MyStationItem item: _favorites)
    		item.recycleBitmap();
    	for (MyStationItem item: _recent)
    		item.recycleBitmap();
    	_favorites = null;
    	_recent = null;
    	_removedItem = null;
    	_selectionFrame = null;
    	_itemsArea = null;
    	_itemsContainer = null;
    	_modeSwitchButton = null;
    	_lastPageHitArea = null;
    	_scrollAnim = null;
    	_nextPageButton = null;
    	_prevPageButton = null;
    	_collapseButton = null;
    	_draggerDropper = null;
    	super.onDestroy();
    }
    
	/**
	 * enterEditMode and onPause call the dropper without a null check, so it has to be set before
	 * any favorite is long-pressed.
	 */
	public void setDraggerDropper(ItemDraggerDropper dropper) {
		_draggerDropper = dropper;
	}
    
    /**
     * Looks up views in both the fragment view and the activity, wires the click handlers and
     * creates the paging runnables.
     */
    private void initUI() {
        View drawer = getView().findViewById(R.id.my_stations_drawer);
        // The drawer is optional; without it, vertical swipes do not show or hide the pane.
        if (drawer != null) {
            _drawerSwiper = new SwipeDetector(drawer);
            _drawerSwiper.onVSwipe = this;
            // Small distance and velocity limits let short vertical flicks on the drawer toggle
            // the pane.
            _drawerSwiper.minDistance = 5;
            _drawerSwiper.minVelocity = 20.0f;
        }
        _itemsArea = (TouchyFrameLayout) getView().findViewById(R.id.my_stations_area);
        _itemsContainer = (FrameLayout) getView().findViewById(R.id.my_stations_items_container);
        Touchy.makeTouchy(_itemsContainer);
        _pageDragger = new DragDropDetector(_itemsArea);
        _pageDragger.listener = this;
        
        _collapseButton = (ImageButton) getActivity().findViewById(R.id.my_stations_button_collapse);
        // The collapse button is optional; only with it does tapping the title open a closed pane.
        if (_collapseButton != null) {
        	_collapseButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			toggle();
        		}
        	});
        	getView().findViewById(R.id.my_stations_title_bg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openIfClosed();
				}
			});
        	Touchy.makeTouchy(getView().findViewById(R.id.my_stations_title_bg));
        	Touchy.makeTouchy(getView().findViewById(R.id.my_stations_title_text));
        }
        
        _prevPageButton = (ImageButton) getActivity().findViewById(R.id.my_stations_button_page_prev);
        _nextPageButton = (ImageButton) getActivity().findViewById(R.id.my_stations_button_page_next);

        _prevPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(-1);
			}
		});
        _nextPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(1);
			}
		});
        
 
        _modeSwitchButton = (SwitchButton) getActivity().findViewById(R.id.my_stations_switch_button);
        // Starts disabled while the lock taken in onResume is held.
        _modeSwitchButton.setEnabled(!MyStationsPane.isLocked());
        _modeSwitchButton.listener = this;
        _modeSwitchButton.setTexts("::LABEL_FAVORITES", "::LABEL_RECENT");
        
        _cursor = (ImageView) getView().findViewById(R.id.my_stations_cursor);
        // Read before updateCursorAndTrash overwrites the cursor's margins with cell positions.
        _cursorTopMargin = ((FrameLayout.LayoutParams) _cursor.getLayoutParams()).topMargin;
        _editPagingTimer = new Handler();
        // Each runnable moves one page and counts the move in _editedItemPageOffset, so
        // findEditedItemNewIndex can place the tile on the newly shown page.
        _editGotoNextPage = new Runnable() {
        	@Override
        	public void run() {
        		_currentPage++;
        		_editedItemPageOffset++;
        		scrollToCurrentPage();
        	}
        };
        _editGotoPrevPage = new Runnable() {
        	@Override
        	public void run() {
        		_currentPage--;
        		_editedItemPageOffset--;
        		scrollToCurrentPage();
        	}
        };

        _titleText = (TextView) getView().findViewById(R.id.my_stations_title_text);
        _titleText.setText(AppletApplication.getInstance().getAppletCustomization().myStationsTitle);
        
        _trashBin = (LinearLayout) getView().findViewById(R.id.my_stations_trash_bin);
    }
    
	@Override
	public boolean onPreDraw() {
		// One-shot: removes itself first, so later frames do not rebuild the lists.
		getView().getViewTreeObserver().removeOnPreDrawListener(this);
		initPageDimensions();
		
		// Both lists are built, not just the shown one, so switching tabs later only changes
		// visibility.
		resumeList(ListType.FAVORITES);
		resumeList(ListType.RECENT);
        
        // Get correct layout after parent view dimensions are fixed
        jumpToCurrentPage();
        
    	// The paging limits are taken once from the buttons' positions on screen.
    	if (_nextPageX == 0) {
    		int paging_sensitivity = (int) NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_paging_sensitivity));
    		int[] loc = new int[2];
			_nextPageButton.getLocationOnScreen(loc);
    		// The next limit lies the sensitivity distance left of the next button's left edge;
    		// the previous limit lies the same distance right of the previous button's right edge.
    		_nextPageX = loc[0] - paging_sensitivity;
			_prevPageButton.getLocationOnScreen(loc);
    		_prevPageX = loc[0] + _prevPageButton.getWidth() + paging_sensitivity;
    	}
    	
		// Returning false cancels this drawing pass, so the frame is redrawn with the new layout
		// values.
		return false;
	}
	
	public void switchMode(ListType mode) {
		// When locked or already in that mode, the switch is set back to the current option so it
		// never shows a list that is not displayed.
		if (isLocked() || _mode == mode) {
			_modeSwitchButton.setSelectedOption(_mode == ListType.FAVORITES? 0: 1);
		} else {
			setLocked(true);
			_modeSwitchButton.setSelectedOption(mode == ListType.FAVORITES? 0: 1);
			// With two modes and mode differing from _mode, flipping _mode gives mode.
			_mode = _mode == ListType.FAVORITES? ListType.RECENT: ListType.FAVORITES;
			refreshMode();	
			setLocked(false);
		}
	}

	private void initPageDimensions() {
		// Runs only while _pageWidth is not positive, so the grid is fixed once measured. Example:
		// width 720, height 400, tiles 200x180, rowsCount 3: 540 > 400 gives 2 rows, _rowSize 3,
		// _pageSize 6, cells 240x200, margins 20 and 10.
		if (_pageWidth <= 0) {
	    	// Get dimensions
	    	_pageWidth = _itemsArea.getWidth();
	    	
	    	int areaHeight = _itemsArea.getHeight();		    			
	    	int itemWidthPlusPadding = MyStationItem.getItemWidth();
			int itemHeightPlusPadding = MyStationItem.getItemHeight();
			
			// True when the requested rows do not fit into the area height
			boolean rowsCountsuggestionIsWrong = rowsCount * itemHeightPlusPadding > areaHeight;
			
			// Limiting to 2 rows when there are 3
			if (rowsCountsuggestionIsWrong && rowsCount == 3)
				rowsCount = 2;
	    	
	    	_rowSize = _pageWidth / itemWidthPlusPadding;	
			_pageSize = rowsCount * _rowSize;
		
			_cellWidth = (int) Math.ceil(_pageWidth / _rowSize);
			_cellMarginX = (int) Math.floor((_cellWidth - itemWidthPlusPadding) / 2);
			_cellHeight = (int) Math.ceil(areaHeight / rowsCount);
			_cellMarginY = (int) Math.floor((_cellHeight - itemHeightPlusPadding) / 2);
		}		
	}

	/**
	 * Makes sure the hit area and selection frame exist, then rebuilds only when station IDs
	 * differ in count or order; otherwise it resumes the shown tiles' animations and unlocks.
	 */
	private void resumeList(ListType type) {
        addLastPageHitArea();
        addSelectionFrame();
    	
        List<Station> list = getUpdatedList(type);
        List<MyStationItem> items = getList(type);
        
    	if (stationsListChanged(list, getList(type)))
    		resetList(type, list);
		else if (_mode == type) {
    		for (MyStationItem item: items)
    			item.resumeAnimation();
    		setLocked(false);
    	}
	}
	
	private List<Station> getUpdatedList(ListType type) {
		return (type == ListType.FAVORITES)? 
						User.getInstance().getFavoritesList().getList():
						User.getInstance().getRecentlyPlayedList().getList();
	}
	
	private List<MyStationItem> getList(ListType type) {
		return type == ListType.FAVORITES? _favorites: _recent;
	}

	private List<MyStationItem> getOtherList(ListType type) {
		return type == ListType.RECENT? _favorites: _recent;
	}

	private void resetList(ListType type, List<Station> list) {
		// The same stations in a new order only move the existing tiles, keeping their views and
		// bitmaps.
		if (changeOrderInList(type, list)) return;
		
		clearList(type);
		
		// Inserting at i appends in order, so the tiles follow the station list.
		for (int i=0; i < list.size(); ++i) {
			insertItem(type, list.get(i), i);
		}
		
		// Pulls the current page back if the list shrank; for example, page 2 with now 2 pages
		// becomes page 1 and jumps there without animation.
		if (_mode == type && _currentPage >= _pageCount) {
			_currentPage = Math.max(0, _pageCount - 1);
			jumpToCurrentPage();
		}
		showFrameForCurrentStation();
		setLocked(false);
	}
	
	/**
	 * Reorders in place when sizes match and every station ID maps to an existing tile. Tiles are
	 * keyed by ID, so duplicate IDs leave fewer entries, res comes out shorter, and the caller
	 * rebuilds instead.
	 */
	private boolean changeOrderInList(ListType type, List<Station> list) {
		List<MyStationItem> items = getList(type); 
		if (items.size() != list.size()) return false;
		
		Map<String, MyStationItem> map = new HashMap<String, MyStationItem>();
		for (MyStationItem item: items)
			map.put(item.getStation().getID(), item);
		
		List<MyStationItem> res = new ArrayList<MyStationItem>();
		for (Station sta: list) {
			MyStationItem item = map.get(sta.getID());
			if (item != null) res.add(item);
		}
		
		if (res.size() == items.size()) {
			items.clear();
			items.addAll(res);
			updateItemPositions(type, 0);
			setLocked(false);
			return true;
		}
		
		return false;
	}

	/**
	 * Removes each tile's view and frees its bitmap before emptying the list.
	 */
	private void clearList(ListType type) {
		List<MyStationItem> items = getList(type);
		for (MyStationItem item: items) {
			_itemsContainer.removeView(item);
			item.recycleBitmap();
		}
		items.clear();
	}

	/**
	 * True when the sizes differ or any position holds a different station ID.
	 */
	private boolean stationsListChanged(List<Station> list, List<MyStationItem> items) {
		if (list.size() == items.size()) {
			for (int i=0; i < list.size(); i++)
				if (! list.get(i).getID().equals(items.get(i).getStation().getID()))
					return true;
			return false;
		}
		return true;
	}

	private void updatePageButtons() {
		// Both buttons are hidden with one page or none; each is enabled only when a page exists
		// on its side.
		_prevPageButton.setVisibility(_pageCount > 1? View.VISIBLE: View.INVISIBLE);
		_nextPageButton.setVisibility(_pageCount > 1? View.VISIBLE: View.INVISIBLE);
		_prevPageButton.setEnabled(_currentPage > 0);
		_nextPageButton.setEnabled(_currentPage < _pageCount - 1);
		_nextPageButton.setSelected(false);
		_prevPageButton.setSelected(false);
	}

	/**
	 * A touchable view one page wide, kept on the last page by updateLastPageHitArea; it uses
	 * _pageWidth, so it must be created after initPageDimensions.
	 */
	private void addLastPageHitArea() {
		if (_lastPageHitArea == null) {
	        _lastPageHitArea = new View(AppletApplication.getInstance().getApplicationContext());
	        FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(_pageWidth, _itemsArea.getHeight());
	        lay.gravity = Gravity.TOP;
	        _lastPageHitArea.setLayoutParams(lay);
	        Touchy.makeTouchy(_lastPageHitArea);
	        _itemsContainer.addView(_lastPageHitArea);
		}
	}

	private void addSelectionFrame() {
		if (_selectionFrame == null) {
	        // Built with no station and index 0; it stays hidden until showFrameForCurrentStation
	        // finds the playing station.
	        _selectionFrame = new MyStationItem(AppletApplication.getInstance().getApplicationContext(), null, null, 0);
	        _selectionFrame.setIconResource(R.drawable.my_stations_image_frame_selected);
	        _selectionFrame.setVisibility(View.GONE);
	        _itemsContainer.addView(_selectionFrame);
	        setItemPosition(_selectionFrame);
		}
	}

	private void updatePageCount() {
		// Rounds up, so 7 tiles with 6 per page give 2 pages and an empty list gives 0.
		_pageCount = (int) Math.ceil((float) getList(_mode).size() / _pageSize);
	}

	private void updateLastPageHitArea() {
		// Clamped to 0 so the hit area stays on the first page when the list is empty.
		int page = Math.max(_pageCount - 1, 0);
		((FrameLayout.LayoutParams) _lastPageHitArea.getLayoutParams()).leftMargin = page * _pageWidth;
		_lastPageHitArea.requestLayout();
	}
	
	/**
	 * Creates the tile, wires its click and, for favorites when they are enabled, a long press
	 * that starts edit mode. It then inserts at index and renumbers from there; page metrics
	 * change only for the shown list.
	 */
	private void insertItem(ListType type, Station station, int index) {
		List<MyStationItem> items = getList(type);
		MyStationItem item = new MyStationItem(getView().getContext(), type, station, index);
		item.listener = this;
		fetchItemIconIfNeeded(item);
        item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClicked((MyStationItem) v);
			}
		});
        
        if (type == ListType.FAVORITES && 
        		AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled())
			item.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					enterEditMode((MyStationItem) v);
					return true;
				}
			});

        // Tiles of the hidden list stay GONE until refreshMode shows them.
        item.setVisibility(type == _mode? View.VISIBLE: View.GONE);
		_itemsContainer.addView(item);
		items.add(index, item);
		updateItemPositions(type, index);
		if (_mode == type) {
			updatePageCount();
			updateContainerWidth();
			updateLastPageHitArea();
		}
	}

	private void fetchItemIconIfNeeded(MyStationItem item) {
		// The first tile to arrive while the size is unknown is measured and waits; once the size
		// is known, each tile without a bitmap requests its icon.
		if (_itemBitmapSize == -1 && _bitmapSizeListener.listen(item)) {
			_itemBitmapSize = 0;
		} else if (_itemBitmapSize != 0 && ! item.isUsingBitmap())
			fetchItemIcon(item.getStation());
	}

	private void updateContainerWidth() {
		((FrameLayout.LayoutParams) _itemsContainer.getLayoutParams()).width = _pageCount * _pageWidth;
		_itemsContainer.requestLayout();
	}

	private void setItemPosition(MyStationItem item) {
		item.setLayoutParams(getItemOrigin(item.index));
	}
	
	/**
	 * Maps an index to its cell. Example: index 8, 6 per page, 3 per row, cells 240x200, margins
	 * 20 and 10, page width 720: page 1, row 0, column 2, so top 10 and left 720 + 480 + 20 =
	 * 1220.
	 */
	private FrameLayout.LayoutParams getItemOrigin(int index) {
		FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(MyStationItem.getItemWidth(), MyStationItem.getItemHeight());
		int page = index / _pageSize;
		int row = (index % _pageSize) / _rowSize; 
		int col = index % _rowSize;
		lay.topMargin = row * _cellHeight + _cellMarginY;
		lay.leftMargin = page * _pageWidth + col * _cellWidth + _cellMarginX;
		lay.gravity = Gravity.TOP;
		return lay;
	}
	
	@Override
	public void onFavoritesListSet() {
		onFavoritesChange(null, false);
	}
	
    @Override
    public void onFavoritesListStationAdded(Station station) {
    	onFavoritesChange(station, true);
    }
    
	@Override
	public void onFavoritesListStationRemoved(Station station) {
		onFavoritesChange(station, false);
	}
	
	/**
	 * List callbacks may come from other threads, so the work is posted to the UI thread and
	 * dropped if the fragment is detached; a null station with isAdded false means the whole list
	 * was replaced.
	 */
	public void onFavoritesChange(final Station station, final boolean isAdded) {
    	Activity a = getActivity();
    	if(a != null) {
    		a.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Station added = isAdded? station: null;
    				Station removed = isAdded? null: station;
    				updateList(ListType.FAVORITES, added, removed);
    			}
    		});
    	}
	}
    
	@Override
	public void onRecentlyPlayedStationAdded(final Station added, final Station removed) {
    	Activity a = getActivity();
    	if(a != null) {
    		a.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				updateList(ListType.RECENT, added, removed);
    			}
    		});
    	}
	}

	private void updateList(ListType type, Station added, Station removed) {
		// Locked for the update; resetList, a removal that finds nothing, or the fade and scroll
		// after a removal release it.
		setLocked(true);
		
		if (added == null && removed == null) {
			List<Station> list = getUpdatedList(type);
			resetList(type, list);
		} else {
			addToList(type, added);
			removeFromList(type, removed);
		}
		
		showFrameForCurrentStation();
	}

	private void showFrameForCurrentStation() {
		// findInList returns -1 when the playing station is not in the shown list, which hides the
		// frame.
		_selectionFrame.index = findInList(getList(_mode), User.getInstance().getCurrentStation());
		if (_selectionFrame.index == -1) {
			_selectionFrame.setVisibility(View.GONE);
		} else {
			setItemPosition(_selectionFrame);
			_selectionFrame.setVisibility(View.VISIBLE);
		}
	}

	private void addToList(ListType type, Station station) {
		if (station != null) {
			int index = findInList(getList(type), station);
			// A station already in the recent list moves to the front unless it is already first;
			// a station already in favorites is left alone. New recent entries go first and new
			// favorites last.
			if (index > 0 && type == ListType.RECENT) {
				bringToFront(index);
			} else if (index == -1) {
				insertItem(type, station, type == ListType.FAVORITES? _favorites.size(): 0);
				updatePageCount();
				// A new favorite on the shown list moves to the page holding it, the last. For
				// example, 7 items with _pageSize 6 give (7 - 1) / 6 = page 1.
				if (type == ListType.FAVORITES && _mode == type) _currentPage = (int) Math.floor((getList(type).size() - 1) / _pageSize); 
				updatePageButtons();
				if (type == ListType.FAVORITES && _mode == type) scrollToCurrentPage();
			}
		}
	}
	
	private void bringToFront(int index) {
		// Every tile before the old position shifts by one, so all positions are recomputed from
		// 0.
		_recent.add(0, _recent.remove(index));
		updateItemPositions(ListType.RECENT, 0);
	}

	private void removeFromList(ListType type, Station station) {
		List<MyStationItem> items = getList(type);
		int index = findInList(items, station);
		// Nothing to remove, so the lock taken by updateList is released here.
		if (index == -1) {
			setLocked(false);
		} else {
			_removedItem = items.remove(index);
			// On the shown list the tile fades out and onMyStationItemHidden finishes the layout;
			// on the hidden list it is dropped and renumbered at once.
			if (_mode == type) {
				_removedItem.hide();
			} else {
				_removedItem.recycleBitmap();
				_removedItem = null;
				updateItemPositions(type, index);
			}
		}
	}

	private int findInList(List<MyStationItem> items, Station station) {
		// Compares station IDs and returns the first match; a null station always gives -1.
		if (station != null)
			for (int i=0; i < items.size(); i++)
				if (items.get(i).getStation().getID().equals(station.getID()))
					return i;
		return -1;
	}

	/**
	 * Runs after a removed tile finishes fading: removes its view, renumbers its list from 0,
	 * recomputes pages and buttons, then clamps the page and scrolls, which also releases the
	 * lock.
	 */
	@Override
	public void onMyStationItemHidden() {
		if (_removedItem != null) _itemsContainer.removeView(_removedItem);
		updatePageCount();
		updateLastPageHitArea();
		if (_removedItem != null) updateItemPositions(_removedItem.listType, 0);
    	updateContainerWidth();
        updatePageButtons();
		if (_removedItem != null) _removedItem.recycleBitmap();
		_removedItem = null;
		_currentPage = Math.max(0, Math.min(_currentPage, _pageCount - 1));
		scrollToCurrentPage();
	}

	/**
	 * Sets each tile's index to its list position; from lets callers skip the part of the list
	 * that did not move.
	 */
	private void updateItemPositions(ListType type, int from) {
		List<MyStationItem> items = getList(type);
		for (int i=from; i < items.size(); i++) {
			MyStationItem item = items.get(i);
			item.index = i;
			setItemPosition(item);
		}
	}
	
	/**
	 * Reports the pick under the current tab, starts playback and asks the listener for the
	 * now-playing pane.
	 */
	private void selectStation(Station station) {
		if (_mode == ListType.RECENT) {
			Analytics.INSTANCE.report("StationFromRecent", station.getDisplayName());
		} else if (_mode == ListType.FAVORITES) {
			Analytics.INSTANCE.report("StationFromFavorites", station.getDisplayName());
		}
        StreamingService.getInstance().play(station);
		if (listener != null) listener.onPaneSwitchRequest(this, NavigationBar.NavOption.NOW_PLAYING);
	}
	
    public void setShown(boolean shown) {
		// Ignored when nothing changes or a transition is running. Only with a collapse button
		// does it mark the transition and notify listeners; onShown or onHidden must follow to
		// clear _collapsing.
		if (_shown != shown && ! _collapsing) {
			_shown = shown;
	        if (_collapseButton != null) {
	        	_collapsing = true;
        		for (PaneListener l: _paneListeners)
        			if (_shown)
        				l.onPaneShowing(this);
        			else
        				l.onPaneHiding(this);
	        }
		}
	}

	@Override
	public void showPane() {
		setShown(true);
	}

	public void hide() {
		setShown(false);
	}

	public void toggle() {
		setShown(! _shown);
	}
	
	public void openIfClosed() {
		if (! _shown)
			showPane();
	}

	public void onShown() {
		onCollapseEnd();
	}

	public void onHidden() {
		onCollapseEnd();
	}

	private void onCollapseEnd() {
		_collapsing = false;
    	_collapseButton.setImageResource(_shown? 
    			R.drawable.my_stations_arrow_down: 
    			R.drawable.my_stations_arrow_up);
	}

	@Override
	public void onVSwipe(View v, int direction) {
    	// A negative direction shows the pane; any other hides it.
    	setShown(direction < 0);
	}
	
	private synchronized void setLocked(boolean locked) {
		_locked = locked;
		if (_modeSwitchButton != null)
			_modeSwitchButton.setEnabled(! locked);
	}
	
	private void enterEditMode(MyStationItem item) {
		// Only one edit at a time. If startDrag refuses, the edit state is cleared; otherwise the
		// tile is hidden, the trash bin appears and the cursor starts on the tile's own cell.
		if (_editedItem == null) {
			_editedItem = item;
			if (_draggerDropper.startDrag(item, this)) {
				showTrashBin();
				_editedItem.setVisibility(View.INVISIBLE);
				_selectionFrame.setVisibility(View.GONE);
				_cursor.setVisibility(View.VISIBLE);
				_editedItemPageOffset = 0;
				updateCursorAndTrash(0, 0);
			} else {
				_editedItem = null;
			}
		}
	}

	private void showTrashBin() {
		// Example: a 200x80 bin at (100, 900) with a 10 px margin gives the rectangle from (90,
		// 890) to (310, 990).
		if (_trashBinEdges == null) {
			int loc[] = new int[2];
			_trashBin.getLocationOnScreen(loc);
			_trashBinEdges = new Rect(loc[0], loc[1], loc[0] + _trashBin.getWidth(), loc[1] + _trashBin.getHeight());
			int margin = (int) NobexUtils.dpToPx(NobexUtils.getResInteger(R.integer.my_stations_trash_sensitivity));
			_trashBinEdges.left -= margin;
			_trashBinEdges.right += margin;
			_trashBinEdges.top -= margin;
			_trashBinEdges.bottom += margin;
		}		
		_trashBin.setVisibility(View.VISIBLE);
		// Cleared here; updateCursorAndTrash highlights it while the finger is over it.
		_trashBin.setBackgroundColor(0);
		if (_titleText != null) _titleText.setVisibility(View.GONE);
	}

	private void hideTrashBin() {
		_trashBin.setVisibility(View.INVISIBLE);
		if (_titleText != null) _titleText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onItemDrag(View v, int fingerX, int fingerY) {
		updateCursorAndTrash(fingerX, fingerY);

		// Reaching a limit posts one page turn after a second; the selected state stops repeat
		// posts, and leaving the zone cancels the pending turn.
		if (_draggerDropper.getFingerX() >= _nextPageX) {
			if (!_nextPageButton.isSelected() && _nextPageButton.isEnabled()) {
				_nextPageButton.setSelected(true);
				_editPagingTimer.postDelayed(_editGotoNextPage, 1000);
			}
		} else {
			_nextPageButton.setSelected(false);
			_editPagingTimer.removeCallbacks(_editGotoNextPage);
		}
		if (_draggerDropper.getFingerX() <= _prevPageX) {
			if (!_prevPageButton.isSelected() && _prevPageButton.isEnabled()) {
				_prevPageButton.setSelected(true);
				_editPagingTimer.postDelayed(_editGotoPrevPage, 1000);
			}
		} else {
			_prevPageButton.setSelected(false);
			_editPagingTimer.removeCallbacks(_editGotoPrevPage);
		}
		_prevPageButton.setSelected(_draggerDropper.getFingerX() <= _prevPageX);
	}

	private void updateCursorAndTrash(int fingerX, int fingerY) {
		// Trash hits use the finger's screen position from the dropper, while the arguments give
		// the finger's offset used to choose the target cell.
		if (_trashBinEdges.contains(_draggerDropper.getFingerX(), _draggerDropper.getFingerY())) {
			// ARGB value: translucent white over the bin while a drop there would delete.
			_trashBin.setBackgroundColor(0x33FFFFFF);
			_cursor.setVisibility(View.GONE);
		} else {
			_trashBin.setBackgroundColor(0);
			_cursor.setVisibility(View.VISIBLE);
		}
		int index = findEditedItemNewIndex(fingerX, fingerY);
		FrameLayout.LayoutParams target = getItemOrigin(index);
		FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) _cursor.getLayoutParams();
		lay.leftMargin = target.leftMargin;
		lay.topMargin = target.topMargin + _cursorTopMargin;
		_cursor.requestLayout();
	}
	
	/**
	 * Returns the index the dragged tile would take. Example: 3 per row, 6 per page, 2 rows, tile
	 * at index 7 (row 0, column 1), tiles 200x180, offset (450, 200): row shift 1, column shift 2
	 * clamped to 1, giving 7 + 3 + 1 = 11.
	 */
	private int findEditedItemNewIndex(int fingerX, int fingerY) {
		int editedItemRow = (_editedItem.index % _pageSize) / _rowSize;
		int editedItemCol = _editedItem.index % _rowSize;
		int targetRow = fingerY / MyStationItem.getItemHeight();
		int targetCol = fingerX / MyStationItem.getItemWidth();
		// Clamps the row and column shifts so the target cell stays within the rows and columns of
		// one page, measured from the edited item's cell.
		targetRow = Math.min(Math.max(-editedItemRow, targetRow), rowsCount - 1 - editedItemRow);
		targetCol = Math.min(Math.max(-editedItemCol, targetCol), _rowSize - 1 - editedItemCol);
		
		// While a page scroll is still running, _scrollDirection is nonzero and shifts the page
		// offset used for the target.
		int pageOffset = _editedItemPageOffset - _scrollDirection;
		return _editedItem.index + pageOffset * _pageSize + targetRow * _rowSize + targetCol;
	}

	@Override
	public void onItemDrop(View v, int fingerX, int fingerY) {
		// Pending page turns are cancelled before either outcome.
		_editPagingTimer.removeCallbacks(_editGotoNextPage);
		_editPagingTimer.removeCallbacks(_editGotoPrevPage);
		hideTrashBin();
		if (_trashBinEdges.contains(_draggerDropper.getFingerX(), _draggerDropper.getFingerY())) {
			setLocked(true);
	    	// Only the favorites data is changed here; _favorites changes later through the
	    	// favorites-list callbacks.
	    	User.getInstance().getFavoritesList().removeStation(_editedItem.getStation());
			_draggerDropper.done(_editedItem);
			_cursor.setVisibility(View.GONE);
			_editedItem = null;
		} else {
			int index = findEditedItemNewIndex(fingerX, fingerY);
			FrameLayout.LayoutParams start = getItemOrigin(_editedItem.index);
			// The index was found with the tile still in the list, so a later target drops by one
			// after removal; for example, moving from 2 toward 5 gives 4.
			if (index > _editedItem.index) index--;
			// A target past the end goes to the last slot; edit mode exists only for favorites.
			if (index >= _favorites.size()) index = _favorites.size() - 1;
			// Every item between the old and the new position moves.
			int from = Math.min(index, _editedItem.index);
			getList(_mode).remove(_editedItem);
			getList(_mode).add(index, _editedItem);
			updateItemPositions(_mode, from);
			FrameLayout.LayoutParams target = getItemOrigin(index);
			int pageOffset = _editedItemPageOffset + _scrollDirection;
			// The move offset is measured from the tile's starting cell, shifted by the pages
			// scrolled during the drag, to its new cell.
			int d_left = start.leftMargin + pageOffset * _pageWidth;
			_draggerDropper.goToTarget(_editedItem, target.leftMargin - d_left, target.topMargin - start.topMargin,
					ANIM_DURATION);
			// Saves the new order into the favorites data; nothing is sent for the recent list.
			notifyListUpdate(_mode);
		}
	}

	private void notifyListUpdate(ListType type) {
		if (type != ListType.RECENT) {
			List<Station> list = new ArrayList<Station>();
			for (MyStationItem item: _favorites)
				list.add(item.getStation());
			User.getInstance().getFavoritesList().setList(list);
		}
	}

	@Override
	public void onItemReachedTarget(View v) {
		_draggerDropper.done(_editedItem);
		_editedItem.setVisibility(View.VISIBLE);
		_editedItem = null;
		_cursor.setVisibility(View.GONE);
		showFrameForCurrentStation();
	}

	private void onItemClicked(MyStationItem item) {
		// During a page drag or scroll the click is held, and onDrop plays it only if the drop was
		// not a swipe.
		if (_dragging || _scrollAnim != null) {
			_clicked = item;
		} else {
			selectStation(item.getStation());			
		}
	}
	
	@Override
	public void onHold(View v, float x, float y) {
		_dragging = true;
	}

	@Override
	public void onDrag(View v, float totalX, float totalY) {
		// Moves the container with the finger only when no removal, scroll or edit is active.
		// Example: page 1, width 720, totalX -100 gives -820, clamped to -720 with 2 pages.
		if (_removedItem == null && _scrollAnim == null && _editedItem == null) {
			FrameLayout.LayoutParams lay = (FrameLayout.LayoutParams) _itemsContainer.getLayoutParams();
			int maxLeft = -_currentPage * _pageWidth;
			int shift = (int) (maxLeft + totalX);
			lay.leftMargin = Math.max(Math.min(0, shift), -(_pageCount - 1) * _pageWidth);
			_itemsContainer.requestLayout();
		}
	}

	@Override
	public void onDrop(View v, float totalX, float totalY, float vX, float vY) {
		_nextPageButton.setSelected(false);
		_prevPageButton.setSelected(false);
		if (_dragging && _removedItem == null && _scrollAnim == null && _editedItem == null) {
			// Applies the final position, then decides the swipe; scrollToCurrentPage snaps back
			// when the page did not change.
			onDrag(v, totalX, totalY);
			boolean swipe = false;
			// For example, totalX -45 with leftward velocity moves to the next page, but never
			// past the last page.
			if (totalX <= -MIN_DISTANCE_FOR_SCROLL && vX < 0) {
				_currentPage = Math.min(_currentPage + 1, _pageCount - 1);
				swipe = true;
			} else if (totalX >= MIN_DISTANCE_FOR_SCROLL && vX > 0) {
				_currentPage = Math.max(_currentPage - 1, 0);
				swipe = true;
			}
			scrollToCurrentPage();
			if (! swipe && _clicked != null) selectStation(_clicked.getStation());
			_dragging = false;
			_clicked = null;
		}
	}

	private void scrollToCurrentPage() {
		// Example: page 2 with width 720 targets a left margin of -1440; if the container is
		// already there, the lock is released at once.
		int target = -_currentPage * _pageWidth;
		int left = ((FrameLayout.LayoutParams) _itemsContainer.getLayoutParams()).leftMargin;
		if (target == left) {
			setLocked(false);
		} else {						
			_scrollDirection = left < target? -1: 1;
			// The animation's end reaches onAnimationEnd, which clears the scroll state and
			// unlocks.
			_scrollAnim = new MarginAnimation(_itemsContainer, target, null, null, null);
			_scrollAnim.addOnEndListener(this);
			_scrollAnim.start(ANIM_DURATION);
		}
	}

	private void jumpToCurrentPage() {
		((FrameLayout.LayoutParams)_itemsContainer.getLayoutParams()).leftMargin = -_currentPage * _pageWidth;
		_itemsContainer.requestLayout();
		updatePageButtons();
	}

	@Override
	public void onAnimationEnd(View v, ViewAnimation anim) {
		// Only the current page scroll clears the scroll state; other animations ending here are
		// ignored.
		if (anim == _scrollAnim) {
			_scrollAnim = null;
			_scrollDirection = 0;
			updatePageButtons();
			setLocked(false);
		}
	}

	/**
	 * Hides the other list's tiles, shows the current ones, recomputes page metrics and jumps to
	 * the first page.
	 */
	private void refreshMode() {
		for (MyStationItem item: getOtherList(_mode))
			item.setVisibility(View.GONE);
		for (MyStationItem item: getList(_mode))
			item.setVisibility(View.VISIBLE);
		_itemsContainer.invalidate();
		updatePageCount();
		updateContainerWidth();
		updateLastPageHitArea();
		_currentPage = 0;
		jumpToCurrentPage();
		showFrameForCurrentStation();
	}

	private void switchPage(int shift) {
		// Clamped, so from page 0 a shift of -1 stays on page 0 and the scroll call only unlocks.
		_currentPage = Math.max(0, Math.min(_currentPage + shift, _pageCount - 1));
		scrollToCurrentPage();
	}

	@Override
	public boolean onBackPressed() {
		// Back is not handled by this pane.
		return false;
	}
	
	@Override
	public void onStationChanged(Station station) {
    	Activity a = getActivity();
    	if(a != null) {
    		a.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
   					// The frame moves to the new station's cell, or hides if that station is not
   					// in the shown list.
   					showFrameForCurrentStation();
    			}
    		});
    	}		
	}

	private void onBitmapSizeCalculated() {
		// Runs at most until a positive size is known, and needs at least one item in the current
		// list to measure; without one the size goes back to -1.
		if (_itemBitmapSize > 0) return;
		_itemBitmapSize = getList(_mode).size() == 0 ? -1 : getList(_mode).get(0).getIconBitmapSize();
		if (_itemBitmapSize <= 0) {
			_itemBitmapSize = -1;
		} else {
			// Once the size is known, icons are requested for both lists, not only the visible
			// one.
			fetchAllIcons(_favorites);
			fetchAllIcons(_recent);
		}
	}

	private void fetchAllIcons(List<MyStationItem> items) {
		for (MyStationItem item: items) {
			if (! item.isUsingBitmap())
				fetchItemIcon(item.getStation());
		}
	}

	/**
	 * Watches one tile at a time: listen refuses while a tile is watched, and the first pre-draw
	 * of that tile detaches the listener and computes the icon size.
	 */
	private class BitmapSizeListener implements ViewTreeObserver.OnPreDrawListener {
		private MyStationItem _item;
        public boolean listen(MyStationItem item) {
        	if (_item != null) return false;
        	_item = item;
            _item.getViewTreeObserver().addOnPreDrawListener(this);
            return true;
        }
        
		@Override
		public boolean onPreDraw() {
			_item.getViewTreeObserver().removeOnPreDrawListener(this);
			_item = null;
			onBitmapSizeCalculated();
			// Returning false cancels that drawing pass.
			return false;
		}
    };
    
	private void fetchItemIcon(Station station) {
		// Without an activity no request is made, and the tile keeps its current icon.
		FragmentActivity activity = getActivity();
		// The result comes back through onStationBitmapReady, which moves it to the UI thread.
		if (activity != null)
			BitmapFetcher.getInstance().fetchStationImage(activity, station, 
					_itemBitmapSize,  
					R.drawable.my_stations_image_frame, 
					R.integer.station_mask_roundpx, R.integer.station_mask_size, 
					this);
	}

	@Override
	public void onStationBitmapReady(final Station station, final ItemBitmap bitmap) {
    	Activity a = getActivity();
    	// When the fragment is detached, the bitmap is recycled because no view can take it.
    	if(bitmap != null && a != null) {
    		a.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				setItemIcon(station, bitmap.getBitmap());
    			}
    		});
    	} else if (bitmap != null) {
    		BitmapFetcher.recycle("MY STATIONS", bitmap.getBitmap());
    	}
	}

	private void setItemIcon(Station station, Bitmap bitmap) {
		// Tries the shown list first and then the other; if no tile accepts the bitmap, it is
		// recycled.
		if ((_mode == ListType.FAVORITES && 
				! setItemIconInList(_favorites, station, bitmap) && 
				! setItemIconInList(_recent, station, bitmap)) ||
			(_mode == ListType.RECENT && 
				! setItemIconInList(_recent, station, bitmap) &&
				! setItemIconInList(_favorites, station, bitmap))) {
			BitmapFetcher.recycle("MY STATIONS", bitmap);
		}
	}

	private  boolean setItemIconInList(List<MyStationItem> items, Station station, Bitmap bitmap) {
		// The first tile that accepts the bitmap ends the search; a null list, as after onDestroy,
		// gives false.
		if (items == null) return false;
		for (MyStationItem item: items)
			if (item.setIconBitmapIfRight(station, bitmap))
				return true;
		return false;
	}

	@Override
	public void onSwitchButtonChange(SwitchButton btn, int option) {
		// Option 0 is favorites and 1 is recent, matching the option chosen in onResume.
		switchMode(option == 0? ListType.FAVORITES: ListType.RECENT);
	}
}
