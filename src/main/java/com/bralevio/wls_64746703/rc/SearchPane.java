/*
 * Shows station directories, free-text search results and feeds as a stack of pages the user can
 * drill into and back out of. Each Mode keeps its own static ModeStack of StackItem pages, so
 * navigation survives when the pane is recreated. A page is fetched through GenericList, and its
 * change or error callback is sent to the UI thread through the first active pane. Each page swap
 * fades the results out, rebuilds the rows while they are hidden, then fades them back in. The
 * State field gates user actions during these steps, and favorite or current-station changes
 * refresh or highlight rows once the pane is IDLE.
 */
package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.feed.FeedItem;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.streaming.StreamingService;
import com.bralevio.wls_64746703.rc.feed.FeedListAdapter;
import com.bralevio.wls_64746703.rc.utils.FadeAnimation;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;
import com.bralevio.wls_64746703.rc.utils.ViewAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Implements the callbacks of the search box, the result rows, the favorites list, station changes
 * and the fade animation, so all navigation input arrives here.
 */
public class SearchPane extends LargePane
        implements
            FavoritesList.FavoritesListListener,
            SearchBox.Listener,
            View.OnClickListener,
            User.StationChangedListener,
            SearchStationItem.Listener,
            SearchSubMenuItem.Listener,
            ViewAnimation.OnEnd,
            SearchFeedItem.Listener {

    private static final String LOG_TAG = "SearchPane: ";

    /**
     * INIT until the first updateState call; LOADING while a page's list is fetched; FADE_OUT then
     * FADE_IN around replacing the rows; IDLE is the only state in which row taps are acted on.
     */
    private enum State {
        INIT,
        IDLE,
        LOADING,
        FADE_OUT,
        FADE_IN
    }
    /**
     * Each mode has its own page stack; feedMode picks FEED2 over FEED1 only when the root list is
     * the user's second generic list.
     */
    public enum Mode {
        BROWSE,
        SEARCH,
        FEED1,
        FEED2
    }

    /**
     * Applies to each half of a swap, so fade-out plus fade-in take about 300 ms.
     */
    private static final int FADE_DURATION = 150;//ms
    private static final boolean FILTERABLE = false;

    /**
     * One page in a mode stack. index records the position the page was pushed at, and
     * handleLoadResultsInUiThread compares it with the stack to drop results for pages that are no
     * longer in it.
     */
    private class StackItem implements GenericList.ChangeListener {
        public Mode mode;
        public int scrollPosition;
        public String listId;
        public Integer selectedIndex;
        public boolean loaded;
        public GenericList list;
        public boolean newSearch;
        public int index;

        public StackItem(String listID, Mode mode, int index) {
            this.mode = mode;
            this.index = index;
            this.listId = listID;
            this.loaded = false;
        }

        /**
         * Registers as listener before asking for data, so a change or error reported while
         * getData runs still reaches onLoadResults.
         */
        public void load() {
            list = GenericList.get(listId, null, false, false, FILTERABLE);
            list.addChangeListener(this);
            list.getData();
        }

        @Override
        public void onGenericListChange(GenericList list) {
            onLoadResults(this, true);
        }

        @Override
        public void onError(GenericList list) {
            onLoadResults(this, false);
        }

        public GenericList getList() {
            return list;
        }
    }

    /**
     * currentIndex may sit below the top, so pages above it stay in the stack until removeTail
     * drops them; -1 means nothing is current, either because the stack is empty or because
     * navigation stepped below page 0.
     */
    private static class ModeStack extends Stack<StackItem> {

        public int currentIndex = -1;

        public StackItem currentItem() {
            return reachedBottom() ? null : get(currentIndex);
        }

        public void resetTo(StackItem item) {
            clear();
            if (item == null) {
                currentIndex = -1;
            } else {
                add(item);
                currentIndex = 0;
            }
        }

        /**
         * Keeps only the current page and moves it to position 0; with no current page the stack
         * ends up empty.
         */
        public void removeHead() {
            resetTo(currentItem());
        }

        /**
         * Pops every page above the current one; for example size 3 with currentIndex 1 pops one
         * page, leaving size 2.
         */
        public void removeTail() {
            while (currentIndex < size()-1) {
                pop();
            }
        }

        /**
         * A pushed page always becomes the current page.
         */
        @Override
        public StackItem push(StackItem item) {
            super.push(item);
            currentIndex = size()-1;
            return item;
        }

        @Override
        public void clear() {
            super.clear();
            currentIndex = -1;
        }

        public boolean reachedBottom() {
            return currentIndex == -1;
        }
    }

    /**
     * After initUI this is true only if search was allowed and the customization also allows
     * adding stations.
     */
    public boolean searchSupported = true;
    public boolean browseSupported = true;
    private Mode _mode;
    private State _state = State.INIT;
    private FadeAnimation _fade;
    private boolean _updateItemsWhenIdle;
    private ScrollView _scroller;
    private LinearLayout _searchResults;
    private ImageButton _backButton;
    private Station _currentStation;
    private SearchBox _searchBox;
    /**
     * Child index of the row last marked selected, or -1 if none, so selectItem can unmark it
     * later.
     */
    private int _previousSelectedIndex;
    private String _rootListID;
    private FeedListAdapter _feedListAdapter;
    private ListView _feedItemsListView;

    /**
     * Static, so page history and loaded lists are shared by all instances and outlive any one
     * pane's views.
     */
    private static Map<Mode, ModeStack> _stacks = new HashMap<Mode, ModeStack>();
    /**
     * Holds panes between resumeUI and onPause; it is locked with synchronized because load
     * callbacks read it from the static onLoadResults.
     */
    private static List<SearchPane> _activeInstances = new ArrayList<SearchPane>();

    @Override
    protected void initUI() {
        searchSupported = searchSupported && AppletApplication.getInstance().getAppletCustomization().canAddStations;
        _previousSelectedIndex = -1;
        super.initUI();
        initPages();
        initTitle();
        initSearchBox();
        initBackButton();
    }

    private void initPages() {
        _scroller = (ScrollView) getView().findViewById(R.id.search_scroller);
        _searchResults = (LinearLayout) getView().findViewById(R.id.search_results);
        _feedItemsListView = (ListView)getView().findViewById(R.id.feed_items_list);

    }

    private void initTitle() {
        Logger.logD(LOG_TAG + "initTitle");
        TextView titleText = (TextView) getView().findViewById(R.id.search_title_text);
        ImageView titleIcon = (ImageView) getView().findViewById(R.id.search_title_icon);
        StackItem item;
        GenericList list;
        boolean setTitle = false;
        // First choice for the title: the text of the current page, but only once that page has
        // loaded and the text is non-empty.
        if ((item = currentStack().currentItem()) != null && item.loaded && (list = item.list) != null && list.getText() != null && list.getText().length() > 0) {
            titleText.setText(list.getText());
            setTitle = true;
        }
        // Second choice is the root feed list's text, then the customization's browse title, then
        // a localized label, and finally the label key itself with a "::" prefix.
        if (!setTitle && _rootListID != null && (list = GenericList.get(_rootListID)) != null) {
            titleText.setText(list.getText());
            setTitle = true;
        }

        if (!setTitle && titleText != null) {
            String title = AppletApplication.getInstance().getAppletCustomization().getBrowseTitle();
            if (title == null) {
                if (AppletApplication.getInstance().getAppletCustomization().canAddStations)
                    title = Localization.getString("LABEL_SEARCH_RESULTS");
                else
                    title = Localization.getString("LABEL_BROWSE");
                if (title == null || title.length() == 0) {
                    if (AppletApplication.getInstance().getAppletCustomization().canAddStations)
                        title = "::LABEL_SEARCH_RESULTS";
                    else
                        title = "::LABEL_BROWSE";

                }

            }
            titleText.setText(title);
        }

        if (titleIcon != null) {
            titleIcon.setImageResource(searchSupported ? R.drawable.search_title_icon : R.drawable.browse_title_icon);
            if (_rootListID != null ) {
                list = GenericList.get(_rootListID);
                if(list != null)
                {
                    // getIdentifier returns 0 when the named drawable does not exist, and in that
                    // case the default search or browse icon set above is kept.
                    int id = getResources().getIdentifier(list.getTitleIconName(), "drawable",
                            AppletApplication.getInstance().getPackageName());
                    if(id != 0){
                        titleIcon.setImageResource(id);
                    }
                }

            }
        }
    }

    /**
     * The search box is a separate fragment; when search is unsupported it is hidden and given no
     * listener, so no phrase events arrive.
     */
    private void initSearchBox() {
        _searchBox = (SearchBox)
                getActivity().getSupportFragmentManager().findFragmentById(R.id.search_box_fragment);
        if (searchSupported) {
            _searchBox.listener = this;
        } else {
            _searchBox.getView().setVisibility(View.GONE);
        }
    }

    private void initBackButton() {
        _backButton = (ImageButton) getView().findViewById(R.id.search_button_back);
        if (_backButton != null) {
            // Starts disabled; updateState enables it once there is something to go back to.
            _backButton.setEnabled(false);
            _backButton.setOnClickListener(this);
        }
    }

    /**
     * Creates a mode's stack the first time it is asked for, so callers never get null.
     */
    static ModeStack getStack(Mode mode) {

        ModeStack stack = _stacks.get(mode);
        if (stack == null) {
            stack = new ModeStack();
            _stacks.put(mode, stack);
        }
        return stack;
    }

    private ModeStack currentStack() {
        return getStack(_mode);
    }

    /**
     * Feed modes count only their own stack; otherwise the sizes of the enabled modes are added,
     * e.g. browse 2 plus search 1 gives 3 when both are supported.
     */
    private int getTotalStackSize() {
        if ((_mode == Mode.FEED1) || (_mode == Mode.FEED2)) {
            return getStack(_mode).size();
        } else {
            return (!browseSupported) ? getStack(Mode.SEARCH).size() : (!searchSupported) ? getStack(Mode.BROWSE).size() : (getStack(Mode.BROWSE).size() + getStack(Mode.SEARCH).size());
        }
    }

    @Override
    public void onPause() {
        // The listener is removed before jumpToEnd, so no onAnimationEnd arrives and _state stays
        // FADE_IN or FADE_OUT; resumeCurrentPage then finishes the swap through resumeTransition.
        if (isInTransition()) {
            cancelFade();
        }
        User.getInstance().getFavoritesList().removeListener(this);
        User.getInstance().removeStationChangedListener(this);
        super.onPause();
        if (_feedListAdapter != null)
            _feedListAdapter.pause();
        synchronized (_activeInstances) {
            _activeInstances.remove(this);
        }
    }

    private void cancelFade() {
        if (_fade != null) {
            _fade.removeOnEndListener(this);
            _fade.jumpToEnd();
            _fade = null;
        }
    }

    @Override
    public void onDestroy() {
        _scroller = null;
        _searchResults = null;
        _backButton = null;
        _searchBox = null;
        super.onDestroy();
    }

    @Override
    protected void resumeUI() {
        // Registers before resumeCurrentPage so that load results arriving from here on are posted
        // to this pane instead of only being marked loaded.
        synchronized (_activeInstances) {
            _activeInstances.add(this);
        }
        super.resumeUI();
        resumeMode();
        _currentStation = User.getInstance().getCurrentStation();
        resumeCurrentPage();
        User.getInstance().addStationChangedListener(this);
        User.getInstance().getFavoritesList().addListener(this);
    }

    private void resumeMode() {
        // Keeps an existing mode; otherwise a root feed forces its feed mode, a single supported
        // mode is used, and with both supported search wins only if its stack has a current page.
        if (_mode == null) {
            if (_rootListID != null) {
                _mode = feedMode();
            } else if (!searchSupported) {
                _mode = Mode.BROWSE;
            } else if (!browseSupported) {
                _mode = Mode.SEARCH;
            } else {
                _mode = getStack(Mode.SEARCH).reachedBottom() ? Mode.BROWSE : Mode.SEARCH;
            }
        }
    }

    private void resumeCurrentPage() {
        // IDLE only restarts the feed adapter; an interrupted fade is completed; a current page
        // re-enters LOADING; with nothing to show, the browse root or feed root is loaded.
        if (_state == State.IDLE) {
            if (_feedListAdapter != null) {
                _feedListAdapter.start();
            }
        } else if (isInTransition()) {
            resumeTransition();
        } else if (!currentStack().reachedBottom()) {
            resumeLoadingPage();
        } else if (browseSupported) {
            loadRootPage();
        }
    }

    /**
     * Null arguments are enough because onAnimationEnd looks only at _state.
     */
    private void resumeTransition() {
        onAnimationEnd(null, null);
    }

    private void resumeLoadingPage() {
        updateState(State.LOADING);
        // loaded may already be true if the result came while no pane was active, in which case
        // onLoadResults only set the flag, so the page is shown at once.
        if (currentStack().currentItem().loaded) {
            onPageLoaded();
        }
    }

    /**
     * Replaces the whole stack with a single root page, taking the feed root when set and the
     * customization's browse root otherwise, then fetches it.
     */
    private void loadRootPage() {
        if (_rootListID != null) {
            StackItem item = new StackItem(_rootListID, feedMode(), 0);
            getStack(feedMode()).resetTo(item);
        } else {
            getStack(Mode.BROWSE).resetTo(new StackItem(AppletApplication.getInstance().getAppletCustomization().browseRootID, Mode.BROWSE, 0));
        }
        fetchList();
    }

    /**
     * Fixing the mode here means resumeMode later leaves it alone.
     */
    public void setRootListID(String id) {
        _rootListID = id;
        _mode = feedMode();
    }

    private void fetchList() {
        updateState(State.LOADING);
        currentStack().currentItem().load();
    }

    private boolean isLoading() {
        return _state == State.LOADING;
    }

    private boolean isInTransition() {
        return _state == State.FADE_IN || _state == State.FADE_OUT;
    }

    /**
     * The preloader shows during LOADING and FADE_OUT, but not while loading a page that is not
     * the top of the stack; back is enabled only outside loading and fades, and only when some
     * page exists.
     */
    private void updateState(State state) {
        _state = state;
        boolean preloaderVisible = (_state == State.LOADING || _state == State.FADE_OUT);
        if (_state == State.LOADING && currentStack().currentIndex < currentStack().size()-1) {
            preloaderVisible = false;
        }
        setPreloaderVisible(preloaderVisible);
        NobexUtils.setScrollerEnabled(_scroller, !preloaderVisible);
        setBackEnabled(!isLoading() && !isInTransition() && getTotalStackSize() > 0);
    }

    private void setBackEnabled(boolean enabled) {
        if (_backButton != null) {
            _backButton.setEnabled(enabled);
        }
    }

    private void endSwap() {
        endSwap(true);
    }

    /**
     * Finishes a swap: applies a favorites refresh deferred during the transition, highlights the
     * playing station, and trims the stacks.
     */
    private void endSwap(boolean doFavorites) {
        if (doFavorites && _updateItemsWhenIdle) {
            updateFavoriteItems();
            _updateItemsWhenIdle = false;
        }
        selectCurrentStationItem(true);
        cleanStacks();
    }

    /**
     * Drops pages above the current one. When both modes are supported, being in browse discards
     * the search history, and a page marked newSearch becomes the only search page, so back from a
     * fresh search goes to browse.
     */
    private void cleanStacks() {
        currentStack().removeTail();
        if(browseSupported && searchSupported) {
            if (_mode == Mode.BROWSE) {
                getStack(Mode.SEARCH).clear();
            }
        }
        if (_mode == Mode.SEARCH && getStack(Mode.SEARCH).currentItem() != null && getStack(Mode.SEARCH).currentItem().newSearch) {
            getStack(Mode.SEARCH).removeHead();
        }
        if (_mode == feedMode())
            getStack(feedMode()).clear();
    }

    /**
     * Static and called from the GenericList callbacks. With no active pane the item is only
     * flagged loaded, and resumeLoadingPage shows it later. Otherwise the work is posted to the
     * first active pane's view so that it runs on the UI thread.
     */
    private static void onLoadResults(final StackItem item, final boolean success) {
        synchronized (_activeInstances) {
            if (_activeInstances.size() == 0) {
                item.loaded = true;
            } else {
                _activeInstances.get(0).getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            Toast.makeText(AppletApplication.getInstance()
                                    .getApplicationContext(), Localization.getString("LABEL_LISTRETRIEVINGFAILED"), Toast.LENGTH_SHORT).show();
                        }

                        handleLoadResultsInUiThread(item, success);
                    }
                });
            }
        }
    }

    /**
     * Results for a page no longer at its recorded position are dropped after being flagged
     * loaded; for example index 2 with stack size 2 is ignored.
     */
    private static void handleLoadResultsInUiThread(final StackItem item, final boolean success) {

        item.loaded = true;

        if (!(getStack(item.mode).size() >= item.index + 1 && getStack(item.mode).get(item.index) == item))
            return;

        for (SearchPane activeInstance : _activeInstances) {
            activeInstance.onPageLoaded(item, success);
        }
    }

    private void onPageLoaded() {
        onPageLoaded(currentStack().currentItem(), true);
    }

    /**
     * Ignored during a fade or when the item is not the current page; success updates the title
     * and starts the fade-out that swaps in the new rows, and failure abandons the load.
     */
    private void onPageLoaded(StackItem item, boolean success) {
        if (isInTransition() || item != currentStack().currentItem()) { return; }
        if (success) {
            initTitle();
            fade(false);
        } else {
            cancelCurrentLoad(false);
        }
    }

    /**
     * Only acts while LOADING. If the loading page is on top, the current index moves back one
     * (size 3, index 2 becomes 1); otherwise it jumps to the top. An emptied search stack falls
     * back to the top of browse. cleanStacks then drops the abandoned page, and the pane returns
     * to IDLE.
     */
    private void cancelCurrentLoad(boolean reRoot) {
        if (isLoading()) {
            if (currentStack().currentIndex == currentStack().size()-1) {
                currentStack().currentIndex--;
            } else {
                currentStack().currentIndex = currentStack().size()-1;
            }
            if (currentStack().reachedBottom() && _mode == Mode.SEARCH && browseSupported) {
                _mode = Mode.BROWSE;
                currentStack().currentIndex = currentStack().size()-1;
            }
            if (reRoot && _mode == Mode.BROWSE && currentStack().reachedBottom()) {
                loadRootPage();
            } else {
                cleanStacks();
                selectItem(null);
                if (_updateItemsWhenIdle) {
                    updateFavoriteItems();
                    selectCurrentStationItem(false);
                }
                updateState(State.IDLE);
            }
        }
    }

    /**
     * The state is set before the animation starts, so the preloader and back button already
     * reflect the transition.
     */
    private void fade(boolean fadeIn) {
        updateState(fadeIn ? State.FADE_IN : State.FADE_OUT);
        _fade = new FadeAnimation(_searchResults, fadeIn);
        _fade.addOnEndListener(this);
        _fade.start(FADE_DURATION);
    }

    /**
     * At the end of the fade-out the rows are rebuilt while invisible and the fade-in begins; at
     * the end of the fade-in the pane becomes IDLE.
     */
    @Override
    public void onAnimationEnd(View view, ViewAnimation animation) {
        if (_state == State.FADE_OUT) {
            showLoadResults();
            fade(true);
        } else {
            updateState(State.IDLE);
        }
    }

    /**
     * Feed pages go into a separate ListView through an adapter, which is reused when it already
     * holds this page's list. Other pages get one row view per item in the LinearLayout, plus a
     * no-results row when there are none. A spacer is always added last.
     */
    private void showLoadResults() {
        _searchResults.removeAllViews();
        StackItem item = currentStack().currentItem();
        GenericListItem[] items = item.list.getItems();
        if (items == null) {
            items = new GenericListItem[0];
        }

        if (items.length > 0 && items[0] instanceof FeedItem) {
            if ((_feedListAdapter != null) && (_feedListAdapter.getGenericList() == item.getList())) {
                Logger.logD("showLoadResults: Adapter already hold the right list, let him refresh");
                _feedListAdapter.notifyDataSetChanged();
            } else {
                Logger.logD("showLoadResults: Creating new list adapter");
                if (_feedListAdapter != null) {
                    _feedListAdapter.pause();
                }
                _feedItemsListView.setVisibility(View.VISIBLE);
                _feedListAdapter = new FeedListAdapter(item.getList(), getView().getContext());
                _feedItemsListView.setAdapter(_feedListAdapter);
                _feedListAdapter.start();
            }
        } else {
            if (_feedListAdapter != null) {
                _feedListAdapter.pause();
                _feedListAdapter = null;
            }
            _feedItemsListView.setVisibility(View.GONE);
            _feedItemsListView.setAdapter(null);

            // Each row's child index equals its item index, which selectItem and recallPageState
            // rely on when calling getChildAt.
            for (int i=0; i<items.length; ++i) {
                addSearchResult(items[i], i);
            }
            if (_searchResults.getChildCount() == 0) {
                addNoResultsItem();
            }
        }

        addEmptyItem();
        recallPageState(item);
        endSwap();
    }

    private void addSearchResult(GenericListItem item, int index) {
        SearchResult result;

        // Any item that is neither a Station nor a FeedItem is treated as a nested GenericList and
        // shown as a submenu row.
        if (item instanceof Station) {
            result = new SearchStationItem(getView().getContext(), (Station) item, index, this);
        } else if (item instanceof FeedItem) {
            result = new SearchFeedItem(getView().getContext(), (FeedItem) item, index, this);
        } else {
            result = new SearchSubMenuItem(getView().getContext(), (GenericList) item, index, this);
        }
        _searchResults.addView(result);
        result.setHeight();
    }

    private void addNoResultsItem() {
        _searchResults.addView(new SearchNoResultsItem(getView().getContext()));
    }

    /**
     * A weight-1 spacer that takes up the remaining height below the last row.
     */
    private void addEmptyItem() {
        View emptyItem = new View(getView().getContext());
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        para.weight = 1.0f;
        emptyItem.setLayoutParams(para);
        _searchResults.addView(emptyItem);
    }

    /**
     * Restores the scroll offset and selection saved on the page when the user last left it.
     */
    private void recallPageState(StackItem item) {
        _scroller.scrollTo(0, item.scrollPosition);
        selectItem(item.selectedIndex == null ? null : (SearchResult) _searchResults.getChildAt(item.selectedIndex));
    }

    /**
     * Unmarks the previously selected row and stores the new selection on the current page, so the
     * selection returns when the user navigates back to it; null clears it.
     */
    public void selectItem(SearchResult item) {
        if (currentStack().reachedBottom()) { return; }
        StackItem currentItem = currentStack().currentItem();
        // When switching between two rows the page's stored index names the old row; in the other
        // cases the last marked index is used.
        if (currentItem != null && item != null && currentItem.selectedIndex != null && item.index != currentItem.selectedIndex) {
            View child = _searchResults.getChildAt(currentItem.selectedIndex);
            if (child != null) {
                child.setSelected(false);
            }
        } else {
            // otherwise deselect the previously selected child
            if (_previousSelectedIndex >=0 ) {
                View child = _searchResults.getChildAt(_previousSelectedIndex);
                if (child != null) {
                    child.setSelected(false);
                }
            }
        }
        if (item != null) {
            currentItem.selectedIndex = item.index;
            _searchResults.getChildAt(currentItem.selectedIndex).setSelected(true);
            _previousSelectedIndex = item.index;
        } else
            currentItem.selectedIndex = null;

    }

    private void clearSelection() {
        selectItem(null);
    }

    /**
     * Only acts when IDLE. It saves the scroll offset of the page being left, pushes the submenu
     * as a new page and starts loading it.
     */
    @Override
    public void onSearchSubMenuSelect(SearchSubMenuItem item) {
        if (_state != State.IDLE || currentStack().reachedBottom()) { return; }
        Analytics.INSTANCE.reportGenericList(item.list.getText(), item.list.getID());
        selectItem(item);
        currentStack().currentItem().scrollPosition = _scroller.getScrollY();
        // The size before push becomes the new page's position; for example size 2 gives index 2,
        // which is where push puts it.
        currentStack().push(new StackItem(item.list.getID(), _mode, currentStack().size()));
        fetchList();
    }

    /**
     * Row actions are ignored unless IDLE, so taps during loading or a fade do nothing.
     */
    @Override
    public void onSearchResultPlay(SearchStationItem item) {
        if (_state != State.IDLE) { return; }
        Analytics.INSTANCE.report("StationFromList", item.station.getFormattedLongName());
        StreamingService.getInstance().play(item.station);
    }

    @Override
    public void onSearchResultToggleFavorite(SearchStationItem item) {
        if (_state != State.IDLE) { return; }
        if (User.getInstance().getFavoritesList().isFavorite(item.station)) {
            User.getInstance().getFavoritesList().removeStation(item.station);
        } else {
            User.getInstance().getFavoritesList().addStation(item.station);
        }
    }

    /**
     * Returns false only when nothing was done, so the caller can handle back itself. Loading is
     * cancelled, and a fade in progress swallows the press. Otherwise the current index steps down
     * (the page left behind is popped by cleanStacks after the swap), search falls back to browse,
     * or on tablets the pane is hidden.
     */
    private boolean goBack(boolean allowHide) {
        boolean handled = true;
        if (isLoading()) {
            cancelCurrentLoad(false);
        } else if (!isInTransition()) {
            if (currentStack().size() > 1) {
                currentStack().currentIndex--;
                // The previous page is already loaded, so this goes straight to the fade swap
                // without a fetch.
                onPageLoaded();
            } else if (browseSupported && searchSupported && _mode == Mode.SEARCH) {
                _mode = Mode.BROWSE;
                onPageLoaded();
            } else if (allowHide && NobexUtils.isTabletVersion()) {
                requestToHidePane();
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Jumps to page 0 of the browse or feed stack, loading the root if the stack is empty; the
     * pages above are trimmed by cleanStacks when the swap ends.
     */
    private boolean goHome() {
        if (!browseSupported) { return false; }
        if (isLoading()) {
            cancelCurrentLoad(false);
        }
        if (_mode == Mode.BROWSE && currentStack().size() == 1) { return true; }
        _mode = (_rootListID != null) ? feedMode() : Mode.BROWSE;
        if (currentStack().size() == 0) {
            loadRootPage();
        } else {
            currentStack().currentIndex = 0;
            onPageLoaded();
        }
        return true;
    }

    /**
     * Favorites callbacks are moved onto the UI thread; without an activity the refresh is
     * skipped.
     */
    private void onFavoritesChange() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    updateFavoriteItems();
                }
            });
        }
    }

    @Override
    public void onStationChanged(final Station station) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    _currentStation = station;
                    selectCurrentStationItem(true);
                }
            });
        }
    }

    /**
     * Outside IDLE this only sets a flag; endSwap or cancelCurrentLoad applies the refresh once
     * the rows are stable.
     */
    private void updateFavoriteItems() {
        if (_state != State.IDLE) {
            _updateItemsWhenIdle = true;
            return;
        } else {
            _updateItemsWhenIdle = false;
        }
        if (_searchResults != null) {
            for (int i = 0; i < _searchResults.getChildCount(); i++) {
                if (_searchResults.getChildAt(i) instanceof SearchResult)
                    ((SearchResult) _searchResults.getChildAt(i)).updateItem();
            }
        }
    }

    /**
     * With allowUnselect false, an existing selection is kept and nothing is cleared when no
     * station is playing. Rows that are not station items fail the cast and are skipped by the
     * empty catch. If several rows match, the last one stays selected.
     */
    private void selectCurrentStationItem(boolean allowUnselect) {
        if (_currentStation == null && !allowUnselect) { return; }
        StackItem item = currentStack().currentItem();
        if (item != null && (allowUnselect || item.selectedIndex == null)) {
            if (_currentStation == null) {
                clearSelection();
            } else {
                for (int i = 0; i < _searchResults.getChildCount(); i++) {
                    try {
                        SearchStationItem result = (SearchStationItem) _searchResults.getChildAt(i);
                        if (result.station.getID().equals(_currentStation.getID())) {
                            selectItem(result);
                        }
                    } catch (Exception err) {}
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return goBack(true);
    }

    /**
     * Compares the root list id with the user's second generic list; any other case, including
     * fewer than two lists, gives FEED1.
     */
    private Mode feedMode() {
        GenericList gl[] = User.getInstance().getGenericLists();
        Mode mode = Mode.FEED1;
        if ((gl != null) && (gl.length > 1) && (gl[1].getID().equals(_rootListID))) {
            mode = Mode.FEED2;
        }
        return mode;
    }

    /**
     * An empty phrase is ignored. Each '$' is doubled because '$' delimits the id; for example
     * "a$b" gives "$FreeTextSearch$Text=a$$b$". The new page is marked newSearch, so cleanStacks
     * drops older search pages once it is shown.
     */
    public void onSearchPhraseChange() {
        String phrase = _searchBox.getPhrase();
        if (phrase.length() == 0) { return; }
        cancelCurrentLoad(false);
        clearSelection();
        String id = "$FreeTextSearch$Text=" + phrase.replaceAll("\\$", "\\$\\$") + "$";
        StackItem item = new StackItem(id, Mode.SEARCH, getStack(Mode.SEARCH).size());
        item.newSearch = true;
        _mode = Mode.SEARCH;
        currentStack().push(item);
        fetchList();
    }

    public void onSearchButtonPressed() {
        requestToShowPane();
    }

    /**
     * Loads the root page on opening only when idle, not in search mode, and nothing is current in
     * the stack.
     */
    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();
        if (_state != State.IDLE || _mode == Mode.SEARCH || _backButton == null) { return; }
        if (currentStack().reachedBottom()) {
            loadRootPage();
        }
    }

    @Override
    public void onFavoritesListSet() {
        onFavoritesChange();
    }

    @Override
    public void onFavoritesListStationAdded(Station station) {
        onFavoritesChange();
    }

    @Override
    public void onFavoritesListStationRemoved(Station station) {
        onFavoritesChange();
    }

    /**
     * Home navigation applies only when browsing is supported and the pane is visible.
     */
    @Override
    public void onNavRequest() {
        if (browseSupported && isPaneShown()) {
            goHome();
        }

        super.onNavRequest();
    }

    @Override
    public void onItemSelected(SearchFeedItem searchFeedItem) {
    }

    /**
     * The on-screen back button passes false, so unlike the system back key it never hides the
     * pane.
     */
    @Override
    public void onClick(View v) {
        goBack(false);
    }

    @Override
    int getLayoutResource() {
        return R.layout.search;
    }
}
