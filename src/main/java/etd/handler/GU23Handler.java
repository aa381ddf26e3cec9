/*
 * Puts the user's name, turned to text by String.valueOf, into the form's first uzer_name tag.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class GU23Handler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        return SimpleXmlParser.setValue(form, "uzer_name", String.valueOf(user.getName()));
    }

}
