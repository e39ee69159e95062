package com.lorrovia.delivery.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility methods.
 */
public class Util
{
	public static final String REVISION_ID = "$Id: Util.java,v 1.14.2.2.2.8 2009/02/19 20:02:12 jdoe Exp $";
	public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

  private static final String REQUIRED_PERL = "The installer requires Perl 5.6 or newer.";

  /* Cached class object used to locate bundled resources. */
  static Class utilClass;

  /**
   * Add a file to a ZIP file.
   *
   * @param zipStream The ZipOutputStream to add the file to.
   * @param file The file to add to the zip.
   * @param destPath The ZIP destination path for the file.
   */

  public static void addFile(ZipOutputStream zipStream, File file, String destPath) throws IOException {
    // Up to three attempts with a new stream each time and a 5 second pause after every failure;
    // the third IOException is rethrown. A file that cannot be opened fails at once, because the
    // FileInputStream is created outside the try.
    int counter = 0;
    while (counter < 3) {
      FileInputStream fis = new FileInputStream(file);
      try {
        addFile(zipStream, destPath, fis, file.length(), file.lastModified());
        fis.close();
        counter = 3;
      }
      catch(IOException ioe) {
        counter++;

        System.out.println("Warning: problem adding file "+destPath+" to zip: counter = "+counter );
        if (counter < 3) {
          System.out.println("    trying again...");
        }
        // wait before retrying
        try { Thread.sleep(5000); } catch (InterruptedException ie) { }

        // close the streams
        try { fis.close(); }
        catch (IOException ioe2) { }

        if (counter >= 3) {
          throw(ioe);
        }
      }
    }
  }

  /**
   * Add a file to the zip.
   *
   * @param zipStream The ZipOutputStream to add the file to.
   * @param destPath The path to store in the zip file.
   * @param inputStream The stream to get the file from.
   * @param length The length of the file.
   * @param lastModified The last modified time of the file.
   */
  public static void addFile(ZipOutputStream zipStream, String destPath, InputStream inputStream,
                     long length, long lastModified) throws IOException {
    // Create the zip entry.
    ZipEntry zipEntry = new ZipEntry(destPath.replace('\\','/'));
    // length must equal the number of bytes read from inputStream, or closeEntry() fails with a
    // ZipException.
    zipEntry.setSize(length);
    zipEntry.setTime(lastModified);
    // Add it.
    zipStream.putNextEntry(zipEntry);
    // Use a temporary for chunking data.
    byte[] data = new byte[1024*40];
    // Read the file into the zip file.
    int num = inputStream.read(data);
    // Stops at the first read returning 0 or -1. inputStream is left open for the caller to close.
    while (num > 0) {
      zipStream.write(data, 0, num);
      num = inputStream.read(data);
    }
    // Close this entry in the zip.
    zipStream.closeEntry();
  }

  /**
   * Add to an existing command, collection or parameters.
   *
   * @param command The collection to append to.
   * @param parameters The parameters to append to the collection.
   * @param firstParameter The index of the first parameter to look at in parameters.
   */
  public static void addToCommand(List command, String parameters[], int firstParameter) {
    for (int i = firstParameter; i < parameters.length; ++i) {
      command.add(parameters[i]);
    }
  }

  /**
   * Build a command array from a command and parameters.
   *
   * @param cmdPath Command to run.
   * @param parameters Parameters to append to the command.
   * @param firstParameter The index to start adding with.
   */
  public static String [] buildCommand(String cmdPath, String parameters[], int firstParameter) {
    // With null parameters the array holds just the interpreter and cmdPath. firstParameter skips
    // earlier elements of parameters.
    List command = startCommand(cmdPath, null);
    if (parameters != null) {
      addToCommand(command, parameters, firstParameter);
    }
    return finishCommand(command);
  }

  /**
   * Raw Perl version check.
   *
   * @return True if required version of Perl isn't configured.
   */
  public static boolean checkPerlVersion() {
    try {
      List perlOutput = new ArrayList();
      // Exit code 0 means the required version is present, so the method returns false, meaning no
      // failure.
      if (runCommand((new String[] { "perl", "-e", "require 5.6.0"}), null, perlOutput, true) == 0) {
        return false;
      }
      // Picks the running version out of the failed require message. For example "this is only
      // v5.5.3," gives "v5.5.3".
      Pattern p = Pattern.compile("only (v[0-9.]+),");
      for (Iterator i = perlOutput.iterator(); i.hasNext();) {
        String v = (String)i.next();
        Matcher m = p.matcher(v);
        if (m.find()) {
          System.err.println("Error: Perl " + m.group(1) + " is configured.  " + REQUIRED_PERL);
          return true;
        }
      }
      System.err.println(REQUIRED_PERL);
      return true;
    }
    catch (Exception e) {
      System.err.println("Error: Perl was not found on the PATH.  " + REQUIRED_PERL);
    }
    return true;
  }

  /**
   * Verify that the we are the root user.
   *
   * @return True if failure
   */
  public static boolean checkUser() {
    // Platforms without '/' as separator are never checked and always pass.
    if(File.separatorChar != '/') {
      return false;
    }
    if(isRootUser()) {
      return false;
    }
    System.err.println("Error: Installer must be run as root.");
    return true;
  }

