package com.syravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContextWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class SyravexClassLoaderTest {

	private static void setProcessName(String name) throws Exception {
		Field field = SyravexClassLoader.class.getDeclaredField("sCurrentProcessName");
		field.setAccessible(true);
		field.set(null, name);
	}

	@After
	public void forgetProcessName() throws Exception {
		setProcessName(null);
	}

	@Test(timeout = 10000)
	public void timedWaitKeepsWaitingUntilDone() throws Exception {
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
		SyravexClassLoader.waitUntilDone(20);
		assertTrue(System.currentTimeMillis() - start >= 290);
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
		setProcessName("com.x.SEC_APP:opkwipe");
		assertTrue(SyravexClassLoader.isWipeProcess());
		assertFalse(SyravexClassLoader.isAdamProcess());
	}

	@Test
	public void chmodSetsOwnerAndOthersBits() throws Exception {
		File file = File.createTempFile("opk", "-dx.jar");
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
		assertFalse(SyravexClassLoader.instanceOf("text", "com.syravex.Missing"));

		ContextWrapper wrapper = new ContextWrapper(RuntimeEnvironment.getApplication());
		assertEquals(RuntimeEnvironment.getApplication(), SyravexClassLoader.getField(wrapper, "mBase", "android.content.ContextWrapper"));
		try {
			SyravexClassLoader.getField("text", "value", "java.lang.Integer");
			fail();
		} catch (RuntimeException e) {
			assertEquals(ClassCastException.class, e.getCause().getClass());
		}
	}

	@Test
	public void clearAppUserDataLogsFailureAndGoesOn() {
		SyravexClassLoader.clearAppUserData(RuntimeEnvironment.getApplication());
		assertTrue(ShadowLog.getLogsForTag("SyravexClassLoader").isEmpty());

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
