/*
 * Runs the picking of a square-cropped photo through other apps. startCapture picks a fresh cache
 * file, stores the cancel callback and shows a menu with camera (request 1), gallery pick or
 * content browse (both request 2), or cancel. The activity must pass its results to
 * onActivityResult, which sends the camera file or the picked uri to the system crop intent
 * (request 3). The crop writes to that same file, and getPhotoPath returns it afterwards. All
 * state is static, so a second startCapture replaces the file and callback of the first.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.CancelCallback;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhotoPicker {
    private static String cropFileName = "";
    /**
     * The target of both the camera output and the crop output; startCapture sets it, and
     * getPhotoUri depends on it being set.
     */
    private static File photoFile = null;

    /**
     * Set only by cropFile and cleared at the end of cropImage. It tells cropImage to measure the
     * image by decoding a file instead of the uri.
     */
    private static File  cropSourceFile;
    private static String PICKED_FILE_NAME = "chooseCheckPic.jpg";
    private static BaseDialog2 pickerDialog;

    /**
     * True from startCapture until the user picks a menu entry. If the dialog closes while it is
     * still true, the dismiss listener calls callback.onCancel.
     */
    private static boolean pendingCrop = false;

    private static CancelCallback callback;

    public static void dismissDialog() {
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    // 拿到拍照文件的路径
    public static String getPhotoPath() {
        // Returns null until the camera or crop app has actually written the file.
        if (photoFile != null && photoFile.exists()) {
            return photoFile.getPath();
        } else {
            return null;
        }
    }

    public static Uri getPhotoUri() {
        return Uri.fromFile(photoFile);
    }

    public static void showPickDialog(final Activity activity) {

        final List<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new ActionMenu.ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.photograph), false, 0));
        menuItems.add(new ActionMenu.ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.select_from_album), false, 0));
        menuItems.add(new ActionMenu.ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.select_from_media), false, 0));
        menuItems.add(new ActionMenu.ActionMenuItem(
                ResourceManager.getInstance().getString(R.string.cancel), false, -1));
        // Positions 0 to 2 clear pendingCrop before dismissing, so that dismissal is not reported
        // as a cancel. The cancel entry and any other way of closing leave it set.
        pickerDialog = ActionMenu.show(activity, menuItems, new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        switch (position) {
                            case 0:
                                pendingCrop = false;
                                dismissDialog();

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                                intent.putExtra("autofocus", true); // 自动对焦
                                intent.putExtra("fullScreen", false); // 全屏
                                intent.putExtra("showActionIcons", false);
                                // 指定调用相机拍照后照片的储存路径
                                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                    if (photoFile != null) {
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
                                        activity.startActivityForResult(intent, 1);
                                    }
                                }
                                break;
                            case 1:
                                pendingCrop = false;
                                dismissDialog();
                                // 通过action_pick启动系统程序，打开图库进行选择
                                Intent intent1 = new Intent(Intent.ACTION_PICK, null);
                                intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                // Both gallery choices use request code 2, so onActivityResult
                                // handles them the same way.
                                activity.startActivityForResult(intent1, 2);
                                break;
                            case 2:
                                pendingCrop = false;
                                dismissDialog();
                                Intent exploraBrowseImage = new Intent(Intent.ACTION_GET_CONTENT, null);
                                exploraBrowseImage.setType("image/*");
                                activity.startActivityForResult(exploraBrowseImage, 2);
                                break;
                            default:
                                dismissDialog();
                                break;
                        }
                    }
                }
        );

        pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The static reference is cleared only while it still points at this dialog, so a
                // newer dialog built by a later showPickDialog is kept.
                if (dialog == pickerDialog) {
                    pickerDialog = null;
                }
                if (callback != null) {
                    if (pendingCrop) {
                        callback.onCancel();
                    }
                }
            }
        });

    }

    public static void startCapture(final Activity activity, CancelCallback callback) {
        pendingCrop = true;
        // The timestamp gives each capture its own name, for example
        // "crop_<millis>_chooseCheckPic.jpg", so a file from an earlier capture is not reused.
        cropFileName = "crop_" + System.currentTimeMillis() + "_" + PICKED_FILE_NAME;
        photoFile = new File(FileUtils.getCacheDir(), cropFileName);

        PhotoPicker.callback = callback;

        // The camera and crop apps write into this directory, so it has to exist before either one
        // starts.
        if (!photoFile.getParentFile().exists()) {
            photoFile.getParentFile().mkdirs();
        }

        // The dialog is built on the current activity for each call. If its window token is no
        // longer valid, it is rebuilt on the current activity and shown again.
        showPickDialog(activity);

        try {
            pickerDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            showPickDialog(activity);
            pickerDialog.show();
        }

    }

    /**
     * Used for the camera result. It records the file so that cropImage can decode it directly if
     * MediaStore gives no size.
     */
    public static void cropFile(Activity activity, File file){
        cropSourceFile = file;
        cropImage(activity, Uri.fromFile(file));
    }

    public static void cropImage(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");//设置要裁切的照片Uri
        //设置裁切部分可裁切
        intent.putExtra("crop", "true");
        // With return-data false the crop app writes to EXTRA_OUTPUT. For a camera photo the
        // source and the output are the same file.
        intent.putExtra("return-data", false);
        //设置输出的URL
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        int width = 0;
        int height = 0;
        // Width and height stay 0 when the cursor is null or empty, which leads to the decode
        // fallback below.
        Cursor cursor = MediaStore.Images.Media.query(activity.getContentResolver(), uri,
                new String[] { MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT });
        try {
            if (cursor != null && cursor.moveToNext()) {
                width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (width == 0 || height == 0) {
            // 宽高可能取不到，则要取得实际图片的宽高

            Bitmap bitmap = null;
            try {
                if (cropSourceFile == null) {
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                } else {
                    bitmap = BitmapFactory.decodeFile(cropSourceFile.getPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }

        // Cleared here so that a later gallery crop is measured from its own uri, not from a stale
        // file.
        cropSourceFile = null;

        // Example: 1920 wide by 1080 high gives 0.5625. A height of 0 gives 0, which is reset to
        // 1. Zero for both sizes gives NaN, which Float.compare ranks above 1.
        float ratio = 1.0f * height / width;
        if (ratio <= 0) {
            ratio = 1;
        }

        // Every branch requests 1:1, so the crop is square whatever the image shape.
        int cmp = Float.compare(ratio, 1.0f);
        if (cmp < 0) {
            // 图片宽屏,比如全景图
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        } else if (cmp == 0) {
            // 正方形图
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        } else {
            // 图片竖屏，比如单人照片
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }

        activity.startActivityForResult(intent, 3);
    }


    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery or crop screen returns here without calling the cancel
        // callback.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 1: // 拍照
                if (photoFile != null) {
                    Log.i("照片保存路径", "------------------------" + photoFile.getPath());
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getPath());

                    // Crops the camera photo in place, because the crop output is photoFile too.
                    cropFile(activity, photoFile);
                }
                break;
            case 2: // 读取相册缩放图片
                // Some apps return no Intent, and then nothing is cropped.
                if (data == null) return;
                Uri uri = data.getData();
                cropImage(activity, uri);
                break;
            // The cropped image is already in photoFile, and callers read it through getPhotoPath.
            case 3:
                break;
            default:
        }

    }
}
