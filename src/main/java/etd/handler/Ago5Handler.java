/*
 * Writes the user's work name into the form's user_role element by plain string search, using its
 * own splice that also handles a self-closing element.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;

import quick.mypack.UserBean;

public class Ago5Handler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        return setdata(form, "user_role", user.getWorkName());
    }
    
    private String setdata(String document, String tag, String data) {
        tag = tag.trim();
        int tmpIndex = document.indexOf("<" + tag);
        int indexEnd = document.indexOf(">", tmpIndex) + 1;
        boolean isEnd = false;
        // A '/' inside the opening tag marks it as self-closing, e.g. <user_role/> with data X
        // becomes <user_role>X</user_role>.
        if (document.substring(tmpIndex, indexEnd).indexOf('/') != -1) {
            isEnd = true;
        }

        if (isEnd) {
            return document.substring(0, tmpIndex) + "<" + tag + ">" + data + "</" + tag + ">"
                    + document.substring(indexEnd, document.length());
        } else {
            // Otherwise the opening tag is kept and its old content, up to the first closing tag,
            // is replaced by the data.
            return document.substring(0, indexEnd)
                    + data
                    + document.substring(document.indexOf("</" + tag + ">"), document.length());
        }
    }
}
