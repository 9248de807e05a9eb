/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper), which is not
 * served here. Only its option enum is used by the app; the stand-in crop screen has no view.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView
{
    /** When the crop window's guidelines are drawn. */
    public enum Guidelines
    {
        OFF,
        ON_TOUCH,
        ON
    }
}
