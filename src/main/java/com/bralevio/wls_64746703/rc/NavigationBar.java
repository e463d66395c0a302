/*
 * Fragment for the navigation bar that tracks which option is selected and which are enabled.
 * onCreateView labels or hides the browse and my-stations entries according to the applet
 * customization, then shows up to two generic-list buttons. On the first onResume it binds each
 * option's button and text view into a NavOptionInfo, reapplies the stored selection and sets the
 * generic-list icons. A click calls the option's own listener and then generalListener with that
 * option. A selection made before the views exist is stored and shown once they are bound.
 */
package com.bralevio.wls_64746703.rc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Analytics;
import com.bralevio.rc.core.global.User;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;

import java.util.HashMap;
import java.util.Map;

public class NavigationBar extends Fragment {
	public enum NavOption {
		BROWSE,
		NOW_PLAYING,
		OPTIONS,
		SEARCH,
		MY_STATIONS,
		GENERIC_LIST1,
		GENERIC_LIST2
	}

	public static interface GeneralListener {
		public void onNavRequest(NavOption option);
	}

	public static interface OptionListener {
		public void onNavRequest();
	}

	/**
	 * ARGB colors for the option labels.
	 */
	public static final int TEXT_COLOR_DISABLED = 0xFF444444;
	public static final int TEXT_COLOR_SELECTED = 0xFFFFFFFF;
	public static final int TEXT_COLOR_NOT_SELECTED = 0xFF666666;

	/**
	 * SEARCH and MY_STATIONS are not listed, so setEnabled leaves them unchanged.
	 */
	public static final NavOption[] ALL_OPTIONS = {NavOption.BROWSE,
		NavOption.NOW_PLAYING,
		NavOption.OPTIONS,
		NavOption.GENERIC_LIST1,
		NavOption.GENERIC_LIST2};

	public GeneralListener generalListener;

	private NavOption _selected;
	private Map<NavOption, NavOptionInfo> _options = new HashMap<NavOption, NavigationBar.NavOptionInfo>();

	/**
	 * Combined with each option's own enabled flag. Both must be true for a button to be enabled
	 * and its label not greyed.
	 */
	private boolean _allEnabled = true;
	private boolean _initialized = false;

	/**
	 * The entry is created on demand, so a listener can be attached before onResume binds the
	 * views.
	 */
	public void setListener(NavOption item, OptionListener listener) {
		NavOptionInfo info = getOptionInfo(item);
		info.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.navigation_bar, container, false);

		TextView textBrowse = (TextView) view.findViewById(R.id.nav_text_browse);

		if (AppletApplication.getInstance().getAppletCustomization().showHomeScreen) {
			if (textBrowse != null) {
				String title = AppletApplication.getInstance().getAppletCustomization().getBrowseTitle();
				// A fixed placeholder label is used when the customization gives no browse title.
				textBrowse.setText(title != null ? title : "::LABEL_BROWSE");
			}

			TextView textMyStations = (TextView) view.findViewById(R.id.nav_text_my_stations);
			if (textMyStations != null) {
				textMyStations.setText(AppletApplication.getInstance().getAppletCustomization().myStationsTitle);
			}
		}
		else {
			// With the home screen off, the browse entry is always hidden.
			view.findViewById(R.id.nav_browse_layout).setVisibility(View.GONE);
			// Whether the layout has nav_text_browse decides the next step. If it does, the
			// my-stations entry is hidden too. If it does not, the whole bar is hidden unless the
			// current station's getShowItems() is 1.
			if (textBrowse != null) {
				view.findViewById(R.id.nav_my_stations_layout).setVisibility(View.GONE);
			}
			else {
				if (!AppletApplication.getInstance().getAppletCustomization().showHomeScreen && User.getInstance().getCurrentStation().getShowItems() != 1) {
					// hide the whole bar unless the current station shows items
					view.setVisibility(View.GONE);
				}
			}

		}

		// Runs after the visibility changes above, because it counts which main entries are still
		// visible.
		setupGenericListViews(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Binding needs getView(), so it happens here, and the flag limits it to the first resume.
		if (!_initialized) {
			getOptionInfo(NavOption.BROWSE).init(R.id.nav_browse, R.id.nav_text_browse);
			getOptionInfo(NavOption.NOW_PLAYING).init(R.id.nav_playlist, R.id.nav_text_playlist);
			getOptionInfo(NavOption.MY_STATIONS).init(R.id.nav_my_stations, R.id.nav_text_my_stations);
			getOptionInfo(NavOption.OPTIONS).init(R.id.nav_options, R.id.nav_text_options);
			getOptionInfo(NavOption.GENERIC_LIST1).init(R.id.nav_generic_list1, R.id.nav_text_generic_list1);
			getOptionInfo(NavOption.GENERIC_LIST2).init(R.id.nav_generic_list2, R.id.nav_text_generic_list2);

			// On first resume _selected may still be null, in which case select works on throwaway
			// entries and changes nothing on screen.
			select(_selected);

			GenericList[] genericLists = User.getInstance().getGenericLists();
			if (genericLists != null) {
				if (genericLists.length > 0)
				{
					// Looks up a drawable by the list's icon name. A result of 0 means no match,
					// and the layout's icon is kept.
					int resID = getResources().getIdentifier(genericLists[0].getIconName(), "drawable", AppletApplication.getInstance().getPackageName());
					if (resID != 0) {
						getOptionInfo(NavOption.GENERIC_LIST1).button.setImageResource(resID);
					}
					if (genericLists.length > 1)
					{
						resID = getResources().getIdentifier(genericLists[1].getIconName(), "drawable", AppletApplication.getInstance().getPackageName());
						if (resID != 0) {
							getOptionInfo(NavOption.GENERIC_LIST2).button.setImageResource(resID);
						}
					}
				}
			}

			_initialized = true;
		}
	}

