/*
 * Loads bundle APKs of type "app" into the host process and sends their launches to a single web
 * activity. loadBundle caches one LoadedApk per package name in the static sLoadedApks map. For
 * each package it builds an optimized dex under the app's files/storage/<package> directory and
 * extracts native libraries there. The postSetUp overloads pass the cached entries to mergeApks,
 * which rebuilds the host Resources from the host APK plus every bundle that has resources.
 * mergeApks also hands the bundles' dex files and library directories to the host class loader.
 * Launching fills in a default Intent on the bundle before the superclass launch runs.
 */
package net.jaltador.small;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.jaltador.small.HWeb.BleWebActivity;
import net.jaltador.small.util.BundleParser;
import net.jaltador.small.util.FileUtils;
import net.jaltador.small.util.ReflectAccelerator;

/**
 * <p/>
 * This launcher will load the external APK as component. In this way, the
 * APK runs under the host package context, so the programmer can access
 * any file/data/db under the host app. The bundle's resources are merged
 * into the common resources structure of the host application.
 */
public class ApkBundleLauncher extends SoBundleLauncher {

    private static final String TAG = "ApkBundleLauncher";
    private static final String FILE_DEX = "bundle.dex";
    private static final String FD_STORAGE = "storage";

    /**
     * Shared by all instances and created lazily on the first loadBundle; it stays null until a
     * bundle has been loaded, and both postSetUp overloads check for that before merging.
     */
    private static ConcurrentHashMap<String, LoadedApk> sLoadedApks;

    /**
     * Per-package record built once by loadBundle and read later by mergeApks and mergeResources.
     */
    private static class LoadedApk {
        public String packageName;
        public String path; // source file path of the bundle
        public DexFile dexFile;
        public File packagePath; // extracted storage dir
        public File optDexFile; // optimized dex
        public File libraryPath; // extracted native library dir
        public boolean nonResources; // whether the bundle has no resources
    }

    @Override
    protected String[] getSupportingTypes() {
        return new String[]{"app"};
    }

    /**
     * The activity that prelaunchBundle targets when a bundle has no intent yet; a subclass can
     * override it to launch a different activity.
     */
    protected Class<? extends Activity> getActivityClass() {
	    return BleWebActivity.class;
    }
    
