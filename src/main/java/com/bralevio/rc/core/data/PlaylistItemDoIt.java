/*
 * Base of an item's actions, holding just the menu text that all of them share.
 */
package com.bralevio.rc.core.data;

/**
 * One action of a playlist item, shown as a button under its menu text.
 */
public abstract class PlaylistItemDoIt
{
	public String _menuItemText;

	protected PlaylistItemDoIt(String menuItemText)
	{
		_menuItemText = menuItemText;
	}

	public String toString()
	{
		// E.g. "PlaylistItemGetIt 'Buy'".
		return getClass().getSimpleName() + " '" + _menuItemText + "'";
	}
}
