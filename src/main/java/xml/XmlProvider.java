/*
 * Builds XML from any object and parses a T from a pull parser.
 */
package xml;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public interface XmlProvider<T> {
    XmlStringBuilder toXml(Object in);
    T fromXml(XmlPullParser parser);
}