    @Override
    public void loadBundle(Bundle bundle) {
        super.loadBundle(bundle);

        String pkg = bundle.getPackageName();
        BundleParser parser = bundle.getParser();
        String apkPath = parser.getSourcePath();

        if (sLoadedApks == null) {
            sLoadedApks = new ConcurrentHashMap<String, LoadedApk>();
        }

        // A package already in the map is skipped, so repeated loadBundle calls for it reuse the
        // first dex load and library extraction instead of repeating them.
        LoadedApk apk = sLoadedApks.get(pkg);
        if (apk == null) {
            apk = new LoadedApk();
            apk.packageName = pkg;
            apk.path = apkPath;
            apk.nonResources = parser.isNonResources();

            // Prepare the storage dir of the package
            File storage = Small.getContext().getFileStreamPath(FD_STORAGE);
            // Each package gets its own directory, e.g. files/storage/com.example.app, which holds
            // bundle.dex and any extracted libraries.
            File packagePath = new File(storage, pkg);
            if (!packagePath.exists()) {
                packagePath.mkdirs();
            }
            apk.packagePath = packagePath;

            File optDexFile = new File(packagePath, FILE_DEX);
            apk.optDexFile = optDexFile;

            // Load optimized dex for further class loading
            try {
                // The APK at its source path is optimized into bundle.dex inside the package
                // directory; an IOException is rethrown unchecked, so the package is not added to
                // the map.
                apk.dexFile = DexFile.loadDex(apkPath, optDexFile.getPath(), 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Extract library files
            String libDir = parser.getLibraryDirectory();
            // Only bundles whose parser reports a library directory get a libraryPath; the others
            // keep null and are skipped when mergeApks collects native directories.
            if (libDir != null) {
                File libPath = new File(apk.packagePath, libDir);
                if (!libPath.exists() && !libPath.mkdirs()) {
                    throw new RuntimeException("Failed to create libPath: " + libPath);
                }
                try {
                    // Entries under libDir inside the APK are unzipped into the package directory,
                    // so they land in the libPath created above; libraryPath is set only after the
                    // unzip succeeds.
                    FileUtils.unZipFolder(new File(apk.path), apk.packagePath, libDir);
                    apk.libraryPath = libPath;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Stored last, so a bundle that failed any step above is not cached and a later
            // loadBundle starts over for it.
            sLoadedApks.put(pkg, apk);
        }
    }

    @Override
    public void launchBundle(Bundle bundle, Context context) {
        // Runs first so the bundle carries an intent before the superclass launch uses it.
        prelaunchBundle(bundle);
        super.launchBundle(bundle, context);
    }

    /**
     * Resources are built from every entry in sLoadedApks, not only from apks, so a single-package
     * merge still rebuilds the full set; dex paths and library directories come from apks alone.
     */
    private void mergeApks(Collection<LoadedApk> apks) {
        Application app = (Application) Small.getContext();
        Resources resources = mergeResources(app.getBaseContext(), sLoadedApks.values());
        ReflectAccelerator.setResources(app, resources);

        Context context = Small.getContext();
        ClassLoader cl = context.getClassLoader();

        int N = apks.size();
        int i = 0;
        // Both arrays are filled in the same iteration, so index i pairs a source path with its
        // loaded DexFile.
        String dexPaths[] = new String[N];
        DexFile dexFiles[] = new DexFile[N];
        for (LoadedApk apk : apks) {
            dexPaths[i] = apk.path;
            dexFiles[i++] = apk.dexFile;

            // An upgraded bundle's optimized dex is removed and its upgrade flag cleared, so the
            // flag is acted on once per upgrade.
            if (Small.getBundleUpgraded(apk.packageName)) {
                // Remove the existing dex file, thus we can make sure a fresh
                // dex file will be produced
                if (apk.optDexFile.exists()) {
                    apk.optDexFile.delete();
                }
                Small.setBundleUpgraded(apk.packageName, false);
            }
        }

        ReflectAccelerator.expandDexPathList(cl, dexPaths, dexFiles);

        List<File> libPathList = new ArrayList<File>();
        for (LoadedApk apk : apks) {
            if (apk.libraryPath != null) {
                libPathList.add(apk.libraryPath);
            }
        }
        // Skipped when no bundle extracted native libraries.
        if (libPathList.size() > 0) {
            ReflectAccelerator.expandNativeLibraryDirectories(cl, libPathList);
        }
    }

    /**
     * Builds a fresh AssetManager over the host APK and the bundle APKs, then wraps it in
     * Resources that reuse the host's display metrics and configuration.
     */
    private Resources mergeResources(Context hostContext, Collection<LoadedApk> apks) {
        AssetManager assetManager = ReflectAccelerator.newAssetManager();
        // Sized for the host plus every bundle, then trimmed. With three bundles, one of them
        // without resources, the array has four slots, i stops at three, and copyOf keeps the host
        // path and two bundle paths.
        String sources[] = new String[apks.size() + 1];

        // The host APK is always the first asset path.
        sources[0] = hostContext.getPackageResourcePath();
        int i = 1;
        for (LoadedApk apk : apks) {
            if (apk.nonResources) continue;
            sources[i++] = apk.path;
        }
        if (i != sources.length) {
            sources = Arrays.copyOf(sources, i);
        }
        ReflectAccelerator.addAssetPaths(assetManager, sources);

        final Resources hostResources = hostContext.getResources();
        final DisplayMetrics metrics = hostResources.getDisplayMetrics();
        final Configuration configuration = hostResources.getConfiguration();
        Resources resources = null;
        Class cls = hostResources.getClass();
        // A plain Resources is constructed directly. If the host uses a Resources subclass, that
        // same subclass is instantiated through ReflectAccelerator, so the replacement keeps the
        // host's type.
        if (cls == Resources.class) {
            resources = new Resources(assetManager, metrics, configuration);
        } else {
            resources = (Resources) ReflectAccelerator.newResources(cls, assetManager, metrics,
                    configuration);
        }

        return resources;
    }

    @Override
    public void postSetUp() {
        super.postSetUp();
        // A null map means loadBundle never ran, so there is nothing to merge.
        if (sLoadedApks == null) {
            Log.e(TAG, "Could not find any APK bundles!");
            return;
        }

        Collection<LoadedApk> apks = sLoadedApks.values();
        mergeApks(apks);
    }

    /**
     * Merges only the named package and returns quietly when it was never loaded; unlike the
     * no-argument overload, it does not call the superclass.
     */
    @Override
    public void postSetUp(String pkg) {
        if (sLoadedApks == null) {
            Log.e(TAG, "Could not find any APK bundles!");
            return;
        }

        LoadedApk apk = sLoadedApks.get(pkg);
        if (apk == null) return;

        Collection<LoadedApk> apks = new ArrayList<LoadedApk>();
        apks.add(apk);
        mergeApks(apks);
    }

    @Override
    public void prelaunchBundle(Bundle bundle) {
        super.prelaunchBundle(bundle);
        // Initialize the bundle intent to launch the web activity
        Intent intent = bundle.getIntent();
        // An intent already set on the bundle is left untouched, so these extras are added only
        // when the intent is first created.
        if (intent == null) {
            intent = new Intent(Small.getContext(), getActivityClass());

			if (bundle.getURL() != null) {
				intent.putExtra("url", bundle.getURL().toString());
			}
			
			String query = bundle.getQuery() ;
			if (query != null) {
				// The query is passed with a leading question mark, e.g. a=1 becomes ?a=1.
				intent.putExtra("small-query","?"+query) ;
			}
			
            intent.putExtra("pkgName", bundle.getPackageName());
            
            bundle.setIntent(intent);
        }
    }
    
    
    
    /**
     * Instantiates className through a public (Context, String) constructor, passing the given
     * context and the bundle's package name. Any reflective failure, including an exception thrown
     * by the constructor, is printed and the superclass version is tried instead. A null or empty
     * className returns null without trying either.
     */
    @Override
    public  <T> T createExplicitObject(Bundle bundle, Context context, String className) {
	    T t = null ; 
	    /*
	     * Create the object through its (Context, String) constructor
	    */
	    
	    if (!TextUtils.isEmpty(className)) {
		    try {
			    Class<?> clazz = Class.forName(className);
			    Class<?>[] parameterTypes = new Class<?>[] {Context.class,String.class};
			    Object[] params = new Object[] {context,bundle.getPackageName()};
			    Constructor<?> con = clazz.getConstructor(parameterTypes);
			    // The cast is unchecked, so a mismatched T fails only where the caller uses the
			    // result.
			    @SuppressWarnings("unchecked")
			    T instance = (T)con.newInstance(params);
			    t = instance ;
		    } catch (InstantiationException e) {
			    e.printStackTrace();
		    } catch (IllegalAccessException e) {
			    e.printStackTrace();
		    } catch (ClassNotFoundException e) {
			    e.printStackTrace();
		    } catch (NoSuchMethodException e) {
			    e.printStackTrace();
		    } catch (InvocationTargetException e) {
			    e.printStackTrace();
		    }
		
		    if (t == null) {
			    t = super.<T>createExplicitObject(bundle, context, className) ;
		    }
	    }


        return t ;

    }
}
