/*
 * Answers HTTPS requests for the photo site's three host names from a folder of properties and
 * media files. handle picks the reply by the Host header and path: serveEmbed builds embed pages,
 * serveApi builds JSON for media, users and stories, and serveFile sends the files. start must run
 * before any request, because it sets the static folder root and the server that handle relies on;
 * stop shuts them down. The put methods can write the folder at any time, and every request reads
 * it again from disk. Two static switches, set by the test hooks and reset by stop, change how
 * replies are sent: mediaGate holds media files at their half until released, and chunked drops
 * Content-Length.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the photo site (www.instagram.com, i.instagram.com and its media host scontent.cdninstagram.com),
 * which can't be had here. An HTTPS server (JDK only) on 127.0.0.1:443 that answers the requests the app makes from
 * a folder of posts a run or test writes; runs and tests point the site's host names at it with the JVM settings in
 * pom.xml (hosts file, trust store), the app's URLs stay the real site's.
 *
 * Folder (plain files; {@link #putUser}, {@link #putPost} and {@link #putStory} write them):
 *   users/NAME/user.properties   pk, full_name, is_private, picture (file name in the same folder)
 *   posts/SHORTCODE/post.properties   owner, caption, taken_at, media (comma-separated file names, .jpg or .mp4)
 *   stories/ID/story.properties   owner, taken_at, media (one file name)
 * Replies (built from that data; 404 for anything it doesn't hold):
 *   www  /p|reel|tv/CODE/embed/captioned/   embed page: markup + window.__additionalDataLoaded(..,{"shortcode_media":..});
 *        a private owner's post: a broken-media embed with null data, as the site shows it to strangers
 *   i    /api/v1/media/ID/info/   {"items":[..]}; ID is a post's media id (its shortcode read as base-64 digits) or a story id
 *        /api/v1/users/NAME/usernameinfo/, /api/v1/users/PK/info/   {"user":{..}}
 *        /api/v1/feed/reels_media/?reel_ids=PK[,PK]   {"reels":{PK:{..}},"reels_media":[..]} (the owners' stories)
 *        the API asks for a login session (Cookie with sessionid and ds_user_id), else 403 login_required; a logged-in
 *        session sees private accounts' posts too (it stands for a follower's)
 *   scontent  /v/(users|posts|stories)/KEY/FILE   the media files and profile pictures
 */
public final class SiteServer {
    private static final String MEDIA_HOST = "https://scontent.cdninstagram.com/v/";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final Pattern EMBED = Pattern.compile("^/(p|reel|tv)/([A-Za-z0-9_\\-]+)/embed/captioned/?$");
    private static final Pattern MEDIA_INFO = Pattern.compile("^/api/v1/media/(-?[0-9]+)(?:_[0-9]+)?/info/?$");
    private static final Pattern USERNAME_INFO = Pattern.compile("^/api/v1/users/([A-Za-z0-9._]+)/usernameinfo/?$");
    private static final Pattern UID_INFO = Pattern.compile("^/api/v1/users/([0-9]+)/info/?$");
    private static final Pattern FILE = Pattern.compile("^/v/(users|posts|stories)/([A-Za-z0-9._\\-]+)/([A-Za-z0-9._\\-]+)$");

    private static volatile java.util.concurrent.CountDownLatch mediaGate;
    private static volatile boolean chunked;
    private static HttpsServer server;
    private static ExecutorService executor;
    private static File root;

    private SiteServer() { }

