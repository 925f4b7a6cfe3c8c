package sbserver;

import com.lansabex.mobile.servicebrokerLib.util.ServiceBrokerCompression;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the image upload server that UploadTask posts to, which can't be had here: https on
 * 127.0.0.1 with the certificate that the build made (target/upload-server.p12, trusted by the run
 * through javax.net.ssl.trustStore). It reads the multipart body and replies with what it received:
 * the path, each form field and each file part's name, type and size.
 */
public final class UploadServer {
    private final HttpsServer server;
    private final List<String> received = new ArrayList<>();

    public UploadServer(int port, String keyStorePath) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each reply sent so far, oldest first. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = type == null ? "" : type.substring(type.indexOf("boundary=") + "boundary=".length());
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = ServiceBrokerCompression.readInputStreamAsByteArray(in);
            }
            StringBuilder reply = new StringBuilder("path=").append(exchange.getRequestURI().getPath());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = between(head, "name=\"", "\"");
                String fileName = between(head, "filename=\"", "\"");
                if (fileName == null) {
                    reply.append(" field:").append(name).append('=')
                            .append(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                } else {
                    String contentType = head.substring(head.indexOf("Content-Type:") + 13).trim();
                    reply.append(" file:").append(name).append('/').append(fileName).append('/')
                            .append(contentType).append('/').append(content.length());
                }
            }
            String answer = reply.toString();
            synchronized (this) {
                received.add(answer);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static String between(String text, String from, String to) {
        int start = text.indexOf(from);
        if (start < 0) {
            return null;
        }
        start += from.length();
        int end = text.indexOf(to, start);
        return end < 0 ? null : text.substring(start, end);
    }
}
