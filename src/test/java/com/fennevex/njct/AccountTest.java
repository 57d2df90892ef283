/*
 * Walks the account screens under Robolectric the way a user would: typing into fields, clicking
 * buttons and picking from ListViewDialog pickers, then checking the dialog, toast, field error,
 * started intent or finishing state that follows. Answers to requests arrive later, so the checks
 * that depend on them are wrapped in await. Each test uses its own usernames and mobile numbers,
 * so users created by one cannot clash with another. The private helpers at the end chain sign-up
 * into the OTP screen and the OTP screen into login.
 */
package com.fennevex.njct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fennevex.njct.ui.ForgotPasswordActivity;
import com.fennevex.njct.ui.LoginActivity;
import com.fennevex.njct.ui.OtpActivity;
import com.fennevex.njct.ui.SignUpActivity;
import com.fennevex.njct.utils.Common;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, verify and resend the OTP, forgot username or password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Test
    public void logInStoresTheUserAndOpensThePortal() throws Exception {
        // Arguments are username, password, mobile and user type code.
        register("ann_login", "secret1", "9000000001", "1");
        LoginActivity login = logIn("ann_login", "secret1");
        await(login::isFinishing);

        // getNextStartedActivity also removes the intent it returns.
        assertEquals(WebActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Common.getLocalBooleanStorage("is_login", login));
        // Type code 1 is stored as the name Student, the same label the sign-up picker shows for
        // position 1.
        assertEquals("Student", Common.getLocalStorage("login_user_type", login));
        assertEquals("Test ann_login", Common.getLocalStorage("login_user_name", login));
        assertEquals("ann_login", Common.getLocalStorage("login_user_code", login));
        assertEquals("1", Common.getLocalStorage("login_usertype_code", login));
        // WebActivity puts this id into the portal address.
        assertFalse(Common.getLocalStorage("login_session_id", login).isEmpty());
    }

    @Test
    public void logInRefusesAWrongPasswordAnEmptyUsernameAndNoConnection() throws Exception {
        register("bob_login", "secret1", "9000000002", "1");
        LoginActivity login = logIn("bob_login", "wrong12");
        // A wrong password is answered with a dialog, and the login screen stays open.
        await(() -> "Invalid Username or Password.".equals(dialogMessage()));
        assertFalse(login.isFinishing());

        // Closing the error dialog lets the null check below prove that the empty username opened
        // no new one.
        ShadowDialog.getLatestDialog().dismiss();
        type(login, R.id.edt_userNameEditText, "");
        login.findViewById(R.id.btnLogin).performClick();
        // The empty field is refused with an error on the field instead of a dialog.
        assertNotNull(((EditText) login.findViewById(R.id.edt_userNameEditText)).getError());
        assertNull(dialogMessage());

        // With no active network the connectivity check sees null info, so the click ends at the
        // no-connection message.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.noInternaetConnection), dialogMessage());
    }

    @Test
    public void signUpPicksATypeChecksTheUsernameAndOpensOtpWithTheExtras() throws Exception {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        Intent otp = signUpUntilOtp(signUp, "cat_signup", "9000000003");

        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("cat_signup", otp.getStringExtra("username_rqst"));
        assertEquals("Ann Lee", otp.getStringExtra("fullname_rqst"));
        assertEquals("9000000003", otp.getStringExtra("mobile_rqst"));
        assertEquals("1", otp.getStringExtra("typeId_rqst"));
        assertEquals("ann@example.org", otp.getStringExtra("email_rqst"));
        assertEquals("secret1", otp.getStringExtra("pwd_rqst"));
        // Reads the code sent for this mobile, six characters long.
        assertEquals(6, lastOtp("9000000003").length());
    }

    @Test
    public void signUpRefusesThePlaceholderATakenUsernameAndAShortPassword() throws Exception {
        register("dan_taken", "secret1", "9000000004", "1");
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        fillSignUp(signUp, "dan_taken", "9000000005", "secret1");
        signUp.findViewById(R.id.btnCreateAccountSignup).performClick();
        // Every field is filled but no type is picked, so the type check stops the submit.
        assertEquals("Please make a selection for 'User Type'.", dialogMessage());

        signUp.findViewById(R.id.lblSpnSelectLogin).performClick();
        pick(1);
        signUp.findViewById(R.id.btnCreateAccountSignup).performClick();
        // After a type is picked, the submit reaches the username check and dan_taken is refused.
        await(() -> "This username is already taken. Please choose another.".equals(dialogMessage()));

        ShadowDialog.getLatestDialog().dismiss();
        type(signUp, R.id.edt_PasswordSignUp, "abc");
        type(signUp, R.id.edt_RetypePasswordSignUp, "abc");
        signUp.findViewById(R.id.btnCreateAccountSignup).performClick();
        // abc has 3 characters, below the minimum of 6, so the password hint is animated and no
        // dialog opens.
        assertNotNull(signUp.findViewById(R.id.lblPassValidate).getAnimation());
        assertNull(dialogMessage());
    }

    @Test
    public void signUpGoesBackByTheArrowOrARightSwipe() {
        SignUpActivity byArrow = Robolectric.setupActivity(SignUpActivity.class);
        byArrow.findViewById(R.id.llBackSignUp).performClick();
        assertTrue(byArrow.isFinishing());

        SignUpActivity bySwipe = Robolectric.setupActivity(SignUpActivity.class);
        View scroll = bySwipe.findViewById(R.id.scroll_Signup_layout);
        // Robolectric's default density is 1, so the threshold is 100 px: a 50 px move leaves the
        // screen open.
        swipe(scroll, 10, 60);
        assertFalse(bySwipe.isFinishing());
        // 390 px right and 10 px down passes both checks and finishes the screen.
        swipe(scroll, 10, 400);
        assertTrue(bySwipe.isFinishing());
    }

    @Test
    public void theOtpFromTheSmsRegistersTheUserWhoCanThenLogIn() throws Exception {
        OtpActivity otp = openOtp("eli_verify", "9000000006");
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        // An empty OTP is refused on the field without a dialog.
        assertNotNull(((EditText) otp.findViewById(R.id.edt_otp)).getError());
        assertNull(dialogMessage());

        String code = lastOtp("9000000006");
        // Always a six-digit code other than the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(otp, R.id.edt_otp, code.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        await(() -> "The OTP is not valid.".equals(dialogMessage()));

        // The real code then creates the account.
        verifyAndLogIn(otp, "eli_verify", code);
    }

    @Test
    public void resendSendsANewOtpAndHidesTheLinkForSixtySeconds() throws Exception {
        OtpActivity otp = openOtp("fay_resend", "9000000007");
        otp.findViewById(R.id.lblResendOtp).performClick();
        await(() -> "A new OTP has been sent to your mobile.".equals(dialogMessage()));
        assertEquals(View.GONE, otp.findViewById(R.id.lblResendOtp).getVisibility());
        assertEquals(View.VISIBLE, otp.findViewById(R.id.llOtpTimer).getVisibility());
        // The countdown already shows 59 right after the resend.
        assertEquals(" Send Code in : 59", ((TextView) otp.findViewById(R.id.lblTimerValue)).getText().toString());

        // Idling the main looper moves the clock: after 59 s the link is still hidden, and after
        // the 60th second it returns and the timer hides.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(View.GONE, otp.findViewById(R.id.lblResendOtp).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, otp.findViewById(R.id.lblResendOtp).getVisibility());
        assertEquals(View.GONE, otp.findViewById(R.id.llOtpTimer).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        // lastOtp now gives the resent code, and that is the one that verifies.
        verifyAndLogIn(otp, "fay_resend", lastOtp("9000000007"));
    }

    @Test
    public void forgotUsernameOrPasswordSendsTheSmsToastsAndCloses() throws Exception {
        register("gil_forgot", "secret1", "9000000008", "5");
        ForgotPasswordActivity byMobile = Robolectric.setupActivity(ForgotPasswordActivity.class);
        // Username mode needs only the mobile, so the username field is hidden.
        assertEquals(View.GONE, byMobile.findViewById(R.id.edt_Username_ForgotPassword).getVisibility());
        byMobile.findViewById(R.id.lblSpnUserType).performClick();
        pick(2);
        type(byMobile, R.id.edt_Mobile_ForgotPassword, "9000000008");
        byMobile.findViewById(R.id.btnSubmitForgotPass).performClick();
        await(byMobile::isFinishing);
        assertEquals("Your username has been sent to your mobile.", ShadowToast.getTextOfLatestToast());
        // The username goes out by SMS to the registered mobile.
        assertEquals("Your username is gil_forgot", lastSms("9000000008"));

        ForgotPasswordActivity byUsername = Robolectric.setupActivity(ForgotPasswordActivity.class);
        byUsername.findViewById(R.id.rdbtn_Password).performClick();
        assertEquals(View.VISIBLE, byUsername.findViewById(R.id.edt_Username_ForgotPassword).getVisibility());
        byUsername.findViewById(R.id.lblSpnUserType).performClick();
        pick(2);
        type(byUsername, R.id.edt_Username_ForgotPassword, "gil_forgot");
        type(byUsername, R.id.edt_Mobile_ForgotPassword, "9000000008");
        byUsername.findViewById(R.id.btnSubmitForgotPass).performClick();
        await(byUsername::isFinishing);
        assertEquals("A new password has been sent to your mobile.", ShadowToast.getTextOfLatestToast());
        // Removing the fixed prefix leaves the new password, which then logs in directly with the
        // login command.
        String password = lastSms("9000000008").replace("Your new password is ", "");
        assertTrue(post("cmdAction", "checkUserLoginForMobile", "txtUserName", "gil_forgot", "txtPwd", password).contains("\"success\""));

        // opened again after password mode, it is in username mode, as its checked button shows
        ForgotPasswordActivity unknown = Robolectric.setupActivity(ForgotPasswordActivity.class);
        assertTrue(((RadioButton) unknown.findViewById(R.id.rdbtn_Username)).isChecked());
        unknown.findViewById(R.id.lblSpnUserType).performClick();
        pick(2);
        type(unknown, R.id.edt_Mobile_ForgotPassword, "9000000099");
        unknown.findViewById(R.id.btnSubmitForgotPass).performClick();
        // An unknown mobile gives a toast, keeps the screen open and keeps what was typed.
        await(() -> "No user matches these details.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());
        assertEquals("9000000099", ((EditText) unknown.findViewById(R.id.edt_Mobile_ForgotPassword)).getText().toString());
    }

    @Test
    public void forgotResetRestoresTheForm() {
        ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        forgot.findViewById(R.id.rdbtn_Password).performClick();
        forgot.findViewById(R.id.lblSpnUserType).performClick();
        pick(1);
        type(forgot, R.id.edt_Username_ForgotPassword, "someone");
        type(forgot, R.id.edt_Mobile_ForgotPassword, "9000000009");

        forgot.findViewById(R.id.btnReset).performClick();
        assertTrue(((RadioButton) forgot.findViewById(R.id.rdbtn_Username)).isChecked());
        assertEquals(View.GONE, forgot.findViewById(R.id.edt_Username_ForgotPassword).getVisibility());
        assertEquals("User Type", ((TextView) forgot.findViewById(R.id.lblSpnUserType)).getText().toString());
        assertEquals("", ((EditText) forgot.findViewById(R.id.edt_Username_ForgotPassword)).getText().toString());
        assertEquals("", ((EditText) forgot.findViewById(R.id.edt_Mobile_ForgotPassword)).getText().toString());
        forgot.findViewById(R.id.btnSubmitForgotPass).performClick();
        // Submitting after the reset asks for the user type again, so the reset cleared the chosen
        // type as well as the label.
        assertEquals("Please make a selection for 'User Type'.", dialogMessage());
    }

    /**
     * Shared by the sign-up tests: checks the picker label, picks Student, fills the form and
     * returns the intent started for the OTP screen.
     */
    private static Intent signUpUntilOtp(SignUpActivity signUp, String username, String mobile) throws Exception {
        TextView selectLogin = signUp.findViewById(R.id.lblSpnSelectLogin);
        // The label starts as Select Login and shows the chosen name, Student, after pick(1).
        assertEquals("Select Login", selectLogin.getText().toString());
        selectLogin.performClick();
        pick(1);
        assertEquals("Student", selectLogin.getText().toString());
        fillSignUp(signUp, username, mobile, "secret1");
        signUp.findViewById(R.id.btnCreateAccountSignup).performClick();
        // peek leaves the intent in place, so the next line can take it.
        await(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        return shadowOf(signUp).getNextStartedActivity();
    }

    private static OtpActivity openOtp(String username, String mobile) throws Exception {
        Intent otp = signUpUntilOtp(Robolectric.setupActivity(SignUpActivity.class), username, mobile);
        // Starting OtpActivity with the sign-up intent hands it all the extras checked above.
        return Robolectric.buildActivity(OtpActivity.class, otp).setup().get();
    }

    private static void verifyAndLogIn(OtpActivity otp, String username, String code) throws Exception {
        type(otp, R.id.edt_otp, code);
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        await(() -> "Your account has been created. Please log in.".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after pressing OK lets the screen act on the click before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(otp.isFinishing());
        // Logging in with secret1, the password typed at sign-up and passed on as pwd_rqst, shows
        // the account was created with it.
        assertTrue(post("cmdAction", "checkUserLoginForMobile", "txtUserName", username, "txtPwd", "secret1").contains("\"success\""));
    }

    /**
     * The retype field always matches the password, so only the length can fail the password
     * check.
     */
    private static void fillSignUp(SignUpActivity signUp, String username, String mobile, String password) {
        type(signUp, R.id.edt_FullnameSignUp, "Ann Lee");
        type(signUp, R.id.edt_EmailIdSignUp, "ann@example.org");
        type(signUp, R.id.edt_MobileSignUp, mobile);
        type(signUp, R.id.edt_UsernameSignUp, username);
        type(signUp, R.id.edt_PasswordSignUp, password);
        type(signUp, R.id.edt_RetypePasswordSignUp, password);
    }

    /** Taps the item at this position of the picker shown last. */
    private static void pick(int position) {
        // The picker is the last dialog shown, and its list holds the item names in order.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Building the row view gives performItemClick a real child, and the click runs the
        // picker's select-and-dismiss handler.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling runs anything the selection posted to the main thread before the caller checks
        // the label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(View view, float fromX, float toX) {
        // The listener is called directly, bypassing touch dispatch, with just a down at y 100 and
        // an up at y 110; the swipe check needs no move events.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        listener.onTouch(view, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 110, 0));
    }
}
