/*
 * Drives WordApplet the way a page would and checks only what a user or page script could observe.
 * Most tests write a Big5 page to a temporary file, start the applet through the Browser stub, and
 * then read the converted layer back through JSObject.eval, or read the applet's controls, its
 * size or what it printed. The remaining tests call main, or call getPageSource and then process
 * on a bare WordApplet. Font size and colour are static on WordApplet, so they are reset before
 * every test, and each test's applet and frames are torn down afterwards.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.URL;
import java.nio.file.*;
import netscape.javascript.JSObject;
import org.junit.*;

/**
 * 以瀏覽器替身（stubs/Browser）或 WordApplet.main 啟動 applet，從使用者看得到的地方讀結果。
 */
public class WordAppletTest {
	private static final String APPLET = "<APPLET CODE=WordApplet>";
	private Applet applet;

	@Before
	public void defaults() {
		// The setters are static and keep their values across tests, so each test resets them
		// here; the assertions that expect size 12 and black rely on this.
		WordApplet.setFontSize("12");
		WordApplet.setFontColor("黑");
	}

	@After
	public void close() {
		if (applet != null)
			applet.stop();
		// Disposes every frame, including the one that WordApplet.main opens.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** 以 Big5 寫成網頁：字串照 Big5 編碼，整數為兩個 byte 的碼。 */
	private static URL page(Object... parts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (Object part : parts) {
			// An Integer part is written high byte first; for example, 0x8DFC becomes the two
			// bytes 0x8D and 0xFC.
			if (part instanceof String)
				bytes.write(((String) part).getBytes("Big5"));
			else
				bytes.write(new byte[] {(byte) ((Integer) part >> 8), (byte) (int) (Integer) part});
		}
		// The file is deleted when the JVM exits, so each call leaves a new page on disk until
		// then.
		Path file = Files.createTempFile("page", ".html");
		file.toFile().deleteOnExit();
		Files.write(file, bytes.toByteArray());
		return file.toUri().toURL();
	}

	private Applet open(URL page, String cookie) throws Exception {
		applet = new Browser(page, cookie).open();
		return applet;
	}

	private String layer() {
		return (String) JSObject.getWindow(applet).eval("document.all.layer1.innerHTML");
	}

	private static String img(String word, String size, String color) {
		// This is the markup that each converted run is expected to become, with the word repeated
		// in ALT.
		return "<IMG SRC=\"HTTP://203.0.113.63/WTEST.ASP?WORD=" + word + "&S=" + size + "&C=" + color
			+ "\" ALT=\"●＝" + word + "\" ALIGN=\"texttop\">";
	}

	@Test
	public void pageLoadConvertsEachMissingCharacter() throws Exception {
		open(page("<div id=Layer1>甲", 0x8540, "乙", 0x8DFC, "木目", 0x8DFD, "丙口", 0x8DF1, "木丁", 0x8DF4, "口戊</div>",
			APPLET, "<PARAM NAME=LayerID VALUE=Layer1><PARAM NAME=FontSize VALUE=14><PARAM NAME=FontColor VALUE=紅></APPLET>"), "");
		// Characters between 0x8DFC and 0x8DFD join into one image, an infix mark takes one
		// character from each side, and a prefix mark takes the character after it.
		assertEquals("甲" + img("\uF12C", "14", "red") + "乙" + img("\uF6AE木目\uF6AF", "14", "red")
			+ "丙" + img("口\uF6A3木", "14", "red") + "丁" + img("\uF6A6口", "14", "red") + "戊",
			JSObject.getWindow(applet).eval("document.all.Layer1.innerHTML"));
	}

	@Test
	public void choicesAndButtonConvertAgain() throws Exception {
		open(page("<div id=\"layer1\">", 0x8540, "</div>", APPLET, "<PARAM NAME=LayerID VALUE=layer1></APPLET>"), "");
		// The casts depend on the component order: the button at index 0, then the size choice,
		// then the colour choice.
		Component[] controls = applet.getComponents();
		pick((Choice) controls[1], "16");
		pick((Choice) controls[2], "紅");
		Button button = (Button) controls[0];
		// The listeners are invoked directly, the same way pick does it for Choice, because no
		// event is dispatched here.
		for (ActionListener l : button.getActionListeners())
			l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
		assertEquals(img("\uF12C", "16", "red"), layer());
	}

	private static void pick(Choice choice, String item) {
		// Selecting an item in code does not fire ItemEvents, so the listeners are called by hand.
		choice.select(item);
		for (ItemListener l : choice.getItemListeners())
			l.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	@Test
	public void missingLayerIdShowsStatusAndNoControls() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			open(page("<div id=layer1>甲</div>", APPLET, "</APPLET>"), "");
		} finally {
			// System.out is restored in finally, so a failing open cannot leave it redirected for
			// later tests.
			System.setOut(stdout);
		}
		assertEquals("LayerID參數錯誤！", printed.toString("UTF-8").trim());
		assertEquals(0, applet.getComponentCount());
	}

