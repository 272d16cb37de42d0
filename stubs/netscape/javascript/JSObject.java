package netscape.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 替身：代替瀏覽器的 LiveConnect 橋接（Java plug-in 的 netscape.javascript.JSObject）。
 * 只有 applet 呼叫的成員；JavaScript 以 Rhino 真正執行。
 * 每次呼叫進入自己的 Rhino Context，因為 applet 會在主執行緒與 AWT 事件執行緒呼叫。
 */
public class JSObject {
	private static final java.util.Map<java.applet.Applet, JSObject> windows =
		java.util.Collections.synchronizedMap(new java.util.WeakHashMap<java.applet.Applet, JSObject>());
	private final Scriptable scope;

	private JSObject(Scriptable scope) {
		this.scope = scope;
	}
/**
 * 宿主開啟 applet 時交給它所在網頁的 window。
 * @param applet java.applet.Applet
 * @param window org.mozilla.javascript.Scriptable
 */
public static void setWindow(java.applet.Applet applet, Scriptable window) {
	windows.put(applet, new JSObject(window));
}
/**
 * 傳回 applet 所在網頁的 window 物件。
 * @param applet java.applet.Applet
 * @return netscape.javascript.JSObject
 */
public static JSObject getWindow(java.applet.Applet applet) {
	return windows.get(applet);
}
/**
 * 在此物件的範圍內執行 JavaScript。
 * @param s java.lang.String
 * @return java.lang.Object
 */
public Object eval(String s) {
	Context cx = Context.enter();
	try {
		return toJava(cx.evaluateString(scope, s, "eval", 1, null));
	} finally {
		Context.exit();
	}
}
/**
 * 傳回成員：JavaScript 物件為 JSObject，字串為 java.lang.String。
 * @param name java.lang.String
 * @return java.lang.Object
 */
public Object getMember(String name) {
	Context.enter();
	try {
		return toJava(ScriptableObject.getProperty(scope, name));
	} finally {
		Context.exit();
	}
}
/**
 * 設定成員為 Java 的值。
 * @param name java.lang.String
 * @param value java.lang.Object
 */
public void setMember(String name, Object value) {
	Context.enter();
	try {
		ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
	} finally {
		Context.exit();
	}
}
private static Object toJava(Object value) {
	if (value instanceof Scriptable)
		return new JSObject((Scriptable) value);
	if (value instanceof CharSequence)
		return value.toString();
	return value;
}
}
