// Test stand-in for the audience measurement hit collector: answers every hit (e.g. /redot.gif) with a
// 1x1 GIF and a cookie, and records it. Not the real service; not part of the library.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

public class HitCollector extends StubHttpsServer {

    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    /** The cookie this collector sets on every answer, as "name=value". */
    public final String cookie = "Gtest=" + UUID.randomUUID().toString().replace("-", "");

    public HitCollector() throws IOException {
    }

    @Override
    protected void handle(HttpExchange exchange, Request request) throws IOException {
        int failure = takeFailure();
        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        if (failure != 0) {
            send(exchange, failure, null, new byte[0]);
        } else {
            send(exchange, 200, "image/gif", GIF);
        }
    }
}
