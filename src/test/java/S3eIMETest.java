/*
 * Exercises s3eIME against a live Main activity, with ShadowNative replacing the native callbacks
 * by entries in a shared list, so tests can assert the exact sequence the engine would receive.
 * Each test launches the activity with mounted storage, builds a fresh s3eIME, drains the main
 * looper and clears the list. Afterwards it unregisters the IME and stops the activity's timers so
 * nothing carries into the next test. Helpers send key presses and mouse events through the
 * activity, read the IME's private EditText by reflection and locate files under the vendor
 * folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelritia.accesstogobyericomforsector.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Config line installs ShadowNative for s3eIME, so calls to the listed native methods are
 * recorded by the shadow instead of reaching the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = S3eIMETest.ShadowNative.class)
public class S3eIMETest {

	/** Records what s3eIME hands to the engine's native side. */
	@Implements(s3eIME.class)
	public static class ShadowNative {
		/**
		 * Static, so it is shared by every shadow instance and every test; launch and assertCalls
		 * clear it, which keeps each assertion to the calls made since the last clear.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		public void bufferChanged() { calls.add("buffer"); }
		/**
		 * Records the key code with its state, which the tests expect to be 1 for down and 0 for
		 * up; for example, pressing A records "key 29 1" then "key 29 0". The shadow always
		 * returns true.
		 */
		@Implementation
		public boolean onKeyEventNative(int keyCode, int keyState) { calls.add("key " + keyCode + " " + keyState); return true; }
		@Implementation
		public void onMouseMiddleUp() { calls.add("middle up"); }
		@Implementation
		public void onMouseMiddleDown() { calls.add("middle down"); }
		@Implementation
		public void onMouseRightClickUp() { calls.add("right up"); }
		@Implementation
		public void onMouseRightClickDown() { calls.add("right down"); }
		@Implementation
		public void onMouseHover() { calls.add("hover"); }
		@Implementation
		public void onMouseScrollDown() { calls.add("scroll down"); }
		@Implementation
		public void onMouseScrollUp() { calls.add("scroll up"); }
	}

	private Main main;
	private s3eIME ime;

	/**
	 * Idling before the clear drains callbacks triggered by the launch itself, so each test starts
	 * from an empty call list.
	 */
	@Before
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(Main.class).setup().get();
		ime = new s3eIME();
		idle();
		ShadowNative.calls.clear();
	}

	/**
	 * Unregistering stops the IME relaying keys, and StopTimer cancels the splash timers so their
	 * threads cannot fire into later tests.
	 */
	@After
	public void unregister() {
		ime.pelritiaUnregister();
		main.StopTimer();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * m_View is private in s3eIME, so reflection reads it. A later session after unregistering
	 * holds a different EditText, so call this afresh rather than caching the result.
	 */
	private EditText field() throws Exception {
		Field field = s3eIME.class.getDeclaredField("m_View");
		field.setAccessible(true);
		return (EditText) field.get(ime);
	}

	/**
	 * Passing an empty name gives the vendor folder itself, which tests create with mkdirs.
	 */
	private static File vendor(String name) {
		return new File(Environment.getExternalStorageDirectory(), "eRemoteAccess/Vendor/" + name);
	}

	/**
	 * Reads Robolectric's record of soft-input show and hide requests; no real keyboard is
	 * involved.
	 */
	private boolean keyboardShown() {
		return shadowOf((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	/**
	 * Down and up share one timestamp, and dispatching through the activity sends the keys along
	 * the same path as real input.
	 */
	private void press(int keyCode, int metaState) {
		long now = SystemClock.uptimeMillis();
		main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
		main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
	}

	private void press(int keyCode) {
		press(keyCode, 0);
	}

	/**
	 * Compares the whole list, so order and count both matter, and calling it with no arguments
	 * asserts that nothing was sent. It clears afterwards so the next check sees only new calls.
	 */
	private static void assertCalls(String... expected) {
		assertEquals(Arrays.asList(expected), ShadowNative.calls);
		ShadowNative.calls.clear();
	}

	/** An event at x, y on the IME's layout, placed in window coordinates as Android sends it. */
	private MotionEvent mouse(int action, int source, int buttonState, float x, float y, float vscroll) throws Exception {
		// Adds the layout's window position to x and y so that, once mapped back, the IME sees
		// exactly x, y. For example, a layout at 0,24 turns 40,50 into 40,74 in the window, and
		// MOUSE_X still reads 40.
		int[] origin = new int[2];
		((View) field().getParent()).getLocationInWindow(origin);
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		// The tool type follows the source, so touchscreen events carry the finger tool that the
		// last mouse test expects to read back.
		properties.toolType = source == InputDevice.SOURCE_MOUSE ? MotionEvent.TOOL_TYPE_MOUSE : MotionEvent.TOOL_TYPE_FINGER;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = origin[0] + x;
		coords.y = origin[1] + y;
		coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
		long now = SystemClock.uptimeMillis();
		// Builds one pointer with meta state 0, the given button state, precision 1 on both axes,
		// device 0, edge flags 0, the given source and flags 0.
		return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { properties },
				new MotionEvent.PointerCoords[] { coords }, 0, buttonState, 1, 1, 0, 0, source, 0);
	}

	// Construct

	@Test
	public void constructAddsHiddenFieldOverContentAndKeepsOldLog() throws Exception {
		ViewGroup content = main.findViewById(android.R.id.content);
		// The IME's layout is expected as the content's last child, so it lies over the engine
		// view and the splash, and it fills the window in both directions.
		View layout = content.getChildAt(content.getChildCount() - 1);
		assertTrue(layout instanceof RelativeLayout);
		assertSame(layout, field().getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);

		// An IME.log left by an earlier run must be moved to IME.old when the IME next logs;
		// reading AVAILABLE_RAM is used here as a call that writes to the log.
		vendor("").mkdirs();
		Files.write(vendor("IME.log").toPath(), "earlier run".getBytes());
		ime.s3eIMEGetInt(s3eIME.AVAILABLE_RAM);
		assertEquals("earlier run", new String(Files.readAllBytes(vendor("IME.old").toPath())));
		assertTrue(new String(Files.readAllBytes(vendor("IME.log").toPath())).contains("Available memory"));
	}

	// Session

	@Test
	public void sessionPushesListenerFocusesFieldAndShowsKeyboard() throws Exception {
		// Starting returns 0; a second start while the session is open returns 1.
		assertEquals(0, ime.s3eIMEStartSession(true, true));
		assertTrue(field().isFocused());
		assertTrue(keyboardShown());
		// While the buffer is empty the key goes straight to native: the down event with state 1,
		// then the up event with state 0.
		press(KeyEvent.KEYCODE_A);
		assertCalls("key 29 1", "key 29 0");
		assertEquals(1, ime.s3eIMEStartSession(true, true));

		// After the session ends the keyboard hides and a key only edits the field, raising a
		// buffer change. Ending a second time still returns 0.
		assertEquals(0, ime.s3eIMEEndSession());
		assertFalse(keyboardShown());
		press(KeyEvent.KEYCODE_B);
		assertCalls("buffer");
		// Property 999 keeps the last key code relayed to native, so it stays A even though B was
		// pressed later.
		assertEquals(KeyEvent.KEYCODE_A, ime.s3eIMEGetInt(999));
		assertEquals(0, ime.s3eIMEEndSession());
	}

	@Test
	public void sessionsKeepOneKeyboardHeightListener() throws Exception {
		// Start, end, start must leave one keyboard-height listener: one global-layout dispatch
		// logs one Height line, so splitting the log on it yields 2 pieces.
		ime.s3eIMEStartSession(true, true);
		ime.s3eIMEEndSession();
		ime.s3eIMEStartSession(true, true);
		main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(2, new String(Files.readAllBytes(vendor("IME.log").toPath())).split("Height").length);
	}

	@Test
	public void hardwareKeyboardSessionShowsNoKeyboard() {
		// Once a hardware keyboard is flagged, no soft keyboard is requested and KEYBOARD_HEIGHT
		// stays 0, while HAS_HARDWARE_KEYBOARD_MEMBER echoes the stored 1.
		ime.s3eIMESetInt(s3eIME.HAS_HARDWARE_KEYBOARD, 1);
		ime.s3eIMEStartSession(true, true);
		assertFalse(keyboardShown());
		assertEquals(0, ime.s3eIMEGetInt(s3eIME.KEYBOARD_HEIGHT));
		assertEquals(1, ime.s3eIMEGetInt(s3eIME.HAS_HARDWARE_KEYBOARD_MEMBER));
	}

	@Test
	public void unregisterEndsSessionAndLaterSessionMakesNewView() throws Exception {
		// Unregistering must end the session, hide the keyboard, empty the buffer and stop all key
		// relaying; a later session then builds and focuses a new EditText.
		ime.s3eIMEStartSession(true, true);
		EditText first = field();
		ime.s3eIMESetBuffer("abc");
		ShadowNative.calls.clear();
		assertEquals(0, ime.pelritiaUnregister());
		assertFalse(keyboardShown());
		assertEquals("", ime.s3eIMEGetBuffer());
		press(KeyEvent.KEYCODE_A);
		assertCalls();

		ime.s3eIMEStartSession(true, true);
		assertNotSame(first, field());
		assertTrue(field().isFocused());
	}

	// Buffer and properties

	@Test
	public void bufferAndReadableProperties() throws Exception {
		// é is two bytes in UTF-8, so BUFFER_LEN counts 6 while CURSOR_POS, counted in characters,
		// sits at 5, the end of the text.
		ime.s3eIMESetBuffer("héllo");
		assertEquals("héllo", ime.s3eIMEGetBuffer());
		assertEquals(6, ime.s3eIMEGetInt(s3eIME.BUFFER_LEN));
		assertEquals(5, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
		// Before any mouse event the defaults are the finger tool, no buttons and position 0,0.
		assertEquals(MotionEvent.TOOL_TYPE_FINGER, ime.s3eIMEGetInt(s3eIME.TOOL_TYPE));
		assertEquals(0, ime.s3eIMEGetInt(s3eIME.BUTTON_STATE));
		assertEquals(0, ime.s3eIMEGetInt(s3eIME.MOUSE_X));
		assertEquals(0, ime.s3eIMEGetInt(s3eIME.MOUSE_Y));
		// 999 starts at 2000 before any key is relayed; an unknown property such as 77 returns -1.
		assertEquals(2000, ime.s3eIMEGetInt(999));
		assertEquals(-1, ime.s3eIMEGetInt(77));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 1610612736 bytes is 1.5 GiB; AVAILABLE_RAM reports it in MiB, 1610612736 / 1048576 =
		// 1536.
		memory.availMem = 1610612736L;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(1536, ime.s3eIMEGetInt(s3eIME.AVAILABLE_RAM));
		// DPI is xdpi truncated to int, and HAS_HARDWARE_KEYBOARD mirrors Configuration.keyboard.
		assertEquals((int) main.getResources().getDisplayMetrics().xdpi, ime.s3eIMEGetInt(s3eIME.DPI));
		assertEquals(main.getResources().getConfiguration().keyboard, ime.s3eIMEGetInt(s3eIME.HAS_HARDWARE_KEYBOARD));
		assertEquals(0, ime.s3eIMEGetInt(s3eIME.BAR_HEIGHT));
	}

	@Test
	public void setIntErrorCodes() {
		// Error codes traced on the 3-character buffer "abc": position -1 gives 1, position 4
		// (past the length) gives 2, position 3 is accepted with 0, SELECTION_END 4 gives 4, and
		// setting BUFFER_LEN gives 3.
		ime.s3eIMESetBuffer("abc");
		assertEquals(1, ime.s3eIMESetInt(s3eIME.CURSOR_POS, -1));
		assertEquals(2, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 4));
		assertEquals(0, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 3));
		assertEquals(4, ime.s3eIMESetInt(s3eIME.SELECTION_END, 4));
		assertEquals(3, ime.s3eIMESetInt(s3eIME.BUFFER_LEN, 1));
	}

	@Test
	public void setIntChangesFieldWindowAndFlags() throws Exception {
		ime.s3eIMESetBuffer("abc");
		// Cursor 1 and selection end 3 select "bc"; CURSOR_POS reads back the selection start.
		ime.s3eIMESetInt(s3eIME.CURSOR_POS, 1);
		ime.s3eIMESetInt(s3eIME.SELECTION_END, 3);
		assertEquals(1, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
		assertEquals(3, field().getSelectionEnd());

		// Text suggestions on plain text add auto-correct, but once visible password is on, the
		// same request gives no-suggestions plus the visible-password variation.
		ime.s3eIMESetInt(s3eIME.TEXT_SUGGESTIONS, 1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, field().getInputType());
		ime.s3eIMESetInt(s3eIME.USE_VISIBLE_PASSWORD, 1);
		ime.s3eIMESetInt(s3eIME.TEXT_SUGGESTIONS, 1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field().getInputType());

		// Requesting focus also empties the buffer.
		ime.s3eIMESetInt(s3eIME.REQUEST_FOCUS, 1);
		assertEquals("", ime.s3eIMEGetBuffer());
		assertTrue(field().isFocused());

		// BYPASS_IME is kept as a flag, so 5 reads back as 1.
		ime.s3eIMESetInt(s3eIME.BYPASS_IME, 5);
		assertEquals(1, ime.s3eIMEGetInt(s3eIME.BYPASS_IME));
		// Both calls pass 0, yet the property decides the result: HIDE_NOTIFICATION_BAR sets
		// FLAG_FULLSCREEN and SHOW_NOTIFICATION_BAR clears it.
		ime.s3eIMESetInt(s3eIME.HIDE_NOTIFICATION_BAR, 0);
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ime.s3eIMESetInt(s3eIME.SHOW_NOTIFICATION_BAR, 0);
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// With DEBUG at 0, a call that would log, such as the RAM read, writes no IME.log.
		ime.s3eIMESetInt(s3eIME.DEBUG, 0);
		ime.s3eIMEGetInt(s3eIME.AVAILABLE_RAM);
		assertFalse(vendor("IME.log").exists());
	}

	// Keys

	@Test
	public void keysGoToNativeWhenBufferEmptyElseToField() {
		// Keys are relayed to native only while the buffer is empty. Once it holds text, a
		// printable key edits it and only raises a buffer change, while BACK is still relayed and
		// recorded as the last key.
		ime.s3eIMEStartSession(true, true);
		press(KeyEvent.KEYCODE_A);
		assertCalls("key 29 1", "key 29 0");
		assertEquals("", ime.s3eIMEGetBuffer());

		ime.s3eIMESetBuffer("ab");
		ShadowNative.calls.clear();
		press(KeyEvent.KEYCODE_C);
		assertEquals("abc", ime.s3eIMEGetBuffer());
		assertCalls("buffer");
		press(KeyEvent.KEYCODE_BACK);
		assertCalls("key 4 1", "key 4 0");
		assertEquals(KeyEvent.KEYCODE_BACK, ime.s3eIMEGetInt(999));
	}

	@Test
	public void bypassAlsoSendsKeysToEngineView() {
		final List<String> engine = new ArrayList<String>();
		// Replacing the activity's engine view lets the test see whether bypass mode also forwards
		// keys to it, alongside the native relay.
		main.m_View = new View(main) {
			public boolean onKeyDown(int keyCode, KeyEvent event) { engine.add("down " + keyCode); return false; }
			public boolean onKeyUp(int keyCode, KeyEvent event) { engine.add("up " + keyCode); return false; }
		};
		ime.s3eIMEStartSession(true, true);
		ime.s3eIMESetInt(s3eIME.BYPASS_IME, 1);
		press(KeyEvent.KEYCODE_A);
		assertEquals(Arrays.asList("down 29", "up 29"), engine);
		assertCalls("key 29 1", "key 29 0");
	}

	@Test
	public void altKeyReplacesBufferWithNextCharacterOnKeyUp() {
		ime.s3eIMEStartSession(true, true);
		ime.s3eIMESetBuffer("ab");
		ShadowNative.calls.clear();
		// With Alt held, Q is expected to replace the whole buffer "ab" with "Q". The Alt press
		// itself reaches native on both sides of that single buffer change.
		int alt = KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
		long now = SystemClock.uptimeMillis();
		// Alt down and Alt up are sent separately so the Q press falls while Alt is held.
		main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT, 0, alt));
		press(KeyEvent.KEYCODE_Q, alt);
		assertEquals("Q", ime.s3eIMEGetBuffer());
		main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0, 0));
		assertCalls("key 57 1", "buffer", "key 57 0");
	}

	@Test
	public void fieldKeysClearRelayAndBackspace() {
		ime.s3eIMEStartSession(true, true);
		// HOME, END and forward delete each clear a two-character buffer.
		for (int key : new int[] { KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_FORWARD_DEL }) {
			ime.s3eIMESetBuffer("ab");
			press(key);
			assertEquals("", ime.s3eIMEGetBuffer());
		}
		ime.s3eIMESetBuffer("ab");
		ShadowNative.calls.clear();
		// TAB and ENTER reach native even with text in the buffer, and they leave the buffer
		// unchanged.
		press(KeyEvent.KEYCODE_TAB);
		press(KeyEvent.KEYCODE_ENTER);
		assertCalls("key 61 1", "key 61 0", "key 66 1", "key 66 0");
		assertEquals("ab", ime.s3eIMEGetBuffer());

		// Before IS_UI is set to 0, DPAD_LEFT relays only its down event. Afterwards the same key
		// clears the buffer and raises a buffer change instead.
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertCalls("key 21 1");
		ime.s3eIMESetInt(s3eIME.IS_UI, 0);
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertCalls("buffer");
		assertEquals("", ime.s3eIMEGetBuffer());

		ime.s3eIMESetBuffer("a");
		ShadowNative.calls.clear();
		// Backspace on a single character empties the buffer, raises a change, then relays only
		// the key-up of 67 to native.
		press(KeyEvent.KEYCODE_DEL);
		assertEquals("", ime.s3eIMEGetBuffer());
		assertCalls("buffer", "key 67 0");
	}

	// Mouse

	@Test
	public void mouseClicksAreRelayedWithPositionToolAndButton() throws Exception {
		// A mouse down with button state 2 (secondary) records position, tool and button, and the
		// activity must report it handled. The native pair right down and right up is expected
		// only after the matching up.
		assertTrue(main.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, 2, 40, 50, 0)));
		assertEquals(40, ime.s3eIMEGetInt(s3eIME.MOUSE_X));
		assertEquals(50, ime.s3eIMEGetInt(s3eIME.MOUSE_Y));
		assertEquals(MotionEvent.TOOL_TYPE_MOUSE, ime.s3eIMEGetInt(s3eIME.TOOL_TYPE));
		assertEquals(2, ime.s3eIMEGetInt(s3eIME.BUTTON_STATE));
		main.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, InputDevice.SOURCE_MOUSE, 0, 41, 51, 0));
		assertCalls("right down", "right up");
		assertEquals(41, ime.s3eIMEGetInt(s3eIME.MOUSE_X));

		// Button state 4 (tertiary) is relayed as middle down and middle up, and BUTTON_STATE
		// still reads 4 even though the up event carries 0.
		main.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_MOUSE, 4, 60, 70, 0));
		main.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, InputDevice.SOURCE_MOUSE, 0, 60, 70, 0));
		assertCalls("middle down", "middle up");
		assertEquals(4, ime.s3eIMEGetInt(s3eIME.BUTTON_STATE));

		// Touchscreen taps relay nothing to native, but they do set TOOL_TYPE back to finger.
		main.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0, 10, 10, 0));
		main.dispatchTouchEvent(mouse(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 0, 10, 10, 0));
		assertCalls();
		assertEquals(MotionEvent.TOOL_TYPE_FINGER, ime.s3eIMEGetInt(s3eIME.TOOL_TYPE));
	}

	@Test
	public void hoverStoresPositionAndScrollIsRelayedByDirection() throws Exception {
		// A hover stores the position; the check uses contains, so other recorded calls do not
		// fail it.
		main.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 30, 20, 0));
		assertEquals(30, ime.s3eIMEGetInt(s3eIME.MOUSE_X));
		assertEquals(20, ime.s3eIMEGetInt(s3eIME.MOUSE_Y));
		assertTrue(ShadowNative.calls.contains("hover"));
		ShadowNative.calls.clear();

		// A negative VSCROLL relays scroll down and a positive one relays scroll up, in dispatch
		// order.
		main.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 30, 20, -1));
		main.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 30, 20, 1));
		assertCalls("scroll down", "scroll up");
	}

	// Support mail

	@Test
	public void supportMailAttachesExistingLogs() throws Exception {
		// Logs present in the vendor folder, here trace.log and IME.old, are attached in that
		// order, which turns the mail into ACTION_SEND_MULTIPLE wrapped in a chooser.
		vendor("").mkdirs();
		Files.write(vendor("trace.log").toPath(), "trace".getBytes());
		Files.write(vendor("IME.old").toPath(), "old".getBytes());
		assertEquals(0, ime.sendMail("Support", "<b>Help</b>", true));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "support@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is given as HTML, and read back as a string it is just Help.
		assertEquals("Help", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals(Arrays.asList(Uri.fromFile(vendor("trace.log")), Uri.fromFile(vendor("IME.old"))),
				mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void mailWithoutAttachmentsOrClient() {
		// With attachments off, the mail is a plain ACTION_SEND with no stream extra.
		ime.sendMail("Hi", "text", false);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));

		// checkActivities makes starting an unresolvable activity throw, so sendMail still returns
		// 0 but shows the no-client toast.
		shadowOf(main.getApplication()).checkActivities(true);
		assertEquals(0, ime.sendMail("Hi", "text", true));
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
