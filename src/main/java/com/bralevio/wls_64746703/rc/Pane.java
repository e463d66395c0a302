/*
 * Contract for a pane that listeners can follow; listeners get requests to hide, show or switch,
 * plus progress notices while it hides or shows.
 */
package com.bralevio.wls_64746703.rc;

public interface Pane {

	public interface PaneListener {
		void onPaneHideRequest(Pane pane);
		void onPaneShowRequest(Pane pane);
		
		void onPaneHiding(Pane pane);
		void onPaneHidden(Pane pane);
		
		void onPaneShowing(Pane pane);
		void onPaneShown(Pane pane);
		
		void onPaneSwitchRequest(Pane pane, NavigationBar.NavOption newOption);
	}
	
	public void addPaneListener(PaneListener listener);
	public void removePaneListener(PaneListener listener);
	
	/**
	 * Returns whether the pane handled the back key.
	 */
	public boolean onBackPressed();
	
	public void showPane();
}
