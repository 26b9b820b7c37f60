/*
 * Robolectric tests for the static helpers of SyravexClassLoader. They cover process-kind checks,
 * a timed wait released by a second thread, file mode bits, reflective type and field lookups,
 * choosing a sector package from a settings provider and package signatures, and logging when a
 * data wipe fails. The tests share static state (the private process name, the done flag,
 * StateProvider.sector), so each test sets the values it relies on, and the After hook clears the
 * process name.
 */
package com.syravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class SyravexClassLoaderTest {

	/**
	 * Writes the private static field through reflection so a test can pick a process kind without
	 * running in that process; passing null clears the choice.
	 */
	private static void setProcessName(String name) throws Exception {
		Field field = SyravexClassLoader.class.getDeclaredField("sCurrentProcessName");
		field.setAccessible(true);
		field.set(null, name);
	}

	/**
	 * Runs after each test, so a name set by processKindsByName does not carry over into
	 * runningProcessIsAnOrdinaryApp.
	 */
	@After
	public void forgetProcessName() throws Exception {
		setProcessName(null);
	}

	@Test(timeout = 10000)
	public void timedWaitKeepsWaitingUntilDone() throws Exception {
		// The flag is cleared first; a true left over from another test would let waitUntilDone
		// return at once and the timing check would fail.
		SyravexClassLoader.setDone(false);
		Thread loader = new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				SyravexClassLoader.setDone(true);
			}
		};
		long start = System.currentTimeMillis();
		loader.start();
		// The wait is given 20 while the loader sleeps 300 ms, so the test passes only if
		// waitUntilDone keeps waiting past that timeout until setDone(true) runs.
		SyravexClassLoader.waitUntilDone(20);
		// 290 rather than 300 leaves 10 ms of slack for clock granularity.
		assertTrue(System.currentTimeMillis() - start >= 290);
		// Joining makes sure setDone(true) has run before a later test touches the flag.
		loader.join();
	}

	@Test
	public void runningProcessIsAnOrdinaryApp() {
		assertFalse(SyravexClassLoader.isAdamProcess());
		assertFalse(SyravexClassLoader.isLauncherProcess());
		assertFalse(SyravexClassLoader.isWipeProcess());
		assertFalse(SyravexClassLoader.isIsolatedProcess());
		assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().processName, SyravexClassLoader.getCurrentProcessName());
	}

	@Test
	public void processKindsByName() throws Exception {
		setProcessName(SyravexClassLoader.ADAM_PROCESS);
		assertTrue(SyravexClassLoader.isAdamProcess());
		setProcessName(SyravexClassLoader.SEC_CORE_PROCESS);
		assertTrue(SyravexClassLoader.isLauncherProcess());
		// A name ending in ":opkwipe" counts as a wipe process and not as the adam process.
		setProcessName("com.x.SEC_APP:opkwipe");
		assertTrue(SyravexClassLoader.isWipeProcess());
		assertFalse(SyravexClassLoader.isAdamProcess());
	}

	@Test
	public void chmodSetsOwnerAndOthersBits() throws Exception {
		File file = File.createTempFile("opk", "-dx.jar");
		// Octal modes: 0644 gives owner rw, group r, others r; 0755 gives rwx, r-x, r-x. The group
		// bits are checked too.
		SyravexClassLoader.chmod(0644, file);
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
		SyravexClassLoader.chmod(0755, file);
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
		file.delete();
	}

	@Test
	public void instanceOfAndFieldByClassName() {
		assertTrue(SyravexClassLoader.instanceOf("text", "java.lang.CharSequence"));
		assertFalse(SyravexClassLoader.instanceOf("text", "java.lang.Integer"));
		// A class that cannot be found gives false rather than an exception.
		assertFalse(SyravexClassLoader.instanceOf("text", "com.syravex.Missing"));

		ContextWrapper wrapper = new ContextWrapper(RuntimeEnvironment.getApplication());
		// Reads the private mBase of ContextWrapper by naming the class that declares the field.
		assertEquals(RuntimeEnvironment.getApplication(), SyravexClassLoader.getField(wrapper, "mBase", "android.content.ContextWrapper"));
		try {
			// "text" is a String, not an Integer, so the lookup is expected to fail with a
			// RuntimeException whose cause is a ClassCastException.
			SyravexClassLoader.getField("text", "value", "java.lang.Integer");
			fail();
		} catch (RuntimeException e) {
			assertEquals(ClassCastException.class, e.getCause().getClass());
		}
	}

	/** Serves the platform's settings authority with the given sector package name. */
	public static class StateProvider extends ContentProvider {
		/**
		 * Static, so a test can change the answer between calls without holding the provider
		 * instance; each query returns one row holding this value, whatever the uri or selection.
		 */
		static String sector;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
			cursor.addRow(new Object[] { sector });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sectorPackageIsTakenOnlyWhenSignedLikeThisApp() throws Exception {
		// Registers the provider under the settings authority, so the sector lookup reads
		// StateProvider.sector.
		Robolectric.buildContentProvider(StateProvider.class).create("com.syravex.launcher.secure.settings");
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// This app is signed "aa": com.x.sector matches that signature and com.x.other, signed
		// "bb", does not.
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("aa") };
		for (String[] sector : new String[][] { { "com.x.sector", "aa" }, { "com.x.other", "bb" } }) {
			PackageInfo info = new PackageInfo();
			info.packageName = sector[0];
			info.signatures = new Signature[] { new Signature(sector[1]) };
			packages.installPackage(info);
		}
		Method sectorPackageName = SyravexClassLoader.class.getDeclaredMethod("getSectorPackageName", Context.class);
		sectorPackageName.setAccessible(true);

		StateProvider.sector = "com.x.other";
		// A sector package signed differently from this app gives null.
		assertNull(sectorPackageName.invoke(null, app));
		StateProvider.sector = "com.x.sector";
		assertEquals("com.x.sector", sectorPackageName.invoke(null, app));
	}

	@Test
	public void clearAppUserDataLogsFailureAndGoesOn() {
		// With the real system services the wipe logs nothing under the tag.
		SyravexClassLoader.clearAppUserData(RuntimeEnvironment.getApplication());
		assertTrue(ShadowLog.getLogsForTag("SyravexClassLoader").isEmpty());

		// Returning null from getSystemService leaves the wipe without an activity manager; the
		// call is expected to log the failure and return without throwing.
		ContextWrapper noActivityManager = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public Object getSystemService(String name) {
				return null;
			}
		};
		SyravexClassLoader.clearAppUserData(noActivityManager);
		assertEquals("Failed to wipe data for " + noActivityManager.getPackageName(),
				ShadowLog.getLogsForTag("SyravexClassLoader").get(0).msg);
	}
}
