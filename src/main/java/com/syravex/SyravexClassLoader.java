/*
 * Builds a DexClassLoader over jars unpacked from assets or found in a sector package's data
 * directory. It then splices that loader in as the parent of the app's own class loader, so
 * classes in those jars resolve before the app's dex. init(Context) runs setup, which unpacks jars
 * once, collects their paths and creates this loader. Setup then rewires the parent field by
 * reflection, checks a marker class and releases waitUntilDone callers through setDone. init2 then
 * hooks libc and, outside the adam process, wraps the context. Process and package names are
 * cached in static fields.
 */
package com.syravex;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A ClassLoader that unpacks jars from the assets to the shared opk_jars directory and adds them to its path.
 * First searches for classes in the parent ClassLoader.
 */
public class SyravexClassLoader extends DexClassLoader {
    /**
     * Process names checked by isAdamProcess and isLauncherProcess. WIPE_PROCESS is matched as a
     * suffix by isWipeProcess, so any process whose name ends with it counts.
     */
    public static final String ADAM_PROCESS = "com.openpeak.adam";
    public static final String SEC_CORE_PROCESS = "com.syravex.sec_core";
    public static final String WIPE_PROCESS = ":opkwipe";

	private static final String TAG = "SyravexClassLoader";
    private static final boolean LOGV = false;

	private static final String OPK_TMP_DIR = ".opk-tmp";
	private static final String OPK_JARS = "opk_jars";
	private static final String SHARED = "shared";
	private static final int BUF_SIZE = 65536;

    // Permissions.
    private static final int EXEC = 0100;
    /**
     * Octal bit masks tested by chmod: the owner bits decide whether a permission is granted, and
     * the *_OTHER masks (group and other) decide whether it is owner-only.
     */
    private static final int READ = 0400;
    private static final int WRITE = 0200;
    private static final int EXEC_OTHER = 0011;
    private static final int READ_OTHER = 0044;
    private static final int WRITE_OTHER = 0022;

    private static final String RENAMING_DELEGATING_CLASS = "android.test.RenamingDelegatingContext";
    /**
     * Set after the first unpack, so later setup calls in the process skip copying the assets
     * again.
     */
    private static boolean sJarUnpacked = false;
	private static SyravexClassLoader sSyravexClassLoader = null;
    private static String sPackageName;
    private static String sSectorPackageName;
	private static String sCurrentProcessName;
    private static boolean sIsAdamProcess = false;
    /**
     * Guarded by sLock; set to true only after setup has checked the injected loader, and
     * waitUntilDone blocks until then.
     */
    private static volatile boolean sDone = false;
    private static final Object sLock = new Object();

    private static final String DESCRIPTOR = "openpeak";
    private static final Uri STATE_CONTENT_URI =
            Uri.parse("content://com.syravex.launcher.secure.settings/state");

	// keeps track of which classes are currently being retried in case there is a cyclic dependency
	private final List<String> mClassRetry = new ArrayList<String>();

    /**
     * The loader whose parent this loader is installed as; loadClass retries through it the
     * classes the parent chain and the jars cannot supply.
     */
    private ClassLoader mChildClassLoader;

    SyravexClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parentLoader) {
        super(dexPath, optimizedDirectory, libraryPath, parentLoader);
    }

	SyravexClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader child, ClassLoader parent) {
		super(dexPath, optimizedDirectory, libraryPath, parent);
		mChildClassLoader = child;
	}

    public static void setDone(boolean done) {
        synchronized (sLock) {
            sDone = done;
            if (done) {
                sLock.notifyAll();
            }
        }
    }


    /**
     * Blocks with no timeout until setDone(true) is called.
     */
    public static void waitUntilDone() {
        waitUntilDone(-1);
    }

    /**
     * The timeout only bounds each single wait, because the loop rechecks sDone and waits again.
     * So waitUntilDone(500) still blocks until setDone(true), waking every 500 ms. Interrupts are
     * swallowed and the wait resumes.
     */
    public static void waitUntilDone(int timeout) {
        synchronized (sLock) {
            while (!sDone) {
                try {
                    if (timeout == -1) {
                        sLock.wait();
                    } else {
                        sLock.wait(timeout);
                    }

                } catch (InterruptedException e) {
                }
            }
        }
    }

	/**
	 * Looks in the original parent chain and this loader's jars first, then falls back to the
	 * child loader; throws ClassNotFoundException when neither yields a class.
	 */
	@Override
	protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
		Class<?> clazz = null;

		// Strip the "SEC_APP" package segment out
		if (className.startsWith(sPackageName)
				|| className.startsWith("com.syravex.")
				|| className.endsWith(".R")
				|| className.contains(".R$")) {
			// For example a.b.SEC_APP.Foo becomes a.b.Foo, so the name matches the class in the
			// unpacked jars.
			className = className.replaceFirst(".SEC_APP.", ".");
		}

        // Outside the adam process, android.provider.ContactsContract classes are loaded here directly
        if (sIsAdamProcess || !className.startsWith("android.provider.ContactsContract")) {
            // Normal delegation: the original parent chain first, then this loader's dex path.
            try {
                clazz = super.loadClass(className, resolve);
            } catch (ClassNotFoundException ignored) {
                // clazz stays null, the child class loader is tried below
            }

        } else {
            // Skips the parent, so the jars' copy of these classes wins over the framework's; a
            // miss throws from findClass instead of reaching the child.
            clazz = findClass(className);
        }

		if (clazz == null) {
			// Scope this
			synchronized (mClassRetry) {
				// The child's parent is this loader, so asking the child can loop back here for
				// the same name. A name already being retried is skipped, which leaves clazz null
				// and ends in ClassNotFoundException instead of endless recursion.
				if (!mClassRetry.contains(className)) {
					mClassRetry.add(className);
					clazz = mChildClassLoader.loadClass(className);
					mClassRetry.remove(className);
				}
			}

		}

        if (clazz == null) {
            throw new ClassNotFoundException(className);
        }

		return clazz;
	}

    /**
     * Initializes SyravexClassLoader without a context.
     */
    public static synchronized void init() {
        init(null);
    }

    /**
     * Initializes SyravexClassLoader with a context.
     */
	public static synchronized Context init(Context context) {
		// In the adam process a call without a context does nothing, and isolated processes get
		// their context back untouched. Otherwise setup runs and an optional debugger hook is
		// invoked if its class exists. With a context, init2 then produces the returned context.
		if (context == null && isAdamProcess()) {
            return null;
        }

        if (isIsolatedProcess()) {
            return context;
        }

        setup(context);

        try {
            // Optional step: any failure, including the class being absent, is ignored.
            Class<?> debugUtils = Class.forName("com.syravex.DebugUtils");
            Method m = debugUtils.getDeclaredMethod("waitForDebugger", Context.class, String.class);
            m.invoke(null, context, "classLoader");
        } catch (Exception e) {
            // Ignore
        }

        // We are done if the context is null
        return (context == null) ? null : init2(context);
	}

    /**
     * Runs twice per init(Context), once directly and once from init2. The second run stops at the
     * re-entrancy check, because by then the parent field has already been replaced.
     */
    private static void setup(Context context) {
        // Unpack all jars
        context = getUsableContext(context);
        // True when this app ships its own jars in assets; its own data directory is then the jar
        // source instead of the sector package's.
        boolean local = false;
        if (context != null && sJarUnpacked == false) {
            local = unpackJars(context);
            sJarUnpacked = true;
        }

        // Read from ActivityThread; falls back to the context's package name when that yields
        // null.
        sPackageName = getCurrentPackageName();

        ClassLoader thisClassLoader;
        if (context == null) {
            thisClassLoader = SyravexClassLoader.class.getClassLoader();
        } else {
            if (sPackageName == null) {
                sPackageName = context.getPackageName();
            }
            thisClassLoader = context.getClassLoader();
        }

        try {
            // The field is read and set on the class as thisClassLoader resolves it, so that copy
            // also carries the process name even when it is a different Class object from this
            // one.
            Class<?> cl1 = thisClassLoader.loadClass(SyravexClassLoader.class.getName());
            Field f = cl1.getDeclaredField("sCurrentProcessName");
            f.setAccessible(true);
            String currentProcessName = (String) f.get(null);

            if (currentProcessName == null) {
                f.set(null, getProcessNameFromActivityThread());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Re-entrancy
        if (thisClassLoader.getParent() instanceof SyravexClassLoader) {
            // Reached on the second setup call of an init(Context) cycle, after the parent field
            // was already replaced.
            return;
        }

        // Build optimize dir.
        String optimizedDir = getDataDirForCurrentUser(sPackageName) + File.separator + OPK_TMP_DIR;
        File optimizedFile = new File(optimizedDir);
        if (!optimizedFile.exists()) {
            optimizedFile.mkdirs();
        }

        // Nothing more to do without a context
        if (context == null) {
            return;
        }

        // Build secure store directory.
        String sourcePackageName = local ? sPackageName : getSectorPackageName(context);
        // With local false, the jars are read from the sector package's shared/opk_jars, which
        // unpackJar made world-readable in that package's process.
        String secureStoreDir = getDataDirForCurrentUser(sourcePackageName) + File.separator + SHARED + File.separator + OPK_JARS;
        File dir = new File(secureStoreDir);
        String filenames = "";
        // Regular files are joined with the path separator, so a.jar and b.jar give
        // dir/a.jar:dir/b.jar; subdirectories such as extras are skipped.
        if (dir != null && dir.exists()) {
            String[] list = dir.list();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    File f = new File(secureStoreDir + File.separator + list[i]);
                    if (f.isFile()) {
                        filenames += f.getPath();
                        if (i != (list.length - 1)) {
                            filenames += File.pathSeparator;
                        }
                    }
                }
            }

            // Use the library name to load extra jars if available
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metadata = packageInfo.applicationInfo.metaData;

                if (metadata != null) {
                    // A meta-data value lib adds extras/opklib-dx.jar to the path when that exact
                    // file name exists.
                    String library = metadata.getString("syravex_extra_library");

                    if (!TextUtils.isEmpty(library)) {
                        File extraJars = new File(dir, "extras");
                        if (extraJars.exists()) {
                            String[] extraJarList = extraJars.list();
                            if (extraJarList != null) {
                                for (String extraFileName : extraJarList) {

                                    if (extraFileName.equals("opk" + library + "-dx.jar")) {
                                        filenames += File.pathSeparator + extraJars.getPath() + File.separator + extraFileName;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        // The parent is the app loader's original parent and the child is the app loader itself;
        // loadClass uses both links.
        sSyravexClassLoader = new SyravexClassLoader(filenames, optimizedDir, null, thisClassLoader, thisClassLoader.getParent());

        // A throwaway lookup whose ClassNotFoundException is swallowed.
        try {
            // Trigger an initial lookup; the result is ignored.
            sSyravexClassLoader.loadClass("ignored");
        } catch (ClassNotFoundException ex) {
        }

        // Put SyravexClassLoader in as our class loader's parent
        try {
            // Walks up from the app loader's class to the class that declares the parent field:
            // one level on older releases, two on those after HONEYCOMB_MR2.
            Class<?> classLoader = thisClassLoader.getClass().getSuperclass();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                classLoader = classLoader.getSuperclass();
            }
            Field parent = classLoader.getDeclaredField("parent");
            parent.setAccessible(true);
            // From here on, the app loader delegates to this loader before searching its own dex.
            parent.set(thisClassLoader, sSyravexClassLoader);

            /*
             * Sanity test
             */
            Class<?> cl2;
            try {
                // Class.forName uses this class's defining loader, so the marker class must now be
                // reachable through the new parent.
                cl2 = Class.forName("com.syravex.OpkClass");
            } catch (ClassNotFoundException e) {
                /*
                 * The classloader could not be validated, wipe the app data
                 */
                Log.w(TAG, "Failed to validate the classloader, so wiping...");
                // The parent field stays replaced, and setDone is not called on this path, so
                // waitUntilDone callers keep waiting.
                clearAppUserData(context);
                return;
            }

            Field f = cl2.getDeclaredField("DESCRIPTOR");
            String desc = (String) f.get(null);
            // A marker class that is found but carries another DESCRIPTOR value aborts setup with
            // an exception.
            if (!desc.equals(DESCRIPTOR)) {
                throw new RuntimeException("SyravexClassLoader failed");
            }
            // Only reached after a successful check; wakes all waitUntilDone callers.
            setDone(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getSectorPackageName(Context context) {
        // The name is cached only when the query finds one signed like this app. No result, or a
        // rejected one, re-queries, reports and wipes again on every call.
        if (sSectorPackageName == null) {
            ContentResolver cr = context.getContentResolver();
            // The selection string names the requested value; the first column of the first row is
            // taken as the package name.
            Cursor c = cr.query(STATE_CONTENT_URI, null, "sector_package_name", null, null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        sSectorPackageName = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }

            // Jars from the sector package run in this process, so a package that is not signed
            // like this app is not taken, whoever serves the settings authority.
            if (!TextUtils.isEmpty(sSectorPackageName) && context.getPackageManager().checkSignatures(
                    context.getPackageName(), sSectorPackageName) != PackageManager.SIGNATURE_MATCH) {
                sSectorPackageName = null;
            }

            // No sector package: report that the app is not granted and wipe its data
            if (TextUtils.isEmpty(sSectorPackageName)) {
                String appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
                String packageName = context.getPackageName();
                // The report query's cursor is only closed; its contents are not read.
                Cursor report = cr.query(STATE_CONTENT_URI, null, "secAppNotGranted", new String[] {appName, packageName}, null);
                if (report != null) {
                    report.close();
                }
                clearAppUserData(context);
            }
        }
        return sSectorPackageName;
    }

    /**
     * Calls setup again, which returns early once the loader is in place, then wires the libc hook
     * and the service layer. Any reflective failure aborts with a RuntimeException.
     */
    private static synchronized Context init2(Context context) {
        setup(context);

        Context syravexContext = getUsableContext(context);
        boolean isLauncherProcess = isLauncherProcess();
        // Stored for loadClass, which uses it to decide how ContactsContract classes load.
        sIsAdamProcess = isAdamProcess();

        try {
            Class<?> utils = Class.forName("com.syravex.io.NativeLibcHook");
            Method m = utils.getDeclaredMethod("init", Context.class, boolean.class);
            m.invoke(null, syravexContext, sIsAdamProcess);
        } catch (Exception e) {
            throw new RuntimeException("Error invoking NativeLibcHook.init", e);
        }

        // The adam process gets the unwrapped context. Other processes get it registered with
        // ServiceManager and wrapped by SyravexContext.
        if (!sIsAdamProcess) {
            try {
                ClassLoader cl = syravexContext.getClassLoader();
                Class<?> c = cl.loadClass("com.syravex.ServiceManager");
                Method m;
                String methodName = "init";
                // The launcher process only hands over its context through setContext; other
                // processes call init.
                if (isLauncherProcess) {
                    methodName = "setContext";
                }
                m = c.getDeclaredMethod(methodName, Context.class);
                m.invoke(null, syravexContext);

                // The context ServiceManager returns replaces the original one before
                // SyravexContext.newInstance wraps it.
                m = c.getDeclaredMethod("getContext");
                syravexContext = (Context) m.invoke(null);

                c = cl.loadClass("com.syravex.SyravexContext");
                m = c.getDeclaredMethod("newInstance", Context.class);
                syravexContext = (Context) m.invoke(null, syravexContext);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return syravexContext;
    }

	/**
	 * Copies bundled jars into shared/opk_jars under this package's data directory and returns
	 * whether the assets held any; an IOException becomes a RuntimeException.
	 */
	private static boolean unpackJars(final Context context) {
		boolean fromAssets = false;

		try {
			AssetManager assets = context.getAssets();
			final String[] jars = assets.list(OPK_JARS);

			if (jars != null && jars.length > 0) {
				fromAssets = true;

				String sharedDir = getDataDirForCurrentUser(context.getPackageName()) + File.separator + SHARED;
				File sharedStoragePath = new File(sharedDir);
				File jarDirectory = new File(sharedStoragePath, OPK_JARS);
				context.getFilesDir();

				if (sharedStoragePath != null) {
					if (!sharedStoragePath.exists()) {
						sharedStoragePath.mkdirs();
						// 0755 keeps the directory writable only by the owner while letting other
						// apps list and traverse it.
						chmod(0755, sharedStoragePath);
					}
				}

				if (jarDirectory != null) {
					if (!jarDirectory.exists()) {
						jarDirectory.mkdirs();
						chmod(0755, jarDirectory);
					}
				}

				String jarDirStr = jarDirectory.getAbsolutePath();
				for (String jarFileName : jars) {
					// From the top level, only names of the form opk...-dx.jar are copied, e.g.
					// opkcore-dx.jar; the extras below are copied whatever their names.
					if (jarFileName.startsWith("opk") && jarFileName.endsWith("-dx.jar")) {
						unpackJar(assets, jarDirStr, jarFileName);
					}
				}

                // Extra jars are stored in the "extras" directory.
                File extraJars = new File(jarDirectory, "extras");
                if (!extraJars.exists()) {
                    extraJars.mkdirs();
                    chmod(0755, extraJars);
                }

                // Unpack the extras as well
                String[] extraJarList = assets.list(OPK_JARS + File.separator + "extras");
                if (extraJarList != null) {
                    for (String extraFileName : extraJarList) {
                        if (!TextUtils.isEmpty(extraFileName)) {
                            unpackJar(assets, jarDirStr, "extras" + File.separator + extraFileName);
                        }
                    }
                }
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("error unpacking jars");
		}
		return fromAssets;
	}

	/**
	 * Copies one asset into jarDirStr unless an identical file is already there; returns true or
	 * throws a RuntimeException.
	 */
	private static boolean unpackJar(AssetManager assets, String jarDirStr, String jarFileName) {

		BufferedInputStream dexStream = null;

		OutputStream dexWriter = null;
		File toFile = new File(jarDirStr, jarFileName);

		try {
			dexStream = new BufferedInputStream(assets.open(OPK_JARS + File.separator + jarFileName));
			// Compared with the existing file's length before any content comparison.
			int size = dexStream.available();
			boolean needCopy = true;

			if (toFile.exists()) {
				// An existing file is kept only when its length and content match the asset.
				if (size == toFile.length() && sameContent(assets.open(OPK_JARS + File.separator + jarFileName), toFile)) {
					needCopy = false;
					dexStream.close();
				}
			}

			if (needCopy) {
				dexWriter = new BufferedOutputStream(new FileOutputStream(toFile));
				byte[] buf = new byte[BUF_SIZE];
				int len;
				while ((len = dexStream.read(buf, 0, BUF_SIZE)) > 0) {
					dexWriter.write(buf, 0, len);
				}
				dexWriter.close();
				dexStream.close();
				// 0644 lets other packages' processes read the jar, as setup does when it builds
				// its path from this package's shared/opk_jars.
				chmod(0644, toFile);
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			if (dexWriter != null) {
				try {
					dexWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dexStream != null) {
				try {
					dexStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			throw new RuntimeException("error unpacking jars");
		}

		return true;
	}

	/**
	 * Compares byte by byte and returns true only when both streams end at the same point; any
	 * differing byte, or one stream ending early, returns false. Closes both streams, including
	 * the caller's asset stream.
	 */
	private static boolean sameContent(InputStream asset, File file) throws IOException {
		InputStream in = new BufferedInputStream(asset);
		InputStream current = new BufferedInputStream(new FileInputStream(file));
		try {
			int b;
			while ((b = in.read()) == current.read()) {
				if (b == -1) {
					return true;
				}
			}
			return false;
		} finally {
			in.close();
			current.close();
		}
	}

    /**
     * Follows ActivityThread.mBoundApplication.info to the bound package's name; returns null
     * without an ActivityThread, and any reflective failure throws.
     */
    private static String getCurrentPackageName() {
        String pn = null;

        try {
            // ActivityThread.currentActivityThread().mBoundApplication.info.getPackageName()
            ActivityThread at = ActivityThread.currentActivityThread();

            if (at != null) {
                Field f = ActivityThread.class.getDeclaredField("mBoundApplication");
                f.setAccessible(true);
                Object appBindData = f.get(at);

                f = appBindData.getClass().getDeclaredField("info");
                f.setAccessible(true);
                Object info = f.get(appBindData);

                Method m = info.getClass().getDeclaredMethod("getPackageName");
                pn = (String) m.invoke(info);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return pn;
    }

    /**
     * ownerOnly is true when the mode has no group or other bit for that permission. For example,
     * 0644 gives read to all, write to the owner only and no execute; 0755 also gives execute to
     * all.
     */
    public static void chmod(int mode, File file) {
        if (file != null && file.exists()) {
            file.setReadable((mode & READ) != 0, (mode & READ_OTHER) == 0);
            file.setWritable((mode & WRITE) != 0, (mode & WRITE_OTHER) == 0);
            file.setExecutable((mode & EXEC) != 0, (mode & EXEC_OTHER) == 0);
        }
    }

    /**
     * Strips wrappers until a plain context remains: RenamingDelegatingContext through its
     * mFileContext field, and ContextWrapper through getBaseContext. A result whose class is in an
     * android.test package throws, and a null input returns null.
     */
    private static Context getUsableContext(Context context) {
        Context realContext = context;
        while (true) {
            if (realContext != null) {
                if (instanceOf(realContext, RENAMING_DELEGATING_CLASS)) {
                    realContext = (Context) getField(realContext, "mFileContext", RENAMING_DELEGATING_CLASS);
                    continue;
                }

                if (realContext instanceof ContextWrapper)
                {
                    realContext = ((ContextWrapper) realContext).getBaseContext();
                }
                else
                {
                    break;
                }

            }
            else
            {
                break;
            }
        }

        if (realContext != null)
        {
            Class<?> clazz = realContext.getClass();
            if (clazz.getPackage().getName().startsWith("android.test"))
            {
                throw new RuntimeException("error unable to obtain a usable context, context=" + context);
            }
        }

        return realContext;
    }


    /**
     * Returns false when the named class cannot be loaded.
     */
    public static boolean instanceOf(Object obj, String className) {
        boolean instanceOf = false;

        try {
            Class<?> clazz = Class.forName(className);
            instanceOf = clazz.isInstance(obj);
        } catch (ClassNotFoundException e) {

        }
        return instanceOf;
    }


    /**
     * Looks only at fields declared on the object's runtime class, not on its superclasses.
     */
    private static Object getField(Object object, String fieldName) {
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

    /**
     * The cast only checks the type; the field is still looked up on the object's runtime class.
     */
    public static Object getField(Object object, String fieldName, String className) {
        @SuppressWarnings("rawtypes")
        Class clazz;
        try {
            clazz = Class.forName(className);
            Object obj = clazz.cast(object);
            return getField(obj, fieldName);
        } catch (Exception e) {
            throw new RuntimeException("getField", e);
        }
    }

    /**
     * Calls ActivityManager.clearApplicationUserData by reflection with a no-op observer; a
     * failure is only logged.
     */
    public static void clearAppUserData(Context applicationContext)
    {
        String packageName = applicationContext.getPackageName();

        try
        {
            ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            Method function = ActivityManager.class.getMethod("clearApplicationUserData", String.class, IPackageDataObserver.class);

            IPackageDataObserver.Stub stub = new IPackageDataObserver.Stub()
            {
                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded)
                {
                }
            };

            function.invoke(am, packageName, stub);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to wipe data for " + packageName);
        }
    }

    /**
     * Each process check compares the cached process name, and an unknown name yields false.
     */
    public static boolean isLauncherProcess() {
        String processName = getProcessNameFromActivityThread();
        return (processName == null) ? false : SEC_CORE_PROCESS.equals(processName);
    }

    public static boolean isAdamProcess() {
        String processName = getProcessNameFromActivityThread();
        return (processName == null) ? false : ADAM_PROCESS.equals(processName);
    }

    public static boolean isWipeProcess() {
        String processName = getProcessNameFromActivityThread();
        return (processName == null) ? false : processName.endsWith(WIPE_PROCESS);
    }

    /**
     * Maps a uid to its user id by reflection, through UserId before JELLY_BEAN_MR1 and UserHandle
     * from then on.
     */
    private static int getUserId(int uid) {
        String className;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            className = "android.os.UserId";
        } else {
            className = "android.os.UserHandle";
        }

        try {
            Class<?> clazz = Class.forName(className);
            Method m = clazz.getDeclaredMethod("getUserId", int.class);
            return (Integer) m.invoke(null, uid);
        } catch (Exception e) {
            throw new RuntimeException("Error invoking getUserId, e=", e);
        }
    }

    /** Returns the data directory of the given package for the current user.
     */
    public static String getDataDirForCurrentUser(String packageName) {
        // Before JELLY_BEAN the path is fixed; later releases ask PackageManager.getDataDirForUser
        // for the calling uid's user.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return "/data/data/" + packageName;
        }

        try {
            Class<?> clazz = Class.forName("android.content.pm.PackageManager");
            Method m = clazz.getDeclaredMethod("getDataDirForUser", int.class, String.class);
            int userId = getUserId(android.os.Process.myUid());

            return (String) m.invoke(null, userId, packageName);
        } catch (Exception e) {
            throw new RuntimeException("Error invoking getDataDirForUser, e=", e);
        }
    }

    /**
     * Returns false when Process.isIsolated is unavailable or fails.
     */
    public static boolean isIsolatedProcess() {
        boolean isIsolated = false;

        try {
            Class<?> clazz = Class.forName("android.os.Process");
            Method m = clazz.getDeclaredMethod("isIsolated");
            isIsolated = (boolean) m.invoke(null);
        } catch (Exception e) {
            // Ignore
        }

        return isIsolated;
    }

    /**
     * Null until setup or a process check has filled the cache.
     */
    public static String getCurrentProcessName() {
        return sCurrentProcessName;
    }

    /**
     * Caches the first non-null name from mBoundApplication.processName; a null bound application
     * leaves the cache empty, so later calls retry.
     */
    private static String getProcessNameFromActivityThread() {
        if (sCurrentProcessName == null) {
            try {
                Object boundApp = getField(ActivityThread.currentActivityThread(), "mBoundApplication");
                if (boundApp != null) {
                    sCurrentProcessName = (String) getField(boundApp, "processName");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return sCurrentProcessName;
    }
}