  /**
   * Copy a file to another location.
   *
   * @param source Stream for reading the file.
   * @param destination File to be created.
   * @return The number of bytes copied to the new file.
   */
  public static long copyFile(InputStream source, File destination)
				throws IOException
  {
    long numBytes;
    // An existing destination is deleted first; if that fails nothing is written. source is not
    // closed here.
    if (destination.exists()) {
      if (destination.delete() == false) {
        throw new IOException("Delete failed");
      }
    }
    numBytes = 0;
    OutputStream ostream = null;
    try {
      ostream = new FileOutputStream(destination);
      int len;
      byte[] buf = new byte[40960];
      len = source.read(buf);
      while (len > 0) {
        ostream.write(buf, 0, len);
        numBytes += len;
        len = source.read(buf);
      }
      ostream.close();
    }
    catch (IOException ioe) {
      if (ostream != null) {
        ostream.close();
      }
      throw(ioe);
    }
    return(numBytes);
  }

  /**
   * Copy from the input stream into the output stream.
   *
   * @param in Stream to copy from.
   * @param out Stream to copy to.
   */
  public final static void copyInputStream(InputStream in, OutputStream out)
				throws IOException
  {
    byte[] buffer = new byte[1024*40];
    int len;
    // Both streams are closed here, but only when the copy succeeds; an exception leaves them
    // open.
    while ((len = in.read(buffer)) >= 0) {
      out.write(buffer ,
                0 ,
                len);
    }
    in.close();
    out.close();
  }

  /**
   * Finalize a command built by use of startCommand and addToCommand.
   *
   * @param command A list containing the command and parameters.
   * @return The command and parameters in a String[] format.
   */
  public static String [] finishCommand(List command)
  {
    String [] cmd = new String[command.size()];
    command.toArray(cmd);
    return cmd;
  }


  /**
   * Convert a path with UNIX-like separators to the platform's separator.
   *
   * @param path File path with UNIX like characters.
   * @return Fixed up path name
   */
  public static String fixPath(String path)
  {
    if(File.separatorChar == '/') {
      return path;
    }
    return path.replace('/', File.separatorChar);
  }

  /* The environment read at the first call of getEnv(), shared by all callers. */
  private static Map<String, String> sharedEnv;

  /**
   * Get a map of all the environmental variables.  The map is read once and
   * shared: values put into it are seen by every later caller.
   *
   * @return The map of the environment name to the value.
   */
  public static synchronized Map<String, String> getEnv() {
    if (sharedEnv != null) {
      return sharedEnv;
    }
    List lines = new ArrayList();
    // On iSeries the stdio setting passed to env depends on the VM name, and output is decoded as
    // EBCDIC.
    if(getOsLetter() == 'Q') {
      String [] cmd = {"env"};
      if(System.getProperty("java.vm.name").matches("Classic VM")) {
        String[] props = {"QIBM_PASE_DESCRIPTOR_STDIO=B"};
        run(lines, cmd, props, true);
      }
      else {
        String[] props = {"QIBM_PASE_DESCRIPTOR_STDIO=T"};
        run(lines, cmd, props, true);
      }
    }
    else if(File.separatorChar == '/') {
      String [] cmd = {"env"};
      run(lines, cmd, null, false);
    }
    else {
      String [] cmd = {"cmd", "/C", "set"};
      run(lines, cmd, null, false);
    }
    Map env = new HashMap();
    for(Iterator i = lines.iterator(); i.hasNext();) {
      String line = (String)i.next();
      // Lines without '=' or beginning with '=' are skipped, so continuation lines of a multi-line
      // value are lost. Only the first '=' splits, so "A=b=c" gives A -> "b=c".
      int pos = line.indexOf('=');
      if(pos > 0) {
        // Names are upper-cased, so lookups must use upper case: getEnv("Path") returns null while
        // getEnv("PATH") works. Names differing only in case overwrite each other, and the later
        // line wins.
        String var = line.substring(0, pos).toUpperCase();
        String value = line.substring(pos+1);
        env.put(var, value);
      }
    }
    // The map is cached even when the env command failed, so one failed run leaves an empty map
    // for the rest of the process.
    sharedEnv = env;
    return env;
  }

  /**
   * Get one environment variable from the shared map of getEnv().
   *
   * @param name The name of the variable.
   * @return The value, or null if it is not set.
   */
  public static String getEnv(String name) {
    return getEnv().get(name);
  }

  /**
   * Get a map of all the environmental variables.
   *
   * @return The map of the environment name to the value.
   */
  public static Map getEnvB() {
    // Unlike getEnv() this runs the command on every call and returns a new map that is not
    // shared.
    List<String> lines = new ArrayList();
    if(getOsLetter() == 'Q') {
      String [] cmd = {"/usr/bin/env"};
        run(lines, cmd, null, true);
    }
    else if(File.separatorChar == '/') {
      String [] cmd = {"env"};
      run(lines, cmd, null, false);
    }
    else {
      String [] cmd = {"cmd", "/C", "set"};
      run(lines, cmd, null, false);
    }
    Map env = new HashMap();
    for(Iterator i = lines.iterator(); i.hasNext();) {
      String line = (String)i.next();
      int pos = line.indexOf('=');
      if(pos > 0) {
        String var = line.substring(0, pos).toUpperCase();
        String value = line.substring(pos+1);
        env.put(var, value);
      }
    }
    return env;
  }

