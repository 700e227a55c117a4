package com.dalteria.myreader.core;

import java.util.List;
import java.util.Map;

/**
 * View adapter interface
 */
public interface IViewAdapter {
	/**
	 * Refreshes the current list
	 */
	void refreshItems();

	/**
	 * Removes the item at the given position
	 * @param position
	 */
	void removeItem(int position);

	/**
	 * Removes the value with the given key
	 * @param key
	 */
	boolean removeItem(String key);

	/**
	 * Sets the item at the given position
	 * @param pos
	 * @param mapValues
	 */
	void setItem(int pos, Map<String, String> mapValues);


	/**
	 * Adds an item
	 * 
	 * @param k
	 * @param v
	 */
	void addItem(int k, Map<String, String> v);


	/**
	 * Checks for a matching item
	 * @param key
	 * @param value
	 * @return
	 */
	boolean hasItem(String key, String value);
	
	
	
	/**
	 * Updates the item at the given position
	 * 
	 * @param position
	 * @param v
	 */
	void updateItem(int position, Map<String, String> v);

	/**
	 * Updates the progress of the given row
	 * 
	 * @param pos
	 * @param key
	 */
	void updateProgress(int pos, String key);

	/**
	 * Returns the value at the given position
	 * @param pos
	 * @return
	 */
	String getValueAt(int pos);

	/**
	 * @return
	 */
	int getItemCount();


	/**
	 * @param position
	 * @return
	 */
	Map<String, String> getData(int position);

	/**
	 * @return
	 */
	List<Map<String, String>> getDataMaps();

}
