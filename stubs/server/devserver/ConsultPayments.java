// Part of the stand-in for the app's API server: the payment for a visit, which it never takes.
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /consult_payment, the card step of a visit booking. The stand-in takes no payment: it
 * answers unpaid (402), unless a test's own call marked the member paid, when it answers the
 * confirmation screen to show.
 */
final class ConsultPayments {

    /** The screen that a paid booking goes on to. */
    static final String CONFIRMATION = "ConsultationConfirmation";

    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Screens screens;

    ConsultPayments(Screens screens) {
        this.screens = screens;
    }

    /** Marks the member of this user name paid; only a test calls it. */
    void markPaid(String username) {
        paid.add(username);
    }

    /** The answer to the member's payment. */
    ApiServer.Reply pay(Members.Member member) {
        JsonObject values = member.templateValues();
        if (!paid.contains(values.get("user_nm").getAsString())) {
            return ApiServer.Reply.error(402, 30, "The payment was not accepted. No payment was taken.");
        }
        JsonArray shown = new JsonArray();
        shown.add(Screens.fill(screens.byName(CONFIRMATION), values));
        JsonObject body = new JsonObject();
        body.addProperty("show_screens", true);
        body.add("screens", shown);
        return new ApiServer.Reply(200, body);
    }
}