  /**
   * Test for UNIX
   *
   * @return True if running on Unix.
   */
  public static boolean isUnix()
  {
    char osLetter = getOsLetter();
    // 'Q' is not counted as Unix even though its separator is '/'.
    if ( osLetter == 'H' || osLetter == 'T' || osLetter == 'R' || osLetter == '2' || osLetter == 'I' || osLetter == 'L') {
      return true;
    }
    return false;
  }

  /**
   * Test for iSeries
   * @return True if running on iSeries.
   */
  public static boolean isISeries() {
    return (getOsLetter() == 'Q');
  }

  /**
   * Decide whether output of a command must be converted from EBCDIC.
   *
   * @param convert Whether the caller asks for the conversion.
   * @return True if asked for and running on iSeries.
   */
  public static boolean convertISeries(boolean convert) {
    return convert && OsUtil.isISeries();
  }

  /**
   * Test for Windows.
   *
   * @return True if running on Windows.
   */
  public static boolean isWin()
  {
    char osLetter = getOsLetter();
    return (osLetter == 'N' || osLetter == 'W');
  }

  /**
   * Get the 1 letter shortcut of the OS.
   *
   * @return The 1 letter shortcut of the OS.
   */

  public static char getOsLetter() {
    // Any os.name not matched below keeps 'N', so isWin() is true for it and isUnix() is false.
    char osLetter = 'N';
    String osName = (System.getProperty("os.name")).toLowerCase();
    String arch = (System.getProperty("os.arch")).toLowerCase();
    if (osName.startsWith("windows")) {
      // Any architecture containing "64", for example "amd64", gives 'W'.
      if(arch.matches(".*64.*")) {
        osLetter = 'W';
      }
    }
    else if(osName.startsWith("hp")) {
      osLetter = 'H';
      if(arch.startsWith("ia64")) {
        osLetter = 'T';
      }
    }
    else if(osName.startsWith("sun")) {
      osLetter = '2';
    }
    else if (osName.startsWith("aix")) {
      osLetter = 'R';
    }
    else if (osName.startsWith("osf")) {
      osLetter = 'L';
    }
    else if (osName.startsWith("linux")) {
      osLetter = 'I';
    }
    else if (osName.startsWith("os/400")) {
      osLetter = 'Q';
    }
    return osLetter;
  }

  /**
   * Get string description of 1 character OS letter.
   *
   * @param letter The 1 letter representation of the operating system running on.
   */
  public static String getOsFromLetter(String letter) {
    // letter must be non-empty, and only its first character is used.
    return getOsFromLetter(letter.charAt(0));
  }

  /**
   * Get string description of 1 character OS letter.
   *
   * @param letter The 1 letter representation of the operating system running on.
   */
  public static String getOsFromLetter(char letter) {
    if (letter == 'N') {
      return "Windows";
    }
    if (letter == 'W') {
      return "Windows 64-bit";
    }
    if (letter == 'H') {
      return "HP";
    }
    if (letter == 'T') {
      return "Itanium";
    }
    if (letter == '2') {
      return "Sun";
    }
    if (letter == 'R') {
      return "AIX";
    }
    if (letter == 'L') {
      return "OSF";
    }
    if (letter == 'I') {
      return "Linux";
    }
    if (letter == 'Q') {
      return "System i";
    }
    return "Unknown platform";
  }

  /**
   * Test for root user.
   *
   * @return True if running as root.
   */
  public static boolean isRootUser()
  {
    if (File.separatorChar != '/') {
      return false;
    }
    // On iSeries the check always passes.
    if(getOsLetter() == 'Q') {
      return true; // not checked on iSeries
    }

    int rc = 1;
    // Use Perl to test for root user:
    try {
      List perlOutput = new ArrayList();
      // Perl exits 0 only when the real user id ($<) is 0. If perl cannot be run, rc stays 1 and
      // the user is treated as not root.
      rc = runCommand((new String[] { "perl", "-e", "exit $< != 0;"}), null, perlOutput, false);
    }
    catch (Exception e) {
    }
    return (rc == 0);
  }

  /**
   * Join the individual pieces of a String together with the seperator
   *
   * @param seperator The seperator that is used to join the tokens.
   * @param array The collection of individual String pieces
   * @return The individual String pieces put together.
   */
  public static String join(String seperator, String[] array)
  {
    // For example join(",", {"a","b"}) gives "a,b"; an empty array gives "".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < array.length; ++i)
    {
      if (i > 0) {
        sb.append(seperator);
      }
      sb.append(array[i]);
    }
    return(sb.toString());
  }

  /**
   * Convert a set of environment variables from a Map to a String[].
   *
   * @param env The set of environment variables to convert.
   * @return The environment variables in a String[] format.  
   */
  public static String []makeEnv(Map env) {
    String [] vars = new String[env.size()];
    int n = 0;
    for(Iterator i = env.keySet().iterator(); i.hasNext();) {
      String var = (String)i.next();
      vars[n++] = var + "=" + (String)env.get(var);
    }
    // Output is sorted by the whole "name=value" string. {B=2, A=1} gives [A=1, B=2]. A null value
    // becomes "A=null".
    Arrays.sort(vars);
    return vars;
  }

