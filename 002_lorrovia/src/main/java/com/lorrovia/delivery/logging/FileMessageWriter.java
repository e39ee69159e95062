/*
 * Appends each accepted message or trace line to a log file, prefixed with a timestamp. The file
 * is opened in append mode and closed again on every write, so no handle is held between calls.
 * Filtering follows the inherited severity check and the trace level in `level`.
 */
package com.lorrovia.delivery.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileMessageWriter extends MessageWriter implements MessageProducer
{
  public static final String REVISION_ID = "$Id: FileMessageWriter.java,v 1.8 2006/04/12 17:16:12 jdoe Exp $";
  public static final String REVISION_TAG = "$Name";

  static final String newline = System.getProperty("line.separator");
  private File logFile = null;

  public FileMessageWriter(MessageLevel l, File file)
  {
    super();
    level = l;
    logFile = file;
  }

  private static String timeStamp()
  {
    // A new formatter is built on each call, giving a pattern of year.month.day
    // hour.minute.second.millis.
    SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS");
    return (f.format(new Date()));
  }

  protected void write(String msg)
  {
    write(msg, null);
  }

  /**
   * Synchronized so that concurrent calls append whole entries. An `IOException` is reported to
   * standard error and swallowed, so a log failure never reaches the caller.
   */
  synchronized protected void write(String msg, Throwable t)
  {
    try
    {
      FileWriter log = new FileWriter(logFile, true);
      log.write(timeStamp());
      log.write(": ");
      log.write(msg);
      log.write(newline);
      // Stack traces go into the file only in verbose mode and only when a throwable is present.
      if (isVerbose() && t != null)
        t.printStackTrace(new PrintWriter(log));
      log.close();
    }
    catch (IOException e)
    {
      System.err.println("Cannot write to log file " + logFile.getPath());
      e.printStackTrace();
    }
  }

  // Format a prepared message with given severity.
  public void message(int severity, Message message)
  {
    if (accepts(severity))
      write(message.getFormattedMessage());
  }

  // Format a prepared message with given severity.
  public void message(int severity, Message message, Throwable e)
  {
    if (accepts(severity))
      write(message.getFormattedMessage(), e);
  }

  public void trace(int l, TraceMessage message)
  {
    if (l <= level.getTraceLevel())
    {
      // File traces use the message's line text, whereas the console writer prints the message
      // text.
      write(message.getLineText());
    }
  }

  public void trace(int l, Message message)
  {
    if (l <= level.getTraceLevel())
    {
      write(message.getFormattedMessage());
    }
  }

  public void trace(Object source, String message)
  {
    if (level.getTraceLevel() > 0)
      write("TRACE: " + source.getClass().getPackage() + "." + source.getClass().getName() + ": " + message);
  }

}
