// A stand-in for the app's own server, which this repository does not hold.
// Every answer comes from the files in the data folder (see stubs/server/data).
// Usage: java appserver.AppServer <port> <dataDir> <aesKey> [<baseBundle>]
package appserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sksamuel.diffpatch.DiffMatchPatch;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppServer {
    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private final File dataDir;
    private final SecretKeySpec key;
    private final byte[] bundleZip;
    private final String bundleMd5;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private int port;

    private AppServer(File dataDir, String aesKey, File baseBundle) throws IOException {
        this.dataDir = dataDir;
        this.key = new SecretKeySpec(aesKey.substring(8, 24).getBytes(StandardCharsets.UTF_8), "AES");
        byte[] newBundle = Files.readAllBytes(new File(dataDir, "index.android.bundle").toPath());
        DiffMatchPatch dmp = new DiffMatchPatch();
        String patch = dmp.patch_toText(dmp.patch_make(read(baseBundle), new String(newBundle, StandardCharsets.UTF_8)));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("bundle.pat"));
            out.write(patch.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        this.bundleZip = zip.toByteArray();
        this.bundleMd5 = md5(newBundle);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AppServer <port> <dataDir> <aesKey> [<baseBundle>]");
            System.exit(2);
        }
        File base = new File(args.length > 3 ? args[3] : "src/main/assets/index.android.bundle");
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], base);
        System.out.println("AppServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, File dataDir, String aesKey, File baseBundle) throws IOException {
        AppServer app = new AppServer(dataDir, aesKey, baseBundle);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        app.port = server.getAddress().getPort();
        app.route(server, "POST", "/", app::root);
        app.route(server, "POST", "/apk", app::apk);
        app.route(server, "POST", "/crash", app::crash);
        app.route(server, "GET", "/files/", app::files);
        server.start();
        return server;
    }

    private void route(HttpServer server, String method, String path, Handler handler) {
        boolean prefix = path.length() > 1 && path.endsWith("/");
        server.createContext(path, ex -> {
            try {
                String p = ex.getRequestURI().getPath();
                if (prefix ? !p.startsWith(path) : !p.equals(path)) {
                    send(ex, 404, null);
                } else if (!ex.getRequestMethod().equals(method)) {
                    send(ex, 405, null);
                } else {
                    handler.handle(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(ex, 500, null);
                } catch (Exception ignored) {
                    // the reply had already begun
                }
            } finally {
                ex.close();
            }
        });
    }

    private void root(HttpExchange ex) throws Exception {
        JSONObject msg = parse(ex);
        boolean signIn = msg != null && "FBSXTRZ01".equals(msg.getString("url"));
        if (msg == null || signIn && open(msg) == null) {
            send(ex, 400, null);
        } else if (signIn) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            JSONObject release = JSON.parseObject(read(new File(dataDir, "release.json")));
            JSONObject reply = JSON.parseObject(read(new File(dataDir, "config.json")));
            reply.put("packagetoken", token);
            reply.put("versionCode", release.getString("versionCode"));
            reply.put("versionName", release.getString("versionName"));
            reply.put("patUrl", "/files/bundle.zip");
            reply.put("patMd5", bundleMd5);
            sendData(ex, reply);
        } else {
            Files.writeString(new File(dataDir, "funclog.log").toPath(), msg.toJSONString() + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(ex, 200, null);
        }
    }

    private void apk(HttpExchange ex) throws Exception {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null || !tokens.contains(token.trim())) {
            send(ex, 401, null);
            return;
        }
        if (open(parse(ex)) == null) {
            send(ex, 400, null);
            return;
        }
        String name = JSON.parseObject(read(new File(dataDir, "release.json"))).getString("apk");
        File file = new File(dataDir, name);
        JSONObject reply = new JSONObject();
        reply.put("notes", Files.readAllLines(new File(dataDir, "notes.txt").toPath()).stream()
                .filter(line -> !line.isBlank()).toList());
        reply.put("url", "http://127.0.0.1:" + port + "/files/" + name);
        reply.put("size", String.valueOf(file.length()));
        reply.put("md5", md5(Files.readAllBytes(file.toPath())));
        sendData(ex, reply);
    }

    private void files(HttpExchange ex) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(dataDir, name);
        byte[] bytes;
        if (name.equals("bundle.zip")) {
            bytes = bundleZip;
        } else if (name.matches("[\\w.-]+") && !name.startsWith(".") && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        } else {
            send(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, bytes);
            return;
        }
        int from = range.matches("bytes=\\d{1,9}-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : -1;
        if (from < 0 || from >= bytes.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        send(ex, 206, Arrays.copyOfRange(bytes, from, bytes.length));
    }

    private void crash(HttpExchange ex) throws Exception {
        File dir = new File(dataDir, "crash");
        dir.mkdirs();
        long millis = System.currentTimeMillis();
        while (new File(dir, millis + ".json").exists()) {
            millis++;
        }
        Files.write(new File(dir, millis + ".json").toPath(), ex.getRequestBody().readAllBytes());
        send(ex, 200, null);
    }

    /** Decrypts and parses the "data" field of a message; null if it is missing or will not decrypt. */
    private JSONObject open(JSONObject msg) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(msg.getString("data")));
            return JSON.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private void sendData(HttpExchange ex, JSONObject reply) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject envelope = new JSONObject();
        envelope.put("data", Base64.getEncoder().encodeToString(data));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, envelope.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body); // the exchange is closed by route()
        }
    }

    /** The request body as a JSON object; null if it is not one. */
    private static JSONObject parse(HttpExchange ex) {
        try {
            return JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
