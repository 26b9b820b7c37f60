/*
 * Static helpers that call a separate set of library classes only by name through reflection. This
 * class therefore compiles without those classes, but fails at runtime with a RuntimeException if
 * a target class or method is missing. Most public methods are thin wrappers over
 * invokeStaticMethod. createPackageContext combines package-name mapping, a permission check and a
 * class-loader swap, and getSharedPrefsFile rewrites preference file names per process. getField
 * and setField read and write private fields declared on an object's own class.
 */
package com.syravex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SmaliTemplateHelper {

	@Deprecated
	public static PackageManager getPackageManager(Application app) {
		return app.getBaseContext().getPackageManager();
	}

	/**
	 * The incoming name is first mapped by ensurePackageName, and the mapped name is what the
	 * platform receives. The context is replaced by the one from SyravexClassLoader.init only when
	 * three things hold: code was requested, the package differs from this app's own, and the
	 * permission check passes. Otherwise the plain platform context is returned.
	 */
	public static Context createPackageContext(Application app, String packageName, int flags)
			throws NameNotFoundException {

		packageName = ensurePackageName(packageName);
		Context context = app.getBaseContext().createPackageContext(packageName, flags);
		if ((flags & Context.CONTEXT_INCLUDE_CODE) != 0) {
			if (!app.getBaseContext().getPackageName().equals(packageName)) {
				if (hasSecAppPermission(context, packageName)) {
					context = SyravexClassLoader.init(context);
				}
			}
		}

		return context;

	}

	/**
	 * Looks up a method declared on the named class with exactly these parameter types and invokes
	 * it with a null receiver, so the target must be static. Every failure, including an exception
	 * thrown by the target itself and wrapped by reflection, is rethrown unchecked with the cause
	 * attached.
	 */
	public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes,
			Object... parameters) {
		try {
			Class<?> clazz = Class.forName(className);
			Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
			return method.invoke(null, parameters);
		} catch (Exception e) {
			throw new RuntimeException("invokeStaticMethod exception", e);
		}
	}

	/**
	 * When the test mock class is not on the class path, every manager counts as real.
	 */
	public static boolean isMockPackageManager(PackageManager pm) {
		boolean isMock = false;

		try {
			Class<?> clazz = Class.forName("android.test.mock.MockPackageManager");
			isMock = clazz.isInstance(pm);
		} catch (ClassNotFoundException e) {
			isMock = false;
		}

		return isMock;
	}

	/**
	 * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
	 * is not found and the call throws.
	 */
	public static Object getField(Object object, String fieldName) {
		try {
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			Object value = field.get(object);
			field.setAccessible(false);

			return value;
		} catch (Exception e) {
			throw new RuntimeException("getField", e);
		}
	}

	public static void setField(Object object, Object value, String fieldName) {
		try {
			Field field = object.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(object, value);
			field.setAccessible(false);
		} catch (Exception e) {
			throw new RuntimeException("getField", e);
		}
	}

	public static String ensureProviderHost(String authority) {
		return (String) invokeStaticMethod("com.syravex.content.SecureUri", "ensureProviderHost",
				new Class<?>[] { String.class }, authority);
	}

	public static Uri unensureProviderHost(Uri uri) {
		return (Uri) invokeStaticMethod("com.syravex.content.SecureUri", "unensureProviderHost",
				new Class<?>[] { Uri.class }, uri);
	}

	public static String unensureProviderHost(String data) {
		return (String) invokeStaticMethod("com.syravex.content.SecureUri", "unensureProviderHost",
				new Class<?>[] { String.class }, data);
	}

	public static String unensurePackageName(String packageName) {
		return (String) invokeStaticMethod("com.syravex.SecurePackageName", "unensurePackageName",
				new Class<?>[] { String.class }, packageName);
	}

	public static String ensurePackageName(String packageName) {
		return (String) invokeStaticMethod("com.syravex.SecurePackageName", "ensurePackageName",
				new Class<?>[] { String.class }, packageName);
	}

	private static boolean hasSecAppPermission(Context context, String packageName) {
		return (Boolean) invokeStaticMethod("com.syravex.content.SecurePermssion", "hasSecAppPermission",
				new Class<?>[] { Context.class, String.class }, context, packageName);
	}

	/**
	 * Passes a null context and intent with mode 2; the return value is discarded.
	 */
	public static void verifyComponentAllowed() {
		invokeStaticMethod("com.syravex.security.WipeData", "verifyComponentAllowed",
				new Class<?>[] { Context.class, Intent.class, int.class, boolean.class }, null, null, 2, true);
	}

	public static boolean verifyReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
		// The component check with mode 3 must pass first; a false result skips the receiver
		// initialisation entirely.
		boolean allowed = (Boolean) invokeStaticMethod("com.syravex.security.WipeData", "verifyComponentAllowed",
				new Class<?>[] { Context.class, Intent.class, int.class, boolean.class }, context, intent, 3, true);
		if (!allowed) {
			return false;
		}

		return (Boolean) invokeStaticMethod("com.syravex.content.SyravexBroadcastReceiver", "initOnReceive", new Class<?>[] {
				BroadcastReceiver.class, Context.class, Intent.class }, receiver, context, intent);
	}

	public static void waitUntilDone() {
		invokeStaticMethod("com.syravex.SyravexClassLoader", "waitUntilDone", new Class<?>[0]);
	}

	/**
	 * Example: with process "com.a.SEC_APP" and combined, "prefs" becomes "com.a.prefs" while
	 * "com.a.x" is kept. When not combined, "com.a_preferences" becomes
	 * "com.a.SEC_APP_preferences" and every other name is unchanged.
	 */
	public static String getSharedPrefsFile(String name) {

		String processName = (String) invokeStaticMethod("com.syravex.SyravexClassLoader", "getCurrentProcessName",
				new Class<?>[0]);

		boolean isCombined = (Boolean) invokeStaticMethod("com.syravex.SecureProcessName", "isCombined",
				new Class<?>[] { String.class }, processName);

		// Stripping the suffix before branching makes both branches compare against the base
		// process name.
		processName = processName.replace(".SEC_APP", "");

		if (isCombined) {
			if (!name.startsWith(processName)) {
				name = processName + "." + name;
			}
		} else {
			if (TextUtils.equals(name, processName + "_preferences")) {
				name = processName + ".SEC_APP_preferences";
			}
		}

		return name;
	}

	/**
	 * A class whose name starts with the library prefix is unwrapped to its direct superclass, one
	 * level only; null and all other classes are returned unchanged.
	 */
	public static Class getRealClass(Class clazz) {
		Class realClass = clazz;

		if (clazz != null) {
			if (clazz.getName().startsWith("com.syravex.seclib.Syravex")) {
				realClass = clazz.getSuperclass();
			}
		}

		return realClass;
	}
}
