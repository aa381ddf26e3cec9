/*
 * Checks that handleForm picks a field filler by form type and writes the user's values into the
 * form XML, and that it returns the form untouched when the type has no filler or the target tag
 * is absent.
 */
package etd.quickapplet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quick.mypack.UserBean;

public class OpenHandlerFactoryTest {

    private static UserBean user(String workName) {
        UserBean user = new UserBean();
        user.setWorkName(workName);
        // The code that a ДУ-41 form receives in PREDKOD.
        user.setPredKod(105);
        return user;
    }

    @Test
    public void fillsUserFieldsByFormType() {
        // ДУ-41 fills both PREDKOD and user_role and replaces their old content; ТУ-28 replaces
        // the text of user_role, and АГО-5 (Связь) fills a self-closing tag written with a space.
        assertEquals("<d><PREDKOD>105</PREDKOD><user_role>Мастер</user_role></d>",
                OpenHandlerFactory.handleForm("ДУ-41", "<d><PREDKOD/><user_role>x</user_role></d>", user("Мастер")));
        assertEquals("<d><user_role>Мастер</user_role></d>",
                OpenHandlerFactory.handleForm("ТУ-28", "<d><user_role>old</user_role></d>", user("Мастер")));
        assertEquals("<d><user_role>Мастер</user_role></d>",
                OpenHandlerFactory.handleForm("АГО-5 (Связь)", "<d><user_role /></d>", user("Мастер")));
        // Surrounding spaces and the _1 suffix still lead to a filler that writes user_role.
        assertEquals("<d><user_role>Мастер</user_role></d>",
                OpenHandlerFactory.handleForm(" ТУ-133_1 ", "<d><user_role/></d>", user("Мастер")));
    }

    @Test
    public void unknownTypeOrMissingTagLeavesFormUnchanged() {
        String form = "<d><role/></d>";
        assertEquals(form, OpenHandlerFactory.handleForm("ВУ-23", form, user("Мастер")));
        assertEquals(form, OpenHandlerFactory.handleForm("ТУ-160", form, user("Мастер")));
        assertEquals(form, OpenHandlerFactory.handleForm("ТУ-28", form, user("Мастер")));
    }

    @Test
    public void valueIsPutInLiterally() {
        // $1 and the backslash appear exactly as written, so the value is not treated as a regex
        // replacement pattern.
        assertEquals("<d><user_role>a$1 C:\\x</user_role></d>",
                OpenHandlerFactory.handleForm("ТУ-160", "<d><user_role/></d>", user("a$1 C:\\x")));
    }
}
