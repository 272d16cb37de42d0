/*
 * Reads a Big5 page, starts the applet it names inside a Frame, and gives it a Rhino window with
 * document.cookie and document.all.
 */
import java.applet.Applet;
import java.net.URL;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * 替身：代替執行 applet 的瀏覽器（IE5 與 Microsoft VM，以及 LiveConnect）。
 * 讀入 Big5 網頁，依 APPLET 標籤的 CODE 與 PARAM 在視窗中啟動 applet，
 * 並以 Rhino 開啟網頁的 JavaScript window：document.cookie 與每個元素 id 的 document.all[id]。
 * layer 的 innerHTML 被設定時，以 UTF-8 印到標準輸出，代替瀏覽器的顯示。
 * 用法：java Browser 網頁URL [cookie]
 */
public class Browser implements java.applet.AppletStub, java.applet.AppletContext {
	private static final String WINDOW = "function (out, ids, cookie) {"
		+ " var document = {cookie: String(cookie), all: {}};"
		+ " for (var n = 0; n < ids.length; n++) document.all[String(ids[n])] = layer();"
		+ " function layer() { var html = '';"
		+ "  return {get innerHTML() { return html; }, set innerHTML(v) { html = v; out.println(v); }}; }"
		+ " this.document = document; }";
	private final URL page;
	private final String cookie;
	private final String code;
	private final java.util.Hashtable<String, String> params = new java.util.Hashtable<String, String>();
	private final java.util.Vector<String> ids = new java.util.Vector<String>();
	private final java.io.PrintStream out;

/**
 * 讀入網頁（Big5），取得 applet 的 CODE、PARAM 與各元素的 id。
 * @param page java.net.URL 網頁網址
 * @param cookie java.lang.String 網頁的 cookie
 */
public Browser(URL page, String cookie) throws java.io.IOException {
	this.page = page;
	this.cookie = cookie;
	out = new java.io.PrintStream(System.out, true, "UTF-8");
	String html;
	try (java.io.InputStream in = page.openStream()) {
		html = new String(in.readAllBytes(), "Big5");
	}
	java.util.regex.Matcher m = find("<PARAM\\s+NAME\\s*=\\s*\"?([^\"\\s>]*)\"?\\s+VALUE\\s*=\\s*\"?([^\">]*)", html);
	while (m.find())
		params.put(m.group(1).toLowerCase(), m.group(2).trim());
	m = find("\\sID\\s*=\\s*\"?([^\"\\s>]+)", html);
	while (m.find())
		ids.addElement(m.group(1));
	m = find("<APPLET\\s[^>]*CODE\\s*=\\s*\"?([\\w.]+?)(?:\\.class)?[\"\\s>]", html);
	code = m.find() ? m.group(1) : null;
}
private static java.util.regex.Matcher find(String regex, String html) {
	return java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
}
/**
 * 以 Microsoft VM 的身分在視窗中啟動網頁的 applet：init()、顯示視窗、start()。
 * @return java.applet.Applet
 */
public Applet open() throws Exception {
	System.setProperty("java.vendor", "Microsoft Corp.");
	System.setProperty("java.version", "1.1.4");
	Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
	Context cx = Context.enter();
	try {
		Scriptable window = cx.initStandardObjects();
		Function f = cx.compileFunction(window, WINDOW, "window", 1, null);
		f.call(cx, window, window, new Object[] {out, ids.toArray(), cookie});
		netscape.javascript.JSObject.setWindow(applet, window);
	} finally {
		Context.exit();
	}
	applet.setStub(this);
	java.awt.Frame frame = new java.awt.Frame(page.toString());
	frame.add("Center", applet);
	frame.addWindowListener(new java.awt.event.WindowAdapter() {
		public void windowClosing(java.awt.event.WindowEvent e) {
			System.exit(0);
		};
	});
	applet.init();
	frame.setSize(400, 120);
	frame.setVisible(true);
	applet.start();
	return applet;
}
public static void main(String[] args) throws Exception {
	new Browser(new URL(args[0]), args.length > 1 ? args[1] : "").open();
}
public boolean isActive() { return true; }
public URL getDocumentBase() { return page; }
public URL getCodeBase() { return page; }
public String getParameter(String name) { return params.get(name.toLowerCase()); }
public java.applet.AppletContext getAppletContext() { return this; }
/**
 * Resize requests are ignored here, whereas a browser resizes the applet.
 */
public void appletResize(int width, int height) { }
public void showStatus(String status) { out.println(status); }
public java.applet.AudioClip getAudioClip(URL url) { return null; }
/**
 * This returns null for every URL, unlike a browser context, which returns an Image.
 */
public java.awt.Image getImage(URL url) { return null; }
public Applet getApplet(String name) { return null; }
public java.util.Enumeration<Applet> getApplets() { return null; }
/**
 * Both showDocument calls do nothing here, while a browser would show the page.
 */
public void showDocument(URL url) { }
public void showDocument(URL url, String target) { }
public void setStream(String key, java.io.InputStream stream) { }
public java.io.InputStream getStream(String key) { return null; }
public java.util.Iterator<String> getStreamKeys() { return null; }
}
