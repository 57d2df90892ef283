package com.fennevex.njct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.FillComboBean;
import com.fennevex.njct.utils.HttpReqRes;
import com.fennevex.njct.utils.ListViewDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The field rules, the picker and the request's failure path that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {

    @Test
    public void fieldRules() {
        assertTrue(Common.isValidUsername("abc") && Common.isValidUsername("user_01") && Common.isValidUsername("a2345678901234567890"));
        assertFalse(Common.isValidUsername("ab") || Common.isValidUsername("a23456789012345678901")
                || Common.isValidUsername("john doe") || Common.isValidUsername("jo.hn"));

        assertTrue(Common.isValidFullname("Dr. Ann Lee"));
        assertFalse(Common.isValidFullname("Ann2") || Common.isValidFullname("Ann-Lee"));

        assertTrue(Common.isValidEmail("ann.lee@example.org"));
        assertFalse(Common.isValidEmail("ann.lee@") || Common.isValidEmail("ann lee@example.org"));

        assertTrue(Common.isValidMobile("9876543210"));
        assertFalse(Common.isValidMobile("987654321") || Common.isValidMobile("98765432100") || Common.isValidMobile("98765x3210"));

        assertTrue(Common.isValidPassword(6) && Common.isValidPassword(20));
        assertFalse(Common.isValidPassword(5) || Common.isValidPassword(21));

        assertTrue(Common.isValidRetypePassword("secret1", "secret1"));
        assertFalse(Common.isValidRetypePassword("secret1", "Secret1"));
    }

    @Test
    public void pickerShowsThePlaceholderAndATapSelectsTellsAndCloses() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ArrayList<FillComboBean> items = new ArrayList<>(Arrays.asList(
                new FillComboBean("0", "Select Login"), new FillComboBean("1", "Student"), new FillComboBean("5", "Teacher/Mentor/Parent")));
        ListViewDialog picker = new ListViewDialog(activity, "Select Login", items);
        ArrayList<String> told = new ArrayList<>();
        picker.setOnItemSelectListener(bean -> told.add(bean.getCode()));

        picker.setSelectedItemPosition(items.get(0));
        picker.show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Teacher/Mentor/Parent", list.getAdapter().getItem(2));
        assertEquals(0, list.getCheckedItemPosition());

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0", "5"), told);
        assertFalse(dialog.isShowing());

        picker.clearSelection();
        picker.show();
        assertEquals(ListView.INVALID_POSITION, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void anErrorStatusOrNoServerReachesProcessFailure() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(404, failureFrom(Common.baseUrl + "no/such/page"));
        assertEquals(HttpReqRes.NO_ANSWER, failureFrom("http://localhost:" + closedPort + "/mobile/service"));
    }

    private int failureFrom(String url) throws Exception {
        Recorder recorder = new Recorder();
        HttpReqRes request = new HttpReqRes();
        request.setUrl(url);
        request.setRequestedfor("test");
        request.setParams(new ArrayList<>());
        request.setBaseActivity(recorder);
        request.execute("");
        await(() -> recorder.failure != null);
        assertNull(recorder.data);
        return recorder.failure;
    }

    public static class Recorder extends BaseActivity {
        Integer failure;
        String data;

        @Override
        public void processrequest(String data, String requestedfor) {
            this.data = data;
        }

        @Override
        public void processFailure(int code) {
            failure = code;
        }
    }
}