	@Test
	public void visibleNoHidesTheApplet() throws Exception {
		for (String value : new String[] {"no", "0"}) {
			open(page("<div id=layer1>甲</div>", APPLET,
				"<PARAM NAME=LayerID VALUE=layer1><PARAM NAME=Visible VALUE=" + value + "></APPLET>"), "");
			assertFalse(value, applet.isVisible());
			assertEquals(value, new Dimension(0, 0), applet.getSize());
			// Each value opens a new applet, so the previous one is torn down inside the loop.
			close();
		}
	}

	@Test
	public void sessionCookieIsSentWithThePageRequest() throws Exception {
		// The page bytes are read once up front so that the handler can serve them on every
		// request.
		byte[] body = Files.readAllBytes(Paths.get(page("<div id=layer1>",
			0x8540, "</div>", APPLET, "<PARAM NAME=LayerID VALUE=layer1></APPLET>").toURI()));
		// A one-element array lets the lambda record a value while the captured variable stays
		// effectively final.
		String[] cookie = new String[1];
		com.sun.net.httpserver.HttpServer server =
			com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			cookie[0] = exchange.getRequestHeaders().getFirst("COOKIE");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			open(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html"), "theme=blue; sessionid=abc123");
		} finally {
			server.stop(0);
		}
		// Only the session cookie is expected in the request, not the theme cookie.
		assertEquals("sessionid=abc123", cookie[0]);
		assertEquals(img("\uF12C", "12", "black"), layer());
	}

	@Test
	public void pageScriptCallsReadAndConvertAnotherPage() throws Exception {
		URL document = page(APPLET, "</APPLET>");
		// Gives the file a known timestamp that getLastModified must report back.
		new File(document.toURI()).setLastModified(1000000000000L);
		WordApplet wordApplet = (WordApplet) open(document, "");
		assertEquals(1000000000000L, wordApplet.getLastModified());
		URL other = page("甲", 0x8540);
		// getPageSource is called first to load the page, and process then takes the same URL as a
		// string.
		wordApplet.getPageSource(other);
		assertEquals("甲" + img("\uF12C", "12", "black"), wordApplet.process(other.toString()));
	}

	@Test
	public void mainShowsAFrameHoldingTheApplet() {
		WordApplet.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		// The newest frame is taken to be the one that main has just shown.
		Frame frame = frames[frames.length - 1];
		assertTrue(frame.isShowing());
		assertTrue(frame.getComponent(0) instanceof WordApplet);
	}

	@Test
	public void convertBytesToCharMapsUserCodesAndLinesInEveryBrowser() {
		WordApplet wordApplet = new WordApplet();
		wordApplet.setBrowserType(WordApplet.BROWSER_IE5);
		assertEquals('\uF12C', wordApplet.convertBytesToChar(new byte[] {(byte) 0x85, 0x40}));
		assertEquals('\uF6AE', wordApplet.convertBytesToChar(new byte[] {(byte) 0x8D, (byte) 0xFC}));
		assertEquals('╔', wordApplet.convertBytesToChar(new byte[] {(byte) 0xF9, (byte) 0xDD}));
		assertEquals('甲', wordApplet.convertBytesToChar(new byte[] {(byte) 0xA5, (byte) 0xD2}));
		wordApplet.setBrowserType(WordApplet.BROWSER_NS4);
		assertEquals('\uF12C', wordApplet.convertBytesToChar(new byte[] {(byte) 0x85, 0x40}));
		assertEquals('甲', wordApplet.convertBytesToChar(new byte[] {(byte) 0xA5, (byte) 0xD2}));
	}

	@Test
	public void prefixMarkBeforeInfixMarkKeepsTheTextBeforeIt() throws Exception {
		String word = "\uF6A6口\uF6A3木";
		// The text before the prefix mark varies from some text, to a bare tag, to nothing, and in
		// each case it must come through unchanged.
		String[][] cases = {
			{"<div id=layer1>甲乙", "<div id=layer1>甲乙" + img(word, "12", "black") + "丙"},
			{"<div id=layer1>", "<div id=layer1>" + img(word, "12", "black") + "丙"},
			{"", img(word, "12", "black") + "丙"},
		};
		for (String[] c : cases) {
			WordApplet wordApplet = new WordApplet();
			URL url = page(c[0], 0x8DF4, "口", 0x8DF1, "木丙");
			wordApplet.getPageSource(url);
			assertEquals(c[1], wordApplet.process(url.toString()));
		}
	}
}
