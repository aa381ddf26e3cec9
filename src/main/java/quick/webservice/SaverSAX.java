/*
 * Reads a temporary XFDL form file from a fixed path and checks its first line to see whether the
 * body is base64-gzip encoded. It parses the XML with a SaxHandler, fetches a number from
 * SpringMain.ws.getNum for each document-number field that is empty, and writes those numbers back
 * into the file text. It then sends the form, gzipped and base64-encoded, to SpringMain.ws.saveDoc
 * and turns the reply into a user message. save drives the work, and the three private helpers do
 * the tag replacement, decoding and file reading.
 */
package quick.webservice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import quick.mypack.UserBean;

import sheff.rjd.utils.Base64;

public class SaverSAX {

/**
 * Shared by every call to save, each of which builds a fresh parser from it.
 */
private SAXParserFactory factory;

    public SaverSAX()
    {
        factory = SAXParserFactory.newInstance();
        // If the parser does not support a feature, the exception is swallowed and the factory
        // keeps its default behaviour.
        try{
            // the form file is untrusted input, so external entities are not resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        }catch(Exception e){}
    }   
/**
 * Returns the saved document id, a Russian error message, or "0" if any step throws.
 */
public String save(quick.mypack.SecurityManager secman,UserBean ub,String id,String unlock)
{
   try{
       String PATH="C:/aisa/form_temp.xfdl";
       BufferedReader in=new BufferedReader(new FileReader(PATH));
       String header=in.readLine();
       in.close();
       boolean needtodecode=false,needtomodifyinstance=false;
       String finalbytes="";
       // Any first line containing base64-gzip is treated as encoded, so the rest of the file goes
       // through DecodeAndGetInstanceStream before parsing.
       if(header.indexOf("base64-gzip")>-1)needtodecode=true;
       SAXParser saxParser=factory.newSAXParser();
                    SaxHandler handler=new SaxHandler();
       InputStream fin=null;
       if(!needtodecode)fin=new FileInputStream(PATH);
       else fin=DecodeAndGetInstanceStream(new FileInputStream(PATH));
       saxParser.parse(fin,handler);
       fin.close();
       String docdata=handler.getINST(),formnumber="";
       // Each field block below follows the same pattern. If the field is present and empty, it
       // gets a new number and the instance is marked for rewriting; otherwise formnumber takes
       // the existing value. Because the blocks run in order, formnumber ends up holding the value
       // from the last present field.
       if(handler.isISvunumber())
           if(handler.getVunumber().length()<1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),1).getGetNum().getDoctype();
               docdata=convertDD(docdata,"vu_number",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getVunumber();
       if(handler.isISvu10num())
           if(handler.getVu10num().length()<1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),2).getGetNum().getDoctype();
               docdata=convertDD(docdata,"vu10_num",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getVu10num();
       if(handler.isISvu26number())
           if(handler.getVu26num().length()<1&&handler.getSigsarr().size()==1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),1).getGetNum().getDoctype();
               docdata=convertDD(docdata,"sop_list",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getVu26num();
       // isRZD is set from the user's flag, "1" for Y in any case and "0" otherwise. It never
       // changes formnumber, and form ВУ-36М is excluded.
       if(handler.isISrzd()&&!handler.getFormname().equals("ВУ-36М"))
           if(handler.getSelfRZD().length()<1){
               String tmp="";
               if(ub.getPredRZD().equalsIgnoreCase("Y"))tmp="1";else tmp="0";
               docdata=convertDD(docdata,"isRZD",tmp);
               needtomodifyinstance=true;
           }
       if(handler.isISvu41number())
           if(handler.getVu41num().length()<1&&handler.sigsarr.size()==4){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),2).getGetNum().getDoctype();
               docdata=convertDD(docdata,"akt_rekl",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getVu41num();
       if(handler.isISnomakt())
           if(handler.getNomakt().length()<1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),2).getGetNum().getDoctype();
               docdata=convertDD(docdata,"nom_akt",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getNomakt();
       if(handler.isISvu36pnum())
           if(handler.getVu36pnum().length()<1&&handler.sigsarr.size()==1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),2).getGetNum().getDoctype();
               docdata=convertDD(docdata,"vu36p_num",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getVu36pnum();
       if(handler.isISsimple_number())
           if(handler.getSimple_number().length()<1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),2).getGetNum().getDoctype();
               docdata=convertDD(docdata,"simple_number",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getSimple_number();
       if(handler.isISvu36number())
           if(handler.getVu36num().length()<1&&handler.sigsarr.size()==1){
               formnumber=SpringMain.ws.getNum(ub.getPredid(),handler.getFormname(),1).getGetNum().getDoctype();
               docdata=convertDD(docdata,"uvedoml",formnumber);
               needtomodifyinstance=true;
           }else formnumber=handler.getVu36num();
       // num_uvedoml is never generated. It only overrides formnumber, after every other field has
       // been handled.
       if(handler.isISnum_uvedoml())formnumber=handler.getNum_uvedoml();
       // The raw file is edited line by line instead of being rebuilt from docdata. Layout outside
       // the edited tags is kept, apart from line endings.
       if(needtomodifyinstance)
       {
        InputStream is;
        if(needtodecode)is=this.DecodeAndGetInstanceStream(new FileInputStream(PATH));
        else is=new FileInputStream(PATH);
        BufferedReader in2=new BufferedReader(new InputStreamReader(is,"UTF-8"));
        String tmp;
        StringBuilder sbd=new StringBuilder();
        boolean beginwatching=false;
           while((tmp=in2.readLine())!=null){
              // Editing covers the lines from the one containing formname up to the one before
              // </data>. The flag is cleared before the check, so the </data> line itself is left
              // alone.
              if(tmp.indexOf("<formname>")>-1)beginwatching=true;
              if(tmp.indexOf("</data>")>-1)beginwatching=false;if(beginwatching)
           {
              // Every matching tag receives the same formnumber. convertDD needs the opening and
              // closing tag on the same line.
              if(handler.isISvunumber()&&tmp.indexOf("vu_number")>-1) tmp=convertDD(tmp,"vu_number",formnumber);
              if(handler.isISvu10num()&&tmp.indexOf("vu10_num")>-1) tmp=convertDD(tmp,"vu10_num",formnumber);
              if(handler.isISvu36pnum()&&tmp.indexOf("vu36p_num")>-1) tmp=convertDD(tmp,"vu36p_num",formnumber);
              if(handler.isISvu26number()&&tmp.indexOf("sop_list")>-1)tmp=convertDD(tmp,"sop_list",formnumber);
              if(handler.isISrzd()&&handler.getSelfRZD().length()<1&&!handler.getFormname().equals("ВУ-36М")&&tmp.indexOf("isRZD")>-1)tmp=convertDD(tmp,"isRZD",ub.getPredRZD().equalsIgnoreCase("Y")?"1":"0");
              if(handler.isISvu41number()&&tmp.indexOf("akt_rekl")>-1)tmp=convertDD(tmp,"akt_rekl",formnumber);
              if(handler.isISnomakt()&&tmp.indexOf("nom_akt")>-1)tmp=convertDD(tmp,"nom_akt",formnumber);
              if(handler.isISsimple_number()&&tmp.indexOf("simple_number")>-1)tmp=convertDD(tmp,"simple_number",formnumber);
              // The angle bracket keeps this from matching num_uvedoml lines, which are handled on
              // the next line.
              if(handler.isISvu36number()&&tmp.indexOf("<uvedoml>")>-1)tmp=convertDD(tmp,"uvedoml",formnumber);
              if(handler.isISnum_uvedoml()&&tmp.indexOf("num_uvedoml")>-1)tmp=convertDD(tmp,"num_uvedoml",formnumber);
           }
              // Every line is rejoined with "\n", so a trailing newline is always added.
              sbd.append(tmp+"\n");
           }
           in2.close();
           ByteArrayOutputStream buffer=new ByteArrayOutputStream();
           GZIPOutputStream gout=new GZIPOutputStream(buffer);
           BufferedWriter out=new BufferedWriter(new OutputStreamWriter(gout,"UTF-8"));
           out.write(sbd.toString());
           out.close();gout.close();buffer.close();
           // The output always uses the base64-gzip header, whether or not the input was encoded.
           finalbytes="application/vnd.xfdl;content-encoding=\"base64-gzip\"\n"+Base64.encodeBytes(buffer.toByteArray());
       }else{
           // An unchanged plain file is gzipped byte by byte and base64-encoded. An already
           // encoded file is passed through as text unchanged.
           if(!needtodecode)
           {
              InputStream ff=new FileInputStream(PATH);
              ByteArrayOutputStream buffer=new ByteArrayOutputStream();
              GZIPOutputStream gzout=new GZIPOutputStream(buffer);
              int c=ff.read();
              while(c!=-1)
              {
                  gzout.write(c);
                  c=ff.read();
              }
              gzout.close();buffer.close();ff.close();
              finalbytes="application/vnd.xfdl;content-encoding=\"base64-gzip\"\n"+Base64.encodeBytes(buffer.toByteArray());
           }else finalbytes=this.readFileAsString(PATH);
       }
       // The temp file is deleted before saveDoc runs, so a failed save leaves no copy at PATH.
       File f=new File(PATH);f.delete();
       String saveresp=SpringMain.ws.saveDoc(id,handler.getFormname(),formnumber,ub.getId(),
                       ub.getPredid(),ub.getWrkid(),finalbytes,docdata,secman,handler.getSigsarr(),unlock).getSaveResponse();
       String saveparam="Ошибка";
       // The default message is replaced only by a reply that parses as a long. The keyword checks
       // that follow run in order, so a later match overrides an earlier one.
       try{Long.parseLong(saveresp);saveparam=saveresp;}catch(Exception e){}
       if(saveresp.indexOf("no num")>-1)saveparam="Повторяющийся номер документа.";
       if(saveresp.indexOf("error when")>-1)saveparam="Ошибка базы данных.";
       if(saveresp.indexOf("sign")>-1)saveparam="Неверная подпись.";
       if(saveresp.indexOf("morethan")>-1)saveparam="Не разрешается больше одной подписи за раз.";
       if(saveresp.indexOf("doctypeflow")>-1)saveparam="Неверная последовательность подписей.";
       if(saveresp.indexOf("accessed")>-1)saveparam="Нет разрешения на редактирование документа.";
       return saveparam;
   }catch(Exception e){e.printStackTrace();return "0";}
}
/**
 * Keeps everything up to and including the first opening tag, then formnumber, then everything
 * from the first closing tag on. For example, "<nom_akt>5</nom_akt>" with 12: the opening tag at 0
 * plus length 9 keeps "<nom_akt>", giving "<nom_akt>12</nom_akt>".
 */
private String convertDD(String docdata,String tag,String formnumber)
{
    return docdata.substring(0,docdata.indexOf("<"+tag+">")+(tag.length()+2))+formnumber+
                    docdata.substring(docdata.indexOf("</"+tag+">"),docdata.length());
}
    //#####################RETURNS INSTANCE STREAM FROM THE BASE64 STREAM###########################
private static InputStream DecodeAndGetInstanceStream(InputStream s)throws Exception{
    // The 52 skipped bytes match the length of the header line that save writes, including its
    // newline. Only the bytes after it are treated as Base64 text.
    ByteArrayOutputStream bous=new ByteArrayOutputStream();
    int counter=0;int nextChar;
    while ((nextChar=s.read())!=-1) {
        if(counter>51)bous.write(nextChar); 
        counter++;
    }s.close();bous.flush();byte[] in=bous.toByteArray();
    in=Base64.decode(in,0,in.length,0);
    // Decompression happens lazily as the caller reads, and the caller is responsible for closing
    // the stream.
    return new GZIPInputStream(new ByteArrayInputStream(in));
}
    /**
     * Reads the whole file into one string using FileReader's default charset, so the encoded form
     * text is returned exactly as stored.
     */
    private static String readFileAsString(String filePath)throws Exception
  {
    StringBuffer fileData = new StringBuffer(1000);
    BufferedReader reader = new BufferedReader(new FileReader(filePath));char[] buf = new char[1024];
    int numRead=0;
    while((numRead=reader.read(buf)) != -1){
      String readData = String.valueOf(buf, 0, numRead);
      fileData.append(readData);buf = new char[1024];
    }reader.close();
    return fileData.toString();
  }
    
}
