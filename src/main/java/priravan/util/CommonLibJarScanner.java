/*
 * Extends Tomcat's standard jar scan with the jars of one shared folder. After the inherited scan
 * has gone through the webapp's own jars, each regular *.jar directly in the folder is opened and
 * passed to the same callback as a jar outside the webapp. A null folder, or one that cannot be
 * listed, leaves only the standard scan.
 */
package priravan.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.tomcat.Jar;
import org.apache.tomcat.JarScanType;
import org.apache.tomcat.JarScannerCallback;
import org.apache.tomcat.util.scan.JarFactory;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 共通ライブラリ置き場の jar もスキャンする JarScanner.<br/>
 * 標準のスキャンの後、置き場直下の *.jar を webapp 外の jar としてコールバックに渡す。<br/>
 */
public class CommonLibJarScanner extends StandardJarScanner {

    private static final Logger log = LoggerFactory.getLogger(CommonLibJarScanner.class);

    /**
     * Fixed at construction; null turns off the extra scan.
     */
    private final File commonLibFolder;

    /**
     * コンストラクタ
     *
     * @param commonLibFolder 共通ライブラリ置き場 (null なら標準のスキャンのみ)
     */
    public CommonLibJarScanner(File commonLibFolder) {
        this.commonLibFolder = commonLibFolder;
    }

    @Override
    public void scan(JarScanType scanType, ServletContext context, JarScannerCallback callback) {
        // The standard scan runs first, so the webapp's jars reach the callback before the shared
        // ones.
        super.scan(scanType, context, callback);
        // listFiles is not recursive, and it returns null when the folder is missing, is not a
        // directory or cannot be read, so the check below also covers those cases.
        File[] jarFiles = commonLibFolder == null ? null
                : commonLibFolder.listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
        if (jarFiles == null) {
            return;
        }
        for (File jarFile : jarFiles) {
            try (Jar jar = JarFactory.newInstance(jarFile.toURI().toURL())) {
                // A null webapp path and isWebapp false tell the callback that this jar does not
                // belong to the webapp.
                callback.scan(jar, null, false);
            } catch (IOException e) {
                // A jar that cannot be opened is logged and skipped, and the remaining jars are
                // still scanned.
                log.warn("CommonLibJarScanner.ScanError {}", jarFile, e);
            }
        }
    }
}
