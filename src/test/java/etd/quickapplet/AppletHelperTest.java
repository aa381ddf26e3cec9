/*
 * Checks AppletHelper's archive coding in both directions, for a String and for bytes, then the
 * gzip header handling of checkError, and that loading or saving a file in a missing folder throws
 * IOException.
 */
package etd.quickapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class AppletHelperTest {

    @Test
    public void archiveRoundTripKeepsTheForm() throws Exception {
        String form = "<data><formname>ДУ-41</formname></data>\n";
        String archived = AppletHelper.encodeToArchive(form);
        assertEquals(true, AppletHelper.izGZip(archived));
        assertEquals(form, AppletHelper.decodeFromArchive(archived));
        byte[] bytes = form.getBytes("UTF-8");
        assertArrayEquals(bytes, AppletHelper.decodeFromArchive(AppletHelper.encodeToArchive(bytes)));
    }

    @Test
    public void checkErrorLeavesOneHeader() throws Exception {
        String body = AppletHelper.encodeGZip("<data/>");
        String oneHeader = AppletHelper.addGZipHeader(body);
        // checkError yields exactly one header whether the text has none, one or two.
        assertEquals(oneHeader, AppletHelper.checkError(body));
        assertEquals(oneHeader, AppletHelper.checkError(oneHeader));
        assertEquals(oneHeader, AppletHelper.checkError(AppletHelper.addGZipHeader(oneHeader)));
    }

    @Test
    public void loadAndSaveReportAMissingFolder() {
        assertThrows(IOException.class, () -> AppletHelper.loadFile("no-such-folder/form.xfdl"));
        assertThrows(IOException.class, () -> AppletHelper.saveFile(new byte[1], "no-such-folder/form.xfdl"));
    }
}
