/*
 * Stand-in for the Small plug-in framework's ReflectAccelerator (net.jaltador.small.util): the
 * hidden Android calls a launcher uses to add a bundle's code, native libraries and resources to
 * the host (class loader path list, AssetManager paths, the application's Resources).
 */
package net.jaltador.small.util;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectAccelerator {

    public static AssetManager newAssetManager() {
        try {
            return AssetManager.class.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void addAssetPaths(AssetManager assets, String[] paths) {
        try {
            Method add = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            add.setAccessible(true);
            for (String path : paths) {
                add.invoke(assets, path);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object newResources(Class cls, AssetManager assets, DisplayMetrics metrics, Configuration config) {
        try {
            return cls.getConstructor(AssetManager.class, DisplayMetrics.class, Configuration.class)
                    .newInstance(assets, metrics, config);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes the application's base context answer with the given resources. */
    public static void setResources(Application app, Resources resources) {
        Context base = app.getBaseContext();
        try {
            Field field = findField(base.getClass(), "mResources");
            field.setAccessible(true);
            field.set(base, resources);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Adds the bundles' files to the class loader's dex path list. */
    public static void expandDexPathList(ClassLoader cl, String[] dexPaths, DexFile[] dexFiles) {
        try {
            Object pathList = pathList(cl);
            Method add = pathList.getClass().getDeclaredMethod("addDexPath", String.class, File.class);
            add.setAccessible(true);
            for (String path : dexPaths) {
                add.invoke(pathList, path, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Adds the bundles' native library folders to the class loader's library search path. */
    public static void expandNativeLibraryDirectories(ClassLoader cl, List<File> libPaths) {
        try {
            Object pathList = pathList(cl);
            List<String> paths = new ArrayList<String>();
            for (File f : libPaths) {
                paths.add(f.getPath());
            }
            Method add = pathList.getClass().getDeclaredMethod("addNativePath", java.util.Collection.class);
            add.setAccessible(true);
            add.invoke(pathList, paths);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object pathList(ClassLoader cl) throws Exception {
        Field field = findField(cl.getClass(), "pathList");
        field.setAccessible(true);
        return field.get(cl);
    }

    private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
