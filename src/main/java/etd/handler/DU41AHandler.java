/*
 * Fills the PREDKOD tag with the user's code and user_role with the work name; each setValue works
 * on the previous result, and a missing tag is skipped.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class DU41AHandler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        String str;
        str = SimpleXmlParser.setValue(form, "PREDKOD", String.valueOf(user.getPredKod()));
        str = SimpleXmlParser.setValue(str, "user_role", user.getWorkName());
        return str;
    }
}
