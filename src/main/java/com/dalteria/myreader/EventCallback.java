package com.dalteria.myreader;

/**
 * Event callback interface
 * 
 */
public interface EventCallback extends IReceiverCallback {
	
	/**
	 * Sets the page title
	 * @param title
	 */
	void onPageTitleAvailable(String title);
	
	/**
	 * Error message
	 * @param message
	 */
	void onError(String message);
	
	/**
	 * Exception event
	 * @param e
	 */
	void onError(Throwable e);
	
	/**
	 * Current progress value
	 * @param current
	 * @param max
	 * @param smooth
	 */
	void onProgressChanged(int current, int max, boolean smooth);
	
	/**
	 * Current progress text message
	 * @param message
	 */
	@Override
	void onProgressMessage(String message);
	
	/**
	 * Log message
	 * @param message
	 */
	void onLogMessage(String message);
	
	/**
	 * Fatal error
	 * @param e
	 * @param title
	 */
	void onFatalError(Throwable e, String title);
}
