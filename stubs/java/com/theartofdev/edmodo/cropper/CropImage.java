/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImage (Android-Image-Cropper), which is not
 * served here: the builder that starts the crop screen (CropImageActivity) and the reader of its
 * result, with the library's request and result codes.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

public final class CropImage
{
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    // Keys of the options bundle
    static final String OPTION_OUTPUT_URI = "outputUri";
    static final String OPTION_FIX_ASPECT_RATIO = "fixAspectRatio";
    static final String OPTION_ASPECT_RATIO_X = "aspectRatioX";
    static final String OPTION_ASPECT_RATIO_Y = "aspectRatioY";

    private CropImage()
    {
    }

    /** Starts building a crop of the image at the given uri. */
    public static ActivityBuilder activity(Uri uri)
    {
        return new ActivityBuilder(uri);
    }

    /** The result the crop screen returned in onActivityResult's data, or null without data. */
    public static ActivityResult getActivityResult(Intent data)
    {
        return data != null ? (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder
    {
        private final Uri source;
        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri source)
        {
            this.source = source;
        }

        /** Where the cropped JPEG is written; without one it goes to a file in the cache folder. */
        public ActivityBuilder setOutputUri(Uri outputUri)
        {
            options.putParcelable(OPTION_OUTPUT_URI, outputUri);
            return this;
        }

        /** Fixes the crop to this width:height ratio; without it the crop is free. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY)
        {
            options.putInt(OPTION_ASPECT_RATIO_X, aspectRatioX);
            options.putInt(OPTION_ASPECT_RATIO_Y, aspectRatioY);
            options.putBoolean(OPTION_FIX_ASPECT_RATIO, true);
            return this;
        }

        /** The crop screen here draws no guidelines, so this changes nothing. */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines)
        {
            return this;
        }

        public Intent getIntent(Context context)
        {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, options);
            return intent;
        }

        /** The result comes back to the activity's onActivityResult. */
        public void start(Activity activity)
        {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        /** The result comes back to the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment)
        {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** The cropped image's uri, or the error that stopped the crop. */
    public static final class ActivityResult implements Parcelable
    {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error)
        {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri()
        {
            return uri;
        }

        public Exception getError()
        {
            return error;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>()
        {
            @Override
            public ActivityResult createFromParcel(Parcel in)
            {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                Exception error = (Exception) in.readSerializable();
                return new ActivityResult(uri, error);
            }

            @Override
            public ActivityResult[] newArray(int size)
            {
                return new ActivityResult[size];
            }
        };
    }
}
