/*
 * Sets user_role to the user's work name, then persid to the user's id as text; the second
 * setValue runs on the output of the first.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class VU56Handler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        String str;
        str = SimpleXmlParser.setValue(form, "user_role", user.getWorkName());
        str = SimpleXmlParser.setValue(str, "persid", String.valueOf(user.getId()));
        return str;
    }
}
