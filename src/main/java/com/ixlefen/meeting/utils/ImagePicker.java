/*
 * Lets the user pick an image with the camera or from the gallery, crops it with the crop library
 * and hands the cropped file's path to an ImageCallback. showPickerDialog stores the rationale and
 * runs a permission check. Once permission is held, openCamera or openGallery starts an activity
 * for result, and the host must forward its onActivityResult and onRequestPermissionsResult calls
 * here. A gallery or camera result leads to startCrop, and the crop result returns through
 * onActivityResult to handleCropResult. Results go to the Fragment when one was given, otherwise
 * to the Activity, and the cropPending flag ties a crop result to a crop this instance started.
 */
package com.ixlefen.meeting.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.miniram.friendlay.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ImagePicker {

    /**
     * Used only as permission request codes; activity results use requestCodeOffset + 100 and +
     * 101 instead.
     */
    private final int galleryRequestCode = 102;
    private final int cameraRequestCode = 103;

    /**
     * Set by createImageFile before the camera starts and read back when its result arrives, since
     * the camera result is taken from this path and not from the returned Intent.
     */
    private String cameraImagePath = null;
    private String croppedImagePath = null;

    private Activity activity = null;
    private Fragment  fragment = null;

    /**
     * String resource ids for the permission rationale; a value of zero or below means no
     * rationale text is passed.
     */
    private int cameraRationale = -1;
    private int galleryRationale = -1;

    /**
     * True asks the crop screen for a fixed 1:1 aspect ratio; false leaves the ratio free.
     */
    private boolean cropSquare = true;

    public interface ImageCallback {
        void onImagePicked(String filePath);
    }

    private ImageCallback callback = null;

    /**
     * When fragment is non-null, activity and permission results go to it, so the fragment must
     * forward them; the activity is still needed for the dialog, files and strings.
     */
    public ImagePicker(Activity activity, Fragment fragment, ImageCallback callback) {
        this.activity = activity;
        this.fragment = fragment;
        this.callback = callback;
        // nextInt(10000) gives 0 to 9999, so with an offset of 42 the gallery result code is 142
        // and the camera result code 143.
        this.requestCodeOffset = new Random().nextInt(10000);
    }

    public ImagePicker(Activity activity, ImageCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.requestCodeOffset = new Random().nextInt(10000);
    }

    private void openGallery() {
        // ACTION_PICK with the image directory MIME type asks for one image; the chosen Uri comes
        // back as the result's data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");

        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCodeOffset + 100);
        } else {
            activity.startActivityForResult(intent, requestCodeOffset + 100);
        }
    }

    /**
     * Acts only on RESULT_OK and the crop error code; any other result code does nothing here. The
     * path is that of the output Uri set in startCrop.
     */
    private void handleCropResult(int resultCode, Intent data) {
        CropImage.ActivityResult result = CropImage.getActivityResult(data);

        if (resultCode == Activity.RESULT_OK) {
            croppedImagePath = result.getUri().getPath();

            if (callback != null)
                callback.onImagePicked(this.croppedImagePath);

        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = result.getError();
            Toast.makeText(this.activity, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void startCrop(Uri sourceImage) {
        // Set before the crop starts so that onActivityResult accepts the crop library's shared
        // request code only for crops begun here.
        this.cropPending = true;

        // The output file goes in the app's external files directory, named by the current time in
        // milliseconds so that successive crops don't overwrite each other.
        String path = this.activity.getExternalFilesDir(null).getPath() + "/croped_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

        File target = new File(path);
        Uri uri = Uri.fromFile(target);

        CropImage.ActivityBuilder builder;

        if (cropSquare)
            builder = CropImage.activity(sourceImage)
                    .setOutputUri(uri)
                    .setAspectRatio(1, 1)
                    .setGuidelines(CropImageView.Guidelines.ON);
        else
            builder = CropImage.activity(sourceImage)
                    .setOutputUri(uri)
                    .setGuidelines(CropImageView.Guidelines.ON);


        // Starting with the fragment sends the crop result to the fragment's onActivityResult
        // rather than the activity's.
        if (fragment == null)
            builder.start(activity);
        else
            builder.start(activity, fragment);
    }

    private void openCamera() {
        // Also records cameraImagePath, which onActivityResult later uses as the crop source.
        File target = createImageFile();

        if (target == null) {
            Toast.makeText(this.activity,
                    R.string.image_picker_image_file_create_failed,
                    Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri uri = Uri.fromFile(target);
        // From Android 7.0 a file: Uri can't be handed to another app, so the camera gets a
        // FileProvider content Uri with read permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this.activity,
                    "com.miniram.friendlay.provider", target);

        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCodeOffset + 101);
        } else {
            activity.startActivityForResult(intent, requestCodeOffset + 101);
        }


    }

    private File createImageFile() {
        // Same naming scheme as the crop output, but with the camera_ prefix.
        String imageFileName = this.activity.getExternalFilesDir(null).getPath() + "/camera_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        this.cameraImagePath = imageFileName;

        try {
            return new File(imageFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Item 0 of the list picks the camera and any other item picks the gallery. The rationale ids
     * are stored on the instance because EasyPermissions may call the check methods again later
     * without arguments.
     */
    public void showPickerDialog(final int cameraRationale, final int galleryRationale) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.image_picker_title);
        builder.setItems(R.array.image_picker_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ImagePicker.this.cameraRationale = cameraRationale;
                    checkCameraPermissions();
                } else {
                    ImagePicker.this.galleryRationale = galleryRationale;
                    checkGalleryPermissions();
                }
            }
        });
        builder.create().show();
    }

    // Random offset keeps the gallery and camera request codes of this instance apart from others
    private int requestCodeOffset = -1;

    private boolean cropPending = false;

    /**
     * Gallery and camera results start a crop and return with cropPending still true. A crop
     * result, a failed or a cancelled crop, clears it. Any other non-OK result returns at once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            // Gallery result: the picked image's Uri goes straight to the crop.
            if (requestCode == requestCodeOffset + 100) {
                Uri imageUri = data.getData();
                startCrop(imageUri);
                return;
            } else if (requestCode == requestCodeOffset + 101) {
                // With no recorded camera path the result is dropped and no crop starts.
                if (this.cameraImagePath == null ||
                        this.cameraImagePath.isEmpty()) {

                    return;
                }

                Uri uri = Uri.fromFile(new File(this.cameraImagePath));
                startCrop(uri);
                return;
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE &&
                    cropPending) {

                handleCropResult(resultCode, data);
            } else {
                return;
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE &&
                requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && cropPending) {
            handleCropResult(resultCode, data);
        } else if (
                resultCode != Activity.RESULT_CANCELED ||
                        requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Reached for any non-OK result other than a cancelled crop, a cancelled camera for
            // example, and leaves cropPending as it was.
            return;
        }

        // Reached after an OK or failed crop result has been handled, or after a cancelled crop.
        // Crop results are then ignored until startCrop runs again.
        cropPending = false;

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes this as the receiver so EasyPermissions can find the @AfterPermissionGranted
        // methods below and call the one whose request code was granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private final static String[] cameraPermissions = new String[]
            {Manifest.permission.CAMERA};

    private final static String[] storagePermissions = new String[]
            {Manifest.permission.READ_EXTERNAL_STORAGE};

    public void setCropSquare(boolean square) {
        this.cropSquare = square;
    }

    /**
     * EasyPermissions calls this again once request 103 is granted, so the camera opens without a
     * second tap.
     */
    @AfterPermissionGranted(cameraRequestCode)
    public void checkCameraPermissions() {
        if (EasyPermissions.hasPermissions(activity, cameraPermissions)) {
            openCamera();
        } else {
            if (fragment != null) {
                EasyPermissions.requestPermissions(fragment,
                        this.cameraRationale > 0 ? this.activity.getString(this.cameraRationale) : null,
                        cameraRequestCode,
                        cameraPermissions
                );
            } else {
                EasyPermissions.requestPermissions(activity,
                        this.cameraRationale > 0 ? this.activity.getString(this.cameraRationale) : null,
                        cameraRequestCode,
                        cameraPermissions
                );
            }

        }
    }

    /**
     * Called again once request 102 for READ_EXTERNAL_STORAGE is granted, which then opens the
     * gallery.
     */
    @AfterPermissionGranted(galleryRequestCode)
    public void checkGalleryPermissions() {
        if (EasyPermissions.hasPermissions(activity, storagePermissions)) {
            openGallery();
        } else {
            if (fragment != null) {
                EasyPermissions.requestPermissions(fragment,
                        this.galleryRationale > 0 ? this.activity.getString(this.galleryRationale) : null,
                        galleryRequestCode,
                        storagePermissions
                );
            } else {
                EasyPermissions.requestPermissions(activity,
                        this.galleryRationale > 0 ? this.activity.getString(this.galleryRationale) : null,
                        galleryRequestCode,
                        storagePermissions
                );
            }

        }
    }
}
