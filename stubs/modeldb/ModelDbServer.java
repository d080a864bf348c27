// Stands in for the model database server (stubs/modeldb, see README): a small HTTP server on
// this machine that does what the client expects of the real one, for real. Users come from the
// file DATADIR/users (one "name password" a line); models are stored in DATADIR/models, one
// <mid>_<version>.properties a revision beside its files. Run: java stubs/modeldb/ModelDbServer.java PORT DATADIR
package modeldb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ModelDbServer {
    private static final String[][] SEARCH_FIELDS = { { "mid", "mid" }, { "mname", "modelname" },
            { "mcreator", "creators" }, { "mdesc", "description" }, { "ptitle", "papertitle" },
            { "pauthor", "paperauthors" } };

    private final File users;
    private final File models;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        new ModelDbServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    public ModelDbServer(int port, File dataDir) throws IOException {
        users = new File(dataDir, "users");
        models = new File(dataDir, "models");
        models.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String user = ex.getRequestHeaders().getFirst("pw") == null ? null : tokens.get(ex.getRequestHeaders().getFirst("pw"));
        try {
            if (path.equals("/user/loginfromclient/")) {
                reply(ex, 200, "application/json", login(ex.getRequestHeaders().getFirst("u"), ex.getRequestHeaders().getFirst("p")));
            } else if (path.equals("/modeldb/getmodelinformation/")) {
                reply(ex, 200, "application/json", search(user, ex.getRequestHeaders().getFirst("wd"), ex.getRequestHeaders().getFirst("key")));
            } else if (path.equals("/modeldb/downloadmymodel/")) {
                String name = ex.getRequestHeaders().getFirst("mid") + "_" + ex.getRequestHeaders().getFirst("version");
                reply(ex, 200, "text/plain", new File(models, name + ".properties").isFile() ? "/files/" + name + ".zip,download" : "none,error");
            } else if (path.startsWith("/files/") && path.endsWith(".zip")) {
                byte[] zip = zip(path.substring(7, path.length() - 4));
                ex.sendResponseHeaders(zip == null ? 404 : 200, zip == null ? -1 : 0); // sent in chunks, with no length
                if (zip != null) {
                    ex.getResponseBody().write(zip);
                }
            } else if (path.equals("/modeldb/uploadmodel/")) {
                reply(ex, 200, "application/json", upload(ex));
            } else if (path.equals("/modeldb/model/")) {
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                Properties model = load(query.get("mid") + "_" + query.get("version"));
                reply(ex, model == null ? 404 : 200, "text/html", page(model));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private String login(String name, String password) throws IOException {
        if (name != null && password != null && users.isFile()) {
            for (String line : Files.readAllLines(users.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().equals(name + " " + password)) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, name);
                    return "[{\"message\":\"success\",\"uuid\":\"" + token + "\"}]";
                }
            }
        }
        return "[{\"message\":\"error\"}]";
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private Properties load(String name) throws IOException {
        File file = new File(models, name + ".properties");
        if (!file.isFile()) {
            return null;
        }
        Properties model = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            model.load(in);
        }
        return model;
    }

    /** The newest revision of each model, by model id. */
    private TreeMap<Integer, Properties> latest() throws IOException {
        TreeMap<Integer, Properties> latest = new TreeMap<Integer, Properties>();
        File[] files = models.listFiles((d, n) -> n.endsWith(".properties"));
        for (File f : files == null ? new File[0] : files) {
            Properties model = load(f.getName().replace(".properties", ""));
            int mid = Integer.parseInt(model.getProperty("mid"));
            Properties known = latest.get(mid);
            if (known == null || Integer.parseInt(known.getProperty("version")) < Integer.parseInt(model.getProperty("version"))) {
                latest.put(mid, model);
            }
        }
        return latest;
    }

    private String search(String user, String word, String keys) throws IOException {
        boolean mine = word == null && keys == null;
        StringBuilder sb = new StringBuilder("[");
        for (Properties model : latest().values()) {
            boolean owner = model.getProperty("owner").equals(user);
            if (!owner && (mine || "PRIVATE".equals(model.getProperty("modeltype")))) {
                continue;
            }
            if (!mine && !matches(model, word == null ? "" : word.toLowerCase(), keys == null ? "" : keys)) {
                continue;
            }
            sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(json(model.getProperty("mid")))
                    .append(",\"modelname\":").append(json(model.getProperty("modelname")))
                    .append(",\"phml_version\":").append(json(model.getProperty("version")))
                    .append(",\"formats\":").append(json(model.getProperty("formats")))
                    .append(",\"owner\":").append(owner).append('}');
        }
        return sb.append(']').toString();
    }

    // No key given searches the model name.
    private static boolean matches(Properties model, String word, String keys) {
        for (String[] field : SEARCH_FIELDS) {
            if (("," + (keys.isEmpty() ? "mname" : keys) + ",").contains("," + field[0] + ",") && model.getProperty(field[1], "").toLowerCase().contains(word)) {
                return true;
            }
        }
        return false;
    }

    private byte[] zip(String name) throws IOException {
        Properties model = load(name);
        if (model == null) {
            return null;
        }
        byte[] data = Files.readAllBytes(new File(models, name + "_" + model.getProperty("file")).toPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(model.getProperty("file")));
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Reads a multipart/form-data body into text fields and files (name -> {filename, bytes}). */
    private static void parts(HttpExchange ex, Map<String, String> fields, Map<String, Object[]> files) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("\r\n")) {
            text = "\r\n" + text;
        }
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            if (!part.startsWith("\r\n") || head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            byte[] content = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
            String name = headers.replaceAll("(?s).* name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                files.put(name, new Object[] { headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), content });
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private synchronized String upload(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        Map<String, Object[]> files = new HashMap<String, Object[]>();
        parts(ex, fields, files);
        String user = tokens.get(String.valueOf(fields.get("uuid")));
        Object[] model = files.get("xmlload");
        if (user == null || model == null) {
            return "{\"message\":\"error\"}";
        }
        TreeMap<Integer, Properties> latest = latest();
        int mid;
        if ("YES".equals(fields.get("updateUpload"))) {
            mid = Integer.parseInt(fields.get("mid").replace("*", ""));
            if (!latest.containsKey(mid) || !latest.get(mid).getProperty("owner").equals(user)) {
                return "{\"message\":\"error\"}";
            }
        } else {
            mid = latest.isEmpty() ? 1 : latest.lastKey() + 1;
        }
        int version = latest.containsKey(mid) ? Integer.parseInt(latest.get(mid).getProperty("version")) + 1 : 1;
        String name = mid + "_" + version;
        String fileName = (String) model[0];

        Properties props = new Properties();
        props.putAll(fields);
        props.remove("uuid");
        List<String> creators = new ArrayList<String>();
        for (int i = 0; fields.containsKey("nameCreator" + i); i++) {
            creators.add(fields.get("nameCreator" + i) + " (" + fields.get("affiliation" + i) + ")");
        }
        props.setProperty("creators", String.join(", ", creators));
        props.setProperty("mid", String.valueOf(mid));
        props.setProperty("version", String.valueOf(version));
        props.setProperty("owner", user);
        props.setProperty("file", fileName);
        props.setProperty("modelname", fileName.replaceAll("\\.[^.]*$", ""));
        props.setProperty("formats", fileName.substring(fileName.lastIndexOf('.') + 1));
        for (Map.Entry<String, Object[]> file : files.entrySet()) {
            String stored = file.getKey().equals("xmlload") ? fileName : file.getKey() + "_" + file.getValue()[0];
            Files.write(new File(models, name + "_" + stored).toPath(), (byte[]) file.getValue()[1]);
        }
        try (OutputStream out = new FileOutputStream(new File(models, name + ".properties"))) {
            props.store(out, null);
        }
        return "{\"message\":\"success\",\"mid\":\"" + mid + "\",\"version\":\"" + version + "\"}";
    }

    private static String page(Properties model) {
        if (model == null) {
            return "<html><body><h1>No such model</h1></body></html>";
        }
        StringBuilder sb = new StringBuilder("<html><head><title>").append(model.getProperty("modelname"))
                .append("</title></head><body><h1>").append(model.getProperty("modelname")).append("</h1><table>");
        for (String key : new TreeMap<Object, Object>(model).keySet().toArray(new String[0])) {
            sb.append("<tr><th>").append(key).append("</th><td>")
                    .append(model.getProperty(key).replace("&", "&amp;").replace("<", "&lt;")).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }
}
