/*
 * Finds characters in a page's raw bytes that the browser cannot show and replaces each with an
 * image tag. init reads the applet parameters, builds a button and two choice lists, and fetches
 * the page at the document base into srcbuf with the session cookie. It then calls refreshPage,
 * which runs process and writes the result into the page through JavaScript. On its first call
 * process splits srcbuf into a vector of alternating plain text and Pattern runs, then joins the
 * vector back, turning each Pattern into an IMG tag that carries the current font size and colour.
 * refreshPage cuts that result down to the inner HTML of the div named by LayerID before writing
 * it. Changing either choice sets the static bModified, so the next convert rebuilds the markup
 * with the new settings.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 *	缺字Web顯示程式。。
 */
public class WordApplet extends java.applet.Applet implements Runnable {
	public static final int BROWSER_UNKNOWN = 0;
	public static final int BROWSER_NS4 = 1;
	public static final int BROWSER_JAVA = 2;
	public static final int BROWSER_IE5 = 3;

	/**
	 * Added to the code value of a user-defined-area pair in convertBytesToChar; the offset is
	 * lowered by a further 0x63 for every lead byte above 0x85.
	 */
	public static final int MISSING_CHARACTER_BASE = 27693;
	/**
	 * Used only by paint for the missing-LayerID message.
	 */
	Font font = new Font("Dialog", Font.BOLD, 12);
	/**
	 * Repaint thread; run keeps looping only while this field still refers to the running thread,
	 * so stop ends it by setting the field to null.
	 */
	java.lang.Thread thread;
	private java.text.SimpleDateFormat formatter = null;
	private boolean bProcessing=true;
	/**
	 * Set after the first process call; from then on srcbuf is not parsed into htmlVector again,
	 * and only the HTML join is repeated.
	 */
	private boolean bCached = false;
	/**
	 * Static, so shared by every instance in the class loader; the two choice handlers and
	 * getPageSource set it true, and nothing here sets it back to false, so once set every process
	 * call rebuilds source.
	 */
	private static boolean bModified = false;		//第二次執行時，source是否被修改了
	/**
	 * Raw page bytes filled by getPageSource; if the fetch fails it stays null, and process then
	 * yields an empty string.
	 */
	private byte[] srcbuf = null;
	/**
	 * Set by init from the runtime vendor and version; refreshPage makes its own vendor check
	 * instead of reading this.
	 */
	private static int nBrowserType = BROWSER_UNKNOWN;
	private long nLastModified = -1;		//上次修改日期
	private String source = null;			//換行後的source
	/**
	 * Alternating String and Pattern entries built once by process; a String entry is empty when
	 * two Patterns are adjacent or when the page starts with one.
	 */
	private java.util.Vector htmlVector = new java.util.Vector();
	private java.lang.String layerID = null;		//layer ID
	private netscape.javascript.JSObject jsWindow = null;		//javascript Window物件
	private final static boolean bDEBUG_MODE= false;
	private java.awt.Button ivjConvertButton = null;
	/**
	 * Routes button clicks and choice changes to the connEtoC methods by comparing the event
	 * source with the lazily created components.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener, java.awt.event.ItemListener {
		public void actionPerformed(java.awt.event.ActionEvent e) { // ActionListener method 
			if (e.getSource() == WordApplet.this.getConvertButton()) 
				connEtoC1(e);
				
		}

		public void itemStateChanged(java.awt.event.ItemEvent e) {   // ItemListener method 
			if (e.getSource() == WordApplet.this.getFontSizeChoice()) 
				connEtoC2(e);
				
			if (e.getSource() == WordApplet.this.getColorChoice()) 
				connEtoC3(e);
				
		}
	}
	IvjEventHandler ivjEventHandler = new IvjEventHandler();
	private java.awt.FlowLayout ivjWordAppletFlowLayout = null;
	private java.awt.Choice ivjFontSizeChoice = null;
	/**
	 * Static, so the size and colour chosen in one instance are seen by every instance in the
	 * class loader; init overrides them only with non-empty parameters.
	 */
	private static java.lang.String fontSize = "12";
	private java.awt.Choice ivjColorChoice = null;
	private static java.lang.String fontColor = "黑";
/**
 * 缺字轉換按鈕：重新整理頁面。
 * @param arg1 java.awt.event.ActionEvent
 */
private void connEtoC1(java.awt.event.ActionEvent arg1) {
	try {
		// Rebuilds and rewrites the layer from the bytes already in srcbuf; the page is not
		// fetched again here.
		refreshPage();
	} catch (java.lang.Throwable ivjExc) {
		// handleException has an empty body, so any failure in refreshPage is dropped.
		handleException(ivjExc);
	}
}
/**
 * 字型大小選單：記錄新的字型大小。
 * @param arg1 java.awt.event.ItemEvent
 */
private void connEtoC2(java.awt.event.ItemEvent arg1) {
	try {
		// Set first so that the next refreshPage rebuilds source with the new size; the size has
		// no effect until the convert button is pressed.
		bModified = true;
		this.setFontSize(this.getFontSizeChoice().getSelectedItem());
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * 顏色選單：記錄新的字型顏色。
 * @param arg1 java.awt.event.ItemEvent
 */
private void connEtoC3(java.awt.event.ItemEvent arg1) {
	try {
		bModified = true;
		this.setFontColor(this.getColorChoice().getSelectedItem());
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * 將兩個byte(big5格式)轉成char。
 * @param pair byte[]
 * @return char
 */
public char convertBytesToChar(byte[] pair) {
		// Stays '0' for line-region trail bytes FA to FD, which no case handles.
		char cur_char = '0';
		int value, offset = 0;
		
		{			//	各瀏覽器皆同
			byte one = pair[0], two = pair[1];
			// Bytes are signed, so a lead byte of 0x85 arrives as -123; masking with 0xff recovers
			// 133 before the code value is formed.
			int ones = (one > 0) ? one : (one & 0x000000ff);
			int twos = (two > 0) ? two : (two & 0x000000ff);
			value = (ones * 256 + twos);
			// For 85 41 the value is 133*256+65 = 34113 and the offset is 27693-65 = 27628, giving
			// char 61741. 85 7E gives 61802 and 85 A1 gives 34209+27594 = 61803, so the two trail
			// regions number on without a gap. A trail byte outside both regions leaves offset 0,
			// and the raw code value is used.
			if (ones >= 0x85 && ones <= 0x8d ) {
				if (twos>=0x40 && twos<=0x7e) {
					//	40~7E Character Region
					offset = MISSING_CHARACTER_BASE - (0x63 * (ones-0x85))-0x41;
				} else if (twos>=0xa1 && twos<=0xfe) {			
					//	A1~FE Character Region
					offset = MISSING_CHARACTER_BASE - (0x63 * (ones-0x85))-0x63;
				} 
				cur_char = (char)(value + offset);
			} else if (ones == 0xf9 && twos>=0xdd && twos<=0xfe) {				//	DD~FE Line Region
				switch (twos) {
					case 0xdd:
						cur_char = '╔';
						break;
					case 0xde:
						cur_char = '╦';
						break;
					case 0xdf:
						cur_char = '╗';
						break;
					case 0xe0:
						cur_char = '╠';
						break;
					case 0xe1:
						cur_char = '╬';
						break;
					case 0xe2:
						cur_char = '╣';
						break;
					case 0xe3:
						cur_char = '╚';
						break;
					case 0xe4:
						cur_char = '╩';
						break;
					case 0xe5:
						cur_char = '╝';
						break;
					case 0xe6:
						cur_char = '╒';
						break;
					case 0xe7:
						cur_char = '╤';
						break;
					case 0xe8:
						cur_char = '╕';
						break;
					case 0xe9:
						cur_char = '╞';
						break;
					case 0xea:
						cur_char = '╪';
						break;
					case 0xeb:
						cur_char = '╡';
						break;
					case 0xec:
						cur_char = '╘';
						break;
					case 0xed:
						cur_char = '╧';
						break;
					case 0xee:
						cur_char = '╛';
						break;
					case 0xef:
						cur_char = '╓';
						break;
					case 0xf0:
						cur_char = '╥';
						break;
					case 0xf1:
						cur_char = '╖';
						break;
					case 0xf2:
						cur_char = '╟';
						break;
					case 0xf3:
						cur_char = '╫';
						break;
					case 0xf4:
						cur_char = '╢';
						break;
					case 0xf5:
						cur_char = '╙';
						break;
					case 0xf6:
						cur_char = '╨';
						break;
					case 0xf7:
						cur_char = '╜';
						break;
					case 0xf8:
						cur_char = '║';
						break;
					case 0xf9:
						cur_char = '═';
						break;
					case 0xfe:
						cur_char = '▓';
						break;
					default:						
						break;
				}
			} else {
				// Every other pair is decoded with the platform default charset, so reading it as
				// Big5 depends on that default; only the first decoded char is returned.
				cur_char = (new String(pair)).charAt(0);
			}
		}
		return cur_char;
}
/**
 * 傳回 applet 資訊。
 * @return java.lang.String
 */
public java.lang.String getAppletInfo() {
	return "WordApplet\n\n缺字Web顯示程式。。\n建立日期：(2001/9/26 下午 02:03:37)\n@作者：王大明\n";
}
public int getBrowserType() {
	return nBrowserType;
}
/**
 * 傳回 ColorChoice 特性值。
 * @return java.awt.Choice
 */
private java.awt.Choice getColorChoice() {
	// Created on first call and then reused, so the identity checks in the event handler compare
	// against the same object that init added.
	if (ivjColorChoice == null) {
		try {
			ivjColorChoice = new java.awt.Choice();
			ivjColorChoice.setName("ColorChoice");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjColorChoice;
}
/**
 * 傳回 ConvertButton 特性值。
 * @return java.awt.Button
 */
private java.awt.Button getConvertButton() {
	if (ivjConvertButton == null) {
		try {
			ivjConvertButton = new java.awt.Button();
			ivjConvertButton.setName("ConvertButton");
			ivjConvertButton.setLabel("缺字轉換");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjConvertButton;
}
public static java.lang.String getFontColor() {
	return fontColor;
}
public static java.lang.String getFontSize() {
	return fontSize;
}
/**
 * 傳回 FontSizeChoice 特性值。
 * @return java.awt.Choice
 */
private java.awt.Choice getFontSizeChoice() {
	if (ivjFontSizeChoice == null) {
		try {
			ivjFontSizeChoice = new java.awt.Choice();
			ivjFontSizeChoice.setName("FontSizeChoice");
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	return ivjFontSizeChoice;
}
/**
 * 傳回document的最後修改時間。
 * @return long
 */
public long getLastModified() {
	// Opens a connection to the document base with the session cookie and reads its Last-Modified
	// value; any exception leaves -1, and URLConnection reports 0 when the header is absent.
	java.net.URL theURL = getDocumentBase();
	long nTime = -1;
	java.net.URLConnection con = null;
	try {
		con = theURL.openConnection();
		String sSessionID = getSessionID();
		if (sSessionID != null && ! sSessionID.equals(""))
 		con.setRequestProperty("COOKIE", "sessionid="+sSessionID);
		nTime = con.getLastModified();
	} catch (Exception exc) {
		exc.printStackTrace();
	}
	return nTime;
}
/**
 * 取得document的原始碼。
 */
public void getPageSource() {
	// Records Last-Modified before connecting, reads the whole body in 2048-byte chunks into
	// srcbuf and marks bModified; on failure srcbuf keeps its earlier value.
	java.net.URL theURL = getDocumentBase();
	java.net.URLConnection con = null;
	java.io.BufferedInputStream bi = null;
	try {
		con = theURL.openConnection();
		String sSessionID = getSessionID();

		if (sSessionID != null && ! sSessionID.equals(""))
 		con.setRequestProperty("COOKIE", "sessionid="+sSessionID);
		nLastModified = con.getLastModified();
		con.connect();
		bi = new java.io.BufferedInputStream(con.getInputStream());
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[2048];			//allocate buffer size
		int i = -1;
		while ((i = bi.read(buf)) != -1)				//	read from source into buffer
			bos.write(buf,0,i);							//	write into buffer
		srcbuf = bos.toByteArray();
		bModified = true;
		bi.close();
		bi = null;
	} catch (Exception exc) {
		exc.printStackTrace();
	} finally {
		// Closes here only when the try exited before the explicit close, because that close sets
		// bi to null.
		try { if (bi != null) bi.close(); } catch (java.io.IOException exc) {}
	}
}
/**
 * 取得指定網址的原始碼。
 * @param theURL java.net.URL 為 null 時使用 document 的網址
 */
public void getPageSource(java.net.URL theURL) {
	// Same fetch as the no-argument version, but it leaves nLastModified and bModified untouched.
	if (theURL == null ) theURL = getDocumentBase();
	java.net.URLConnection con = null;
	java.io.BufferedInputStream is = null;
	
	try {
		con = theURL.openConnection();
		String sSessionID = getSessionID();
		if (sSessionID != null && ! sSessionID.equals(""))
			con.setRequestProperty("COOKIE", "sessionid="+sSessionID);
		con.connect();
		is = new java.io.BufferedInputStream(con.getInputStream());
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int cnt = -1;
		while ((cnt = is.read(buf)) != -1)
			bos.write(buf,0,cnt);
		srcbuf = bos.toByteArray();
		is.close();
		is = null;
		
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		try { if (is != null) is.close(); } catch (java.io.IOException e) {}
	}
}
/**
 * 傳回 Parameter 資訊。
 * @return java.lang.String[][]
 */
public java.lang.String[][] getParameterInfo() {
	String[][] info = {
		{ "SESSIONID", "String", "" },
	};
	return info;
}
/**
 * 從 document.cookie 取得 SessionID。
 * @return java.lang.String
 */
public String getSessionID() {
	String sSessionID = null;
	netscape.javascript.JSObject doc;
	try {
		doc = (netscape.javascript.JSObject) (netscape.javascript.JSObject.getWindow(this).getMember("document"));
		// The leading "; " lets the first cookie match the same "; sessionid=" search as later
		// ones, and the 12 added to b skips that prefix. For a=1; sessionid=XYZ; b=2 the padded
		// string gives b=5, a value start at 17 and the next ';' at 20, so the result is XYZ. The
		// match is case-sensitive, and any failure to reach the JavaScript document leaves null.
		String cookie = "; " + (String)(doc.getMember("cookie"));
		int b = cookie.indexOf("; sessionid=");
		if (b != -1) {
			int e = cookie.indexOf(";", b+2);
			sSessionID = cookie.substring(b+12, (e == -1) ? cookie.length() : e);
		}
	} catch (Exception exc) {
	}
	return sSessionID;
}
/**
 * 傳回 WordAppletFlowLayout 特性值。
 * @return java.awt.FlowLayout
 */
private java.awt.FlowLayout getWordAppletFlowLayout() {
	// Builds a new layout on each call; this local shadows the field of the same name, which stays
	// null.
	java.awt.FlowLayout ivjWordAppletFlowLayout = null;
	try {
		ivjWordAppletFlowLayout = new java.awt.FlowLayout();
		ivjWordAppletFlowLayout.setVgap(1);
		ivjWordAppletFlowLayout.setHgap(1);
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
	return ivjWordAppletFlowLayout;
}
/**
 * 忽略未攔截的異常狀況。
 * @param exception java.lang.Throwable
 */
private void handleException(java.lang.Throwable exception) {
}
/**
 * Applet 的初始化方法。
 */
public void init() {

	try {
		super.init();

		formatter = new java.text.SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

		layerID = getParameter("LayerID");

		// Only non-empty parameters replace the static values; otherwise values set earlier
		// persist.
		if (getParameter("FontColor") != null && ! getParameter("FontColor").equals("")) fontColor = getParameter("FontColor");
	
		if (getParameter("FontSize") != null && ! getParameter("FontSize").equals("")) fontSize = getParameter("FontSize");
	
		// Read now but tested at the end; if Visible is absent, the null value throws there and
		// the outer catch drops it, so the applet stays shown.
		String sVisible = getParameter("Visible");
	
		// Without LayerID nothing is built or fetched, and paint draws the same error text.
		if (layerID == null || layerID.equals(""))
			getAppletContext().showStatus("LayerID參數錯誤！");
		else {
			setName("WordApplet");

			setLayout(getWordAppletFlowLayout());
			setSize(120, 22);
			add(getConvertButton(), getConvertButton().getName());
			add(getFontSizeChoice(), getFontSizeChoice().getName());
			add(getColorChoice(), getColorChoice().getName());
			initConnections();

			getFontSizeChoice().addItem("10");
			getFontSizeChoice().addItem("11");
			getFontSizeChoice().addItem("12");
			getFontSizeChoice().addItem("14");
			getFontSizeChoice().addItem("16");
			getFontSizeChoice().addItem("18");
			getFontSizeChoice().addItem("20");
			getFontSizeChoice().addItem("22");
			getFontSizeChoice().addItem("24");
			getFontSizeChoice().addItem("26");
			getFontSizeChoice().addItem("28");
			getFontSizeChoice().addItem("36");
			getFontSizeChoice().addItem("48");
			getFontSizeChoice().addItem("72");
			// Selects the item equal to the current static value, so the list shows a setting kept
			// from a parameter or an earlier change.
			getFontSizeChoice().select(getFontSize());
		
			getColorChoice().addItem("黑");
			getColorChoice().addItem("紅");
			getColorChoice().addItem("橙");
			getColorChoice().addItem("黃");
			getColorChoice().addItem("綠");
			getColorChoice().addItem("藍");
			getColorChoice().addItem("靛");
			getColorChoice().addItem("紫");
			getColorChoice().select(getFontColor());

			String vendor=System.getProperty("java.vendor");
			// Takes the first three characters of java.version, so 1.1.8 gives 1.1 and the exact
			// 1.1f tests match; later Sun runtimes pass the >= test, and other vendors leave the
			// type unknown.
			float version=Float.valueOf(System.getProperty("java.version").substring(0,3)).floatValue();
			if(vendor.startsWith("Microsoft") && version==1.1f) {
				this.setBrowserType(BROWSER_IE5);
			} else if(vendor.startsWith("Netscape") && version==1.1f) {
				this.setBrowserType(BROWSER_NS4);
			} else if(vendor.startsWith("Sun") && version>=1.1f) {
				this.setBrowserType(BROWSER_JAVA);
			}
			// Must be set before refreshPage, which writes into the page through this window
			// object.
			jsWindow = netscape.javascript.JSObject.getWindow(this);

			// Order matters: the fetch fills the srcbuf that the first process call parses.
			getPageSource();					//取得document的原始碼
			refreshPage();
		}

		// 如果未顯示，則縮小尺寸為0

		if (sVisible.equalsIgnoreCase("no") || sVisible.equalsIgnoreCase("n") 
			|| sVisible.equalsIgnoreCase("false") || sVisible.equalsIgnoreCase("0")) {
			// Hides the applet and shrinks it to 0 by 0, while the page conversion already done
			// stays in place.
			setVisible(false);
			setBackground(java.awt.Color.white);
			getConvertButton().setVisible(false);
			getFontSizeChoice().setVisible(false);
			getColorChoice().setVisible(false);
			setSize(0, 0);
		}
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * 註解方法呼叫的初始化。
 * @exception java.lang.Exception 存取時可能發生的例外狀況。
 */
private void initConnections() throws java.lang.Exception {
	getConvertButton().addActionListener(ivjEventHandler);
	getFontSizeChoice().addItemListener(ivjEventHandler);
	getColorChoice().addItemListener(ivjEventHandler);
}
/**
 * 記錄訊息（目前不做任何事）。
 * @param msg java.lang.String 輸出字串
 */
public void log(java.lang.String msg) {
}
/**
 * java.applet 或 JFrame 之類別的主要進入點。
 * @param args 字串陣列
 */
public static void main(java.lang.String[] args) {
	try {
		java.awt.Frame frame = new java.awt.Frame();
		// Runs the applet in a plain frame; the frame is sized to the bean and then grown by its
		// insets after show, because insets are known only once the frame is displayed.
		Class beanClass = Class.forName("WordApplet");
		ClassLoader cl = beanClass.getClassLoader();
		java.awt.Component bean = null;
		bean = (WordApplet) java.beans.Beans.instantiate(cl, "WordApplet");
		frame.add("Center", bean);
		frame.setSize(bean.getSize());
		frame.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				System.exit(0);
			};
		});
		frame.show();
		java.awt.Insets insets = frame.getInsets();
		frame.setSize(frame.getWidth() + insets.left + insets.right, frame.getHeight() + insets.top  + insets.bottom);
		frame.setVisible(true);
	} catch (Throwable exception) {
		System.err.println("在 java.applet.Applet 的 mian() 中發生異常狀況");
		exception.printStackTrace(System.out);
	}
}
/**
 * Applet 繪圖的方法。
 * @param g Graphics
 */
public void paint(Graphics g) {
	super.paint(g);
	g.setFont(font);
	g.setColor(Color.black);
	if (layerID == null || layerID.equals(""))
		g.drawString("LayerID參數錯誤！", 10, 20);
}
/**
 * 分析原始碼，找出不能顯示的中文字。
 * @return java.lang.String 傳回修該好的原始碼
 */
public String process(String strCurURL) {
	int k,i,j,cnt;
	StringBuffer msg;
	// Does work only when nothing is cached yet or a setting has changed; otherwise it returns the
	// previous source unchanged.
	if ((! bCached) || (bModified)) {
		if (! bCached) {			//第一次執行時，分析srcbuf內document的原始碼
			// Any exception ends parsing silently, such as a null srcbuf or a scan past the array
			// end when a closing marker is missing; entries already added stay, and pending plain
			// text is lost.
			try {
				cnt = srcbuf.length;
				int l=0;
				StringBuffer plain = new StringBuffer();
				StringBuffer pattern = new StringBuffer();
				byte[] buf;
				for (k=0; k<cnt; k++) {
					// A byte with the high bit set that is not the last byte starts a two-byte
					// pair; every other byte is copied as a single char.
					if (k<cnt-1 && srcbuf[k]<0) {
						buf = new byte[2];
						buf[0] = srcbuf[k];
						buf[1] = srcbuf[k+1];
						char tmp = convertBytesToChar(buf);
						// Pairs from 8D FC through the next 8D FD, both markers included, become
						// one Pattern. With markers at 0 and 4 and one character at 2, l stops at
						// 4 and becomes 5, j copies 0, 2 and 4, and k is set to 4, so the two
						// increments resume at 6.
						if (buf[0]==(byte) 0x8D && buf[1]==(byte) 0xFC) {				// 繞排區
							j = k;
							l = j+2;
							while (srcbuf[l]!=(byte) 0x8D ||srcbuf[l+1]!=(byte) 0xFD)
								l+=2;
							l++;
							for (j=k; j<l; j++, j++) {
								buf[0] = srcbuf[j];
								buf[1] = srcbuf[j+1];
								tmp = convertBytesToChar(buf);
								pattern.append(tmp);
							}
							k = l-1;
						}
						else if (buf[0]==(byte)0x8D && buf[1]>(byte)0xf0 && buf[1]<(byte)0xf4) {

							// 檢查前一個字之前是否還有繞排符號
							if ( k >=4 && srcbuf[k-4] == (byte)0x8D && srcbuf[k-3]>(byte)0xf3 && srcbuf[k-3]<(byte)0xfc) {
								// The current pair is 8D with F1 to F3. If an 8D F4 to FB marker
								// sits two pairs back, the run starts there, because the F4 to FB
								// branch left that marker out of plain. Either way, the one
								// character just added to plain is taken back.
								buf[0] = srcbuf[k-4];
								buf[1] = srcbuf[k-3];
								plain.setLength(plain.length()-1);
								j = k-4;
							} else {
								// If plain is empty here, setLength(-1) throws and parsing ends.
								plain.setLength(plain.length()-1);
								j = k-2;
							}
								
							l = k;
							// Extends l in steps of two while the pair at l or the pair after it
							// is an 8D F1 to FD marker, so markers alternating with ordinary
							// characters join one run; reading l+3 can pass the array end, which
							// the outer catch absorbs.
							while (
								(srcbuf[l]==(byte)0x8D && srcbuf[l+1]>=(byte)0xf1 && srcbuf[l+1] <= (byte)0xfd) || 
								(srcbuf[l+2]==(byte)0x8D && srcbuf[l+3]>=(byte)0xf1 && srcbuf[l+3]<=(byte)0xfd)) 
								l+=2;
							l++;
							for ( ; j<l; j++, j++) {
								buf[0] = srcbuf[j];
								buf[1] = srcbuf[j+1];
								tmp = convertBytesToChar(buf);
								pattern.append(tmp);
							}
							k = l-1;
						}
						else if (buf[0]==(byte) 0x8D && buf[1]>(byte)0xf3 && buf[1]<(byte) 0xfc) {
							// The F4 to FB marker is taken with the following pair as a two-char
							// Pattern only when no F1 to F3 marker stands just before it or two
							// pairs after it. Otherwise nothing is added here, and the F1 to F3
							// branch collects the marker later.
							if ((k>=2 && srcbuf[k-2]==(byte) 0x8D && srcbuf[k-1]>(byte) 0xf0 && srcbuf[k-1]<(byte) 0xf4) || 
							    (srcbuf[k+4]==(byte) 0x8D && srcbuf[k+5]>(byte) 0xf0 && srcbuf[k+5]<(byte) 0xf4)) {
								i = 0;		// 避免繞排不獨立
							} else {
								buf[0] = srcbuf[k];
								buf[1] = srcbuf[k+1];
								tmp = convertBytesToChar(buf);
								pattern.append(tmp);
								buf[0] = srcbuf[k+2];
								buf[1] = srcbuf[k+3];
								tmp = convertBytesToChar(buf);
								pattern.append(tmp);
								k+=2;
							}
						} else if (buf[0]>=(byte) 0x85 && buf[0]<=(byte) 0x8D) {		// 造字區
							pattern.append(tmp);
						} else {
							// An ordinary double-byte character, decoded again from the same bytes
							// and kept as text.
							buf[0] = srcbuf[k];
							buf[1] = srcbuf[k+1];
							tmp = convertBytesToChar(buf);
							plain.append(tmp);
						}
						// Flushing plain before each Pattern keeps htmlVector alternating, even
						// when plain is empty.
						if (pattern.length()!=0) {
							htmlVector.addElement(plain.toString());
							plain.setLength(0);

							htmlVector.addElement(new Pattern(pattern.toString()));
							pattern.setLength(0);
						}
						// Skips the trail byte; the for loop then moves on to the next pair or
						// byte.
						k++;
					} else {
						// Single bytes are widened one at a time, so ASCII markup passes through
						// unchanged.
						plain.append((char)srcbuf[k]);
					}
				}
				if (plain.length()>0)		
					htmlVector.addElement(plain.toString());		//只有一段的字串
			} catch (Exception e) {
			}
		}
		// Rebuilt on every cache miss from htmlVector, so the current size and colour go into each
		// image request.
		msg = new StringBuffer();
		k = htmlVector.size();
		Object obj ;
		for (j=0; j<k; j++) {
			obj = htmlVector.elementAt(j);
			if  (obj instanceof String) {
				msg.append((String)obj);
			} else 
				if (obj instanceof Pattern) {							// 缺字
					// Each Pattern becomes an image whose query holds the pattern text, the font
					// size string and an English colour name; the pattern is also shown as ALT
					// text.
					msg.append("<IMG SRC=\"HTTP://203.0.113.63/WTEST.ASP?WORD=");
					msg.append(((Pattern)obj).toString());
					msg.append("&S=");
					msg.append(getFontSize());
					msg.append("&C=");
					// 將中文顏色名稱轉為英文
					String fc = null;
					String font_color = getFontColor();
					if (font_color.equals("黑"))
						fc="black";
					else if (font_color.equals("紅"))
						fc="red";
					else if (font_color.equals("橙"))
						fc="orange";
					else if (font_color.equals("黃"))
						fc="yellow";
					else if (font_color.equals("綠"))
						fc="green";
					else if (font_color.equals("藍"))
						fc="blue";
					else if (font_color.equals("靛"))
						fc="indigo";
					else if (font_color.equals("紫"))
						fc="purple";

					// A colour outside the eight menu names leaves fc null, which StringBuffer
					// appends as the text null.
					msg.append(fc);
					msg.append("\" ALT=\"●＝");
					msg.append(obj.toString());
					msg.append("\" ALIGN=\"texttop\">");
				}
		}
		source = msg.toString();											// 換行後的原始碼
		if (! bCached) {
			bCached = true;
		}
	}
	return source;

}
/**
 * 以轉換後的原始碼更新 layer 的內容。
 */
public void refreshPage() throws java.lang.Exception{
	String strCurURL = getDocumentBase().toString();

	String curSource = process(strCurURL);
	String lowerSource = curSource.toLowerCase();
	try {
		// Tries the unquoted id first, then the quoted form. For layer Main and <DIV ID="Main"
		// style=x>abc</DIV>, the first search fails, the second matches, and the extracted content
		// is abc.
		int b = lowerSource.indexOf("<div id=" + layerID.toLowerCase());
		if (b == -1) 
			b = lowerSource.indexOf("<div id=\"" + layerID.toLowerCase() + "\"");
		// Uses the last closing tag in the page, so any divs nested inside the layer stay in the
		// extracted content.
		int e = lowerSource.lastIndexOf("</div>");
		if (b != -1 && e != -1 && e > b) {
			// Reuses e to find the end of the opening tag; the content runs from just after it to
			// the last closing tag.
			e = lowerSource.indexOf(">",b);
			curSource = curSource.substring(e+1,lowerSource.lastIndexOf("</div>"));
		}

		// Publishes the HTML and the layer name as JavaScript globals, so the eval strings can
		// refer to them without quoting the content.
		jsWindow.eval("var html;");
		jsWindow.setMember("html",curSource);
		jsWindow.eval("var layerName;");
		jsWindow.setMember("layerName", layerID);
		String vendor = System.getProperty("java.vendor");

		// Microsoft VMs replace innerHTML, Netscape VMs write into the layer's document, and other
		// vendors write nothing; any JavaScript error is swallowed.
		if (vendor.indexOf("Microsoft") !=-1) {
			jsWindow.eval("document.all[layerName].innerHTML = html");
		}	
		else if (vendor.indexOf("Netscape") !=-1) {
			jsWindow.setMember("html", curSource);
			jsWindow.eval("document.layers[layerName].document.writeln(html)");
		}
		if (srcbuf != null) {
		}	
	} catch (Exception exc) {
	}	
}
/**
 * 執行緒主迴圈，定期重繪。
 */
public void run() {
	java.lang.Thread thisThread = java.lang.Thread.currentThread();
	getGraphics().getFontMetrics();
	// Ends once stop clears the thread field; the check runs after each 100 ms sleep.
	while (thread == thisThread) {
		repaint();
		try {
			thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}
}
public void setBrowserType(int nBrowserType) {
	// Writes the static field through this, so the browser type is shared by every instance.
	this.nBrowserType = nBrowserType;
}
public static void setFontColor(java.lang.String newFontColor) {
	fontColor = newFontColor;
}
public static void setFontSize(java.lang.String sFontSize) {
	fontSize = sFontSize;
}
/**
 * 啟動重繪執行緒。
 */
public void start() {
	// No second thread is started until stop clears the field.
	if (thread==null) {
	 thread = new Thread(this);
	 thread.start();
	}
}
/**
 * 停止重繪執行緒。
 */
public void stop() {
	thread = null;
}
/**
 * 缺字樣式字串。
 */
class Pattern {
	/**
	 * Holds the text of one run of characters; toString returns it for both the image query and
	 * the ALT text.
	 */
	String str = null;

	public Pattern() {
		str = "";
	}

	public Pattern(String str) {
		this.str = str;
	}

	public String toString() {
		return str;
	}
}
}
