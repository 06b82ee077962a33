// Part of the stand-in for the app's API server: a plain stand-in for the outside sign-in service (OAuth authorize) that the app's AppAuth action opens.
package server.devserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The outside account's sign-in: its authorize page is not rebuilt. A request for a member that
 * the server holds (login_hint, the username) is signed in at once and sent back to the app's
 * redirect_uri with a one-time code and the request's state; the app then posts the code to
 * LOGIN_PATH, which logs the member in.
 */
final class SignIn {

    static final String AUTHORIZE_PATH = "oauth/authorize";
    static final String LOGIN_PATH = "screens/authentication/oauth_login";

    private final Members members;
    private final Map<String, Members.Member> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    SignIn(Members members) {
        this.members = members;
    }

    /** Redirects to redirect_uri with a code for the hinted member, or with error=access_denied. */
    ApiServer.Reply authorize(ApiServer.Request request) {
        String redirect = request.param("redirect_uri");
        // Any non-empty client_id and redirect_uri pass here, unlike an OAuth server, which checks
        // both against the registered client.
        if (redirect.isEmpty() || request.param("client_id").isEmpty()) {
            return ApiServer.Reply.error(400, 2, "client_id and redirect_uri are required.");
        }
        Members.Member member = request.param("login_hint").isEmpty() ? null : members.find(request.param("login_hint"));
        String query;
        if (member == null) {
            query = "error=access_denied";
        } else {
            String code = Long.toHexString(random.nextLong());
            synchronized (codes) {
                codes.put(code, member);
            }
            query = "code=" + code;
        }
        if (!request.param("state").isEmpty()) {
            query += "&state=" + URLEncoder.encode(request.param("state"), StandardCharsets.UTF_8);
        }
        ApiServer.Reply reply = new ApiServer.Reply(302, new com.google.gson.JsonObject());
        reply.location = redirect + (redirect.contains("?") ? "&" : "?") + query;
        return reply;
    }

    /** The member of a code that was given and not used yet; the code is used up. */
    Members.Member redeem(String code) {
        synchronized (codes) {
            return codes.remove(code);
        }
    }
}
