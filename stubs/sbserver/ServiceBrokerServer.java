package sbserver;

import android.util.Base64;

import com.lansabex.mobile.servicebrokerLib.util.CryptoUtils;
import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerCompression;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the service-broker server, which can't be had here. It listens on 127.0.0.1 in this
 * process and reads requests as ServiceBrokerLib, KeyExchange and the file libraries send them
 * (encrypted headers; deflated, encrypted parameters), using the library's own CryptoUtils and
 * ServiceBrokerCompression. It answers the services that the app calls from its own small state:
 * its users and their login keys, the app version, the keys agreed by Diffie-Hellman and the
 * files uploaded to it.
 */
public final class ServiceBrokerServer {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long DORMANT_AFTER = 90 * DAY;

    /** A user of the server. */
    public static final class User {
        final String id;
        final String password;
        final int userSeq;
        final int userGroupSeq;
        final int roleSeq;
        final String name;
        final String mobileNum;
        volatile boolean changePasswordDue;
        volatile long lastAccess = System.currentTimeMillis();
        volatile String currentLoginKey;
        volatile String pushToken;
        final String mallKey;
        final byte[] mallVector = new byte[16];

        User(String id, String password, int userSeq, int userGroupSeq, int roleSeq, String name, String mobileNum) {
            this.id = id;
            this.password = password;
            this.userSeq = userSeq;
            this.userGroupSeq = userGroupSeq;
            this.roleSeq = roleSeq;
            this.name = name;
            this.mobileNum = mobileNum;
            this.mallKey = UUID.randomUUID().toString().replace("-", "");
            new SecureRandom().nextBytes(mallVector);
        }

        public String getPushToken() {
            return pushToken;
        }

        public boolean isChangePasswordDue() {
            return changePasswordDue;
        }
    }

    private static final class StoredFile {
        final String name;
        final byte[] data;

        StoredFile(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> loginKeys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> agreedKeys = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final DHParameterSpec dhParams;
    private static final int KEY_INDEX = 1 + new SecureRandom().nextInt(99);
    private volatile String appVersion = "2.1.0";
    private volatile String storeUrl = "market://details?id=com.samsung.smc";
    private volatile int validDays = 1;
    private volatile boolean failing;
    private volatile boolean maintenance;
    private volatile int replyDelay;
    private volatile String webCacheVersion = "1";

    public ServiceBrokerServer(int port) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
            generator.initialize(2048);
            dhParams = ((DHPublicKey) generator.generateKeyPair().getPublic()).getParams();
        } catch (Exception e) {
            throw new IOException(e);
        }
        addUser("user01", "pw01", 1001, 100, 1, "Kim User", "010-1234-5678");
        addUser("partner", "pw02", 1002, 2351, 17, "Lee Partner", "");
        addUser("sales", "pw03", 1003, 304, 0, "Park Sales", "010-2222-3333");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public User addUser(String id, String password, int userSeq, int userGroupSeq, int roleSeq, String name, String mobileNum) {
        User user = new User(id, password, userSeq, userGroupSeq, roleSeq, name, mobileNum);
        users.put(id, user);
        return user;
    }

    public User getUser(String id) {
        return users.get(id);
    }

    /** Ages a user's last access by the given number of days. */
    public void setIdleDays(String id, int days) {
        users.get(id).lastAccess = System.currentTimeMillis() - days * DAY;
    }

