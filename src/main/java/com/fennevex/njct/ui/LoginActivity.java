/*
 * Signs a user in: the login button checks connectivity and the form, then posts the credentials
 * with device and app details to the server. The JSON reply either stores the session fields in
 * local storage and opens WebActivity, or shows the server's message. The create-account and
 * forgot-password buttons only open their screens. initViews must run before setListeners, because
 * the listeners are attached to the views it looks up, and it also builds the connection checker
 * the click handler needs.
 */
package com.fennevex.njct.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fennevex.njct.BaseActivity;
import com.fennevex.njct.ConnectionManager;
import com.fennevex.njct.R;
import com.fennevex.njct.WebActivity;
import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.HttpReqRes;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener  {

    private EditText userNameEditText;
    private EditText passwdEditText;
    private Button btnCreateAccount;
    private Button signInButton;
    private TextView btnForgotPassword;
    /**
     * Built in initViews from the base context. onClick asks it about connectivity before any
     * login request, and an offline tap gets an alert instead.
     */
    private ConnectionManager con;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        setListeners();
    }

    private void setListeners() {
        btnCreateAccount.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        btnForgotPassword.setOnClickListener(this);
    }

    private void initViews() {
        userNameEditText = findViewById(R.id.edt_userNameEditText);
        passwdEditText = findViewById(R.id.edt_passwdEditText);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        signInButton = findViewById(R.id.btnLogin);
        btnForgotPassword = findViewById(R.id.btnForgotPassword);

         con = new ConnectionManager(getBaseContext());
    }


    @Override
    public void onClick(View v) {
        // One handler serves all three views and dispatches on view id. Only the login case
        // touches the network, and it validates the form only when online, so an offline tap marks
        // no field errors.
        switch (v.getId())
        {
            case R.id.btnCreateAccount:
                startActivity(new Intent(this, SignUpActivity.class));
                break;

            case R.id.btnForgotPassword:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;

            case R.id.btnLogin:
                if (con.isConnectingToInternet())
                {
                    if (isValidFields())
                    {
                        callLoginService();
                    }
                }
                else
                {
                    // Context.getDrawable(int) first exists at Lollipop, so older devices fall
                    // back to the plain dialog, which needs no icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Common.showSweetAlert(LoginActivity.this,getString(R.string.app_name),getString(R.string.noInternaetConnection),getDrawable( R.drawable.error_icon));
                    }else {
                        Common.showAlertDialog(LoginActivity.this,getString(R.string.noInternaetConnection));
                    }

                }

                break;
        }
    }

    /**
     * Both fields are trimmed, so a password with leading or trailing spaces is sent without them.
     * Besides the credentials, the request carries the device's ANDROID_ID and the app and OS
     * versions from Common, and autoLoginStatus is always Y here.
     */
    private void callLoginService() {
        String username = userNameEditText.getText().toString().trim();
        String pass = passwdEditText.getText().toString().trim();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("cmdAction", "checkUserLoginForMobile"));
        params.add(new BasicNameValuePair("deviceId",Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
        params.add(new BasicNameValuePair("txtUserName", username));
        params.add(new BasicNameValuePair("txtPwd", pass));
        params.add(new BasicNameValuePair("platform","android"));
        params.add(new BasicNameValuePair("appVersion",Common.getAppVersionName(this)));
        params.add(new BasicNameValuePair("appVersionCode",Common.getAppVersionCode(this)));
        params.add(new BasicNameValuePair("osVersion",Common.getOsVersion(this)));
        params.add(new BasicNameValuePair("autoLoginStatus","Y"));


        // the password is masked so it never reaches the log
        Log.d("callLoginService: ",params.toString().replace("txtPwd=" + pass, "txtPwd=***"));
        callService(params);

    }

    /**
     * Builds a new one-shot HttpReqRes for Common.url, tagged checkUserLoginForMobile, with
     * loading turned on and this activity set as its base. processrequest below ignores the tag,
     * since this is the only request this screen sends.
     */
    void callService(ArrayList<NameValuePair> params)
    {
        HttpReqRes httpreq = new HttpReqRes();
        httpreq.setUrl(Common.url);
        httpreq.setContext(this);
        httpreq.setRequestedfor("checkUserLoginForMobile");
        httpreq.setIsloading(true);
        httpreq.setParams(params);
        httpreq.setBaseActivity(this);
        httpreq.execute("");
    }

    @Override
    public void processrequest(String result, String requestedFor) {
        errorLog("response", result);
        try {
            // A reply that is not valid JSON, or that lacks any key read below, throws
            // JSONException. The catch only prints the trace, so nothing is stored and no dialog
            // appears.
            JSONObject jObject = new JSONObject(result);

            String status = jObject.getString("status");
            String message = jObject.getString("message");

            // matches treats its argument as a regex over the whole string, and success has no
            // special characters, so this is an exact comparison: Success or success! takes the
            // else branch.
            if (status.matches("success")) {

                JSONObject jData = jObject.getJSONObject("data");
                String userType = jData.getString("userType");
                String userName = jData.getString("userName");
                String userCode = jData.getString("userCode");
                String userPref = jData.getString("userPref");
                String userTypeCode = jData.getString("userTypeCode");
                String sessionIdForMobile = jData.getString("sessionIdForMobile");

                // All six data fields are read before anything is stored. A missing key therefore
                // throws before is_login is set, and this method never leaves storage
                // half-written.
                Common.setLocalBooleanStorage("is_login", true, LoginActivity.this);


                Common.setLocalStorage("login_user_type",userType,LoginActivity.this);
                Common.setLocalStorage("login_user_name",userName,LoginActivity.this);
                Common.setLocalStorage("login_user_pref",userPref,LoginActivity.this);
                Common.setLocalStorage("login_user_code",userCode,LoginActivity.this);
                Common.setLocalStorage("login_usertype_code",userTypeCode,LoginActivity.this);
                Common.setLocalStorage("login_session_id",sessionIdForMobile,LoginActivity.this);

                userNameEditText.setText("");
                passwdEditText.setText("");

                // CLEAR_TOP and NEW_TASK together with finish() take this screen off the back
                // stack, so Back from WebActivity does not return to the login form.
                Intent intent = new Intent(LoginActivity.this,WebActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();


            } else {
                // On any other status the server's own message is shown, and the user stays on the
                // filled form.
                Common.showAlertDialog(LoginActivity.this,message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processFailure(int errorCode) {
        errorLog("ErrorCOde","Error code is: "+errorCode);
    }

    /**
     * Every check runs even after an earlier one fails, so all bad fields are marked at once. An
     * empty username meets both the empty check and the format check, and each calls
     * setErrorOnEditText on the same field.
     */
    private boolean isValidFields() {
        boolean isValid = true;

        if (Common.isEmptyEditText(userNameEditText))
        {
            isValid = false;
            Common.setErrorOnEditText(this,userNameEditText, "Please enter Username");
        }

        if (!Common.isValidUsername(userNameEditText.getText().toString().trim()))
        {
            isValid = false;
            Common.setErrorOnEditText(this,userNameEditText,"Please enter valid Username");
        }

        if (Common.isEmptyEditText(passwdEditText))
        {
            isValid = false;
            Common.setErrorOnEditText(this,passwdEditText,"Please enter Password");
        }

        return isValid;
    }
}
