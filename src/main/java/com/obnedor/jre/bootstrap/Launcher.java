package com.obnedor.jre.bootstrap;

import com.sun.security.auth.NTDomainPrincipal;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Locates and downloads the Solar launcher jar from the server, then starts
 * it.
 * 
 * Command Line Options.
 * -d, -debug     - Flip the logging to debug mode.
 * -v, -verbose   - Turn on verbose logging.
 * -server        - The name of the server to connect to.
 * -host          - Same as -server, alternative.
 * -port          - The server port; may also be given as server:port.
 * -ssl           - Require SSL.
 * -file          - Load a rel 9.x config file (open legacy launcher, open web start, or continue.. determined by the rel)
 * 
 * Without -server/-host, the last argument is taken as server:port, or the
 * last two arguments as server and port. A host that contains a / or \ is
 * treated as an URL and its host part is used; an https: prefix forces SSL.
 */
public class Launcher {
  public static final int MAX_RETRIES = 5;

  public static final String BOOTSTRAP_VERSION_PROPERTY = "com.obnedor.solar.bootstrap.version";
  public static final String BOOTSTRAP_SSL_PROPERTY = "com.obnedor.solar.bootstrap.ssl";
  public static final String BOOTSTRAP_CONNECTION_TYPE_PROPERTY = "com.obnedor.solar.bootstrap.conn.type";
  public static final String BOOTSTRAP_AT_HOME_PROPERTY = "com.obnedor.bootstrap.at.home";

  public static final String BOOTSTRAP_SSL_VERSION = "v1";

  public static final String LEGACY_VERSION_PATH = "version.xml?hashCode";
  public static final String MODERN_VERSION_PATH = "client-resource-checksums.csv";

  public static final String LEGACY_LAUNCH_JAR = "solar-launcher.jar";
  public static final String LEGACY_LAUNCH_CLASS = "com.obnedor.launcher.SolarLauncherUI";

  public static final String MODERN_LAUNCH_JAR = "solar-launcher.jar";
  public static final String MODERN_LAUNCH_MODULE = "eclipse.client.SolarLauncher/com.obnedor.client.launcher.Launcher";

  public static final String LEGACY_9_0_M_EXE = "\\Epicor\\SolarEclipse\\SolarLauncher.exe";

  public static enum LaunchMode {
    LEGACY, MODERN,
  }

  // ALLOWED probes the server for SSL and may fall back on HTTP; REQUIRED
  // (set by "-ssl" or an https: host) mandates SSL.
  public static enum SslMode {
    ALLOWED, REQUIRED,
  }

  private static LaunchMode launchMode = null;
  private static String hashCode = null;

  private static String server = null;
  private static String port = null;

  private static String buildVersion = null;
  private static SslMode sslMode = SslMode.ALLOWED;
  private static Boolean isSsl = null;

  private static boolean usingConfigFile = false;

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    // Clear prior bootstrap properties in case they were set already.
    System.clearProperty(BOOTSTRAP_VERSION_PROPERTY);
    System.clearProperty(BOOTSTRAP_SSL_PROPERTY);
    System.clearProperty(BOOTSTRAP_CONNECTION_TYPE_PROPERTY);
    System.clearProperty(BOOTSTRAP_AT_HOME_PROPERTY);

    // On windows default to the Windows certificate stores.
    //
    // Note - we won't set a keychain at all if the user introduces it
    // to the command line.
    if (isWindows()) {
      // Each default applies only when no value was given with -D. "NONE" tells JSSE that the
      // store is not file-based, so the Windows store types supply the keys and trusted roots.
      System.setProperty(
          "javax.net.ssl.keyStore",
          System.getProperty("javax.net.ssl.keyStore", "NONE"));
      System.setProperty("javax.net.ssl.keyStoreType",
          System.getProperty("javax.net.ssl.keyStoreType",
              "Windows-MY-CURRENTUSER"));
      System.setProperty(
          "javax.net.ssl.trustStore",
          System.getProperty("javax.net.ssl.trustStore", "NONE"));
      System.setProperty("javax.net.ssl.trustStoreType",
          System.getProperty("javax.net.ssl.trustStoreType",
              "Windows-ROOT-CURRENTUSER"));
    }

    // Read before the cache path is built, since the cache folder is named after this version.
    buildVersion = getBuildVersion();

