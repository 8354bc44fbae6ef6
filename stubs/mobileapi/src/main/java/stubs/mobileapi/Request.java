// MobileApi stub (stubs/mobileapi): one HTTP request as the endpoints see it: method, route, query,
// body, and the parts of a multipart/form-data body (the app's NetworkManager and Apache-httpmime
// uploads).
package stubs.mobileapi;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {

    static final class Part {
        final String name;
        final String fileName;
        final byte[] content;

        Part(String name, String fileName, byte[] content) {
            this.name = name;
            this.fileName = fileName;
            this.content = content;
        }

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    final String method;
    /** Path below /MobileApi/, lower case, without a trailing slash, e.g. "functiondata/save". */
    final String route;
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;
    final String contentType;
    final List<Part> parts = new ArrayList<>();

    Request(String method, String path, String rawQuery, byte[] body, String contentType) {
        this.method = method;
        String p = path;
        int i = p.toLowerCase(Locale.ROOT).indexOf("/mobileapi/");
        p = i >= 0 ? p.substring(i + "/mobileapi/".length()) : p.replaceFirst("^/+", "");
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        this.route = p.toLowerCase(Locale.ROOT);
        this.body = body;
        this.contentType = contentType == null ? "" : contentType;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                // query names are matched without regard to case (the app sends "Version" and "version")
                query.putIfAbsent(k.toLowerCase(Locale.ROOT), v);
            }
        }
        if (this.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    String q(String name) {
        return query.get(name.toLowerCase(Locale.ROOT));
    }

    int qInt(String name, int def) {
        return Js.toInt(q(name), def);
    }

    JsonObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        return Js.parse(text).getAsJsonObject();
    }

    Part part(String name) {
        for (Part p : parts) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    Part filePart() {
        for (Part p : parts) if (p.fileName != null) return p;
        return null;
    }

    /** Text of a form part; the app's NetworkManager puts a Content-Type line inside the Data part's body, which is skipped. */
    String partText(String name) {
        Part p = part(name);
        if (p == null) return null;
        String t = p.text();
        if (t.regionMatches(true, 0, "Content-Type:", 0, 13)) {
            int blank = t.indexOf("\r\n\r\n");
            t = blank >= 0 ? t.substring(blank + 4) : t.substring(t.indexOf('\n') + 1);
        }
        return t.trim();
    }

    private void parseMultipart() {
        String boundary = null;
        for (String param : contentType.split(";")) {
            String s = param.trim();
            if (s.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = s.substring(9).trim();
                if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = all.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (all.startsWith("--", start)) break;
            start = all.indexOf("\r\n", start);
            if (start < 0) break;
            start += 2;
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            int headerEnd = all.indexOf("\r\n\r\n", start);
            if (headerEnd < 0 || headerEnd > next) {
                pos = next + 2;
                continue;
            }
            String headers = all.substring(start, headerEnd);
            String name = "";
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
                String utf8Line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Matcher m = NAME.matcher(utf8Line);
                if (m.find()) name = m.group(1);
                Matcher f = FILENAME.matcher(utf8Line);
                if (f.find()) fileName = f.group(1);
            }
            byte[] content = new byte[next - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.add(new Part(name, fileName, content));
            pos = next + 2;
        }
    }
}
