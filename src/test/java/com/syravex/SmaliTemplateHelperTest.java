/*
 * Checks SmaliTemplateHelper's static utilities under Robolectric. They cover adding and removing
 * the .SEC_APP ending on package names and content-provider hosts, package contexts and the
 * package manager, reflective static calls and field access, and component and receiver checks.
 * They also cover shared-preference file names, class unwrapping, and waiting on
 * SyravexClassLoader's done flag. Holder and SubHolder supply a private field to reach both
 * directly and through a subclass.
 */
package com.syravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.syravex.seclib.SyravexWrapped;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmaliTemplateHelperTest {

	static class Holder {
		private String value = "first";
	}

	static class SubHolder extends Holder {
	}

	@Test
	public void namesAndProviderHostsGainAndLoseSecAppEnding() {
		// Adding the ending is idempotent, so a name that already ends in .SEC_APP comes back
		// unchanged; removing it restores the host in both the Uri and the String forms.
		assertEquals("com.x.SEC_APP", SmaliTemplateHelper.ensurePackageName("com.x"));
		assertEquals("com.x.SEC_APP", SmaliTemplateHelper.ensurePackageName("com.x.SEC_APP"));
		assertEquals("com.x", SmaliTemplateHelper.unensurePackageName("com.x.SEC_APP"));
		assertEquals("com.x.files.SEC_APP", SmaliTemplateHelper.ensureProviderHost("com.x.files"));
		assertEquals(Uri.parse("content://com.x.files/docs/1"),
				SmaliTemplateHelper.unensureProviderHost(Uri.parse("content://com.x.files.SEC_APP/docs/1")));
		assertEquals("content://com.x.files/docs/1", SmaliTemplateHelper.unensureProviderHost("content://com.x.files.SEC_APP/docs/1"));
	}

	@Test
	public void createPackageContextForOwnAndOtherPackages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String own = app.getPackageName();
		assertEquals(own, SmaliTemplateHelper.createPackageContext(app, own, Context.CONTEXT_INCLUDE_CODE).getPackageName());

		// The other package is installed only under its .SEC_APP name, so asking for com.other
		// must resolve to it with or without CONTEXT_INCLUDE_CODE. A package installed under
		// neither name throws NameNotFoundException.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.SEC_APP";
		shadowOf(app.getPackageManager()).installPackage(other);
		assertEquals("com.other.SEC_APP", SmaliTemplateHelper.createPackageContext(app, "com.other", Context.CONTEXT_INCLUDE_CODE).getPackageName());
		assertEquals("com.other.SEC_APP", SmaliTemplateHelper.createPackageContext(app, "com.other", 0).getPackageName());
		try {
			SmaliTemplateHelper.createPackageContext(app, "com.missing", 0);
			fail();
		} catch (NameNotFoundException expected) {
		}
		assertSame(app.getBaseContext().getPackageManager(), SmaliTemplateHelper.getPackageManager(app));
		assertFalse(SmaliTemplateHelper.isMockPackageManager(app.getPackageManager()));
	}

	@Test
	public void invokeStaticMethodWrapsEveryFailure() {
		// Each failure, whether of the class lookup, the method lookup or the call itself, comes
		// back as a RuntimeException caused by the reflective exception. Here "x" makes parseInt
		// throw, which arrives wrapped in InvocationTargetException.
		assertEquals(42, SmaliTemplateHelper.invokeStaticMethod("java.lang.Integer", "parseInt", new Class<?>[] { String.class }, "42"));
		String[][] calls = { { "com.syravex.Missing", "parseInt" }, { "java.lang.Integer", "missing" }, { "java.lang.Integer", "parseInt" } };
		Class<?>[] causes = { ClassNotFoundException.class, NoSuchMethodException.class, InvocationTargetException.class };
		for (int i = 0; i < calls.length; i++) {
			try {
				SmaliTemplateHelper.invokeStaticMethod(calls[i][0], calls[i][1], new Class<?>[] { String.class }, "x");
				fail();
			} catch (RuntimeException e) {
				assertEquals(causes[i], e.getCause().getClass());
			}
		}
	}

	@Test
	public void fieldsOfTheObjectsOwnClass() {
		Holder holder = new Holder();
		SmaliTemplateHelper.setField(holder, "second", "value");
		assertEquals("second", SmaliTemplateHelper.getField(holder, "value"));
		try {
			// The lookup uses only the object's own class, so a field declared in the superclass
			// is not found from SubHolder.
			SmaliTemplateHelper.getField(new SubHolder(), "value");
			fail();
		} catch (RuntimeException e) {
			assertEquals(NoSuchFieldException.class, e.getCause().getClass());
		}
	}

	@Test
	public void componentAndReceiverChecksLetThemGoOn() {
		SmaliTemplateHelper.verifyComponentAllowed();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
			}
		};
		assertTrue(SmaliTemplateHelper.verifyReceiver(receiver, RuntimeEnvironment.getApplication(), new Intent("x")));
	}

	@Test
	public void sharedPrefsFileRenamedOnceProcessKnown() {
		// Called first so the current process name is known. That package's default preferences
		// file then gains .SEC_APP before _preferences, while other file names pass through
		// unchanged.
		SyravexClassLoader.isAdamProcess();
		String packageName = SecurePackageName.unensurePackageName(SyravexClassLoader.getCurrentProcessName());
		assertEquals(packageName + ".SEC_APP_preferences", SmaliTemplateHelper.getSharedPrefsFile(packageName + "_preferences"));
		assertEquals("settings", SmaliTemplateHelper.getSharedPrefsFile("settings"));
	}

	@Test
	public void realClassUnwrapsOnePlatformWrapper() {
		// SyravexWrapped unwraps to ArrayList, an ordinary class comes back as is, and null gives
		// null.
		assertEquals(ArrayList.class, SmaliTemplateHelper.getRealClass(SyravexWrapped.class));
		assertEquals(String.class, SmaliTemplateHelper.getRealClass(String.class));
		assertNull(SmaliTemplateHelper.getRealClass(null));
	}

	@Test(timeout = 10000)
	public void waitUntilDoneReturnsOnceDone() throws Exception {
		// Starting with done false and setting it from another thread checks that waitUntilDone
		// returns once the flag flips; the 10 s timeout fails the test if it never does.
		SyravexClassLoader.setDone(false);
		Thread loader = new Thread() {
			public void run() {
				SyravexClassLoader.setDone(true);
			}
		};
		loader.start();
		SmaliTemplateHelper.waitUntilDone();
		loader.join();
	}
}
