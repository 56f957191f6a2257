/*
 * Stand-in for the servers the app talks to, which can't be had here: the gallery server
 * (upload.example: posts, their list, images and "good" counts) and the apps server
 * (apps.example and images.example: the apps list and icons of MyAppsSummaryView).
 * It keeps the posts in memory and is not the real service.
 *
 *   java stubs/GalleryServer.java [port [apps data file]]     (defaults: 80, stubs/apps.txt)
 *
 * The app's host names reach it through stubs/hosts, given to the JVM as -Djdk.net.hosts.file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GalleryServer {
    static final String GALLERY = "/oekaki_hiroba-system/";
    static final String APPS = "/app/android/apps_summary/";

    /** One stored post: its form fields, the PNG and its good count. */
    static class Post {
        Map<String, String> fields = new HashMap<>();
        byte[] image;
        String fileName;
        String date;
        int good;
    }

    static final List<Post> posts = new ArrayList<>();
    static List<String[]> apps;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        apps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/apps.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) apps.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GalleryServer::handle);
        server.start();
        System.out.println("GalleryServer listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            synchronized (posts) {
                if (path.equals(GALLERY + "item_newCategory2.php")) upload(ex);
                else if (path.equals(GALLERY + "item_list.php")) send(ex, 200, "text/xml", list());
                else if (path.equals(GALLERY + "item_good.php")) good(ex);
                else if (path.startsWith(GALLERY + "images/")) image(ex, path.substring((GALLERY + "images/").length()));
                else if (path.equals(APPS + "apps.php")) send(ex, 200, "text/xml", appsXml());
                else if (path.startsWith(APPS + "images/")) icon(ex, path.substring((APPS + "images/").length()));
                else send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request");
        }
    }

    /** The multipart form of Act3_Post; without IMG, or not a form at all, it answers 400. */
    static void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0 || !"POST".equals(ex.getRequestMethod()) || !type.startsWith("multipart/form-data")) {
            send(ex, 400, "text/plain", "not a multipart form");
            return;
        }
        Post post = new Post();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        for (String part : body.split(boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            // each part ends with the CRLF that comes before the next boundary
            String value = part.substring(headEnd + 4, part.length() - 2);
            if (key.equals("IMG")) post.image = value.getBytes(StandardCharsets.ISO_8859_1);
            else post.fields.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (post.image == null) {
            send(ex, 400, "text/plain", "IMG missing");
            return;
        }
        post.fileName = "post" + (posts.size() + 1) + ".png";
        post.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        posts.add(post);
        send(ex, 200, "text/plain", "OK");
    }

    /** The posts, newest first, in the tags that postsgalleryviewerlib.LoadXml reads. */
    static String list() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed>\n");
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            sb.append("<entry>");
            tag(sb, "rel", p.fields.get("CATEGORY"));
            tag(sb, "member01", p.date);
            tag(sb, "member02", p.fields.get("TITLE"));
            tag(sb, "member03", p.fields.get("PN"));
            tag(sb, "member04", p.fileName);
            tag(sb, "member05", Integer.toString(p.good));
            tag(sb, "member06", "0");
            tag(sb, "member08", p.fields.get("DEVICE"));
            tag(sb, "member09", p.fields.get("TAG"));
            sb.append("</entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    /** Raises the good count of the post named by fileName and answers the new count. */
    static void good(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        for (Post p : posts) {
            if (p.fileName.equals(form.get("fileName"))) {
                p.good++;
                send(ex, 200, "text/plain", Integer.toString(p.good));
                return;
            }
        }
        send(ex, 404, "text/plain", "no such post");
    }

    static void image(HttpExchange ex, String fileName) throws IOException {
        for (Post p : posts) {
            if (p.fileName.equals(fileName)) {
                send(ex, 200, "image/png", p.image);
                return;
            }
        }
        send(ex, 404, "text/plain", "no such image");
    }

    /** The apps list from the data file: name, image and package of each app. */
    static String appsXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed>\n");
        for (String[] app : apps) {
            sb.append("<entry>");
            tag(sb, "name", app[0]);
            tag(sb, "image", app[1]);
            tag(sb, "package", app[2]);
            sb.append("</entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    /** A plain placeholder icon: one solid square, its colour taken from the file name. */
    static void icon(HttpExchange ex, String fileName) throws IOException {
        for (String[] app : apps) {
            if (app[1].equals(fileName)) {
                BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(Color.getHSBColor((fileName.hashCode() & 0xff) / 255f, 0.7f, 0.9f));
                g.fillRect(0, 0, 48, 48);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(ex, 404, "text/plain", "no such icon");
    }

    static void tag(StringBuilder sb, String name, String value) {
        String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
