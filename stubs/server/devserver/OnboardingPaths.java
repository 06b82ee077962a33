// Part of the stand-in for the app's API server: the sign-up paths that a new member calls before logging in.
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The onboarding paths, answered without a login: the registration code (data/lists/
 * registration_codes.json), the username check against the members (those signed up since the
 * start too), the new account (a member who logs in with the posted username and password), the
 * employer search (data/lists/employers.json, two letters at
 * least) and the picked employer. Each step that succeeds shows the next screen of the flows.
 */
final class OnboardingPaths {

    private final JsonObject lists;
    private final Screens screens;
    private final Members members;

    OnboardingPaths(JsonObject lists, Screens screens, Members members) {
        this.lists = lists;
        this.screens = screens;
        this.members = members;
    }

    /** The answer for an onboarding path, or null when the path is none of them. */
    ApiServer.Reply run(ApiServer.Request request) {
        switch (request.path) {
            case "registrations/code":
                for (JsonElement code : list("registration_codes")) {
                    if (code.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(request.param("registration_code").trim())) {
                        return show("ActivationAccount");
                    }
                }
                return ApiServer.Reply.error(400, 2, "That code is not valid. Check it and try again.");
            case "registrations/username_check":
                JsonObject check = new JsonObject();
                boolean taken = members.find(request.param("username")) != null;
                check.addProperty("valid", !taken);
                if (taken) {
                    check.addProperty("message", "That username is taken.");
                }
                return new ApiServer.Reply(200, check);
            case "registrations/account":
                if (request.param("username").trim().isEmpty() || request.param("password").isEmpty()) {
                    return ApiServer.Reply.error(400, 2, "Please enter a username and password.");
                }
                if (members.signUp(request.param("username"), request.param("password")) == null) {
                    return ApiServer.Reply.error(400, 2, "That username is taken.");
                }
                return show("EmployerSearch");
            case "registrations_search":
                String term = request.param("term").trim().toLowerCase(Locale.ROOT);
                JsonArray results = new JsonArray();
                for (JsonElement employer : term.length() < 2 ? new JsonArray() : list("employers")) {
                    if (employer.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(term)) {
                        results.add(employer.deepCopy());
                    }
                }
                JsonObject data = new JsonObject();
                data.add("results", results);
                JsonObject body = new JsonObject();
                body.add("response_data", data);
                return new ApiServer.Reply(200, body);
            case "registrations/employer":
                return show("AllSet");
            default:
                return null;
        }
    }

    private JsonArray list(String name) {
        return lists.has(name) ? lists.getAsJsonArray(name) : new JsonArray();
    }

    private ApiServer.Reply show(String name) {
        JsonArray shown = new JsonArray();
        shown.add(Screens.fill(screens.byName(name), new JsonObject()));
        JsonObject body = new JsonObject();
        body.addProperty("show_screens", true);
        body.add("screens", shown);
        return new ApiServer.Reply(200, body);
    }
}
