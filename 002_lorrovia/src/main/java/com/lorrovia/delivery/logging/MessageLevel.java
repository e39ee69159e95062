package com.lorrovia.delivery.logging;

import java.util.logging.Level;

/**
 * Display console or logging info and error messages. Levels are counted from lowest (most severe) to highest (least severe).
 */

public class MessageLevel
{
  public static final String REVISION_ID = "$Id: MessageLevel.java,v 1.7 2006/04/12 17:16:12 jdoe Exp $";
  public static final String REVISION_TAG = "$Name";

  private boolean verbose = false;
  /**
   * Defaults: errorLevel 4 (info), no tracing, no verbose stack traces.
   */
  private int errorLevel = 4, traceLevel = 0;
  private Level logLevel = Level.OFF;

  /**
   * Indexed by trace level 0..9, and levels 8 and 9 both map to ALL. For example, "5" gives FINE.
   */
  private static final Level logLevelFor[] = { Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST,
      Level.ALL, Level.ALL };

  /**
   * Compute a MessageLevel from tokens separated by commas, given as <code>options</code>. Tokens may be abbreviated. <br>
   * 
   * <pre>
   * #            - trace level: 0 = none ... 9 = most, also sets the log level
   * verbose      - verbose exception reporting
   * silent       - no messages, no tracing
   * all          - all messages and full tracing
   * none|fatal|error|warning|info - error level
   * </pre>
   */
  public MessageLevel(String options)
  {
    if (options != null && options.length() > 0)
    {
      // Tokens apply left to right, and later ones override. "all,error" keeps full tracing but
      // sets errorLevel to 2. "silent,3" gives trace level 3 and log level INFO.
      String[] token = options.split(",");
      for (int i = 0; i < token.length; i++)
      {
        String t = token[i].trim();
        // An empty token would be a prefix of "verbose" and match it, so it is skipped.
        if (t.length() == 0)
          continue;
        t = t.toLowerCase();
        // The token is parsed whole with Integer.parseInt, so "3x" throws NumberFormatException.
        if (Character.isDigit(t.charAt(0))) // trace level
        {
          traceLevel = Integer.parseInt(t);
          // A value above 9 is kept as the trace level, but the log level stays as before. "12"
          // leaves logLevel unchanged.
          if (traceLevel >= 0 && traceLevel <= 9)
            logLevel = logLevelFor[traceLevel];
        }
        // Verbose exception reporting
        else if ("verbose".startsWith(t))
        {
          verbose = true;
        }
        // Display nothing
        else if ("silent".startsWith(t))
        {
          /* No stack traces */
          verbose = false;
          /* No error messages */
          errorLevel = 0;
          /* No trace messages */
          traceLevel = 0;
          /* Log file NO trace messages */
          logLevel = Level.OFF;
        }
        // Display everything
        else if ("all".startsWith(t))
        {
          /* Stack traces */
          verbose = true;
          /* All error messages */
          errorLevel = 4;
          /* All trace messages */
          traceLevel = 9;
          /* Log file all trace messages */
          logLevel = Level.ALL;
        }
        else
        // Otherwise an error level name
        errorLevel = extractErrorLevel(t);
      }
    }
  }

  /**
   * Default level: info messages, no tracing.
   */
  public MessageLevel()
  {
  }

  /**
   * Map an error level name or its prefix to the level; unknown names give 4 (info).
   */
  public static int extractErrorLevel(String displayLevelText)
  {
    int displayLevel = 4;

    // Prefixes are tested in this order, so "n" gives none, "i" info, "w" warning, "e" error and
    // "f" fatal. An empty name gives 0, and an unknown name gives 4.
    displayLevelText = displayLevelText.toLowerCase();
    // Set level to nearest match
    if ("none".startsWith(displayLevelText))
      displayLevel = 0;
    else if ("info".startsWith(displayLevelText))
      displayLevel = 4;
    else if ("warning".startsWith(displayLevelText))
      displayLevel = 3;
    else if ("error".startsWith(displayLevelText))
      displayLevel = 2;
    else if ("fatal".startsWith(displayLevelText))
      displayLevel = 1;

    return displayLevel;
  }

  /**
   * Error level of the messages to display: <br>
   * 
   * <pre>
   * 4   - operational info and errors
   * 3   - warnings
   * 2   - errors
   * 1   - fatal errors
   * 0   - none
   * </pre>
   */
  public int getErrorLevel()
  {
    return errorLevel;
  }

  /**
   * Trace level: 0 = off ... 9 = most verbose, default = off.
   */
  public int getTraceLevel()
  {
    return traceLevel;
  }

  /**
   * Log level matching the trace level, default = off.
   */
  public Level getLogLevel()
  {
    return logLevel;
  }

  /**
   * Enable or suppress verbose exception reporting.
   */
  public boolean isVerbose()
  {
    return verbose;
  }

}