    for (int i = 0; i < args.length; i++) {
      String arg = args[i];

      if ("-v".equalsIgnoreCase(arg) || "-verbose".equalsIgnoreCase(arg)) {
        Logger.setVerbose(true);
        continue;
      }

      if ("-d".equalsIgnoreCase(arg) || "-debug".equalsIgnoreCase(arg)) {
        Logger.setLevel(Logger.Level.DEBUG);
        continue;
      }

      // Arguments after -file are ignored. The loop stops and args becomes the config file's
      // options followed by server and port, and those are what the modern launcher receives.
      if ("-file".equalsIgnoreCase(arg) || "-launchFromConfigFile".equalsIgnoreCase(arg)) {
        i++;
        // This call will launch legacy or the browser and exit...
        args = handleFileBoot(args[i]);

        // Return back here only for a modern release - with any custom
        // options from the config file followed by server and port.
        usingConfigFile = true;

        break;
      }
      
      // A trailing -host or -port with no value falls through to the "-" check and is skipped.
      if ("-host".equalsIgnoreCase(arg) || "-server".equalsIgnoreCase(arg)) {
        if ((i + 1) < args.length) {
          i++;
          server = args[i];
          continue;
        }
      }
      else if ("-ssl".equalsIgnoreCase(arg))
      sslMode = SslMode.REQUIRED;

      if ("-port".equalsIgnoreCase(arg)) {
        if ((i + 1) < args.length) {
          i++;
          port = args[i];
          continue;
        }
      }
      else if (arg.startsWith("-"))
      continue;
    }
    
    if (server == null) {
      if (args.length == 0) {
        Logger.fatal(new Error("Server must be specified."));
      }

      // If the server was not set via arg - then if the last arg holds a
      // port, treat it as the server..  Otherwise, we'll use the last 2.

      String lastArg = args[args.length - 1];
      if (lastArg.contains(":")) {
        server = lastArg;
      }
      else {
        // See if we have port information..
        if (args.length < 2) {
          Logger.fatal(new Error("Server and port must be specified."));
        }

        server = args[args.length - 2];
        port = args[args.length - 1];
      }

    }

    // A host that looks like an URL - take the host part from it.
    if (server.contains("/") || server.contains("\\")) {
      if (server.toLowerCase().startsWith("https:")) {
        // The ordinal comparison only ever raises the mode, never lowers it.
        if (sslMode.ordinal() < SslMode.REQUIRED.ordinal())
          sslMode = SslMode.REQUIRED;
      }

      server = server.replaceAll("\\\\", "/");

      String[] bits = server.split("/");

      if (bits.length > 2)
        server = bits[2];
      else {
        // If the port was not set some other way...
        if (port == null) Logger
            .fatal(new IllegalArgumentException(
                "Invalid host format: " + server));
      }

    }

    if (port == null) {
      // For example, "host:9000" gives server "host" and port "9000". Any count other than two
      // parts is rejected, including a bare host or "host:", because split drops the trailing
      // empty string.
      String[] hostParts = server.split(":");
      if (hostParts.length == 2) {
        server = hostParts[0];
        port = hostParts[1];

        char[] bits = port.toCharArray();
        for (char bit : bits) {
          if (!Character.isDigit(bit)) {
            Logger
                .fatal(new IllegalArgumentException(
                    "Invalid host format - invalid port: " + server));
          }
        }
      }
      else {
        Logger.fatal(new IllegalArgumentException(
            "Invalid host format - too many parts: " + server));
      }
    }

    System.setProperty(BOOTSTRAP_VERSION_PROPERTY, buildVersion);
    // The value comes from the enum's ordinal: ALLOWED gives "v1.0" and REQUIRED gives "v1.1".
    // Reordering SslMode changes what is published.
    System.setProperty(BOOTSTRAP_SSL_PROPERTY,
        BOOTSTRAP_SSL_VERSION + "." + sslMode.ordinal());

    // Set a fresh at.home property unless the domain is a known one
    if (!isKnownDomain())
    System.setProperty(BOOTSTRAP_AT_HOME_PROPERTY, UUID.randomUUID()
        .toString());

    File jarFile = null;

    URL jarUrl = null;

    // The counter is checked before it is decremented, so a fetch is tried six times (with retries
    // 5 down to 0) before the proxy failure is shown.
    int retries = MAX_RETRIES;

