/*
 * Callback that is given an image URL and answers with a boolean.
 */
package com.dalteria.myreader;

public interface IImageOpenHandler {
    boolean openImage(String url);
}
