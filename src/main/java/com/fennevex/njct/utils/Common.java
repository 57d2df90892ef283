/*
 * Static helpers the screens share: server addresses built from one base, typed access to one
 * private preferences file, alert dialogs, version strings and form checks. Storage calls reopen
 * the file through the given context each time, so every context of the app sees the same values.
 */
package com.fennevex.njct.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fennevex.njct.R;

public class Common {

    /**
     * The server's base address. The system property "njct.server" points it elsewhere; the
     * default is the stand-in server (stubs/) on this machine.
     */
    public static final String baseUrl = System.getProperty("njct.server", "http://localhost:8080/");
    /**
     * These three are built once when the class loads, so the system property must be set before
     * Common is first touched.
     */
    public static final String url = baseUrl + "mobile/service";
    public static final String urlRegistration = baseUrl + "mobile/registration";
    public static final String urlForgotPass = baseUrl + "mobile/forgotPassword";

    private static final String PREFERENCES = "njct";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getLocalStorage(String key, Context context) {
        // A key never written reads as an empty string, not null.
        return preferences(context).getString(key, "");
    }

    public static void setLocalStorage(String key, String value, Context context) {
        // apply updates the in-memory values at once and writes the file later, so an immediate
        // read already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getLocalBooleanStorage(String key, Context context) {
        // An unset flag reads false, which MainActivity takes as logged out.
        return preferences(context).getBoolean(key, false);
    }

    public static void setLocalBooleanStorage(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void showAlertDialog(Context context, String message) {
        showSweetAlert(context, context.getString(R.string.app_name), message, null);
    }

    public static void showSweetAlert(Context context, String title, String message, Drawable icon) {
        // A null icon shows none, and the OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so the checked exception is rethrown
            // unchecked instead of being declared on every caller.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static String getAppVersionCode(Context context) {
        return String.valueOf(packageInfo(context).versionCode);
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static boolean isEmptyEditText(EditText editText) {
        // Trimming makes a field holding only spaces count as empty.
        return editText.getText().toString().trim().isEmpty();
    }

    public static void setErrorOnEditText(Context context, EditText editText, String message) {
        // Focusing the field brings it into view, where the error popup is shown.
        editText.setError(message);
        editText.requestFocus();
    }

    /** 3 to 20 letters, digits or underscores. */
    public static boolean isValidUsername(String username) {
        // matches needs the whole string to fit: ann_login passes, ab is too short and ann-login
        // fails on the dash.
        return username.matches("[A-Za-z0-9_]{3,20}");
    }

    /** Letters, spaces and dots. */
    public static boolean isValidFullname(String fullname) {
        // Ann Lee and A. Lee pass; an empty name fails, as + needs at least one character.
        return fullname.matches("[A-Za-z. ]+");
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Exactly 10 digits. */
    public static boolean isValidMobile(String mobile) {
        // 9000000001 passes; +919000000001 or 900 000 0001 fail.
        return mobile.matches("[0-9]{10}");
    }

    /** 6 to 20 characters, as lblPassValidate says. */
    public static boolean isValidPassword(int length) {
        // Only the length is checked: abc gives 3 and fails, secret1 gives 7 and passes.
        return length >= 6 && length <= 20;
    }

    public static boolean isValidRetypePassword(String password, String retypePassword) {
        return password.equals(retypePassword);
    }
}
