// Stands in for the app's backend servers (act., avatar., pay., static., gateway., r. <domain>):
// one HTTP server on the loopback interface that answers every host on one port, routing by path
// and Host header, from the shared in-memory State.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.sun.net.httpserver.HttpHandler;
import java.util.concurrent.ThreadFactory;

public final class Backend {

    public interface Route {
        Reply handle(Req r) throws Exception;
    }

    /** Sub-domains the app builds from R.string.real_domain (ApiConfig.initUrls). */
    static final String[] HOST_PREFIXES = {
            "", "act.", "t.act.", "test.", "t.", "avatar.", "t.avatar.", "pay.", "t.pay.", "testpay.",
            "static.", "t.static.", "gateway.", "gwtest.", "t.gateway.", "r.", "medal.", "t.medal.",
            "activity.", "t.activity.", "ktvmgr.", "t.ktvmgr.", "radiomgr.", "t.radiomgr.", "spymgr.",
            "t.spymgr."
    };

    private static final Map<String, Route> ACTIONS = new LinkedHashMap<>();
    private static final Map<String, Route> PATHS = new LinkedHashMap<>();
    private static final Map<String, Route> V1_ACT = new LinkedHashMap<>();
    private static final Map<String, Route> V1_AVATAR = new LinkedHashMap<>();
    private static final List<Route> HANDLERS = new ArrayList<>();
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    static final String RELEASE_PATH = "/__standin/release";

    private static HttpServer server;
    private static boolean released;
    private static ExecutorService executor;
    private static int port;
    private static String domain;
    private static State state;

    static {
        StartRoutes.register();
        AccountRoutes.register();
        PhoneRoutes.register();
        AvatarRoutes.register();
        RecommendRoutes.register();
        FeedRoutes.register();
        MainRoutes.register();
        KtvRoutes.register();
        KtvInfoRoutes.register();
        KtvGiftRoutes.register();
        RadioRoutes.register();
        ClanRoutes.register();
        WalletRoutes.register();
        SettingRoutes.register();
        SongRoutes.register();
        UploadRoutes.register();
        CloudRoutes.register();
        PeopleRoutes.register();
        AnchorTipsRoutes.register();
        RankRoutes.register();
        SpyRoutes.register();
        ChorusRoutes.register();
    }

    private Backend() {
    }

    /** Starts for "name:port" (R.string.real_domain); idempotent. Writes the hosts file (jdk.net.hosts.file). */
    public static synchronized int start(String appDomain) {
        if (server != null && !released) return port;
        server = null;
        released = false;
        state();
        int wanted = 0;
        String name = appDomain == null ? "" : appDomain.trim().toLowerCase(Locale.ROOT);
        int colon = name.lastIndexOf(':');
        if (colon > 0) {
            try {
                wanted = Integer.parseInt(name.substring(colon + 1));
                name = name.substring(0, colon);
            } catch (NumberFormatException e) {
                wanted = 0;
            }
        }
        boolean usable = name.matches("[a-z0-9.-]+");
        if (!usable) {
            System.err.println("[backend] domain \"" + appDomain + "\" names no host:port; serving localhost on a free port");
            name = "localhost";
            wanted = 0;
        } else if (wanted == 0) {
            System.err.println("[backend] domain \"" + appDomain + "\" names no port; the app's URLs will not reach the free port used");
        }
        server = bind(wanted);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-standin");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() { @Override public void handle(HttpExchange exchange) throws IOException { Backend.serve(exchange); } });
        server.start();
        port = server.getAddress().getPort();
        domain = name + ":" + port;
        writeHostsFile(name);
        System.out.println("[backend] listening on port " + port + " for *." + domain);
        return port;
    }

