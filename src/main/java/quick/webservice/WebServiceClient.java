package quick.webservice;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.GetDocQuickDocument;
import ru.aisa.edt.GetNumDocument;
import ru.aisa.edt.SaveRequestDocument;
import ru.aisa.edt.SaveResponseDocument;
import ru.aisa.edt.Signature;
import ru.aisa.edt.UserRequestDocument;
import ru.aisa.edt.UserResponseDocument;

/**
 * Класс клиента веб-сервисов. Формирует запрос к определенной процедуре, которая указана
 * в экшн, и получает ответ от сервиса.
 */
public class WebServiceClient {
  private static Log logger = LogFactory.getLog(WebServiceClient.class);
  /**
   * One template per client. Marshaller, unmarshaller and message factory must be set through the
   * setters before any call, because every request goes through marshalSendAndReceive.
   */
  private final WebServiceTemplate webServiceTemplate = new WebServiceTemplate();

  /**
   * Установить uri Web Service.
   * @param defaultUri - uri
   */
  public void setDefaultUri(String defaultUri) {
    webServiceTemplate.setDefaultUri(defaultUri);
  }

  /**
   * Установить маршалер.
   * @param marshaller - маршалер
   */
  public void setMarshaller(Marshaller marshaller) {
    webServiceTemplate.setMarshaller(marshaller);
  }

  /**
   * Установить Унмаршалер.
   * @param marshaller - унмаршалер
   */
  public void setUnmarshaller(Unmarshaller marshaller) {
    webServiceTemplate.setUnmarshaller(marshaller);
  }

  /**
   * Установить фабрика сообщений.
   * @param messageFactory - фабрика сообщений
   */
  public void setMessageFactory(WebServiceMessageFactory messageFactory) {
    webServiceTemplate.setMessageFactory(messageFactory);
  }

  /**
   * getDoc - получение документа в виде xml из базы.
   * @param id - id приема
   * @param secman - security manager
   * @param wrkid - Id рабочего стола
   * @param predid - Id преда
   * @param dorid - Id дорожного сегмента
   * @throws XmlException
   * @return - xml представление документа из базы
   */
  public GetDocQuickDocument getDoc(long id, quick.mypack.SecurityManager secman,
                                    int wrkid, int predid, int dorid) throws XmlException {
    GetDocQuickDocument gd = GetDocQuickDocument.Factory.newInstance();
    gd.addNewGetDocQuick().addNewSecurity().setLogonstatus("not important");
    // The security block carries a fresh signature from the security manager and the current time
    // in milliseconds.
    gd.getGetDocQuick().getSecurity().setSign(secman.getNewSignature());
    gd.getGetDocQuick().getSecurity().setTimestamp(new Date().getTime());
    gd.getGetDocQuick().getSecurity().setUsername(secman.getCertUser());
    gd.getGetDocQuick().getSecurity().setCertid(secman.getCertSerial());
    gd.getGetDocQuick().setId(id);
    gd.getGetDocQuick().setWrkid(wrkid);
    // With predid greater than 0, the request carries both predid and dorid and is marked as not a
    // system workplace. Otherwise dorid is sent only when it is positive, and syswrk stays true.
    boolean sysWrk = true;
    if(predid > 0) {
      gd.getGetDocQuick().setPredid(predid);
      gd.getGetDocQuick().setDorid(dorid);
      sysWrk = false;
    } else if (dorid > 0){
      gd.getGetDocQuick().setDorid(dorid);
    }
    gd.getGetDocQuick().setSyswrk(sysWrk);
    gd.getGetDocQuick().setResp("");
    gd.getGetDocQuick().setStatus("success");
    // The reply object is turned into text and parsed again as a GetDocQuickDocument. A reply of
    // another type fails here with XmlException.
    return GetDocQuickDocument.Factory.parse(webServiceTemplate.marshalSendAndReceive(gd,
      new SoapActionCallback("http://www.aisa.ru/edt/getDocQuickRequest")).toString());
  }

