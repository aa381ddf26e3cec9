/*
 * Contract for handlers: take form text and a user, return the filled form text.
 */
package etd.quickapplet;

import quick.mypack.UserBean;

public interface OpenHandler {

    public String create(String form, UserBean user);
}
