/*
 * Runs the launcher for real in a background thread and checks over HTTP, HTTPS and sockets what
 * it serves. The inner Server adds a free HTTP port, a free control port and a listen address to
 * each test's arguments. It starts the launcher through its constructor or through main, polls
 * until the HTTP port accepts connections, and on close sends SHUTDOWN and then runs ShutdownHook.
 * Helpers write WARs, jars and text files into the per-test temporary folder and capture standard
 * output or error. Each test covers one group of options: help, WAR and web root deployment,
 * listen addresses, TLS, realms, access logging, argument files, start failure, shared libraries
 * and shutdown.
 */
package priravan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import priravan.cli.OptionsFactory;

/** Starts the real launcher on free ports of 127.0.0.1 and requests what it serves. */
class LauncherTest {

    /**
     * The JSP renders as "Hello 42" only when it is compiled, and as raw text if it is served as a
     * static file.
     */
    static final String JSP = "index.jsp", HELLO = "Hello <%= 6 * 7 %>";
    /**
     * Every path requires the manager role through BASIC authentication, so a request without
     * valid credentials gets 401.
     */
    static final String SECURE_XML = "<web-app xmlns='http://xmlns.jcp.org/xml/ns/javaee' version='4.0'>"
            + "<security-constraint><web-resource-collection><web-resource-name>all</web-resource-name>"
            + "<url-pattern>/*</url-pattern></web-resource-collection>"
            + "<auth-constraint><role-name>manager</role-name></auth-constraint></security-constraint>"
            + "<login-config><auth-method>BASIC</auth-method></login-config>"
            + "<security-role><role-name>manager</role-name></security-role></web-app>";

    /**
     * Requests end context paths with a slash, such as "/api/", because Tomcat redirects a bare
     * context root and this default client does not follow redirects.
     */
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so WARs, webapp folders
     * and logs never carry over between tests.
     */
    @TempDir
    Path tmp;

    /** A launcher run in a thread, through new Launcher(cmdLine) or main, stopped by SHUTDOWN. */
    class Server implements AutoCloseable {
        /**
         * Each port comes from freePort, which binds port 0, reads the port and releases it before
         * the launcher binds it.
         */
        final int http = freePort(), control = freePort();
        final String host;
        final FutureTask<Launcher> task;

        Server(boolean viaMain, String host, String... args) throws Exception {
            this.host = host;
            List<String> all = new ArrayList<>(List.of(args));
            // These options come after the caller's arguments, so every server gets its own ports
            // and the given listen address.
            all.addAll(List.of("--httpPort", "" + http, "--controlPort", "" + control, "--httpListenAddress", host));
            String[] argv = all.toArray(new String[0]);
            // The task ends only when the launcher constructor or main returns, which happens
            // after SHUTDOWN. The main path yields null, so close then skips the hook.
            task = new FutureTask<>(() -> {
                if (viaMain) {
                    Launcher.main(argv);
                    return null;
                }
                return new Launcher(new DefaultParser().parse(OptionsFactory.getDefaultOptions(), argv));
            });
            new Thread(task, "launcher").start();
            // Polls every 100 ms for up to 60 s. The loop fails early if the task has already
            // ended, because that means the launcher exited before it bound its HTTP port.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); !answers(host, http);) {
                assertFalse(task.isDone() || System.nanoTime() > end, "server did not start");
                Thread.sleep(100);
            }
        }

        Server(String... args) throws Exception {
            this(false, "127.0.0.1", args);
        }

        /**
         * Pass no userPass for an anonymous request, or a user and a password for BASIC
         * authentication.
         */
        HttpResponse<String> get(String path, String... userPass) throws Exception {
            return request(CLIENT, "http://" + host + ":" + http + path, userPass);
        }

