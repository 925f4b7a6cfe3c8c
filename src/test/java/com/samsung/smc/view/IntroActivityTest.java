package com.samsung.smc.view;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.samsung.smc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private ServiceBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_contents)).getText().toString();
    }

    @Test
    public void firstRunGoesFromPrivacyThroughDataNoticeToMain() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_dialog_positive).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(intro.getString(R.string.warning_mobile_data_charge), message(notice));
        notice.findViewById(R.id.btn_dialog_positive).performClick();
        Servers.idleFor(800);
        Servers.waitFor(() -> shadowOf(intro).getNextStartedActivity() != null || intro.isFinishing());
        assertTrue(intro.isFinishing());
    }
}
