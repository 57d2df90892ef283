package com.fennevex.njct;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fennevex.njct.ui.LoginActivity;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/) once per test JVM on a free port, before Common is loaded,
 * and points Common's base address at it through the "njct.server" property. Its console, where
 * it prints each SMS, goes to a file that the tests read.
 */
public abstract class AppTest {

    private static final String LOG = "njct.server.log";

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("njct.server") != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = File.createTempFile("stub-server", ".log");
        log.deleteOnExit();
        String java = System.getProperty("java.home") + "/bin/java";
        Process server = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty(LOG, log.getPath());
        long deadline = System.currentTimeMillis() + 30000;
        while (!Files.readString(log.toPath()).contains("listening")) {
            assertTrue("stand-in server did not start", server.isAlive() && System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        System.setProperty("njct.server", "http://localhost:" + port + "/");
    }

    /** The text of the last SMS that the server "sent" to this mobile. */
    protected static String lastSms(String mobile) throws IOException {
        List<String> lines = Files.readAllLines(new File(System.getProperty(LOG)).toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("SMS to " + mobile + ": ")) {
                return lines.get(i).substring(("SMS to " + mobile + ": ").length());
            }
        }
        return null;
    }

    protected static String lastOtp(String mobile) throws IOException {
        return lastSms(mobile).replaceAll("\\D", "");
    }

    /** A request straight to the server, as another client: name, value, name, value, ... */
    protected static String post(String... nameValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("njct.server") + "mobile/service").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return get(c);
    }

    protected static String get(String url) throws IOException {
        return get((HttpURLConnection) new URL(url).openConnection());
    }

    private static String get(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a user through the sign-up requests, with the OTP from the server's console. */
    protected static void register(String username, String password, String mobile, String type) throws IOException {
        post("cmdAction", "sendRegistrationOtpForMobile", "txtUserCode", username, "txtUserName", "Test " + username,
                "txtEmailId", "", "txtMobileNo", mobile, "txtPassword", password, "cmbUserType", type);
        post("cmdAction", "userRegistrationForMobile", "mobile", mobile, "newOTP", lastOtp(mobile));
    }

    /** Opens LoginActivity, types the username and password and taps Login. */
    protected static LoginActivity logIn(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.edt_userNameEditText, username);
        type(login, R.id.edt_passwdEditText, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds, while an answer comes from the server. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The message of the dialog shown last, or null when it has none. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
