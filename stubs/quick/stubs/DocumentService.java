/*
 * Stand-in for the document web service, which can't be had here. SOAP 1.1 over HTTP on
 * 127.0.0.1, path /ws/services; it tells WebServiceClient's requests apart by their SOAPAction and
 * answers them from a data folder (users.xml, forms/ID.xfdl), kept in memory while it runs.
 * Start: DocumentService PORT DATA_FOLDER
 */
package quick.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import etd.quickapplet.AppletHelper;
import etd.quickapplet.SimpleXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import ru.aisa.edt.GetDocQuickDocument;
import ru.aisa.edt.GetNumDocument;
import ru.aisa.edt.SaveRequestDocument;
import ru.aisa.edt.SaveResponseDocument;
import ru.aisa.edt.Signature;
import ru.aisa.edt.UserRequestDocument;
import ru.aisa.edt.UserResponseDocument;
import ru.aisa.edt.UserResponseDocument.UserResponse.Person;

public class DocumentService implements HttpHandler {

	private static class Doc {
		String name, number = "", predid = "", openedBy, form;
	}

	private final Map<String, Person> users = new HashMap<String, Person>();
	private final Map<Long, Doc> docs = new TreeMap<Long, Doc>();
	private final Map<String, Integer> numbers = new HashMap<String, Integer>();
	private long lastId;
	private final MessageFactory soap = MessageFactory.newInstance();

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Document service on http://127.0.0.1:" + server.getAddress().getPort() + "/ws/services");
	}

	public static HttpServer start(int port, File data) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ws/services", new DocumentService(data));
		server.start();
		return server;
	}

	DocumentService(File data) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		NodeList list = dbf.newDocumentBuilder().parse(new File(data, "users.xml"))
				.getElementsByTagNameNS("http://www.aisa.ru/edt", "userResponse");
		for (int i = 0; i < list.getLength(); i++) {
			Person person = UserResponseDocument.Factory.parse(list.item(i)).getUserResponse().getPerson();
			users.put(person.getName(), person);
		}
		for (File file : new File(data, "forms").listFiles()) {
			String form = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Doc doc = new Doc();
			doc.name = SimpleXmlParser.getValue(form, "formname");
			doc.form = AppletHelper.encodeToArchive(form);
			long id = Long.parseLong(file.getName().replace(".xfdl", ""));
			docs.put(id, doc);
			lastId = Math.max(lastId, id);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		SOAPMessage reply;
		int code = 200;
		try {
			Document body = soap.createMessage(null, exchange.getRequestBody())
					.getSOAPBody().extractContentAsDocument();
			String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
			XmlObject answer = answer(action.substring(action.lastIndexOf('/') + 1), body);
			reply = soap.createMessage();
			reply.getSOAPBody().addDocument((Document) answer.newDomNode());
		} catch (Exception e) {
			code = 500;
			try {
				reply = soap.createMessage();
				reply.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Server"), String.valueOf(e));
			} catch (Exception e2) {
				throw new IOException(e2);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			reply.writeTo(out);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, out.size());
		exchange.getResponseBody().write(out.toByteArray());
		exchange.close();
	}

	private synchronized XmlObject answer(String action, Document body) throws Exception {
		if (action.equals("getNumRequest")) {
			GetNumDocument doc = GetNumDocument.Factory.parse(body);
			GetNumDocument.GetNum num = doc.getGetNum();
			String key = num.getPredid() + "/" + num.getDoctype() + "/" + num.getPeriod();
			numbers.put(key, numbers.containsKey(key) ? numbers.get(key) + 1 : 1);
			num.setDoctype(String.valueOf(numbers.get(key)));
			return doc;
		}
		if (action.equals("getDocQuickRequest")) {
			return open(GetDocQuickDocument.Factory.parse(body));
		}
		if (action.equals("saveRequest")) {
			SaveResponseDocument doc = SaveResponseDocument.Factory.newInstance();
			doc.setSaveResponse(save(SaveRequestDocument.Factory.parse(body).getSaveRequest()));
			return doc;
		}
		if (!action.equals("userInformation") && !action.equals("news")) {
			throw new IllegalArgumentException("Unknown action " + action);
		}
		Signature security = UserRequestDocument.Factory.parse(body).getUserRequest().getSecurity();
		Person person = users.get(security.getUsername());
		UserResponseDocument doc = UserResponseDocument.Factory.newInstance();
		Signature answer = doc.addNewUserResponse().addNewSecurity();
		answer.setLogonstatus(String.valueOf(person != null));
		answer.setUsername(security.getUsername());
		answer.setCertid(security.getCertid());
		if (person != null) {
			if (action.equals("news")) {
				person.setIsNews(0);
				person.setNews("");
			}
			doc.getUserResponse().setPerson(person);
		}
		return doc;
	}

	private GetDocQuickDocument open(GetDocQuickDocument request) {
		GetDocQuickDocument.GetDocQuick q = request.getGetDocQuick();
		Doc doc = docs.get(q.getId());
		if (doc == null) {
			throw new IllegalArgumentException("No document " + q.getId());
		}
		String user = q.getSecurity().getUsername();
		if (doc.openedBy != null && !doc.openedBy.equals(user)) {
			q.setStatus("busy");
			q.setResp(doc.openedBy);
		} else {
			doc.openedBy = user;
			q.setStatus("success");
			q.setResp(doc.form);
			q.setFormname(doc.name);
		}
		return request;
	}

	private String save(SaveRequestDocument.SaveRequest r) {
		String user = r.getSecurity().getUsername();
		if (!users.containsKey(user)) {
			return "sign: unknown user " + user;
		}
		Doc doc = new Doc();
		doc.name = r.getName();
		doc.number = r.getNumber();
		doc.predid = String.valueOf(r.getPredid());
		for (Map.Entry<Long, Doc> other : docs.entrySet()) {
			Doc o = other.getValue();
			if (other.getKey() != r.getId() && doc.number.length() > 0 && o.number.equals(doc.number)
					&& o.name.equals(doc.name) && o.predid.equals(doc.predid)) {
				return "no num";
			}
		}
		long id = r.getId() == 0 ? ++lastId : r.getId();
		doc.form = r.getXmldata();
		doc.openedBy = r.getUnlock() == 1 ? null : user;
		docs.put(id, doc);
		return String.valueOf(id);
	}
}
