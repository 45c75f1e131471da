// Stand-in for the app's own web server (its PHP pages), which can't be had here. Written from the
// app's calls only. It answers on http://127.0.0.1:80 and https://127.0.0.1:443 (the server names
// point here through stubs/hosts) and serves: /phpTest.php (group check and creation),
// /FCM/register3.php (FCM tokens of a group), /FCM/push_notification3msg.php (hands a push per token
// of the group to the FCM stand-in), /receiveData.php (members' latest positions), /receivePoint.php,
// /filelistingExtend2.php, GET /yokoGPS/..., /deleteServerFile.php, /uploadfile.php and
// /upload_myGPS.php (multipart uploads), /mvFileOnServer.php, /deleteAllGroupInfo.php, and plain
// pages for /MainDisp_WebMapView.php, /groupDynamic.php and the help pages.
// Groups, tokens and positions are kept in memory; files live in the given folder: yokoGPS/ (what
// GET /yokoGPS/... serves) and staging/ (uploads until mvFileOnServer.php moves them).
package standin.web;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {
    private static final String END_POSITIONS = "1234END4321";
    private static final String END_POINT = "12345END54321";

    private final File dataDir;
    private final File webRoot;   // yokoGPS/
    private final File staging;   // uploaded files wait here for mvFileOnServer.php
    private final Map<String, String> groups = new HashMap<>();                          // group -> password
    private final Map<String, String[]> tokens = new LinkedHashMap<>();                  // FCM token -> {group, device}
    private final Map<String, Map<String, String>> positions = new HashMap<>();          // group -> device -> latest line
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private int multicastId;
    private HttpServer http;
    private HttpsServer https;

    private WebServer(File dataDir) {
        this.dataDir = dataDir;
        webRoot = new File(dataDir, "yokoGPS");
        staging = new File(dataDir, "staging");
        webRoot.mkdirs();
        staging.mkdirs();
    }

    public static WebServer start(File dataDir) throws Exception {
        WebServer server = new WebServer(dataDir);
        char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{server.http, server.https}) {
            s.createContext("/", server::handle);
            s.setExecutor(server.executor);
            s.start();
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public File dataDir() {
        return dataDir;
    }

    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("standin-web").toFile();
        start(dir);
        System.out.println("web stand-in: http 127.0.0.1:80, https 127.0.0.1:443, files in " + dir);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> form = form(body);
            String html = null, text;
            switch (path) {
                case "/phpTest.php": text = groupCheck(form.get("groupchk")); break;
                case "/FCM/register3.php": text = register(form.get("Token"), form.get("Group_"), form.get("Device_")); break;
                case "/FCM/push_notification3msg.php": text = push(form); break;
                case "/receiveData.php": text = receiveData(form.get("mydata")); break;
                case "/receivePoint.php": text = receivePoint(form.get("gname_pname_ido_keido")); break;
                case "/filelistingExtend2.php": text = listFiles(form.get("myfilelist")); break;
                case "/deleteServerFile.php": text = deleteFile(form.get("delfile1")); break;
                case "/uploadfile.php":
                case "/upload_myGPS.php": text = upload(ex.getRequestHeaders().getFirst("Content-Type"), body); break;
                case "/mvFileOnServer.php": text = moveFile(form.get("mvfile1")); break;
                case "/deleteAllGroupInfo.php": text = deleteGroup(form.get("Group")); break;
                default:
                    text = null;
                    Map<String, String> query = form(ex.getRequestURI().getRawQuery() == null ? new byte[0]
                            : ex.getRequestURI().getRawQuery().getBytes(StandardCharsets.ISO_8859_1));
                    if (path.startsWith("/yokoGPS/")) {
                        File f = new File(dataDir, decode(path));
                        if (f.isFile()) {
                            reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                            return;
                        }
                    } else if (path.equals("/MainDisp_WebMapView.php")) {
                        html = galleryPage(query.getOrDefault("myKey", ""));
                    } else if (path.equals("/groupDynamic.php")) {
                        html = groupPage(query.getOrDefault("groupname", ""));
                    } else if (path.startsWith("/myDoc/RELEASE1.0/")) {
                        html = helpPage(path.substring(path.lastIndexOf('/') + 1));
                    }
            }
            if (text != null) {
                reply(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
            } else if (html != null) {
                reply(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, "text/plain; charset=UTF-8", ("Not Found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=UTF-8", ("Error: " + e + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // phpTest.php: "CHK,GROUP,<g>,<p>" answers case1/case2/case3 on its last line, "CRE,GROUP,<g>,<p>"
    // creates the group (and its folder) unless it exists.
    private synchronized String groupCheck(String value) {
        if (value == null) return "NG\n";
        String[] f = value.split(",", 4);
        if (f.length < 4) return "NG\n";
        String group = f[2], password = f[3];
        if (f[0].equals("CRE") && !group.isEmpty()) {
            groups.putIfAbsent(group, password);
            new File(webRoot, group).mkdirs();
        }
        String known = group.isEmpty() ? null : groups.get(group);
        if (known == null) return "case3:FolderNG\n";
        return known.equals(password) ? "case1:FolderOK:PasswdOK\n" : "case2:FolderOK:PasswdNG\n";
    }

    // register3.php: upsert token -> (group, device); a repeated request changes nothing.
    private synchronized String register(String token, String group, String device) {
        if (token == null || group == null) return "NG\n";
        tokens.put(token, new String[]{group, device == null ? "" : device});
        return "registered " + group + "\n";
    }

    // push_notification3msg.php: a data message to every token of the group, the sender's too.
    private String push(Map<String, String> form) {
        String group = form.getOrDefault("group_", "");
        List<String> targets = new ArrayList<>();
        int id;
        synchronized (this) {
            for (Map.Entry<String, String[]> e : tokens.entrySet()) {
                if (e.getValue()[0].equals(group)) targets.add(e.getKey());
            }
            id = ++multicastId;
        }
        Map<String, String> data = new HashMap<>();
        data.put("gname", group);
        data.put("message", form.getOrDefault("sendfcm", ""));
        data.put("latilongi", form.getOrDefault("otherx", "icon0"));
        int success = 0;
        for (String token : targets) {
            if (FirebaseMessaging.deliver(token, new HashMap<>(data))) success++;
        }
        return "{\"multicast_id\":" + id + ",\"success\":" + success + ",\"failure\":" + (targets.size() - success) + "}\n";
    }

    // receiveData.php: "<g>,mgps_<dev>,<time>,<lon>,<lat>,<icon>,<name>". Keeps the sender's line as its
    // device's latest (not the "no fix yet" sentinel) and answers the latest line of each device of the
    // group, the sender's too, then the end marker.
    private synchronized String receiveData(String line) {
        StringBuilder out = new StringBuilder();
        String[] f = line == null ? new String[0] : line.split(",", 7);
        Map<String, String> members = f.length == 7 ? positions.get(f[0]) : null;
        if (members == null && f.length == 7 && groups.containsKey(f[0])) {
            positions.put(f[0], members = new LinkedHashMap<>());
        }
        if (members != null) {
            try {
                double lon = Double.parseDouble(f[3]), lat = Double.parseDouble(f[4]);
                if (Math.abs(lon) <= 180 && Math.abs(lat) <= 90) members.put(f[1], line);
            } catch (NumberFormatException e) {
                // not a position: nothing to keep
            }
            for (String member : members.values()) out.append(member).append('\n');
        }
        return out.append(END_POSITIONS).append('\n').toString();
    }

    // receivePoint.php: "<g>,<name>@@@<x>@@<y>,DUMMY" becomes the file yokoGPS/<g>/POINT_<name>@@@<x>@@<y>.
    private synchronized String receivePoint(String value) throws IOException {
        int comma = value == null ? -1 : value.indexOf(',');
        if (comma <= 0) return END_POINT + " NG\n";
        String record = value.substring(comma + 1).replaceFirst(",DUMMY$", "");
        File folder = new File(webRoot, value.substring(0, comma));
        folder.mkdirs();
        File point = new File(folder, "POINT_" + record);
        try {
            Files.write(point.toPath(), new byte[0]);
        } catch (IOException e) {
            return END_POINT + " NG\n";
        }
        return END_POINT + " OK\n";
    }

    // filelistingExtend2.php: the file names of yokoGPS/<dir>, URL-encoded, one a line.
    private synchronized String listFiles(String dir) {
        StringBuilder out = new StringBuilder();
        File[] files = dir == null ? null : new File(webRoot, dir).listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) out.append(URLEncoder.encode(f.getName(), StandardCharsets.UTF_8)).append('\n');
        }
        return out.toString();
    }

    // deleteServerFile.php: "./yokoGPS/<dir>/<name>", a path under the web root's parent.
    private synchronized String deleteFile(String path) {
        if (path == null) return "NG\n";
        return new File(dataDir, path).delete() ? "deleted\n" : "not found\n";
    }

    // uploadfile.php, upload_myGPS.php: part "uploadedfile" of a multipart/form-data body is staged under
    // the decoded base name of its filename.
    private synchronized String upload(String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return "NG\n";
        String boundary = contentType.substring(b + 9).replaceFirst(";.*$", "").replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // a leading CRLF lets the first delimiter be found like the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = delimiter(data, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;   // after "--boundary\r\n"
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int next = delimiter(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int fn = headers.indexOf("filename=\"");
            if (headers.contains("name=\"uploadedfile\"") && fn >= 0) {
                String filename = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                String name = decode(filename.substring(filename.lastIndexOf('/') + 1));
                if (name.isEmpty()) return "NG\n";
                Files.write(new File(staging, name).toPath(), Arrays.copyOfRange(data, headersEnd + 4, next));
                return "The file " + name + " has been uploaded\n";
            }
            pos = next;
        }
        return "NG\n";
    }

    // mvFileOnServer.php: "<name>,<destDir>,DUMMY" moves the staged file to yokoGPS/<destDir>/<name>.
    private synchronized String moveFile(String value) throws IOException {
        String v = value == null ? "" : value.replaceFirst(",DUMMY$", "");
        int comma = v.lastIndexOf(',');
        File source = new File(staging, v.substring(0, Math.max(comma, 0)));
        if (comma <= 0 || !source.isFile()) return "NG\n";
        File target = new File(new File(webRoot, v.substring(comma + 1)), source.getName());
        target.getParentFile().mkdirs();
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return "moved " + source.getName() + "\n";
    }

    // deleteAllGroupInfo.php: the group, its FCM tokens and its positions go; a repeat finds nothing more to delete.
    private synchronized String deleteGroup(String group) {
        if (group == null) return "NG\n";
        groups.remove(group);
        tokens.values().removeIf(t -> t[0].equals(group));
        positions.remove(group);
        return "deleted " + group + "\n";
    }

    private synchronized String galleryPage(String group) {
        StringBuilder body = new StringBuilder();
        File[] photos = new File(webRoot, group + "/JPG").listFiles(File::isFile);
        if (photos != null) {
            Arrays.sort(photos);
            for (File p : photos) {
                String src = "/yokoGPS/" + URLEncoder.encode(group, StandardCharsets.UTF_8) + "/JPG/"
                        + URLEncoder.encode(p.getName(), StandardCharsets.UTF_8);
                body.append("<p><img src=\"").append(src).append("\"><br>").append(escape(p.getName())).append("</p>\n");
            }
        }
        return page("Photos of " + group, body.length() == 0 ? "<p>No photos</p>\n" : body.toString());
    }

    private synchronized String groupPage(String groupAndPassword) {
        String[] f = groupAndPassword.split(",", 2);
        if (f.length < 2 || f[0].isEmpty() || !f[1].equals(groups.get(f[0]))) {
            return page("Group", "<p>group/password is wrong</p>\n");
        }
        StringBuilder body = new StringBuilder("<ul>\n");
        for (String line : positions.getOrDefault(f[0], new HashMap<>()).values()) {
            body.append("<li>").append(escape(line)).append("</li>\n");
        }
        return page("Group " + f[0], body.append("</ul>\n").toString());
    }

    private static String helpPage(String name) {
        if (name.startsWith("privacy")) {
            return page("Privacy policy", "<p>Positions, messages and files sent to a group are kept for that group only.</p>\n");
        }
        if (name.equals("ja_help2.php")) return page("ヘルプ", "<p>グループ名とパスワードを設定してください。</p>\n");
        return name.equals("en_help2.php") ? page("Help", "<p>Set a group name and password to share positions.</p>\n") : null;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head>\n<body><h1>"
                + escape(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Form fields as PHP reads $_POST: split at '&' and '=', '+' is a space, %XX a byte, bytes are UTF-8;
    // a later field of the same name wins.
    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return fields;
    }

    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    // the next "\r\n--boundary" that is followed by "\r\n" or "--", as a delimiter must be
    private static int delimiter(byte[] data, byte[] delimiter, int from) {
        int i = indexOf(data, delimiter, from);
        while (i >= 0 && i + delimiter.length + 2 <= data.length) {
            byte a = data[i + delimiter.length], b = data[i + delimiter.length + 1];
            if (a == '\r' && b == '\n' || a == '-' && b == '-') return i;
            i = indexOf(data, delimiter, i + 1);
        }
        return -1;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
