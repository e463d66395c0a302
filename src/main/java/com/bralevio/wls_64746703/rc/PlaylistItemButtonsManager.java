/*
 * Maps an item's do-it actions onto a fixed set of image buttons inside a container. Each setItem
 * builds fresh DoIt wrappers for every button id; each wrapper hides its button and takes over its
 * click listener. It then enables the button that each action maps to. A button ends up shown only
 * if an action of a supported kind was assigned to it.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.PlaylistItemDoIt;
import com.bralevio.rc.core.data.PlaylistItemGetIt;
import com.bralevio.rc.core.data.PlaylistItemWebIt;

import java.util.HashMap;
import java.util.Map;

public class PlaylistItemButtonsManager {

	private ViewGroup _container;

	private static final int[] BUTTON_RESOURCES = {
			R.id.playlist_item_button_get_it, R.id.playlist_item_button_fb,
			R.id.playlist_item_button_twitter,
			R.id.playlist_item_button_video, R.id.playlist_item_button_info };

	/**
	 * Click handler for one button. It holds a get-it action, a web link or both; if both are set,
	 * the get-it action wins on click.
	 */
	private class DoIt implements View.OnClickListener {

		public ImageButton button;

		public PlaylistItemGetIt getIt;

		public String url;

		public DoIt(int resId) {
			button = (ImageButton) _container.findViewById(resId);
			if (button != null) {
				button.setOnClickListener(this);
				disableDoIt();
			}

		}

		public void disableDoIt() {
			button.setVisibility(View.GONE);
		}

		/**
		 * Unsupported action kinds hide the button. A later link on the same button replaces the
		 * earlier url.
		 */
		public void enableDoIt(PlaylistItemDoIt item) {
			if (button == null)
				return;
			if (item instanceof PlaylistItemGetIt) {
				getIt = (PlaylistItemGetIt) item;
			} else if (item instanceof PlaylistItemWebIt) {
				url = ((PlaylistItemWebIt) item)._url;
			} else {
				button.setVisibility(View.GONE);
				return;
			}

			button.setVisibility(View.VISIBLE);
		}

		@Override
		public void onClick(View v) {

			if (getIt != null)
				getIt.onInvokeAction();
			else if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// The link opens through the fragment with a view intent, so the system picks the
				// handler.
				fragment.startActivity(intent);
			}
		}

		public boolean isActive() {
			return button != null && (getIt != null || url != null);
		}

	}

	private Map<Integer, DoIt> _doIts = new HashMap<Integer, DoIt>();

	private PlaylistItem _item;

	public Fragment fragment;

	public PlaylistItemButtonsManager(ViewGroup container, Fragment fragment) {
		_container = container;
		this.fragment = fragment;
	}

	public boolean setItem(PlaylistItem item) {
		_item = item;
		return updateButtons();
	}

	private boolean updateButtons() {
		_doIts = new HashMap<Integer, DoIt>();

		for (int r : BUTTON_RESOURCES)
			_doIts.put(r, new DoIt(r));

		if (_item != null) {
			for (PlaylistItemDoIt item : _item.getDoIts()) {
				int resId = getButtonResourceId(item);

				// Actions with no matching button get id 0 and are skipped.
				if (resId != 0)
					_doIts.get(resId).enableDoIt(item);
			}

			return isActive();
		}
		return false;
	}

	public boolean isActive() {
		for (int r : BUTTON_RESOURCES)
			if (_doIts.get(r).isActive())
				return true;

		return false;
	}

	/**
	 * LASTFM and OTHER links share the info button, so if an item has both, the later one decides
	 * the url. Kinds not handled here return 0.
	 */
	private int getButtonResourceId(PlaylistItemDoIt doIt) {

		int resId = 0;

		if (doIt instanceof PlaylistItemGetIt) {
			resId = R.id.playlist_item_button_get_it;
		} else if (doIt instanceof PlaylistItemWebIt) {

			PlaylistItemWebIt wit = (PlaylistItemWebIt) doIt;

			switch (wit._linkType) {
			case LASTFM:
				resId = R.id.playlist_item_button_info;
				break;
			case TWITTER:
				resId = R.id.playlist_item_button_twitter;
				break;
			case FACEBOOK:
				resId = R.id.playlist_item_button_fb;
				break;
			case YOUTUBE:
				resId = R.id.playlist_item_button_video;
				break;
			case OTHER:
				resId = R.id.playlist_item_button_info;
				break;
			}
		}

		return resId;
	}

}
