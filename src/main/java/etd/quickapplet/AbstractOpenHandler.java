/*
 * Abstract base for form handlers; create stays abstract for subclasses to implement.
 */
package etd.quickapplet;

import quick.mypack.UserBean;

public abstract class AbstractOpenHandler implements OpenHandler {

    @Override
    abstract public String create(String form, UserBean user);
}
