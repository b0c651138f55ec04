/*
 * 七牛云存储服务的替身（stand-in），不是七牛的服务器：只在内存中按 key 保存上传的文件。
 * 运行：java stubs/QiniuyunStub.java [port]，port 为 0 时取空闲端口，第一行输出所用端口；只监听 127.0.0.1。
 * 应用以 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> 把它当作 HTTP 代理，
 * 七牛 SDK 的上传（POST /）、删除（POST /delete/<EncodedEntryURI>）和按空间域名下载（GET /<key>）都到这里。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class QiniuyunStub {

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", QiniuyunStub::handle);
        server.start();
        System.out.println("QiniuyunStub listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] data = FILES.get(exchange.getRequestURI().getPath().substring(1));
            send(exchange, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
        } else if (path.startsWith("/delete/")) {
            // The Authorization header is never read, unlike Qiniu, which rejects unsigned
            // management requests.
            String entry = new String(Base64.getUrlDecoder().decode(path.substring(8)), StandardCharsets.UTF_8);
            // Only the part after ':' is used, so all buckets share one key space here, unlike
            // Qiniu.
            boolean removed = FILES.remove(entry.substring(entry.indexOf(':') + 1)) != null;
            json(exchange, removed ? 200 : 612, removed ? "{}" : "{\"error\":\"no such file or directory\"}");
        } else {
            Map<String, byte[]> form = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            // The token's signature and deadline are never checked, unlike Qiniu, which rejects
            // tokens that fail verification; only the scope is read.
            String token = new String(form.get("token"), StandardCharsets.UTF_8);
            String policy = new String(Base64.getUrlDecoder().decode(token.substring(token.lastIndexOf(':') + 1)),
                    StandardCharsets.UTF_8);
            Matcher scope = Pattern.compile("\"scope\":\"([^\"]*)\"").matcher(policy);
            String key = new String(form.get("key"), StandardCharsets.UTF_8);
            if (scope.find() && !scope.group(1).contains(":") && FILES.containsKey(key)) {
                json(exchange, 614, "{\"error\":\"file exists\"}");
                return;
            }
            byte[] data = form.get("file");
            FILES.put(key, data);
            // The returned hash is a CRC32 in hex, not the etag Qiniu computes.
            CRC32 crc = new CRC32();
            crc.update(data);
            json(exchange, 200, "{\"hash\":\"" + Long.toHexString(crc.getValue()) + "\",\"key\":\""
                    + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
    }

    /** 解析 multipart/form-data：字段名到内容 */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> form = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                form.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(data);
        }
    }
}