    /** A port held by another Robolectric sandbox's copy of this class is asked back (RELEASE_PATH). */
    private static HttpServer bind(int wanted) {
        InetAddress loopback = address();
        IOException last = null;
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(loopback, wanted), 64);
            } catch (IOException e) {
                last = e;
                if (wanted == 0) break;
                if (attempt == 0) askRelease(loopback, wanted);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new IllegalStateException("backend stand-in: cannot listen on port " + wanted, last);
    }

    private static void askRelease(InetAddress loopback, int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", loopback.getHostAddress(), port, RELEASE_PATH).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            // binding tells
        }
    }

    /** -Dstandin.address (one of 127.0.0.0/8 per test fork), else the loopback address. */
    static InetAddress address() {
        String a = System.getProperty("standin.address", "");
        try {
            return a.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByAddress(InetAddress.getByName(a).getAddress());
        } catch (IOException e) {
            throw new IllegalArgumentException("standin.address " + a, e);
        }
    }

    public static synchronized void stop() {
        if (server != null && !released) {
            server.stop(0);
            executor.shutdownNow();
        }
        server = null;
        released = false;
    }

    public static synchronized String domain() {
        return server == null ? null : domain;
    }

    public static synchronized State state() {
        if (state == null) state = State.fromSeed();
        return state;
    }

    /** A fresh State from seed.json; the protocol stand-in forgets its session and rooms. */
    public static synchronized State reset() {
        state = State.fromSeed();
        REQUESTS.clear();
        return state;
    }

    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void action(String name, Route route) {
        ACTIONS.put(name, route);
    }

    /** A route that answers the requests it knows and null to the rest. */
    public static void handler(Route route) {
        HANDLERS.add(route);
    }

    public static void path(String path, Route route) {
        PATHS.put(path, route);
    }

    public static void v1Act(String sub, Route route) {
        V1_ACT.put(sub, route);
    }

    public static void v1Avatar(String sub, Route route) {
        V1_AVATAR.put(sub, route);
    }

    public static String staticUrl(Req r, String path) {
        String d = domain();
        if (d == null || d.startsWith("localhost:")) return "http://" + r.host + path;
        return "http://static." + d + path;
    }

    private static void serve(HttpExchange ex) throws IOException {
        if (RELEASE_PATH.equals(ex.getRequestURI().getPath())) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            releaseSoon();
            return;
        }
        Reply reply;
        Req r = null;
        try {
            r = new Req(ex);
            REQUESTS.add(r.toString());
            reply = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            Reply failed = Reply.fail(500, "stand-in error: " + e);
            reply = new Reply(500, failed.contentType, failed.body);
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            boolean head = r != null && r.method.equals("HEAD");
            long len = reply.body.length;
            ex.sendResponseHeaders(reply.status, head ? -1 : (len == 0 ? -1 : len));
            if (!head && len > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static synchronized void releaseSoon() {
        final HttpServer mine = server;
        final ExecutorService pool = executor;
        released = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mine.stop(0);
                pool.shutdown();
            }
        }, "backend-release");
        t.setDaemon(true);
        t.start();
    }

    private static Reply route(Req r) throws Exception {
        String p = r.path;
        Route route;
        String what = p;
        if (p.equals("/index.php") || p.endsWith("/index.php") && !PATHS.containsKey(p)) {
            String action = r.action();
            route = action == null ? null : ACTIONS.get(action);
            what = "index.php action=" + action;
        } else if (p.startsWith("/v1/")) {
            String sub = p.substring(4);
            String hostName = r.hostName();
            boolean avatarHost = hostName.startsWith("avatar.") || hostName.startsWith("t.avatar.");
            route = (avatarHost ? V1_AVATAR : V1_ACT).get(sub);
            if (route == null) route = (avatarHost ? V1_ACT : V1_AVATAR).get(sub);
        } else {
            route = PATHS.get(p);
            if (route == null && p.startsWith("/files/")) return serveFile(r);
        }
        if (route != null) return route.handle(r);
        for (Route h : HANDLERS) {
            Reply reply = h.handle(r);
            if (reply != null) return reply;
        }
        return missing(r, what);
    }

    private static Reply missing(Req r, String what) {
        System.err.println("[backend] no stand-in for " + what + " (" + r + ")");
        return Reply.notFound(what);
    }

    /** With Range (FileDownloader resumes and expects 206/416). */
    private static Reply serveFile(Req r) {
        State.StoredFile f = state().file(r.path);
        if (f == null) return Reply.bytes(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        String range = r.headers.get("range");
        int total = f.bytes.length;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            try {
                int start = se[0].isEmpty() ? Math.max(0, total - Integer.parseInt(se[1].trim())) : Integer.parseInt(se[0].trim());
                int end = se.length > 1 && !se[1].trim().isEmpty() && !se[0].isEmpty() ? Integer.parseInt(se[1].trim()) : total - 1;
                if (start >= total) {
                    Reply rep = Reply.bytes(416, f.contentType, new byte[0]);
                    rep.headers.put("Content-Range", "bytes */" + total);
                    return rep;
                }
                end = Math.min(end, total - 1);
                byte[] part = new byte[end - start + 1];
                System.arraycopy(f.bytes, start, part, 0, part.length);
                Reply rep = Reply.bytes(206, f.contentType, part);
                rep.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                rep.headers.put("Accept-Ranges", "bytes");
                return rep;
            } catch (NumberFormatException e) {
                // the whole file
            }
        }
        Reply rep = Reply.bytes(200, f.contentType, f.bytes);
        rep.headers.put("Accept-Ranges", "bytes");
        return rep;
    }

    private static void writeHostsFile(String hostName) {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null || path.isEmpty()) return;
        String loopback = address().getHostAddress();
        try {
            File file = new File(path);
            Set<String> lines = new LinkedHashSet<>();
            if (file.isFile()) lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            lines.add(loopback + " localhost");
            if (!hostName.equals("localhost")) {
                for (String prefix : HOST_PREFIXES) lines.add(loopback + " " + prefix + hostName);
            }
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("[backend] cannot write hosts file " + path + ": " + e);
        }
    }
}
