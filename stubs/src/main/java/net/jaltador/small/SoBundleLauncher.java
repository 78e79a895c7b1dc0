/*
 * Stand-in for the Small plug-in framework's SoBundleLauncher (net.jaltador.small): a launcher for
 * bundles shipped or downloaded as lib<package with '_'>.so files, chosen by the package type
 * (".app." for getSupportingTypes() "app").
 */
package net.jaltador.small;

import java.io.File;

import net.jaltador.small.util.BundleParser;
import net.jaltador.small.util.FileUtils;

public abstract class SoBundleLauncher extends BundleLauncher {

    protected abstract String[] getSupportingTypes();

    @Override
    public boolean preloadBundle(Bundle bundle) {
        String pkg = bundle.getPackageName();
        if (pkg == null) {
            return false;
        }
        for (String type : getSupportingTypes()) {
            if (pkg.contains("." + type + ".")) {
                bundle.setParser(new BundleParser(getBundleFile(pkg), pkg));
                return true;
            }
        }
        return false;
    }

    /** A downloaded file in the download path wins over the one shipped in the app's library dir. */
    private static File getBundleFile(String pkg) {
        String soName = "lib" + pkg.replaceAll("\\.", "_") + ".so";
        File patch = new File(FileUtils.getDownloadBundlePath(), soName);
        if (patch.exists()) {
            return patch;
        }
        return new File(Small.getContext().getApplicationInfo().nativeLibraryDir, soName);
    }
}