  /**
   * Move a file.
   *
   * @param source Source file to be moved.
   * @param destination New name of the file.
   * @param assignToLawson Whether or not to assign file to user
   * @return True if the move failed.
   */
  public static boolean moveFile(String source, String destination, boolean assignToLawson)
  {
    String [] cmd = null ; 
    // The command runs with conversion on, so on iSeries its output is decoded as EBCDIC.
    if (File.separatorChar == '/')
    {
      StringBuffer sb = new StringBuffer();
      sb.append("mv ");
      sb.append(shellQuote(source));
      sb.append(" ");
      sb.append(shellQuote(destination));
      if(getOsLetter() == 'Q') {
        if(assignToLawson) {
          // With ';' the chown runs even if mv failed, and the exit status, and so the result, is
          // that of chown.
          sb.append(";");
          sb.append("chown lawson ");
          sb.append(shellQuote(destination));
        }
        cmd = new String [] {"qsh", "-c", sb.toString()};
      }
      else {
        if(assignToLawson) {
          sb.append(";");
          sb.append("chown lawson:lawson ");
          sb.append(shellQuote(destination));
        }
        cmd = new String [] {"sh", "-c", sb.toString()};
      }
    }
    else
    {
      // Try a plain rename first, then fall back to "move /Y"
      if ((new File(source)).renameTo(new File(destination)))
      {
        return false;
      }
      // Reached only when the plain rename failed; /Y lets move overwrite an existing destination.
      cmd = new String []{"cmd", "/C", "move", "/Y", source, destination};
    }
    return runScript(cmd, null);
  }

  /* Quote a single word for a POSIX shell command line. */
  private static String shellQuote(String s) {
    // Each embedded quote becomes '\'' so the whole word stays one argument. For example it's
    // becomes 'it'\''s'.
    return "'" + s.replace("'", "'\\''") + "'";
  }

