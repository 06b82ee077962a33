// Part of the stand-in for the app's API server: the chat and message paths, which answer with the posted values.
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * The message center, message room, assistant chat, health assistant and doctor's chat paths (the
 * doctor's chat over the QuickBlox chat's XMPP server, XmppChat). They keep what the
 * member sends in the member's records (message_threads, room_messages_<room id>, assistant_chat,
 * health_assistant_messages and live_agent_status), as data/records/chat.json
 * holds them, and answer in the shapes that the chat screens read, with the posted values (the
 * thread, the reply's response_field_id) that the data-driven paths can't put in an answer. The
 * other side's answers (the care team's, the nurse's) take up what the member sent.
 */
final class ChatPaths {

    /** The paths answered here. */
    static final List<String> PATHS = Arrays.asList("messages/thread", "messages/reply_form", "messages/reply",
            "messages/room", "chat/assistant", "chat/health_assistant", "chat/live_agent", "chat/close_session",
            "chat/live_poll", "messages/open_room", "messages/decrypt", "chat/doctor");

    /** The participant id of the care team in the member's message room. */
    static final int CARE_TEAM_ID = 900;

    /** How many of a room's messages a page holds. */
    static final int ROOM_PAGE = 12;

    /** The subscribe key of the rooms' channels. */
    static final String SUBSCRIBE_KEY = "sub-c-members";

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private final Screens screens;

    /** PubNub's stand-in, where the rooms publish their new messages. */
    final PubNubStandIn pubNub = new PubNubStandIn();

    /** The address (host:port) of PubNub's stand-in, which the rooms' websocket_auth names. */
    String origin = "";

    /** The doctor's chat server, started when a member first opens the doctor's chat. */
    private XmppChat xmpp;

    ChatPaths(Screens screens) {
        this.screens = screens;
    }

    boolean handles(String path) {
        return PATHS.contains(path);
    }

    /** Does the path's work for the member with the posted values, and answers. */
    ApiServer.Reply run(String path, Members.Member member, JsonObject params) {
        synchronized (member.records) {
            switch (path) {
                case "messages/thread":
                    return thread(member, params, "MessageCenterDetail");
                case "messages/reply_form":
                    return thread(member, params, "MessageCenterReply");
                case "messages/reply":
                    return reply(member, params);
                case "messages/room":
                    return room(member, params);
                case "messages/open_room":
                    return openRoom(member);
                case "messages/decrypt":
                    return decrypt(member, params);
                case "chat/health_assistant":
                    return healthAssistant(member, params, false);
                case "chat/live_agent":
                    return healthAssistant(member, params, true);
                case "chat/close_session":
                    return closeSession(member);
                case "chat/live_poll":
                    return livePoll(member);
                case "chat/doctor":
                    return doctorChat(member);
                default:
                    return assistant(member, params);
            }
        }
    }

    /** Shows a screen of the posted thread (message_id), which is read from then on. */
    private ApiServer.Reply thread(Members.Member member, JsonObject params, String screen) {
        JsonObject thread = findThread(member, params);
        if (thread == null) {
            return ApiServer.Reply.error(404, 5, "No such thread.");
        }
        thread.getAsJsonObject("cell_data").addProperty("read", true);
        JsonObject values = member.templateValues();
        values.add("message_id", thread.get("message_id"));
        values.add("thread_title", thread.getAsJsonObject("cell_data").get("title"));
        values.add("thread_subtitle", thread.getAsJsonObject("cell_data").get("subtitle"));
        values.add("thread_messages", thread.getAsJsonArray("messages"));
        return show(screen, values);
    }

    /**
     * Adds the member's reply ("body") to the posted thread; the reply modal then closes. An empty
     * reply is refused.
     */
    private ApiServer.Reply reply(Members.Member member, JsonObject params) {
        JsonObject thread = findThread(member, params);
        if (thread == null) {
            return ApiServer.Reply.error(404, 5, "No such thread.");
        }
        if (text(params, "body").trim().isEmpty()) {
            return ApiServer.Reply.error(400, 2, "Please write your reply.");
        }
        JsonObject message = new JsonObject();
        message.addProperty("sender_name", name(member));
        message.addProperty("body", text(params, "body"));
        message.addProperty("updated_at", now());
        thread.getAsJsonArray("messages").add(message);
        return new ApiServer.Reply(200, new JsonObject());
    }

    /**
     * Keeps the posted message of the message room as a bubble of the member, and answers it as
     * the room's new message. The care team's answer is kept too, and announced on the room's
     * channel ("room_<id>") as the room's id and the answer's place, which the room then decrypts
     * (messages/decrypt). A posted record_id asks instead for the room's older messages: the page
     * before that message, with the pagination data of the page before it.
     */
    private ApiServer.Reply room(Members.Member member, JsonObject params) {
        String room = text(params, "message_room_id");
        JsonArray kept = list(member, "room_messages_" + room);
        if (params.has("record_id")) {
            JsonArray older = new JsonArray();
            JsonObject pagination = page(kept, params.get("record_id").getAsInt(), older);
            ApiServer.Reply answer = roomAnswer(params, older);
            answer.body.getAsJsonObject("response_data").add("pagination_data", pagination);
            return answer;
        }
        JsonArray fields = new JsonArray();
        fields.add(mine(bubble(kept.size() + 1, text(params, "message"), member.personId(), name(member))));
        kept.addAll(fields.deepCopy());
        kept.add(bubble(kept.size() + 1, "Thank you, your care team has your message \"" + text(params, "message")
                + "\" and will answer soon.", String.valueOf(CARE_TEAM_ID), "Care Team"));
        pubNub.publish(SUBSCRIBE_KEY, "room_" + room, new JsonPrimitive(room + ":" + (kept.size() - 1)));
        return roomAnswer(params, fields);
    }

    /**
     * Keeps a photo or file uploaded to a message room (its part's disposition names the
     * message_room_id, the name typed for it and its filename) as the member's bubble with the
     * attachment, and answers it as the room's new message.
     */
    ApiServer.Reply roomAttachment(Members.Member member, String partHeaders, String uuid, int size) {
        JsonObject params = new JsonObject();
        for (String line : partHeaders.split("\r\n")) {
            if (line.toLowerCase(java.util.Locale.ROOT).startsWith("content-disposition:")) {
                for (String pair : line.split("; ")) {
                    String[] value = pair.split("=", 2);
                    if (value.length == 2) {
                        params.addProperty(value[0].trim(), value[1].replace("\"", "").trim());
                    }
                }
            }
        }
        String file = text(params, "filename");
        String extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        String title = text(params, "name").isEmpty() ? file : text(params, "name");
        JsonObject attachment = new JsonObject();
        attachment.addProperty("type", Arrays.asList("jpg", "jpeg", "png", "gif").contains(extension) ? "preview" : "document");
        attachment.addProperty("url", "/photo_uploads/photo?uuid=" + uuid);
        attachment.addProperty("description", title);
        attachment.addProperty("displayFilename", file);
        attachment.addProperty("messageAttachmentExtension", extension);
        attachment.addProperty("fileSize", size);
        JsonArray attachments = new JsonArray();
        attachments.add(attachment);
        synchronized (member.records) {
            JsonArray kept = list(member, "room_messages_" + text(params, "message_room_id"));
            JsonObject message = mine(bubble(kept.size() + 1, title, member.personId(), name(member)));
            message.getAsJsonObject("data").add("attachments", attachments);
            kept.add(message);
            JsonArray fields = new JsonArray();
            fields.add(message.deepCopy());
            return roomAnswer(params, fields);
        }
    }

    /**
     * Shows the message room with its newest page of messages, with PubNub's stand-in as its
     * websocket's origin.
     */
    private ApiServer.Reply openRoom(Members.Member member) {
        JsonObject values = member.templateValues();
        JsonArray newest = new JsonArray();
        JsonArray kept = list(member, "room_messages_7");
        values.add("room_pagination_data", page(kept, kept.size() + 1, newest));
        values.add("room_messages_7", newest);
        values.addProperty("pubnub_origin", origin);
        values.addProperty("pubnub_subscribe_key", SUBSCRIBE_KEY);
        return show("MessageRoom", values);
    }

    /**
     * Shows the doctor's chat (room 9), whose chat_auth logs the member in to the chat server and
     * its dialog's room, where the doctor answers.
     */
    private ApiServer.Reply doctorChat(Members.Member member) {
        JsonObject values = member.templateValues();
        try {
            synchronized (this) {
                if (xmpp == null) {
                    xmpp = XmppChat.start();
                }
            }
            values.add("chat_auth", xmpp.open(member, 9));
        } catch (Exception e) {
            return ApiServer.Reply.error(503, 5, "The chat server is not running: " + e);
        }
        return show("DoctorChat", values);
    }

    /**
     * Puts into fields the page of the room's kept messages before the one of this record_id (a
     * message's record_id is its place among them, from 1), and answers the pagination data of
     * the page before it: the record_id of its first message, none once the first message is in.
     */
    private static JsonObject page(JsonArray kept, int recordId, JsonArray fields) {
        int end = Math.max(0, Math.min(recordId - 1, kept.size()));
        int start = Math.max(0, end - ROOM_PAGE);
        for (int i = start; i < end; i++) {
            fields.add(kept.get(i).deepCopy());
        }
        JsonObject pagination = new JsonObject();
        if (start > 0) {
            pagination.addProperty("record_id", start + 1);
        }
        return pagination;
    }

    /** Stops the doctor's chat server, if it was started. */
    synchronized void stop() {
        if (xmpp != null) {
            xmpp.stop();
            xmpp = null;
        }
    }

    /** Keeps a message of the room in the member's room_messages_<room id>, as a bubble of its sender. */
    static void keepRoomMessage(Members.Member member, int roomId, String text, String participantId, String name) {
        synchronized (member.records) {
            JsonArray kept = list(member, "room_messages_" + roomId);
            JsonObject message = bubble(kept.size() + 1, text, participantId, name);
            kept.add(participantId.equals(member.personId()) ? mine(message) : message);
        }
    }

    /** A room's message announced on its channel ("<room id>:<place>"), as the room's new message. */
    private ApiServer.Reply decrypt(Members.Member member, JsonObject params) {
        String[] announced = text(params, "encrypt_message").split(":");
        JsonArray kept = list(member, "room_messages_" + announced[0]);
        int place = announced.length == 2 ? Integer.parseInt(announced[1]) : -1;
        if (place < 0 || place >= kept.size()) {
            return ApiServer.Reply.error(404, 5, "No such message.");
        }
        JsonArray fields = new JsonArray();
        fields.add(kept.get(place).deepCopy());
        JsonObject room = new JsonObject();
        room.addProperty("message_room_id", Integer.parseInt(announced[0]));
        return roomAnswer(room, fields);
    }

    /**
     * Keeps the posted message of the assistant chat and the assistant's answer, which carries the
     * posted response_field_id so that it fills the bubble waiting for it.
     */
    private ApiServer.Reply assistant(Members.Member member, JsonObject params) {
        JsonArray kept = list(member, "assistant_chat");
        JsonObject asked = new JsonObject();
        asked.addProperty("name", "assistantMessage" + (kept.size() + 1));
        asked.addProperty("type", "chatBubble");
        asked.addProperty("title", text(params, "message"));
        asked.addProperty("params", "JalriRaOptionRight");
        JsonObject answer = new JsonObject();
        answer.addProperty("name", "assistantMessage" + (kept.size() + 2));
        answer.addProperty("type", "chatBubble");
        answer.addProperty("color", "messageCellGray");
        boolean live = text(params, "message").toLowerCase(java.util.Locale.ROOT).contains("nurse");
        answer.addProperty("title", live ? "Connecting you to a nurse." : "You asked about \"" + text(params, "message")
                + "\". A nurse can tell you more: tap Message Your Care Team on the Messages screen.");
        JsonObject data = new JsonObject();
        if (live) {
            data.add("live_chat_context", liveChatContext(1));
        }
        data.addProperty("response_field_id", text(params, "response_field_id"));
        JsonObject context = new JsonObject();
        context.addProperty("turn", kept.size() / 2 + 1);
        data.add("context", context);
        answer.add("data", data);
        kept.add(asked);
        kept.add(answer.deepCopy());
        JsonArray fields = new JsonArray();
        fields.add(answer);
        JsonObject body = new JsonObject();
        body.add("fields", fields);
        return new ApiServer.Reply(200, body);
    }

    /**
     * The health assistant's room: a request for a live agent (escalate) puts the member in the
     * nurse's queue ("is_waiting"); a message while a live agent is requested is kept with the
     * nurse's answer, and the nurse is then with the member ("is_active").
     */
    private ApiServer.Reply healthAssistant(Members.Member member, JsonObject params, boolean escalate) {
        JsonArray kept = list(member, "health_assistant_messages");
        JsonArray fields = new JsonArray();
        String status;
        if (escalate) {
            status = "is_waiting";
            fields.add(bubble(kept.size() + 1, "A nurse will join you shortly.", String.valueOf(CARE_TEAM_ID), "Nurse"));
        } else {
            status = "is_active";
            fields.add(mine(bubble(kept.size() + 1, text(params, "message"), member.personId(), name(member))));
            fields.add(bubble(kept.size() + 2, "This is Nurse Kim. You wrote \"" + text(params, "message")
                    + "\". Tell me more about how you feel.", String.valueOf(CARE_TEAM_ID), "Nurse"));
        }
        member.records.addProperty("live_agent_status", status);
        JsonObject last = fields.get(fields.size() - 1).getAsJsonObject().getAsJsonObject("data");
        last.addProperty("liveAgentStatus", status);
        last.add("closeDialog", closeDialog());
        kept.addAll(fields);
        return roomAnswer(params, fields);
    }

    /** Ends the live agent's session: the health assistant is back to no live agent. */
    private ApiServer.Reply closeSession(Members.Member member) {
        JsonArray kept = list(member, "health_assistant_messages");
        JsonObject ended = bubble(kept.size() + 1, "The chat with the nurse has ended.", String.valueOf(CARE_TEAM_ID), "Nurse");
        ended.getAsJsonObject("data").addProperty("liveAgentStatus", "not_requested");
        ended.getAsJsonObject("data").add("closeDialog", closeDialog());
        kept.add(ended);
        member.records.addProperty("live_agent_status", "not_requested");
        return new ApiServer.Reply(200, new JsonObject());
    }

    private static JsonObject closeDialog() {
        JsonObject dialog = new JsonObject();
        dialog.addProperty("title", "End the chat with the nurse?");
        dialog.addProperty("message", "The nurse leaves the conversation.");
        dialog.addProperty("buttonOk", "End Chat");
        dialog.addProperty("buttonCancel", "Stay");
        return dialog;
    }

    /**
     * A message room's answer: its room and its new messages. A room shown as a modal (the health
     * assistant, the doctor's chat) stays open.
     */
    private static ApiServer.Reply roomAnswer(JsonObject params, JsonArray fields) {
        JsonObject data = new JsonObject();
        data.addProperty("message_room_id", params.has("message_room_id") ? params.get("message_room_id").getAsInt() : 1);
        JsonObject body = new JsonObject();
        body.add("response_data", data);
        body.add("fields", fields.deepCopy());
        body.addProperty("close_modal", false);
        return new ApiServer.Reply(200, body);
    }

    /**
     * The live chat's poll: the nurse's answer to the member's last message of the assistant chat
     * (the one that asked for the nurse), and the end of polling (chatPollingStop), as the nurse
     * answers once.
     */
    private ApiServer.Reply livePoll(Members.Member member) {
        String asked = "";
        for (JsonElement e : list(member, "assistant_chat")) {
            if (text(e.getAsJsonObject(), "params").equals("JalriRaOptionRight")) {
                asked = text(e.getAsJsonObject(), "title");
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("name", "liveChatMessage");
        answer.addProperty("type", "chatBubble");
        answer.addProperty("color", "messageCellGray");
        answer.addProperty("title", "This is Nurse Kim. You wrote \"" + asked + "\". How can I help?");
        JsonObject data = new JsonObject();
        data.add("live_chat_context", liveChatContext(2));
        answer.add("data", data);
        list(member, "assistant_chat").add(answer.deepCopy());
        JsonArray fields = new JsonArray();
        fields.add(answer);
        JsonObject stop = new JsonObject();
        stop.addProperty("type", "chatPollingStop");
        JsonArray actions = new JsonArray();
        actions.add(stop);
        JsonObject body = new JsonObject();
        body.add("fields", fields);
        body.add("actions", actions);
        return new ApiServer.Reply(200, body);
    }

    private static JsonObject liveChatContext(int sequence) {
        JsonObject context = new JsonObject();
        context.addProperty("is_live_chat", true);
        context.addProperty("sequence", sequence);
        return context;
    }

    /** A message the member sent, which the room shows on the member's side. */
    private static JsonObject mine(JsonObject bubble) {
        bubble.addProperty("params", "JalriRaOptionRight");
        return bubble;
    }

    private static JsonObject bubble(int n, String title, String participantId, String participantName) {
        JsonObject participant = new JsonObject();
        participant.addProperty("participantId", Integer.parseInt(participantId));
        participant.addProperty("name", participantName);
        participant.addProperty("imageUrl", "null");
        JsonObject data = new JsonObject();
        data.addProperty("bubbleTimestamp", now());
        data.addProperty("timestampLabelColor", "gray");
        data.add("participant", participant);
        JsonObject field = new JsonObject();
        field.addProperty("name", "roomMessage" + n);
        field.addProperty("type", "messageRoomBubble");
        field.addProperty("title", title);
        field.add("data", data);
        return field;
    }

    private ApiServer.Reply show(String name, JsonObject values) {
        JsonObject screen = screens.byName(name);
        if (screen == null) {
            return ApiServer.Reply.error(404, 5, "No such screen: " + name);
        }
        JsonArray shown = new JsonArray();
        shown.add(Screens.fill(screen, values));
        JsonObject body = new JsonObject();
        body.addProperty("show_screens", true);
        body.add("screens", shown);
        return new ApiServer.Reply(200, body);
    }

    private static JsonObject findThread(Members.Member member, JsonObject params) {
        String id = text(params, "message_id");
        for (JsonElement e : list(member, "message_threads")) {
            if (text(e.getAsJsonObject(), "message_id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The member's record of this name as a list: a new empty one when it is none. */
    static JsonArray list(Members.Member member, String name) {
        if (!member.records.has(name) || !member.records.get(name).isJsonArray()) {
            member.records.add(name, new JsonArray());
        }
        return member.records.getAsJsonArray(name);
    }

    static String name(Members.Member member) {
        JsonObject record = member.publicRecord();
        return text(record, "first_nm") + " " + text(record, "last_nm");
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
