/*
 * Stand-in for the community portal's server, which can't be had here: a small HTTP server on a loopback
 * port that answers the requests the app's APICaller makes, from a store kept in memory (see Store). It
 * is started by the tests and by the README's start command; the app reaches it through its API base-URL
 * setting. The domains' answers live in the *Api classes of this package. It also serves the pictures of the
 * portal's web hosts: start() routes HTTP to any host but loopback here.
 */
package de.priderio.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {

    /** The consumer key that the app's Constants hold and the portal accepts */
    static final String CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";

    /** Answers one request; returns a JSONObject, JSONArray, String (sent as it is) or null (empty 200) */
    interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A request as the handlers see it */
    static class Request {
        String method;
        Matcher path;
        Map<String, String> params = new HashMap<String, String>();
        byte[] body;
        String contentType;
        JSONObject user;
        HttpExchange exchange;

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        }

        int id(int group) {
            return Integer.parseInt(path.group(group));
        }

        int me() throws org.json.JSONException {
            return user.getInt("userid");
        }
    }

    /** An HTTP error answer */
    static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        String method;
        Pattern pattern;
        boolean signedIn;
        Handler handler;
    }

    private final List<Route> routes = new ArrayList<Route>();
    private final HttpServer http;
    public final Store store;

    public PortalServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        AuthApi.register(this);
        UsersApi.register(this);
        MessagesApi.register(this);
        ForumApi.register(this);
        RedaktionApi.register(this);
        LocationsApi.register(this);
        EMeetingsApi.register(this);
        CinemaApi.register(this);
        EventsApi.register(this);
        GalleriesApi.register(this);
        // the pictures of the portal's web hosts, which the start routes here
        route("GET", "/(?!api/).*", false, new Handler() {
            public Object handle(Request r) throws Exception {
                byte[] picture = store.picture(r.path.group());
                if (picture == null) throw new HttpError(404, "no such picture");
                return picture;
            }
        });
    }

    /**
     * Starts a portal on a free loopback port, with the store read from the file named by the system
     * property "portal.data", or the default data.
     */
    public static PortalServer start() throws IOException {
        final PortalServer server = new PortalServer(Store.load(System.getProperty("portal.data")));
        server.http.start();
        // HTTP to any other host (the portal's web hosts of the pictures) goes to this portal; loopback stays direct
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                boolean direct = !"http".equals(uri.getScheme()) || "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost());
                return Collections.singletonList(direct ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, server.http.getAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** @return the base URL of the API, for the app's API setting */
    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    /** Signs the user in as the sign-in pages would; returns the access token and its secret */
    public String[] issueToken(String username) throws Exception {
        synchronized (store) {
            for (JSONObject u : store.all("users")) {
                if (u.getString("username").equals(username)) {
                    JSONObject access = AuthApi.issue(store, u.getInt("userid"));
                    return new String[]{access.getString("token"), access.getString("secret")};
                }
            }
        }
        throw new IllegalArgumentException("no user " + username);
    }

    /** Adds an answer for the signed-in user; path is a regular expression below /api/, or from the root if it starts with / */
    void route(String method, String path, Handler handler) {
        route(method, path, true, handler);
    }

    void route(String method, String path, boolean signedIn, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.pattern = Pattern.compile(path.startsWith("/") ? path : "/api/" + path);
        route.signedIn = signedIn;
        route.handler = handler;
        routes.add(route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        byte[] picture = null;
        try {
            Request request = new Request();
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            request.body = read(exchange.getRequestBody());
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            parse(exchange.getRequestURI().getRawQuery(), request.params);
            if (request.contentType != null && request.contentType.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(request.body, "UTF-8"), request.params);
            }
            Object result = null;
            boolean found = false;
            synchronized (store) {
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(exchange.getRequestURI().getPath());
                    if (route.method.equals(request.method) && m.matches()) {
                        request.path = m;
                        if (route.signedIn) {
                            request.user = AuthApi.signedIn(store, exchange.getRequestHeaders().getFirst("Authorization"));
                        }
                        result = route.handler.handle(request);
                        found = true;
                        break;
                    }
                }
            }
            if (!found) throw new HttpError(404, "no such resource");
            answer = result == null ? "" : result.toString();
            if (result instanceof byte[]) {
                picture = (byte[]) result;
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else if (result instanceof Redirect) {
                exchange.getResponseHeaders().set("Location", answer);
                code = 302;
                answer = "";
            } else if (!(result instanceof String)) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
        } catch (HttpError e) {
            code = e.code;
            answer = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = picture != null ? picture : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A redirect answer to the given location */
    static class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }

        @Override
        public String toString() {
            return location;
        }
    }

    static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