  /**
   * Find out if the command is on the PATH.
   *
   * @param command A command to test for.
   * @param env The environment variables to use when determining if the command is on the path.
   */
  public static boolean onPath(String command, Map env) {
    // Expects the upper-case key "PATH", as produced by getEnv().
    String [] path = (((String)env.get("PATH")).split(File.pathSeparator));
    for(int i = 0; i < path.length; i++) {
      String dir = path[i];
      if(new File(dir, command).isFile()) {
        return true;
      }
      // On Windows the name is also tried with .exe, .bat and .cmd appended.
      if(File.separatorChar != '/') {
        if(new File(dir, command + ".exe").isFile()) {
          return true;
        }
        if(new File(dir, command + ".bat").isFile()) {
          return true;
        }
        if(new File(dir, command + ".cmd").isFile()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Recursively remove a directory and everything underneath it.
   *
   * @param dir The directory to remove
   */
  public static void rmdir(File dir)
  {
    if (dir == null) {
      return;
    }
    // listFiles() is null for a plain file or an unreadable directory; then only dir itself is
    // deleted. Failed deletes are ignored.
    File [] files = dir.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          rmdir(files[i]);
        }
        else {
          files[i].delete();
        }
      }
    }
   dir.delete();
  }

  /**
   * Copy a directory and everything underneath it; the source stays in place.
   *
   * @param source The directory to copy.
   * @param destination The directory to create.
   */
  public static void movedir(File source, File destination) throws IOException
  {
    // Copies rather than moves: the source tree stays, and existing target files are replaced
    // through copyFile. Only files get their modification time back; directories do not.
    destination.mkdirs();
    File [] files = source.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File target = new File(destination, files[i].getName());
        if (files[i].isDirectory()) {
          movedir(files[i], target);
        }
        else {
          FileInputStream in = new FileInputStream(files[i]);
          try {
            copyFile(in, target);
          }
          finally {
            in.close();
          }
          target.setLastModified(files[i].lastModified());
        }
      }
    }
  }

  /**
   * Run a command
   *
   * @param log Output from running the command.
   * @param command The command to run.
   * @param env the environment variables to use when running the command.
   * @param convert Whether or not to convert from AS/400 EBCDIC to American ASCII
   * @return The return code from the OS when the command completes.
   */
  public static int run(List log, String [] command, String [] env, boolean convert)
  {
    // Returns -1 when the command could not be started or the wait was interrupted.
    try {
      return runCommand(command, env, log, convert);
    }
    catch (Exception e) {
      System.out.println("Command " + command[0] + " failed: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Run an iSeries CL command.
   *
   * @param log Output from running the command.
   * @param cmd The command to run.
   * @param env the environment variables to use when running the command.
   * @return The return code from the OS when the command completes.
   */

  public static int runiSeriesCmd(List log, String cmd, String [] env)
  {
    // The whole CL command is passed to "system" as one argument, and its output is decoded as
    // EBCDIC.
    String [] iSeriesCmd = new String[2];
    iSeriesCmd[0] = "system";
    iSeriesCmd[1] = cmd;
    try {
      return runCommand(iSeriesCmd, env, log, true);
    }
    catch (Exception e) {
      System.out.println("Error: Command " + cmd + " failed: " + e.getMessage());
      return -1;
    }
  }


  /**
   * Run an iSeries CL command in the current environment.
   *
   * @param log Output from running the command.
   * @param cmd The command to run.
   * @return The return code from the OS when the command completes.
   */
  public static int runiSeriesCmd(List<String> log, String cmd)
  {
    return runiSeriesCmd(log, cmd, null);
  }

  /**
   * Run a command.
   *
   * @param command Command and arguments to run.
   * @param env Environment variables.
   * @param log Log file for output.
   * @param convert Whether or not to convert from AS/400 EBCDIC to American ASCII.
   * @return Return code of executed command.
   */
  public static int runCommand(String [] command, String [] env, List log, boolean convert)
  throws IOException, InterruptedException
  {
    Process p = Runtime.getRuntime().exec(command, env);
    // Closing the child's standard input at once makes any read of stdin by the command see end of
    // file instead of waiting forever.
    p.getOutputStream().close();

    // Conversion is honoured only on iSeries ('Q'); on every other platform the output is read in
    // the default charset whatever the caller asked.
    if(!(convert && getOsLetter() == 'Q')) {
      convert = false;
    }
    // On iSeries under the J9 VM, output of any command whose name starts with "perl" is always
    // decoded as EBCDIC, even when the caller passed false.
    if(getOsLetter() == 'Q' && command[0].toLowerCase().startsWith("perl") && System.getProperty("java.vm.name").matches("IBM J9 VM")) {
      convert = true;
    }
    Thread p1, p2;
    if (log != null) {
      p1 = new CaptureOutput(log, p.getInputStream(), convert);
      p2 = new CaptureOutput(log, p.getErrorStream(), convert);
    }
    else {
      p1 = new EchoOutput(p.getInputStream(), convert);
      p2 = new EchoOutput(p.getErrorStream(), convert);
    }
    p1.start();
    p2.start();

    // After exit each reader gets at most one second to finish. Lines arriving later can still be
    // added to log after this method has returned, so code reading log should synchronize on it as
    // CaptureOutput does.
    int r = p.waitFor();
    p1.join(1000);
    p2.join(1000);
    return r;
  }


  /**
   * Run an internal Perl script by piping it to the interpreter.
   *
   *
   * @param log Output from running the command.
   * @param name Command or script to run.
   * @param param A parameter to pass to perl.
   * @param env the environment variables to use when running the command.
   * @param jarFile The zip object of the script on the default executables JAR file.
   * @return The status code after running the script.
   */
  public static int runInternalScript(List log, String name, String param, String [] env, ZipFile jarFile)
  {
    try {
      // The one-liner evals the first line read from standard input, which is the bootstrap
      // written below. The "-" makes <> read stdin, and param stays in @ARGV for the script
      // because <> never reaches the end of stdin.
      String [] cmd = {"perl", "-e", "eval <>; die $@ if $@", "-", param};
      boolean convert = false;


      // On iSeries under the J9 VM the child gets only this one variable and the env argument is
      // ignored; elsewhere env is used as given, and null inherits this process's environment.
      String[] props = {"QIBM_PASE_DESCRIPTOR_STDIO=B"};
      if(!(getOsLetter() == 'Q' && System.getProperty("java.vm.name").matches("IBM J9 VM"))) {
        props = env;
      }

        Process p = Runtime.getRuntime().exec(cmd, props);

      Thread p1, p2;
      if (log != null) {
        p1 = new CaptureOutput(log, p.getInputStream(), convert);
        p2 = new CaptureOutput(log, p.getErrorStream(), convert);
      }
      else {
        p1 = new EchoOutput(p.getInputStream(), convert);
        p2 = new EchoOutput(p.getErrorStream(), convert);
      }
      p1.start();
      p2.start();

      InputStream s = null;
      if (jarFile != null) {
        // If the ZipFile was supplied see if we can find the script in it:
        ZipEntry e = jarFile.getEntry(name);
        if (e != null) {
          s = jarFile.getInputStream(e);
        }
      }
      if(s == null) {
        // Try to locate the resource in the installer JAR/directory:
        if (utilClass == null)
          utilClass = loadClass("com.lorrovia.delivery.util.Util");
        // The class object is loaded once and cached in utilClass for later calls.
        s = utilClass.getClassLoader().getResourceAsStream(name);
      }
      // Returns 1 when the script is neither in jarFile nor on the class path; failures to run or
      // pipe the script return -1 instead.
      if (s == null) {
        return (1);
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(s));
      OutputStreamWriter out = new OutputStreamWriter(p.getOutputStream());

      // Write out a bootstrap that reads the script up to the END
      // marker and evaluates it:
      out.write("while (<>) {last if /^END/; $p .= $_;} eval $p; die $@ if $@\n");
      String line;

      // A script line that starts with END ends the script early, because the bootstrap stops
      // collecting at the first such line.
      while((line = reader.readLine()) != null) {
        out.write(line);
        out.write("\n");
      }
      reader.close();
      s.close();

      // The terminator must follow the whole script, and closing the stream lets perl see end of
      // input; otherwise waitFor() below blocks.
      out.write("END\n");
      out.close();

      int r = p.waitFor();
      p1.join(1000);
      p2.join(1000);

      return r;
    }
    catch(Exception e) {
      System.err.println("Failure in Util.runInternalScript: " + e.getMessage());
      return -1;
    }
  }

  /**
   * Run a script.
   *
   * @param command Command or script to run.
   * @param env the environment variables to use when running the command.
   * @return True if the command failed.
   */
  public static boolean runScript(String [] command, String [] env)
  {
    try {
      return runCommand(command, env, null, true) != 0;
    }
    catch (Exception e) {
      System.err.println("Failure in Util.runScript: " + e.getMessage());
      return true;
    }
  }

  /**
   * Common path for starting commands/start of parameter list.
   *
   * @param cmdPath Path of the command.
   * @param runas Command to run as a different user.
   */
  public static List startCommand(String cmdPath, String runas) {
    // An interpreter is chosen by a case-sensitive extension check. "setup.pl" gives [perl,
    // setup.pl], while "SETUP.BAT" gets no cmd /C prefix.
    List list = new ArrayList();
    if(runas != null && ! Util.isWin()) {
      list.add("su");
      list.add(runas);
      list.add("-c");
    }
    if(cmdPath.endsWith(".pl")) {
      list.add("perl");
    }
    else if(cmdPath.endsWith(".jar")) {
      list.add("java");
      list.add("-jar");
    }
    else if(cmdPath.endsWith(".sh")) {
      list.add("ksh");
    }
    else if((cmdPath.endsWith(".bat")) || cmdPath.endsWith(".cmd")) {
      list.add("cmd");
      list.add("/C");
    }
    else if((cmdPath.endsWith(".vbs")) || cmdPath.endsWith(".js")) {
      list.add("cscript");
      list.add("//nologo");
    }
    list.add(cmdPath);
    return list;
  }

  /**
   * Get the path of the jar file this program runs from.
   *
   * @return The URL encoded path of the jar, or null when not run from a jar.
   */
  public static String getJarFileName() {
    URL resource = Util.class.getClassLoader().getResource("com/lorrovia/delivery/util/Util.class");
    String path = resource.getPath();
    // Only a class loaded from a jar has '!' in its URL path. The result is still URL encoded:
    // "file:/opt/a%20b.jar!/com/..." gives "/opt/a%20b.jar".
    int bang = path.indexOf("!");
    if (bang < 0) {
      return null;
    }
    // strip the "file:" prefix, and the leading slash before a drive letter on Windows
    if (File.separatorChar == '/') {
      return path.substring(5, bang);
    }
    // On Windows "file:/C:/a.jar!/..." gives "C:/a.jar".
    return path.substring(6, bang);
  }

  /**
   * Get a jar file by name.
   *
   * @param jarFileName Name of the jar, null for the running jar.
   * @param jarFilePath Directory of the jar, or null.
   * @return The jar file.
   */
  public static File getJarFile(String jarFileName, String jarFilePath) {
    if (jarFileName == null) {
      // Decodes URL escapes such as %20 in the running jar's path.
      jarFileName = URLDecoder.decode(getJarFileName(), StandardCharsets.UTF_8);
    }
    if (jarFilePath != null) {
      return new File(jarFilePath, jarFileName);
    }
    return new File(jarFileName);
  }

  /* The name of the running jar, or the given name when not run from a jar. */
  private static String getJarBaseName(String defaultName) {
    String jar = getJarFileName();
    return (jar == null) ? defaultName : new File(jar).getName();
  }

  /**
   * @return The command that runs the running jar, for usage texts.
   */
  public static String getJarName() {
    return "java -jar " + getJarBaseName("product.jar");
  }

  /**
   * @return The command that runs the main class of this program from its jar, for usage texts.
   */
  public static String getJarAndClassName() {
    // the innermost main method: Launch may have started this one by reflection
    String mainClass = null;
    // Frames run from innermost to outermost, so the first "main" frame found is the innermost
    // main method.
    for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
      if (mainClass == null && frame.getMethodName().equals("main")) {
        mainClass = frame.getClassName();
      }
    }
    return "java -cp " + getJarBaseName("installer.jar") + " " + mainClass;
  }

  /**
   * Find out if a jar was built for installs without a master password (PackageBuilder -u).
   *
   * @param jar The jar file name, null for the running jar.
   * @return True if the manifest says "Infor-Interview-No-Master-Password: TRUE".
   */
  public static boolean isUnsecuredJar(String jar) {
    try {
      // Outside a jar, and on any error reading the jar, the answer is false.
      if (jar == null && getJarFileName() == null) {
        return false;
      }
      JarFile jarFile = new JarFile(getJarFile(jar, null));
      try {
        Manifest manifest = jarFile.getManifest();
        return manifest != null
            && "TRUE".equalsIgnoreCase(manifest.getMainAttributes().getValue("Infor-Interview-No-Master-Password"));
      }
      finally {
        jarFile.close();
      }
    }
    catch (IOException e) {
      return false;
    }
  }

  /**
   * Get the absolute form of a path.
   *
   * @param path A path, or null.
   * @return The absolute path, or null if path is null.
   */
  public static String getAbsolutePath(String path) {
    // An empty path is returned unchanged, not resolved against the current directory.
    return (path == null || path.equals("")) ? path : new File(path).getAbsolutePath();
  }

  /**
   * @return the pattern that a distinguished name (DN) answer must match.
   */
  public static String getDNPattern()
  {
    // Character classes below use Java's "&&" intersection. For example [\x20-\x7E&&[^...]] means
    // printable ASCII minus the listed characters.
    final String allLettersNums = "A-Za-z0-9";
    final String hexChar = "A-Fa-f0-9";
    final String hexPair = "[" + hexChar + "]{2}";
    final String specialChar = "\\x2C\\x3D\\x2B\\x3C\\x3E\\x23\\x3B";
    final String backwhackCode = "\\x5C";
    final String quoteChar = "\\x22";
    final String printCharSp = "\\x20-\\x7E";
    final String literalBackWhack = "\\\\";
    final String literalPlus = "\\+";

    StringBuffer sb = null;
    sb = new StringBuffer();
    // Quoted value: printable characters other than the quote, backslash or special characters, or
    // a backslash followed by one of those or by two hex digits.
    sb.append("("); //quotestring
    sb.append("[");
    sb.append(quoteChar);
    sb.append("]");
    sb.append("(");
    sb.append("[");
    sb.append(printCharSp);
    sb.append("&&");
    sb.append("[^");
    sb.append(quoteChar);
    sb.append(backwhackCode);
    sb.append(specialChar);
    sb.append("]");
    sb.append("]");
    sb.append("|");
    sb.append(literalBackWhack);
    sb.append("(");
    sb.append(quoteChar);
    sb.append(backwhackCode);
    sb.append(specialChar);
    sb.append("|");
    sb.append("(" + hexPair + ")");
    sb.append(")");
    sb.append(")");
    sb.append(")");
    sb.append("*?");
    sb.append("[");
    sb.append(quoteChar);
    sb.append("]");
    sb.append(")");
    final String quoteStringRe = sb.toString();

    sb = new StringBuffer();
    sb.append("(");
    sb.append("(");

    sb.append("[");
    sb.append(allLettersNums);
    sb.append("]");

    sb.append("+?");
    sb.append(")");
    sb.append("|");
    sb.append("(");

    // An attribute type is either letters and digits, or a dotted number such as 2.5.4.3.
    sb.append("\\d+([.]\\d+?)*");

    sb.append(")");
    sb.append(")");

    sb.append("=");

    sb.append("(");
    sb.append("(");
    sb.append("(");
    sb.append("[");

    sb.append(printCharSp);
    sb.append("&&");
    sb.append("[^");
    sb.append(backwhackCode);
    sb.append(specialChar);
    sb.append("]");
    sb.append("]");
    sb.append("|");
    sb.append(literalBackWhack);
    sb.append("(");
    sb.append("[");
    sb.append(backwhackCode);
    sb.append(specialChar);
    sb.append(quoteChar);
    sb.append("]");
    sb.append("|");
    sb.append("(");
    sb.append(hexPair);
    sb.append(")");
    sb.append(")");
    sb.append(")");
    sb.append("+?");
    sb.append(")");
    sb.append("|");
    sb.append("(");
    // A value may also be '#' followed by hex pairs, for example #04024869.
    sb.append("#");
    sb.append("(");
    sb.append(hexPair);
    sb.append(")");
    sb.append("+?");
    sb.append(")");
    sb.append("|");
    sb.append("(");
    sb.append(quoteStringRe);
    sb.append(")");
    sb.append(")");
    final String sValRdn = sb.toString();

    // Several type=value pairs joined with '+' form one RDN.
    sb = new StringBuffer(sValRdn);
    sb.append("(");
    sb.append(literalPlus);
    sb.append(sValRdn);
    sb.append(")");
    sb.append("*");
    final String rdn = sb.toString();

    sb = new StringBuffer();
    sb.append(rdn);
    sb.append("(");
    // RDNs are separated by a comma with at most one space on each side, so "cn=admin, o=example"
    // matches.
    sb.append("\\x20{0,1}\\x2C\\x20{0,1}");
    sb.append(rdn);
    sb.append(")*");
    final String dnPattern = sb.toString();

    return dnPattern;
  }

  /**
   * @return the pattern that an email address answer must match.
   */
  public static String getEmailPattern()
  {
    final String sp                  = "\\x20";//space
    final String special             = "\\x3C\\x3E\\x28\\x29\\x5B\\x5D\\x5C\\x2E\\x2C\\x3B\\x3A\\x40\\x22\\x00-\\x1F\\x7F";
    final String mustEscape          = sp + special;
    final String ch                  = "[\\x00-\\x7F&&[^" + mustEscape + "]]";
    final String literalBackWhack    = "\\\\";
    final String escapePair          = literalBackWhack + "[" + mustEscape + "]";
    final String quoteChar           = "[\\x22]";
    final String xc                  = "\\x0D\\x0A\\x22\\x5C";
    final String qchar               = "[\\x00-\\x7F&&[^"+xc+"]]";
    final String xchar               = "["+xc+"]";

    StringBuffer sb = null;
    sb = new StringBuffer();
    sb.append("(");
    sb.append(ch);
    sb.append("|");
    sb.append("(");
    sb.append(escapePair);
    sb.append(")");
    sb.append(")");
    sb.append("+?");
    // An atom is one or more characters that are either outside the listed set or escaped with a
    // backslash.
    final String atom = sb.toString();

    sb = new StringBuffer();
    sb.append("(");
    sb.append(atom);
    sb.append("([.]");
    sb.append(atom);
    sb.append(")");
    sb.append("*?");
    sb.append(")");
    final String dotString = sb.toString();

    sb = new StringBuffer();
    sb.append(quoteChar);
    sb.append("(");
    sb.append("(");
    sb.append(literalBackWhack);
    sb.append(xchar);
    sb.append(")");
    sb.append("|");
    sb.append(qchar); //qtext
    sb.append(")");
    sb.append("+?");
    sb.append(quoteChar);
    final String quoteString = sb.toString();

    //localpart
    sb = new StringBuffer();
    sb.append("(");
    sb.append("(");
    sb.append(dotString);
    sb.append(")");
    sb.append("|");
    sb.append("(");
    sb.append(quoteString);
    sb.append(")");
    sb.append(")");
    final String localpart = sb.toString();


    //domain
    sb = new StringBuffer();
    // Each domain label needs at least two characters, starting with a letter and ending with a
    // letter or digit. A one-letter label such as "a" is rejected.
    final String name = "[A-Za-z]+?[A-Za-z0-9-]*?[A-Za-z0-9]+?";
    final String octothorpNum = "[#]\\d+?";
    final String arpaAddr = "[\\x5B]\\d{1,3}[.]\\d{1,3}[.]\\d{1,3}[.]\\d{1,3}[\\x5D]";
    sb.append("(");
    sb.append("(");
    sb.append(name);
    sb.append(")");
    sb.append("|");
    sb.append("(");
    sb.append(octothorpNum);
    sb.append(")");
    sb.append("|");
    sb.append("(");
    sb.append(arpaAddr);
    sb.append(")");
    sb.append(")");

    sb.append("([.]");
    sb.append("(");
    sb.append("(");
    sb.append(name);
    sb.append(")");
    sb.append("|");
    sb.append("(");
    sb.append(octothorpNum);
    sb.append(")");
    sb.append("|");
    sb.append("(");
    sb.append(arpaAddr);
    sb.append(")");
    sb.append(")");
    sb.append(")*?");

    final String domain = sb.toString();

    sb = new StringBuffer();
    sb.append(localpart);
    sb.append("[@]");
    sb.append(domain);
    return sb.toString();
  }


  /* Load a class by name, reporting a missing class as NoClassDefFoundError. */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException cnfe) {
      // Turns the checked exception into an Error, so callers need no throws clause.
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(cnfe);
      throw ncdfe;
    }
  }

  /**
   * Gather up output from process running on a single thread so that 
   * we do not deadlock by running the process and capturing output on
   * the same thread.  If this is not done and either buffer gets filled
   * by the process, this process will hang.
   */
  private static class CaptureOutput extends Thread {
    public static final String REVISION_ID = "$Id: Util.java,v 1.14.2.2.2.8 2009/02/19 20:02:12 jdoe Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private List log;
    private BufferedReader reader;
    public CaptureOutput(List log, InputStream stream, boolean convert) {
      if(convert) {
        try {
          // With convert the bytes are decoded as EBCDIC (IBM037); if the VM lacks that charset
          // the default charset is used silently.
          reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
        }
        catch(UnsupportedEncodingException e) {
          reader = new BufferedReader(new InputStreamReader(stream));
        }
      }
      else {
        reader = new BufferedReader(new InputStreamReader(stream));
      }
      this.log = log;
    }
    public void run() {
      String line = null;
      try {
        while((line = reader.readLine()) != null) {
          // Both reader threads add to the same list, so adds are synchronized on it to keep the
          // two threads from corrupting it.
          synchronized(log) {
            log.add(line);
          }
        }
      }
      catch(IOException ioe) {
      }
      try {
        reader.close();
      }
      catch(IOException ioe) {
      }
    }
  }
  
  /**
   * Dump output from process running on a single thread so that 
   * we do not deadlock by running the process and capturing output on
   * the same thread.  If this is not done and either buffer gets filled
   * by the process, this process will hang.
   */
  private static class EchoOutput extends Thread {
    public static final String REVISION_ID = "$Id: Util.java,v 1.14.2.2.2.8 2009/02/19 20:02:12 jdoe Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private BufferedReader reader;
    public EchoOutput(InputStream stream, boolean convert) {
      if(convert) {
        try {
          reader = new BufferedReader(new InputStreamReader(stream, "IBM037"));
        }
        catch(UnsupportedEncodingException e) {
          reader = new BufferedReader(new InputStreamReader(stream));
        }
      }
      else {
        reader = new BufferedReader(new InputStreamReader(stream));
      }
    }
    public void run() {
      String line = null;
      try {
        while((line = reader.readLine()) != null) {
          System.out.println(line);
        }
      }
      catch(IOException ioe) {
      }
      try {
        reader.close();
      }
      catch(IOException ioe) {
      }
    }
  }
}
