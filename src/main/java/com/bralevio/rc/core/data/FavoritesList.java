/*
 * Keeps the user's favorite stations on top of UserStationList, storing their IDs through User's
 * favorite station IDs. Persisted station item images are kept in step with membership through
 * DatabaseHandler's images handler. When no favorites are stored yet, it seeds them once from the
 * server's featured generic list, or from the default station when there is no home screen, and
 * caches those stations. It acts as its own UserStationList listener and forwards adds, removes
 * and whole-list replacement to its FavoritesListListeners.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetGenericListServerRequest;
import com.bralevio.rc.core.server.SynchronousServerRequestWrapper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesList extends UserStationList implements UserStationList.UserStationListListener {

    /**
     * ID of the generic list requested to seed an empty favorites list.
     */
    private static final String GENERIC_LIST_ID_FEATURED = "$Featured$";

    public interface FavoritesListListener {
        void onFavoritesListSet();
        void onFavoritesListStationAdded(Station station);
        void onFavoritesListStationRemoved(Station station);
    }

    private List<FavoritesListListener> listeners = new ArrayList<FavoritesListListener>();

    public FavoritesList() {
    	super(Localization.getString("LABEL_FAVORITES"), Integer.MAX_VALUE, false);

        // Registering itself lets the add and remove callbacks below be forwarded to
        // FavoritesListListeners.
        setUserStationListListener(this);

        // Make sure all User.getFavoriteStationIDs() items are persisted
        DatabaseHandler.getImagesHandler().fixStationItemImagesPersistence(getUserStationIDs());
    }

    public void addListener(FavoritesListListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FavoritesListListener listener) {
        listeners.remove(listener);
    }

    /**
     * Never returns null. The first call with no stored favorites fetches the seed list and stores
     * it, and a failed fetch stores an empty array instead.
     */
    protected String[] getUserStationIDs() {
    	String[] res = User.getInstance().getFavoriteStationIDs();
        if (res == null) {
	    	res = getFeaturedList();
            if (res == null) {
                res = new String[0];
            }
	        User.getInstance().setFavoriteStationIDs(res);
	    }
        return res;
    }

    // Builds the initial favourites list from the featured generic list,
    // or from the default station when there is no home screen
    private String[] getFeaturedList() {

        GenericListItem[] items;
        if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen) {//use getGenericList in case there is Home screen
            GetGenericListServerRequest request = new GetGenericListServerRequest(GENERIC_LIST_ID_FEATURED);
            // The call is synchronous and blocks the calling thread; a null result means the fetch
            // failed and makes the method return null.
            SynchronousServerRequestWrapper ssrw = new SynchronousServerRequestWrapper(request, true);
            if (ssrw.call() == null) {
                return null;
            }
            items = request.getItems();
        }
        else {//No Home screen - from defaultStation
            items = new Station[]{AppletApplication.getInstance().getAppletCustomization().defaultStation};
            // Throws rather than seeding when no default station is configured.
            if (items[0] == null) {
                throw new RuntimeException("No default station when !showHomeScreen.");
            }

        }

        String[] res = new String[items.length];
        int i = 0;
        // Seeded stations go into the shared cache and are saved once after the loop. Each item is
        // cast to Station, so the featured list must hold only stations.
        CachedStations cachedStations = DatabaseHandler.getInstance().getCachedStations();
        for (GenericListItem item : items) {
            Station s = (Station) item;
            res[i++] = s.getID();

            // Add to cached stations while we're at it
            cachedStations.putStation(s);
        }
        // Save to persist locally
        cachedStations.save();
        return res;
    }

    protected void setUserStationIDs(String[] stationIDs) {
        User.getInstance().setFavoriteStationIDs(stationIDs);
    }

    public void setList(List<Station> newList) {
        // Old items are captured before super.setList replaces them, for the comparison below.
        GenericListItem[] oldList = getItems();
    	super.setList(newList);

        // Delete favorites that aren't in the new list
        for (GenericListItem item : oldList) {
            Station oldS = (Station)item;
            // For example, old {A,B} and new {B,C}: A's image is deleted, and B and C are then
            // persisted.
            if (!newList.contains(oldS)) {
                DatabaseHandler.getImagesHandler().deleteStationItemImageFromPersistence(oldS.getID());
            }
        }

        // Make sure every item in the new list is persisted
        for (Station s : newList) {
            DatabaseHandler.getImagesHandler().persistStationItemImage(s.getID());
        }

        // Listeners are told only after the image persistence matches the new list.
        for (FavoritesListListener l : listeners) {
            l.onFavoritesListSet();
        }
    }

    @Override
    public void addStation(Station station) {
        // The superclass updates the list first, then the station's image is persisted.
        super.addStation(station);
        DatabaseHandler.getImagesHandler().persistStationItemImage(station.getID());
    }

    @Override
    public void removeStation(Station station) {
        super.removeStation(station);
        DatabaseHandler.getImagesHandler().deleteStationItemImageFromPersistence(station.getID());
    }

    public boolean isFavorite(Station s) {
    	return _stations.contains(s);
    }
    
    /**
     * Forwards only the added station to FavoritesListListeners; removed is not passed on.
     */
    public void onUserStationAdded(Station added, Station removed) {
        for (FavoritesListListener l : listeners) {
            l.onFavoritesListStationAdded(added);
        }
    }
    
    public void onUserStationRemoved(Station station) {
        for (FavoritesListListener l : listeners) {
            l.onFavoritesListStationRemoved(station);
        }    
    }

}
