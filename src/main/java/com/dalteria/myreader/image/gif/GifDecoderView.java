package com.dalteria.myreader.image.gif;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Plays an animated GIF read from a stream (android-gif-drawable); recycle() frees the frames and the stream.
 */
public class GifDecoderView extends GifImageView {

    private final InputStream stream;
    private final GifDrawable gifDrawable;

    public GifDecoderView(Context context, InputStream stream) throws IOException {
        super(context);
        // GifDrawable keeps reading the stream while it decodes and needs mark/reset.
        this.stream = stream.markSupported() ? stream : new BufferedInputStream(stream);
        this.gifDrawable = new GifDrawable(this.stream);
        setImageDrawable(gifDrawable);
    }

    public void recycle() {
        setImageDrawable(null);
        gifDrawable.recycle();
        IOUtils.closeQuietly(stream);
    }
}
