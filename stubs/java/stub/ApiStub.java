// Stand-in of the ViSo HTTP API for local runs and tests (not the real server).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import stub.Http.*;
import stub.Store.*;

import static java.nio.charset.StandardCharsets.*;
import static stub.Http.fail;

/**
 * Stand-in of the ViSo HTTP API for local runs and tests (not the real server). In-memory data,
 * bound to 127.0.0.1 only; every handler runs under one lock, so it can be used from several
 * threads (for example in-process under Robolectric).
 */
public final class ApiStub {
    /** Main seeded user, ruolo "operatore": sees only the vertenze she uploaded. */
    public static final String DEMO_EMAIL = "giulia.rossi@viso.test";
    public static final String DEMO_PASSWORD = "Viso2024!";
    /** Second seeded user, ruolo "admin": sees every vertenza and manages every faldone. */
    public static final String ADMIN_EMAIL = "marco.bianchi@viso.test";
    public static final String ADMIN_PASSWORD = "Admin2024!";

    private static final String SESSIONE_NON_VALIDA = "Sessione non valida, effettua di nuovo l'accesso.";
    private static final String OTP_NON_VALIDO = "Codice OTP non valido.";
    private static final long TICKET_TTL_MS = 10 * 60 * 1000L;
    private static final int MAX_TENTATIVI_OTP = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    private interface Handler {
        Reply handle(Ctx c);
    }

    /** action routes answer failures as {"success":false,"error":...}, the others as {"error":...}. */
    private record Route(String method, Pattern pattern, boolean auth, boolean action, Handler handler) {}

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();

