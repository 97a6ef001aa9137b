/*
 * Part of the stand-in for the community portal's server: its sign-in (OAuth 1.0a request token, authorize
 * page, access token) as a plain stand-in. The user named on the authorize page is signed in without a
 * password; each access token stands for that user in later requests. Also the logout and the push
 * registrations kept per user.
 */
package de.priderio.portal;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registers the sign-in, logout and push routes on the given server, keeping their state in the
 * store lists request_tokens, access_tokens and push. A client calls request_token, then the
 * authorize form (GET, then POST with a username), then access_token with the verifier from the
 * callback redirect. After that, signedIn maps the oauth_token in an Authorization header back to
 * its user. Tokens and secrets are random UUIDs without dashes.
 */
class AuthApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("POST", "oauth/request_token", false, new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                Map<String, String> oauth = oauthParams(r.exchange.getRequestHeaders().getFirst("Authorization"));
                // Only the consumer key is compared here, and only the verifier in access_token.
                // OAuth 1.0a requires the server to verify oauth_signature, oauth_nonce and
                // oauth_timestamp, but this code never checks them.
                if (!PortalServer.CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
                    throw new PortalServer.HttpError(401, "unknown consumer");
                }
                JSONObject token = newToken();
                token.put("callback", oauth.get("oauth_callback"));
                store.list("request_tokens").put(token);
                return "oauth_token=" + token.getString("token") + "&oauth_token_secret=" + token.getString("secret")
                        + "&oauth_callback_confirmed=true";
            }
        });

        server.route("GET", "oauth/authorize", false, new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                return "<html><body><form method=\"post\" action=\"authorize\">"
                        + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + r.param("oauth_token") + "\"/>"
                        + "Benutzername: <input name=\"username\"/> <input type=\"submit\" value=\"Anmelden\"/>"
                        + "</form></body></html>";
            }
        });

        server.route("POST", "oauth/authorize", false, new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject token = token(store, "request_tokens", r.param("oauth_token"));
                JSONObject user = null;
                for (JSONObject u : store.all("users")) {
                    if (u.getString("username").equalsIgnoreCase(r.param("username"))) user = u;
                }
                if (token == null || user == null) throw new PortalServer.HttpError(403, "Anmeldung fehlgeschlagen");
                token.put("userid", user.getInt("userid"));
                token.put("verifier", UUID.randomUUID().toString());
                return new PortalServer.Redirect(token.getString("callback") + "?oauth_token=" + token.getString("token")
                        + "&oauth_verifier=" + URLEncoder.encode(token.getString("verifier"), "UTF-8"));
            }
        });

        server.route("POST", "oauth/access_token", false, new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                Map<String, String> oauth = oauthParams(r.exchange.getRequestHeaders().getFirst("Authorization"));
                JSONObject request = token(store, "request_tokens", oauth.get("oauth_token"));
                if (request == null || !request.has("verifier") || !request.getString("verifier").equals(oauth.get("oauth_verifier"))) {
                    throw new PortalServer.HttpError(401, "token not authorized");
                }
                JSONObject access = issue(store, request.getInt("userid"));
                return "oauth_token=" + access.getString("token") + "&oauth_token_secret=" + access.getString("secret");
            }
        });

        server.route("POST", "logout", new PortalServer.Handler() {
            public Object handle(final PortalServer.Request r) throws Exception {
                final String token = oauthParams(r.exchange.getRequestHeaders().getFirst("Authorization")).get("oauth_token");
                store.remove("access_tokens", new Store.Filter() {
                    public boolean matches(JSONObject o) throws Exception {
                        return o.getString("token").equals(token);
                    }
                });
                // the device signing out gets no more pushes for this user
                store.remove("push", new Store.Filter() {
                    public boolean matches(JSONObject o) throws Exception {
                        return o.getInt("userid") == r.me() && o.getString("registration_id").equals(r.param("registration_id"));
                    }
                });
                return null;
            }
        });

        server.route("POST", "push", new PortalServer.Handler() {
            public Object handle(final PortalServer.Request r) throws Exception {
                // a device (registration id) gets the pushes of one user: the last one who registered it
                store.remove("push", new Store.Filter() {
                    public boolean matches(JSONObject o) throws Exception {
                        return o.getString("registration_id").equals(r.param("registration_id"));
                    }
                });
                JSONObject registration = new JSONObject();
                registration.put("userid", r.me());
                registration.put("registration_id", r.param("registration_id"));
                store.list("push").put(registration);
                return null;
            }
        });

        server.route("DELETE", "push", new PortalServer.Handler() {
            public Object handle(final PortalServer.Request r) throws Exception {
                store.remove("push", new Store.Filter() {
                    public boolean matches(JSONObject o) throws Exception {
                        return o.getInt("userid") == r.me() && o.getString("registration_id").equals(r.param("registration_id"));
                    }
                });
                return null;
            }
        });
    }

    private static JSONObject newToken() throws Exception {
        JSONObject token = new JSONObject();
        token.put("token", UUID.randomUUID().toString().replace("-", ""));
        token.put("secret", UUID.randomUUID().toString().replace("-", ""));
        return token;
    }

    /** Gives the user a new access token, as a sign-in does; returns {token, secret, userid} */
    static JSONObject issue(Store store, int userid) throws Exception {
        JSONObject access = newToken();
        access.put("userid", userid);
        store.list("access_tokens").put(access);
        return access;
    }

    private static JSONObject token(Store store, String list, String token) throws Exception {
        for (JSONObject t : store.all(list)) {
            if (t.getString("token").equals(token)) return t;
        }
        return null;
    }

    /** @return the user that the request's access token stands for; a 401 answer if none */
    static JSONObject signedIn(Store store, String authorization) throws Exception {
        Map<String, String> oauth = oauthParams(authorization);
        JSONObject access = token(store, "access_tokens", oauth.get("oauth_token"));
        if (access == null || !PortalServer.CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
            throw new PortalServer.HttpError(401, "not signed in");
        }
        return store.user(access.getInt("userid"));
    }

    /** Reads the parameters of an "OAuth k="v", ..." Authorization header */
    static Map<String, String> oauthParams(String authorization) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        if (authorization == null || !authorization.startsWith("OAuth ")) return params;
        for (String part : authorization.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], java.net.URLDecoder.decode(kv[1].replaceAll("^\"|\"$", ""), "UTF-8"));
            }
        }
        return params;
    }
}
