/*
 * Puts the user's work name into the first user_role tag of the form; other content stays
 * unchanged.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class TU160Handler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        return SimpleXmlParser.setValue(form, "user_role", user.getWorkName());
    }
}
