package app.network;

/**
 * Reads user ids and room addresses out of JIDs. A numeric JID has a local part made only of
 * digits ({@code 42@chat.local/phone}); other user JIDs carry the id before a dash
 * ({@code 42-7@chat.local}), and room occupants carry it as their nickname
 * ({@code 7_dialog@muc.chat.local/42}). Rooms live on a "muc." or "conference." service domain.
 */
final class JidResolver {

    static final JidResolver INSTANCE = new JidResolver();

    private JidResolver() {
    }

    /** True when the local part of the JID is all digits. */
    boolean isNumericJid(CharSequence jid) {
        String localpart = localpart(jid);
        // An empty local part, as in "@chat.local", is not numeric.
        if (localpart == null || localpart.isEmpty()) {
            return false;
        }
        for (int i = 0; i < localpart.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not just 0 to 9.
            if (!Character.isDigit(localpart.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The number held by the local part of a numeric JID, or null when it does not fit an int. */
    Integer parseNumericId(CharSequence jid) {
        return toInteger(localpart(jid));
    }

    /**
     * The user id of any JID: the occupant nickname of a room JID, otherwise the part of the local
     * part before its first dash. Null when that part is not a number.
     */
    Integer getUserId(CharSequence jid) {
        if (jid == null) {
            return null;
        }
        String text = jid.toString();
        if (isRoomJid(text)) {
            int slash = text.indexOf('/');
            return slash < 0 ? null : toInteger(text.substring(slash + 1));
        }
        String localpart = localpart(text);
        if (localpart == null) {
            return null;
        }
        int dash = localpart.indexOf('-');
        return toInteger(dash < 0 ? localpart : localpart.substring(0, dash));
    }

    /** True when the JID's domain is a multi-user chat service. */
    boolean isRoomJid(CharSequence jid) {
        if (jid == null) {
            return false;
        }
        String text = jid.toString();
        int at = text.indexOf('@');
        int slash = text.indexOf('/');
        String domain = text.substring(at + 1, slash < 0 ? text.length() : slash);
        // at > 0 rejects JIDs with no at sign or an empty local part.
        return at > 0 && (domain.startsWith("muc.") || domain.startsWith("conference."));
    }

    private static String localpart(CharSequence jid) {
        if (jid == null) {
            return null;
        }
        String text = jid.toString();
        int at = text.indexOf('@');
        int slash = text.indexOf('/');
        // A slash before the at sign means the at sign is inside the resource, so there is no
        // local part.
        if (at < 0 || (slash >= 0 && slash < at)) {
            return null;
        }
        return text.substring(0, at);
    }

    private static Integer toInteger(String digits) {
        if (digits == null || digits.isEmpty()) {
            return null;
        }
        try {
            // Integer.valueOf accepts a leading sign, so "-5" yields -5 here.
            return Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
