/*
 * Screen that loads an image named in the starting intent, lets the user draw on it in an
 * EditableImageView, and returns the outcome through the shared data intent. onCreate primes data
 * with an empty imagePath and imageId -1, then initEditView decodes the file scaled to the visible
 * window. The OK button and a confirmed double tap save the drawing with copyImage as a new JPEG
 * and return its path with RESULT_OK; if nothing was drawn, OK returns the original path instead.
 * The back arrow always cancels, while the back key first clears the drawing and cancels only once
 * nothing is drawn.
 */
package com.lenovo.feedback.editimage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.util.BitmapUtils;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片编辑界面
 */
public class ImageEditActivity extends BaseActivity {
    private ImageView backBtn;
    /**
     * Quality passed to Bitmap.compress for saved edits, on the 0 to 100 JPEG scale.
     */
    private final static int JPEG_QUALITY = 50;

    /**
     * Result intent shared by every exit path. Its imagePath extra stays "" until a save succeeds,
     * and the callers of copyImage read that empty value as failure.
     */
    private Intent data = new Intent();
    EditableImageView mEditImageView;
    private String mImagePath;
    private int mImageId;
    private Button mBtnOk;
    private Context mContext = this;
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.configTheme();

        Logger.log(getClass(), "进入图片编辑界面ImageEditActivity");

        data.putExtra("imagePath", "");
        data.putExtra("imageId", -1);
        mImageId = -1;
        mImagePath = "";

        setContentView(R.layout.fb_activity_image_edit);

        super.configActionBar();

        findViews();
        setListeners();
        setViews();

        initEditView();
    }

    @Override
    protected void findViews() {
        super.findViews();
        backBtn = (ImageView) findViewById(R.id.back);
        mEditImageView = (EditableImageView) findViewById(R.id.image_edit_view);
        mBtnOk = (Button) findViewById(R.id.btn_ok);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.putExtra("imagePath", "");
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        mEditImageView.setOtherGesture(new EditableImageView.OtherGestureListener() {

            @Override
            public void onDoubleTap() {
                // Same theme choice as TipDialogHelper.createBuilder: Holo dark or light only on
                // API 14, the default theme otherwise.
                AlertDialog.Builder builder = null;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if ("dark".equals(FeedbackConfig.text)) {
                        builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
                    } else {
                        builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                    }
                } else {
                    builder = new AlertDialog.Builder(mContext);
                }

                builder.setMessage(R.string.fb_image_edit_commit);
                builder.setPositiveButton(R.string.fb_sure, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the OK button, this path neither calls saveAllPain nor returns
                        // the original path when nothing was drawn, so it always tries to write a
                        // new JPEG.
                        copyImage();
                        if ("".equals(data.getStringExtra("imagePath"))) {
                            return;
                        }
                        if (mImageId != -1) {
                            data.putExtra("imageId", mImageId);
                        }
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
                // A null listener on the negative button just dismisses the dialog and leaves the
                // editor open.
                builder.setNegativeButton(R.string.fb_cancel, null);
                builder.show();
            }
        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mEditImageView.saveAllPain();
                if (mEditImageView.isNotDraw()) {
                    // Nothing was drawn, so the untouched source path is returned and no copy is
                    // written.
                    data.putExtra("imagePath", mImagePath);
                } else {
                    // If copyImage fails, imagePath stays empty and the editor stays open without
                    // sending a result.
                    copyImage();
                    if ("".equals(data.getStringExtra("imagePath"))) {
                        return;
                    }
                }
                if (mImageId != -1) {
                    data.putExtra("imageId", mImageId);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void setViews() {
        super.setViews();
        setTitle(getString(R.string.fb_image_edit));
        showBackButton();
    }

    @Override
    public void onBackPressed() {
        // When there is drawing, the first back press only calls clearAllPain and stays on screen.
        // A later press cancels once isNotDraw reports true.
        if (mImagePath == null || mEditImageView.isNotDraw()) {
            data.putExtra("imagePath", "");
            setResult(RESULT_CANCELED, data);
            finish();
        } else {
            mEditImageView.clearAllPain();
        }
    };

    private void initEditView() {
        // Without an imagePath extra nothing is loaded, and the editor stays open with an empty
        // view.
        mImagePath = getIntent().getStringExtra("imagePath");
        if (mImagePath != null) {
            mImageId = getIntent().getIntExtra("imageId", -1);
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            bfOptions.inDither = false;
            bfOptions.inPurgeable = true;
            bfOptions.inInputShareable = true;
            // Decoding uses a 32 KB scratch buffer. The purgeable and input-shareable options let
            // the system reclaim the decoded pixels under memory pressure.
            bfOptions.inTempStorage = new byte[32 * 1024];

            // 计算适当的采样率，减少内存的占用
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int windowHeight = rect.height();
            int windowWidth = rect.width();
            LinearLayout bottomLyt = (LinearLayout) findViewById(R.id.bottomLyt);
            ViewGroup.LayoutParams bottomLytParams = bottomLyt.getLayoutParams();
            try {
                // The target is the visible frame minus the bottom bar's declared height. For
                // example, a 1200x1920 frame with a 150 px bar passes 1200 and 1770 as the
                // requested width and height.
                mBitmap = BitmapUtils.decodeSampled(mImagePath, windowWidth, windowHeight - bottomLytParams.height);
            } catch (Exception e) {
                Logger.logException(getClass(), "decodeFileDescriptor error ", e);
            }

            if (mBitmap == null) {
                Toast.makeText(this, R.string.fb_image_edit_error_analyze, Toast.LENGTH_SHORT).show();
                // Any decode failure, whether thrown or returned as null, finishes without
                // setResult, so the caller receives RESULT_CANCELED with no data.
                finish();
            } else {
                mEditImageView.setImageBitmap(mBitmap);
                // Cleared after the hand-off, so onDestroy never passes the bitmap the view is
                // showing to BitmapUtils.recycle.
                mBitmap = null;
            }
        }
    }

    private void copyImage() {
        if (mEditImageView == null) {
            mEditImageView = (EditableImageView) findViewById(R.id.image_edit_view);
        }

        Bitmap image = null;
        try {
            // An exception from getCache is logged and handled like a null result, which leaves
            // imagePath unchanged.
            image = mEditImageView.getCache();
        } catch (Exception e1) {
            Logger.logException(getClass(), "ImageEditActivity: getCache error", e1);
        }

        if (image == null) {
            Logger.logError(getClass(), "ImageEditActivity: can not decode image from path = " + mImagePath);
        } else {
            String imageDirectory = FileUtils.getImageDir();
            if (imageDirectory == null) {
                Logger.logError(getClass(), "getSDCardRootDirectory is null");
            } else {
                // The file is written under FileUtils.getImageDir, with a name from
                // FileUtils.generateFileName plus a .jpeg suffix.
                File savedImage = new File(imageDirectory, FileUtils.generateFileName() + ".jpeg");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(savedImage);
                    image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                    fos.close();
                    // The path is stored only after close succeeds. A failed open or close leaves
                    // imagePath as "", so the calling handler returns and the screen stays open.
                    data.putExtra("imagePath", savedImage.getAbsolutePath());
                    // The cached bitmap is recycled only on success. On an exception it is not
                    // recycled here.
                    image.recycle();
                } catch (FileNotFoundException e) {
                    Logger.logException(getClass(), "get FileOutputStream error ", e);
                } catch (IOException e) {
                    Logger.logException(getClass(), "FileOutputStream close error ", e);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtils.recycle(mBitmap);
    }
}
