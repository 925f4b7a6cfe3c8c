/*
 * Checks that DeviceIdManager reads back a device id stored the way a provisioning app stores it.
 * That is a row in ServiceBrokerDatabase holding a save time and the id encrypted under a key
 * built from that time. setUp empties the database first, so each test starts with no id.
 */
package com.lansabex.mobile.servicebrokerLib.util;

import android.util.Base64;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerLib;
import com.samsung.smc.SMCApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The device id kept by the provisioning app in its database. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        new ServiceBrokerLib(event -> { });
        ServiceBrokerDatabase reset = new ServiceBrokerDatabase();
        reset.open(SMCApplication.getAppContext());
        reset.onDelete();
        reset.close();
    }

    private static void provision(String deviceId) throws Exception {
        String saveTime = "2026-12-16 09:30:00.123 KST";
        // The encryption key is the first 32 characters of the save time string in Base64, so the
        // reader can rebuild the key from the stored time.
        String timeKey = Base64.encodeToString(saveTime.getBytes(), Base64.DEFAULT).substring(0, 32);
        ServiceBrokerDatabase database = new ServiceBrokerDatabase();
        database.open(SMCApplication.getAppContext());
        database.create();
        database.writeDB(saveTime, CryptoUtils.getEncryptedText(timeKey, deviceId), "SM-G991N", "1.0");
        database.close();
    }

    @Test
    public void deviceIdIsReadFromTheProvisioningDatabase() throws Exception {
        provision("PROV-000123");
        assertEquals("PROV-000123", new DeviceIdManager().getDeviceId());
    }

    @Test
    public void withoutTheDatabaseOrAfterResetThereIsNone() throws Exception {
        // Before provision runs nothing is stored, so the result is null, and resetDeviceId must
        // lead back to the same null.
        assertNull(new DeviceIdManager().getDeviceId());
        provision("PROV-000456");
        new DeviceIdManager().resetDeviceId();
        assertNull(new DeviceIdManager().getDeviceId());
    }
}