  /**
   * saveDoc - сохранение документа в базу.
   * @param id - id приема
   * @param name - имя документа
   * @param num - номер документа
   * @param last - id подписывающего
   * @param predid - id преда
   * @param wrkid - id рабочего стола
   * @param xmldata - xml форма документа
   * @param xdata - dataset XData (сами данные в формате XDATA)
   * @param secman - security manager
   * @param sigsarr - подписи к форме
   * @param unlock - признак разблокировки
   * @throws Exception
   * @return - xml ответа
   */
  public SaveResponseDocument saveDoc(String id, String name, String num,
                                      int last, int predid, int wrkid,
                                      String xmldata, String xdata,
                                      quick.mypack.SecurityManager secman,
                                      ArrayList<String> sigsarr, String unlock
                                      ) throws Exception {
    SaveRequestDocument srd = SaveRequestDocument.Factory.newInstance();
    srd.addNewSaveRequest().addNewSecurity().setLogonstatus("not important");
    srd.getSaveRequest().getSecurity().setSign(secman.getNewSignature());
    srd.getSaveRequest().getSecurity().setTimestamp(new Date().getTime());
    srd.getSaveRequest().getSecurity().setUsername(secman.getCertUser());
    srd.getSaveRequest().getSecurity().setCertid(secman.getCertSerial());
    // id and unlock must be decimal numbers; otherwise NumberFormatException is thrown before
    // anything is sent.
    srd.getSaveRequest().setId(Long.valueOf(id));
    srd.getSaveRequest().setUnlock(Integer.valueOf(unlock));
    srd.getSaveRequest().setName(name);
    srd.getSaveRequest().setNumber(num);
    srd.getSaveRequest().setCrdatetime(" ");
    srd.getSaveRequest().setXmldata(xmldata);
    srd.getSaveRequest().setBldoc(new byte[0]);
    srd.getSaveRequest().setXdata(xdata);
    // Each call to addNewSignatures adds one slot, and that slot is then filled at index i, so the
    // order of sigsarr is kept. An empty list sends no signatures.
    for (int i = 0; i < sigsarr.size(); i++) {
      srd.getSaveRequest().addNewSignatures();
      srd.getSaveRequest().setSignaturesArray(i, sigsarr.get(i));
    }
    srd.getSaveRequest().setLastsignpersid(last);
    srd.getSaveRequest().setPredid(predid);
    srd.getSaveRequest().setWrkid(wrkid);
    return SaveResponseDocument.Factory.parse(webServiceTemplate.marshalSendAndReceive(srd,
       new SoapActionCallback("http://www.aisa.ru/edt/saveRequest")).toString());
  }

  /**
   * getNum - получение номера документа в базе.
   * @param predid - id преда
   * @param doctype - тип документа, по которому запрашиваем номер
   * @param period - период
   * @throws XmlException
   * @return - xml представление ответа
   */
  public GetNumDocument getNum(int predid, String doctype, int period) throws XmlException {
    // Unlike the other requests, this one carries no security block.
    GetNumDocument td = GetNumDocument.Factory.newInstance();
    td.addNewGetNum().setPredid(predid);
    td.getGetNum().setDoctype(doctype);
    td.getGetNum().setPeriod(period);
    return GetNumDocument.Factory.parse(webServiceTemplate.marshalSendAndReceive(td,
       new SoapActionCallback("http://www.aisa.ru/edt/getNumRequest")).toString());
  }

  public UserResponseDocument.UserResponse getUserInformation(String userName, byte[] signature,
                                                              String certificateId) {

    try {
      UserRequestDocument requestDocument = UserRequestDocument.Factory.newInstance();
      UserRequestDocument.UserRequest request = requestDocument.addNewUserRequest();
      Signature sign = request.addNewSecurity();
      sign.setCertid(certificateId);
      sign.setLogonstatus("");
      sign.setSign(signature);
      sign.setUsername(userName);
      sign.setTimestamp(new Date().getTime());

      SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/userInformation");
      Object wsObj = webServiceTemplate.marshalSendAndReceive(requestDocument,sa);
      UserResponseDocument responseDocument = UserResponseDocument.Factory.parse(wsObj.toString());
      return responseDocument.getUserResponse(); 
    } catch (Exception e) {
      StringWriter outError = new StringWriter();
      PrintWriter errorWriter = new PrintWriter(outError);
      e.printStackTrace(errorWriter);
      logger.error(outError.toString());      
    }
    return null;
  }

  public UserResponseDocument.UserResponse getNews(String userName, byte[] signature,
                                                              String certificateId, int IsNews) {

    try {
      UserRequestDocument requestDocument = UserRequestDocument.Factory.newInstance();
      UserRequestDocument.UserRequest request = requestDocument.addNewUserRequest();
      Signature sign = request.addNewSecurity();
      sign.setCertid(certificateId);
      sign.setLogonstatus("");
      sign.setSign(signature);
      sign.setUsername(userName);
      sign.setTimestamp(new Date().getTime());
      // Differs from getUserInformation only in the IsNews field and the SOAP action.
      request.setIsNews(IsNews);
      SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/news");
      Object wsObj = webServiceTemplate.marshalSendAndReceive(requestDocument,sa);
      UserResponseDocument responseDocument = UserResponseDocument.Factory.parse(wsObj.toString());
      return responseDocument.getUserResponse();
    } catch (Exception e) {
      StringWriter outError = new StringWriter();
      PrintWriter errorWriter = new PrintWriter(outError);
      e.printStackTrace(errorWriter);
      logger.error(outError.toString());
    }
    return null;
  }
}
