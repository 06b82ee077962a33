// Stand-in for QuickBlox's message properties extension (com.quickblox.chat.model.QBChatMessageExtension): the <extraParams/> element of a Smack message.
package com.quickblox.chat.model;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom properties of a chat message (the dialog id and the like), one child element per
 * property: {@code <extraParams xmlns="jabber:client"><dialog_id>…</dialog_id></extraParams>}.
 * Its provider is registered with Smack when the class loads.
 */
public class QBChatMessageExtension implements ExtensionElement {

    public static final String ELEMENT = "extraParams";
    public static final String NAMESPACE = "jabber:client";

    static {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    private final Map<String, String> properties = new LinkedHashMap<>();

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNamespace);
        xml.rightAngleBracket();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            xml.optElement(property.getKey(), property.getValue());
        }
        xml.closeElement(ELEMENT);
        return xml;
    }

    /** Reads each child element as a property named by its tag. */
    static class Provider extends ExtensionElementProvider<QBChatMessageExtension> {
        @Override
        public QBChatMessageExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            QBChatMessageExtension extension = new QBChatMessageExtension();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    extension.setProperty(name, parser.nextText());
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return extension;
                }
            }
        }
    }
}
