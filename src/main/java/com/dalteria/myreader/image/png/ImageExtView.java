package com.dalteria.myreader.image.png;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * An ImageView that shows a local image file decoded at a chosen sample size (2 = half width and height).
 */
public class ImageExtView extends ImageView {

    private int sampleSize = 1;
    private Bitmap bitmap;

    public ImageExtView(Context context) {
        super(context);
    }

    public ImageExtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageExtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies to the next setImage call; values below 1 count as 1.
     */
    public void setSampleSize(int sampleSize) {
        this.sampleSize = Math.max(1, sampleSize);
    }

    /**
     * Decodes and shows file; a file that cannot be decoded leaves the view empty.
     */
    public void setImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), options);
        close();
        bitmap = decoded;
        setImageBitmap(bitmap);
    }

    /**
     * Drops the shown image and frees its bitmap, e.g. before the file is rewritten.
     */
    public void close() {
        setImageDrawable(null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
