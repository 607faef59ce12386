/*
 * Sign-in finds the login whose email matches and answers 401 when none matches, when its password
 * is null (a Facebook-only account) or when the passwords differ; otherwise it returns a copy of
 * the user with the token stored for that id. Registration answers 409 on a repeated email, and a
 * Facebook token sent with the form is linked as already activated.
 */
package server;

import com.google.gson.JsonObject;

import static server.StubServer.V1;
import static server.StubServer.ID;
import static server.StubServer.find;
import static server.StubServer.newId;
import static server.StubServer.ok;
import static server.StubServer.status;
import static server.StubServer.str;
import static server.StubServer.wrap;

/**
 * Stands in for the server's account routes (LoginActivity, RegisterActivity, FacebookService) and
 * the user's horses (HorsesService). Sign-in and registration are open routes. A sign-in answers
 * {"user":{...},"sessionToken":"..."}. Logins ({email, password, userId}) and Facebook links
 * ({accessToken, userId, activated}) are server-wide tables.
 */
public final class AccountRoutes {
    static void register(final StubServer s) {
        s.openRoute("POST", V1 + "/ApiSessions", c -> {
            JsonObject login = find(s.list("logins", null), "email", str(c.json(), "email"));
            String password = login == null ? null : str(login, "password");
            return password == null || !password.equals(str(c.json(), "password"))
                    ? status(401, "Wrong email or password") : ok(signIn(s, str(login, ID)));
        });
        s.openRoute("POST", V1 + "/users", c -> {
            JsonObject form = c.json();
            if (find(s.list("logins", null), "email", str(form, "email")) != null) {
                return status(409, "This email is already registered");
            }
            JsonObject user = new JsonObject();
            user.addProperty(ID, newId());
            for (String key : new String[]{"firstName", "lastName", "state", "country"}) {
                user.addProperty(key, str(form, key));
            }
            addLogin(s, str(form, "email"), str(form, "password"), user);
            if (str(form, "accessToken") != null) {
                addFacebook(s, str(form, "accessToken"), str(user, ID), true);
            }
            JsonObject reply = new JsonObject();
            reply.add("user", user.deepCopy());
            return ok(reply);
        });
        s.openRoute("POST", V1 + "/FacebookSessions", c -> {
            JsonObject link = find(s.list("facebook", null), "accessToken", str(c.json(), "accessToken"));
            if (link == null) {
                return status(404, "No account for this Facebook user");
            }
            return link.get("activated").getAsBoolean() ? ok(signIn(s, str(link, ID)))
                    : status(406, "Account not activated");
        });
        s.route("GET", V1 + "/users/([^/]+)/horses", c -> ok(wrap("horses", s.list("horses", c.group(1)))));
    }

    /** An account that signs in with email and password (password null: Facebook only). */
    public static JsonObject addLogin(StubServer s, String email, String password, JsonObject user) {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        login.addProperty(ID, str(user, ID));
        synchronized (s) {
            s.addAccount(user, newId());
            s.list("logins", null).add(login);
        }
        return user;
    }

    /** Links a Facebook access token to an account; an account not activated answers 406. */
    public static void addFacebook(StubServer s, String accessToken, String userId, boolean activated) {
        JsonObject link = new JsonObject();
        link.addProperty("accessToken", accessToken);
        link.addProperty(ID, userId);
        link.addProperty("activated", activated);
        synchronized (s) {
            s.list("facebook", null).add(link);
        }
    }

    private static JsonObject signIn(StubServer s, String userId) {
        JsonObject reply = new JsonObject();
        reply.add("user", s.users.get(userId).deepCopy());
        reply.addProperty("sessionToken", s.tokens.get(userId));
        return reply;
    }
}
