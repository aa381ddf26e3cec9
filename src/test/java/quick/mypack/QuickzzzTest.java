/*
 * Starts the local document service once for the class on a free port, with a users file, two
 * stored forms, a version file and one generated key store per user. It then builds applets
 * through PageHost and calls their public methods. Each login copies a user's key store onto the
 * single key path that SecurityManager reads, so the tests share that file and the service's
 * in-memory state and must not run in parallel.
 */
package quick.mypack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import etd.quickapplet.AppletHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quick.stubs.DocumentService;
import quick.stubs.PageHost;

/**
 * Drives the applet's public methods as the page does, against the document service stand-in.
 */
public class QuickzzzTest {

	/**
	 * Each name serves as the certificate CN and as the user key in the service; NOBODY gets a key
	 * store but no entry in users.xml.
	 */
	private static final String IVANOV = "Ivanov I.I.", PETROV = "Petrov P.P.", NOBODY = "Nobody N.N.";
	/**
	 * Placeholders in order: workplace id, workplace name, code, work id, work name and available
	 * forms.
	 */
	private static final String WORK = "<workInfo><predId>%d</predId><predName>%s</predName><predRZD>Y</predRZD>"
			+ "<predCode>%d</predCode><dorId>3</dorId><dorName>ЮВЖД</dorName><workId>%d</workId>"
			+ "<workName>%s</workName><availableForms>%s</availableForms></workInfo>";
	/**
	 * The %s fills vu_number; an empty value leaves the number for saveDoc to assign.
	 */
	private static final String SAVE_FORM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<XFDL>\n<data>\n"
			+ "<formname>ВУ-23</formname>\n<vu_number>%s</vu_number><wagon>77</wagon>\n</data>\n"
			+ "<signature sid=\"S1\">\n<signer>Petrov P.P.</signer>\n</signature>\n</XFDL>\n";
	private static HttpServer service;
	private static String codeBase;

