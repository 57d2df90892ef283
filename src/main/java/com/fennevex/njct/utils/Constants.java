/*
 * Seven fixed strings named for the forgot-username or forgot-password flow; as compile-time
 * constants they are copied into each class that reads them.
 */
package com.fennevex.njct.utils;

public class Constants {
    public static final String USERNAME_FORGOT_TYPE = "username";
    public static final String PASSWORD_FORGOT_TYPE = "password";
    public static final String CHECK_FORGOT_PASSWORD = "checkForgotPasswordForMobile";
    public static final String KEY_REST_PWD_TYPE = "resetType";
    public static final String KEY_USER_TYPE = "userType";
    public static final String KEY_FORGOT_PWD_MOBILE_NO = "mobileNo";
    public static final String KEY_FORGOT_PWD_LOGIN_ID = "loginId";
}
