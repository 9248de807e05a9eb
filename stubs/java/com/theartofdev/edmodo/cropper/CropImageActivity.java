/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (Android-Image-Cropper), which is
 * not served here. It has no crop window: it crops the picked image at once to the largest centred
 * rectangle of the asked aspect ratio (the whole image when the ratio is free), writes it as a JPEG
 * to the requested output uri and returns that uri (CropImage.ActivityResult), or the error with
 * CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);

        Intent result = new Intent();
        try
        {
            Uri output = crop(source, options);
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(output, null));
            setResult(RESULT_OK, result);
        }
        catch (Exception e)
        {
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, Bundle options) throws IOException
    {
        Bitmap image;
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null)
            throw new IOException("Cannot open " + source);
        try
        {
            image = BitmapFactory.decodeStream(in);
        }
        finally
        {
            in.close();
        }
        if (image == null)
            throw new IOException("Failed to decode image: " + source);

        // Largest centred rectangle with width:height = x:y, or the whole image when free.
        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (options.getBoolean(CropImage.OPTION_FIX_ASPECT_RATIO))
        {
            long x = options.getInt(CropImage.OPTION_ASPECT_RATIO_X, 1);
            long y = options.getInt(CropImage.OPTION_ASPECT_RATIO_Y, 1);
            if (width * y > height * x)
                cropWidth = (int) (height * x / y);
            else
                cropHeight = (int) (width * y / x);
        }
        Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);

        Uri output = options.getParcelable(CropImage.OPTION_OUTPUT_URI);
        if (output == null)
            output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));

        OutputStream out = getContentResolver().openOutputStream(output);
        if (out == null)
            throw new IOException("Cannot write " + output);
        try
        {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("Failed to write " + output);
        }
        finally
        {
            out.close();
        }
        return output;
    }
}
