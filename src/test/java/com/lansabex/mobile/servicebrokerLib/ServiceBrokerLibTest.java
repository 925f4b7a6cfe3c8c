/*
 * Drives ServiceBrokerLib end to end against the test server from Servers. Each test builds a
 * request Intent, sends it and checks the ResponseEvent that reaches the listener. intent() fills
 * in every extra a request needs, and each test removes or overrides single extras to reach one
 * path. send() hands the asynchronous callback back to the test thread. Transport failures come
 * from loopback sockets that refuse, stay silent or answer in plain text, and from a stub
 * HttpServer whose body does not decrypt; a few tests call the compression helper and the socket
 * factory directly.
 */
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
    /**
     * Server returned by Servers.fresh() before every test; tests read its key index and change
     * its state through it.
     */
    private ServiceBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
    }

    /**
     * Baseline request for the given service code and parameter, aimed at the local server port
     * with compression and encryption both on. Every extra is a string except the two booleans,
     * and tests remove or replace single extras from this base.
     */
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
        // The listener may run on another thread, so the event is handed over through an
        // AtomicReference and read only after waitFor sees it set.
        AtomicReference<ResponseEvent> result = new AtomicReference<>();
        // A new ServiceBrokerLib is built for each call, so each request has its own listener and
        // no earlier result can leak into this one.
        new ServiceBrokerLib(result::set).request(intent);
        Servers.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void requestWithKeyType0GivesTheDecryptedBody() throws Exception {
        // With no eKeyType extra the reply still comes back decrypted, and its data.keyIndex must
        // match the key index the server holds.
        ResponseEvent event = send(intent("msmc_getAppInfo", "{}"));
        assertEquals(0, event.getResultCode());
        JSONObject body = new JSONObject(event.getResultData());
        assertEquals(server.getKeyIndex(), body.getJSONObject("data").getInt("keyIndex"));
    }

    @Test
    public void requestWithKeyType1ExchangesAKeyAndKeepsIt() throws Exception {
        Intent intent = intent("msmc_login", "{\"id\":\"user01\",\"password\":\"pw01\"}");
        // eKeyType "1" makes the library run a key exchange first; the agreed key is then kept in
        // key.dat under the app files directory.
        intent.putExtra("eKeyType", "1");
        ResponseEvent event = send(intent);
        assertEquals(0, event.getResultCode());
        assertEquals(200, new JSONObject(event.getResultData()).getInt("status"));
        assertTrue(new File(SMCApplication.getAppContext().getFilesDir(), "key.dat").exists());
    }

    @Test
    public void missingUserIdOrServiceCodeIsRefusedBeforeSending() throws Exception {
        Intent noUser = intent("msmc_getAppInfo", "{}");
        // Only one required extra is removed per intent, so each code is tied to exactly one
        // check: -102 for userId and -103 for sCode.
        noUser.removeExtra("userId");
        assertEquals(-102, send(noUser).getResultCode());
        Intent noService = intent("msmc_getAppInfo", "{}");
        noService.removeExtra("sCode");
        assertEquals(-103, send(noService).getResultCode());
    }

    @Test
    public void transportFailuresHaveTheirCodes() throws Exception {
        Intent unknownHost = intent("msmc_getAppInfo", "{}");
        // A name under the .invalid top-level domain never resolves, which gives the unknown-host
        // code -108.
        unknownHost.putExtra("ipAddress", "no-such-host.invalid");
        assertEquals(-108, send(unknownHost).getResultCode());

        // Binding to port 0 takes a free loopback port, and closing it before sending leaves
        // nothing listening there, so the connect is refused and -100 comes back.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Intent refused = intent("msmc_getAppInfo", "{}");
            refused.putExtra("portNumber", String.valueOf(closed.getLocalPort()));
            closed.close();
            assertEquals(-100, send(refused).getResultCode());
        }

        // This socket stays open but never accepts or answers, so the connection waits in the
        // backlog of 1 until the 300 ms timeoutInterval runs out, giving -107.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Intent timeout = intent("msmc_getAppInfo", "{}");
            timeout.putExtra("portNumber", String.valueOf(silent.getLocalPort()));
            timeout.putExtra("timeoutInterval", 300);
            assertEquals(-107, send(timeout).getResultCode());
        }

        Intent other = intent("msmc_getAppInfo", "{}");
        // Over https the client starts a TLS handshake with a peer that answers in plain text and
        // closes, which ends in the general code -109 rather than a timeout.
        other.putExtra("connectionType", "https");
        other.putExtra("timeoutInterval", "3000");
        server.setMaintenance(false);
        assertEquals(-109, send(withPlainTlsPeer(other)).getResultCode());
    }

    /** Points the intent at a port that closes every connection at once, so TLS fails with no timeout. */
    private Intent withPlainTlsPeer(Intent intent) throws Exception {
        java.net.ServerSocket peer = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread closer = new Thread(() -> {
            try {
                while (true) {
                    java.net.Socket socket = peer.accept();
                    // A few plain bytes are written before closing, so the client's handshake
                    // reads data that is not a TLS record instead of waiting for one.
                    socket.getOutputStream().write("not tls\r\n".getBytes());
                    socket.close();
                }
            } catch (java.io.IOException ignored) {
            }
        });
        // The closer thread loops on accept until accept throws; as a daemon it never keeps the
        // JVM alive.
        closer.setDaemon(true);
        closer.start();
        intent.putExtra("portNumber", String.valueOf(peer.getLocalPort()));
        return intent;
    }

    @Test
    public void serverResultCodeHeaderGivesThatCodeAndMessage() throws Exception {
        // The server answers a service code it does not know with its own result code header, and
        // the library passes that code, 10, and the header's message through as the event.
        ResponseEvent event = send(intent("msmc_noSuchService", "{}"));
        assertEquals(10, event.getResultCode());
        assertEquals("Unknown service msmc_noSuchService", event.getResultData());
    }

    @Test
    public void resultCode15ResetsTheKeyStore() throws Exception {
        Intent first = intent("msmc_getAppInfo", "{}");
        first.putExtra("eKeyType", "1");
        assertEquals(0, send(first).getResultCode());
        File keyFile = new File(SMCApplication.getAppContext().getFilesDir(), "key.dat");
        assertTrue(keyFile.exists());

        // After the first exchange has stored key.dat, the server forgets its agreed keys, so the
        // stored key no longer matches and the server answers 15.
        server.forgetAgreedKeys();
        Intent second = intent("msmc_getAppInfo", "{}");
        second.putExtra("eKeyType", "1");
        assertEquals(15, send(second).getResultCode());
        // On code 15 the library deletes key.dat, so the third request runs a fresh exchange and
        // succeeds with 0.
        assertTrue(!keyFile.exists());

        Intent third = intent("msmc_getAppInfo", "{}");
        third.putExtra("eKeyType", "1");
        assertEquals(0, send(third).getResultCode());
    }

    @Test
    public void replyThatDoesNotDecryptIsAnError() throws Exception {
        com.sun.net.httpserver.HttpServer garbled = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // The stub answers every path with a paramEncrypted "Y" header but a body that is not
        // cipher text, so decryption on the client fails and gives -109.
        garbled.createContext("/", exchange -> {
            byte[] body = "not a cipher text".getBytes();
            exchange.getResponseHeaders().set("paramEncrypted", "Y");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        try {
            Intent intent = intent("msmc_getAppInfo", "{}");
            intent.putExtra("portNumber", String.valueOf(garbled.getAddress().getPort()));
            assertEquals(-109, send(intent).getResultCode());
        } finally {
            garbled.stop(0);
        }
    }

    @Test
    public void longMultibyteTextSurvivesCompression() throws Exception {
        StringBuilder text = new StringBuilder();
        java.util.Random random = new java.util.Random(7);
        // The 20000 random chars each lie in U+AC00..U+D7A3, all outside ASCII. The fixed seed 7
        // makes any failure repeatable, and the round trip through deflate and inflate must return
        // the exact string.
        for (int i = 0; i < 20000; i++) {
            text.append((char) (0xAC00 + random.nextInt(11172)));
        }
        String sent = text.toString();
        assertEquals(sent, com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerCompression.inflate(
                com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerCompression.deflate(sent)));
    }

    @Test
    public void layeredTlsSocketsKeepTheDefaultSuites() throws Exception {
        // Reference list: the default suites of the factory's own SSL context.
        javax.net.ssl.SSLSocketFactory defaults = new com.lansabex.mobile.servicebrokerLib.connection.ServiceBrokerSocketFactory()
                .createSocketContext().getSocketFactory();
        try (java.net.Socket plain = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), Servers.SEMP_PORT)) {
            // TLS is layered over a plain socket that is already connected, with autoClose false
            // so the try block still owns the plain socket. The layered socket must enable exactly
            // the reference suites, in the same order.
            javax.net.ssl.SSLSocket tls = (javax.net.ssl.SSLSocket) new com.lansabex.mobile.servicebrokerLib.connection
                    .ServiceBrokerSocketFactory().createSocket(plain, "127.0.0.1", Servers.SEMP_PORT, false);
            assertEquals(java.util.Arrays.asList(defaults.getDefaultCipherSuites()),
                    java.util.Arrays.asList(tls.getEnabledCipherSuites()));
        }
    }

    @Test
    public void plainRequestWithoutCompressionOrEncryptionWorksToo() throws Exception {
        Intent plain = intent("msmc_login", "{\"id\":\"user01\",\"password\":\"wrong\"}");
        // Both flags are given as the string "false" rather than as booleans. The login with a
        // wrong password still completes at the transport level with code 0 and carries the
        // server's status 401 in its data.
        plain.putExtra("paramEncrypted", "false");
        plain.putExtra("paramCompressed", "false");
        ResponseEvent event = send(plain);
        assertEquals(0, event.getResultCode());
        assertEquals(401, new JSONObject(event.getResultData()).getInt("status"));
    }
}
