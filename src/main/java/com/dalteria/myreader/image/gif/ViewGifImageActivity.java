package com.dalteria.myreader.image.gif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myreader.R;
import com.dalteria.myreader.app.CrashHandler;
import com.dalteria.myreader.core.MyReaderActivity;
import com.dalteria.myreader.core.MyReaderHelper;
import com.dalteria.myreader.func.browser.BrowserActivity;
import com.dalteria.myreader.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ViewGifImageActivity extends MyReaderActivity implements View.OnTouchListener {

    private GifDecoderView gifDecoderView;
    private GifWebView gifWebView;
    private GifImageView gifDrawableView;

    /**
     * 手势/缩放 探测器
     */
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    private String mImageUrl;

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected int getFabGoneDelay() {
        return -1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Both detectors always see every event because both are called before the results are
        // combined, so a scale gesture and a drag are tracked together.
        boolean ret1 = false, ret2 = false;
        ret1 = mGestureDetector.onTouchEvent(motionEvent);
        ret2 = mScaleGestureDetector.onTouchEvent(motionEvent);
        return ret1 | ret2;
    }

    FrameLayout gif_parent;

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gif);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mScaleGestureDetector = new ScaleGestureDetector(getBaseContext(), new OnScaleGestureAdapter());
        mGestureDetector = new GestureDetector(getBaseContext(), new OnGestureAdapter());
        gif_parent = (FrameLayout) findViewById(R.id.gif_parent);

        // 读取传递参数
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mImageUrl = intent.getStringExtra("imageUrl");
        } else {
            mImageUrl = savedInstanceState.getString("imageUrl");
        }

        // The "imageUrl" extra is a local file path. It must be present, because new File(null)
        // throws NullPointerException. For a missing file, length() returns 0.
        File target = new File(mImageUrl);
        String fileName = target.getName();
        long size = target.length();
        String sizeStr = FileUtils.getFileSize(size);
        getSupportActionBar().setSubtitle(sizeStr + " " + fileName);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves first, then finishes with RESULT_OK. A long press finishes with the
                    // same result without saving.
                    MyReaderHelper.doSaveImage(ViewGifImageActivity.this, mImageUrl);
                    MyReaderHelper.okFinish(ViewGifImageActivity.this, getIntent(), Activity.RESULT_OK);
                }
            });
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    MyReaderHelper.okFinish(ViewGifImageActivity.this, getIntent(), Activity.RESULT_OK);
                    return true;
                }
            });
        }
    }

    /**
     * The tap listener is set on gif_parent rather than on the decoder view, so only taps on the
     * area around the image cancel and finish.
     */
    private void showImage(File target) {
        gif_parent.removeAllViews();

        try {
            gifDecoderView = new GifDecoderView(getApplicationContext(), new FileInputStream(target));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        gifDecoderView.setOnTouchListener(this);
        gif_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyReaderHelper.cancelFinish(ViewGifImageActivity.this, getIntent());
            }
        });
        gifDecoderView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new ActionSheetDialog(ViewGifImageActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
                        .addSheetItem("保存到手机", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        MyReaderHelper.doSaveImage(ViewGifImageActivity.this, mImageUrl);
                                    }
                                })
                        .addSheetItem("分享图片", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // 分享
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        File target = new File(mImageUrl);
                                        // Shares the file name and path as plain text; the image
                                        // bytes are not attached.
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, target.getName());
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, target.getPath());
                                        startActivity(Intent.createChooser(shareIntent, "分享链接"));
                                    }
                                }).show();
                return true;
            }
        });
        gif_parent.addView(gifDecoderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * If GifDrawable cannot read the file, the empty GifImageView is still added, so the area
     * stays blank.
     */
    private void showImageGifDrawable(File target) {
        gif_parent.removeAllViews();
        disposeGifDrawable();
        gifDrawableView = new GifImageView(getApplicationContext());
        try {
            GifDrawable gifFromFile = new GifDrawable(target);
            gifDrawableView.setImageDrawable(gifFromFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        gif_parent.addView(gifDrawableView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private void showImageWebView(File target) {
        // Cleared first so that only one image view is ever shown, whichever display path runs.
        gif_parent.removeAllViews();
        int w = 0, h = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile reads only the header: outWidth and outHeight are
        // filled, no pixels are allocated and the returned bitmap is null.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(target.getCanonicalPath(), options);
            w = options.outWidth;
            h = options.outHeight;
        } catch (IOException e) {
            CrashHandler.getInstance().handleException(e);
            // The parent has already been cleared, so a failure here leaves the area empty.
            return;
        }

        // Scales the image to the parent's width while keeping its aspect ratio. For example, a
        // parent 1080 px wide and a 540x300 image give scale 2.0, so the view is 1080x600.
        // gif_parent must already be laid out, or getWidth() is 0.
        float scale = (float) gif_parent.getWidth() / (float) w;
        float width = gif_parent.getWidth();
        float height = h * scale;
        try {
            gifWebView = new GifWebView(getApplicationContext());
            // Uses the parent's background so the WebView does not show its own default background
            // behind the image.
            gifWebView.setBackground(gif_parent.getBackground());
            gifWebView.loadGif(Uri.fromFile(target).toString(), (int) width, (int) height);
        } catch (Exception ex) {
            CrashHandler.getInstance().handleException(ex);
            return;
        }
        gifWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new ActionSheetDialog(ViewGifImageActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
                        .addSheetItem("保存到手机", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        MyReaderHelper.doSaveImage(ViewGifImageActivity.this, mImageUrl);
                                    }
                                })
                        .addSheetItem("分享图片", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // 分享
                                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        File target = new File(mImageUrl);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TITLE, target.getName());
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, target.getPath());
                                        startActivity(Intent.createChooser(shareIntent, "分享链接"));
                                    }
                                }).show();
                return true;
            }
        });
        // The explicit size and CENTER gravity centre the fitted image vertically inside the
        // parent.
        gif_parent.addView(gifWebView, new FrameLayout.LayoutParams((int) width, (int) height, Gravity.CENTER));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", mImageUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MyReaderHelper.cancelFinish(ViewGifImageActivity.this, getIntent());
                return true;
            case R.id.action_srcurl:
                Context context = getApplicationContext();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("url", getIntent().getStringExtra("url"));
                intent.putExtra("title", getIntent().getStringExtra("title"));
                startActivity(intent);
                return true;
            case R.id.action_movie:
                return true;
            case R.id.action_refresh:
                // Releases all three kinds of view, then reloads the image through the WebView
                // path.
                disposeGifDecoderView();
                disposeGifWebView();
                disposeGifDrawable();
                showImageWebView(new File(mImageUrl));
                return true;
            case R.id.action_browser:
                // Only the WebView needs releasing here, because showImageWebView clears
                // gif_parent itself.
                disposeGifWebView();
                showImageWebView(new File(mImageUrl));
                return true;
            case R.id.action_delete:
                new AlertSheetDialog(this).builder()
                        .setTitle("确认文件删除")
                        .setMsg(String.format("是否删除本地图片%s?", new File(mImageUrl).getName()))
                        .setPositiveButton("确认删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                File image = new File(mImageUrl);
                                if (!image.delete() && image.exists()) {
                                    Toast.makeText(ViewGifImageActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                MyReaderHelper.okFinish(ViewGifImageActivity.this, getIntent(), Activity.RESULT_OK);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
                return true;
            case R.id.action_saveas:
                MyReaderHelper.doSaveImage(this, mImageUrl);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so that it runs after the pending layout pass. Every resume rebuilds the image
        // view, because showImageGifDrawable clears gif_parent first.
        gif_parent.post(new Runnable() {
            @Override
            public void run() {
                showImageGifDrawable(new File(mImageUrl));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dispose method checks its own field, so views that were never created are skipped.
        disposeGifDecoderView();
        disposeGifWebView();
        disposeGifDrawable();
    }

    private void disposeGifDecoderView() {
        if (gifDecoderView != null) {
            gifDecoderView.recycle();
            gifDecoderView.destroyDrawingCache();
        }
    }

    private void disposeGifDrawable() {
        if (gifDrawableView != null && gifDrawableView.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) gifDrawableView.getDrawable()).recycle();
        }
    }

    private void disposeGifWebView() {
        if (gifWebView != null) {
            // destroy() is meant for a WebView that is no longer in the view hierarchy, so it is
            // detached from its parent first.
            if (gifWebView != null && gifWebView.getParent() != null) {
                ((ViewGroup) gifWebView.getParent()).removeView(gifWebView);
            }
            gifWebView.setVisibility(View.GONE);
            // Loading is stopped and child views are removed before destroy(), which releases the
            // WebView's internal state; the view must not be used after this.
            gifWebView.stopLoading();
            gifWebView.removeAllViews();
            gifWebView.destroy();
        }
    }

    private class OnScaleGestureAdapter extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // 暂时没有实现
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    /**
     * 手势处理器类
     */
    private class OnGestureAdapter extends GestureDetector.SimpleOnGestureListener {

        /**
         * Notified when a tap occurs with the down {@link MotionEvent} that triggered it. This will be
         * triggered immediately for every down event. All other events should be preceded by this.
         *
         * @param e The down motion event.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event makes onTouch report the event as consumed, so the
            // view keeps receiving the rest of the gesture and scroll or fling callbacks can fire.
            return true;
        }

        /**
         * Notified when a fling event occurs.
         *
         * @param e1        The first down motion event that started the fling.
         * @param e2        The move motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second
         *                  along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second
         *                  along the y axis.
         * @return true if the event is consumed, false if the event should
         * be passed to the next instance of a
         * (@link GestureDetector.OnGestureListener}.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        /**
         * Notified when a scroll occurs with the initial on down {@link MotionEvent} and the
         * current move {@link MotionEvent}. The distance in x and y is also supplied for
         * convenience.
         *
         * @param e1        The first down motion event that started the scrolling.
         * @param e2        The move motion event that triggered the current onScroll.
         * @param distanceX The distance along the X axis that has been scrolled since the last
         *                  call to onScroll. This is NOT the distance between {@code e1}
         *                  and {@code e2}.
         * @param distanceY The distance along the Y axis that has been scrolled since the last
         *                  call to onScroll. This is NOT the distance between {@code e1}
         *                  and {@code e2}.
         * @return true if the event is consumed, false if the event should
         * be passed to the next instance of a
         * (@link GestureDetector.OnGestureListener}.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so they are
            // subtracted to make the view follow the finger. For example, a drag 10 px to the
            // right gives distanceX = -10, and x grows by 10. The int cast truncates fractions.
            Point newPoint = new Point((int) (gifDecoderView.getX() - distanceX),
                    (int) (gifDecoderView.getY() - distanceY));
            gifDecoderView.setX(newPoint.x);
            gifDecoderView.setY(newPoint.y);
            return true;
        }

        /**
         * Notified when a single tap occurs that is not followed by a double tap.
         *
         * @param e The down motion event of the single tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        /**
         * Notified when the double tap occurs.
         *
         * @param e The motion event that occurred during the double tap gesture.
         * @return true if the event is consumed, false if the event should
         * be passed to the next instance of a
         * (@link GestureDetector.OnGestureListener}.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * Notified when a long press occurs; doubles the size of the view.
         *
         * @param e The initial down motion event that started the long press.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            int w1 = 0, h1 = 0;
            w1 = gifDecoderView.getWidth();
            h1 = gifDecoderView.getHeight();
            int w2 = 0, h2 = 0;
            // Uses the current on-screen size, so repeated long presses compound. For example,
            // 300x200 becomes 600x400, then 1200x800.
            w2 = w1 * 2;
            h2 = h1 * 2;

            // These new layout params replace the centred ones set in showImage.
            gifDecoderView.setLayoutParams(new FrameLayout.LayoutParams(w2, h2));

            gifDecoderView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }
}
