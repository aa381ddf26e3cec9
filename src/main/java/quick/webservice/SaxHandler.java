/*
 * Reads a SAX event stream into single-value fields and a list of signer texts, and rebuilds the
 * subtree of the first "data" element as text in sbINST. startElement marks which field the next
 * text belongs to, and characters fills those fields and clears the marks. endElement closes
 * signature scopes, flushes pending marks with an empty chunk and ends the copy. The copy state
 * (FoundDataFirst, insideData, dataDepth, stop) and the pending namespace are shared by all three
 * callbacks and are never reset, so an instance copies at most one data element over its life.
 */
package quick.webservice;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects values from a SAX parse into plain fields, and copies the first "data" element with its
 * content back out as markup text. Each XML field uses a Temp flag set in startElement and cleared
 * by the first characters call or the next end tag, so only the first text chunk after the opening
 * tag is kept.
 */
public class SaxHandler extends DefaultHandler
{
  /**
   * Each pair of flags works the same way: the Temp flag means the next text chunk belongs to the
   * field, and the plain flag, read through a getter, records that a value was taken, even an
   * empty one.
   */
  private boolean ISrzd = false;
  private boolean ISrzdTemp = false;
  private boolean ISvu10num = false;
  private boolean ISvu10numTemp = false;
  /**
   * formname has no separate seen flag; this flag is the pending mark and is cleared once the text
   * is stored.
   */
  private boolean ISformname = false;
  /**
   * True between the start and end of a signature element that passed the attribute check in
   * startElement; signer text is kept only while it is set.
   */
  private boolean ISsignature = false;
  private boolean ISsigner = false;
  private boolean ISvunumber = false;
  private boolean ISvunumberTemp = false;
  private boolean ISvu26number = false;
  private boolean ISvu26numberTemp = false;
  private boolean ISvu41numberTemp = false;
  private boolean ISvu41number = false;
  private String vunumber  = "";
  private String vu26num = "";
  private String formname = "";
  private String vu10num = "";
  private String vu36pnum = "";
  private String selfRZD = "";
  private String vu41num = "";
  /**
   * Holds one trimmed signer text per qualifying signer, in document order; the getter hands out
   * this same list.
   */
  ArrayList<String> sigsarr = new ArrayList<String>();

  //Для входящих уведомлений
  private boolean ISvu36number = false;
  private boolean ISvu36numberTemp = false;

  private boolean ISkodpriemTemp = false;

  /**
   * Set at the start tag rather than on text, so it reads true even for an empty nom_akt, whose
   * value then becomes "".
   */
  private boolean ISnomakt = false;
  private boolean ISnomaktTemp = false;

  private boolean ISvu36pnum = false;
  private boolean ISvu36pnumTemp = false;

  private boolean ISsimple_number = false;
  private boolean ISsimple_numberTemp = false;

  private boolean ISnum_uvedoml = false;
  private boolean ISnum_uvedomlTemp = false;

  private String kodpriem = "";
  private String vu36num = "";
  private String nomakt = "";
  private String simple_number = "";
  private String num_uvedoml = "";

  //Для получения потока возврата
  StringBuffer sbINST = new StringBuffer();
  private boolean FoundDataFirst = false;
  private boolean insideData = false;
  private boolean stop = false;
  /**
   * Counts open data elements nested inside the copied one. For <data><data></data></data> the
   * inner start raises it to 1, the inner end tag fails the zero test and drops it to 0, and the
   * outer end tag passes the test and closes the copy.
   */
  private int dataDepth = 0;
  /**
   * Set by startPrefixMapping and cleared by the next copied start tag, which writes the
   * declaration; a mapping reported outside the copy stays pending until then. Each call
   * overwrites the prefix and URI, so only the last mapping before a tag is written.
   */
  private boolean namespaceBegin = false;
  private String currentNamespace;
  private String currentNamespaceUri;

  public boolean isISvunumber() {
    return ISvunumber;
  }

  public String getVunumber() {
    return vunumber;
  }

  public String getFormname() {
    return formname;
  }

  public ArrayList<String> getSigsarr() {
    return sigsarr;
  }

  public boolean isISrzd() {
    return ISrzd;
  }

  public boolean isISvu10num() {
    return ISvu10num;
  }

  public boolean isISvu36pnum() {
    return ISvu36pnum;
  }

  public String getSelfRZD() {
    return selfRZD;
  }

  public String getVu10num() {
    return vu10num;
  }

  public String getVu36pnum() {
    return vu36pnum;
  }

  public void startPrefixMapping(String prefix, String uri)
  {
    namespaceBegin = true;
    currentNamespace = prefix;
    currentNamespaceUri = uri;
  }

  public void endPrefixMapping(String prefix)
  {
  }

  public void ignorableWhitespace (char[] ch, int start, int length)
  {
    for (int i = start; i < start + length; i++)
    {
      sbINST.append(ch[i]);
    }
  }