	private NavOptionInfo getSelectedOptionInfo() {
		return getOptionInfo(_selected);
	}

	/**
	 * Null gets a fresh, unmapped entry, so select can deselect or select "nothing" without
	 * touching the map. Other options get one entry each, created on first use and reused.
	 */
	private NavOptionInfo getOptionInfo(NavOption item) {
		NavOptionInfo info;

		if (item == null) {
			info = new NavOptionInfo(null);
		} else {
			info = _options.get(item);

			if (info == null) {
				info = new NavOptionInfo(item);
				_options.put(item, info);
			}
		}

		return info;
	}

	public void select(NavOption item) {
		// The previous entry is deselected before _selected changes. Otherwise it would stay
		// highlighted.
		getSelectedOptionInfo().setSelected(false);

		_selected = item;

		getSelectedOptionInfo().setSelected(true);

		// Settings selection is reported to analytics only on the tablet version.
		if (_selected == NavigationBar.NavOption.OPTIONS && NobexUtils.isTabletVersion()) {
			Analytics.INSTANCE.report("Settings");
		}
	}

	public void setEnabled(boolean enabled) {
		for (NavOption item : ALL_OPTIONS) {
			getOptionInfo(item).setEnabled(enabled);
		}
	}

	public boolean isEnabled(NavOption item) {
		return getOptionInfo(item).enabled;
	}


	private class NavOptionInfo implements View.OnClickListener {
		NavOption option;
		ImageButton button;
		TextView text;
		boolean selected;
		boolean enabled;
		OptionListener listener;

		public NavOptionInfo(NavOption option) {
			this.option = option;
		}

		public void init(int buttonId, int textId) {
			enabled = true;

			// Searches the outer fragment's view, which exists only after onCreateView.
			button = (ImageButton) getView().findViewById(buttonId);
			text = (TextView) getView().findViewById(textId);

			if (button != null) {
				button.setOnClickListener(this);
			}
			if (text != null) {
				text.setTextColor(TEXT_COLOR_NOT_SELECTED);
			}

			updateButton();
			updateTextColor();
		}

		public void setSelected(boolean selected) {
			this.selected = selected;

			updateButton();
			updateTextColor();
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;

			updateButton();
			updateTextColor();
		}

		private void updateButton() {
			if (button != null) {
				button.setSelected(selected);
				button.setEnabled(enabled && _allEnabled);
			}
		}

		private void updateTextColor() {
			if (text != null) {
				// A disabled option gets the disabled color even when it is selected.
				if (!enabled || !_allEnabled) {
					text.setTextColor(TEXT_COLOR_DISABLED);
				}
				else {
					text.setTextColor(selected ? TEXT_COLOR_SELECTED
							: TEXT_COLOR_NOT_SELECTED);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// The option's own listener runs before the general one, and both may fire for one
			// click.
			if (listener != null) {
				listener.onNavRequest();
			}

			if (generalListener != null) {
				generalListener.onNavRequest(option);
			}
		}
	}

	/**
	 * The tablet shows one slot per generic list. The phone has 4 slots, minus 2 fixed entries and
	 * one for each visible my-stations or browse entry. For example, with both visible, 4 - 4 = 0
	 * and no generic button shows. With browse hidden, 1 slot remains.
	 */
	private void setupGenericListViews(View view) {
		int numberOfVisibleButtons = 0;
		GenericList[] genericLists = User.getInstance().getGenericLists();

		if (NobexUtils.isTabletVersion()) {
			numberOfVisibleButtons = genericLists == null ? 0 : genericLists.length;
		} else {
			int mainItemsCount = 2;

			View myStationsButton = view.findViewById(R.id.nav_my_stations_layout);
			if (myStationsButton != null && myStationsButton.getVisibility() == View.VISIBLE) {
				mainItemsCount += 1;
			}

			View browseButton = view.findViewById(R.id.nav_browse_layout);
			if (browseButton != null  && browseButton.getVisibility() == View.VISIBLE) {
				mainItemsCount += 1;
			}

			numberOfVisibleButtons = 4 - mainItemsCount;
		}

		View genericList1 = view.findViewById(R.id.nav_generic_list1_layout);
		View genericList2 = view.findViewById(R.id.nav_generic_list2_layout);
		// Both buttons start hidden and are shown only when a list exists and a slot is free. The
		// layout must contain both views, because they are used without a null check.
		genericList1.setVisibility(View.GONE);
		genericList2.setVisibility(View.GONE);

		if (genericLists != null && genericLists.length > 0 && numberOfVisibleButtons > 0) {
			genericList1.setVisibility(View.VISIBLE);
			GenericList gl = genericLists[0];
			TextView genericListText1 = (TextView) view.findViewById(R.id.nav_text_generic_list1);
			if (genericListText1 != null) {
				genericListText1.setText(gl.getText());
			}

			if (genericLists.length > 1 && numberOfVisibleButtons > 1) {
				genericList2.setVisibility(View.VISIBLE);
				gl = genericLists[1];
				TextView genericListText2 = (TextView) view.findViewById(R.id.nav_text_generic_list2);
				if (genericListText2 != null) {
					genericListText2.setText(gl.getText());
				}
			}
		}
	}
}
