/*
 * Starts an embedded Tomcat from command-line options, optionally merged with arguments read line
 * by line from a URL. The constructor runs a fixed sequence of init steps against one shared
 * Tomcat instance: prepare directories and expand WARs, set users and roles, build the HTTP and
 * HTTPS connectors, set the realm, control port, host and access log, then register every
 * collected webapp. It then starts Tomcat and blocks in the server's await loop. The shutdown hook
 * calls shutdown() when the JVM exits.
 */
package priravan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.startup.ExpandWar;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import priravan.cli.OptionsFactory;
import priravan.util.CommonLibJarScanner;

public class Launcher implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(Launcher.class);

    /**
     * Used as the WAR directory when neither webroot nor webappsDir is given: ".priravan/war"
     * under the JVM's working directory.
     */
    private static final String DEFAULT_WEBAPPDIR = String.format("%s/.priravan/war", System.getProperty("user.dir"));

    private static final CommandLineParser parser = new DefaultParser();

    private final CommandLine cmdLine;
    private final Tomcat tomcat = new Tomcat();

    /**
     * Non-null only when the webroot option was given; scanWebapp reads it to decide whether to
     * list directories as webapps.
     */
    private File webroot = null;
    private File webappsDir = null;
    /**
     * Maps each context path to the directory served there; the empty key is the root context.
     * initDirectory and scanWebapp fill it, and scanWebapp then registers each entry.
     */
    private Map<String, File> webapps = new HashMap<>();

    /**
     * entry point.
     *
     * @param args 起動引数
     * @throws Exception エラー発生時
     */
    public static void main(String[] args) throws Exception {

        Options options = OptionsFactory.getDefaultOptions();
        // A first parse is needed only to learn whether confUrl was given.
        CommandLine cmdLine = parser.parse(options, args);
        // 起動引数の読み込み
        if (cmdLine.hasOption("confUrl")) {
            List<String> fileArgs = readConfFile(cmdLine);
            fileArgs.addAll(Arrays.asList(args));
            // File lines come first and the real arguments follow them; the merged list is parsed
            // again from scratch.
            args = fileArgs.toArray(args);
            log.debug("args:{}", Arrays.asList(args));
            cmdLine = parser.parse(options, args);
        }

        // Help is printed when asked for, or when no source of webapps (webroot, warfile or
        // webappsDir) is given.
        if (cmdLine.hasOption("help")
                || !cmdLine.hasOption("webroot") && !cmdLine.hasOption("warfile") && !cmdLine.hasOption("webappsDir")) {
            OptionsFactory.printHelp();
        } else {
            try {
                // The constructor returns only after the server stops awaiting, so any startup
                // failure ends up in this catch and is logged rather than rethrown.
                new Launcher(cmdLine);
            } catch (Throwable err) {
                log.error("Launcher.ContainerStartupError", err);
            }
        }
    }


    /**
     * 起動引数ファイル読み込み.<br />
     * URL指定で各行引数書き込みになる<br/>
     *
     * @param cmdLine 起動引数
     * @return 引数リスト
     * @throws IOException    I/Oエラー発生時
     * @throws ParseException 起動引数
     */
    private static List<String> readConfFile(CommandLine cmdLine) throws IOException, ParseException {
        // Each non-empty line becomes exactly one argument, untrimmed, so an option and its value
        // must sit on separate lines.
        URL url = cmdLine.getParsedOptionValue("confUrl");
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
        try {
            List<String> args = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.length() > 0) {
                    args.add(line);
                }
            }
            return args;
        } finally {
            reader.close();
        }
    }

    /**
     * アプリケーションサーバ起動
     *
     * @param cmdLine 起動引数
     * @throws Exception エラー発生時
     */
    public Launcher(CommandLine cmdLine) throws Exception {
        this.cmdLine = cmdLine;

        // initDirectory must come first because it sets Tomcat's base directory, which has to be
        // in place before later steps make Tomcat create its server, and because scanWebapp relies
        // on webappsDir and webapps.
        initDirectory();
        initTomcat();
        initConnector();
        initSSLConnector();
        initEngine();
        initServer();
        initHost();
        initAccessLog();
        scanWebapp(cmdLine.getParsedOptionValue("commonLibFolder"));

        // The shutdown hook is registered only after a successful start; await then blocks this
        // thread until a shutdown command arrives on the control port.
        tomcat.start();

        // add shutdown hook
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
        tomcat.getServer().await();
    }

    /**
     * Tomcat 用ディレクトリ初期化
     *
     * @throws MalformedURLException URLエラー発生時
     * @throws IOException           I/Oエラー発生時
     */
    private void initDirectory() throws MalformedURLException, IOException {
        final String webrootPath = cmdLine.getOptionValue("webroot");
        final String warfilePath = cmdLine.getOptionValue("warfile");
        String webappsDirPath = cmdLine.getOptionValue("webappsDir");

        // webroot指定があれば、それを使う
        if (webrootPath != null) {
            // In webroot mode the directory is served as-is at the prefix (root by default), and
            // webappsDir points at its WEB-INF only to hold the work directory.
            this.webroot = new File(webrootPath);
            this.webappsDir = new File(webroot, "WEB-INF");
            webapps.put(cmdLine.getOptionValue("prefix", ""), webroot);
        } else {
            // WAR 置き場を準備する
            webappsDirPath = webappsDirPath != null ? webappsDirPath : DEFAULT_WEBAPPDIR;
            webappsDir = new File(webappsDirPath);
            webappsDir.mkdirs();
            log.debug("webappsDir=>{}", webappsDir);

            // This host is never added to Tomcat; it only gives ExpandWar the appBase to expand
            // WARs into.
            StandardHost host = new StandardHost();
            // ここに直接 WAR を置いても展開する
            host.setAppBase(webappsDirPath);

            if (warfilePath != null) {
                // 単発の場合
                File warfile = new File(warfilePath);
                log.debug("warUri=>{}", warfile.toURI());
                URL jarUrl = new URL(String.format("jar:%s!/", warfile.toURI()));
                log.debug("warJarUrl=>{}", jarUrl);
                // The context name comes from the file name, and the prefix option overrides it.
                // For example "shop.war" gives "shop", which expands to webappsDir/shop;
                // scanWebapp later serves it as "/shop".
                String contextPath = warfile.getName().replaceFirst("\\.war$", "");
                contextPath = cmdLine.getOptionValue("prefix", contextPath);
                // The leading slash is removed because the name is used as a directory under
                // webappsDir.
                contextPath = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
                if (contextPath.isEmpty()) {
                    // The root prefix ("/" or "") expands into ROOT, which is served at the root.
                    contextPath = "ROOT";
                    webapps.put("", new File(webappsDir, contextPath));
                }
                File warExpandDir = new File(webappsDir, contextPath);
                // An existing expansion is deleted so that the WAR is always unpacked fresh rather
                // than merged with old contents.
                if (warExpandDir.exists()) {
                    ExpandWar.delete(warExpandDir);
                }
                ExpandWar.expand(host, jarUrl, contextPath);
            } else {
                // 複数の場合
                File[] warFiles = webappsDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isFile() && !pathname.isHidden() && pathname.getName().endsWith(".war");
                    }
                });
                // Each WAR expands to a directory named after the file without ".war", replacing
                // any earlier expansion. scanWebapp then finds these directories.
                for (File warfile : warFiles) {
                    String contextPath = warfile.getName().replaceFirst("\\.war$", "");
                    URL jarUrl = new URL(String.format("jar:%s!/", warfile.toURI()));
                    File warExpandDir = new File(webappsDir, contextPath);
                    if (warExpandDir.exists()) {
                        ExpandWar.delete(warExpandDir);
                    }
                    ExpandWar.expand(host, jarUrl, contextPath);
                }
            }
        }
        // The work directory is wiped on every start. Its leading dot makes it hidden on Unix-like
        // systems, so scanWebapp does not treat it as a webapp.
        File workDir = new File(webappsDir, ".tmp");
        ExpandWar.delete(workDir);
        tomcat.setBaseDir(workDir.getAbsolutePath());
    }

    /**
     * Tomcat 初期化
     *
     * @throws ParseException 起動引数エラー
     * @throws IOException    I/O エラー
     */
    private void initTomcat() throws ParseException, IOException {
        if (cmdLine.hasOption("httpPort")) {
            log.debug("httpPort:{}", (Object) cmdLine.getParsedOptionValue("httpPort"));
            tomcat.setPort(((Number) cmdLine.getParsedOptionValue("httpPort")).intValue());
        }

        if (cmdLine.hasOption("argumentsRealm.roles")) {
            // The option carries two values: [0] is the user and [1] a comma-separated role list.
            // Whitespace around the commas is dropped, so "admin , user" gives two roles.
            String[] roles = cmdLine.getOptionValues("argumentsRealm.roles")[1].split("\\s*,\\s*");
            for (String role : roles) {
                tomcat.addRole(cmdLine.getOptionValues("argumentsRealm.roles")[0], role);
            }
        }

        if (cmdLine.hasOption("argumentsRealm.passwd")) {
            // The two values are the user name and the password, in that order.
            tomcat.addUser(cmdLine.getOptionValues("argumentsRealm.passwd")[0],
                    cmdLine.getOptionValues("argumentsRealm.passwd")[1]);
        }

        if (cmdLine.hasOption("fileRealm.configFile")) {
            File realmConfigFile = cmdLine.getParsedOptionValue("fileRealm.configFile");
            // Each valid line of the file yields one user with its password and roles; see
            // readRealmConfigFile for the format.
            List<RealmConfig> realms = readRealmConfigFile(realmConfigFile);
            for (RealmConfig config : realms) {
                tomcat.addUser(config.getUser(), config.getPassword());
                for (String role : config.getRoles()) {
                    tomcat.addRole(config.getUser(), role);
                }
            }
        }
    }

    /**
     * Tomcat の Connector 初期化
     *
     * @throws ParseException 起動引数エラー
     */
    private void initConnector() throws ParseException {
        if (cmdLine.hasOption("httpListenAddress")) {
            tomcat.getConnector().setProperty("address", cmdLine.getOptionValue("httpListenAddress"));
        }
        if (cmdLine.hasOption("httpKeepAliveTimeout")) {
            tomcat.getConnector().setProperty("keepAliveTimeout",
                    cmdLine.getParsedOptionValue("httpKeepAliveTimeout").toString());
        }
        // This is set on every start, whatever options are given; initSSLConnector sets the same
        // value for HTTPS.
        tomcat.getConnector().setProperty("maxPostSize", "0");

    }

    /**
     * Tomcat のコンテナ-SSL-コネクタ生成
     *
     * @throws ParseException 起動引数エラー
     */
    private void initSSLConnector() throws ParseException {
        if (cmdLine.hasOption("httpsPort")) {
            // An HTTPS connector is built only when httpsPort is given, and it is added next to
            // the default HTTP connector.
            Connector httpsConn = new Connector("HTTP/1.1");
            httpsConn.setScheme("https");
            httpsConn.setSecure(true);
            httpsConn.setProperty("SSLEnabled", "true");
            httpsConn.setPort(((Number) cmdLine.getParsedOptionValue("httpsPort")).intValue());

            if (cmdLine.hasOption("httpsListenAddress")) {
                httpsConn.setProperty("address", cmdLine.getOptionValue("httpsListenAddress"));
            }
            if (cmdLine.hasOption("httpsKeepAliveTimeout")) {
                httpsConn.setProperty("keepAliveTimeout",
                        cmdLine.getParsedOptionValue("httpsKeepAliveTimeout").toString());
            }
            httpsConn.setProperty("maxPostSize", "0");

            if (cmdLine.hasOption("httpsKeyStore")) {
                httpsConn.setProperty("keystoreFile", cmdLine.getOptionValue("httpsKeyStore"));
            }
            if (cmdLine.hasOption("httpsKeyStorePassword")) {
                httpsConn.setProperty("keystorePass", cmdLine.getOptionValue("httpsKeyStorePassword"));
            }

            // keystoreType falls back to "JKS" and sslProtocol to "TLS" when those options are
            // absent.
            httpsConn.setProperty("keystoreType", cmdLine.getOptionValue("httpsKeystoreType", "JKS"));
            httpsConn.setProperty("sslProtocol", cmdLine.getOptionValue("sslProtocol", "TLS"));
            if (cmdLine.hasOption("ciphers")) {
                httpsConn.setProperty("ciphers", cmdLine.getOptionValue("ciphers"));
            }
            if (cmdLine.hasOption("httpsKeyManagerType")) {
                httpsConn.setProperty("algorithm", cmdLine.getOptionValue("httpsKeyManagerType"));
            }

            tomcat.getService().addConnector(httpsConn);
        }
    }

    /**
     * Tomcat の Engine 初期化
     *
     * @throws InstantiationException Realm 生成異常
     * @throws IllegalAccessException Realm 生成異常
     * @throws ClassNotFoundException Realm クラス未定義
     */
    private void initEngine() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (cmdLine.hasOption("realmClassName")) {
            String realmClassName = cmdLine.getOptionValue("realmClassName");
            // The named class must have an accessible no-argument constructor and implement Realm;
            // otherwise this throws and startup fails.
            tomcat.getEngine().setRealm((Realm) Class.forName(realmClassName).newInstance());
        }
    }

    /**
     * Tomcat の Server 初期化
     *
     * @throws ParseException 起動パラメータエラー
     */
    private void initServer() throws ParseException {
        // Daemon utility threads let the JVM end, and the shutdown hook run, once await() returns.
        ((StandardServer) tomcat.getServer()).setUtilityThreadsAsDaemon(true);
        if (cmdLine.hasOption("controlPort")) {
            // This is the port on which await listens for the shutdown command.
            tomcat.getServer().setPort(((Number) cmdLine.getParsedOptionValue("controlPort")).intValue());
        }
    }

    /**
     * Tomcat の Host 初期化
     */
    private void initHost() {
        // host の設定
        tomcat.getHost().setAutoDeploy(true);
        // Auto-deploy and deploy-on-startup let the host pick up applications from its appBase as
        // well as the contexts added explicitly.
        tomcat.getHost().setDeployOnStartup(true);
    }

    /**
     * Tomcat のアクセスログ初期化
     *
     * @throws InstantiationException アクセスログクラス生成異常
     * @throws IllegalAccessException アクセスログクラス生成異常
     * @throws ClassNotFoundException アクセスログクラス未定義
     */
    private void initAccessLog() throws InstantiationException, IllegalAccessException, ClassNotFoundException,
            ParseException {
        if (cmdLine.hasOption("accessLoggerClassName")) {
            String accessLoggerClassName = cmdLine.getOptionValue("accessLoggerClassName");
            // The class must be AccessLogValve or a subclass, or the cast fails. The valve is
            // attached before it is configured, and that is harmless because the setters act on
            // the same object.
            final AccessLogValve accessLog = (AccessLogValve) Class.forName(accessLoggerClassName).newInstance();
            tomcat.getHost().getPipeline().addValve(accessLog);
            if (cmdLine.hasOption("accessLoggerPattern")) {
                accessLog.setPattern(cmdLine.getOptionValue("accessLoggerPattern"));
            }
            if (cmdLine.hasOption("accessLoggerDirectory")) {
                accessLog.setDirectory(cmdLine.getOptionValue("accessLoggerDirectory"));
            }
            if (cmdLine.hasOption("accessLoggerPrefix")) {
                accessLog.setPrefix(cmdLine.getOptionValue("accessLoggerPrefix"));
            }
            if (cmdLine.hasOption("accessLoggerSuffix")) {
                accessLog.setSuffix(cmdLine.getOptionValue("accessLoggerSuffix"));
            }
            if (cmdLine.hasOption("accessLoggerFileDateFormat")) {
                accessLog.setFileDateFormat(cmdLine.getOptionValue("accessLoggerFileDateFormat"));
            }
            if (cmdLine.hasOption("accessLoggerRotatable")) {
                // The parsed value must be a Boolean; any other parsed type throws
                // ClassCastException.
                accessLog.setRotatable(cmdLine.getParsedOptionValue("accessLoggerRotatable"));
            }

        }
    }


    /**
     * Webapps配下の webapp をスキャンする<br/>
     *
     * @param commonLibFolder 共通ライブラリ置き場
     */
    private void scanWebapp(File commonLibFolder) {

        // Webapps配下のWebappをリストアップ
        webappsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Directories map to "/name", so webappsDir/shop is served at "/shop". A directory
                // already in webapps, such as ROOT mapped to "", is skipped so it is not
                // registered a second time.
                if (webroot == null && pathname.isDirectory() && !pathname.isHidden()
                        && !webapps.containsValue(pathname)) {
                    // Directories map to "/name", except one already served under its own key. With
                    // webroot, webappsDir is its WEB-INF, whose folders are not webapps.
                    String contextPath = "/" + pathname.getName();
                    webapps.put(contextPath, pathname);
                }
                return false;
            }
        });

        // Webapps配下をスキャンし、コンテキストを追加する
        for (Map.Entry<String, File> webapp : webapps.entrySet()) {
            String contextPath = webapp.getKey();
            File path = webapp.getValue();
            // Every context gets a jar scanner built from the same common library folder, which
            // may be null when the option is absent.
            Context context = tomcat.addWebapp(tomcat.getHost(), contextPath, path.getAbsolutePath());
            context.setJarScanner(new CommonLibJarScanner(commonLibFolder));
        }
    }

    /**
     * Realm 設定読み込み.<br/>
     * Realm 設定ファイル書式は <br/>
     * [user]/[pass]/[role1[,...]] <br/>
     * 各行に記述して書式<br/>
     *
     * @param file Realm 設定ファイル
     * @return Realm 設定
     * @throws IOException I/O エラー時
     */
    private List<RealmConfig> readRealmConfigFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            List<RealmConfig> realms = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The limit of 3 keeps any further slashes inside the role part. For example
                // "user1 / pw / admin, user" gives user "user1", password "pw" and roles [admin,
                // user]. Lines with fewer than three parts are skipped silently.
                String[] token = line.split("\\s*\\/\\s*", 3);
                if (token.length == 3) {
                    RealmConfig config = new RealmConfig();
                    config.setUser(token[0]);
                    config.setPassword(token[1]);
                    config.setRoles(Arrays.asList(token[2].split("\\s*,\\s*")));
                    realms.add(config);
                }
            }
            return realms;
        } finally {
            try {
                // A failure while closing is ignored, so the list read so far is still returned.
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void run() {
    }

    /**
     * アプリケーションシャットダウン
     */
    public void shutdown() {
        try {
            // A failure to stop is logged and not rethrown, so the shutdown hook always finishes.
            tomcat.stop();
        } catch (Exception e) {
            log.info("Launcher.FailedShutdown", e);
        }
        Thread.yield();
        log.info("Launcher.ShutdownOK");
    }

    /**
     * Realm設定保持用バリューオブジェクト.<br/>
     */
    private static class RealmConfig {

        private String user;
        private String password;
        /**
         * Starts as an empty mutable list; setRoles replaces it with the list it is given.
         */
        private List<String> roles = new ArrayList<>();

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public List<String> getRoles() {
            return roles;
        }

        public void setRoles(List<String> roles) {
            this.roles = roles;
        }

        public void addRole(String role) {
            this.roles.add(role);
        }
    }
}
