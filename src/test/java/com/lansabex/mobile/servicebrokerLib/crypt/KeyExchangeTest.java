/*
 * Exercises KeyExchange and ServiceBrokerKeyAgreement: a full Diffie-Hellman exchange with the
 * test server, a refusal at each of its two HTTP steps, message encryption with an agreed key, and
 * removal of key.dat. getSecretKey returns an Object array whose first element is the result code.
 * On success its second element is a "key;validUntil;package" string. The refusal at the second
 * step uses a stub server that answers getPG correctly and getPublicKey with 403.
 */
package com.lansabex.mobile.servicebrokerLib.crypt;

import android.util.Base64;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerLib;
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerFileUtil;
import com.samsung.smc.SMCApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Diffie-Hellman key exchange with the server, and the key file. */
@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    private static final String PORT = String.valueOf(Servers.SEMP_PORT);
    private ServiceBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        new ServiceBrokerLib(event -> { });
    }

    @Test
    public void exchangeGivesKeyValidUntilAndPackage() {
        // The server is told to grant keys for 3 days.
        server.setValidDays(3);
        long before = System.currentTimeMillis();
        Object[] result = new KeyExchange().getSecretKey("http", "127.0.0.1", PORT, "semp", "prov-1", "admin");
        assertEquals(0, result[0]);
        String[] parts = ((String) result[1]).split(";");
        // The first part is the raw key in Base64, which must decode to 32 bytes.
        assertEquals(32, Base64.decode(parts[0], Base64.DEFAULT).length);
        long validUntil = Long.parseLong(parts[1]);
        // 3 days is 3 × 86,400,000 = 259,200,000 ms. The window runs from the time before the call
        // to the time after it, so the check holds however long the exchange took.
        assertTrue(validUntil >= before + 3 * 86400000L && validUntil <= System.currentTimeMillis() + 3 * 86400000L);
        assertEquals("com.samsung.smc", parts[2]);
    }

    @Test
    public void refusalsGiveMinus140And141() throws Exception {
        // Context path "nosuch" instead of "semp" is refused at the first step, giving -140.
        assertEquals(-140, new KeyExchange().getSecretKey("http", "127.0.0.1", PORT, "nosuch", "p", "u")[0]);

        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("DH");
        // Real 2048-bit DH group parameters, so that the first step's reply parses as a valid
        // prime and generator and the exchange moves on to the second step.
        generator.initialize(2048);
        javax.crypto.spec.DHParameterSpec params =
                ((javax.crypto.interfaces.DHPublicKey) generator.generateKeyPair().getPublic()).getParams();
        HttpServer halfway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        halfway.createContext("/semp/ws/crypt/getPG", exchange -> {
            // The getPG reply is p, g and a third number, all in decimal and separated by commas.
            byte[] pg = (params.getP() + "," + params.getG() + ",1023").getBytes();
            exchange.sendResponseHeaders(200, pg.length);
            exchange.getResponseBody().write(pg);
            exchange.close();
        });
        halfway.createContext("/semp/ws/crypt/getPublicKey/", exchange -> {
            // A length of -1 tells HttpServer to send no body, so the public-key step ends in a
            // bare 403, which yields -141.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        halfway.start();
        try {
            String port = String.valueOf(halfway.getAddress().getPort());
            assertEquals(-141, new KeyExchange().getSecretKey("http", "127.0.0.1", port, "semp", "p", "u")[0]);
        } finally {
            halfway.stop(0);
        }
    }

    @Test
    public void agreedKeyEncryptsAndDecryptsMessages() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("DH");
        // A 512-bit group keeps key generation short; the test only checks that the agreed key
        // works in both directions.
        generator.initialize(512);
        java.security.KeyPair peer = generator.generateKeyPair();
        javax.crypto.spec.DHParameterSpec params = ((javax.crypto.interfaces.DHPublicKey) peer.getPublic()).getParams();
        ServiceBrokerKeyAgreement agreement = new ServiceBrokerKeyAgreement(params.getP(), params.getG(), 0);
        // This side's public key is produced before getSceretKey combines the agreement with the
        // peer's encoded public key, the same order as in an exchange.
        agreement.getPublicKeyBytes();
        agreement.getSceretKey(peer.getPublic().getEncoded());
        String message = "menu;menu;menu;menu;menu;menu;menu;menu";
        byte[] first = agreement.encryptMessage(message);
        assertEquals(message, agreement.decryptMessage(first));
        // Encrypting the same text twice must give different bytes, so each call adds its own
        // randomness and no ciphertext repeats.
        assertFalse(java.util.Arrays.equals(first, agreement.encryptMessage(message)));
    }

    @Test
    public void resetKeyStoreDeletesTheKeyFile() throws Exception {
        File keyFile = new File(SMCApplication.getAppContext().getFilesDir(), "key.dat");
        // With no key.dat present resetKeyStore reports false; after a file in the three-part form
        // is written it reports true and the file is gone.
        assertFalse(new KeyExchange().resetKeyStore());
        ServiceBrokerFileUtil.saveStringToFile(keyFile, "key;1;pkg");
        assertTrue(new KeyExchange().resetKeyStore());
        assertFalse(keyFile.exists());
    }
}
