/*
 * Names three list orderings and maps each to a stored integer code 0, 1 or 2 and back.
 */
package com.dalteria.myreader;

public enum SortOrder {

	/**
	 * Newest first
	 */
	NEWEST_FIRST,

	/**
	 * Oldest first
	 */
	OLDEST_FIRST,

	/**
	 * Alphabetical
	 */
	ALPHABETICAL;
	
	public static int toInt(SortOrder order) {
		switch (order) {
		case NEWEST_FIRST:
			return 0;
		case OLDEST_FIRST:
			return 1;
		case ALPHABETICAL:
			return 2;
		default:
			return 0;
		}
	}
	
	public static SortOrder fromInt(int order) {
		switch (order) {
		case 0:
			return SortOrder.NEWEST_FIRST;
		case 1:
			return SortOrder.OLDEST_FIRST;			
		case 2:
			return SortOrder.ALPHABETICAL;
		// Unknown codes, such as 7, fall back to NEWEST_FIRST, so toInt(fromInt(7)) gives 0.
		default:
			return SortOrder.NEWEST_FIRST;
		}
	}
}
