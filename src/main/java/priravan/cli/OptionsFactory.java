/*
 * Builds the Apache Commons CLI option set of the launcher and prints usage from it. Every option
 * is long-only and is made by one of two helpers: arg for a single typed value, and pair for a
 * two-part user=value entry split at '='. The help flag takes no value, and accessLoggerRotatable
 * turns its text into a Boolean. getDefaultOptions returns a new Options on each call, and
 * printHelp uses one of those.
 */
package priravan.cli;

import java.io.File;
import java.net.URL;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * 起動引数定義.<br/>
 * すべて長いオプション (--name) で指定する。<br/>
 */
public final class OptionsFactory {

    /**
     * Never instantiated; the class only holds static factories.
     */
    private OptionsFactory() {
    }

    /**
     * 既定の起動引数定義を生成する
     *
     * @return 起動引数定義
     */
    public static Options getDefaultOptions() {
        // A new instance per call, so a parser or help printer never shares option state with
        // another caller.
        Options options = new Options();
        // Takes no value; the option only needs to be present on the command line.
        options.addOption(Option.builder().longOpt("help").desc("print this help").build());
        // The type is used only when the value is read through getParsedOptionValue;
        // getOptionValue still returns the raw text.
        options.addOption(arg("confUrl", URL.class, "URL of a file of arguments, one token a line"));
        options.addOption(arg("webroot", String.class, "exploded web root served at the root context"));
        options.addOption(arg("warfile", String.class, "WAR file expanded and served at /<its name>"));
        options.addOption(arg("webappsDir", String.class, "folder of WARs, each served at /<its name>"));
        options.addOption(arg("prefix", String.class, "context path of --warfile or --webroot"));
        options.addOption(arg("commonLibFolder", File.class, "folder of jars scanned for every webapp"));
        // Number-typed values come back from getParsedOptionValue as a Long for whole numbers such
        // as 8080.
        options.addOption(arg("httpPort", Number.class, "HTTP port (default 8080)"));
        options.addOption(arg("httpListenAddress", String.class, "address the HTTP connector binds to"));
        options.addOption(arg("httpKeepAliveTimeout", Number.class, "HTTP keep-alive timeout in ms"));
        options.addOption(arg("httpsPort", Number.class, "HTTPS port (no HTTPS connector without it)"));
        options.addOption(arg("httpsListenAddress", String.class, "address the HTTPS connector binds to"));
        options.addOption(arg("httpsKeepAliveTimeout", Number.class, "HTTPS keep-alive timeout in ms"));
        options.addOption(arg("httpsKeyStore", String.class, "keystore file of the HTTPS connector"));
        options.addOption(arg("httpsKeyStorePassword", String.class, "keystore password"));
        options.addOption(arg("httpsKeystoreType", String.class, "keystore type (default JKS)"));
        options.addOption(arg("sslProtocol", String.class, "SSL protocol (default TLS)"));
        options.addOption(arg("ciphers", String.class, "ciphers of the HTTPS connector"));
        options.addOption(arg("httpsKeyManagerType", String.class, "key manager algorithm"));
        options.addOption(arg("controlPort", Number.class, "port that takes the SHUTDOWN command"));
        // Given "admin=secret", the values are "admin" and "secret", and getOptionProperties maps
        // the user to the password; repeating the option adds further users.
        options.addOption(pair("argumentsRealm.passwd", "user=password of a user"));
        // With two values allowed, only the first '=' splits, so "admin=user, manager" yields the
        // user and the whole text "user, manager".
        options.addOption(pair("argumentsRealm.roles", "user=role1,role2 of a user"));
        options.addOption(arg("fileRealm.configFile", File.class, "file of user/password/role1,role2 lines"));
        options.addOption(arg("realmClassName", String.class, "class of the engine's realm"));
        options.addOption(arg("accessLoggerClassName", String.class, "access log valve class"));
        options.addOption(arg("accessLoggerPattern", String.class, "access log pattern"));
        options.addOption(arg("accessLoggerDirectory", String.class, "access log directory"));
        options.addOption(arg("accessLoggerPrefix", String.class, "access log file prefix"));
        options.addOption(arg("accessLoggerSuffix", String.class, "access log file suffix"));
        options.addOption(arg("accessLoggerFileDateFormat", String.class, "access log file date format"));
        // Boolean.valueOf yields true only for "true" in any letter case; every other text,
        // including "yes", becomes false.
        options.addOption(Option.builder().longOpt("accessLoggerRotatable").hasArg().converter(Boolean::valueOf)
                .desc("true or false: rotate the access log daily").build());
        return options;
    }

    /**
     * 起動引数の使い方を標準出力に表示する
     */
    public static void printHelp() {
        // HelpFormatter prints the syntax line and then one line per option, with its description,
        // to standard output.
        new HelpFormatter().printHelp("java -jar priravan.jar", getDefaultOptions());
    }

    /**
     * A long option with exactly one value whose parsed type is type.
     */
    private static Option arg(String name, Class<?> type, String desc) {
        return Option.builder().longOpt(name).hasArg().type(type).desc(desc).build();
    }

    /**
     * A long option with two values split at '=', read as key and value.
     */
    private static Option pair(String name, String desc) {
        return Option.builder().longOpt(name).numberOfArgs(2).valueSeparator('=').desc(desc).build();
    }
}
