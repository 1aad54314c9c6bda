/*
 * Lets the user take or choose a photo, crops it to a square, and posts the cropped file on the
 * EventBus as event 108. pickPhotoWithSize stores the file names and crop size in static fields
 * and shows an action menu; the host activity must forward its onActivityResult and its
 * camera-permission result to the matching static methods here. Request code 1 returns from the
 * camera, 2 from the gallery or content picker, and 3 from cropping; codes 1 and 2 feed cropImage,
 * and code 3 posts the crop file if it exists. All state is static, so a new pick overwrites the
 * names used by any pick still in progress.
 */
package com.quavovo.hsing.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.PhotoCropActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoPicker2 {
    private static BaseDialog2 pickerDialog;
    /**
     * Holds the camera-permission explanation dialog; each denial dismisses the previous one and
     * builds a new one.
     */
    private static ConfirmDialog cropDialog;

    /**
     * Devices whose Build.MODEL matches one of these, ignoring case, always crop with
     * PhotoCropActivity instead of the system crop intent.
     */
    private static final String[] cropBlacklistModels = {"SM-J710GN", "CPH1853"};

    /**
     * File name inside the photo directory where the camera writes its full-size picture.
     */
    private static String cameraFileName = "";
    /**
     * Derived from the camera name, so the crop output never overwrites the original capture.
     */
    private static String cropFileName = "";

    /**
     * Side length in pixels of the square crop output.
     */
    private static int cropSize = 720;

    public static void pickPhoto(Activity activity, String cameraFileName) {
        pickPhotoWithSize(activity, cameraFileName, 720);
    }

    public static void pickPhotoWithSize(Activity activity, String cameraFileName, int cropSize) {
        PhotoPicker2.cameraFileName = cameraFileName;
        // For example, "avatar.jpg" gives a crop file named "crop_avatar.jpg".
        PhotoPicker2.cropFileName = "crop_" + PhotoPicker2.cameraFileName;
        PhotoPicker2.cropSize = cropSize;

        showPickerDialog(activity);
    }

    public static void dismissPicker() {
        if(pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    /**
     * Asks for a square crop of uri, written as JPEG to the crop file in the photo directory.
     * return-data is false, so the result is read from that file, not from the returned intent.
     * The cropSize argument is used here, not the static field.
     */
    public static void cropImage(Activity activity, Uri uri, int cropSize) {
        boolean inBlacklist = false;
        for(String m : cropBlacklistModels) {
            if (Build.MODEL.toLowerCase().equals(m.toLowerCase())) {
                inBlacklist = true;
                break;
            }
        }

        if(inBlacklist) {
            cropWithCropActivity(activity, uri);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(FileUtils.getPhotoDir(), cropFileName)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", cropSize);
            intent.putExtra("outputY", cropSize);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // When no app handles the system crop action, cropping falls back to the in-app
            // activity.
            try {
                activity.startActivityForResult(intent, 3);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                cropWithCropActivity(activity, uri);
            }
        }
    }

    /**
     * In-app crop that receives the output path as the "output" extra and uses request code 3, so
     * onActivityResult treats both crop routes the same way.
     */
    private static void cropWithCropActivity(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, PhotoCropActivity.class);
        intent.setData(uri);
        intent.putExtra("output", new File(FileUtils.getPhotoDir(), cropFileName).getPath());
        activity.startActivityForResult(intent, 3);
    }

    /**
     * The camera writes straight into the camera file through a share URI; the result returns with
     * request code 1.
     */
    private static void launchCamera(Activity activity) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    HSingFileProvider.toShareUri(new File(FileUtils.getPhotoDir(), cameraFileName)));
            activity.startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.faile));
            e.printStackTrace();
        }
    }

    /**
     * Only the first grant result is checked, so callers should pass the result of the
     * single-permission camera request; an empty array, as for an interrupted request, does
     * nothing.
     */
    public static void onPermissionResult(int[] grantResults, Activity activity) {
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera(activity);
        } else {
            if(cropDialog != null) {
                cropDialog.dismiss();
                cropDialog = null;
            }

            // On denial, explains why the camera is needed and offers to open the app's settings
            // page.
            cropDialog = new ConfirmDialog(activity);
            cropDialog.setMessageGravity(Gravity.CENTER);
            cropDialog.setMessage(ResourceManager.getInstance().getString(R.string.permission_camera_tip));
            cropDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel),
                    new ItemSelectListener() {

                        @Override
                        public void onItemSelected(DialogHandle dialog, int which) {
                            dialog.cancel();
                        }
                    });

            cropDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_settings),
                    new ItemSelectListener() {

                        @Override
                        public void onItemSelected(DialogHandle dialog, int which) {
                            ActivityNavigator.openAppSettings(activity.getApplicationContext(), activity.getPackageName());
                        }
                    });
            cropDialog.show();
        }
    }

    /**
     * Builds a four-item menu whose click positions follow the order the items are added: camera,
     * album, media, cancel.
     */
    private static void showPickerDialog(final Activity activity) {
        List<ActionMenu.ActionMenuItem> actionList = new ArrayList<ActionMenu.ActionMenuItem>();
        actionList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.photograph), false, 0));
        actionList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.select_from_album), false, 0));
        actionList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.select_from_media), false, 0));
        actionList.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, -1));

        AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is dismissed before any action, including cancel.
                dismissPicker();

                switch (position) {
                    case 0: // 拍照
                        // Runtime permission applies only on Android M and later; after a request,
                        // the flow continues in onPermissionResult instead of here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int CAMERA_PERMISSION = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                            if (CAMERA_PERMISSION != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 101);
                                return;
                            }

                        }
                        launchCamera(activity);
                        break;
                    case 1: // 照片
                        try {
                            // Picks from the media store images; the selection returns with
                            // request code 2, which onActivityResult resolves to a file path.
                            Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            activity.startActivityForResult(intent1, 2);
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.faile));
                            e.printStackTrace();
                        }
                        break;
                    case 2: // 自定义相册
                        try {
                            // Lets any content provider supply an image; it shares request code 2
                            // with the album picker.
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, 2);
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.faile));
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        pickerDialog = ActionMenu.create(activity, actionList, selectListener);
        pickerDialog.show();
    }

    /**
     * Resolves a picked URI to a file path. A media document id such as "image:1234" is split into
     * type "image" and id "1234", then queried by _id in that table. Other document authorities
     * and non-content URIs return null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathFromUri(Context context, Uri uri) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String docId = DocumentsContract.getDocumentId(uri);
                String type = docId.split(":")[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = "_id=?";
                String[] selectionArgs = new String[] {
                        docId.split(":")[1]
                };

                return queryDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this Photos authority the last path segment is returned as the path without any
            // query.
            if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                return uri.getLastPathSegment();
            }
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the DATA column of the first row, or null when the query yields no cursor or no
     * rows; the cursor is closed even if the column lookup throws.
     */
    public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A result code of 0, Activity.RESULT_CANCELED, ends the flow without cropping or posting
     * anything.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode == 0) {
            return;
        }

        switch (requestCode) {
            case 1:
                //照相
                cropImage(activity, HSingFileProvider.toShareUri(new File(FileUtils.getPhotoDir(), cameraFileName)),
                        cropSize);
                break;
            case 2:
                //相册
                if (data != null) {
                    // A URI whose path cannot be resolved ends the flow silently; a resolved path
                    // is wrapped again as a share URI for the crop app.
                    String path = getPathFromUri(HSingApplication.getInstance(), data.getData());
                    if (path != null) {
                        cropImage(activity, HSingFileProvider.toShareUri(new File(path)), cropSize);
                    }
                }
                break;
            case 3:
                //裁剪照片
                File cropFile = new File(FileUtils.getPhotoDir(), cropFileName);
                // Event 108 is posted only when the crop file exists, so a crop that wrote no
                // output posts nothing.
                if (cropFile.exists()) {
                    EventBus.EventMessage msg108 = new EventBus.EventMessage(108);
                    msg108.data = cropFile;
                    EventBus.getInstance().post(msg108);
                }

                break;
            default:
                break;
        }
    }
}
