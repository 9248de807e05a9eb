/*
 * Screen for writing a new moment or editing one passed in the "moment_info" extra. Pictures are
 * tracked in three lists. imagePaths and uploadFlags stay index-aligned with one entry per
 * picture, while imageUrls feeds the adapter and also holds a trailing empty item. On submit,
 * validateAndSubmit uploads only the new local files through Net, appends the returned URLs to the
 * kept ones, and hands the result to submitMoment. submitMoment joins the URLs with "#" and calls
 * createMoment or updateMoment, depending on whether momentInfo is set.
 */
package com.ixlefen.meeting.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.adapter.MomentImageAdapter;
import com.ixlefen.meeting.data.MomentInfo;
import com.ixlefen.meeting.net.Net;
import com.ixlefen.meeting.utils.FileUtils;
import com.ixlefen.meeting.utils.ImagePicker;
import com.ixlefen.meeting.utils.KeyboardUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.ixlefen.meeting.dialog.MessageDialog;
import com.miniram.friendlay.R;

import java.util.ArrayList;
import java.util.List;

public class CreateMomentActivity extends BaseActivity implements ImagePicker.ImageCallback
{
    private MyApplication app;

    private ImagePicker imagePicker;
    private TextView categoryView;
    private EditText titleEdit;
    private EditText descEdit;
    private RecyclerView imageList;

    private MomentImageAdapter imageAdapter;
    private MomentInfo momentInfo;

