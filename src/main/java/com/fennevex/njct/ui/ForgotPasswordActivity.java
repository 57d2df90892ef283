/*
 * Lets a user ask the server to recover a forgotten username or password, identified by user type
 * and mobile number. onCreate must call initViews before setListeners, because the listeners are
 * attached to the views found there. Two radio buttons in a segmented group set the static TYPE,
 * which decides which fields are shown, checked by isValidFields and sent by
 * callForgotPasswordService. Submitting goes through a connection check, a user-type check and
 * field validation before callService posts the request. processrequest shows the server's message
 * and closes the screen on success. A right swipe on the form acts like Back.
 */
package com.fennevex.njct.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fennevex.njct.BaseActivity;
import com.fennevex.njct.ConnectionManager;
import com.fennevex.njct.R;
import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.Constants;
import com.fennevex.njct.utils.FillComboBean;
import com.fennevex.njct.utils.HttpReqRes;
import com.fennevex.njct.utils.ListViewDialog;
import com.fennevex.njct.utils.OnSwipeTouchListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView btnReset, lblSpnUserType;
    private Button btnSubmitForgotPass;
    private EditText edt_Username_ForgotPassword, edt_Mobile_ForgotPassword;
    private ConnectionManager con;
    private HttpReqRes httpreq;
    private LinearLayout llBackForgotPassword,llMainLayoutForgotPass;
    private ListViewDialog userTypeListDialog;
    /**
     * Filled once in setListeners; its first entry, code "0", is the placeholder that the dialog
     * shows as selected at start and after reset.
     */
    ArrayList<FillComboBean> userTypelist = new ArrayList<>();

    private SegmentedGroup forgotpass_SegmentGroup;
    private RadioButton rdbtn_Username, rdbtn_Password;
    private ScrollView scrollview_forgot_layout;
    /**
     * Static, so the value persists across instances of this activity. initViews sets it to
     * username mode, as the checked button shows; then only onCheckedChanged changes it.
     */
    private static String TYPE = Constants.USERNAME_FORGOT_TYPE;
    /**
     * Code of the chosen user type; "0" means none chosen, and submit then shows an alert instead
     * of sending.
     */
    private String selectedUserType = "0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        initViews();
        setListeners();
    }

    private void setListeners() {
        lblSpnUserType.setOnClickListener(this);
        btnSubmitForgotPass.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        llBackForgotPassword.setOnClickListener(this);

        // setListeners runs only from onCreate, so the list receives the three items once.
        userTypelist.addAll(getUserTypeItems());

        userTypeListDialog = new ListViewDialog(this, "User Type", userTypelist);

        userTypeListDialog.setOnItemSelectListener(new ListViewDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(FillComboBean fillComboBean) {
                lblSpnUserType.setText(fillComboBean.getName());
                // The code, not the label, is what gets sent, e.g. choosing
                // "Teacher/Mentor/Parent" sends "5".
                selectedUserType = fillComboBean.getCode();
            }
        });
        userTypeListDialog.setSelectedItemPosition(userTypelist.get(0));

        rdbtn_Username.setOnCheckedChangeListener(this);
        rdbtn_Password.setOnCheckedChangeListener(this);

        // Both the scroll view and the inner layout get a swipe listener, so a right swipe caught
        // by either one goes back.
        scrollview_forgot_layout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                ForgotPasswordActivity.this.onBackPressed();
            }
        });
        llMainLayoutForgotPass.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                ForgotPasswordActivity.this.onBackPressed();
            }
        });
    }

    private void initViews() {
        btnSubmitForgotPass = findViewById(R.id.btnSubmitForgotPass);
        btnReset = findViewById(R.id.btnReset);
        lblSpnUserType = findViewById(R.id.lblSpnUserType);
        edt_Username_ForgotPassword = findViewById(R.id.edt_Username_ForgotPassword);
        edt_Mobile_ForgotPassword = findViewById(R.id.edt_Mobile_ForgotPassword);
        llMainLayoutForgotPass = findViewById(R.id.llMainLayoutForgotPass);
        llBackForgotPassword = findViewById(R.id.llBackForgotPassword);
        scrollview_forgot_layout = findViewById(R.id.scrollview_forgot_layout);

        forgotpass_SegmentGroup = findViewById(R.id.forgotpass_SegmentGroup);
        rdbtn_Username = findViewById(R.id.rdbtn_Username);
        rdbtn_Password = findViewById(R.id.rdbtn_Password);
        // This runs before setListeners attaches the change listener, so this first check does not
        // call onCheckedChanged; TYPE is set here to match.
        forgotpass_SegmentGroup.check(R.id.rdbtn_Username);
        TYPE = Constants.USERNAME_FORGOT_TYPE;

        // onClick uses this to test connectivity before any request is built.
        con = new ConnectionManager(getBaseContext());
    }

    private ArrayList<FillComboBean> getUserTypeItems() {
        ArrayList<FillComboBean> list = new ArrayList<>();
        list.add(new FillComboBean("0", "User Type"));
        list.add(new FillComboBean("1", "Student"));
        list.add(new FillComboBean("5", "Teacher/Mentor/Parent"));
        return list;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lblSpnUserType:
                userTypeListDialog.show();
                break;

            case R.id.btnSubmitForgotPass:
                if (con.isConnectingToInternet()) {
                    // Checks run in order: connection, then user type, then fields; e.g. with
                    // "Student" chosen, the code is "1" and validation decides whether the request
                    // goes out.
                    if (!selectedUserType.equals("0")) {
                        if (isValidFields()) {
                            callForgotPasswordService();
                        }
                    } else {
                        Common.showAlertDialog(ForgotPasswordActivity.this, "Please make a selection for 'User Type'.");
                    }
                } else {
                    // Context.getDrawable(int) needs API 21, so older devices get the plain alert
                    // without an icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Common.showSweetAlert(ForgotPasswordActivity.this, getString(R.string.app_name), getString(R.string.noInternaetConnection),
                                getDrawable(R.drawable.error_icon));
                    } else {
                        Common.showAlertDialog(this, getString(R.string.noInternaetConnection));
                    }
                }
                break;

            case R.id.btnReset:
                reset();
                break;

            case R.id.llBackForgotPassword:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rdbtn_Username:
                // Switching buttons also fires a call for the button being unchecked; the
                // isChecked test makes only the newly checked one act.
                if (isChecked) {
                    TYPE = Constants.USERNAME_FORGOT_TYPE;
                    // Username mode needs only the mobile number, so the username field is hidden;
                    // password mode shows both.
                    edt_Username_ForgotPassword.setVisibility(View.GONE);
                    edt_Mobile_ForgotPassword.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.rdbtn_Password:
                if (isChecked) {
                    TYPE = Constants.PASSWORD_FORGOT_TYPE;
                    edt_Username_ForgotPassword.setVisibility(View.VISIBLE);
                    edt_Mobile_ForgotPassword.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void reset() {
        // With the listeners attached, checking the username button runs onCheckedChanged when its
        // state changes, which resets TYPE and the field visibility.
        forgotpass_SegmentGroup.check(R.id.rdbtn_Username);
        userTypeListDialog.clearSelection();
        userTypeListDialog.setSelectedItemPosition(userTypelist.get(0));
        edt_Mobile_ForgotPassword.setText("");
        edt_Username_ForgotPassword.setText("");
    }

    @Override
    public void processrequest(String data, String requestedfor) {
        errorLog("response", data);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
            String status = jsonObject.getString("status");
            // The server message is shown for any status; a missing status or message key throws
            // JSONException, which is only printed.
            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
            // Only a success clears the form and closes the screen; otherwise the entered values
            // stay for correction.
            if (status.matches("success")) {
                edt_Mobile_ForgotPassword.setText("");
                edt_Username_ForgotPassword.setText("");
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processFailure(int errorcode) {
        // Failures are only logged here; the form keeps its values.
        errorLog("ErrorCOde", "Error code is: " + errorcode);
    }

    private boolean isValidFields() {
        // Every check runs rather than returning at the first failure, so each bad field shows its
        // own error at once.
        boolean isValid = true;

        // The username is checked only in password mode, where its field is visible; the mobile
        // number is checked in both modes.
        if (TYPE.equals(Constants.PASSWORD_FORGOT_TYPE)) {
            if (Common.isEmptyEditText(edt_Username_ForgotPassword)) {
                isValid = false;
                Common.setErrorOnEditText(this, edt_Username_ForgotPassword, "Please enter Username");
            } else if (!Common.isValidUsername(edt_Username_ForgotPassword.getText().toString().trim())) {
                isValid = false;
                Common.setErrorOnEditText(this, edt_Username_ForgotPassword, "Please enter valid Username");
            }
        }

        if (Common.isEmptyEditText(edt_Mobile_ForgotPassword)) {
            isValid = false;
            Common.setErrorOnEditText(this, edt_Mobile_ForgotPassword, "Please enter Mobile No");
        } else if (!Common.isValidMobile(edt_Mobile_ForgotPassword.getText().toString().trim())) {
            isValid = false;
            Common.setErrorOnEditText(this, edt_Mobile_ForgotPassword, "Please enter valid value for Mobile No");
        }

        return isValid;
    }

    private void callForgotPasswordService() {

        String userName = edt_Username_ForgotPassword.getText().toString().trim();
        String mobileNo = edt_Mobile_ForgotPassword.getText().toString().trim();

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("cmdAction", Constants.CHECK_FORGOT_PASSWORD));
        params.add(new BasicNameValuePair(Constants.KEY_REST_PWD_TYPE, TYPE));
        params.add(new BasicNameValuePair(Constants.KEY_USER_TYPE, selectedUserType));
        params.add(new BasicNameValuePair(Constants.KEY_FORGOT_PWD_MOBILE_NO, mobileNo));
        // In username mode four pairs are sent; password mode adds the login id as a fifth.
        if (TYPE.equals(Constants.PASSWORD_FORGOT_TYPE)) {
            params.add(new BasicNameValuePair(Constants.KEY_FORGOT_PWD_LOGIN_ID, userName));
        }
        Log.d("callForgotPasswordService: ", params.toString());
        callService(params, Constants.CHECK_FORGOT_PASSWORD);
    }

    void callService(ArrayList<NameValuePair> params, String requestedfor) {
        httpreq = new HttpReqRes();
        httpreq.setUrl(Common.urlForgotPass);
        httpreq.setContext(this);
        httpreq.setRequestedfor(requestedfor);
        // Passes true to setIsloading, while the video history report passes false.
        httpreq.setIsloading(true);
        httpreq.setParams(params);
        httpreq.setBaseActivity(this);
        httpreq.execute("");
    }
}
