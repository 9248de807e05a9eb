/*
 * Screen for posting a talk made of a description and at most one picture. onImagePicked stores
 * the chosen file path and shows a preview. validateAndSubmit requires a description and uploads
 * the picture first when one was picked. submitTalk then joins the returned URLs with "#" and
 * sends them with the description through Net.createTalk. Back and Up ask for confirmation once
 * anything has been entered.
 */
package com.ixlefen.meeting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.ImagePicker;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CreateTalkActivity extends BaseActivity implements ImagePicker.ImageCallback
{
    private MyApplication app;

    private EditText descEdit;
    private ImagePicker imagePicker;
    private ImageView uploadImage;
    /**
     * Local path of the single picked picture; it is null until a pick, and each new pick replaces
     * the previous one.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talk);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // initialize variables
        app =  (MyApplication) getApplicationContext();
        // Built before initViews, whose gallery button opens this picker.
        imagePicker = new ImagePicker(this, this);
        imagePicker.setCropSquare(false);

        initViews();
    }

    // create new talk event
    public void onCreateBtn_Click(View view)
    {
        validateAndSubmit();
    }

    private void initViews()
    {
        descEdit = (EditText) findViewById(R.id.etDesc);
        uploadImage = (ImageView) findViewById(R.id.ivUpload);
        findViewById(R.id.btFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // pick talk image
                imagePicker.showPickerDialog(R.string.permissions_camera_1, R.string.permissions_gallery_1);
            }
        });
    }

    private void submitTalk(List<String> newImageUrls)
    {
        // Same "#" join as for moments: ["a", "b"] becomes "a#b", a single URL stays as it is, and
        // none gives "".
        String images = "";
        if(newImageUrls != null)
        {
            for(int i = 0; i < newImageUrls.size(); i ++)
            {
                if(images.isEmpty())
                    images = newImageUrls.get(i);
                else
                    images += "#" + newImageUrls.get(i);
            }
        }

        // The picture string comes from the upload step, or is "" when no picture was picked.
        app.net.createTalk(this, app.myInfo.token, "", images, descEdit.getText().toString(), new Net.NetCallback() {
            @Override
            public void onFailure(int errorCode, String message)
            {
                Toast.makeText(CreateTalkActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Net.NetResponse response)
            {
                Toast.makeText(CreateTalkActivity.this,R.string.talk_create_completed, Toast.LENGTH_SHORT).show();
                // Closes only after the server accepts the talk; on failure the toast is shown and
                // the user can try again.
                finish();
            }
        });
    }

    private void validateAndSubmit()
    {
        // The description is the only required field; the picture is optional.
        if (StringUtils.isBlank(descEdit.getText().toString())) {
            Toast.makeText(this, R.string.talk_empty_desc, Toast.LENGTH_SHORT).show();
        } else {

            // collect the image to upload
            final ArrayList<String> uploaded = new ArrayList<>();
            final ArrayList<String> newImageUrls = new ArrayList<>();
            // At most one file is collected, taken from imagePath.
            if(!StringUtils.isBlank(imagePath))
                newImageUrls.add(imagePath);

            // upload image
            int type = 1;
            // With a picture, submitTalk waits for the upload (type 1) and receives the returned
            // URLs. Without one it runs at once with an empty list, which gives "".
            if(!newImageUrls.isEmpty())
            {
                app.net.uploadImages(this, type, newImageUrls.toArray(new String[newImageUrls.size()]), new Net.NetCallback() {
                    @Override
                    public void onFailure(int errorCode, String message)
                    {
                        Toast.makeText(CreateTalkActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        Net.UploadResponse uploadResponse = (Net.UploadResponse) response;
                        uploaded.addAll(uploadResponse.urls);
                        submitTalk(uploaded);
                    }
                });
            }
            // create talk without image
            else
                submitTalk(uploaded);
        }
    }

    @Override
    public void onImagePicked(String filePath)
    {
        // image selected and save path
        this.imagePath = filePath;

        // show
        ImageLoader.getInstance().displayImage("file://" + imagePath, uploadImage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Same keyboard rule as in CreateMomentActivity: a touch that ends or moves outside the
        // focused EditText hides the keyboard, after the coordinates are shifted from screen space
        // into the parent's space.
        View view = getCurrentFocus();
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] scrCoords = new int[2];
            view.getLocationOnScreen(scrCoords);
            float x = ev.getRawX() + view.getLeft() - scrCoords[0];
            float y = ev.getRawY() + view.getTop() - scrCoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                KeyboardUtils.hideKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes results on so the picker can deliver a file through onImagePicked.
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up uses the Back path, so the unsaved-input check applies.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed()
    {
        // Leaves directly only when no description was typed and no picture was picked. Otherwise
        // a confirm dialog appears, and finish runs only on yes.
        if(StringUtils.isBlank(descEdit.getText().toString()) && StringUtils.isBlank(imagePath))
            super.onBackPressed();
        else
        {
            MessageDialog.show(this, R.string.common_confirm_title,
                    R.string.talk_delete_confirm,
                    R.string.common_confirm_yes,
                    R.string.common_confirm_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            finish();
                        }
                    });
        }
    }
}
