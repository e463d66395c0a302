/*
 * Abstract row view for search results. The constructor inflates the subclass's layout into this
 * view and then sets the background. The background is the selected colour when selected, and
 * otherwise alternates by index parity. getLayoutId runs from this constructor before subclass
 * fields are assigned, so it must return a constant.
 */
package com.bralevio.wls_64746703.rc;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.wls_64746703.rc.utils.NobexUtils;

public abstract class SearchResult extends RelativeLayout {
	public GenericListItem item; // Station or GenericList
	public int index;

	abstract protected int getLayoutId();
	
	public SearchResult(Context context, GenericListItem item, int index) {
		super(context);
		
		this.item = item;
		this.index = index;
		
		// Inflating with this view as root attaches the layout's children directly, so subclasses
		// can find them with findViewById right after super returns.
		LayoutInflater.from(context).inflate(getLayoutId(), this);
		updateBackground();
	}
	
	public void setSelected(boolean selected) {
		// Acting only on a real change avoids resetting the same background on repeated calls.
		if (selected != isSelected()) {
			super.setSelected(selected);
			updateBackground();
		}
	}
	
	public void setHeight() {
		int heightDp = NobexUtils.getResInteger(R.integer.search_item_height);
		// These are LinearLayout parameters, so they suit a LinearLayout parent; the dp value is
		// converted to pixels first.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)NobexUtils.dpToPx(heightDp)));
	}
	
	private void updateBackground() {
		if (isSelected()) {
			setBackgroundResource(R.color.search_results_selected);
		} else if (index % 2 == 0) {
			setBackgroundResource(R.color.search_results_highlight);
		} else {
			setBackgroundResource(R.color.search_results_non_highlight);
		}
	}

	public void updateItem() {
		updateBackground();
	}
}
