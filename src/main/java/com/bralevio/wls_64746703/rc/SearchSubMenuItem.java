/*
 * Search-result row for a sub-list. It shows the list's formatted long name and forwards a tap on
 * either the row or its button to the listener as one select event. The row's selected state is
 * mirrored onto the button.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.global.Logger;

public class SearchSubMenuItem extends SearchResult {

	public static interface Listener {
		void onSearchSubMenuSelect(SearchSubMenuItem item);
	}
 
	public GenericList list;
	
	private Listener _listener;
	private ImageButton _button;

	public SearchSubMenuItem(Context context, GenericList list, int index, Listener listener) {
		super(context, list, index);
		
		this.list = list;
		_listener = listener;
		
		initText();
		initClickEvent();
	}
	
	private void initText() {
		TextView text = (TextView) findViewById(R.id.text);
		// A null list shows empty text.
		text.setText(list != null ? list.getFormattedLongName() : "");
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Relies on _button, which initClickEvent assigns from the constructor.
		_button.setSelected(selected);
	}
	
	private void initClickEvent() {
		_button = (ImageButton) findViewById(R.id.button);

		// The same listener goes on both the button and the row, so either tap gives an identical
		// callback.
		OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (_listener != null) {
					Logger.logD("before onclick");
					_listener.onSearchSubMenuSelect(SearchSubMenuItem.this);
					Logger.logD("after onclick");
				}
			}
		};
		_button.setOnClickListener(listener);
		setOnClickListener(listener);
	}
	
	protected int getLayoutId() {
		return R.layout.search_item_submenu;
	}
}
