package com.lansabex.mobile.servicebrokerLib;

import android.content.Intent;

import com.lansabex.mobile.servicebrokerLib.event.ResponseEvent;
import com.samsung.smc.SMCApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceBrokerLibTest {
    private ServiceBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
    }

    private Intent intent(String service, String parameter) {
        Intent intent = new Intent();
        intent.putExtra("userId", "admin");
        intent.putExtra("ipAddress", "127.0.0.1");
        intent.putExtra("portNumber", String.valueOf(Servers.SEMP_PORT));
        intent.putExtra("sCode", service);
        intent.putExtra("sType", "rest");
        intent.putExtra("dataType", "json");
        intent.putExtra("paramCompressed", true);
        intent.putExtra("paramEncrypted", true);
        intent.putExtra("parameter", parameter);
        return intent;
    }

    private ResponseEvent send(Intent intent) throws Exception {
        AtomicReference<ResponseEvent> result = new AtomicReference<>();
        new ServiceBrokerLib(result::set).request(intent);
        Servers.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestWithKeyType0GivesTheDecryptedBody() throws Exception {
        ResponseEvent event = send(intent("msmc_getAppInfo", "{}"));
        assertEquals(0, event.getResultCode());
        JSONObject body = new JSONObject(event.getResultData());
        assertEquals(server.getKeyIndex(), body.getJSONObject("data").getInt("keyIndex"));
    }

    @Test
    public void requestWithKeyType1ExchangesAKeyAndKeepsIt() throws Exception {
        Intent intent = intent("msmc_login", "{\"id\":\"user01\",\"password\":\"pw01\"}");
        intent.putExtra("eKeyType", "1");
        ResponseEvent event = send(intent);
        assertEquals(0, event.getResultCode());
        assertEquals(200, new JSONObject(event.getResultData()).getInt("status"));
        assertTrue(new File(SMCApplication.getAppContext().getFilesDir(), "key.dat").exists());
    }
}
