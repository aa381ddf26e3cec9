package etd.quickapplet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleXmlParser {

    private static Log logger = LogFactory.getLog(SimpleXmlParser.class);

    /**
     * Returns an empty string when the tag is missing or badly formed; with no opening tag the
     * index arithmetic can still land on wrong text.
     */
    public static String getValue(final String xml, final String tagName) {
        try {
            int i = xml.indexOf("<" + tagName + ">") + tagName.length() + 2;
            String value = xml.substring(i, xml.indexOf("</" + tagName + ">"));
            logger.debug("Value :" + value);
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Puts a value into the first occurrence of the tag by plain string
     * search, without building an XML tree.
     *
     * @param document xml template
     * @param tag name of tag for setting value
     * @param data value for setting
     *
     * @return resulting xml document
     */
    public static String setValue(String document, String tag, String data) {
        String str = "";
        tag = tag.trim();
        // Handles only the exact "<tag>" form; opening tags with attributes are not matched.
        if (document.indexOf("<" + tag + ">") > -1) {
            logger.error("Put value <" + data + "> in tag <" + tag + ">");
            // Content up to the first close tag is replaced, so an existing value is overwritten.
            str = document.substring(0, document.indexOf("<" + tag + ">") + tag.length() + 2)
                    + data + document.substring(document.indexOf("</" + tag + ">"), document.length());
            
            return str;
        } else if (document.indexOf("<" + tag + "/>") > -1) {
            str = document.replaceFirst(Pattern.quote("<" + tag + "/>"),
                    Matcher.quoteReplacement("<" + tag + ">" + data + "</" + tag + ">"));
            return str;
        }
        logger.error("Tag <" + tag + "> dosn't exist in form");
        // A missing tag leaves the document unchanged.
        return document;
    }
}
