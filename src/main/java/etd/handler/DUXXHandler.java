/*
 * Writes the user's getPredid, getId and getWorkName values into the IDPRED, USERID and user_role
 * tags, chaining setValue so each edit builds on the last; absent tags stay untouched.
 */
package etd.handler;

import etd.quickapplet.AbstractOpenHandler;
import etd.quickapplet.SimpleXmlParser;

import quick.mypack.UserBean;

public class DUXXHandler extends AbstractOpenHandler {

    @Override
    public String create(final String form, final UserBean user) {
        String str;
        str = SimpleXmlParser.setValue(form, "IDPRED", String.valueOf(user.getPredid()));
        str = SimpleXmlParser.setValue(str, "USERID", String.valueOf(user.getId()));
        str = SimpleXmlParser.setValue(str, "user_role", user.getWorkName());
        return str;
    }
}