  public void processingInstruction(String target, String data)
  {
    // Written as <?target data?> with one space between the two parts, even when data is empty.
    if(insideData)
      sbINST.append("<?" + target + " " + data + "?>");
  }

  public void skippedEntity(String name)
  {
    // The skipped entity is put back as a reference, so name "nbsp" becomes "&nbsp;".
    if(insideData)
      sbINST.append("&" + name + ";");
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes attributes) throws SAXException {
    // Names are compared with the qName ignoring case, so "VU_NUMBER" matches but a prefixed
    // "ns:vu_number" does not.
    if(qName.equalsIgnoreCase("formname")) {
      ISformname = true;
    }
    // Counts only a signature with exactly one attribute whose value does not end in "SKIP"; with
    // no attributes or with two, the signer texts inside it are ignored.
    if(qName.equalsIgnoreCase("signature") && attributes.getLength() == 1 && !attributes.getValue(0).endsWith("SKIP")) {
      ISsignature = true;
    }
    // Set for any signer; characters stores its text only if a qualifying signature is also open.
    if (qName.equalsIgnoreCase("signer")) {
      ISsigner = true;
    }
    if(qName.equalsIgnoreCase("vu_number")) {
      ISvunumberTemp = true;
    }
    if(qName.equalsIgnoreCase("vu10_num")) {
      ISvu10numTemp = true;
    }
    if(qName.equalsIgnoreCase("vu36p_num")) {
      ISvu36pnumTemp = true;
    }
    if(qName.equalsIgnoreCase("isRZD")) {
      ISrzdTemp = true;
    }
    if(qName.equalsIgnoreCase("sop_list")) {
      ISvu26numberTemp = true;
    }
    if(qName.equalsIgnoreCase("akt_rekl")) {
      ISvu41numberTemp = true;
    }
    if(qName.equalsIgnoreCase("uvedoml")) {
      ISvu36numberTemp = true;
    }
    if (qName.equalsIgnoreCase("kod_priem")) {
      ISkodpriemTemp = true;
    }
    if (qName.equalsIgnoreCase("nom_akt")) {
      ISnomakt = true;
      ISnomaktTemp = true;
    }
    if (qName.equalsIgnoreCase("simple_number")) {
      ISsimple_number = true;
      ISsimple_numberTemp = true;
    }
    if(qName.equalsIgnoreCase("num_uvedoml")) {
      ISnum_uvedomlTemp = true;
    }

    // if inside Data, append a tag back "<tagname>"
    if(insideData)
    {
      if(qName.equalsIgnoreCase("data"))
        dataDepth++;
      // Attribute values below are written with &, < and " escaped, & first so the entities made
      // by the later replaces are not escaped again: a<"b becomes a&lt;&quot;b.
      sbINST.append("<" + qName );
      // if namespace was defined here, append its declaration also
      if(namespaceBegin)
      {
        // An empty prefix gives the default declaration xmlns="uri"; prefix p gives xmlns:p="uri".
        sbINST.append(" xmlns" + (currentNamespace.length() > 0 ? ":" + currentNamespace : "") + "=\"" +
                     currentNamespaceUri + "\"");
        namespaceBegin = false;
      }

      // append other attributes
      for (int i = 0; i < attributes.getLength(); i++)
        sbINST.append(" " + attributes.getQName(i) + "=\"" +
                     attributes.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");

      sbINST.append(">");
    }

    // This block runs after the one above, whose insideData test is still false for the first data
    // tag, so that tag is written once, here; stop keeps any later data element out of the copy.
    if(qName.equalsIgnoreCase("data") && !FoundDataFirst && !stop)
    {
      FoundDataFirst = true;
      insideData = true;

      sbINST.append("<" + qName);

      // if namespace was defined here, append its declaration also
      if(namespaceBegin)
      {
        sbINST.append(" xmlns" + (currentNamespace.length() > 0 ? ":" + currentNamespace : "") + "=\"" +
                     currentNamespaceUri + "\"");
        namespaceBegin = false;
      }

      // append other attributes
      for (int i = 0; i < attributes.getLength(); i++)
        sbINST.append(" " + attributes.getQName(i) + "=\"" +
                     attributes.getValue(i).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");

      sbINST.append(">");
    }
  }

  /**
   * Every pending mark takes the same chunk, so a mark is filled by the first text event after its
   * start tag, which may be whitespace trimmed to "" or the text of a child element.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if(ISvunumberTemp) {
      vunumber = new String(ch, start, length).trim();
      ISvunumberTemp = false;
      ISvunumber = true;
    }

    if(ISformname) {
      formname = new String(ch, start, length).trim();
      ISformname = false;
    }

    if(ISrzdTemp) {
      selfRZD = new String(ch, start, length).trim();
      ISrzdTemp = false;
      ISrzd = true;
    }

    if(ISvu10numTemp) {
      vu10num = new String(ch, start, length).trim();
      ISvu10numTemp = false;
      ISvu10num = true;
    }

    if(ISvu36pnumTemp) {
      vu36pnum = new String(ch, start, length).trim();
      ISvu36pnumTemp = false;
      ISvu36pnum = true;
    }

    // Clearing ISsigner here keeps one entry per signer element even if the parser splits its text
    // into several chunks.
    if(ISsignature && ISsigner) {
      sigsarr.add(new String(ch, start, length).trim());
      ISsigner = false;
    }

    if(ISvu26numberTemp) {
      vu26num = new String(ch, start, length).trim();
      ISvu26numberTemp = false;
      ISvu26number = true;
    }

    if(ISvu41numberTemp) {
      vu41num = new String(ch, start, length).trim();
      ISvu41number = true;
      ISvu41numberTemp = false;
    }

    if(ISvu36numberTemp) {
      ISvu36numberTemp = false;
      ISvu36number = true;
      vu36num = new String(ch, start, length).trim();
    }

    if(ISkodpriemTemp) {
      ISkodpriemTemp = false;
      kodpriem = new String(ch, start, length).trim();
    }

    if(ISnomaktTemp) {
      ISnomaktTemp = false;
      nomakt = new String(ch, start, length).trim();
    }

    if(ISsimple_numberTemp) {
      ISsimple_numberTemp = false;
      ISsimple_number = true;
      simple_number = new String(ch, start, length).trim();
    }

    if(ISnum_uvedomlTemp) {
      ISnum_uvedomlTemp = false;
      ISnum_uvedoml = true;
      num_uvedoml = new String(ch, start, length).trim();
    }

    // Escapes &, < and > so the copied text stays well-formed markup. For example, "a<b" is
    // written as "a&lt;b".
    if(insideData)
    {
      for(int i = start; i < start + length; i++)
        if(ch[i] == '&')
          sbINST.append("&amp;");
        else if(ch[i] == '<')
          sbINST.append("&lt;");
        else if(ch[i] == '>')
          sbINST.append("&gt;");
        else
          sbINST.append(ch[i]);
    }
  }

  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    // The signature and signer marks are cleared before the empty characters call below, so
    // closing an empty signer adds no "" entry to sigsarr.
    if(qName.equalsIgnoreCase("signature")) {
      ISsignature = false;
    }

    if (qName.equalsIgnoreCase("signer")) {
      ISsigner = false;
    }

    // An element with no text still ends its field: a Temp flag left set takes an empty value.
    characters(new char[0], 0, 0);

    // Closes the copy on the end tag of the first "data" element, not of one nested in it. Because
    // insideData is cleared first, the check below does not write that end tag a second time.
    if(qName.equalsIgnoreCase("data") && FoundDataFirst && !stop && dataDepth-- == 0)
    {
      sbINST.append("</" + qName + ">");
      insideData = false;
      stop = true;
    }

    // Inside the copy every other end tag is written back, including those of nested data
    // elements.
    if(insideData)
      sbINST.append("</" + qName + ">");
  }

  public boolean isISvu26number() {
    return ISvu26number;
  }

  public boolean isISvu41number() {
    return ISvu41number;
  }

  public String getVu26num() {
    return vu26num;
  }

  public String getVu41num() {
    return vu41num;
  }

  /**
   * Returns "" when no data element was seen, and only the part written so far if called before
   * the first data element ends.
   */
  public String getINST()
  {
    return sbINST.toString();
  }

  /**
   * Reads the same flag as isISvu26number.
   */
  public boolean isvu26number() {
    return ISvu26number;
  }

  public void setvu26number(boolean svu26number) {
    ISvu26number = svu26number;
  }

  public boolean isISvu36number() {
    return ISvu36number;
  }

  public boolean isISnum_uvedoml() {
    return ISnum_uvedoml;
  }

  public void setISvu36number(boolean svu36number) {
    ISvu36number = svu36number;
  }

  /**
   * Setting it true makes the next characters call store its text as num_uvedoml.
   */
  public void setISnum_uvedomlTemp(boolean iSnum_uvedomlTemp) {
    ISnum_uvedomlTemp = iSnum_uvedomlTemp;
  }

  public String getKodpriem() {
    return kodpriem;
  }

  public void setKodpriem(String kodpriem) {
    this.kodpriem = kodpriem;
  }

  public String getVu36num() {
    return vu36num;
  }

  public String getNum_uvedoml() {
    return num_uvedoml;
  }

  public void setVu36num(String vu36num) {
    this.vu36num = vu36num;
  }

  public boolean isISnomakt() {
    return ISnomakt;
  }

  public void setISnomakt(boolean snomakt) {
    ISnomakt = snomakt;
  }

  public String getNomakt() {
    return nomakt;
  }

  public void setNomakt(String nomakt) {
    this.nomakt = nomakt;
  }

  public boolean isISsimple_number() {
    return ISsimple_number;
  }

  public void setISsimple_number(boolean ssimple_number) {
    ISsimple_number = ssimple_number;
  }

  public String getSimple_number() {
    return simple_number;
  }

  public void setSimple_number(String simple_number) {
    this.simple_number = simple_number;
  }
}
