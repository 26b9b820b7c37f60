/*
 * Drives Main's splash-screen behaviour, held in its superclass s3eSplashScreenFix, under
 * Robolectric. It covers the app-folder copy at launch, the scaled logo over the engine view and
 * the Settings.ini options. It also covers the marker and deadline polls that remove the logo, the
 * timed progress toasts, restored-instance launches and new intents. Private fields such as the
 * two timers, startTime and the logo view are read or written by reflection. Timer tasks are
 * mostly run directly and the main looper idled after them, while a few tests wait in real time
 * for the real timers.
 */
package com.pelritia.accesstogobyericomforsector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelritia.accesstogobyericomforsector.SEC_APP.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import source.android.s3eSplashScreenFix.s3eSplashScreenFix;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private Main main;

	/**
	 * Cancels any timer the launch created so its thread cannot fire into later tests; a restored
	 * launch leaves these fields null, hence the null check.
	 */
	@After
	public void stopTimers() throws Exception {
		for (String timer : new String[] { "timer", "toastTimer" }) {
			if (main != null && field(timer) != null) {
				((Timer) field(timer)).cancel();
			}
		}
	}

	/**
	 * Mounted storage is set first because the folder setup done during creation depends on it.
	 */
	private Main launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(Main.class).setup().get();
		return main;
	}

	private static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static File write(String path, String text) throws Exception {
		File file = storage(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private Object field(String name) throws Exception {
		Field field = s3eSplashScreenFix.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(main);
	}

	/**
	 * Moving startTime back fakes elapsed time, so the toast and deadline logic can be tested
	 * without waiting; for example, 9000 makes the launch look nine seconds old.
	 */
	private void setLaunchTime(long millisAgo) throws Exception {
		Field field = s3eSplashScreenFix.class.getDeclaredField("startTime");
		field.setAccessible(true);
		field.set(main, System.currentTimeMillis() - millisAgo);
	}

	private ImageView logo() throws Exception {
		return (ImageView) field("m_ImgView");
	}

	/**
	 * Waits in real time, pumping the main looper every 50 ms so the real timers fire and their
	 * posted work runs.
	 */
	private static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean isFullScreen() {
		return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	// App folder

	@Test
	public void unbrandedLaunchCopiesPelritiaFolder() throws Exception {
		// With no branding definition, the source folder in storage is copied into the app folder
		// under eRemoteAccess, subfolders included.
		write("Pelritia/a.txt", "alpha");
		write("Pelritia/sub/b.txt", "beta");
		launch();
		assertEquals("alpha", new String(Files.readAllBytes(storage("eRemoteAccess/Pelritia/a.txt").toPath()), "UTF-8"));
		assertEquals("beta", new String(Files.readAllBytes(storage("eRemoteAccess/Pelritia/sub/b.txt").toPath()), "UTF-8"));
	}

	@Test
	public void launchWithoutPelritiaFolderMakesItEmpty() {
		// With nothing to copy, the app folder is still created, but left empty.
		launch();
		assertArrayEquals(new String[0], storage("eRemoteAccess/Pelritia").list());
	}

	@Test
	public void brandedLaunchMakesEmptyFolderNamedAfterApp() throws Exception {
		// A temporary APK holding only definitions/Define_Branded.txt marks a branded build. The
		// app folder then takes the app's own name and stays empty, and the unbranded source is
		// not copied.
		File apk = File.createTempFile("branded", ".apk");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/definitions/Define_Branded.txt"));
			out.closeEntry();
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		write("Pelritia/a.txt", "alpha");
		launch();
		assertArrayEquals(new String[] { "AccessToGo" }, storage("eRemoteAccess").list());
		assertArrayEquals(new String[0], storage("eRemoteAccess/AccessToGo").list());
	}

	@Test
	public void readOnlyStorageMakesNothing() {
		// On read-only storage no folder is created at all.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertFalse(storage("eRemoteAccess").exists());
	}

	// Logo

	@Test
	public void launchShowsSplashLogoScaledOnWhiteOverEngineView() throws Exception {
		launch();
		ViewGroup content = main.findViewById(android.R.id.content);
		assertEquals(main.m_View, content.getChildAt(0));
		assertEquals(logo(), ((ViewGroup) content.getChildAt(1)).getChildAt(0));
		DisplayMetrics metrics = new DisplayMetrics();
		main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The logo's longer side is the screen's longer side times densityDpi / 640, and its
		// height is half of that. For example, 1920 px at 480 dpi gives 1920 / (640 / 480) = 1440
		// by 720, with a tolerance of one pixel.
		float longer = Math.max(metrics.widthPixels, metrics.heightPixels) / (640f / metrics.densityDpi);
		ImageView logo = logo();
		BitmapDrawable shown = (BitmapDrawable) logo.getDrawable();
		assertEquals(longer, shown.getBitmap().getWidth(), 1);
		assertEquals(longer / 2, shown.getBitmap().getHeight(), 1);
		// Robolectric traces the scaled bitmap back to the one decoded from splashscreenlogo.
		assertEquals(R.drawable.splashscreenlogo, shadowOf(shadowOf(shown.getBitmap()).getCreatedFromBitmap()).getCreatedFromResId());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) logo.getBackground()).getColor());
	}

	/**
	 * xxhdpi is 480 dpi, where 640 / 480 is not a whole number, so the expected sizes depend on a
	 * fractional factor.
	 */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void logoScaleKeepsFractionalDensityFactor() throws Exception {
		launchShowsSplashLogoScaledOnWhiteOverEngineView();
	}

	@Test
	public void startLogoShowsCappedIcon() throws Exception {
		// StartLogo swaps in the app icon, capped at 234 by 70 with bounds adjusted, and leaves it
		// attached.
		launch();
		main.StartLogo();
		ImageView icon = logo();
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(234, icon.getMaxWidth());
		assertEquals(70, icon.getMaxHeight());
		assertTrue(icon.getAdjustViewBounds());
		assertNotNull(icon.getParent());
	}

	@Test
	public void stopLogoRemovesLogoAndCancelsToast() throws Exception {
		launch();
		// Running the toast task directly and then idling shows a toast, so the test can observe
		// StopLogo cancelling it.
		main.new ToastTimerTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		Toast toast = ShadowToast.getLatestToast();
		main.StopLogo();
		assertNull(logo().getParent());
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void stopTimerCancelsBothTimersAndRemovesLogo() throws Exception {
		launch();
		main.StopTimer();
		assertNull(logo().getParent());
		for (String timer : new String[] { "timer", "toastTimer" }) {
			try {
				((Timer) field(timer)).schedule(new TimerTask() {
					public void run() {
					}
				}, 1);
				fail(timer + " still runs");
			} catch (IllegalStateException expected) {
			}
		}
	}

	// Settings.ini

	@Test
	public void settingsTurnOnLoggingAndFullScreen() throws Exception {
		// DebugLogging=1 placed before ShowNotificationBar=0 gives both fullscreen and a non-empty
		// IME2.log.
		write("eRemoteAccess/Pelritia/Settings.ini", "DebugLogging=1\nShowNotificationBar=0\n");
		launch();
		assertTrue(isFullScreen());
		assertTrue(storage("eRemoteAccess/Pelritia/IME2.log").length() > 0);
	}

	@Test
	public void settingsLinesAfterFullScreenAndOtherValuesAreIgnored() throws Exception {
		// A DebugLogging line after the ShowNotificationBar line has no effect, and
		// ShowNotificationBar=1 leaves the window out of fullscreen.
		write("eRemoteAccess/Pelritia/Settings.ini", "ShowNotificationBar=0\nDebugLogging=1\n");
		launch();
		assertTrue(isFullScreen());
		assertFalse(storage("eRemoteAccess/Pelritia/IME2.log").exists());
		// Cancels the first launch's timers before relaunching, since the After hook only sees the
		// last activity.
		stopTimers();

		write("eRemoteAccess/Pelritia/Settings.ini", "ShowNotificationBar=1\nDebugLogging=0\n");
		launch();
		assertFalse(isFullScreen());
		assertFalse(storage("eRemoteAccess/Pelritia/IME2.log").exists());
	}

	// Marker

	@Test
	public void markerEndsSplashAtFirstPoll() throws Exception {
		launch();
		// Written after launch, so the launch-time cleanup cannot delete it. The first poll is
		// expected between 4.5 and 6 seconds, and it both removes the logo and deletes the marker.
		File marker = write("eRemoteAccess/Pelritia/SplashScreenFix.txt", "");
		idleFor(4500);
		assertNotNull(logo().getParent());
		idleFor(1500);
		assertNull(logo().getParent());
		assertFalse(marker.exists());
	}

	@Test
	public void staleMarkerIsDeletedAtLaunch() throws Exception {
		// Written before launch, the marker is deleted at startup and does not end the splash.
		File marker = write("eRemoteAccess/Pelritia/SplashScreenFix.txt", "");
		launch();
		assertFalse(marker.exists());
		assertNotNull(logo().getParent());
	}

	@Test
	public void pollKeepsSplashUntilFolderGoesOrDeadlinePasses() throws Exception {
		launch();
		// An immediate poll, with the folder present and the deadline not yet reached, keeps the
		// logo.
		main.new CustomTimerTask().run();
		assertNotNull(logo().getParent());

		main.new ToastTimerTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		Toast toast = ShadowToast.getLatestToast();
		// 25001 ms since launch is past the deadline, so the next poll removes the logo and
		// cancels the toast on screen.
		setLaunchTime(25001);
		main.new CustomTimerTask().run();
		assertNull(logo().getParent());
		assertTrue(shadowOf(toast).isCancelled());
	}

	@Test
	public void missingFolderEndsSplash() throws Exception {
		launch();
		// delete succeeds only on an empty folder; once it is gone, the next poll ends the splash.
		assertTrue(storage("eRemoteAccess/Pelritia").delete());
		main.new CustomTimerTask().run();
		assertNull(logo().getParent());
	}

	// Toasts

	@Test
	public void firstToastSaysInitializingAtThreeSeconds() throws Exception {
		launch();
		// No toast has appeared by 2.7 s, and Initializing... has appeared by 3.3 s.
		idleFor(2700);
		assertEquals(0, ShadowToast.shownToastCount());
		idleFor(600);
		assertEquals("Initializing...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterToastsSayLoadingResourcesThenConnections() throws Exception {
		launch();
		// With the launch 9 s ago the toast reports resources; at 14 s it reports connections.
		setLaunchTime(9000);
		main.new ToastTimerTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loading resources...", ShadowToast.getTextOfLatestToast());

		setLaunchTime(14000);
		main.new ToastTimerTask().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loading connections...", ShadowToast.getTextOfLatestToast());
	}

	// Restored instance

	@Test
	public void restoredInstanceSaysReinitializingAndSkipsSetup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A saved-state Bundle makes creation take the restored path: a reinitializing toast, no
		// folders, no logo, no timer, and a single content child.
		main = Robolectric.buildActivity(Main.class).setup(new Bundle()).get();
		assertEquals("Reinitializing...", ShadowToast.getTextOfLatestToast());
		assertFalse(storage("eRemoteAccess").exists());
		assertNull(logo());
		assertNull(field("timer"));
		assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
	}

	// New intent

	@Test
	public void newIntentBecomesGetIntent() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// newIntent replaces the activity's intent, so getIntent returns the newest one.
		controller.newIntent(new Intent("com.pelritia.NEWEST"));
		assertEquals("com.pelritia.NEWEST", main.getIntent().getAction());
	}
}
