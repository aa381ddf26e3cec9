/*
 * Parses XFDL text through a SAX parser with SaxHandler and checks what it gathers: the signer
 * names, a copy of the first data element, the form name, and the vu_number and nom_akt fields.
 */
package quick.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class SaxHandlerTest {

    @Test
    public void collectsAcceptedSignersAndCopiesFirstData() throws Exception {
        String xml = "<XFDL><data><formname>ВУ-23</formname>\n<vu_number></vu_number>\n"
                + "<nom_akt>7</nom_akt><x a=\"1\">b&lt;c</x></data><data><y/></data>"
                + "<signature sid=\"S1\"><signer>A</signer></signature>"
                + "<signature sid=\"S2SKIP\"><signer>B</signer></signature>"
                + "<signature sid=\"S3\" kind=\"x\"><signer>C</signer></signature></XFDL>";
        SaxHandler handler = new SaxHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        // Only S1 counts; S2SKIP and S3, the latter with an extra attribute, are left out of the
        // signers.
        assertEquals(Arrays.asList("A"), handler.getSigsarr());
        // Only the first data element is copied, with its attributes kept and its text re-escaped
        // (&lt;).
        assertEquals("<data><formname>ВУ-23</formname>\n<vu_number></vu_number>\n"
                + "<nom_akt>7</nom_akt><x a=\"1\">b&lt;c</x></data>", handler.getINST());
        assertEquals("ВУ-23", handler.getFormname());
        // An empty vu_number still counts as present, with the value "".
        assertTrue(handler.isISvunumber());
        assertEquals("", handler.getVunumber());
        assertTrue(handler.isISnomakt());
        assertEquals("7", handler.getNomakt());
    }

    @Test
    public void copyKeepsDefaultNamespaceAndAttributeMarkup() throws Exception {
        String data = "<data xmlns=\"urn:f\"><x a=\"1 &amp; &lt;2&gt; &quot;3&quot;\"></x></data>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SaxHandler handler = new SaxHandler();
        factory.newSAXParser().parse(new ByteArrayInputStream(("<XFDL>" + data + "</XFDL>").getBytes("UTF-8")), handler);
        // With a namespace-aware parser the default xmlns is kept, and &, < and " in attributes
        // are re-escaped, while > is written bare.
        assertEquals(data.replace("&gt;", ">"), handler.getINST());
    }
}