    /** Serves the folder on 127.0.0.1:443; waits up to 90 s for the port while another run holds it. */
    public static synchronized void start(File dir) throws Exception {
        if (server != null) stop();
        root = dir;
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The server's key and certificate come from the JVM's trust store file, so clients trust
        // it only through that store; a missing file makes start throw.
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/test-tls/local.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443);
        long end = System.currentTimeMillis() + 90_000;
        HttpsServer s;
        while (true) {
            try {
                s = HttpsServer.create(address, 0);
                break;
            } catch (BindException e) {
                // Retries every 500 ms while the port is taken; after about 90 s, some 180 tries,
                // the last BindException is thrown to the caller.
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", SiteServer::handle);
        executor = Executors.newCachedThreadPool();
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        releaseMediaForTest();
        chunked = false;
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** Test hook, a slow network: media files send their first half, then wait for {@link #releaseMediaForTest}. */
    public static void holdMediaForTest() {
        mediaGate = new java.util.concurrent.CountDownLatch(1);
    }

    public static void releaseMediaForTest() {
        java.util.concurrent.CountDownLatch gate = mediaGate;
        mediaGate = null;
        if (gate != null) gate.countDown();
    }

    /** Test hook: replies with a body go chunked, without a Content-Length header, as a streaming server sends them. */
    public static void chunkedRepliesForTest() {
        chunked = true;
    }

    // ---- the folder ----

    /** Puts an account into the folder; picture is its profile picture (JPEG bytes) or null. */
    public static void putUser(File dir, String username, long pk, String fullName, boolean isPrivate, byte[] picture) throws IOException {
        File d = new File(dir, "users/" + username);
        Properties p = new Properties();
        p.setProperty("pk", String.valueOf(pk));
        p.setProperty("full_name", fullName);
        p.setProperty("is_private", String.valueOf(isPrivate));
        if (picture != null) {
            p.setProperty("picture", "picture.jpg");
            write(new File(d, "picture.jpg"), picture);
        }
        store(p, new File(d, "user.properties"));
    }

    /** Puts a post into the folder: media are file name, bytes pairs in order (name ending .jpg or .mp4). */
    public static void putPost(File dir, String shortcode, String owner, String caption, long takenAt, Object... media) throws IOException {
        File d = new File(dir, "posts/" + shortcode);
        Properties p = new Properties();
        p.setProperty("owner", owner);
        if (caption != null) p.setProperty("caption", caption);
        p.setProperty("taken_at", String.valueOf(takenAt));
        p.setProperty("media", writeMedia(d, media));
        store(p, new File(d, "post.properties"));
    }

    /** Puts a story item (numeric id) into the folder: one file name, bytes pair. */
    public static void putStory(File dir, String id, String owner, long takenAt, String name, byte[] bytes) throws IOException {
        File d = new File(dir, "stories/" + id);
        Properties p = new Properties();
        p.setProperty("owner", owner);
        p.setProperty("taken_at", String.valueOf(takenAt));
        p.setProperty("media", writeMedia(d, name, bytes));
        store(p, new File(d, "story.properties"));
    }

    /** A small real JPEG of one colour, for tests and runs to put into the folder. */
    public static byte[] jpeg(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String writeMedia(File d, Object... media) throws IOException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i + 1 < media.length; i += 2) {
            names.add((String) media[i]);
            write(new File(d, (String) media[i]), (byte[]) media[i + 1]);
        }
        return String.join(",", names);
    }

    private static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static void store(Properties p, File f) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            p.store(out, null);
        }
    }

