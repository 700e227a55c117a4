/*
 * Shows one local image in a zoomable ImageExtView, with a toolbar menu and a floating button that
 * save, share, delete, shrink, reopen or leave the image. onCreate reads the image path, type,
 * source URL and title from the launching intent, or from the saved bundle after recreation, and
 * onSaveInstanceState writes the same four keys back. Paths that begin with "http" are not loaded
 * into the view. The quality field is read once from preferences and shared by every shrink
 * action, and each shrink lowers it, so repeated shrinks compound.
 */
package com.dalteria.myreader.image.png;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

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
import com.dalteria.myreader.utils.PreferencesUtils;
import com.dalteria.myreader.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * png,jpg,gif图片显示
 */
public class ViewPngImageActivity extends MyReaderActivity {

    private ImageExtView mImageExtView;
    private String mImageUrl,mImageType;
    private String mSrcUrl;
    private String mTitle;
    /**
     * JPEG quality for the next shrink. It starts at the offline_capture_quality preference, 88 by
     * default, and each shrink replaces it with 90% of itself, truncated to an int.
     */
    private int quality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_image_png);
        // A null bundle means a fresh launch, so values come from the intent extras; otherwise the
        // keys written by onSaveInstanceState are restored.
        if (savedInstanceState == null) {
            mImageUrl = getIntent().getStringExtra("imageUrl");
            mImageType = getIntent().getStringExtra("imageType");
            mSrcUrl = getIntent().getStringExtra("srcUrl");
            mTitle = getIntent().getStringExtra("title");
        } else {
            mImageUrl = savedInstanceState.getString("imageUrl");
            mImageType = savedInstanceState.getString("imageType");
            mSrcUrl = savedInstanceState.getString("srcUrl");
            mTitle = savedInstanceState.getString("title");
        }

        // Without an image path there is nothing to show, so the activity finishes as cancelled
        // before any view is set up.
        if (mImageUrl == null) {
            MyReaderHelper.cancelFinish(this, getIntent());
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回箭头

        if (StringUtils.isNotBlank(mTitle)) {
            getSupportActionBar().setTitle(mTitle);
        }

        // findings views
        mImageExtView = findViewById(R.id.imageExtView);

        // A single tap on the image closes the viewer as cancelled.
        mImageExtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyReaderHelper.cancelFinish(ViewPngImageActivity.this, getIntent());
            }
        });

        // A long press opens an action sheet that cannot be dismissed by tapping outside it;
        // returning true consumes the press so no click follows.
        mImageExtView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new ActionSheetDialog(ViewPngImageActivity.this).builder().setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .addSheetItem("保存到手机", ActionSheetDialog.SheetItemColor.Blue
                        , new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                //保存图片
                                MyReaderHelper.doSaveImage(ViewPngImageActivity.this, mImageUrl, mImageType);
                            }
                        })
                        .addSheetItem("分享图片", ActionSheetDialog.SheetItemColor.Blue
                        , new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // 分享标签页
                                Intent i = new Intent(Intent.ACTION_SEND);
                                // This shares the file's name and path as plain text, not the
                                // image bytes.
                                File file = new File(mImageUrl);
                                i.setType("text/plain");

                                i.putExtra(Intent.EXTRA_TITLE, file.getName());
                                i.putExtra(Intent.EXTRA_TEXT, file.getPath());

                                startActivity(Intent.createChooser(i, "分享链接"));
                            }
                        }).show();

                return true;
            }
        });


        // load file
        if (!mImageUrl.startsWith("http")) {
            // Only non-http paths are treated as local files. Files under 4 MiB (4,194,304 bytes)
            // are given sample size 2 before loading, so a 3 MB file gets 2 while a 5 MB file
            // keeps the view's default.
            File file = new File(mImageUrl);
            try {
                if (file.length() < 1024 * 1024 * 4) {
                    mImageExtView.setSampleSize(2);
                }
                mImageExtView.setImage(file);
            } catch (Exception e) {
                e.printStackTrace();
                // Load failures are logged and passed to the crash handler without ending the
                // activity, and the subtitle below is still set from the file's length.
                CrashHandler.getInstance().handleException(e);
            }
            getSupportActionBar().setSubtitle(com.dalteria.myreader.utils.FileUtils.getFileSize(file.length()) + " " + file.getName());
        }

        // The layout may have no floating button. A tap saves the image and then finishes with OK;
        // a long press finishes as cancelled.
        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //保存图片
                    MyReaderHelper.doSaveImage(ViewPngImageActivity.this, mImageUrl, mImageType);
                    //自动退出
                    MyReaderHelper.okFinish(ViewPngImageActivity.this, getIntent(), -1);
                }
            });
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //取消并退出
                    MyReaderHelper.cancelFinish(ViewPngImageActivity.this, getIntent());

                    return true;
                }
            });
        }

        quality = PreferencesUtils.getInt(this, "offline_capture_quality", 88);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true except action_smarller, which breaks out of the switch
        // and so also reaches the superclass handler.
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // refresh...
                mImageExtView.setSampleSize(1);
                // Refresh reloads the same file at sample size 1, replacing the 2 set for small
                // files or after a shrink.
                mImageExtView.setImage(new File(mImageUrl));
                return true;

            case R.id.action_delete:
                // 删除文件
                new AlertSheetDialog(this).builder()
                        .setTitle("确认文件删除")
                        .setMsg(String.format("是否删除本地图片%s?", new File(mImageUrl).getName()))
                        .setPositiveButton("确认删除", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the local file, then finishes with OK.
                                new File(mImageUrl).delete();
                                MyReaderHelper.okFinish(ViewPngImageActivity.this, getIntent(), -1);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
                return true;

            case R.id.action_saveas:
                // saveas file...
                MyReaderHelper.doSaveImage(this, mImageUrl);
                return true;

            case R.id.action_share:
                // share
                if (StringUtils.isNotBlank(mTitle)) {
                    // The title, if any, is copied to the clipboard first. The image is shared
                    // only when the file exists.
                    MyReaderHelper.copyToClipboard(this, mTitle);
                }

                File file = new File(mImageUrl);
                if (file.exists()) {
                    FileUtils.sysShareImage(file, this);
                }
                return true;

            case R.id.action_smarller:
                // 图片瘦身
                try {
                    // Shrinking decodes a temporary copy of the image and then overwrites the
                    // original path with JPEG data. The view is closed before the copy and the
                    // rewrite, and it is reopened on the decode-failure path and after a
                    // successful write.
                    File tmpfile = File.createTempFile("ScreenShot_", "jpg");
                    final File oldfile = new File(mImageUrl);

                    mImageExtView.close();

                    FileUtils.copyFile(new File(mImageUrl), tmpfile);

                    InputStream in = new FileInputStream(tmpfile);
                    Bitmap dstBm;
                    try {
                        dstBm = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // If the copy cannot be decoded, the temporary file is removed, the original
                    // is shown again and the switch is left without writing anything.
                    if (dstBm == null) {
                        tmpfile.delete();
                        mImageExtView.setImage(oldfile);
                        break;
                    }
                    // Dimensions shrink by 0.618 only once quality is 61 or below. From the
                    // default 88, the qualities written are 79, 71, 63 and 56; the fifth shrink is
                    // the first that scales, and it writes at 50.
                    float ratio = 1.0f;
                    if (quality > 61) {
                        ratio = 1.0f;
                    } else {
                        ratio = 0.618f;
                    }
                    if (ratio < 1) {
                        float width = dstBm.getWidth() * ratio;
                        float hight = dstBm.getHeight() * ratio;
                        dstBm = zoomImage(dstBm, width, hight);
                    }
                    // Opening mImageUrl for output replaces the original file with JPEG data at
                    // the reduced quality, whatever format the file had before.
                    FileOutputStream fos = new FileOutputStream(mImageUrl);
                    try {
                        // 每次瘦身都在上次质量的基础上再降低一成
                        dstBm.compress(Bitmap.CompressFormat.JPEG,
                                quality=(int) (quality * 0.9d), fos);
                    } finally {
                        fos.close();
                    }

                    // The toast reports the size of the bitmap that was written, after any
                    // scaling.
                    ToastUtils.show(this, String.format("图片宽度=%s像素,图片高度=%s像素", dstBm.getWidth(), dstBm.getHeight()));
                    dstBm.recycle();
                    tmpfile.delete();

                    // The rewritten file is reopened at sample size 2, and the subtitle shows its
                    // new length.
                    mImageExtView.setSampleSize(2);
                    mImageExtView.setImage(oldfile);

                    getSupportActionBar().setSubtitle(com.dalteria.myreader.utils.FileUtils.getFileSize(oldfile.length()) + " " + oldfile.getName());
                } catch (Exception e) {
                    // A failure here is only logged.
                    e.printStackTrace();
                }
                break;

            case R.id.action_srcurl:
                // show source
                Context context = getApplicationContext();
                // The source page opens in the in-app browser with the stored source URL and
                // title.
                Intent intent = new Intent(context, BrowserActivity.class);

                intent.putExtra("url", mSrcUrl);
                intent.putExtra("title", mTitle);

                startActivity(intent);
                return true;

            case R.id.action_sysopen:
                // open by sys
                File file2 = new File(mImageUrl);
                if (file2.exists()) {
                    Intent inte = new Intent();
                    inte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    inte.setAction(Intent.ACTION_VIEW);

                    // The MIME type depends on whether the path contains ".gif" anywhere, ignoring
                    // case; every other file, JPEG included, is sent as image/png.
                    if (mImageUrl.toLowerCase(Locale.getDefault()).contains(".gif")) {
                        inte.setDataAndType(Uri.fromFile(file2), "image/gif");
                    } else {
                        inte.setDataAndType(Uri.fromFile(file2), "image/png");
                    }
                    startActivity(inte);
                }

                return true;

            case android.R.id.home:
                MyReaderHelper.cancelFinish(this, getIntent());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 对图片进行缩小处理
     *
     * @param bgimage   原图片
     * @param newWidth  目标宽度
     * @param newHeight 目标高度
     * @return 缩放后的图片
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // 获取这个图片的宽和高
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // 创建操作图片用的 matrix 对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // The scale factors are target size over source size on each axis. A 1000x800 bitmap with
        // targets 618 and 494.4 gets 0.618 on both axes. createBitmap takes the full source
        // rectangle and applies the matrix with filtering, giving about 618x494.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns every byte read. The input
     * stream is left open for the caller, and closing the ByteArrayOutputStream has no effect on
     * toByteArray.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }


    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected int getFabGoneDelay() {
        return -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", mImageUrl);
        outState.putString("imageType", mImageType);
        outState.putString("srcUrl", mSrcUrl);
        outState.putString("title", mTitle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
