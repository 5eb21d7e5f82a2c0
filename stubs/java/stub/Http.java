// Stand-in of the ViSo HTTP API for local runs and tests (not the real server).
package stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.*;

/** Request parsing (form-urlencoded and multipart/form-data, UTF-8) and reply values. */
final class Http {
    private Http() {}

    static final int MAX_BODY = 20 * 1024 * 1024;

    /** A handler failure; the dispatcher turns it into a JSON error reply with this status. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /** An uploaded file of a multipart body. */
    record Part(String filename, String contentType, byte[] data) {}

    /** What a handler gets: the request, the authenticated user (null on open routes), the numeric path ids. */
    record Ctx(Req req, Store.User user, int[] ids) {
        int id(int i) {
            return ids[i];
        }
    }

    static final class Req {
        final String method, path, authorization;
        final Map<String, String> form = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();

        Req(String method, String path, String authorization) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
        }

        /** Trimmed field value, or "" when missing. */
        String str(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }

        /** Trimmed field value, or null when missing or blank. */
        String opt(String name) {
            String v = str(name);
            return v.isEmpty() ? null : v;
        }

        Integer integer(String name) {
            try {
                return Integer.valueOf(str(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** Bearer header first, then the api_token form field. */
        String token() {
            if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                String t = authorization.substring(7).trim();
                if (!t.isEmpty()) return t;
            }
            return opt("api_token");
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Req r = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), path,
                ex.getRequestHeaders().getFirst("Authorization"));
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.form);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readNBytes(MAX_BODY + 1);
        }
        if (body.length > MAX_BODY) throw fail(413, "Richiesta troppo grande (massimo 20 MB).");
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, r);
        } else if (ct.isEmpty() || ct.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, UTF_8), r.form);
        }
        return r;
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
                into.put(k, v);
            } catch (IllegalArgumentException e) {
                throw fail(400, "Parametri della richiesta non validi.");
            }
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern FIELD_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) throw fail(400, "Richiesta multipart non valida.");
        byte[] delim = ("--" + (bm.group(1) != null ? bm.group(1) : bm.group(2))).getBytes(ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = Math.max(start, next - 2);
            int he = indexOf(body, headerEnd, start);
            if (he >= 0 && he + 4 <= end + 2) {
                String name = null, filename = null, partType = "application/octet-stream";
                for (String line : new String(body, start, he - start, UTF_8).split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        String params = line.substring(line.indexOf(':') + 1);
                        Matcher m = FIELD_NAME.matcher(params);
                        if (m.find()) name = m.group(1);
                        m = FILE_NAME.matcher(params);
                        if (m.find()) filename = m.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        partType = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(body, Math.min(he + 4, end), end);
                if (name != null) {
                    if (filename != null) r.files.put(name, new Part(filename, partType, data));
                    else r.form.put(name, new String(data, UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A complete reply: a body with its type, or (when events is not null) a Server-Sent-Events stream. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String> events;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String contentType, byte[] body, List<String> events) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.events = events;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(UTF_8), null);
        }

        static Reply ok(Object value) {
            return json(200, value);
        }

        static Reply success() {
            return ok(Json.obj("success", true));
        }

        static Reply file(String contentType, String filename, byte[] data) {
            Reply r = new Reply(200, contentType, data, null);
            String encoded = URLEncoder.encode(filename, UTF_8).replace("+", "%20");
            r.headers.put("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
            return r;
        }

        static Reply sse(List<String> events) {
            return new Reply(200, "text/event-stream; charset=utf-8", new byte[0], new ArrayList<>(events));
        }

        /** One SSE block: "event: name\ndata: {json}\n\n". */
        static String event(String name, Object data) {
            return "event: " + name + "\ndata: " + Json.write(data) + "\n\n";
        }
    }
}
