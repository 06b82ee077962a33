// Part of the stand-in for QuickBlox's chat service: its XMPP server (Debian's prosody, started by stubs/xmpp/start.sh on 127.0.0.1) and the doctor who answers in the member's dialog.
package server.devserver;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The QuickBlox chat's server: prosody, run by stubs/xmpp/start.sh as the current user in a
 * temporary folder, on 127.0.0.1 and the port of the system property xmpp.port (a free one when it
 * is not set), with the users' domain chat.local and the rooms' muc.chat.local. A member's user is
 * its person id with a password made for this run. The doctor (user 902) sits in each dialog's room
 * that a member opens: each message of the member there is kept in the member's
 * room_messages_&lt;room id&gt; with the doctor's answer, which the doctor sends to the room.
 */
final class XmppChat {

    /** The users' domain. */
    static final String DOMAIN = "chat.local";

    /** The doctor's user id, and its name in the member's dialog. */
    static final String DOCTOR_ID = "902";
    static final String DOCTOR_NAME = "Maria Lee";

    private static final long START_MILLIS = 15_000;

    /**
     * The folder of the certificate (with its key) that every chat server of this process uses, and
     * of the trust store that holds it: a TLS client may keep the trust that it first read for the
     * life of the process. Null until the first server has started.
     */
    private static Path certificates;

    /** The certificate's and its key's files, in that folder and in each server's. */
    private static final String[] CERTIFICATE_FILES = {DOMAIN + ".crt", DOMAIN + ".key"};

    private final Path dir;
    private final int port;
    private final Process prosody;
    private final Set<String> rooms = new HashSet<>();
    private XMPPTCPConnection doctor;

    private XmppChat(Path dir, int port, Process prosody) {
        this.dir = dir;
        this.port = port;
        this.prosody = prosody;
    }

