/*
 * Puts the user's code into the PREDKOD tag, then the work name into user_role, each setValue call
 * taking the text the previous one returned.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class FPU26LPsHandler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        String str;
        str = SimpleXmlParser.setValue(form, "PREDKOD", String.valueOf(user.getPredKod()));
        str = SimpleXmlParser.setValue(str, "user_role", user.getWorkName());
        return str;
    }
}
