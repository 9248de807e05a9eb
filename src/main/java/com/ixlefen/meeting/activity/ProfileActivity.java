/*
 * Fills the edit fields from app.myInfo and sends the edited values to the server. On success, the
 * server's accepted values are copied back into myInfo and saved before the screen closes. E-mail
 * verification has two steps. requestEmailCode asks the server for a code and, on success, opens
 * EmailVerifyDialog, whose onVerified callback stores the address as verified and refreshes the
 * state label. updateEmailState works out that label from myInfo and the field's current text.
 */
package com.ixlefen.meeting.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.data.MyInfo;
import com.ixlefen.meeting.dialog.EmailVerifyDialog;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

/**
 * Edits the profile fields the drawer shows (nickname, intro, age, region) and verifies an e-mail
 * address with a code the server mails to it. MainActivity's refreshNavHeader picks up the changes
 * on resume.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener
{
    private MyApplication app;

    private EditText nicknameEdit;
    private EditText introEdit;
    private EditText ageEdit;
    private EditText regionEdit;
    private EditText emailEdit;
    private TextView emailStateText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.label_edit_profile);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        app = (MyApplication) getApplicationContext();

        initViews();
    }

    private void initViews()
    {
        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        introEdit = (EditText) findViewById(R.id.etIntro);
        ageEdit = (EditText) findViewById(R.id.etAge);
        regionEdit = (EditText) findViewById(R.id.etRegion);
        emailEdit = (EditText) findViewById(R.id.etEmail);
        emailStateText = (TextView) findViewById(R.id.tvEmailState);
        findViewById(R.id.btSave).setOnClickListener(this);
        findViewById(R.id.btSendEmailCode).setOnClickListener(this);

        MyInfo myInfo = app.myInfo;
        nicknameEdit.setText(myInfo.nickname);
        introEdit.setText(myInfo.intro);
        // An age of 0 or below shows as an empty field, which saveProfile sends back as 0.
        ageEdit.setText(myInfo.age > 0 ? String.valueOf(myInfo.age) : "");
        regionEdit.setText(myInfo.region);
        emailEdit.setText(myInfo.email);
        // Runs after the e-mail field is filled, because the check compares against the field's
        // text.
        updateEmailState();
    }

    /**
     * "Verified" only while the address in the field is the one the server has verified.
     */
    private void updateEmailState()
    {
        boolean verified = app.myInfo.emailVerified && !app.myInfo.email.isEmpty()
                && app.myInfo.email.equalsIgnoreCase(emailEdit.getText().toString().trim());
        emailStateText.setText(verified ? R.string.profile_email_verified : R.string.profile_email_not_verified);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btSave:
                saveProfile();
                break;
            case R.id.btSendEmailCode:
                requestEmailCode();
                break;
        }
    }

    /**
     * An empty age is sent as 0; the server checks the nickname and the age range.
     */
    private void saveProfile()
    {
        String age = ageEdit.getText().toString().trim();
        // Every text field is trimmed before sending. The request is identified by the token.
        app.net.updateProfile(this, app.myInfo.token, nicknameEdit.getText().toString().trim(),
                introEdit.getText().toString().trim(), age.isEmpty() ? 0 : Integer.parseInt(age),
                regionEdit.getText().toString().trim(), new Net.NetCallback()
                {
                    @Override
                    public void onFailure(int code, String message)
                    {
                        Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Net.NetResponse response)
                    {
                        // Only the edited fields are taken over; the token, the chat password and
                        // the local settings stay as they are.
                        MyInfo result = ((Net.LoginResponse) response).myInfo;
                        app.myInfo.nickname = result.nickname;
                        app.myInfo.intro = result.intro;
                        app.myInfo.age = result.age;
                        app.myInfo.region = result.region;
                        // Saved before finishing, so the new values outlast the process.
                        app.myInfo.save(ProfileActivity.this);
                        Toast.makeText(ProfileActivity.this, R.string.profile_saved, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * The server mails a code to the typed address (and refuses an invalid one); the code is then
     * entered in EmailVerifyDialog, which checks it with the server.
     */
    private void requestEmailCode()
    {
        // Captured once, so the toast and the dialog use the address the code was sent to, even if
        // the field changes afterwards.
        final String email = emailEdit.getText().toString().trim();
        app.net.requestEmailCode(this, app.myInfo.userId, email, new Net.NetCallback()
        {
            @Override
            public void onFailure(int code, String message)
            {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(Net.NetResponse response)
            {
                Toast.makeText(ProfileActivity.this, getString(R.string.profile_email_code_sent, email), Toast.LENGTH_SHORT).show();
                new EmailVerifyDialog(ProfileActivity.this, email, new EmailVerifyDialog.VerifiedListener()
                {
                    @Override
                    public void onVerified(String verifiedEmail)
                    {
                        // The address confirmed by the dialog is stored and written back into the
                        // field, so the label shows it as verified.
                        app.myInfo.email = verifiedEmail;
                        app.myInfo.emailVerified = true;
                        app.myInfo.save(ProfileActivity.this);
                        emailEdit.setText(verifiedEmail);
                        updateEmailState();
                    }
                }).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        // Returns true because onBackPressed has already handled the navigation.
        return true;
    }
}
