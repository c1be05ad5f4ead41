// Stand-in for the app's server (api.transit.example, api.messaging.example): HTTPS on a loopback address (127.0.0.1 by default), port 443, answers computed from stubs/data and the requests.
package uz.via.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usage: StubServer dataDir workDir. Makes workDir/tls/{server,trust}.p12 when missing, stores
 * uploads in workDir/uploads, writes each issued code to workDir/codes.txt ("PHONE\tCODE") and
 * takes operator replies from lines "PHONE\tTEXT" appended to workDir/replies.txt ("image:NAME" as
 * TEXT sends the picture workDir/uploads/NAME; lines there before the start are skipped). Stops
 * when its parent process ends.
 */
public class StubServer {
    static final String OPERATOR = "0";
    static final String DOWNLOAD = "https://api.messaging.example/mobile/download?id=";

    final Transit transit;
    final Path work;
    final SecureRandom random = new SecureRandom();
    final Map<String, String> uids = new HashMap<>();          // phone -> uid
    final Map<String, String[]> pending = new HashMap<>();     // phone -> {code, uid, sid}
    final Map<String, String> sessions = new HashMap<>();      // sid -> phone (after activate)
    final Map<String, List<Msg>> chats = new HashMap<>();      // phone -> conversation
    int repliesTaken;
    int uploads;

    static class Msg {
        boolean mine, read;
        String text, url;
        int type;
        long date = System.currentTimeMillis();
    }

    StubServer(Path data, Path work) throws Exception {
        this.transit = new Transit(data.resolve("transit.json"));
        this.work = work;
        Files.createDirectories(work.resolve("uploads"));
        Files.deleteIfExists(work.resolve("requests.log"));
        Path replies = work.resolve("replies.txt");
        // lines left from an earlier run are not replies of this one
        repliesTaken = Files.exists(replies) ? (int) Files.readString(replies).chars().filter(c -> c == '\n').count() : 0;
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Paths.get(args[0]), Paths.get(args[1]));
        String host = args.length > 2 ? args[2] : "127.0.0.1"; // any loopback address
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(stub.tls()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", stub::handle);
        server.start();
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        System.out.println("StubServer: https://" + host + ":443, data " + args[0] + ", work " + args[1]);
    }

