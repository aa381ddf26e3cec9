/*
 * Fills the user_role element with the user's work name through a private splice, printing
 * numbered progress markers to standard output along the way.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;

import quick.mypack.UserBean;

public class Tu28Handler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        return setdata(form, "user_role", user.getWorkName());
    }

    private String setdata(String document, String tag, String data) {
        tag = tag.trim();
        System.out.println("1");
        // With no '<' + tag in the form this is -1 and the substring below throws; handleForm then
        // logs the error and returns the form unchanged.
        int tmpIndex = document.indexOf("<" + tag);
        int indexEnd = document.indexOf(">", tmpIndex) + 1;
        System.out.println("2");
        boolean isEnd = false;
        System.out.println("3");
        if (document.substring(tmpIndex, indexEnd).indexOf('/') != -1) {
            isEnd = true;
        }

        if (isEnd) {
            System.out.println("4");
            // Self-closing case: the whole opening tag is swapped for a full element, so
            // <user_role/> with data X becomes <user_role>X</user_role>.
            return document.substring(0, tmpIndex) + "<" + tag + ">" + data + "</" + tag + ">"
                    + document.substring(indexEnd, document.length());
        } else {
            System.out.println("5");
            // A normal opening tag keeps its text and everything up to the first closing tag is
            // replaced by the data.
            return document.substring(0, indexEnd)
                    + data
                    + document.substring(document.indexOf("</" + tag + ">"), document.length());
        }
    }
}
