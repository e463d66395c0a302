/*
 * Search-result row for a station. The constructor fills three text views, sets up the favourite
 * button and makes a row click play the station. Both actions only call back to the listener,
 * which does the real work. updateItem refreshes the alternating background and the favourite icon
 * from the user's current favourites list.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.User;

/**
 * A station item in the search results.
 */
public class SearchStationItem extends SearchResult {

	public static interface Listener {
		void onSearchResultPlay(SearchStationItem item);
		
		void onSearchResultToggleFavorite(SearchStationItem item);
	}
	
	public Station station;
	
	private Listener _listener;
	private ImageButton _favButton;
	
	public SearchStationItem(Context context, Station station, int index, Listener listener) {
		super(context, station, index);
		
		// The station is stored before the init calls because initTexts and updateItem read it;
		// the super constructor cannot set this subclass field.
		this.station = station;
		_listener = listener;

		initTexts();
		initButton();
		initClickEvent();
	}

	private void initTexts() {
		TextView main = (TextView) findViewById(R.id.main_text);
		TextView detail = (TextView) findViewById(R.id.frequency);
		TextView description = (TextView) findViewById(R.id.description);
		
		main.setText(station.getFormattedLongName());
		// When the customization hides frequencies, an empty string is passed, so setText hides
		// the frequency view instead of showing it blank.
		String shortDetails = AppletApplication.getInstance().getAppletCustomization().hideStationFrequencies ? "" : station.getFrequency();
		setText(detail, shortDetails);
		setText(description, station.getShortDetails());
	}
	
	private void setText(TextView view, String value) {
		// A null or empty value collapses the view with GONE so it takes no space. Nothing here
		// makes it visible again.
		if (!TextUtils.isEmpty(value)) {
			view.setText(value);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	private void initButton() {
		_favButton = (ImageButton) findViewById(R.id.button);
		
		if (AppletApplication.getInstance().getAppletCustomization().isFavoritesEnabled()) {
			// Sets the initial favourite icon, which the super constructor could not do because
			// the button did not exist yet.
			updateItem();
			_favButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (_listener != null) {
						_listener.onSearchResultToggleFavorite(SearchStationItem.this);
					}
				}
			});
		} else {
			_favButton.setVisibility(View.GONE);
			// Nulling the field is what makes updateItem skip the icon when favorites are
			// disabled.
			_favButton = null;
		}
	}
	
	private void initClickEvent() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_listener != null) {
					_listener.onSearchResultPlay(SearchStationItem.this);
				}
			}
		});
	}
	
	/**
	 * Favourite status is re-read on every call, so calling this after a toggle brings the icon up
	 * to date.
	 */
	public void updateItem() {
		super.updateItem();

		// The favorites button is dropped when favorites are disabled
		if (_favButton != null) {
			_favButton.setImageResource(User.getInstance().getFavoritesList().isFavorite(station) ?
					R.drawable.search_item_button_fav_remove : R.drawable.search_item_button_fav_add);
		}
	}
	
	protected int getLayoutId() {
		return R.layout.search_item_station;
	}
}