    /**
     * Starts prosody with stubs/xmpp/start.sh (under the working directory, or the folder of the
     * system property devserver.xmpp) and waits until it takes connections.
     */
    static XmppChat start() throws IOException, InterruptedException {
        int port = Integer.getInteger("xmpp.port", 0);
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
        }
        Path dir = Files.createTempDirectory("prosody");
        if (certificates != null) {
            for (String file : CERTIFICATE_FILES) {
                Files.copy(certificates.resolve(file), dir.resolve(file));
            }
        }
        Path script = Paths.get(System.getProperty("devserver.xmpp", Paths.get("stubs", "xmpp").toString()), "start.sh");
        Process process = new ProcessBuilder("sh", script.toString(), String.valueOf(port), dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("start.out").toFile()).start();
        XmppChat chat = new XmppChat(dir, port, process);
        long end = System.currentTimeMillis() + START_MILLIS;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                break;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    chat.stop();
                    throw new IOException("prosody did not start: see " + dir.resolve("start.out"), e);
                }
                Thread.sleep(100);
            }
        }
        if (certificates == null) {
            certificates = Files.createTempDirectory("chat-certificate");
            certificates.toFile().deleteOnExit();
            for (String file : CERTIFICATE_FILES) {
                Files.copy(dir.resolve(file), certificates.resolve(file));
                certificates.resolve(file).toFile().deleteOnExit();
            }
            trust(certificates.resolve(CERTIFICATE_FILES[0]));
        }
        return chat;
    }

    /**
     * Has this process's TLS connections trust the chat servers' certificate, as a phone is given
     * its chat server's: a trust store that holds it becomes the default one.
     */
    private static void trust(Path certificate) throws IOException {
        try (InputStream in = Files.newInputStream(certificate)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry(DOMAIN, CertificateFactory.getInstance("X.509").generateCertificate(in));
            Path file = certificate.resolveSibling("truststore.p12");
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, DOMAIN.toCharArray());
            }
            file.toFile().deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", DOMAIN);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (GeneralSecurityException e) {
            throw new IOException("The chat server's certificate can't be trusted", e);
        }
    }

    /**
     * Opens the member's dialog of a room: the member's user gets a new password, the doctor enters
     * the room (once), and the answer is what the chat screen's chat_auth needs to log in and join.
     */
    synchronized JsonObject open(Members.Member member, int roomId) throws Exception {
        String password = UUID.randomUUID().toString();
        addUser(member.personId(), password);
        String room = roomId + "_dialog@muc." + DOMAIN;
        if (doctor == null) {
            String doctorPassword = UUID.randomUUID().toString();
            addUser(DOCTOR_ID, doctorPassword);
            doctor = connect(DOCTOR_ID, doctorPassword);
        }
        if (rooms.add(room)) {
            doctor.addSyncStanzaListener(stanza -> keepMarker((Message) stanza, member, roomId), new AndFilter(
                    MessageTypeFilter.CHAT, FromMatchesFilter.createBare(JidCreate.bareFrom(member.personId() + "@" + DOMAIN))));
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(doctor).getMultiUserChat(JidCreate.entityBareFrom(room));
            muc.addMessageListener(message -> answer(muc, message, member, roomId));
            muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(DOCTOR_ID)).requestNoHistory().build());
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("host", "127.0.0.1");
        auth.addProperty("port", port);
        auth.addProperty("domain", DOMAIN);
        auth.addProperty("user_id", member.personId());
        auth.addProperty("password", password);
        auth.addProperty("room_jid", room);
        return auth;
    }

    /**
     * Keeps a message of the member with the doctor's answer. As a client would, the doctor tells
     * the member that the message was read (a chat marker), types (a chat state) and sends the
     * answer to the room. A typing state of the member is kept in the member's
     * room_typing_&lt;room id&gt;, one after the other.
     */
    private void answer(MultiUserChat muc, Message message, Members.Member member, int roomId) {
        Resourcepart sender = message.getFrom().getResourceOrNull();
        if (sender == null || DOCTOR_ID.equals(sender.toString())) {
            return;
        }
        ChatStateExtension typing = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        if (typing != null) {
            synchronized (member.records) {
                ChatPaths.list(member, "room_typing_" + roomId).add(typing.getChatState().name());
            }
        }
        if (message.getBody() == null) {
            return;
        }
        String answer = "Thank you, I have your message \"" + message.getBody() + "\" and will answer soon.";
        ChatPaths.keepRoomMessage(member, roomId, message.getBody(), sender.toString(), ChatPaths.name(member));
        ChatPaths.keepRoomMessage(member, roomId, answer, DOCTOR_ID, DOCTOR_NAME);
        try {
            Message read = new Message(JidCreate.entityBareFrom(sender + "@" + DOMAIN), Message.Type.chat);
            read.addExtension(new ChatMarkersElements.DisplayedExtension(message.getStanzaId()));
            doctor.sendStanza(read);
            Message composing = muc.createMessage();
            composing.addExtension(new ChatStateExtension(ChatState.composing));
            muc.sendMessage(composing);
            muc.sendMessage(answer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a chat marker (received, displayed) that the member sent the doctor in the member's
     * room_markers_&lt;room id&gt;, one after the other.
     */
    private void keepMarker(Message message, Members.Member member, int roomId) {
        ExtensionElement marker = message.getExtension(ChatMarkersElements.NAMESPACE);
        if (marker != null) {
            synchronized (member.records) {
                ChatPaths.list(member, "room_markers_" + roomId).add(marker.getElementName());
            }
        }
    }

    /** Adds a user to the domain, or gives it a new password: prosody reads the file at each login. */
    private void addUser(String user, String password) throws IOException {
        Path accounts = dir.resolve("data").resolve("chat%2elocal").resolve("accounts");
        Files.createDirectories(accounts);
        Files.write(accounts.resolve(user + ".dat"),
                ("return {\n\t[\"password\"] = \"" + password + "\";\n};\n").getBytes(StandardCharsets.UTF_8));
    }

    private XMPPTCPConnection connect(String user, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN)
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(port)
                .setUsernameAndPassword(user, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build());
        connection.connect().login();
        return connection;
    }

    /** Stops the doctor and prosody, and removes its folder. */
    synchronized void stop() {
        if (doctor != null) {
            doctor.disconnect();
            doctor = null;
        }
        prosody.destroy();
        try {
            prosody.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
