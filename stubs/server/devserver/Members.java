// Part of the stand-in for the app's API server: the members it knows (from stubs/server/data/members.json) and their login attempts.
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The members and their passwords. Each entry of members.json holds "login" (username, password,
 * auth "bearer" or "basic", optional expires date), "member" (the record the app gets back:
 * person_id, member_id, user_nm, first_nm, last_nm, email, user_data …), "pharmacies" and
 * "unviewed_messages". Failed logins are counted per member: the last try before the limit is
 * warned, reaching it locks the account for a while.
 */
final class Members {

    /** Login outcome codes, as ApiClient.parseErrorResponse maps them; OK is success. */
    static final int OK = -1;
    static final int WRONG_CREDENTIALS = 3;
    static final int LOCKED = 6;
    static final int LAST_TRY = 7;
    static final int LOGIN_EXPIRED = 21;

    /** One member: its entry from the data file and its failed-login state. */
    static final class Member {
        private final JsonObject entry;
        /** What the member keeps (lists such as doctors, objects such as preferences), changed by the paths of data/paths. */
        final JsonObject records;
        private int failures;
        private long lockedUntil;

        Member(JsonObject entry) {
            this.entry = entry;
            this.records = entry.has("records") ? entry.getAsJsonObject("records").deepCopy() : new JsonObject();
        }

        private JsonObject login() {
            return entry.getAsJsonObject("login");
        }

        private JsonObject record() {
            return entry.getAsJsonObject("member");
        }

        String personId() {
            return record().get("person_id").getAsString();
        }

        String memberId() {
            return record().get("member_id").getAsString();
        }

        /** "bearer" (a token pair) or "basic" (person id and token for Basic authorization). */
        String authScheme() {
            JsonElement auth = login().get("auth");
            return auth == null ? Sessions.BEARER : auth.getAsString().toLowerCase(Locale.ROOT);
        }

        /** The member record as the app gets it, without the login data. */
        JsonObject publicRecord() {
            return record().deepCopy();
        }

        JsonArray pharmacies() {
            JsonArray list = entry.getAsJsonArray("pharmacies");
            return list == null ? new JsonArray() : list.deepCopy();
        }

        int unviewedMessages() {
            JsonElement count = entry.get("unviewed_messages");
            return count == null ? 0 : count.getAsInt();
        }

        /** The values that {{name}} placeholders of the member's screens are filled with. */
        JsonObject templateValues() {
            JsonObject values = publicRecord();
            values.addProperty("unviewed_messages", unviewedMessages());
            values.addProperty("server_url", serverUrl);
            synchronized (records) {
                for (String key : records.keySet()) {
                    values.add(key, records.get(key).deepCopy());
                }
            }
            return values;
        }

        private boolean matches(String name) {
            JsonObject rec = record();
            String username = login().get("username").getAsString();
            String email = rec.has("email") ? rec.get("email").getAsString() : "";
            return username.equalsIgnoreCase(name) || (!email.isEmpty() && email.equalsIgnoreCase(name));
        }

        private boolean passwordIs(String password) {
            byte[] expected = login().get("password").getAsString().getBytes(StandardCharsets.UTF_8);
            return MessageDigest.isEqual(expected, password.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Changes the member's password when current is the one that the login holds now; false,
         * with nothing changed, when it is not.
         */
        synchronized boolean changePassword(String current, String next) {
            if (!passwordIs(current)) {
                return false;
            }
            login().addProperty("password", next);
            return true;
        }

        /** True when the login has an "expires" date (yyyy-MM-dd) that has passed. */
        private boolean expired(LocalDate today) {
            JsonElement expires = login().get("expires");
            return expires != null && !expires.isJsonNull() && LocalDate.parse(expires.getAsString()).isBefore(today);
        }
    }

    /** The result of a login: a code, and the member when the code is OK. */
    static final class Outcome {
        final int code;
        final Member member;

        Outcome(int code, Member member) {
            this.code = code;
            this.member = member;
        }
    }

    /** The server's base URL, as {{server_url}} in what a member is shown (addresses the app calls outside ApiClient). */
    static volatile String serverUrl = "";

    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final int maxAttempts;
    private final long lockMillis;

    Members(JsonArray entries, int maxAttempts, long lockMillis) {
        for (JsonElement e : entries) {
            members.add(new Member(e.getAsJsonObject()));
        }
        this.maxAttempts = maxAttempts;
        this.lockMillis = lockMillis;
    }

    /**
     * Checks a username (or email) and password. An unknown name is wrong credentials; a locked
     * account stays locked until its time runs out, whatever the password; a wrong password
     * counts a failure (the one before the limit answers LAST_TRY, the limit locks); a right one
     * clears the count, then an expired login answers LOGIN_EXPIRED.
     */
    Outcome login(String name, String password, long now) {
        Member member = find(name);
        if (member == null) {
            return new Outcome(WRONG_CREDENTIALS, null);
        }
        synchronized (member) {
            if (member.lockedUntil > now) {
                return new Outcome(LOCKED, null);
            }
            if (!member.passwordIs(password)) {
                member.failures++;
                if (member.failures >= maxAttempts) {
                    member.failures = 0;
                    member.lockedUntil = now + lockMillis;
                    return new Outcome(LOCKED, null);
                }
                return new Outcome(member.failures == maxAttempts - 1 ? LAST_TRY : WRONG_CREDENTIALS, null);
            }
            member.failures = 0;
            if (member.expired(LocalDate.now())) {
                return new Outcome(LOGIN_EXPIRED, null);
            }
            return new Outcome(OK, member);
        }
    }

    /**
     * Signs up a member with this username and password, who logs in from then on: a new person
     * id and member id, a bearer login and no records. Null when the username is taken.
     */
    synchronized Member signUp(String username, String password) {
        if (find(username) != null) {
            return null;
        }
        long person = 0;
        long number = 0;
        for (Member m : members) {
            person = Math.max(person, Long.parseLong(m.personId()));
            number = Math.max(number, Long.parseLong(m.memberId()));
        }
        JsonObject login = new JsonObject();
        login.addProperty("username", username.trim());
        login.addProperty("password", password);
        login.addProperty("auth", Sessions.BEARER);
        JsonObject record = new JsonObject();
        record.addProperty("person_id", person + 1);
        record.addProperty("member_id", String.valueOf(number + 1));
        record.addProperty("user_nm", username.trim());
        JsonObject entry = new JsonObject();
        entry.add("login", login);
        entry.add("member", record);
        Member member = new Member(entry);
        members.add(member);
        return member;
    }

    /** Adds records (data/records, by username) to what a member keeps. */
    void addRecords(String username, JsonObject records) {
        Member member = find(username);
        if (member != null) {
            for (String key : records.keySet()) {
                member.records.add(key, records.get(key).deepCopy());
            }
        }
    }

    /** The member whose record of this name holds this text, or null. */
    Member byRecord(String name, String value) {
        for (Member m : members) {
            synchronized (m.records) {
                if (m.records.has(name) && m.records.get(name).isJsonPrimitive() && m.records.get(name).getAsString().equals(value)) {
                    return m;
                }
            }
        }
        return null;
    }

    Member byPersonId(String personId) {
        for (Member m : members) {
            if (m.personId().equals(personId)) {
                return m;
            }
        }
        return null;
    }

    Member find(String name) {
        for (Member m : members) {
            if (m.matches(name.trim())) {
                return m;
            }
        }
        return null;
    }
}