    while (jarFile == null) {
      boolean haveUrl = false;
      jarUrl = null;

      try {
        jarUrl = getLauncherJarURL(server, port);
        haveUrl = true;

        // Recorded only once the SSL probe has settled a value.
        if (isSsl != null) System.setProperty(BOOTSTRAP_CONNECTION_TYPE_PROPERTY,
            isSsl ? "https:" : "http:");

        jarFile = fetchJar(jarUrl);
      }
      catch (Throwable err) {
        // Without a jar url there is nothing to retry.
        if (!haveUrl) Logger.fatal(err);

        // Maybe we're on a proxy?
        if (retries <= 0) {
          Logger.warn(
              "Failed to get the launcher jar - possible proxy.  Retries exhausted.",
              err);

          // From here forward - we should now be guaranteed to have
          // ssl/server/port info
          URL versionsUrl = getVersionsUrl(server, port);
          FailOnProxy.showFailure(versionsUrl, jarUrl);
          return;
        }

        Logger.warn(
            "Failed to get the launcher jar - possible proxy.  Retries left: "
                + retries, err);
      }

      retries--;
    } // End basic download retry loop

    try {
      launchJar(jarFile, args);
    }
    catch (Throwable err) {
      Logger.fatal(new Error(
          "A fault occurred while starting the primary launcher", err));
    }
  }

  /**
   * Little tool to check if I need any windows specific special sauce.
   */
  private static boolean isWindows() {
    return (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
  }

  /**
   * If using a file to boot from (see the -file command line arg)....
   */
  private static String[] handleFileBoot(String propsFileName) {
    Properties props = new Properties();
    File propsFile = new File(propsFileName);

    try (FileInputStream fis = new FileInputStream(propsFile)) {
      props.load(fis);
    }
    catch (IOException err) {
      Logger.fatal(new Error("Fault reading launch config file", err));
    }

    server = props.getProperty("server");
    port = props.getProperty("port");
    String customArgString = props.getProperty("launchArgs");
    String release = props.getProperty("release");
    if (release == null) Logger.fatal(new Error(
        "Launch config file has no release entry: " + propsFileName));

    // Must be tested before the general "9." check, since "9.0" releases also start with "9.".
    if (release.startsWith("9.0")) {
      File launcher = get90MExeLauncher();
      if (!launcher.exists()) {

        Runnable doRun = new Runnable() {
          public void run() {
            JFrame frame = new JFrame(
                "Solar Launcher, Support Legacy Mode");

            JLabel msg =
                new JLabel(
                    "9.0.M Launcher not found.\nOpening webstart page instead.\n");
            frame.getContentPane().add(msg);
            frame.pack();
            frame.setVisible(true);
          }
        };

        SwingUtilities.invokeLater(doRun);

        // The frame is shown via invokeLater; the pause gives it time to paint before the process
        // exits or hands off.
        try {
          // Give the message a moment to show
          Thread.sleep(2000);
        }
        catch (InterruptedException e) {
        }

        try {
          Desktop.getDesktop().browse(
              new URI("http://" + server + ":" + port));
        }
        catch (IOException | URISyntaxException err) {
          Logger.fatal(new Error("Failure launching browser.", err));
        }
        System.exit(0);
      }

      Runnable doRun = new Runnable() {
        public void run() {
          JFrame frame = new JFrame(
              "Solar Launcher, Support Legacy Mode");

          JLabel msg =
              new JLabel(
                  "Now attempting to use the 9.0.M launcher to start Solar.\n"
                      + "If there are problems, try reinstalling the 9.0.M and/or 9.1.x Launchers\n");
          frame.getContentPane().add(msg);
          frame.pack();
          frame.setVisible(true);
        }
      };

      SwingUtilities.invokeLater(doRun);

      try {
        // Give the message a moment to show
        Thread.sleep(2000);
      }
      catch (InterruptedException e) {
      }

      ArrayList<String> args = new ArrayList<String>();
      args.add(launcher.getAbsolutePath());
      args.add(server + ":" + port);

      try {
        Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
      }
      catch (IOException err) {
        Logger.fatal(new Error("Failure launching legacy Launcher.", err));
      }
      System.exit(0);

    }

    // Other 9.x releases return here with the custom options first and server and port last,
    // matching the positional parsing in main.
    if (release.startsWith("9.")) {
      ArrayList<String> launchArgs = new ArrayList<String>();

      if (customArgString != null && !customArgString.trim().isEmpty()) {
        String[] customOptions = parseCustomOptions(customArgString);
        for (String arg : customOptions) {
          launchArgs.add(arg);
        }
      }

      launchArgs.add(server);
      launchArgs.add(port);

      return launchArgs.toArray(new String[launchArgs.size()]);
    }

    // Releases that are not 9.x open the server's web page in the browser and exit.
    try {
      Desktop.getDesktop().browse(new URI("http://" + server + ":" + port));
    }
    catch (IOException | URISyntaxException err) {
      Logger.fatal(new Error("Failure launching browser.", err));
    }

    System.exit(0);
    return null;
  }

  /**
   * Splits the config file's launch arguments into separate options.
   */
  private static String[] parseCustomOptions(String optionsString) {
    Vector<String> optionsSet = new Vector<String>();

    // The pieces alternate between text outside and inside quotes. For example, -a "b c" d splits
    // into "-a ", "b c" and " d", which become "-a", "b c" and "d".
    String[] bits = optionsString.split("\"");

    boolean inEscapedString = false;
    String lastBit = "";

    for (String bit : bits) {
      // Joined pieces lose the quote character but keep the backslash.
      bit = lastBit + bit;
      lastBit = "";

      // A piece ending in a backslash held an escaped quote - join it
      // with the next piece.
      if (bit.endsWith("\\")) {
        lastBit = bit;
        continue;
      }

      if (!inEscapedString) {
        String[] subBits = bit.split(" ");

        for (String subBit : subBits) {
          if (subBit.isEmpty()) continue;
          optionsSet.add(subBit);
        }
      }
      else {
        if (!bit.isEmpty()) optionsSet.add(bit);
      }

      inEscapedString = !inEscapedString;
    }

    // Handles input whose last piece ended in a backslash, which the loop left pending.
    if (!lastBit.isEmpty()) {
      if (!inEscapedString) {
        String[] subBits = lastBit.split(" ");

        for (String subBit : subBits) {
          if (subBit.isEmpty()) continue;
          optionsSet.add(subBit);
        }
      }
      else {
        if (!lastBit.isEmpty()) optionsSet.add(lastBit);
      }

    }

    return optionsSet.toArray(new String[optionsSet.size()]);
  }

  /**
   * Location of the legacy 9.0.M launcher executable.
   */
  private static File get90MExeLauncher() {
    String folder = System.getenv("ProgramFiles(x86)");
    // Prefers the 32-bit program folder and falls back on ProgramFiles when that variable is
    // absent or empty.
    if (folder == null || folder.isEmpty()) folder = System
        .getenv("ProgramFiles");
    return new File(folder + LEGACY_9_0_M_EXE);
  }

  /**
   * @return true when launched from a config file on windows and the NT
   *         domain of the user matches one of the known domain hashes
   */
  private static boolean isKnownDomain() {
    // Only checked when booting from a config file on Windows. If the NT login fails, domain stays
    // "" and the digests are still computed and compared.
    if (usingConfigFile && isWindows()) {
      String sal = "SALT_PLACEHOLDER_1";

      // Pull the domain name using NT..

      Configuration ntConfiguration = new Configuration() {
        private AppConfigurationEntry[] createEntries() {
          AppConfigurationEntry[] entries =
              new AppConfigurationEntry[1];

          HashMap<String, String> options =
              new HashMap<String, String>();

          options.put("debug", "false");
          entries[0] =
              new AppConfigurationEntry(
                  "com.sun.security.auth.module.NTLoginModule",
                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                  options);

          return entries;
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
          HashMap<String, AppConfigurationEntry[]> configurations =
              new HashMap<String, AppConfigurationEntry[]>();

          configurations.put("windows", createEntries());

          // Only the entry name "windows" resolves; any other name yields null.
          return configurations.get(name);

        }

      };

      LoginContext context = null;
      String domain = "";

      try {
        context = new LoginContext("windows", null, null, ntConfiguration);
        context.login();

        Subject s = context.getSubject();

        for (Principal p : s.getPrincipals()) {
          if (p instanceof NTDomainPrincipal) {
            domain = p.getName();
            break;
          }
        }
      }
      catch (LoginException err) {
        Logger.warn("Context verification fault", err);
      }
      finally {
        if (context != null) {
          try {
            context.logout();
          }
          catch (LoginException err) {
            Logger.warn("Context verification closeout fault", err);
          }
        }
      }

      MessageDigest digest;

      try {
        digest = MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException neverHappen) {
        Logger.warn("Unanticipated Fault", neverHappen);
        return false;
      }
      // Salt bytes go in first and the uppercased domain second, so the domain's case never
      // changes the result.
      digest.update(sal.getBytes());
      digest.update(domain.toUpperCase().getBytes());

      byte[] di = digest.digest();

      // Signum 1 reads the 16 digest bytes as an unsigned number.
      BigInteger bi = new BigInteger(1, di);
      // For MD5, di.length << 1 is 32, giving "%032X", so leading zeros dropped by BigInteger are
      // padded back to 32 hex digits.
      String ha = String.format("%0" + (di.length << 1) + "X", bi);

      if ("ED7D3FC8D1455097EDCFF9DDA2C6B5C1".equals(ha)) return true;

      sal = "SALT_PLACEHOLDER_2";

      try {
        digest = MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException neverHappen) {
        Logger.warn("Unanticipated Fault", neverHappen);
        return false;
      }
      digest.update(sal.getBytes());
      digest.update(domain.toUpperCase().getBytes());

      di = digest.digest();

      bi = new BigInteger(1, di);
      ha = String.format("%0" + (di.length << 1) + "X", bi);

      if ("7F8288486D610B7EC527EFC566A4321E".equals(ha)) return true;

    } // Windows domain string authentication

    return false;
  }

  /**
   * @return the text stored in the version file as per build, or SNAPSHOT
   */
  public static String getBuildVersion() {
    String implVer = null;

    // Is it built into the resources ?
    InputStream stream = Launcher.class.getResourceAsStream("VERSION");

    if (stream != null) {
      StringBuilder text = new StringBuilder();

      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(stream))) {

        int ch = 0;
        while ((ch = reader.read()) != -1)
          text.append((char)ch);
      }
      catch (IOException err) {
        Logger.warn("Fault reading VERSION", err);
      }

      implVer = text.toString().trim();
    }

    // A missing or blank VERSION yields "SNAPSHOT", which then also names the cache folder.
    if (implVer == null || implVer.trim().isEmpty()) {
      implVer = "SNAPSHOT";
      Logger.warn("Solar Bootstrap Launcher <Corrupt State>",
          null);
    }
    else {
      Logger.warn("Solar Bootstrap Launcher " + implVer, null);
    }

    return implVer;
  }

  private static void launchJar(File jarFile, String[] args) throws Exception {
    // launchMode is set by getLauncherJarURL; calling this before a successful lookup leaves it
    // null and the switch throws.
    switch (launchMode) {
    case LEGACY:
      launchLegacy(jarFile);
      break;

    case MODERN:
      launchModern(jarFile, args);
      break;
    }
  }

  private static void launchLegacy(File jarFile) throws Exception {
    Logger.fatal(new UnsupportedOperationException(
        "Legacy Solar versions are not supported."));
  }

  private static void launchModern(File jarFile, String[] args)
      throws Exception {
    Logger.debug("Launching jar, modern method", null);

    URL[] jars = new URL[] {jarFile.toURI().toURL()};

    URLClassLoader cl = new URLClassLoader(jars);

    // Let the launched code resolve its classes through the context loader.
    Thread.currentThread().setContextClassLoader(cl);

    // Only the class name after the "/" is used; the module part is ignored.
    Class<?> mainClass = cl.loadClass(MODERN_LAUNCH_MODULE.split("/")[1]);
    Method mainMethod =
        mainClass.getMethod("main", args.getClass());
    // Wrapping args in an Object[] passes the String[] as the single main argument instead of
    // spreading it as varargs.
    mainMethod.invoke(null, new Object[] {args});
  }

  private static File fetchJar(URL jarUrl) throws Exception {
    String cachePath = getCachePath();
    String remotePath = jarUrl.getFile();
    String[] bits = remotePath.split("/");
    String rawFileName = bits[bits.length - 1];

    File jarFile;

    // With a known hashcode the jar is kept in the cache folder
    if (hashCode != null && !hashCode.isEmpty()) {
      jarFile = new File(cachePath + rawFileName);
    }
    else {
      // Without a hashcode - use a temp file
      jarFile = File.createTempFile("ECWS", ".tmp");

      jarFile.deleteOnExit();
      // An empty hash lets Resource receive a non-null value for the temp-file case.
      hashCode = ""; // Dodge a NPE..
    }

    // Make sure that the file at jarFile is a current copy, reloading if
    // necessary
    Resource resource = new Resource(jarFile, jarUrl.toString(), hashCode);

    if (!resource.isOk()) {

      File testFile = new File(cachePath + rawFileName);
      // The write check targets the cache path even when a temp file was used. A permission
      // failure is fatal; any other failure is thrown so the retry loop can try again.
      boolean permsFail = isBadPermissions(testFile);

      if (permsFail) {
        Logger.fatal(new IOException("Unable to save resources to "
            + cachePath));
      }

      throw new IOException(
          "Failed to retrieve a valid copy of the launcher jar." + "\n"
              + "Source: " + jarUrl + "\n" + "Destination folder: "
              + cachePath, null);
    }

    return jarFile;
  }

  /**
   * See if we can write to the file.
   * 
   * @return true if the file cannot be written
   */
  private static boolean isBadPermissions(File fileToCheck) {
    if (fileToCheck.exists() && !fileToCheck.canWrite()) return true;

    try {
      Files.write(fileToCheck.toPath(), " ".getBytes(),
          StandardOpenOption.APPEND, StandardOpenOption.CREATE);
      return false;
    }
    catch (IOException err) {
      Logger.warn("Failed, unable to access/write " + fileToCheck, err);
    }

    return true;
  }

  /**
   * Identifies where to store the jars for the current build version
   * 
   * @return Folder path guaranteed to end in File.Separator
   */
  private static String getCachePath() {
    String slash = File.separator;

    Map<String, String> env = System.getenv();

    String insecureInstallPath =
        env.get("ALLUSERSPROFILE") + slash + "Epicor" + slash
            + "SolarEclipse";

    // Always ends in the separator, so a file name can be appended directly. Each build version
    // gets its own folder.
    String cachePath =
        insecureInstallPath + slash + "cache" + slash + buildVersion
            + slash;

    return cachePath;
  }

  /**
   * @return URL of the jar to launch, caution - this logic sets the hashCode
   * @throws Exception
   */
  private static URL getLauncherJarURL(String server, String port)
      throws Exception {
    Logger.debug("Fetching Launcher Jar URL and hashCode from " + server
        + ":" + port, null);

    BufferedReader in = null;
    Scanner scanner = null;

    try {
      // Use the new .csv for modern solar versions
      URL versionsUrl = getVersionsUrl(server, port);

      // Fetch the file
      String launcherFileName = null;
      // Matches "solar-launcher" case-insensitively as a file-name prefix.
      String launcherFilePrefix = LEGACY_LAUNCH_JAR.split("\\.")[0].toLowerCase();
      
      URLConnection conn = versionsUrl.openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      InputStream is = conn.getInputStream();
      String encoding = conn.getContentEncoding();
      // Without a declared content encoding, the index is read as ISO-8859-1.
      if (encoding == null) encoding = "ISO-8859-1";
      scanner = new Scanner(is, encoding);

      scanner.useDelimiter("\n");

      // parse the .csv lines
      int hashIndex = -1;
      int fileIndex = -1;

      while (scanner.hasNext()) {
        String line = scanner.next();

        // Header lines starting with "#" pick the columns whose names contain "md5" and "file"; a
        // later header overrides an earlier one.
        if (line.startsWith("#")) {
          // A header line names the md5 and file columns
          String[] bits = line.split(",");

          for (int i = 0; i < bits.length; i++) {
            String bit = bits[i];

            if (bit.toLowerCase().contains("md5")) hashIndex = i;
            if (bit.toLowerCase().contains("file")) fileIndex = i;
          }

          continue;
        }

        // A data line before any usable header means the response is not the expected index.
        if (hashIndex < 0 || fileIndex < 0) {
          Logger
              .warn(
                  "The first network resource loaded in order to launch Solar"
                      + " is missing required descriptors."
                      + "\nWe may be talking to a proxy or incorrect server, or the server may be down.",
                  null);

          Logger.fatal(new Error("The server at " + server + ":"
              + port + " returned a malformed or invalid response."));
        }

        String[] bits = line.split(",");

        // Rows too short for either column, or with an empty first field, are skipped. The last
        // matching row wins.
        if (bits.length > hashIndex && bits.length > fileIndex
            && bits[0].length() >= 1) {
          String fileName = bits[fileIndex];
          String hashValue = bits[hashIndex];

          if (fileName.toLowerCase().startsWith(launcherFilePrefix)) {
            launcherFileName = fileName;
            hashCode = hashValue;
          }

        }
      }

      if (launcherFileName != null) {
        launchMode = LaunchMode.MODERN;

        if (isSsl(server, port))
          return new URL("https://" + server + ":" + port + "/client/"
              + launcherFileName);

        return new URL("http://" + server + ":" + port + "/client/"
            + launcherFileName);
      }
    }
    catch (SocketTimeoutException err) {
      if (isSsl) throw new IOException("Network request to https://"
          + server + ":" + port + " timed out.", err);
      throw new IOException("Network request to http://" + server + ":"
          + port + " timed out.", err);
    }
    catch (FileNotFoundException err) {
      Logger.warn("The server returned an invalid response.", null);
      Logger.fatal(new Error("The server at " + server + ":" + port
          + " returned an invalid response."));
    }
    finally {
      if (in != null) in.close();
      if (scanner != null) scanner.close();
    }

    // With SSL required there is no fallback on the legacy HTTP index
    if (sslMode == SslMode.REQUIRED) Logger.fatal(new IllegalStateException(
        "Could not locate " + LEGACY_LAUNCH_JAR + " on " + server + ":"
            + port));

    Logger.debug("Fetching Legacy Launcher Jar URL and hashCode from "
        + server + ":" + port, null);

    launchMode = LaunchMode.LEGACY;
    in = null;

    try {
      URL versionsUrl =
          new URL("http://" + server + ":" + port + "/" + LEGACY_VERSION_PATH);

      in = new BufferedReader(new InputStreamReader(versionsUrl.openStream()));
      String inputLine;

      String dataLine = null;

      boolean first = true;
      String locateString = LEGACY_LAUNCH_JAR.split("\\.")[0];

      while ((inputLine = in.readLine()) != null) {
        // Only the first line decides the format: a leading "<" means an XML index, and anything
        // else is read as tab-separated lines.
        if (first && inputLine.startsWith("<")) {
          // An xml index - read the jar path from it, without a hashcode.
          hashCode = null;
          String urlSuffix = parseFromXML(in);
          URL jarUrl = new URL("http://" + server + ":" + port
              + urlSuffix);
          return jarUrl;
        }

        first = false;

        if (!inputLine.startsWith(locateString)) {
          continue;
        }

        dataLine = inputLine;

        while (in.readLine() != null) {
          // Skip the rest
        }
      }

      if (dataLine == null) Logger.fatal(new IllegalStateException(
          "Could not locate " + LEGACY_LAUNCH_JAR + " on " + server + ":"
              + port));

      // Legacy rows use tab-separated fields, with the jar path in field 2 and its hash in field
      // 5.
      String[] bits = dataLine.split("\t");

      String urlSuffix = bits[2];
      hashCode = bits[5];

      URL jarUrl = new URL("http://" + server + ":" + port + urlSuffix);
      return jarUrl;
    }
    finally {
      if (in != null) in.close();
    }
  }

  /**
   * @param server name of the server
   * @param port port of the server
   * @return the url of the versions index resource
   */
  private static URL getVersionsUrl(String server, String port) {
    try {
      URL versionsUrl;

      // Calls the SSL probe, so an UnknownHostException or IllegalStateException from it can
      // surface here.
      if (isSsl(server, port))
        versionsUrl =
            new URL("https://" + server + ":" + port + "/" + MODERN_VERSION_PATH);
      else
        versionsUrl =
            new URL("http://" + server + ":" + port + "/" + MODERN_VERSION_PATH);

      return versionsUrl;
    }
    catch (UnknownHostException err) {
      // No point in continuing on.
      Logger.fatal(new Error("The server cound not be found: " + server, err));
      System.exit(99);
    }
    catch (IOException err) {
      Logger.fatal(new Error("Failed to parse url - The server address "
          + "could be malformed: " + server + ":" + port, err));
      System.exit(99);
    }
    return null; // never reached
  }

  /**
   * @param in reader positioned after the first line of the xml index
   * @return the launcher jar path on the server
   * @throws Exception
   */
  private static String parseFromXML(BufferedReader in) throws Exception {

    StringBuilder dataSet = new StringBuilder();

    String inputLine = null;

    // Reads the rest of the stream; the caller's first line has already been consumed.
    while ((inputLine = in.readLine()) != null)
      dataSet.append(inputLine + "\n");

    String searchString = "name>" + LEGACY_LAUNCH_JAR.split("\\.")[0];

    String[] bits = dataSet.toString().split("<");

    for (int idx = 0; idx < bits.length; idx++) {
      String bit = bits[idx];

      if (bit.startsWith(searchString)) {
        for (idx++; idx < bits.length; idx++) {
          bit = bits[idx];

          if (bit.startsWith("file>")) {
            String urlSuffix = "/" + bit.split(">")[1];
            return urlSuffix;
          }
        }
      }
    }

    throw new IllegalStateException("Unable to identify jar");
  }

  private static boolean isSsl(String serverAddress, String httpPort)
      throws IOException {
    if (isSsl != null) return isSsl;

    // With SSL required, skip the probe unless the domain is a known one
    if (sslMode == SslMode.REQUIRED) {
      // With SSL required and an unrecognised domain, SSL is assumed without probing. A recognised
      // domain still probes, which lets the handshake fallback below run.
      if (!isKnownDomain()) {
        isSsl = true;
        return isSsl;
      }
    }

    // The probe result is cached in isSsl, so later calls and download retries reuse it. A
    // FileNotFoundException here means the server answered over HTTPS with a 404, which still
    // proves TLS works.
    try {
      URL testUrl = new URL("https://" + serverAddress + ":" + httpPort + "/DoYouSpeakSSL");
      testUrl.getContent();
      Logger.warn("https://" + serverAddress + ":" + httpPort
          + " supports secure SSL", null);
      isSsl = true;
    }
    catch (SSLHandshakeException err) {
      Logger
          .warn(
              "Secure SSL initilization failed, treating as insecure SSL",
              err);

      // Set before the permissive retry and left true if that retry succeeds or returns a 404;
      // only an SSL or socket failure on the retry turns it back to false.
      isSsl = true;

      // Retry accepting any certificate and host name, on this probe alone
      try {
        URL testUrl = new URL("https://" + serverAddress + ":" + httpPort + "/DoYouSpeakSSL");
        HttpsURLConnection testConn = (HttpsURLConnection) testUrl.openConnection();
        testConn.setSSLSocketFactory(getSocketFactory());
        testConn.setHostnameVerifier(getHostnameVerifier());
        testConn.getContent();
      }
      catch (SSLException sslErr) {
        Logger
            .warn(
                "Insecure SSL initilization failed - possible firewall/proxy?  Falling back on HTTP.",
                new Error("Insecure SSL initilization failed", sslErr));
        isSsl = false;
        // isSsl is already cached as false, but with SSL required the run stops here instead of
        // falling back on HTTP.
        if (sslMode != SslMode.ALLOWED) throw new IllegalStateException(
            "Could not establish a SSL connection with the server");
      }
      catch (SocketException socketErr) {
        Logger
            .warn(
                "Insecure SSL initilization failed - possible firewall/proxy?  Falling back on HTTP.",
                new Error("Insecure SSL initilization failed",
                    socketErr));
        isSsl = false;
        if (sslMode != SslMode.ALLOWED) throw new IllegalStateException(
            "Could not establish a SSL connection with the server");
      }
      catch (FileNotFoundException expected) {
      }
    }
    catch (SSLException err) {
      Logger.warn("SSL error incurred at https://" + serverAddress + ":"
          + httpPort + " - assuming the server is HTTP", err);

      isSsl = false;
      if (sslMode != SslMode.ALLOWED) throw new IllegalStateException(
          "Could not establish a SSL connection with the server");
    }
    catch (SocketException socketErr) {
      Logger.warn("Socket error incurred at https://" + serverAddress
          + ":" + httpPort + " - assuming the server is HTTP", socketErr);

      isSsl = false;
      if (sslMode != SslMode.ALLOWED) throw new IllegalStateException(
          "Could not establish a SSL connection with the server");
    }
    catch (FileNotFoundException expected) {
      Logger.warn("https://" + serverAddress + ":" + httpPort
          + " supports secure SSL", null);
      isSsl = true;
    }
    return isSsl;
  }

  /**
   * Set only on the single retry probe connection in isSsl, never as the default factory.
   */
  @Deprecated
  private static SSLSocketFactory getSocketFactory() {
    // Accepts any server certificate - fallback for servers whose
    // certificates fail validation
    try {
      SSLContext sc = SSLContext.getInstance("TLS");

      X509TrustManager acceptAnyManager = new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs,
            String authType) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs,
            String authType) {

        }
      };

      TrustManager[] trustAllCerts = new TrustManager[] {acceptAnyManager};

      sc.init(null, trustAllCerts, new java.security.SecureRandom());
      return sc.getSocketFactory();
    }
    catch (NoSuchAlgorithmException | KeyManagementException err) {
      // This should NEVER happen
      throw new Error("Error negotiating server connection", err);
    }
  }

  /**
   * Like the socket factory, set only on the retry probe connection.
   */
  @Deprecated
  private static HostnameVerifier getHostnameVerifier() {
    return new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        return true;
      }
    };
  }
}