	@BeforeClass
	public static void startService() throws Exception {
		File forms = new File("test-data/forms");
		forms.mkdirs();
		// The first user has one workplace and no news. The second has news and two workplaces,
		// the second of them with predId 0 and an empty name.
		write("test-data/users.xml", "<users xmlns=\"http://www.aisa.ru/edt\">"
				+ person(1, IVANOV, 0, "", String.format(WORK, 10, "ПЧ-5", 105, 100, "Мастер пути", ""))
				+ person(2, PETROV, 1, "Новости", String.format(WORK, 20, "ВЧД-7", 207, 200, "Осмотрщик", "(ВУ-23)")
						+ String.format(WORK, 0, "", 0, 201, "Ревизор", "")) + "</users>");
		write("test-data/forms/1.xfdl", "<XFDL><data><formname>ДУ-41</formname><PREDKOD/><user_role/></data></XFDL>");
		write("test-data/forms/2.xfdl", String.format(SAVE_FORM, ""));
		// Port 0 lets the system pick a free port, which codeBase then reads back.
		service = DocumentService.start(0, new File("test-data"));
		codeBase = "http://127.0.0.1:" + service.getAddress().getPort() + "/";
		new File("C:/aisa").mkdirs();
		// The version text that Updated compares with the applet's version parameter.
		write("C:\\aisa\\etdver.txt", "1.0.0\n");
		// keytool refuses an alias that already exists, hence the delete. Each store has the
		// password secret and a CN equal to the user name, and a nonzero exit code fails the
		// setup.
		for (String user : new String[] {IVANOV, PETROV, NOBODY}) {
			new File("test-data/" + user + ".p12").delete();
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", "test-data/" + user + ".p12", "-storetype", "PKCS12", "-storepass", "secret",
					"-keyalg", "RSA", "-alias", "user", "-dname", "CN=" + user).inheritIO().start().waitFor());
		}
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	private static String person(int id, String name, int isNews, String news, String work) {
		return "<userResponse><person><id>" + id + "</id><name>" + name + "</name><departmentName>Депо</departmentName>"
				+ "<isNews>" + isNews + "</isNews><news>" + news + "</news>" + work + "</person></userResponse>";
	}

	private static void write(String file, String text) throws Exception {
		Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static quickzzz applet(String version, String id) throws Exception {
		quickzzz applet = new quickzzz();
		// PageHost takes the code base first, then name=value parameters.
		applet.setStub(new PageHost(new String[] {codeBase, "version=" + version, "updateurl=" + codeBase + "up", "id=" + id}));
		applet.init();
		return applet;
	}

	private static quickzzz login(String user, String id) throws Exception {
		// Overwrites the key store that SecurityManager loads, so the login below runs as this
		// user.
		Files.copy(new File("test-data/" + user + ".p12").toPath(), new File("C:/aisa/key.p12").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		quickzzz applet = applet("1.0.0", id);
		applet.login("secret");
		return applet;
	}

	@Test
	public void updatedComparesTheVersionFile() throws Exception {
		// Matching versions give only updated:true; a different version also returns that version
		// and the update URL.
		assertEquals("{\"updated\":true}", applet("1.0.0", "1").Updated().toString());
		JSONObject old = applet("2.0.0", "1").Updated();
		assertFalse(old.getBoolean("updated"));
		assertEquals("2.0.0", old.getString("version"));
		assertEquals(codeBase + "up", old.getString("url"));
	}

	@Test
	public void loginReadsTheKey() throws Exception {
		quickzzz applet = login(PETROV, "1");
		assertTrue(applet.login("secret").getBoolean("value"));
		assertEquals(PETROV, applet.getUser());
		// A failed login drops the earlier one, and the user name falls back to "F I O".
		assertFalse(applet.login("wrong").getBoolean("value"));
		assertEquals("F I O", applet.getUser());
	}

	@Test
	public void getDeposLoadsTheWorkplaces() throws Exception {
		JSONObject one = login(IVANOV, "1").getDepos();
		assertEquals(IVANOV, one.getString("name"));
		assertEquals("Мастер пути", one.getString("rolename"));
		assertEquals("ПЧ-5", one.getString("predname"));
		assertEquals("ЮВЖД", one.getString("dorname"));
		JSONArray several = login(PETROV, "1").getDepos().getJSONArray("values");
		// With several workplaces, each entry reads "predName, workName(availableForms)"; the one
		// with predId 0 shows dorName in place of its empty predName.
		assertEquals("ВЧД-7, Осмотрщик(ВУ-23)", several.getString(0));
		assertEquals("ЮВЖД, Ревизор", several.getString(1));
		// No login at all and a key the service doesn't know give the same error; the latter also
		// leaves isLogged false.
		assertEquals("Пользователь не авторизован", applet("1.0.0", "1").getDepos().getString("error"));
		quickzzz stranger = login(NOBODY, "1");
		assertEquals("Пользователь не авторизован", stranger.getDepos().getString("error"));
		assertFalse(stranger.isLogged());
	}

	@Test
	public void setDeposChoosesTheWorkplace() throws Exception {
		quickzzz applet = login(PETROV, "1");
		// Choosing the second entry takes its ids: predId 0 and workId 201.
		JSONObject json = applet.setDepos(applet.getDepos().getJSONArray("values").getString(1));
		assertEquals("Ревизор", json.getString("rolename"));
		assertEquals("ЮВЖД", json.getString("dorname"));
		assertEquals("0", applet.getPredid());
		assertEquals("201", applet.getWrkid());
	}

	@Test
	public void getDocOpensTheDocument() throws Exception {
		quickzzz ivanov = login(IVANOV, "1");
		ivanov.getDepos();
		// An empty JSON object means success; form 1 comes back with PREDKOD set from predCode 105
		// and user_role set from the work name.
		assertEquals("{}", ivanov.getDoc().toString());
		assertTrue(ivanov.getXmldata().contains("<PREDKOD>105</PREDKOD><user_role>Мастер пути</user_role>"));
		ivanov.setDocid("2");
		assertEquals("{}", ivanov.getDoc().toString());
		// Form 2 is returned still archived.
		assertTrue(AppletHelper.izGZip(ivanov.getXmldata()));
		quickzzz petrov = login(PETROV, "2");
		// Both forms are now held open by the first user, so another user gets an error that names
		// that user.
		assertEquals("Документ редактируется пользователем " + IVANOV, petrov.getDoc().getString("error"));
		petrov.setDocid("99");
		assertEquals("Документ не найден в базе данных.", petrov.getDoc().getString("error"));
		assertEquals("Пользователь не авторизован. Вставьте ключ.", applet("1.0.0", "1").getDoc().getString("error"));
	}

	@Test
	public void saveDocNumbersTheForm() throws Exception {
		// Id 0 saves as a new document; the service's last id is 2 from the two form files, so the
		// new one becomes 3.
		quickzzz applet = login(PETROV, "0");
		applet.setDepos(applet.getDepos().getJSONArray("values").getString(0));
		applet.saveFormToLocalFile(String.format(SAVE_FORM, ""));
		// The empty vu_number receives 1, the first value of the service's number counter for this
		// request.
		assertEquals("Документ сохранен успешно", applet.saveDoc("1"));
		assertEquals("3", applet.getDocid());
		applet.getDoc();
		String saved = applet.decodeFormBase64GZip(applet.getXmldata());
		assertEquals(String.format(SAVE_FORM, "1"), saved);
		applet.setDocid("2");
		applet.saveFormToLocalFile(saved);
		// Saving the same form name, number and workplace under another id (2) is refused as a
		// repeated number.
		assertEquals("Повторяющийся номер документа.", applet.saveDoc("1"));
		applet.setDocid("0");
		// A form that has no vu_number and uses uvedoml fields instead still saves.
		applet.saveFormToLocalFile(String.format(SAVE_FORM, "").replace("<vu_number></vu_number><wagon>77</wagon>",
				"<uvedoml></uvedoml>\n<num_uvedoml>15</num_uvedoml>"));
		assertEquals("Документ сохранен успешно", applet.saveDoc("1"));
	}

	@Test
	public void newsAfterSave() throws Exception {
		quickzzz applet = login(PETROV, "1");
		// doaftersave echoes its argument under ret; the second user's data carries a news flag
		// and a news text.
		assertEquals("{\"ret\":\"saved\"}", applet.doaftersave("saved").toString());
		assertEquals(1, applet.HasNews());
		assertEquals("Новости", applet.GetNews());
		// After DeleteNews and another doaftersave, the flag is 0 and the text is empty.
		applet.DeleteNews();
		applet.doaftersave("saved");
		assertEquals(0, applet.HasNews());
		assertEquals("", applet.GetNews());
	}

	@Test
	public void decodeFormBase64GZipReadsAnArchivedForm() throws Exception {
		String form = String.format(SAVE_FORM, "7");
		// Decoding an archived form needs no login.
		assertEquals(form, applet("1.0.0", "1").decodeFormBase64GZip(AppletHelper.encodeToArchive(form)));
	}
}
