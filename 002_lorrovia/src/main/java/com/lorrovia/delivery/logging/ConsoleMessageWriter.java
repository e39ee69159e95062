/*
 * Writes messages and trace output to standard output. Messages pass through the inherited
 * `accepts` severity check, and trace calls are compared with the trace level held in the
 * inherited `level` field.
 */
package com.lorrovia.delivery.logging;

/**
 * ConsoleMessageWriter.java - Class to display console messages.
 */

public class ConsoleMessageWriter extends MessageWriter implements MessageProducer
{
  public static final String REVISION_ID = "$Id: ConsoleMessageWriter.java,v 1.11 2006/04/12 17:16:12 jdoe Exp $";
  public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

  public ConsoleMessageWriter(MessageLevel level)
  {
    super();
    this.level = level;
  }

  // Format a prepared message with given severity.
  public void message(int severity, Message message)
  {
    message(severity, message, null);
  }

  /**
   * Synchronized, so a message line and its stack trace are not interleaved with another `message`
   * call. The stack trace is printed only in verbose mode and only when a throwable is given.
   */
  public synchronized void message(int severity, Message message, Throwable t)
  {
    if (accepts(severity))
    {
      System.out.println(message.getFormattedMessage());
      if (isVerbose() && t != null)
        t.printStackTrace();
    }
  }

  /**
   * A trace is printed only when `l` is at most the configured trace level. At the default level
   * 0, only calls with `l` 0 or below print.
   */
  public void trace(int l, TraceMessage message) {
    if (l <= level.getTraceLevel())
    {
      System.out.println(message.getMessageText());
    }
  }

  public void trace(int l, Message message)
  {
    if (l <= level.getTraceLevel())
    {
      System.out.println(message.getFormattedMessage());
    }
  }

  /**
   * Any trace level above 0 prints these lines, prefixed with the source object's package and
   * class.
   */
  public void trace(Object source, String message)
  {
    if (level.getTraceLevel() > 0)
      System.out.println("TRACE: " + source.getClass().getPackage() + "." + source.getClass().getName() + ": " + message);
  }


}
