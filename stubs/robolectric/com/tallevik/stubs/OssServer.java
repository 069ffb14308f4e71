// Stand-in for Aliyun OSS and for the app's STS token service, which runs and tests start on
// 127.0.0.1. GET /sts/<bucket> hands out a temporary key for a bucket the server holds (the JSON
// that OSSAuthCredentialsProvider reads), or an error for any other bucket. /<bucket>/<key> stores
// (PUT) and serves (GET) objects; each request must carry an issued key, its security token and
// the OSS header signature (HMAC-SHA1 of the request's verb, headers and resource), else it gets
// OSS's XML error.
package com.tallevik.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {
    private final HttpServer server;
    private final Set<String> buckets;
    /** Issued keys: AccessKeyId to {AccessKeySecret, SecurityToken, bucket}. */
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();
    /** Objects by "bucket/key": {bytes, Content-Type, Content-Disposition}. */
    private final Map<String, Object[]> objects = new ConcurrentHashMap<>();

    public OssServer(String... buckets) throws IOException {
        this.buckets = new HashSet<>(Arrays.asList(buckets));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sts/", this::sts);
        server.createContext("/", this::object);
        server.start();
    }

    /** The endpoint, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public byte[] object(String bucket, String key) {
        Object[] stored = objects.get(bucket + "/" + key);
        return stored == null ? null : (byte[]) stored[0];
    }

    public void stop() {
        server.stop(0);
    }

    private void sts(HttpExchange exchange) throws IOException {
        String bucket = exchange.getRequestURI().getPath().substring("/sts/".length());
        String json;
        if (buckets.contains(bucket)) {
            String id = "STS." + UUID.randomUUID().toString().replace("-", "");
            String[] key = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), bucket};
            keys.put(id, key);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            json = "{\"StatusCode\":200,\"AccessKeyId\":\"" + id + "\",\"AccessKeySecret\":\"" + key[0]
                + "\",\"SecurityToken\":\"" + key[1] + "\",\"Expiration\":\""
                + format.format(new Date(System.currentTimeMillis() + 3600_000)) + "\"}";
        } else {
            json = "{\"StatusCode\":404,\"ErrorCode\":\"NoSuchBucket\",\"ErrorMessage\":\"no bucket " + bucket + "\"}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void object(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
        Headers headers = exchange.getRequestHeaders();
        String authorization = String.valueOf(headers.getFirst("Authorization"));
        String[] idAndSignature = authorization.startsWith("OSS ") ? authorization.substring(4).split(":", 2) : new String[0];
        String[] key = idAndSignature.length == 2 ? keys.get(idAndSignature[0]) : null;
        // Issued keys never expire here, though each STS answer gives an Expiration an hour ahead;
        // OSS refuses a request signed with an expired token.
        if (key == null || !key[1].equals(headers.getFirst("x-oss-security-token"))) {
            error(exchange, 403, "InvalidAccessKeyId", "The OSS access key id you provided does not exist.");
        } else if (!sign(key[0], exchange, path).equals(idAndSignature[1])) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        } else if (!buckets.contains(bucket)) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
        } else if (!bucket.equals(key[2]) || slash < 0) {
            error(exchange, 403, "AccessDenied", "The key is not for this bucket or object.");
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            // The body is stored without checking it against a Content-MD5 header, which OSS
            // verifies before it stores an object.
            byte[] body = exchange.getRequestBody().readAllBytes();
            objects.put(bucket + path.substring(slash),
                new Object[]{body, headers.getFirst("Content-Type"), headers.getFirst("Content-Disposition")});
            exchange.getResponseHeaders().add("ETag", etag(body));
            send(exchange, 200, null, new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            Object[] stored = objects.get(bucket + path.substring(slash));
            if (stored == null) {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            exchange.getResponseHeaders().add("ETag", etag((byte[]) stored[0]));
            if (stored[2] != null) exchange.getResponseHeaders().add("Content-Disposition", (String) stored[2]);
            send(exchange, 200, (String) stored[1], (byte[]) stored[0]);
        } else {
            // HEAD and DELETE get 405 here, while OSS supports both on objects.
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    /** OSS's header signature: VERB, Content-MD5, Content-Type, Date, x-oss-* headers, /bucket/key. */
    private static String sign(String secret, HttpExchange exchange, String resource) {
        Headers headers = exchange.getRequestHeaders();
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n');
        // The Date header is only signed, not checked against the clock, whereas OSS refuses a
        // request whose time is too far from its own.
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            text.append(headers.getFirst(name) == null ? "" : headers.getFirst(name)).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) ossHeaders.put(name, header.getValue().get(0));
        }
        ossHeaders.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        // The signed resource is the bare path; the query subresources that OSS adds to the signed
        // resource are left out here.
        text.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) hex.append(String.format("%02X", b));
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
            + "</Message><RequestId>" + requestId(exchange)
            + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String requestId(HttpExchange exchange) {
        if (exchange.getResponseHeaders().getFirst("x-oss-request-id") == null) {
            exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        }
        return exchange.getResponseHeaders().getFirst("x-oss-request-id");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        requestId(exchange);
        if (contentType != null) exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