    /**
     * Index-aligned with imagePaths; its size is the picture count that the empty check and the
     * limit of 6 both use.
     */
    private List<Integer> uploadFlags = null; // 0: uploaded before, 1: new local file
    private ArrayList<String> imagePaths = null; // uploaded url or local file path
    private ArrayList<String> imageUrls = null; // urls shown in the list

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_moment);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // initialize variables
        app =  (MyApplication) getApplicationContext();

        // momentInfo stays null when the extra is absent, which means create mode. A non-null
        // value makes submitMoment call updateMoment and lets Back leave without confirmation.
        if(getIntent() != null)
            momentInfo = (MomentInfo) getIntent().getSerializableExtra("moment_info");

        // initialize views
        initViews();

        // initialize data
        initData();
    }

    // create button click
    public void onCreateBtn_Click(View view)
    {
        validateAndSubmit();
    }

    private void initViews()
    {
        categoryView = (TextView) findViewById(R.id.tvCategory);
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showCategoryDialog();
            }
        });

        titleEdit = (EditText) findViewById(R.id.etTitle);
        descEdit = (EditText) findViewById(R.id.etDesc);

        imageList = (RecyclerView) findViewById(R.id.list);
        // Horizontal thumbnail row; setHasFixedSize tells RecyclerView that item changes do not
        // alter the list's own size.
        imageList.setHasFixedSize(true);
        imageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    private void submitMoment(List<String> newImageUrls)
    {
        // Joins the URLs with "#": ["a", "b", "c"] becomes "a#b#c", a single URL gets no
        // separator, and null or an empty list gives "".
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

        // categoryView's tag holds the category index as an Integer. validateAndSubmit has already
        // rejected a blank category text, and both initData and the dialog set text and tag
        // together, so the cast finds a value.
        if(momentInfo == null)
            app.net.createMoment(this, app.myInfo.token, (int)categoryView.getTag(), titleEdit.getText().toString(), images, descEdit.getText().toString(), new Net.NetCallback() {
                @Override
                public void onFailure(int errorCode, String message)
                {
                    // On failure only the server message is shown and the screen stays open, so
                    // the user can submit again.
                    Toast.makeText(CreateMomentActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(Net.NetResponse response)
                {
                    Toast.makeText(CreateMomentActivity.this,R.string.moment_create_completed, Toast.LENGTH_SHORT).show();
                    // The screen closes only after the server confirms the change.
                    finish();
                }
            });
        else
            app.net.updateMoment(this, app.myInfo.token, momentInfo.id, (int)categoryView.getTag(), titleEdit.getText().toString(), images, descEdit.getText().toString(), new Net.NetCallback() {
                @Override
                public void onFailure(int errorCode, String message)
                {
                    Toast.makeText(CreateMomentActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(Net.NetResponse response)
                {
                    Toast.makeText(CreateMomentActivity.this, R.string.moment_edit_completed, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
    }

    private void initData()
    {
        imagePicker = new ImagePicker(this, this);
        imagePicker.setCropSquare(false);
        uploadFlags = new ArrayList<>();
        imageUrls = new ArrayList<>();
        imagePaths = new ArrayList<>();

        // update moment
        if(momentInfo != null)
        {
            // The stored category is used as an index into the moment_category array, the same
            // index the dialog writes to the tag.
            String[] categories = getResources().getStringArray(R.array.moment_category);
            categoryView.setText(categories[momentInfo.category]);
            categoryView.setTag(momentInfo.category);

            titleEdit.setText(momentInfo.title);
            descEdit.setText(momentInfo.content);

            // Existing pictures are already on the server, so their URL goes into both lists with
            // flag 0 and validateAndSubmit reuses them without uploading.
            for(String imageUrl:momentInfo.images)
            {
                imageUrls.add(imageUrl);
                imagePaths.add(imageUrl);
                uploadFlags.add(0);
            }
        }

        // This trailing empty entry has no counterpart in imagePaths or uploadFlags, and
        // onImagePicked inserts new pictures before it.
        imageUrls.add("");
        imageAdapter = new MomentImageAdapter(imageUrls, imageListener);
        imageList.setAdapter(imageAdapter);
    }

    private void showCategoryDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.moment_select_category);

        final String[] categories = getResources().getStringArray(R.array.moment_category);
        builder.setItems(categories, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                categoryView.setText(categories[which]);
                // The tag stores the picked position, and submitMoment later sends it as the
                // category id.
                categoryView.setTag(which);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void openImagePicker()
    {
        imagePicker.showPickerDialog(R.string.permissions_camera_1, R.string.permissions_gallery_1);
    }

    private void validateAndSubmit()
    {
        // Checks run in order, and only the first failure is reported: category, then title, then
        // description, then at least one picture.
        if(StringUtils.isBlank(categoryView.getText().toString())) {
            Toast.makeText(this, R.string.moment_empty_category, Toast.LENGTH_SHORT).show();
        }else if(StringUtils.isBlank(titleEdit.getText().toString())) {
            Toast.makeText(this, R.string.moment_empty_title, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(descEdit.getText().toString())) {
            Toast.makeText(this, R.string.moment_empty_desc, Toast.LENGTH_SHORT).show();
        } else if(uploadFlags.size() < 1) {
            Toast.makeText(this, R.string.moment_empty_image, Toast.LENGTH_SHORT).show();
        } else {

            // split images uploaded before from new ones
            final ArrayList<String> uploaded = new ArrayList<>();
            final ArrayList<String> newImageUrls = new ArrayList<>();
            // Example: flags [0, 1, 0] with paths [u1, f2, u3] give uploaded [u1, u3] and
            // newImageUrls [f2]. After the upload the server URL for f2 is appended, so u1 and u3
            // are submitted first and the new picture last.
            for(int i = 0; i < uploadFlags.size(); i ++)
            {
                if(uploadFlags.get(i) == 0)
                    uploaded.add(imagePaths.get(i));
                else
                    newImageUrls.add(imagePaths.get(i));
            }

            // upload image
            int type = 2;
            // Only new local files are uploaded, with type 2 passed to uploadImages. On success
            // the returned URLs join the kept ones before submitMoment runs; on failure nothing is
            // submitted.
            if(!newImageUrls.isEmpty())
            {
                app.net.uploadImages(this, type, newImageUrls.toArray(new String[newImageUrls.size()]), new Net.NetCallback() {
                    @Override
                    public void onFailure(int errorCode, String message)
                    {
                        Toast.makeText(CreateMomentActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        Net.UploadResponse uploadResponse = (Net.UploadResponse) response;
                        uploaded.addAll(uploadResponse.urls);
                        submitMoment(uploaded);
                    }
                });
            }
            // create or update moment without new images to upload
            else
                submitMoment(uploaded);
        }
    }

    MomentImageAdapter.MomentImageListener imageListener = new MomentImageAdapter.MomentImageListener()
    {
        @Override
        public void onImageRemove(final int position)
        {
            MessageDialog.show(CreateMomentActivity.this,
                    R.string.moment_image_delete_title,
                    R.string.moment_image_delete_desc,
                    R.string.moment_image_delete_yes,
                    R.string.moment_image_delete_no, new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Only local files (flag 1) are deleted from disk, while server pictures are
                    // just dropped from the list.
                    if(uploadFlags.get(position) == 1)
                        FileUtils.deleteFile(imagePaths.get(position));

                    imageAdapter.removeImage(position);
                    // imagePaths and uploadFlags lose the same position, which keeps the two lists
                    // aligned.
                    imagePaths.remove(position);
                    uploadFlags.remove(position);
                }
            });
        }

        @Override
        public void onImagePreview(String url)
        {
            // The picker opens only while fewer than 6 pictures are attached; with 6 listed, the
            // limit toast is shown instead.
            if(uploadFlags.size() >= 6) {
                Toast.makeText(CreateMomentActivity.this, R.string.moment_upload_image_limit, Toast.LENGTH_SHORT).show();
            } else {
                openImagePicker();
            }
        }
    };

    @Override
    public void onImagePicked(String filePath)
    {
        // image selected and save path
        int index = imagePaths.size(); // inserted before the trailing "" item of imageUrls

        uploadFlags.add(1);
        imagePaths.add(index, filePath);

        // new image
        imageUrls.add(index, "file://" + filePath);

        // The whole row is redrawn, since the item is inserted in front of the trailing entry
        // rather than appended.
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Hides the soft keyboard when a touch that ends or moves lands outside the focused
        // EditText; WebView-internal editors are skipped.
        View view = getCurrentFocus();
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] scrCoords = new int[2];
            view.getLocationOnScreen(scrCoords);
            // Converts the raw screen coordinate into the parent's coordinates so it can be
            // compared with getLeft and getRight. For example, a view at screen x 100 with left
            // 20, touched at raw x 90, gives x = 90 + 20 - 100 = 10, which is less than 20, so the
            // keyboard hides.
            float x = event.getRawX() + view.getLeft() - scrCoords[0];
            float y = event.getRawY() + view.getTop() - scrCoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                KeyboardUtils.hideKeyboard(this);
            }
        }
        // The event is always passed on, so the touch still reaches its target view.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards every result to the picker, which reports a chosen file back through
        // onImagePicked.
        imagePicker.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Permission results are forwarded to the picker.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Up goes through onBackPressed, so it gets the same discard check.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed()
    {
        // Leaves without asking in edit mode, or when the title, description and picture list are
        // all empty. Otherwise it asks before discarding, and confirming calls finish.
        if(momentInfo != null || (StringUtils.isBlank(titleEdit.getText().toString()) &&
                StringUtils.isBlank(descEdit.getText().toString()) && imagePaths.size() <= 0))
            super.onBackPressed();
        else
        {
            MessageDialog.show(this, getString(R.string.common_confirm_title),
                    getString(R.string.moment_delete_confirm),
                    getString(R.string.common_confirm_yes),
                    getString(R.string.common_confirm_no), new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            finish();
                        }
                    });
        }
    }
}
