package com.ixlefen.meeting.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixlefen.meeting.MyApplication;
import com.ixlefen.meeting.net.Net;
import com.miniram.friendlay.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher. A signed-in user goes straight on to MainActivity; anyone else signs in (e-mail,
 * password) or signs up (also nickname and gender) with the app server. The user the server returns
 * becomes MyApplication.myInfo and is saved, then MainActivity opens and this screen closes.
 * Before that, location (which MainActivity only uses once granted) and the phone state (read by
 * CTools.getIMEI) are asked for in one request; MainActivity opens once they are answered.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener
{
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    private static final int REQUEST_PERMISSIONS = 1;

    private MyApplication app;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText nicknameEdit;
    private RadioGroup genderGroup;

    private final Net.NetCallback loginCallback = new Net.NetCallback()
    {
        @Override
        public void onSuccess(Net.NetResponse response)
        {
            Net.LoginResponse result = (Net.LoginResponse) response;
            app.myInfo = result.myInfo;
            app.myInfo.save(LoginActivity.this);
            openMain();
        }

        @Override
        public void onFailure(int code, String message)
        {
            setBusy(false);
            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplicationContext();

        if (app.myInfo.isLoggedIn())
        {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);
        emailEdit = (EditText) findViewById(R.id.etEmail);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        nicknameEdit = (EditText) findViewById(R.id.etNickname);
        genderGroup = (RadioGroup) findViewById(R.id.rgGender);
        findViewById(R.id.btSignIn).setOnClickListener(this);
        findViewById(R.id.btSignUp).setOnClickListener(this);
        initBaseActivity();
    }

    @Override
    public void onClick(View v)
    {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        switch (v.getId())
        {
            case R.id.btSignIn:
                setBusy(true);
                app.net.signIn(this, email, password, loginCallback);
                break;
            case R.id.btSignUp:
                // -1 (no choice) is refused by the server with its own message.
                int checked = genderGroup.getCheckedRadioButtonId();
                int gender = checked == R.id.rbMale ? 0 : checked == R.id.rbFemale ? 1 : -1;
                setBusy(true);
                app.net.signUp(this, email, password, nicknameEdit.getText().toString().trim(), gender, loginCallback);
                break;
        }
    }

    private void setBusy(boolean busy)
    {
        findViewById(R.id.btSignIn).setEnabled(!busy);
        findViewById(R.id.btSignUp).setEnabled(!busy);
        findViewById(R.id.pbLogin).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void openMain()
    {
        if (!EasyPermissions.hasPermissions(this, PERMISSIONS))
        {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
            return;
        }
        startMain();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted or not, the main screen opens.
        if (requestCode == REQUEST_PERMISSIONS)
        {
            startMain();
        }
    }

    private void startMain()
    {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
