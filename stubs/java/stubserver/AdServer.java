// Test stand-in for the ad server: answers GET /_<ms>/ad.js?...&id=<placement> with an ad definition
// built from stubs/adserver/placements.json, and records the tracking hits sent back to /hit/...
// Not the real service; not part of the library.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class AdServer extends StubHttpsServer {

    public static final String DEFAULT_PLACEMENTS = "stubs/adserver/placements.json";

    private static final Pattern AD_PATH = Pattern.compile("/_\\d+/ad\\.js");

    private final Gson gson = new Gson();
    private final JsonObject placements;
    private final Path folder;

    public AdServer() throws IOException {
        this(DEFAULT_PLACEMENTS);
    }

    /** @param placementsFile the placement data; creative files are read from its folder */
    public AdServer(String placementsFile) throws IOException {
        Path file = Paths.get(placementsFile).toAbsolutePath();
        folder = file.getParent();
        placements = gson.fromJson(Files.readString(file), JsonObject.class);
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
        JsonObject p = placement != null && placements.has(placement)
                ? placements.getAsJsonObject(placement) : new JsonObject();
        String type = p.has("type") ? p.get("type").getAsString() : "empty";
        JsonObject ad = new JsonObject();
        if (!type.equals("empty")) {
            String creative = p.get("creative").getAsString();
            if (type.equals("googleAdMob")) {
                JsonObject code = new JsonObject();
                code.addProperty("adUnit", creative);
                ad.add("code", code);
            } else {
                ad.addProperty("code", Files.readString(folder.resolve(creative)));
                ad.addProperty("baseUrl", baseUrl() + "/");
            }
            JsonObject hitUrls = new JsonObject();
            for (String event : new String[]{"onLoaded", "onVisible", "onClose"}) {
                hitUrls.addProperty(event, hitUrl(placement, event));
            }
            JsonObject onOpen = new JsonObject();
            onOpen.addProperty("default", hitUrl(placement, "onOpen"));
            hitUrls.add("onOpen", onOpen);
            ad.add("hitUrls", hitUrls);
        }
        JsonObject format = new JsonObject();
        format.addProperty("type", type);
        format.addProperty("width", p.has("width") ? p.get("width").getAsInt() : 0);
        format.addProperty("height", p.has("height") ? p.get("height").getAsInt() : 0);
        ad.add("format", format);
        return "{\"ads\":[" + gson.toJson(ad) + "]}";
    }

    /** The library fills in [TIMESTAMP] when it sends the hit. */
    private String hitUrl(String placement, String event) {
        return baseUrl() + hitPath(placement, event) + "?t=[TIMESTAMP]";
    }
}
