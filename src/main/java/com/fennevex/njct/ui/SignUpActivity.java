/*
 * Runs the sign-up screen: it collects a full name, an optional e-mail, a mobile number, a
 * username, a password and a user type, checks them on the device, and then sends two chained
 * requests to the registration URL. Tapping Create Account checks the connection, the chosen type
 * and the fields, then asks the server whether the username exists. Only a success reply to that
 * first request starts the second one, which asks for a registration OTP. Both requests reuse one
 * HttpReqRes field, and their replies come back through processrequest, which routes on the tag
 * sent with each request. A success reply to the second request opens OtpActivity with the entered
 * and returned details.
 */
package com.fennevex.njct.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fennevex.njct.BaseActivity;
import com.fennevex.njct.ConnectionManager;
import com.fennevex.njct.R;
import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.FillComboBean;
import com.fennevex.njct.utils.HttpReqRes;
import com.fennevex.njct.utils.ListViewDialog;
import com.fennevex.njct.utils.OnSwipeTouchListener;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Replaced by a new instance for every request, so it only refers to the most recent call.
     */
    private HttpReqRes httpreq;
    private ConnectionManager con;
    private ScrollView scroll_Signup_layout;
    private LinearLayout llBackSignUp, llMainSignupLayout;
    private EditText edt_FullnameSignUp, edt_EmailIdSignUp, edt_MobileSignUp, edt_UsernameSignUp, edt_PasswordSignUp, edt_RetypePasswordSignUp;
    private TextView lblSpnSelectLogin, lblPassValidate;
    private Button btnCreateAccount;
    private ListViewDialog selectLoginListDialog;
    /**
     * Code of the chosen user type ("0", "1" or "5"), assigned only by the list dialog's item
     * callback and sent as cmbUserType.
     */
    private String selectedSelectLoginType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Views must be looked up before setListeners, which attaches handlers to them and reads
        // them.
        initViews();
        setListeners();
    }

    private void setListeners() {
        lblSpnSelectLogin.setOnClickListener(this);
        llBackSignUp.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);

        // The dialog gets its own copy of the list, so getSelectLoginItems builds a fresh one.
        final ArrayList<FillComboBean> tempListSelectLogin = new ArrayList<>();
        tempListSelectLogin.addAll(getSelectLoginItems());

        selectLoginListDialog = new ListViewDialog(SignUpActivity.this, "Select Login", tempListSelectLogin);
        selectLoginListDialog.setOnItemSelectListener(new ListViewDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(FillComboBean fillComboBean) {
                lblSpnSelectLogin.setText(fillComboBean.getName());
                selectedSelectLoginType = fillComboBean.getCode();
            }
        });

        // Marks the placeholder entry, code "0", as the dialog's initial selection; onClick
        // refuses to continue while the type is still "0".
        selectLoginListDialog.setSelectedItemPosition(tempListSelectLogin.get(0));

        // The swipe handler is put on both the outer layout and the scroll view, so a right swipe
        // over either one goes back.
        llMainSignupLayout.setOnTouchListener(new OnSwipeTouchListener(SignUpActivity.this) {
            public void onSwipeRight() {
                onBackPressed();
            }
        });

        scroll_Signup_layout.setOnTouchListener(new OnSwipeTouchListener(SignUpActivity.this) {
            public void onSwipeRight() {
                onBackPressed();
            }
        });


    }

    private void initViews() {
        lblPassValidate = findViewById(R.id.lblPassValidate);
        lblSpnSelectLogin = findViewById(R.id.lblSpnSelectLogin);
        btnCreateAccount = findViewById(R.id.btnCreateAccountSignup);
        llMainSignupLayout = findViewById(R.id.llMainSignupLayout);
        scroll_Signup_layout = findViewById(R.id.scroll_Signup_layout);
        llBackSignUp = findViewById(R.id.llBackSignUp);
        edt_FullnameSignUp = findViewById(R.id.edt_FullnameSignUp);
        edt_EmailIdSignUp = findViewById(R.id.edt_EmailIdSignUp);
        edt_MobileSignUp = findViewById(R.id.edt_MobileSignUp);
        edt_UsernameSignUp = findViewById(R.id.edt_UsernameSignUp);
        edt_PasswordSignUp = findViewById(R.id.edt_PasswordSignUp);
        edt_RetypePasswordSignUp = findViewById(R.id.edt_RetypePasswordSignUp);

        // getBaseContext is used here rather than the activity itself.
        con = new ConnectionManager(getBaseContext());
    }

    /**
     * Entry codes are what the server receives as cmbUserType; "0" is only a prompt and never gets
     * past onClick.
     */
    private ArrayList<FillComboBean> getSelectLoginItems() {
        ArrayList<FillComboBean> lbllist = new ArrayList<>();

        lbllist.add(new FillComboBean("0", "Select Login"));
        lbllist.add(new FillComboBean("1", "Student"));
        lbllist.add(new FillComboBean("5", "Teacher/Mentor/Parent"));

        return lbllist;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lblSpnSelectLogin:
                selectLoginListDialog.show();
                break;
            case R.id.llBackSignUp:
                onBackPressed();
                break;
            case R.id.btnCreateAccountSignup:
                // Order of checks on Create Account: connection first, then user type, then the
                // fields, and only then the username request.
                if (con.isConnectingToInternet()) {
                    if (!selectedSelectLoginType.equals("0")) {
                        if (isValidFields()) {
                            checkUsernameExistsFromService();
                        }
                    } else {
                        Common.showAlertDialog(SignUpActivity.this, "Please make a selection for 'User Type'.");
                    }

                } else {
                    // Context.getDrawable(int) exists only from API 21 (Lollipop), so older
                    // devices get a plain alert without the icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Common.showSweetAlert(SignUpActivity.this, getString(R.string.app_name), getString(R.string.noInternaetConnection), getDrawable(R.drawable.error_icon));
                    } else {
                        Common.showAlertDialog(SignUpActivity.this, getString(R.string.noInternaetConnection));
                    }
                }
                break;
        }
    }

    private boolean isValidFields() {
        // The flag starts false, and only a valid full name can set it true; every later check can
        // only clear it. So the method returns true just when the full name is valid and no other
        // check fails. For example, an empty full name gives false whatever the other fields hold.
        // Every check runs even after one fails, so all field errors show at once.
        boolean validated = false;

        if (Common.isEmptyEditText(edt_FullnameSignUp)) {
            validated = false;
            Common.setErrorOnEditText(SignUpActivity.this, edt_FullnameSignUp, "Please enter Fullname");
        } else {
            if (Common.isValidFullname(edt_FullnameSignUp.getText().toString().trim())) {
                validated = true;
            } else {
                validated = false;
                Common.setErrorOnEditText(SignUpActivity.this, edt_FullnameSignUp, "Please enter valid Fullname");
            }
        }

        // E-mail is optional; only validate it when entered
        if (!Common.isEmptyEditText(edt_EmailIdSignUp)) {
            if (!Common.isValidEmail(edt_EmailIdSignUp.getText().toString().trim())) {
                validated = false;
                Common.setErrorOnEditText(SignUpActivity.this, edt_EmailIdSignUp, "Please enter valid value for E-mail ID");
            }
        }

        if (Common.isEmptyEditText(edt_MobileSignUp)) {
            validated = false;
            Common.setErrorOnEditText(SignUpActivity.this, edt_MobileSignUp, "Please enter Mobile No");
        } else {
            if (!Common.isValidMobile(edt_MobileSignUp.getText().toString().trim())) {
                validated = false;
                Common.setErrorOnEditText(SignUpActivity.this, edt_MobileSignUp, "Please enter valid value for Mobile No");
            }
        }

        if (Common.isEmptyEditText(edt_UsernameSignUp)) {
            validated = false;
            Common.setErrorOnEditText(SignUpActivity.this, edt_UsernameSignUp, "Please enter Username");
        } else {
            if (!Common.isValidUsername(edt_UsernameSignUp.getText().toString().trim())) {
                validated = false;
                Common.setErrorOnEditText(SignUpActivity.this, edt_UsernameSignUp, "Please enter valid Username");
            }
        }

        if (Common.isEmptyEditText(edt_PasswordSignUp)) {
            validated = false;
            Common.setErrorOnEditText(SignUpActivity.this, edt_PasswordSignUp, "Please enter Password");
        } else {
            // Only the trimmed length is passed, so this rule concerns length alone; a failure
            // shakes the lblPassValidate hint instead of putting an error on the field.
            if (!Common.isValidPassword(edt_PasswordSignUp.getText().toString().trim().length())) {
                validated = false;
                final Animation myAnim = AnimationUtils.loadAnimation(SignUpActivity.this, R.anim.shake);
                lblPassValidate.startAnimation(myAnim);
            }
        }

        if (Common.isEmptyEditText(edt_RetypePasswordSignUp)) {
            validated = false;
            Common.setErrorOnEditText(SignUpActivity.this, edt_RetypePasswordSignUp, "Please enter Retype Password");
        } else {
            // A filled retype field next to an empty password puts the error back on the password
            // field, because there is nothing to match against.
            if (Common.isEmptyEditText(edt_PasswordSignUp)) {
                validated = false;
                Common.setErrorOnEditText(SignUpActivity.this, edt_PasswordSignUp, "Please enter Password");
            } else {
                if (!Common.isValidRetypePassword(edt_PasswordSignUp.getText().toString().trim(), edt_RetypePasswordSignUp.getText().toString().trim())) {
                    validated = false;
                    Common.setErrorOnEditText(SignUpActivity.this, edt_RetypePasswordSignUp, "Password Didn't Match");
                }
            }
        }

        return validated;
    }

    private void checkUsernameExistsFromService() {
        // The username is trimmed, the same way validation and registration trim it, so what is
        // checked is exactly what is later registered.
        String strUserName = edt_UsernameSignUp.getText().toString().trim();

        ArrayList<NameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<NameValuePair>();
        // The cmdAction value and the tag given to checkUserNameExists are the same string, and
        // processrequest switches on that tag.
        nameValuePairs.add(new BasicNameValuePair("cmdAction", "checkUsernameExistForMobile"));
        nameValuePairs.add(new BasicNameValuePair("txtUserCode", strUserName));

        checkUserNameExists(nameValuePairs, "checkUsernameExistForMobile");
    }

    /**
     * Request setup is the same as in registerUser; only the parameters and the tag differ. The
     * loading flag is set, and this activity is passed as both the context and the base activity.
     */
    void checkUserNameExists(ArrayList<NameValuePair> nameValuePairlist, String strRequestedFor) {
        httpreq = new HttpReqRes();
        httpreq.setUrl(Common.urlRegistration);
        httpreq.setContext(SignUpActivity.this);
        httpreq.setRequestedfor(strRequestedFor);
        httpreq.setIsloading(true);
        httpreq.setParams(nameValuePairlist);
        httpreq.setBaseActivity(SignUpActivity.this);
        httpreq.execute("");
    }

    private void registerUserService() {
        String strFullname = edt_FullnameSignUp.getText().toString().trim();
        String strEmail = edt_EmailIdSignUp.getText().toString().trim();
        String strMobile = edt_MobileSignUp.getText().toString().trim();
        String strPassword = edt_PasswordSignUp.getText().toString().trim();
        String strUserName = edt_UsernameSignUp.getText().toString().trim();
        ArrayList<NameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<NameValuePair>();
        // Reached only from processrequest after the server has accepted the username.
        nameValuePairs.add(new BasicNameValuePair("cmdAction", "sendRegistrationOtpForMobile"));
        nameValuePairs.add(new BasicNameValuePair("cmbUserType", selectedSelectLoginType));
        // The full name goes under txtUserName, and the username goes under txtUserCode, the same
        // key the existence check used.
        nameValuePairs.add(new BasicNameValuePair("txtUserName", strFullname));
        // E-mail is optional in isValidFields, so this may be an empty string.
        nameValuePairs.add(new BasicNameValuePair("txtEmailId", strEmail));
        nameValuePairs.add(new BasicNameValuePair("txtMobileNo", strMobile));
        nameValuePairs.add(new BasicNameValuePair("txtPassword", strPassword));
        nameValuePairs.add(new BasicNameValuePair("txtUserCode", strUserName));
        // The organisation id is always sent as "1".
        nameValuePairs.add(new BasicNameValuePair("hdorgid", "1"));

        registerUser(nameValuePairs, "sendRegistrationOtpForMobile");
    }

    /**
     * Same setup as checkUserNameExists; the tag here is "sendRegistrationOtpForMobile".
     */
    void registerUser(ArrayList<NameValuePair> nameValuePairlist, String strRequestedFor) {
        httpreq = new HttpReqRes();
        httpreq.setUrl(Common.urlRegistration);
        httpreq.setContext(SignUpActivity.this);
        httpreq.setRequestedfor(strRequestedFor);
        httpreq.setIsloading(true);
        httpreq.setParams(nameValuePairlist);
        httpreq.setBaseActivity(SignUpActivity.this);
        httpreq.execute("");
    }

    @Override
    public void processFailure(int errorCode) {
    }

    @Override
    public void processrequest(String response, String callingfrom) {
        // callingfrom carries the tag given when the request was made; each case matches one of
        // the two tags used above.
        switch (callingfrom) {
            case "checkUsernameExistForMobile":
                errorLog("response", response);
                try {
                    JSONObject object = new JSONObject(response);
                    // Both keys are read before the status is tested, so a reply missing "message"
                    // ends in the catch block even when the status is success.
                    String status = object.getString("status");
                    String message = object.getString("message");

                    // "success" has no regex metacharacters, so matches here is true only when the
                    // whole status equals "success".
                    if (status.matches("success")) {
                        registerUserService();
                    } else {
                        Common.showAlertDialog(SignUpActivity.this, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "sendRegistrationOtpForMobile":
                errorLog("response", response);
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");
                    String message = object.getString("message");

                    if (status.matches("success")) {
                        // The nested data object is read only on success.
                        JSONObject data = object.getJSONObject("data");

                        // The e-mail, full name and password passed on come from the server's data
                        // object.
                        String strEmail = data.getString("Email");
                        String strFullname = data.getString("fullname");
                        String strPWD = data.getString("Pwd");


                        Intent intent = new Intent(SignUpActivity.this, OtpActivity.class);
                        // The username and mobile are read again from the fields at this point,
                        // and the type comes from the current selection.
                        intent.putExtra("username_rqst", edt_UsernameSignUp.getText().toString().trim());
                        intent.putExtra("fullname_rqst", strFullname);
                        intent.putExtra("mobile_rqst", edt_MobileSignUp.getText().toString().trim());
                        intent.putExtra("typeId_rqst", selectedSelectLoginType);
                        intent.putExtra("email_rqst", strEmail);
                        intent.putExtra("pwd_rqst", strPWD);
                        // This activity is not finished, so going back from OtpActivity returns to
                        // this filled-in form.
                        startActivity(intent);
                    } else {
                        // The server's message is shown as it stands, and the user stays on the
                        // form.
                        Common.showAlertDialog(SignUpActivity.this, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
