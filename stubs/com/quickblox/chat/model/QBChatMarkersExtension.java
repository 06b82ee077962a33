// Stand-in for QuickBlox's chat-markers extension (com.quickblox.chat.model.QBChatMarkersExtension): a XEP-0333 marker on a Smack message.
package com.quickblox.chat.model;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

/**
 * A chat marker: the element name is the marker and its id attribute names the message it refers
 * to. A provider for every marker is registered with Smack when the class loads, so incoming
 * markers are parsed into this class.
 */
public class QBChatMarkersExtension implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:chat-markers:0";

    /** The markers of XEP-0333. */
    public enum ChatMarker {
        markable, received, displayed, acknowledged
    }

    static {
        Provider provider = new Provider();
        for (ChatMarker marker : ChatMarker.values()) {
            ProviderManager.addExtensionProvider(marker.name(), NAMESPACE, provider);
        }
    }

    private final ChatMarker marker;
    private final String id;

    public QBChatMarkersExtension(ChatMarker marker, String id) {
        this.marker = marker;
        this.id = id;
    }

    public ChatMarker getMarker() {
        return marker;
    }

    /** The id of the message this marker refers to; null for markable. */
    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        return marker.name();
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }

    /** Reads a marker element; its name gives the marker. */
    static class Provider extends ExtensionElementProvider<QBChatMarkersExtension> {
        @Override
        public QBChatMarkersExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChatMarker marker = ChatMarker.valueOf(parser.getName());
            String id = parser.getAttributeValue("", "id");
            // Skips to the end of the (normally empty) element.
            while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                parser.next();
            }
            return new QBChatMarkersExtension(marker, id);
        }
    }
}
