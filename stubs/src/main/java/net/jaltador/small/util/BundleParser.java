/*
 * Stand-in for the Small plug-in framework's BundleParser (net.jaltador.small.util): what the
 * launcher needs to know about a bundle file (an APK zip): where it is, whether it carries
 * resources and which native library folder fits this device.
 */
package net.jaltador.small.util;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BundleParser {

    private final File sourceFile;
    private final String packageName;

    public BundleParser(File sourceFile, String packageName) {
        this.sourceFile = sourceFile;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSourcePath() {
        return sourceFile.getPath();
    }

    /** True when the bundle file has no compiled resources (resources.arsc). */
    public boolean isNonResources() {
        try {
            ZipFile zip = new ZipFile(sourceFile);
            try {
                return zip.getEntry("resources.arsc") == null;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return true;
        }
    }

    /** "lib/<abi>" of the first ABI of this device the bundle has libraries for, or null. */
    public String getLibraryDirectory() {
        try {
            ZipFile zip = new ZipFile(sourceFile);
            try {
                for (String abi : Build.SUPPORTED_ABIS) {
                    String dir = "lib/" + abi;
                    if (zip.stream().anyMatch(new Predicate<ZipEntry>() {
                        @Override
                        public boolean test(ZipEntry e) {
                            return e.getName().startsWith(dir + "/");
                        }
                    })) {
                        return dir;
                    }
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // not a readable zip: no libraries
        }
        return null;
    }
}
