package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

/**
 * Fills user_role with the user's work name.
 */
public class TU133Handler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        String str;
        str = SimpleXmlParser.setValue(form, "user_role", user.getWorkName());
        return str;
    }
}
