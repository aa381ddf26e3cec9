/*
 * Puts the user's name, as text, into the form's first fio_face_2 tag, leaving the form unchanged
 * if that tag is absent.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class SFHandler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        return SimpleXmlParser.setValue(form, "fio_face_2", String.valueOf(user.getName()));
    }

}
