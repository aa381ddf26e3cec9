/*
 * Stand-in for the web page and the browser's Java plug-in that host the applet. It serves the
 * applet's parameters, starts it, then calls its public methods as the page's script does: one
 * call a line from standard input, the method's name and after one space its string argument,
 * where @FILE stands for that file's text. What a call returns is printed after "=> ".
 * Start: PageHost CODE_BASE_URL name=value...
 */
package quick.stubs;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import quick.mypack.quickzzz;

public class PageHost implements AppletStub {

	private final URL codeBase;
	private final Map<String, String> params = new HashMap<String, String>();

	public PageHost(String[] args) throws Exception {
		codeBase = new URL(args[0]);
		for (int i = 1; i < args.length; i++) {
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		System.setOut(out);
		quickzzz applet = new quickzzz();
		applet.setStub(new PageHost(args));
		applet.init();
		applet.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.trim().isEmpty()) {
				out.println("=> " + call(applet, line.trim()));
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	static Object call(quickzzz applet, String line) throws Exception {
		int space = line.indexOf(' ');
		String name = space < 0 ? line : line.substring(0, space);
		Object[] arg = {};
		if (space > 0) {
			String text = line.substring(space + 1);
			arg = new Object[] {text.startsWith("@")
					? new String(Files.readAllBytes(Paths.get(text.substring(1))), StandardCharsets.UTF_8) : text};
		}
		for (Method m : quickzzz.class.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == arg.length
					&& (arg.length == 0 || m.getParameterTypes()[0] == String.class)) {
				try {
					return m.invoke(applet, arg);
				} catch (InvocationTargetException e) {
					return "exception: " + e.getCause();
				}
			}
		}
		return "no such method: " + line;
	}

	/**
	 * Always true here; a browser's stub reports active only between start and stop.
	 */
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		// Null here, while the browser plug-in gives the applet a context.
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
