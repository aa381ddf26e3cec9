/*
 * Applet that signs a user in with a key, lets them choose a working position, and opens and saves
 * a document through a shared web-service client, with its public methods expected to be called in
 * that order. init checks the installed version and, only when it matches, creates the UserBean
 * and points the client at the applet's code base. login stores the signature and user name, and
 * getDepos loads the user's positions into userData and either lists them or picks the only one.
 * setDepos picks a position by its text, and getDoc and saveDoc then use the chosen ids and docid.
 * Most results come back as a JSONObject holding either data or an "error" text.
 */
package quick.mypack;

import etd.quickapplet.AppletHelper;
import etd.quickapplet.OpenHandlerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.swing.JApplet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONException;
import org.json.JSONObject;

import quick.webservice.SaverSAX;
import quick.webservice.SpringMain;

import ru.aisa.edt.GetDocQuickDocument;
import ru.aisa.edt.UserResponseDocument;

/**
 * Applet for logging in with a key, choosing a working position and opening
 * and saving documents through the web service.
 */
public class quickzzz extends JApplet {

	/**
	 * Replaced in init by the version parameter and compared with the first line of the local
	 * version file.
	 */
	private static String version= "1.0.0";

	private static final long serialVersionUID = 1L;
	private boolean logged;
	private boolean updated;
	/**
	 * Content of the last document opened by getDoc, after any form handling; empty until then.
	 */
	private String xmldata = "";
	private String docToCreate;


	private String signature;
	private String docid;
	private String alias;
	private byte[] signatutrebytes;
	/**
	 * -1 means no row is selected; the value is only stored and returned here.
	 */
	private int selectedrow = -1;
	private int cookieexists;

	/**
	 * Created only in init when the version check passes; the login, position and document methods
	 * read and write it.
	 */
	private UserBean ub;
	private SecurityManager secman;
	private String updateurl;

	/**
	 * Last user response from the web service, set by getDepos, DeleteNews and doaftersave;
	 * setDepos searches its work positions.
	 */
	private UserResponseDocument.UserResponse userData;
	/**
	 * News flag and text are refreshed by doaftersave and returned by HasNews and GetNews; IsNews
	 * is also passed to getNews in DeleteNews.
	 */
	int IsNews = 0;
	String News= "";
	/**
	 * Taken from the last opened document's response in getDoc, and reset to 0 in init.
	 */
	int isHV;

	private static Log logger = LogFactory.getLog(quickzzz.class);

	public int getCookieexists() {
		return cookieexists;
	}

