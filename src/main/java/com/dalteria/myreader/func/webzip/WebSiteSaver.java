/*
 * Exposes a website fetch call and its settings, though no method here fetches anything.
 * fetchWebSite returns false, cancel and resetState change nothing, getTitle returns null, and
 * isCancelled returns a flag that starts false and is never assigned. Each saver builds one
 * Options object, and getOptions returns that same instance each time, so changes made through it
 * stay on the saver.
 */
package com.dalteria.myreader.func.webzip;

import com.dalteria.myreader.EventCallback;

import java.io.File;
import java.io.IOException;

public class WebSiteSaver {
  private boolean isCancelled = false;

  /**
   * The callback is accepted but not stored.
   */
  public WebSiteSaver(final EventCallback ecb){
  }

  /**
   * @param url The target url for save
   * @param ofpath Output pathname
   * @param indexName Index file name
   * @return Always false.
   */
  public boolean fetchWebSite(final String url, final String ofpath, final String indexName) {
    return false;
  }

  public void cancel(){
  }

  public void resetState(){
  }

  public boolean isCancelled(){
    return isCancelled;
  }

  public String getTitle() {
    return null;
  }

  /**
   * Built by the field initializer, so the Options object exists before the constructor body runs.
   */
  private Options options = new Options();
  /**
   * For change WebSiteSaver fetch options
   */
  public Options getOptions() {
    return options;
  }
  /**
   * Options for fetch specified fetch to be affect when WebSiteSaver working.
   */
  class Options {
    /**
     * By default images, frames, scripts and other content are saved but videos are not, links are
     * made absolute, and the user agent is empty.
     */
    private boolean makeLinksAbsolute = true;
    private boolean saveImages = true;
    private boolean saveFrames = true;
    private boolean saveOthers = true;
    private boolean saveScripts = true;
    private boolean saveVideos = false;
    private String userAgent = "";

    /**
     * Both cache methods ignore their arguments, and clearCache declares IOException but throws
     * nothing.
     */
    public void setCache(File cacheDirectory, long cacheSize) {
    }

    public void clearCache() throws IOException {
    }

    public String getUserAgent() {
      return userAgent;
    }

    /**
     * Stores the value as given, including null.
     */
    public void setUserAgent(String ua) {
      userAgent = ua;
    }

    public boolean makeLinksAbsolute() {
      return makeLinksAbsolute;
    }

    public void makeLinksAbsolute(boolean set) {
      makeLinksAbsolute = set;
    }

    public boolean saveImages(){
      return saveImages;
    }

    public void saveImages(boolean set) {
      saveImages = set;
    }

    public boolean saveFrames() {
      return saveFrames;
    }

    public void saveFrames(boolean set) {
      saveFrames = set;
    }

    public boolean saveScripts() {
      return saveScripts;
    }

    public void saveScripts(boolean set) {
      saveScripts = set;
    }

    public boolean saveOthers() {
      return saveOthers;
    }

    public void saveOthers(boolean set) {
      saveOthers = set;
    }

    public boolean saveVideos() {
      return saveVideos;
    }

    public void saveVideos(boolean set) {
      saveVideos = set;
    }
  }
}
