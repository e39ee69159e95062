/*
 * Represents a message either as literal text or as a key (`source` plus `id`) resolved through
 * `MessageBundle`. It also holds optional arguments and the default locale captured at
 * construction. `getFormattedMessage` uses the literal text when present and the bundle lookup
 * otherwise. `getMessageText` stores looked-up text into the literal field, which changes the path
 * later formatting takes.
 */
package com.lorrovia.delivery.logging;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Message.java - Message and parameter formatter.
 */

public class Message
{
  public static final String REVISION_ID = "$Id: Message.java,v 1.5 2006/04/12 17:16:12 jdoe Exp $";
  public static final String REVISION_TAG = "$Name";

  /**
   * Either a `Class` or any object, in which case its runtime class is used. When it is null,
   * `getCategory` and `getSource` return null.
   */
  private Object source;
  private String id;
  private String messageText = null;
  private Object[] variables;
  /**
   * Fixed at the default locale when the message is created. No setter is shown.
   */
  private Locale locale = Locale.getDefault();

  /**
   * Retrieve the message locale (for multi-locale messages).
   * 
   * @return Locale
   */
  public Locale getLocale()
  {
    return locale;
  }

  Message(Object source, String id, String messageText, Object[] variables)
  {
    this.source = source;
    this.id = id;
    this.variables = variables;
    this.messageText = messageText;
  }

  public Message(String text)
  {
    this.messageText = text;
  }

  public Message(Object source, String id, Object[] variables)
  {
    this.source = source;
    this.id = id;
    this.variables = variables;
  }

  public Message(Object source, String id)
  {
    this.source = source;
    this.id = id;
    this.variables = null;
  }

  public Message(Object source, String id, Object firstVariable)
  {
    this.source = source;
    this.id = id;
    this.variables = new Object[] { firstVariable };
  }

  public Message(Object source, String id, Object firstVariable, Object secondVariable)
  {
    this.source = source;
    this.id = id;
    this.variables = new Object[] { firstVariable, secondVariable };
  }

  public String getCategory() {
    if (source == null) {
      return null;
    }
    if (source instanceof Class)
    {
      // A source of class a.b.C, or an instance of it, gives "a.b".
      return ((Class) source).getPackage().getName();
    }
    else
    {
      return source.getClass().getPackage().getName();
    }
  }

  public String getSource() {
    if (source == null)
    {
      return null;
    }
    if (source instanceof Class)
    {
      return ((Class) source).getName();
    }
    else
    {
      return source.getClass().getName();
    }
  }

  public String getId()
  {
    return id;
  }

  public String getFormattedMessage()
  {
    if (messageText != null)
    {
      // Text without variables is returned unchanged and never passes through `MessageFormat`, so
      // quotes and braces stay literal.
      if (variables == null || variables.length == 0)
        return messageText;
      return new MessageFormat(messageText, locale).format(variables);
    }
    // Used only while no text is set. The key lookup and formatting happen in `MessageBundle` for
    // this message's source, id, variables and locale.
    return MessageBundle.formatMessage(source, id, variables, locale);
  }

  public String getMessageText()
  {
    if (messageText == null)
    {
      // Cached into `messageText`. From then on, `getFormattedMessage` formats this text itself
      // instead of asking the bundle.
      messageText = MessageBundle.getMessage(source, getId(), getLocale());
    }
    return messageText;
  }

  public void setMessageText(String text)
  {
    // Setting text makes later formatting use it in place of the bundle lookup, even if a `source`
    // and `id` were given.
    this.messageText = text;
  }

  public Object[] getVariables()
  {
    return variables;
  }
}