        /** Sends SHUTDOWN, waits for the constructor to return and returns the launcher. */
        Launcher shutdownCommand() throws Exception {
            // the control port opens only once start() is done, after the HTTP port is bound
            for (int tries = 0;; tries++) {
                // Makes up to 601 attempts 100 ms apart, which is about 60 s, before the last
                // connection error is rethrown.
                try (Socket s = new Socket("localhost", control)) {
                    s.getOutputStream().write("SHUTDOWN".getBytes(StandardCharsets.US_ASCII));
                    break;
                } catch (IOException e) {
                    if (tries == 600) throw e;
                    Thread.sleep(100);
                }
            }
            // An exception from the constructor or main comes back wrapped in an
            // ExecutionException; a launcher that does not return within 60 s fails with a
            // TimeoutException.
            return task.get(60, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws Exception {
            // Tomcat keeps running after SHUTDOWN until the hook runs, which the last test relies
            // on; a null result from the main path skips the hook.
            Launcher launcher = shutdownCommand();
            if (launcher != null) {
                new ShutdownHook(launcher).run();
            }
        }
    }

    static int freePort() {
        // Port 0 makes the operating system pick a free ephemeral port, and closing the socket
        // releases it for the launcher.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean answers(String host, int port) {
        // A successful connection shows something is listening; the socket is closed at once.
        try (Socket s = new Socket(host, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static HttpResponse<String> request(HttpClient client, String url, String... userPass) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        // Exactly two values add the Basic header, built from Base64 of "user:password"; any other
        // count sends no credentials.
        if (userPass.length == 2) {
            String token = userPass[0] + ":" + userPass[1];
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes()));
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Writes a zip (WAR or jar) of name, content pairs. */
    String zip(String name, String... entries) throws IOException {
        // Names may contain folders, which are created first. entries alternate entry name and
        // content, so an odd count fails at the last name.
        File file = tmp.resolve(name).toFile();
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file.getPath();
    }

    String file(String name, String content) throws IOException {
        Path path = tmp.resolve(name);
        Files.createDirectories(path.getParent());
        // Writes UTF-8 and returns the file's path as text.
        return Files.writeString(path, content).toString();
    }

    String dir(String name) throws IOException {
        return Files.createDirectories(tmp.resolve(name)).toString();
    }

    static String capture(boolean err, Executable body) throws Throwable {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush sends every print into the buffer. The finally block restores the real stream
        // even if body throws, so later output is not lost.
        PrintStream old = err ? System.err : System.out, capture = new PrintStream(buf, true);
        if (err) System.setErr(capture); else System.setOut(capture);
        try {
            body.execute();
        } finally {
            if (err) System.setErr(old); else System.setOut(old);
        }
        return buf.toString();
    }

    String secureWar() throws IOException {
        // Named app.war, this WAR is expected at /app/, where every page needs the manager role.
        return zip("app.war", JSP, HELLO, "WEB-INF/web.xml", SECURE_XML);
    }

    /** An exploded web root holding index.jsp and a.txt. */
    String webroot() throws IOException {
        file("root/a.txt", "a");
        // Returns the folder that holds the JSP, which is the web root itself.
        return new File(file("root/" + JSP, HELLO)).getParent();
    }

    @Test
    void helpListsEveryOptionWithoutAnApplicationOrWithHelp() throws Throwable {
        // Help is expected both with no arguments and with --help even when an application is also
        // given.
        for (String[] args : new String[][] { {}, { "--help", "--webroot", "root" } }) {
            String out = capture(false, () -> Launcher.main(args));
            for (Option option : OptionsFactory.getDefaultOptions().getOptions()) {
                // Fails with the name of the first option missing from the output.
                assertTrue(out.contains("--" + option.getLongOpt()), option.getLongOpt());
            }
        }
    }

    @Test
    void warfileIsServedUnderItsPrefixAndExpandedAfreshEachStart() throws Exception {
        String war = zip("app.war", JSP, HELLO), webapps = dir("webapps");
        File stale = new File(webapps, "api/stale.txt");
        // The first start checks the WAR under /api and then leaves a stray file in webapps/api.
        // The second start must have removed it, which shows the WAR was expanded again.
        try (Server server = new Server("--warfile", war, "--webappsDir", webapps, "--prefix", "/api")) {
            assertEquals("Hello 42", server.get("/api/").body().trim());
            Files.writeString(stale.toPath(), "old");
        }
        try (Server server = new Server("--warfile", war, "--webappsDir", webapps, "--prefix", "/api")) {
            assertFalse(stale.exists());
            assertEquals(200, server.get("/api/").statusCode());
        }
        // the root prefix serves the WAR at the root and keeps the rest of webappsDir
        try (Server server = new Server("--warfile", war, "--webappsDir", webapps, "--prefix", "/")) {
            assertEquals("Hello 42", server.get("/").body().trim());
            // webapps/api is left over from the earlier starts and is still expected to be served
            // next to the WAR at the root.
            assertEquals(200, server.get("/api/").statusCode());
        }
    }

    @Test
    void webappsDirServesEachWarAtItsName() throws Exception {
        // Each WAR is expected at the context named after its file: /shop/ and /blog/.
        zip("webapps/shop.war", JSP, "shop");
        zip("webapps/blog.war", JSP, "blog");
        try (Server server = new Server("--webappsDir", tmp.resolve("webapps").toString())) {
            assertEquals("shop", server.get("/shop/").body().trim());
            assertEquals("blog", server.get("/blog/").body().trim());
        }
    }

    @Test
    void webrootIsServedAtTheRoot() throws Exception {
        // The file under WEB-INF/classes must not be reachable at /classes/a.txt.
        file("root/WEB-INF/classes/a.txt", "a");
        try (Server server = new Server("--webroot", webroot())) {
            assertEquals("Hello 42", server.get("/").body().trim());
            assertEquals(404, server.get("/classes/a.txt").statusCode());
        }
    }

    @Test
    void httpListenAddressBindsThatAddressOnly() throws Exception {
        try (Server server = new Server(false, "127.0.0.2", "--webroot", webroot())) {
            assertEquals("a", server.get("/a.txt").body());
            // Nothing may answer on the same port at 127.0.0.1.
            assertFalse(answers("127.0.0.1", server.http));
        }
    }

    @Test
    void httpsPortAnswersOverTls() throws Exception {
        String keystore = tmp.resolve("ks.p12").toString(), webroot = webroot();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "web", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "secret")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The same keystore is loaded as a trust store, so the client trusts exactly this one
        // certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            trust.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // A second free port, because the HTTPS connector is only created when --httpsPort is
        // given.
        int https = freePort();
        try (Server server = new Server("--webroot", webroot, "--httpsPort", "" + https,
                "--httpsListenAddress", "127.0.0.1", "--httpsKeyStore", keystore, "--httpsKeyStorePassword",
                "secret", "--httpsKeystoreType", "PKCS12")) {
            HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
            assertEquals("a", request(client, "https://127.0.0.1:" + https + "/a.txt").body());
        }
    }

    /**
     * Expects 401 with no credentials, 401 with the password plus an extra "x", and 200 with the
     * right password.
     */
    void assertAuth(Server server, String user, String right) throws Exception {
        assertEquals(401, server.get("/app/").statusCode());
        assertEquals(401, server.get("/app/", user, right + "x").statusCode());
        assertEquals(200, server.get("/app/", user, right).statusCode());
    }

    @Test
    void argumentsRealmUserPassesBasicAuth() throws Exception {
        String war = secureWar();
        // The role list has a space after the comma, so reaching the page shows that the value is
        // split and trimmed into the manager role.
        try (Server server = new Server("--warfile", war, "--webappsDir", dir("webapps"),
                "--argumentsRealm.passwd", "admin=secret", "--argumentsRealm.roles", "admin=user, manager")) {
            assertAuth(server, "admin", "secret");
        }
    }

    @Test
    void fileRealmUsersPassBasicAuthAndShortLinesAreSkipped() throws Exception {
        String war = secureWar();
        // The first line has only user and password, no roles, and that user is expected to be
        // refused. The second line has spaces around the slashes and is expected to work.
        String users = file("users.txt", "carol/pw\nbob / pw2 / user, manager\n");
        try (Server server = new Server("--warfile", war, "--webappsDir", dir("webapps"),
                "--fileRealm.configFile", users)) {
            assertAuth(server, "bob", "pw2");
            assertEquals(401, server.get("/app/", "carol", "pw").statusCode());
        }
    }

    @Test
    void realmClassNameReplacesTheArgumentsRealm() throws Exception {
        String war = secureWar();
        try (Server server = new Server("--warfile", war, "--webappsDir", dir("webapps"),
                "--argumentsRealm.passwd", "admin=secret", "--argumentsRealm.roles", "admin=manager",
                "--realmClassName", "org.apache.catalina.realm.NullRealm")) {
            assertEquals(401, server.get("/app/", "admin", "secret").statusCode());
        }
    }

    @Test
    void accessLogWritesEachRequestInItsPatternToOneFile() throws Exception {
        String logs = tmp.resolve("logs").toString();
        // With rotation off, the log is expected in one file named prefix plus suffix, with no
        // date. The pattern %m %U %s writes method, path and status.
        try (Server server = new Server("--webroot", webroot(), "--accessLoggerClassName",
                "org.apache.catalina.valves.AccessLogValve", "--accessLoggerDirectory", logs,
                "--accessLoggerPrefix", "access", "--accessLoggerSuffix", ".log", "--accessLoggerPattern",
                "%m %U %s", "--accessLoggerRotatable", "false")) {
            server.get("/a.txt");
            server.get("/missing");
        }
        // Read after the server is closed, so every entry has been written by then.
        assertEquals(List.of("GET /a.txt 200", "GET /missing 404"), Files.readAllLines(Path.of(logs, "access.log")));
    }

    @Test
    void confUrlOptionsAndCommandLineOptionsBothTakeEffect() throws Exception {
        String war = secureWar();
        // One "--name=value" token a line; the blank line is expected to be ignored.
        String conf = file("launcher.conf", "--warfile=" + war + "\n\n--webappsDir=" + dir("webapps")
                + "\n--argumentsRealm.passwd=admin=secret\n--argumentsRealm.roles=admin=manager\n");
        // Runs through main, the path this test uses for --confUrl. The ports and listen address
        // still come from the command line.
        try (Server server = new Server(true, "127.0.0.1", "--confUrl", new File(conf).toURI().toString())) {
            // The WAR and realm from the file, and the port from the command line, must all be in
            // effect.
            assertEquals("Hello 42", server.get("/app/", "admin", "secret").body().trim());
        }
    }

    @Test
    void failedStartIsLoggedAndMainReturns() throws Throwable {
        // The WAR does not exist, so the start is expected to fail.
        String[] args = { "--warfile", tmp.resolve("missing.war").toString(), "--webappsDir", tmp.toString() };
        // main must return normally and report the failure on standard error.
        String err = capture(true, () -> Launcher.main(args));
        assertTrue(err.contains("Launcher.ContainerStartupError"), err);
    }

    @Test
    void commonLibFolderTagFilesAreFoundByEveryWebapp() throws Exception {
        // The jar declares a tag library whose tag file is packed in the same jar; the WAR's JSP
        // uses it through the library URI.
        zip("lib/greet.jar", "META-INF/greet.tld", "<taglib xmlns='http://java.sun.com/xml/ns/javaee' version='2.1'>"
                + "<tlib-version>1.0</tlib-version><short-name>g</short-name><uri>http://example.org/greet</uri>"
                + "<tag-file><name>greet</name><path>/META-INF/tags/greet.tag</path></tag-file></taglib>",
                "META-INF/tags/greet.tag", "<%@ attribute name=\"who\" %>Greetings, ${who}!");
        String war = zip("tagapp.war", JSP, "<%@ taglib uri=\"http://example.org/greet\" prefix=\"g\" %>"
                + "<g:greet who=\"${param.name}\"/>");
        // Each run uses its own webappsDir. With the shared folder, the JSP finds the tag and
        // renders with the request parameter.
        try (Server server = new Server("--warfile", war, "--webappsDir", dir("a"), "--commonLibFolder",
                tmp.resolve("lib").toString())) {
            assertEquals("Greetings, Dee!", server.get("/tagapp/?name=Dee").body().trim());
        }
        try (Server server = new Server("--warfile", war, "--webappsDir", dir("b"))) {
            // Without the shared folder, the tag library cannot be found and the JSP fails to
            // compile, which gives 500.
            assertEquals(500, server.get("/tagapp/?name=Dee").statusCode());
        }
    }

    @Test
    void shutdownCommandLeavesNoTomcatThreadAndTheHookStopsTomcat() throws Exception {
        // A snapshot of the existing threads, so only threads started by this launcher are
        // checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Server server = new Server("--webroot", webroot());
        Launcher launcher = server.shutdownCommand();
        // After SHUTDOWN, every new live thread except the test's own "launcher" thread must be a
        // daemon, so none of them can keep the JVM running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.isAlive() && !thread.getName().equals("launcher")) {
                assertTrue(thread.isDaemon(), thread.getName());
            }
        }
        // The page is still served after SHUTDOWN; only the hook stops Tomcat.
        assertEquals("a", server.get("/a.txt").body());
        new ShutdownHook(launcher).run();
        // The 2 s timeout keeps the request from hanging; HttpTimeoutException is also an
        // IOException.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.http + "/a.txt"))
                .timeout(Duration.ofSeconds(2)).build();
        assertThrows(IOException.class, () -> CLIENT.send(request, HttpResponse.BodyHandlers.ofString()));
    }
}
