/*
 * Stand-in for the WAF token service, which can't be had here: an HTTP server on this machine
 * that answers GET <any path>/token?domain=D with a new token for D (D, the time of issue and a
 * random nonce, signed with HMAC-SHA256 under a key made at start); no domain gets 400.
 */
package wafserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WafTokenServer {
    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;
    private final HttpServer server;

    /** Starts the server on the loopback address; port 0 takes any free port. */
    public WafTokenServer(int port) throws IOException {
        byte[] keyBytes = new byte[32];
        random.nextBytes(keyBytes);
        key = new SecretKeySpec(keyBytes, "HmacSHA256");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String domain = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("domain=")) {
                domain = URLDecoder.decode(pair.substring("domain=".length()), StandardCharsets.UTF_8);
            }
        }
        int status = 200;
        String body;
        if (domain == null || domain.isEmpty()) {
            status = 400;
            body = "Missing domain";
        } else {
            body = issueToken(domain);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String issueToken(String domain) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String payload = base64.encodeToString(domain.getBytes(StandardCharsets.UTF_8)) + "."
                + System.currentTimeMillis() / 1000 + "." + base64.encodeToString(nonce);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return payload + "." + base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        WafTokenServer server = new WafTokenServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("WAF token service stand-in on http://localhost:" + server.getPort());
    }
}