    private static Properties load(String kind, String key, String file) {
        File f = new File(root, kind + "/" + key + "/" + file);
        if (!f.isFile()) return null;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- requests ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            if (host.equals("scontent.cdninstagram.com")) {
                serveFile(ex, path);
            } else if (host.equals("i.instagram.com")) {
                serveApi(ex, path);
            } else if (host.equals("www.instagram.com")) {
                Matcher m = EMBED.matcher(path);
                if (m.matches()) serveEmbed(ex, m.group(2));
                else reply(ex, 404, "text/html; charset=utf-8", page("Page Not Found", "<h2>Sorry, this page isn't available.</h2>"));
            } else {
                reply(ex, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        Matcher m = FILE.matcher(path);
        // A path outside the three folders, or one naming a .properties file, gives 404, so the
        // data files are never served as media.
        File f = m.matches() && !m.group(3).endsWith(".properties") ? new File(root, m.group(1) + "/" + m.group(2) + "/" + m.group(3)) : null;
        if (f == null || !f.isFile()) {
            reply(ex, 404, "text/plain", "");
            return;
        }
        String type = f.getName().toLowerCase().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        byte[] bytes = Files.readAllBytes(f.toPath());
        java.util.concurrent.CountDownLatch gate = mediaGate;
        // A file under 2 bytes has no first half to send, so it goes out whole even while media
        // are held.
        if (gate == null || bytes.length < 2) {
            reply(ex, 200, type, bytes);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes, 0, bytes.length / 2);
        out.flush();
        try {
            // The hold ends at release, at stop, or after 60 s at most; the rest of the file is
            // then sent whatever ended the wait.
            gate.await(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
        out.close();
    }

    private static void serveApi(HttpExchange ex, String path) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        // Only the presence of both cookie names is checked, never their values, so any such
        // header counts as a logged-in session.
        if (cookie == null || !cookie.contains("sessionid=") || !cookie.contains("ds_user_id=")) {
            replyJson(ex, 403, "{\"message\":\"login_required\",\"require_login\":true,\"status\":\"fail\"}");
            return;
        }
        Matcher m;
        String json = null;
        if ((m = MEDIA_INFO.matcher(path)).matches()) {
            // MEDIA_INFO drops the optional _NUMBER suffix of the path, so only the leading number
            // picks the post or story.
            String item = mediaItem(m.group(1));
            if (item != null) json = "{\"items\":[" + item + "],\"num_results\":1,\"status\":\"ok\"}";
        } else if ((m = USERNAME_INFO.matcher(path)).matches()) {
            String user = userJson(m.group(1));
            if (user != null) json = "{\"user\":" + user + ",\"status\":\"ok\"}";
        } else if ((m = UID_INFO.matcher(path)).matches()) {
            String name = usernameOf(m.group(1));
            if (name != null) json = "{\"user\":" + userJson(name) + ",\"status\":\"ok\"}";
        } else if (path.matches("^/api/v1/feed/reels_media/?$")) {
            json = reelsMedia(query(ex, "reel_ids"));
        }
        if (json == null) replyJson(ex, 404, "{\"message\":\"Not found\",\"status\":\"fail\"}");
        else replyJson(ex, 200, json);
    }

    private static void serveEmbed(HttpExchange ex, String shortcode) throws IOException {
        Properties post = load("posts", shortcode, "post.properties");
        Properties owner = post == null ? null : load("users", post.getProperty("owner"), "user.properties");
        if (owner == null) {
            reply(ex, 404, "text/html; charset=utf-8", page("Page Not Found", "<h2>Sorry, this page isn't available.</h2>"));
            return;
        }
        String username = post.getProperty("owner");
        if (Boolean.parseBoolean(owner.getProperty("is_private"))) {
            reply(ex, 200, "text/html; charset=utf-8", page("Instagram",
                    "<div class=\"Embed EmbedBrokenMedia\"><div class=\"EmbedBrokenMediaMessage\">This post is from a private account.</div></div>"
                    + script(null)));
            return;
        }
        List<String> media = mediaNames(post);
        String first = media.isEmpty() ? "" : mediaUrl("posts", shortcode, media.get(0));
        String caption = post.getProperty("caption");
        String type = media.size() > 1 ? "GraphSidecar" : isVideo(first) ? "GraphVideo" : "GraphImage";
        StringBuilder sm = new StringBuilder("{\"__typename\":\"").append(type).append("\",\"id\":\"").append(mediaId(shortcode))
                .append("\",\"shortcode\":").append(str(shortcode))
                .append(",\"taken_at_timestamp\":").append(post.getProperty("taken_at", "0"))
                .append(",\"edge_media_to_caption\":{\"edges\":[")
                .append(caption == null ? "" : "{\"node\":{\"text\":" + str(caption) + "}}").append("]}")
                .append(",\"owner\":{\"id\":\"").append(owner.getProperty("pk")).append("\",\"username\":").append(str(username))
                .append(",\"full_name\":").append(str(owner.getProperty("full_name", ""))).append(",\"profile_pic_url\":").append(str(pictureUrl(username, owner)))
                .append(",\"is_private\":false}");
        if (media.size() > 1) {
            sm.append(",\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < media.size(); i++) {
                sm.append(i > 0 ? "," : "").append("{\"node\":").append(graphNode(mediaUrl("posts", shortcode, media.get(i)))).append('}');
            }
            sm.append("]}");
            sm.append(",\"display_url\":").append(str(first));
        } else if (isVideo(first)) {
            sm.append(",\"is_video\":true,\"video_url\":").append(str(first));
        } else {
            sm.append(",\"is_video\":false,\"display_url\":").append(str(first));
        }
        sm.append('}');
        StringBuilder body = new StringBuilder("<div class=\"Embed\" data-media-type=\"").append(type).append("\">")
                .append("<div class=\"Header\"><a class=\"Avatar\" href=\"https://www.instagram.com/").append(html(username)).append("/\"><img src=\"")
                .append(html(pictureUrl(username, owner))).append("\"/></a><a class=\"Username\"><span class=\"UsernameText\">").append(html(username))
                .append("</span></a></div>");
        if (!isVideo(first)) body.append("<img class=\"EmbeddedMediaImage\" src=\"").append(html(first)).append("\"/>");
        if (caption != null) {
            body.append("<div class=\"Caption\"><a class=\"CaptionUsername\">").append(html(username)).append("</a>").append(html(caption))
                    .append("<div class=\"CaptionComments\"></div></div>");
        }
        body.append("</div>");
        reply(ex, 200, "text/html; charset=utf-8", page("Instagram", body + script("{\"shortcode_media\":" + sm + "}")));
    }

    private static String graphNode(String url) {
        return isVideo(url)
                ? "{\"__typename\":\"GraphVideo\",\"is_video\":true,\"video_url\":" + str(url) + "}"
                : "{\"__typename\":\"GraphImage\",\"is_video\":false,\"display_url\":" + str(url) + "}";
    }

    private static String script(String data) {
        return "<script type=\"text/javascript\">window.__additionalDataLoaded('extra'," + data + ");</script>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** The media-info item of a post (by media id) or story (by id), or null. */
    private static String mediaItem(String id) {
        File[] posts = new File(root, "posts").listFiles();
        if (posts != null) {
            for (File d : posts) {
                if (!mediaId(d.getName()).equals(id)) continue;
                Properties post = load("posts", d.getName(), "post.properties");
                String user = post == null ? null : userJson(post.getProperty("owner"));
                if (user == null) return null;
                String caption = post.getProperty("caption");
                return item("posts", d.getName(), id, post, user)
                        .append(",\"code\":").append(str(d.getName()))
                        .append(",\"caption\":").append(caption == null ? "null" : "{\"text\":" + str(caption) + "}")
                        .append('}').toString();
            }
        }
        Properties story = load("stories", id, "story.properties");
        String user = story == null ? null : userJson(story.getProperty("owner"));
        return user == null ? null : item("stories", id, id, story, user).append(",\"caption\":null}").toString();
    }

    /** An item's common fields, left open for the caller to add to and close. */
    private static StringBuilder item(String kind, String key, String id, Properties p, String user) {
        List<String> media = mediaNames(p);
        StringBuilder b = new StringBuilder("{\"pk\":").append(id).append(",\"id\":\"").append(id).append('_')
                .append(load("users", p.getProperty("owner"), "user.properties").getProperty("pk")).append('"')
                .append(",\"taken_at\":").append(p.getProperty("taken_at", "0")).append(",\"user\":").append(user);
        if (media.size() > 1) {
            b.append(",\"media_type\":8,\"carousel_media\":[");
            for (int i = 0; i < media.size(); i++) {
                String url = mediaUrl(kind, key, media.get(i));
                b.append(i > 0 ? "," : "").append("{\"id\":\"").append(id).append('_').append(i + 1).append('"').append(mediaFields(url)).append('}');
            }
            b.append(']');
        } else if (media.size() == 1) {
            b.append(mediaFields(mediaUrl(kind, key, media.get(0))));
        }
        return b;
    }

    private static String mediaFields(String url) {
        return isVideo(url)
                ? ",\"media_type\":2,\"video_versions\":[{\"type\":101,\"url\":" + str(url) + "}]"
                : ",\"media_type\":1,\"image_versions2\":{\"candidates\":[{\"url\":" + str(url) + "}]}";
    }

    private static String reelsMedia(String ids) {
        // No reel_ids gives null and so a 404; ids with no user or no stories are skipped, so a
        // request naming only those still gets 200 with empty reels.
        if (ids == null) return null;
        StringBuilder reels = new StringBuilder();
        StringBuilder list = new StringBuilder();
        for (String pk : ids.split(",")) {
            String username = usernameOf(pk.trim());
            if (username == null) continue;
            List<Properties> items = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            File[] stories = new File(root, "stories").listFiles();
            if (stories != null) {
                for (File d : stories) {
                    Properties s = load("stories", d.getName(), "story.properties");
                    if (s != null && username.equals(s.getProperty("owner"))) {
                        int at = 0;
                        while (at < items.size() && Long.parseLong(items.get(at).getProperty("taken_at", "0")) <= Long.parseLong(s.getProperty("taken_at", "0"))) at++;
                        items.add(at, s);
                        keys.add(at, d.getName());
                    }
                }
            }
            if (items.isEmpty()) continue;
            String user = userJson(username);
            StringBuilder reel = new StringBuilder("{\"id\":").append(pk.trim()).append(",\"user\":").append(user).append(",\"items\":[");
            for (int i = 0; i < items.size(); i++) {
                reel.append(i > 0 ? "," : "").append(item("stories", keys.get(i), keys.get(i), items.get(i), user)).append('}');
            }
            reel.append("]}");
            reels.append(reels.length() > 0 ? "," : "").append('"').append(pk.trim()).append("\":").append(reel);
            list.append(list.length() > 0 ? "," : "").append(reel);
        }
        return "{\"reels\":{" + reels + "},\"reels_media\":[" + list + "],\"status\":\"ok\"}";
    }

    private static String userJson(String username) {
        Properties u = username == null ? null : load("users", username, "user.properties");
        if (u == null) return null;
        String pic = str(pictureUrl(username, u));
        return "{\"pk\":" + u.getProperty("pk") + ",\"pk_id\":\"" + u.getProperty("pk") + "\",\"username\":" + str(username)
                + ",\"full_name\":" + str(u.getProperty("full_name", "")) + ",\"is_private\":" + Boolean.parseBoolean(u.getProperty("is_private"))
                + ",\"profile_pic_url\":" + pic + ",\"hd_profile_pic_url_info\":{\"url\":" + pic + "}}";
    }

    private static String usernameOf(String pk) {
        File[] users = new File(root, "users").listFiles();
        if (users == null) return null;
        for (File d : users) {
            Properties u = load("users", d.getName(), "user.properties");
            if (u != null && pk.equals(u.getProperty("pk"))) return d.getName();
        }
        return null;
    }

    private static String pictureUrl(String username, Properties user) {
        return mediaUrl("users", username, user.getProperty("picture", "picture.jpg"));
    }

    private static String mediaUrl(String kind, String key, String name) {
        return MEDIA_HOST + kind + "/" + key + "/" + name;
    }

    private static List<String> mediaNames(Properties p) {
        List<String> names = new ArrayList<>();
        for (String n : p.getProperty("media", "").split(",")) if (!n.trim().isEmpty()) names.add(n.trim());
        return names;
    }

    private static boolean isVideo(String name) {
        return name.toLowerCase().endsWith(".mp4");
    }

    /**
     * The media id the site gives a shortcode: its digits in base 64 (A=0 .. _=63) as a signed 64-bit number; a long
     * (private-link) shortcode carries the id in all but its last 28 characters.
     */
    static String mediaId(String shortcode) {
        String digits = shortcode.length() > 28 ? shortcode.substring(0, shortcode.length() - 28) : shortcode;
        long id = 0;
        // For example "BA" gives 1*64+0 = 64 and "BB" gives 65. A character outside ALPHABET adds
        // -1, and a code of more than ten digits overflows and wraps, which can make the id
        // negative.
        for (int i = 0; i < digits.length(); i++) id = id * 64 + ALPHABET.indexOf(digits.charAt(i));
        return String.valueOf(id);
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c == '<' || c == '>' || c == '&') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void replyJson(HttpExchange ex, int code, String json) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", json);
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange, -1 means no body, 0 means a chunked body without Content-Length, and
        // any other number means a body of exactly that length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : chunked ? 0 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
