/*
 * Checks how AppCache keeps the login key. It is stored encrypted in the "user" preferences under
 * the access key, and it is restored after an app restart. It is cleared when it no longer
 * decrypts, and it is kept only in memory while auto-login is off. The access key comes from
 * AesCipher.generateAppKey over the server's key index and must be set in AppCache before the
 * login key is stored or read.
 */
package com.samsung.smc.helper;

import android.content.Context;

import com.samsung.smc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AesCipher;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login key kept in prefs "user", AES-encrypted with the access key and app_init_v. */
@RunWith(RobolectricTestRunner.class)
public class StoredLoginKeyTest {
    private Context context;
    private String accessKey;

    @Before
    public void setUp() throws Exception {
        Servers.fresh();
        context = RuntimeEnvironment.getApplication();
        // The access key is derived from the server's key index, and the same index always gives
        // the same key.
        accessKey = AesCipher.generateAppKey(Servers.broker().getKeyIndex());
        AppCache.getInstance().setAccessKey(accessKey);
    }

    private String stored() {
        // Raw stored value, or null when nothing was ever written.
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("loginKey", null);
    }

    @Test
    public void keyIsStoredEncryptedAndReadBackAfterARestart() throws Exception {
        AppCache.getInstance().setLoginKey(context, "login-key-1");
        assertNotEquals("login-key-1", stored());
        // Decrypting with the access key and the bytes of app_init_v as IV recovers the plain key.
        assertEquals("login-key-1", AesCipher.decrypt(stored(), true, accessKey, context.getString(R.string.app_init_v).getBytes()));

        Servers.restartApp();
        // After the restart the access key has to be set again before the stored key can be read.
        AppCache.getInstance().setAccessKey(AesCipher.generateAppKey(Servers.broker().getKeyIndex()));
        assertTrue(AppCache.getInstance().isLoginKeySet(context));
        assertEquals("login-key-1", AppCache.getInstance().getLoginKey(context));
    }

    @Test
    public void keyThatDoesNotDecryptIsCleared() throws Exception {
        AppCache.getInstance().setLoginKey(context, "login-key-2");
        Servers.restartApp();
        // A key index one higher gives a different access key, so decryption fails: getLoginKey
        // returns null and rewrites the preference as an empty string.
        AppCache.getInstance().setAccessKey(AesCipher.generateAppKey(Servers.broker().getKeyIndex() + 1));
        assertNull(AppCache.getInstance().getLoginKey(context));
        assertEquals("", stored());
    }

    @Test
    public void withoutAutoLoginTheKeyIsNotStored() {
        PrefsHelper.setAutoLoginEnabled(context, false);
        AppCache.getInstance().setLoginKey(context, "login-key-3");
        // With auto-login off nothing is written, yet the cache still returns the key within this
        // process.
        assertNull(stored());
        assertEquals("login-key-3", AppCache.getInstance().getLoginKey(context));
        assertFalse(AppCache.getInstance().getLoginKey(context).isEmpty());
    }

    @Test
    public void sameKeyIndexGivesTheSameKey() {
        assertEquals(AesCipher.generateAppKey(7), AesCipher.generateAppKey(7));
        assertNotEquals(AesCipher.generateAppKey(7), AesCipher.generateAppKey(8));
        // The key for index 7 is 32 characters long.
        assertEquals(32, AesCipher.generateAppKey(7).length());
    }
}
