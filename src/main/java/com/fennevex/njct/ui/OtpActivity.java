/*
 * Finishes sign-up with a one-time code. The registration details arrive as intent extras: the
 * verify button sends them with the typed code, and the resend label asks the server for a new
 * code. Both requests go to Common.urlRegistration, and processrequest switches on the
 * requestedFor tags that verifyOtp and resendOtp set. A successful verification shows a dialog
 * whose button opens LoginActivity. A resend reply hides the resend label behind a 60-second
 * countdown, which onDestroy cancels if it is still running.
 */
package com.fennevex.njct.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.fennevex.njct.BaseActivity;
import com.fennevex.njct.ConnectionManager;
import com.fennevex.njct.R;
import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.HttpReqRes;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends BaseActivity implements View.OnClickListener {

    private EditText edt_otp;
    private TextView lblResendOtp;
    private TextView lblVerifyMobile;
    private TextView lblTimerValue;
    /**
     * Replaced on every request, so it refers only to the most recent one sent.
     */
    private HttpReqRes httpreq;
    private Button btnVerifyOtp;
    /**
     * These fields hold the sign-up extras read in initViews. getStringExtra gives null for an
     * absent key, and verify and resend send the values exactly as read.
     */
    private String mobile_put;
    private String typeId_put;
    private String username_put;
    private String email_put;
    private String fullname_put;
    private String pwd_put;
    private LinearLayout llBackOtp;
    private LinearLayout llOtpTimer;
    private ConnectionManager con;
    /**
     * Null until the first resend reply arrives. After that it holds the latest countdown, which
     * onDestroy cancels.
     */
    private CountDownTimer resendTimer;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        initViews();
        setListeners();
    }

    private void setListeners() {
        btnVerifyOtp.setOnClickListener(this);
        llBackOtp.setOnClickListener(this);
        lblResendOtp.setOnClickListener(this);
    }

    private void initViews() {
        edt_otp = findViewById(R.id.edt_otp);
        lblResendOtp = findViewById(R.id.lblResendOtp);
        lblVerifyMobile = findViewById(R.id.lblVerifyMobile);
        lblTimerValue = findViewById(R.id.lblTimerValue);
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);
        llBackOtp = findViewById(R.id.llBackOtp);
        llOtpTimer = findViewById(R.id.llOtpTimer);

        // The extras are read once here, so every later request sends the values the starting
        // intent carried.
        Intent i = getIntent();
        username_put = i.getStringExtra("username_rqst");
        fullname_put = i.getStringExtra("fullname_rqst");
        mobile_put = i.getStringExtra("mobile_rqst");
        typeId_put = i.getStringExtra("typeId_rqst");
        email_put = i.getStringExtra("email_rqst");
        pwd_put = i.getStringExtra("pwd_rqst");

        lblVerifyMobile.setText("+91 - "+mobile_put);

        con = new ConnectionManager(getBaseContext());
    }

    @Override
    public void onClick(View v) {

        // Both network actions check connectivity first. Verify validates the code only when
        // online, and resend has no field to validate.
        switch (v.getId()) {
            case R.id.llBackOtp:
                onBackPressed();
                break;

            case R.id.lblResendOtp:

                if (con.isConnectingToInternet()) {
                    resendOtpFromService();
                } else {
                    // getDrawable(int) needs Lollipop, so older devices get the plain dialog
                    // below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Common.showSweetAlert(OtpActivity.this, getString(R.string.app_name), getString(R.string.noInternaetConnection), getDrawable(R.drawable.error_icon));
                    } else {
                        Common.showAlertDialog(OtpActivity.this, getString(R.string.noInternaetConnection));
                    }

                }

                break;

            case R.id.btnVerifyOtp:

                if (con.isConnectingToInternet()) {
                    if (isValidFields()) {
                        verifyOtpFromService();

                    }
                } else {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Common.showSweetAlert(OtpActivity.this, getString(R.string.app_name), getString(R.string.noInternaetConnection), getDrawable(R.drawable.error_icon));
                    } else {
                        Common.showAlertDialog(OtpActivity.this, getString(R.string.noInternaetConnection));
                    }

                }

                break;
        }
    }

    /**
     * Verifying the code is also the registration request itself: all six extras and the trimmed
     * code go in one post under userRegistrationForMobile.
     */
    private void verifyOtpFromService() {

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmdAction","userRegistrationForMobile"));
        params.add(new BasicNameValuePair("username",username_put));
        params.add(new BasicNameValuePair("mobile",mobile_put));
        params.add(new BasicNameValuePair("typeId",typeId_put));
        params.add(new BasicNameValuePair("email",email_put));
        params.add(new BasicNameValuePair("fullname",fullname_put));
        params.add(new BasicNameValuePair("pwd",pwd_put));
        params.add(new BasicNameValuePair("newOTP",edt_otp.getText().toString().trim()));


        verifyOtp(params,"userRegistrationForMobile");
    }


    /**
     * Set up exactly like resendOtp apart from its params. requestedFor must equal a case in
     * processrequest, because that switch has no default and silently drops any other tag.
     */
    void verifyOtp(ArrayList<NameValuePair> params, String requestedFor)
    {

        httpreq= new HttpReqRes();
        httpreq.setUrl(Common.urlRegistration);
        httpreq.setContext(this);
        httpreq.setRequestedfor(requestedFor);
        httpreq.setIsloading(true);
        httpreq.setParams(params);
        httpreq.setBaseActivity(this);
        httpreq.execute("");

    }

    /**
     * Resend sends only four of the extras and leaves out email and password.
     */
    private void resendOtpFromService() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cmdAction","resendOtpRegistrationForMobile"));
        params.add(new BasicNameValuePair("username",username_put));
        params.add(new BasicNameValuePair("mobile",mobile_put));
        params.add(new BasicNameValuePair("typeId",typeId_put));
        params.add(new BasicNameValuePair("fullname",fullname_put));

        resendOtp(params,"resendOtpRegistrationForMobile");
    }


    void resendOtp(ArrayList<NameValuePair> params, String requestedFor)
    {
        httpreq= new HttpReqRes();
        httpreq.setUrl(Common.urlRegistration);
        httpreq.setContext(this);
        httpreq.setRequestedfor(requestedFor);
        httpreq.setIsloading(true);
        httpreq.setParams(params);
        httpreq.setBaseActivity(this);
        httpreq.execute("");
    }


    @Override
    public void processrequest(String result, String requestedFor) {
        // Each case parses its own reply. A JSONException in either case only prints a trace, so
        // the user sees nothing.
        switch (requestedFor)
        {
            case "userRegistrationForMobile" :


                errorLog("response", result);
                try {
                    JSONObject jObject = new JSONObject(result);

                    String status = jObject.getString("status");
                    String message = jObject.getString("message");

                    // A regex match over the whole string, which here amounts to an exact
                    // comparison with success.
                    if (status.matches("success"))
                    {
                       // Success uses the local dialog, whose button leads to login. Failure uses
                       // Common's dialog and leaves the user here to correct the code or resend.
                       showAlertDialog(message);
                    } else {
                        Common.showAlertDialog(OtpActivity.this,message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;


            case  "resendOtpRegistrationForMobile":
                errorLog("response", result);
                try {
                    JSONObject jObject = new JSONObject(result);
                    // Only message is read and status is never checked, so any parseable reply
                    // that has a message starts the countdown.
                    String message = jObject.getString("message");

                    Common.showAlertDialog(OtpActivity.this,message);

                    // Hiding the label stops a second resend from starting until onFinish shows it
                    // again, so this path runs only one timer at a time.
                    lblResendOtp.setVisibility(View.GONE);
                    llOtpTimer.setVisibility(View.VISIBLE);
                    // The countdown runs 60000 ms and ticks every 1000 ms. onTick uses integer
                    // division, so 42500 ms remaining shows 42.
                    resendTimer = new CountDownTimer(60000,1000)
                    {

                        @Override
                        public void onTick(long millis) {
                            lblTimerValue.setText(" Send Code in : "+millis/1000);
                        }

                        @Override
                        public void onFinish() {

                            llOtpTimer.setVisibility(View.GONE);
                            lblResendOtp.setVisibility(View.VISIBLE);
                        }
                    }.start();




                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running resend countdown, so it no longer holds this screen.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    /**
     * Used only after a successful verification. Its single button sends the user to sign in with
     * the new account.
     */
    private void showAlertDialog(String message) {

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(OtpActivity.this, LoginActivity.class);
                        // With CLEAR_TOP, if a LoginActivity is already in the task, the screens
                        // above it are closed. Together with finish(), this screen never stays
                        // behind login.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                })
                .show();

    }

    @Override
    public void processFailure(int errorCode) {
        errorLog("ErrorCOde","Error code is: "+errorCode);
    }

    /**
     * Only emptiness is checked; the code's length and whether it is digits are not checked here.
     */
    private boolean isValidFields() {
        boolean isValid = true;


        if (Common.isEmptyEditText(edt_otp))
        {
            isValid = false;
            Common.setErrorOnEditText(this,edt_otp, "Please enter value for OTP");
        }

        return isValid;
    }
}
