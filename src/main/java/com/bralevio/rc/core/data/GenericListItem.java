/*
 * Common type of list entries, supplying the label a list shows.
 */
package com.bralevio.rc.core.data;

/**
 * An entry of a generic list: a station, a sub-list or a feed item.
 */
public interface GenericListItem
{
	String getFormattedLongName();
}
