// Test stand-in for the ad server: answers GET /_<ms>/ad.js?...&id=<placement> with an ad definition
// built from stubs/adserver/placements.json, and records the tracking hits sent back to /hit/...
// Not the real service; not part of the library.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer extends StubHttpsServer {

    public static final String DEFAULT_PLACEMENTS = "stubs/adserver/placements.json";

    private static final Pattern AD_PATH = Pattern.compile("/_\\d+/ad\\.js");
    // placements.json is one object of flat objects whose values are strings or integers.
    private static final Pattern ENTRY = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\\{([^{}]*)\\}");
    private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))");

    private final Map<String, Map<String, String>> placements = new HashMap<>();
    private final Path folder;

    public AdServer() throws IOException {
        this(DEFAULT_PLACEMENTS);
    }

    /** @param placementsFile the placement data; creative files are read from its folder */
    public AdServer(String placementsFile) throws IOException {
        Path file = Paths.get(placementsFile).toAbsolutePath();
        folder = file.getParent();
        Matcher entry = ENTRY.matcher(Files.readString(file));
        while (entry.find()) {
            Map<String, String> fields = new HashMap<>();
            Matcher field = FIELD.matcher(entry.group(2));
            while (field.find()) {
                fields.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
            }
            placements.put(entry.group(1), fields);
        }
    }

    /** The tracking URL this server hands out for a placement and event, without its query. */
    public String hitPath(String placement, String event) {
        return "/hit/" + placement + "/" + event;
    }

    @Override
    protected void handle(HttpExchange exchange, Request request) throws IOException {
        if (AD_PATH.matcher(request.path).matches()) {
            int failure = takeFailure();
            if (failure != 0) {
                send(exchange, failure, null, new byte[0]);
            } else {
                byte[] body = adJson(request.query.get("id")).getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=utf-8", body);
            }
        } else if (request.path.startsWith("/hit/")) {
            send(exchange, 200, null, new byte[0]);
        } else {
            send(exchange, 404, null, new byte[0]);
        }
    }

    private String adJson(String placement) throws IOException {
        Map<String, String> p = placement == null ? null : placements.get(placement);
        String type = p == null ? "empty" : p.getOrDefault("type", "empty");
        StringBuilder ad = new StringBuilder("{");
        if (!type.equals("empty")) {
            String creative = p.get("creative");
            if (type.equals("googleAdMob")) {
                ad.append("\"code\":{\"adUnit\":").append(quote(creative)).append("},");
            } else {
                String html = Files.readString(folder.resolve(creative));
                ad.append("\"code\":").append(quote(html)).append(",");
                ad.append("\"baseUrl\":").append(quote(baseUrl() + "/")).append(",");
            }
            ad.append("\"hitUrls\":{")
                    .append("\"onLoaded\":").append(hitUrl(placement, "onLoaded")).append(",")
                    .append("\"onVisible\":").append(hitUrl(placement, "onVisible")).append(",")
                    .append("\"onClose\":").append(hitUrl(placement, "onClose")).append(",")
                    .append("\"onOpen\":{\"default\":").append(hitUrl(placement, "onOpen")).append("}},");
        }
        ad.append("\"format\":{\"type\":").append(quote(type))
                .append(",\"width\":").append(p == null ? "0" : p.getOrDefault("width", "0"))
                .append(",\"height\":").append(p == null ? "0" : p.getOrDefault("height", "0"))
                .append("}}");
        return "{\"ads\":[" + ad + "]}";
    }

    /** Quoted; the library fills in [TIMESTAMP] when it sends the hit. */
    private String hitUrl(String placement, String event) {
        return quote(baseUrl() + hitPath(placement, event) + "?t=[TIMESTAMP]");
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
