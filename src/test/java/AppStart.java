/*
 * Launches the Main activity under Robolectric with mounted external storage, finds the splash
 * logo laid over its content and prints the logo bitmap's size. It then pumps the main looper
 * every 100 ms for up to ten seconds. Each new toast is printed and answered by creating
 * SplashScreenFix.txt in the app folder, the marker that lets the activity take the logo down.
 * Finally one s3eIME session sets the buffer from the buffer system property, prints it with its
 * byte length, then ends the session and unregisters.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelritia.accesstogobyericomforsector.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app as Android and the engine would: README's start command runs it with
 * -Dtest=AppStart and -Dbuffer=TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Storage must read as mounted for the activity to create its folders, including the one
		// the marker file is written into below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		ViewGroup content = main.findViewById(android.R.id.content);
		ImageView logo = null;
		// The logo is the first child of one of the content's child groups; if several groups
		// match, the last one found wins.
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ImageView) {
				logo = (ImageView) ((ViewGroup) child).getChildAt(0);
			}
		}
		BitmapDrawable shown = (BitmapDrawable) logo.getDrawable();
		System.out.printf("content view: engine view + splash logo %dx%d, on white%n",
				shown.getBitmap().getWidth(), shown.getBitmap().getHeight());

		int toasts = 0;
		File folder = new File(Environment.getExternalStorageDirectory(), "eRemoteAccess/Pelritia");
		// Ten-second budget; the loop also stops as soon as the logo is detached from its parent.
		long end = System.currentTimeMillis() + 10000;
		while (logo.getParent() != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			// Runs work posted to the main thread, including the toasts that the splash timer
			// tasks post.
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				// The engine's native side is ready: it leaves the marker.
				new File(folder, "SplashScreenFix.txt").createNewFile();
			}
		}
		System.out.println(logo.getParent() == null ? "splash logo removed after SplashScreenFix.txt" : "splash logo still shown");

		s3eIME ime = new s3eIME();
		ime.s3eIMEStartSession(true, true);
		ime.s3eIMESetBuffer(System.getProperty("buffer", "héllo"));
		// With the default buffer, é takes two bytes in UTF-8, so the five characters of héllo
		// report 6 bytes.
		System.out.println("IME buffer: " + ime.s3eIMEGetBuffer() + " (" + ime.s3eIMEGetInt(s3eIME.BUFFER_LEN) + " bytes)");
		ime.s3eIMEEndSession();
		ime.pelritiaUnregister();
	}
}