    public void setChangePasswordDue(String id, boolean due) {
        users.get(id).changePasswordDue = due;
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public int getKeyIndex() {
        return KEY_INDEX;
    }

    public void setValidDays(int days) {
        validDays = days;
    }

    /** The version of the web pages; a reply carries it as "cache", and a new one tells the app to drop its web cache. */
    public void setWebCacheVersion(String version) {
        webCacheVersion = version;
    }

    /** While failing, every service answers HTTP 500, as a server in trouble would. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** During maintenance, every service answers 200 with a plain notice page instead of its reply. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** Each service answers only after this many milliseconds, as a busy server would. */
    public void setReplyDelay(int millis) {
        replyDelay = millis;
    }

    /** Forgets every agreed key, as a server restart would. */
    public void forgetAgreedKeys() {
        agreedKeys.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith("/semp/ws/")) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/ws/crypt/getPG")) {
                readBody(exchange);
                send(exchange, 200, (dhParams.getP() + "," + dhParams.getG() + "," + 1023).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/ws/crypt/getPublicKey")) {
                publicKey(exchange);
            } else if (path.endsWith("/ws/attach/serviceBrokerFileUpload")) {
                upload(exchange);
            } else if (path.contains("/ws/attach/getFileUploadAttachment/")) {
                download(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.contains("/getService/")) {
                service(exchange);
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return ServiceBrokerCompression.readInputStreamAsByteArray(in);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendResult(HttpExchange exchange, int resultCode, String message) throws IOException {
        exchange.getResponseHeaders().set("resultCode", String.valueOf(resultCode));
        exchange.getResponseHeaders().set("resultMessage", message);
        send(exchange, 200, new byte[0]);
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static String decryptHeader(HttpExchange exchange, String name) throws Exception {
        String value = header(exchange, name);
        return value == null ? null : CryptoUtils.getDecryptedText(value);
    }

    private void publicKey(HttpExchange exchange) throws Exception {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        String devicePub = URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
        KeyFactory factory = KeyFactory.getInstance("DH");
        DHPublicKey deviceKey = (DHPublicKey) factory.generatePublic(new X509EncodedKeySpec(Base64.decode(devicePub, Base64.DEFAULT)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(deviceKey.getParams());
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(deviceKey, true);
        agreedKeys.put(header(exchange, "provisionId"), Arrays.copyOf(agreement.generateSecret(), 32));
        exchange.getResponseHeaders().set("validDay", String.valueOf(validDays));
        send(exchange, 200, Base64.encode(pair.getPublic().getEncoded(), Base64.DEFAULT));
    }

    /** The AES key for this request: the agreed key with eKeyType 1, else null for the library's own. */
    private byte[] requestKey(HttpExchange exchange) {
        if ("1".equals(header(exchange, "eKeyType"))) {
            return agreedKeys.get(header(exchange, "provisionId"));
        }
        return null;
    }

    /** With eKeyType 1 and no agreed key, answers resultCode 15 so that the app exchanges a new one. */
    private static boolean refusedForUnknownKey(HttpExchange exchange, byte[] key) throws IOException {
        if ("1".equals(header(exchange, "eKeyType")) && key == null) {
            sendResult(exchange, 15, "Unknown key, exchange it again");
            return true;
        }
        return false;
    }

    private void service(HttpExchange exchange) throws Exception {
        Thread.sleep(replyDelay);
        if (failing) {
            readBody(exchange);
            send(exchange, 500, "server error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (maintenance) {
            readBody(exchange);
            send(exchange, 200, "<html><body>Service maintenance</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean encrypted = "Y".equals(header(exchange, "paramEncrypted"));
        String serviceId = encrypted ? decryptHeader(exchange, "serviceId") : header(exchange, "serviceId");
        boolean keyType1 = "1".equals(header(exchange, "eKeyType"));
        byte[] key = requestKey(exchange);
        if (encrypted && refusedForUnknownKey(exchange, key)) {
            return;
        }
        byte[] body = readBody(exchange);
        String text = "Y".equals(header(exchange, "paramCompressed")) ? ServiceBrokerCompression.inflate(body)
                : new String(body, StandardCharsets.UTF_8);
        if (encrypted) {
            text = keyType1 ? CryptoUtils.getDecryptedText(key, text) : CryptoUtils.getDecryptedText(text);
        }
        String json = "";
        for (String pair : text.split("&")) {
            if (pair.startsWith("parameters=")) {
                json = URLDecoder.decode(pair.substring("parameters=".length()), "UTF-8");
            }
        }
        JSONObject params = json.isEmpty() ? new JSONObject() : new JSONObject(json);
        JSONObject reply = answer(serviceId, params);
        if (reply == null) {
            sendResult(exchange, 10, "Unknown service " + serviceId);
            return;
        }
        String out = reply.put("cache", webCacheVersion).toString();
        if (encrypted) {
            out = keyType1 ? CryptoUtils.getEncryptedText(key, out) : CryptoUtils.getEncryptedText(out);
            exchange.getResponseHeaders().set("paramEncrypted", "Y");
            if (keyType1) {
                exchange.getResponseHeaders().set("eKeyType", "1");
            }
        }
        exchange.getResponseHeaders().set("paramCompressed", "Y");
        send(exchange, 200, ServiceBrokerCompression.deflate(out));
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private JSONObject appInfo() throws JSONException {
        return new JSONObject().put("version", appVersion).put("storeUrl", storeUrl);
    }

    private JSONObject answer(String serviceId, JSONObject params) throws JSONException {
        String service = serviceId.startsWith("msmc_") ? serviceId.substring(5) : serviceId;
        User user = loginKeys.get(params.optString("loginKey"));
        switch (service) {
            case "getAppInfo":
                return status(200).put("data", appInfo().put("keyIndex", KEY_INDEX));
            case "login": {
                User found = users.get(params.optString("id"));
                if (found == null || !found.password.equals(params.optString("password"))) {
                    return status(401).put("message", "Wrong id or password");
                }
                String loginKey = UUID.randomUUID().toString();
                found.currentLoginKey = loginKey;
                loginKeys.put(loginKey, found);
                return status(200).put("data", new JSONObject().put("loginKey", loginKey)
                        .put("userGroupSeq", found.userGroupSeq).put("roleSeq", found.roleSeq));
            }
            case "active": {
                JSONObject data = new JSONObject().put("app", appInfo());
                if (user == null) {
                    return status(401).put("data", data);
                }
                if (!params.optString("loginKey").equals(user.currentLoginKey)) {
                    return status(603).put("data", data);
                }
                if (System.currentTimeMillis() - user.lastAccess > DORMANT_AFTER) {
                    return status(715).put("data", data);
                }
                user.lastAccess = System.currentTimeMillis();
                data.put("user", new JSONObject().put("userGroupSeq", user.userGroupSeq).put("roleSeq", user.roleSeq)
                        .put("isChangePwd", user.changePasswordDue ? "Y" : "N"));
                return status(200).put("data", data);
            }
            case "updatePushToken":
                if (user == null) {
                    return status(401);
                }
                user.pushToken = params.optString("pushToken");
                return status(200);
            case "updatePwdModifyDate":
                if (user == null) {
                    return status(401);
                }
                user.changePasswordDue = false;
                return status(200);
            case "getMallIFInfo":
                if (user == null) {
                    return status(401);
                }
                return status(200).put("data", new JSONObject().put("key", user.mallKey)
                        .put("vector", Base64.encodeToString(user.mallVector, Base64.NO_WRAP))
                        .put("user", new JSONObject().put("userSeq", user.userSeq).put("name", user.name)
                                .put("mobileNum", user.mobileNum)));
            default:
                return null;
        }
    }

    /** Decrypts the mall parameter that the app built with this user's key and vector. */
    public String decryptMallParam(String id, String base64) throws Exception {
        User user = users.get(id);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(user.mallKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new javax.crypto.spec.IvParameterSpec(user.mallVector));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private void upload(HttpExchange exchange) throws Exception {
        byte[] body = readBody(exchange);
        String head = new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("fileName=\"([^\"]*)\"").matcher(head);
        int start = head.indexOf("\r\n\r\n");
        byte[] end = "\r\n--sempTransfer--".getBytes(StandardCharsets.ISO_8859_1);
        int stop = lastIndexOf(body, end);
        if (!name.find() || start < 0 || stop < start) {
            send(exchange, 400, "bad multipart".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = Arrays.copyOfRange(body, start + 4, stop);
        if ("Y".equals(header(exchange, "paramEncrypted"))) {
            byte[] key = requestKey(exchange);
            if (refusedForUnknownKey(exchange, key)) {
                return;
            }
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            try (CipherOutputStream out = key == null ? CryptoUtils.getCipherOutputStream(plain)
                    : CryptoUtils.getCipherOutputStream(plain, key)) {
                out.write(content);
            }
            content = plain.toByteArray();
        }
        String fileId = UUID.randomUUID().toString().replace("-", "");
        String fileName = URLDecoder.decode(name.group(1), "UTF-8");
        files.put(fileId, new StoredFile(fileName, content));
        exchange.getResponseHeaders().set("fileUploadRequestId", header(exchange, "fileUploadRequestId"));
        JSONObject reply = new JSONObject().put("fileId", fileId).put("fileName", fileName).put("fileSize", content.length);
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange, String fileId) throws Exception {
        StoredFile file = files.get(fileId);
        if (file == null) {
            sendResult(exchange, 20, "No file " + fileId);
            return;
        }
        byte[] content = file.data;
        if ("Y".equals(header(exchange, "paramEncrypted"))) {
            byte[] key = requestKey(exchange);
            if (refusedForUnknownKey(exchange, key)) {
                return;
            }
            content = key == null ? CryptoUtils.getEncryptedText(content) : CryptoUtils.getEncryptedText(key, content);
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment;filename=\""
                + URLEncoder.encode(file.name, "UTF-8") + "\";fileSize=\"" + file.data.length + "\"");
        send(exchange, 200, content);
    }

    private static int lastIndexOf(byte[] data, byte[] part) {
        for (int i = data.length - part.length; i >= 0; i--) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