	public void setCookieexists(int cookieexists) {
		this.cookieexists = cookieexists;
	}

	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}

	public String getXmldata() {
		return xmldata;
	}

	public int getSelectedrow() {
		return selectedrow;
	}

	public void setSelectedrow(int selectedrow) {
		this.selectedrow = selectedrow;
	}

	public String getDocToCreate() {
		return docToCreate;
	}

	public void setDocToCreate(String docToCreate) {
		this.docToCreate = docToCreate;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public quickzzz getApplet() {
		return this;
	}

	public String GetNews() throws XmlException {
		return News;
	}

	public int HasNews(){
		return IsNews;
	}

	@Override
	public void init() {
		System.out.println("the name of the applet is loaded = \"quickzzz\"");

		// Both values come from applet parameters; version replaces the static default.
		version = getParameter("version");
		updateurl = getParameter("updateurl");
		isHV = 0;
		// Defaults to updated, so a missing or unreadable version file, whose exception is only
		// printed below, leaves updated true and the UserBean and client are still created.
		setUpdated(true);
		try {
			// The locally installed version must match the version passed to the applet
			BufferedReader ver = new BufferedReader(new FileReader(
					"C:\\aisa\\etdver.txt"));
				// This is an exact, case-sensitive match on the first line: for example, version
				// "1.0.0" against a file line "1.0.0 " counts as outdated.
				if (ver.readLine().equals(version)) {
					setUpdated(true);
				} else {
					setUpdated(false);
				}
				ver.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		docid = getParameter("id");
		setLogged(false);

		// ub and the web-service client are set up only when the versions match; otherwise Updated
		// reports the version and URL for the upgrade.
		if (isUpdated()) {
			ub = new UserBean();
			// The service address is the applet's code base followed by ws/services; for example,
			// a code base ending in /app/ gives /app/ws/services.
			SpringMain.init(getApplet().getCodeBase().toString() + "ws/services");

		} 


	}


	/**
	 * Requests the news for the user and stores the returned user data
	 * 
	 * @throws JSONException 
	 */
	public void DeleteNews() throws JSONException {
		// Sends the user name, signature bytes, certificate serial and current news flag, and
		// replaces userData with the response.
		userData = SpringMain.ws.getNews(ub
				.getName(), getSignatutrebytes(), ub.getCertid(),IsNews);
	}

	/**
	 * Method for get version information for the applet to start the upgrade
	 */
	public JSONObject Updated() {
		// The result always holds "updated"; version and url are added only when the installed
		// version differed.
		JSONObject json = new JSONObject();
		try {
			json.put("updated", isUpdated());
			if (!isUpdated()) {
				json.put("version", version);
				json.put("url", updateurl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The method calls the login key reader
	 * 
	 * @param password
	 *            - password
	 */
	public JSONObject login(String password) {
		System.out.println("JSONObject login");
		// A new SecurityManager is created on each call, replacing the one that getDoc and
		// SaverSAX later receive.
		secman = new SecurityManager(password);
		// The signature string is stored before the error check, so it is set even when reading
		// the key fails.
		setSignature(secman.bytesToString(secman.getNewSignature()));
		if (secman.isError()) {
			// On failure a one-byte placeholder signature and a fixed name are stored, and logged
			// is set to false.
			setSignatutrebytes(new byte[1]);
			ub.setName("F I O");
			setLogged(false);
		} else {
			setSignatutrebytes(secman.getSignature());
			ub.setName(secman.getCertUser());
			ub.setCertid(secman.getCertSerial());
			setLogged(true);
		}

		JSONObject val = new JSONObject();
		try {
			// The result is either {"value": true} or {"value": false}.
			val.put("value", isLogged());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return val;
	}

	/**
	 * Loads the user information. If the user has several working positions,
	 * returns them as a list; if there is only one, it is selected at once.
	 */
	public JSONObject getDepos() throws XmlException {
		System.out.println("JSONObject getDepos");
		logger.debug("Start getWorkPositionLogged method");
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				// Only a session marked logged queries the service; the server can still reject
				// it, which clears logged below.
				UserResponseDocument.UserResponse response = SpringMain.ws.getUserInformation(ub
						.getName(), getSignatutrebytes(), ub.getCertid());
				userData = response;
				if (response.getSecurity().getLogonstatus().equalsIgnoreCase("false")) {
					setLogged(false);
					json
					.put(
							"error",
					"Пользователь не авторизован");
				} else {
					UserResponseDocument.UserResponse.Person prs = response.getPerson();
					ub.setName(prs.getName());
					ub.setDepname(prs.getDepartmentName());
					ub.setId(prs.getId());
					ub.setCertid(response.getSecurity().getCertid());
					UserResponseDocument.UserResponse.Person.WorkInfo[] array = prs
					.getWorkInfoArray();
					// Several positions are returned as text entries under "values"; setDepos
					// later matches a chosen entry by the same text.
					if (array.length > 1) {
						for (UserResponseDocument.UserResponse.Person.WorkInfo wInfo : array) {
							// The label prefix prefers predName, then dorName, else nothing. For
							// example, predName "A", workName "B" and forms "C" give "A, BC", and
							// with both names empty the label is just "BC".
							String firstPart = "";
							if (wInfo.getPredName() != null && wInfo.getPredName().length() > 0) {
								firstPart = wInfo.getPredName() + ", ";
							} else if (wInfo.getDorName() != null && wInfo.getDorName().length() > 0) {
								firstPart = wInfo.getDorName() + ", ";
							}

							json.append("values",firstPart+ wInfo.getWorkName() + wInfo.getAvailableForms()
							);
						}
					} else {
						// No position gives an error; exactly one is copied into ub at once, so
						// setDepos is not needed.
						if (array.length == 0) {
							json
							.put(
									"error",
							"Пользователь не зарегистрирован ни на одном предприятии.");
						} else {
							ub.setPredid(array[0].getPredId());
							ub.setWrkid(array[0].getWorkId());
							ub.setPredRZD(array[0].getPredRZD());
							ub.setPredName(array[0].getPredName());
							ub.setDorid(array[0].getDorId());
							ub.setDorName(array[0].getDorName());
							ub.setPredKod(array[0].getPredCode());
							ub.setWorkName(array[0].getWorkName());
							json.put("name", ub.getName());
							json.put("rolename", array[0].getWorkName());
							json.put("predname", ub.getPredName());
							json.put("dorname", ub.getDorName());
						}
					}
				}

			} else {
				logger.debug("Not logged");
				json
				.put(
						"error",
				"Пользователь не авторизован");
			}
		} catch (Exception e) {
			// Any failure is only logged, and the JSON built so far is returned, possibly empty.
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());
		}
		return json;
	}

	/**
	 * Selects the working position whose description matches the given text
	 * and returns the user, role and enterprise names.
	 */
	public JSONObject setDepos(String selected) throws XmlException {

		System.out.println(" JSONObject setDepos");

		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {
				// Relies on userData from an earlier getDepos, DeleteNews or doaftersave call.
				UserResponseDocument.UserResponse.Person.WorkInfo[] array = userData
				.getPerson().getWorkInfoArray();

				for (UserResponseDocument.UserResponse.Person.WorkInfo wi : array) {
					String firstPart = "";
					if (wi.getPredName() != null && wi.getPredName().length() > 0) {
						firstPart = wi.getPredName() + ", ";
					} else if (wi.getDorName() != null && wi.getDorName().length() > 0) {
						firstPart = wi.getDorName() + ", ";
					}

					// The label is built exactly as in getDepos and compared ignoring case. The
					// first match wins; with no match, ub is unchanged and an empty object is
					// returned.
					if (selected.equalsIgnoreCase(firstPart + wi.getWorkName() + wi.getAvailableForms())) {
						ub.setPredid(wi.getPredId());
						ub.setWrkid(wi.getWorkId());
						ub.setPredRZD(wi.getPredRZD());
						ub.setPredName(wi.getPredName());
						ub.setDorid(wi.getDorId());
						ub.setDorName(wi.getDorName());
						ub.setPredKod(wi.getPredCode());
						ub.setWorkName(wi.getWorkName());

						json.put("name", ub.getName());
						json.put("rolename", wi.getWorkName());
						json.put("dorname", ub.getDorName());
						json.put("predname", ub.getPredName());

						break;
					}

				}
			} else {
				json.put("error","Пользователь не авторизован");
			}
		} catch (JSONException e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());
		}

		return json;
	}

	/**
	 * Opens the document with the current id through the web service and
	 * stores its content
	 * @throws JSONException 
	 */
	public JSONObject getDoc() throws JSONException {
		System.out.println("JSONObject getDoc");
		logger.debug("Open documnet");
		JSONObject json = new JSONObject();
		String xfdl;
		// A session that is not logged in gets the error without calling the service.
		if (!isLogged()) {
			json
			.put(
					"error",
			"Пользователь не авторизован. Вставьте ключ.");
		} else {
			try {
				logger.debug("getDocid() " + getDocid());
				logger.debug("ub.getWrkid() " + ub.getWrkid());
				logger.debug("ub.getPredid()" + ub.getPredid());
				logger.debug("ub.getDorid()" + ub.getDorid());
				logger.debug("ub.getWorkName()" + ub.getWorkName());

				// docid must be a decimal integer; a value that does not parse throws and ends in
				// the not-found error below.
				GetDocQuickDocument doc = SpringMain.ws.getDoc(Integer
						.valueOf(getDocid()).intValue(), secman, ub.getWrkid(),
						ub.getPredid(), ub.getDorid());
				xfdl = doc.getGetDocQuick().getResp();

				String status = doc.getGetDocQuick().getStatus();

				// The status checks run in this order: a "false" status or response text means the
				// login was rejected, then "busy" appends the response text, then "declined"
				// appends the reason.
				if (status.indexOf("false") > -1
						|| xfdl.equals("false")) {
					json
					.put(
							"error",
					"Пользователь не авторизован. Вставьте ключ.");
				} else if (status.indexOf("busy") > -1) {
					json.put("error","Документ редактируется пользователем "+xfdl);
				} else if (status.indexOf("declined") > -1) {
					json.put("error","Документ отклонен по причине: \n"+xfdl);
				} else {

					// Only a normal status reaches form handling, and the content first passes
					// through checkError.
					xfdl = AppletHelper.checkError(xfdl);

					String name = doc.getGetDocQuick().getFormname();
					// A form with a registered handler is first unpacked when izGZip says so, then
					// passed to the handler together with ub; any other form keeps its content
					// unchanged.
					if (OpenHandlerFactory.handlerExist(name)) {
						
						if (AppletHelper.izGZip(xfdl)) {
							xfdl = AppletHelper
									.decodeFromArchive(xfdl);
							xfdl = OpenHandlerFactory.handleForm(name,
									xfdl, ub);
						} else {
							xfdl = OpenHandlerFactory.handleForm(name,
									xfdl, ub);
						}

					}
					isHV = doc.getGetDocQuick().getIsHV();

					// On success the returned JSON stays empty, and the content is read through
					// getXmldata.
					setXmldata(xfdl);

				}
			} catch (Exception e) {
				// Any service, parsing or handler failure is reported as document not found.
				e.printStackTrace();
				json.put("error","Документ не найден в базе данных.");
			}
		}
		return json;
	}

	/**
	 * @return the logged
	 */
	public boolean isLogged() {
		return logged;
	}

	/**
	 * @param logged
	 *            the logged to set
	 */
	public void setLogged(boolean logged) {
		this.logged = logged;
	}

	/**
	 * @return the docid
	 */
	public String getDocid() {
		return docid;
	}

	/**
	 * @param docid
	 *            the docid to set
	 */
	public void setDocid(String docid) {
		this.docid = docid;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @param signature
	 *            the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}



	public JSONObject doaftersave(String saveparam) throws JSONException {

		// Refreshes the user data after a save to pick up the news flag and text, then echoes
		// saveparam under "ret".
		UserResponseDocument.UserResponse response = SpringMain.ws.getUserInformation(ub.getName(),getSignatutrebytes(), ub.getCertid());
		userData = response;
		IsNews = response.getPerson().getIsNews();
		News =response.getPerson().getNews();

		JSONObject json = new JSONObject();
		json.put("ret", saveparam);
		return json;

	}

	/**
	 * Method to save the document
	 * 
	 * @throws Exception
	 */
	public String saveDoc(String unlock) throws Exception {

		logger.debug("call saveDoc()");
		SaverSAX saver = new SaverSAX();
		String ret = saver.save(secman, ub, getDocid(), unlock);
		// -2 marks a result that is not a number; it stays -2 when parsing fails, and the text is
		// then returned as is.
		long tmp = -2;
		try{
			tmp = Long.parseLong(ret);
		}catch (Exception e) {
		}
		// A numeric result other than "0" and above -2 becomes the new docid. For example, "1234"
		// sets docid to 1234 and returns the success text, "0" returns the not-saved text, and
		// "abc" is returned unchanged.
		if (tmp > -2 && !ret.equals("0")) {
			setDocid(String.valueOf(tmp));
			ret="Документ сохранен успешно";
		}else if(ret.equals("0")){
			ret="Документ не сохранен";
		}
		return ret;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            The alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the signatutrebytes
	 */
	public byte[] getSignatutrebytes() {
		return signatutrebytes;
	}

	/**
	 * @param signatutrebytes
	 *            the signatutrebytes to set
	 */
	public void setSignatutrebytes(byte[] signatutrebytes) {
		this.signatutrebytes = signatutrebytes;
	}


	public String getUser() {
		return ub.getName();
	}

	/**
	 * These accessors turn ub values into strings, so an unset id reads as "-1".
	 */
	public String getPredid() {
		return String.valueOf(ub.getPredid());
	}

	public String getWrkid() {
		return String.valueOf(ub.getWrkid());
	}

	public String getUserid() {
		return String.valueOf(ub.getId());
	}




	public String getCertSer() {
		return String.valueOf(ub.getCertid());
	}
	
	public int getIsHV() {
		return isHV;
	}
	
	public String saveFormToLocalFile(String xfdlContent){
		logger.debug("call saveFormToLocalFile()");
		String rez="";

		// Fixed local path; createNewFile leaves an existing file in place, and the stream then
		// overwrites its content.
		String filePath = "C:/aisa/form_temp.xfdl";
		File saveFile = new File(filePath);
		try {
			saveFile.createNewFile();

			if(saveFile.canWrite()){
				logger.debug("Запись в файл возможна");

				FileOutputStream out = new  FileOutputStream(saveFile);
				// Writes the content as UTF-8; I/O errors are only printed.
				out.write(xfdlContent.getBytes("UTF-8"));
				out.flush();
				out.close();

			} else {
				logger.debug("Запись в файл невозможна");
			}

		}
		catch(UnsupportedEncodingException  e){
			e.printStackTrace();
		}
		catch(IOException ex){
			ex.printStackTrace();
		}

		// Always returns the empty string, whether or not the write succeeded.
		return rez;
	}

	public String decodeFormBase64GZip(String data){
		// Returns null when decoding throws UnsupportedEncodingException.
		String xfdlContent = null;
		try {
			xfdlContent = AppletHelper.decodeFromArchive(data);
		} catch (UnsupportedEncodingException e) {
			logger.debug("Невозможно разархивировать форму");
			e.printStackTrace();
		}
		return xfdlContent;
	}

	@Override
	public void stop() {
		logger.debug("call stop() in applet");
		super.stop();
	}

	@Override
	public void start() {
		logger.debug("call start() in applet");
		super.start();
	}

	@Override
	public void destroy() {
		logger.debug("call destroy() in applet");
		super.destroy();
	}

}