    private ApiStub(HttpServer server) {
        this.server = server;
        store.versionCode = Integer.getInteger("viso.stub.versionCode", 12);
        store.versionName = System.getProperty("viso.stub.versionName", "2.1");
        store.downloadUrl = System.getProperty("viso.stub.downloadUrl", baseUrl() + "/download/viso.apk");
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "viso-stub-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        registerRoutes();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static ApiStub start(int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
            ApiStub stub = new ApiStub(server);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException("Impossibile avviare lo stub API ViSo sulla porta " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The OTP generated for a login ticket, or null if the ticket is unknown or already used. */
    public String otpForTicket(String loginTicket) {
        synchronized (store) {
            Ticket t = loginTicket == null ? null : store.tickets.get(loginTicket);
            return t == null ? null : t.otp;
        }
    }

    /** The most recently generated OTP, or null before the first login. */
    public String lastOtp() {
        synchronized (store) {
            return store.lastOtp;
        }
    }

    public void setLatestVersion(int versionCode, String versionName, String downloadUrl) {
        synchronized (store) {
            store.versionCode = versionCode;
            store.versionName = versionName;
            store.downloadUrl = downloadUrl;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String p = System.getProperty("viso.stub.port");
        if (p == null || p.isBlank()) p = System.getenv("VISO_STUB_PORT");
        ApiStub stub = start(p == null || p.isBlank() ? 8080 : Integer.parseInt(p.trim()));
        System.out.println("Stub API ViSo in ascolto su " + stub.baseUrl());
        System.out.println("Utente demo (operatore): " + DEMO_EMAIL + " / " + DEMO_PASSWORD);
        System.out.println("Utente admin:            " + ADMIN_EMAIL + " / " + ADMIN_PASSWORD);
        System.out.println("Il codice OTP viene stampato qui a ogni login.");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routes

    private void route(String method, String regex, boolean auth, boolean action, Handler h) {
        routes.add(new Route(method, Pattern.compile(regex), auth, action, h));
    }

    /** Authenticated POST returning data. */
    private void read(String regex, Handler h) {
        route("POST", regex, true, false, h);
    }

    /** Authenticated POST returning {"success":...}. */
    private void act(String regex, Handler h) {
        route("POST", regex, true, true, h);
    }

    private void registerRoutes() {
        DashboardApi dash = new DashboardApi(store);
        PraticheApi pr = new PraticheApi(store);
        ChatApi chat = new ChatApi(store);
        String id = "(\\d+)";

        route("POST", "/api/auth/login", false, false, this::login);
        route("POST", "/api/auth/verify-otp", false, false, this::verifyOtp);
        route("GET", "/api/app/latest-version", false, false, c -> Reply.ok(Json.obj(
                "version_code", store.versionCode, "version_name", store.versionName, "download_url", store.downloadUrl)));
        act("/api/auth/logout", this::logout);

        read("/api/dashboard/promemoria", dash::list);
        act("/api/dashboard/promemoria/create", dash::create);
        act("/api/dashboard/promemoria/" + id + "/update", dash::update);
        act("/api/dashboard/promemoria/" + id + "/complete", dash::complete);
        act("/api/dashboard/promemoria/" + id + "/delete", dash::delete);

        read("/api/vertenze", pr::vertenze);
        act("/api/vertenze/create", pr::createVertenza);
        read("/api/vertenze/" + id, pr::vertenza);
        act("/api/vertenze/" + id + "/stato", pr::stato);
        act("/api/vertenze/" + id + "/delete", pr::deleteVertenza);
        act("/api/vertenze/" + id + "/aggiornamenti/create", pr::createAggiornamento);
        act("/api/vertenze/" + id + "/aggiornamenti/" + id + "/delete", pr::deleteAggiornamento);
        act("/api/vertenze/" + id + "/faldone", pr::assignFaldone);

        read("/api/faldoni", pr::faldoni);
        act("/api/faldoni/create", pr::createFaldone);
        read("/api/faldoni/" + id, pr::faldoneDetail);
        act("/api/faldoni/" + id + "/rename", pr::renameFaldone);
        act("/api/faldoni/" + id + "/delete", pr::deleteFaldone);

        read("/api/protocollo", pr::protocollo);
        read("/api/protocollo/" + id, pr::voceDetail);
        act("/api/protocollo/" + id + "/fascicolo", pr::assignFascicolo);
        read("/api/protocollo/" + id + "/download", pr::download);

        read("/api/chat/sessions/new", chat::createSession);
        read("/api/chat/sessions", chat::sessions);
        act("/api/chat/sessions/" + id + "/rename", chat::renameSession);
        act("/api/chat/sessions/" + id + "/delete", chat::deleteSession);
        act("/api/chat/delete-history", chat::deleteHistory);
        read("/api/chat/messages", chat::messages);
        read("/api/chat/send", chat::send);
        read("/api/chat/messages/" + id + "/regenerate", chat::regenerate);
        act("/api/chat/messages/" + id + "/rate", chat::rate);
        read("/api/chat/attach", chat::attachFile);
        read("/api/chat/attach-kb-document", chat::attachKbDocument);
        read("/api/chat/attach-vertenza", chat::attachVertenza);
        read("/api/chat/attach-protocollo", chat::attachProtocollo);
        act("/api/chat/attachments/" + id + "/delete", chat::deleteAttachment);
    }

    // ---------------------------------------------------------------- auth

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private Reply login(Ctx c) {
        String email = c.req().str("email"), password = c.req().form.getOrDefault("password", "");
        if (email.isEmpty() || password.isEmpty()) throw fail(400, "Inserisci email e password.");
        User u = store.users.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
        if (u == null || !u.password.equals(password)) throw fail(401, "Credenziali non valide.");
        long now = System.currentTimeMillis();
        store.tickets.values().removeIf(t -> t.expiresAt < now);
        String ticket = randomHex(16), otp = String.format("%06d", RANDOM.nextInt(1_000_000));
        store.tickets.put(ticket, new Ticket(u.id, otp, now + TICKET_TTL_MS));
        store.lastOtp = otp;
        System.out.println("OTP per " + u.email + ": " + otp);
        return Reply.ok(Json.obj("login_ticket", ticket));
    }

    /** A ticket works once, for ten minutes and at most five wrong codes. */
    private Reply verifyOtp(Ctx c) {
        String ticket = c.req().str("login_ticket"), codice = c.req().str("codice");
        Ticket t = store.tickets.get(ticket);
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            store.tickets.remove(ticket);
            throw fail(401, OTP_NON_VALIDO);
        }
        if (!t.otp.equals(codice)) {
            if (++t.tentativi >= MAX_TENTATIVI_OTP) store.tickets.remove(ticket);
            throw fail(401, OTP_NON_VALIDO);
        }
        store.tickets.remove(ticket);
        String token = randomHex(32);
        store.tokens.put(token, t.userId);
        return Reply.ok(Json.obj("token", token, "user", store.users.get(t.userId).json()));
    }

    private Reply logout(Ctx c) {
        store.tokens.remove(c.req().token());
        return Reply.success();
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange ex) {
        try {
            Reply reply;
            try {
                reply = dispatch(Http.parse(ex));
            } catch (Fail f) {
                reply = Reply.json(f.status, Json.obj("error", f.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, Json.obj("error", "Errore interno dello stub."));
            }
            write(ex, reply);
        } catch (IOException e) {
            // The client went away; nothing left to send.
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Req req) {
        boolean pathKnown = false;
        for (Route rt : routes) {
            Matcher m = rt.pattern().matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!rt.method().equals(req.method)) continue;
            int[] ids = new int[m.groupCount()];
            try {
                for (int i = 0; i < ids.length; i++) ids[i] = Integer.parseInt(m.group(i + 1));
            } catch (NumberFormatException e) {
                break;
            }
            synchronized (store) {
                User user = null;
                if (rt.auth()) {
                    user = store.userForToken(req.token());
                    if (user == null) return Reply.json(401, Json.obj("error", SESSIONE_NON_VALIDA));
                }
                try {
                    return rt.handler().handle(new Ctx(req, user, ids));
                } catch (Fail f) {
                    return Reply.json(f.status, rt.action()
                            ? Json.obj("success", false, "error", f.getMessage())
                            : Json.obj("error", f.getMessage()));
                }
            }
        }
        return pathKnown ? Reply.json(405, Json.obj("error", "Metodo non consentito."))
                : Reply.json(404, Json.obj("error", "Non trovato."));
    }

    /** Written outside the lock; an SSE reply is sent chunked and flushed after every event. */
    private static void write(HttpExchange ex, Reply r) throws IOException {
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        if (r.events != null) {
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(r.status, 0);
            OutputStream os = ex.getResponseBody();
            for (String event : r.events) {
                os.write(event.getBytes(UTF_8));
                os.flush();
            }
            os.close();
        } else {
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
    }
}