    SSLContext tls() throws Exception {
        Path dir = Files.createDirectories(work.resolve("tls"));
        if (!Files.exists(dir.resolve("server.p12")) || !Files.exists(dir.resolve("trust.p12"))) {
            Path tmp = Files.createTempDirectory(dir, "new");
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            String store = tmp.resolve("server.p12").toString(), cert = tmp.resolve("stub.cer").toString();
            run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.transit.example", "-ext",
                    "SAN=dns:api.transit.example,dns:api.messaging.example,dns:localhost,ip:127.0.0.1",
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
            run(keytool, "-exportcert", "-alias", "stub", "-keystore", store, "-storetype", "PKCS12",
                    "-storepass", "changeit", "-file", cert);
            run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore",
                    tmp.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit");
            Files.move(tmp.resolve("server.p12"), dir.resolve("server.p12"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.resolve("trust.p12"), dir.resolve("trust.p12"), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(tmp.resolve("stub.cer"));
            Files.delete(tmp);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> in = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), in);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] file = type.startsWith("multipart/") ? parseMultipart(body, type, in)
                    : parseForm(new String(body, StandardCharsets.UTF_8), in);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/mobile/download")) {
                download(ex, in.get("id"));
                return;
            }
            Object answer;
            synchronized (this) {
                answer = answer(path.substring(path.lastIndexOf('/') + 1), in, file);
            }
            log(ex.getRequestMethod() + " " + path + " " + in + " -> " + answer);
            byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // headers were sent already
            }
        } finally {
            ex.close();
        }
    }

    Object answer(String call, Map<String, String> in, byte[] file) throws Exception {
        switch (call) {
            case "login":
                return login(in.get("tel"));
            case "activate":
                return activate(in.get("tel"), in.get("code"));
            case "getRouteInfo": case "getStations": case "via": case "news": case "message":
            case "get_message": case "unread": case "upload": case "checkVersion":
                break;
            default:
                return null;
        }
        String phone = sessions.get(String.valueOf(in.get("sid")));
        if (phone == null || !uids.get(phone).equals(in.get("uid"))) {
            return status(103);
        }
        takeReplies();
        switch (call) {
            case "getRouteInfo":
                return transit.routeInfo();
            case "getStations":
                return transit.stations();
            case "via":
                return transit.via(Integer.parseInt(in.get("r")), Integer.parseInt(in.get("s")));
            case "news":
                return transit.news(number(in.get("offset"), 0), number(in.get("limit"), 10), in.get("lan"));
            case "checkVersion":
                return status(100).put("version", transit.version());
            case "message":
                add(phone, true, 1, in.get("msg"), null);
                return status(100);
            case "upload":
                if (file == null || file.length == 0) {
                    return status(102);
                }
                String name = "img" + System.currentTimeMillis() + "_" + (++uploads) + ".png";
                Files.write(work.resolve("uploads").resolve(name), file);
                add(phone, true, 2, "", DOWNLOAD + name);
                return status(100).put("name", name);
            case "get_message": {
                List<Msg> chat = chat(phone);
                int offset = number(in.get("offset"), 0);
                int end = Math.min(chat.size(), offset + number(in.get("limit"), 10));
                return json(phone, offset < end ? chat.subList(offset, end) : new ArrayList<>());
            }
            default: {
                List<Msg> unread = new ArrayList<>();
                for (Msg m : chat(phone)) {
                    if (!m.mine && !m.read) {
                        unread.add(m);
                    }
                }
                return json(phone, unread);
            }
        }
    }

    JSONObject login(String tel) throws Exception {
        String phone = tel == null ? "" : tel.replaceAll("[+ ]", "");
        if (!phone.matches("[0-9]{9,15}")) {
            return status(101);
        }
        String uid = uids.computeIfAbsent(phone, p -> String.valueOf(1001 + uids.size()));
        String code = String.valueOf(1000 + random.nextInt(9000));
        String sid = UUID.randomUUID().toString().replace("-", "");
        pending.put(phone, new String[] {code, uid, sid});
        Files.writeString(work.resolve("codes.txt"), phone + "\t" + code + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return status(100).put("code", code).put("uid", uid).put("sid", sid);
    }

    JSONObject activate(String tel, String code) throws Exception {
        String phone = tel == null ? "" : tel.replaceAll("[+ ]", "");
        String[] p = pending.get(phone);
        if (p == null || !p[0].equals(code)) {
            return status(102);
        }
        pending.remove(phone);
        sessions.put(p[2], phone);
        chat(phone);
        return status(100);
    }

    /** The conversation of a phone; a new one starts with the operator's greeting from the data. */
    List<Msg> chat(String phone) {
        return chats.computeIfAbsent(phone, p -> {
            List<Msg> chat = new ArrayList<>();
            if (transit.greeting() != null) {
                Msg m = new Msg();
                m.type = 1;
                m.text = transit.greeting();
                chat.add(m);
            }
            return chat;
        });
    }

    void add(String phone, boolean mine, int type, String text, String url) {
        Msg m = new Msg();
        m.mine = mine;
        m.read = mine;
        m.type = type;
        m.text = text;
        m.url = url;
        chat(phone).add(m);
    }

    /** Each new complete line "PHONE\tTEXT" of workDir/replies.txt becomes an operator reply. */
    void takeReplies() throws Exception {
        Path file = work.resolve("replies.txt");
        if (!Files.exists(file)) {
            return;
        }
        String text = Files.readString(file);
        String[] lines = text.substring(0, text.lastIndexOf('\n') + 1).split("\n", -1);
        for (; repliesTaken < lines.length - 1; repliesTaken++) {
            String[] line = lines[repliesTaken].trim().split("\t", 2);
            if (line.length == 2) {
                String phone = line[0].replaceAll("[+ ]", "");
                if (line[1].startsWith("image:")) {
                    add(phone, false, 2, "", DOWNLOAD + line[1].substring(6));
                } else {
                    add(phone, false, 1, line[1], null);
                }
            }
        }
    }

    /** Messages as Message(JSONObject) reads them; operator messages handed out count as read. */
    JSONArray json(String phone, List<Msg> list) throws Exception {
        JSONArray out = new JSONArray();
        String uid = uids.get(phone);
        for (Msg m : list) {
            out.put(new JSONObject().put("fromId", m.mine ? uid : OPERATOR).put("toId", m.mine ? OPERATOR : uid)
                    .put("msg", m.text).put("type", m.type).put("url", m.url).put("date", m.date).put("read", m.read));
            m.read = true;
        }
        return out;
    }

    void download(HttpExchange ex, String id) throws Exception {
        File file = id == null || !id.matches("[A-Za-z0-9._-]+") ? null : work.resolve("uploads").resolve(id).toFile();
        if (file == null || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", id.endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        log("GET download " + id + " -> " + bytes.length + " bytes");
    }

    static JSONObject status(int status) throws Exception {
        return new JSONObject().put("status", status);
    }

    static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    static byte[] parseForm(String form, Map<String, String> into) {
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return null;
    }

    /** Puts the text fields into the map and returns the bytes of the part named "file". */
    static byte[] parseMultipart(byte[] body, String type, Map<String, String> into) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] file = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) {
                continue;
            }
            String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(1).equals("file")) {
                file = bytes;
            } else {
                into.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    void log(String line) {
        try {
            Files.writeString(work.resolve("requests.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
