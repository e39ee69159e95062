package com.lorrovia.delivery.logging;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Encapsulates Java's Resource Bundle facilities so that properties can be resolved relative to the class being executed. Properties are looked up in the
 * bundle of the source class ("&lt;class name&gt;Bundle", else the package "MessageBundle"), first as "&lt;class name&gt;.&lt;key&gt;" and then as the plain
 * key, before the superclass and the interfaces are searched. This allows subclasses to re-define existing superclass property values with different values.
 * <br>
 * Resource bundles loaded by an instance are cached per source.
 */
public final class MessageBundle
{
  public static final String REVISION_ID = "$Id: MessageBundle.java,v 1.4.6.1 2007/02/06 16:56:51 jdoe Exp $";
  public static final String REVISION_TAG = "$Name";

  /** Name of resource bundle file to look for by convention within packages. */
  static public String PACKAGE_MESSAGE_BUNDLE = "MessageBundle";

  /** The message key in MessageBundle for unknown messages. */
  static public final String MESSAGE_NOT_FOUND = "message.not.found";

  /** The message key in MessageBundle for unknown strings. */
  static public final String STRING_NOT_FOUND = "message.string.not.found";

  /** The source Class, or class name String. */
  private Object source = null;

  /** Optional class loader */
  private ClassLoader loader = null;

  /** Locale of resource bundles loaded or created by this instance. */
  private Locale locale = null;

  /** Location of remote resources. */
  private String remoteLoc = null;

  /** Root remote location of resource bundles. */
  private String remoteResourceLoc;

  /** Resource bundle cache Map<Object,ResourceBundle>. */
  private Map rbMap = new HashMap(1);

  /**
   * Allocate a message bundle for a particular source class or name.
   */
  public MessageBundle(Object source)
  {
    // The instance's locale is fixed at construction, and every bundle it loads uses that locale.
    this(source, Locale.getDefault());
  }

  /**
   * Allocate a message bundle for a particular source class or name.
   */
  public MessageBundle(Object source, Locale locale)
  {
    this(source, locale, null);
  }

  /**
   * Allocate a message bundle for a particular source class or name.
   * 
   * Invoked by the other <code>MessageBundle</code> constructors.
   */
  public MessageBundle(Object source, Locale locale, ClassLoader loader)
  {
    // Retain the source name Class or String
    if (source instanceof Class)
      this.source = (Class)source;
    else if (source instanceof String)
      this.source = source;
    else
      // must be an object, take its class
      this.source = source.getClass();

    // The loader defaults to the source class's loader; for a String source, it is this class's
    // loader. A null source matches neither instanceof test and fails at getClass() with a
    // NullPointerException.
    if (loader == null)
    {
      if (source instanceof Class)
        this.loader = ((Class)source).getClassLoader();
      else if (source instanceof String)
        this.loader = MessageBundle.class.getClassLoader();
      else
        this.loader = source.getClass().getClassLoader();
    }
    else
      this.loader = loader;

    // Use the given locale
    if (locale == null)
      this.locale = Locale.getDefault();
    else
      this.locale = locale;
  }

  /**
   * Format a message for a key with the given parameters.
   * 
   * @param source
   *          Class instance | className String
   */
  public static String formatMessage(Object source, String key, Object[] params)
  {
    return formatMessage(source, key, params, Locale.getDefault());
  }

  /**
   * Format a message for a key with the given parameters.
   * 
   * @param source
   *          Class instance | className String
   */
  public static String formatMessage(Object source, String key, Object[] params, Locale locale)
  {
    // A new instance is made per call, so its bundle cache is not shared between static calls.
    return new MessageBundle(source, locale).formatMessage(key, params);
  }

  public String formatMessage(String key, Object[] params)
  {
    // On a miss, the MESSAGE_NOT_FOUND text from this package's bundle is formatted with the full
    // key. If that is missing too, the bare full key is returned.
    String message = _getMessage(source, key);
    if (message != null)
    {
      MessageFormat messageFormat = new MessageFormat(message, locale);
      return messageFormat.format(params);
    }
    // Resolves this class itself, so the fallback text comes from com.lorrovia.delivery.logging
    // bundles.
    message = _getMessage(classForName("com.lorrovia.delivery.logging.MessageBundle"), MESSAGE_NOT_FOUND);
    if (message != null)
    {
      MessageFormat messageFormat = new MessageFormat(message, locale);
      return messageFormat.format(new Object[] { getMessageKey(source, key) });
    }
    return getMessageKey(source, key);
  }

  /**
   * The constructor turns plain objects into their Class, so source is only ever a Class or a
   * String here.
   */
  private static String getMessageKey(Object source, String key)
  {
    if (source instanceof Class)
      return getMessageKey((Class)source, key);

    return getMessageKey((String)source, key);

  }

  /**
   * Creates a FQ message key. <b>Swap $ in class name with .</b>
   * 
   * @param clazz
   *          - class or inner class: up to but not including "Bundle"
   * @param key
   *          - message key
   */
  public static String getMessageKey(Class clazz, String key)
  {
    return getMessageKey(clazz.getName(), key);
  }

  /**
   * Creates a FQ message key. <b>swap dollar signs in class name with periods</b>
   */
  public static String getMessageKey(String source, String key)
  {
    // Inner class names use dots: source "a.B$C" with key "k" gives "a.B.C.k".
    return new StringBuffer().append(source.replace('$', '.')).append(".").append(key).toString();
  }

  /**
   * Returns true if this class was constructed for source. An object is compared by its class.
   */
  public boolean forSource(Object source)
  {
    // A plain object is compared by its class, the same way the constructor stores it.
    if (!(source instanceof Class) && !(source instanceof String))
      return this.source.equals(source.getClass());
    else
      return this.source.equals(source);
  }

  /*
   * Get a message for a key, handling out-of-scope keys by including text.
   */
  public String getMessage(String key)
  {
    String msg = _getMessage(source, key);
    if (msg != null)
    {
      return msg;
    }
    msg = _getMessage(classForName("com.lorrovia.delivery.logging.MessageBundle"), MESSAGE_NOT_FOUND);
    if (msg != null)
    {
      MessageFormat messageFormat = new MessageFormat(msg, locale);
      return messageFormat.format(new Object[] { getMessageKey(source, key) });
    }
    else
      return getMessageKey(source, key);
  }

  /**
   * Get a string value for a key, handling out-of-scope keys by issuing a MissingResourceException.
   */
  public String getString(String key)
  {
    // Unlike getMessage, a miss here always ends in MissingResourceException. Its text comes from
    // STRING_NOT_FOUND when that key exists.
    String msg = _getMessage(source, key);
    if (msg != null)
    {
      return msg;
    }
    msg = _getMessage(classForName("com.lorrovia.delivery.logging.MessageBundle"), STRING_NOT_FOUND);
    if (msg == null)
      throw new MissingResourceException("Missing resource.", getSourceName(source), key);
    MessageFormat messageFormat = new MessageFormat(msg, locale);
    throw new MissingResourceException(messageFormat.format(new Object[] { getMessageKey(source, key) }), getSourceName(source), key);
  }

  public String getSourceName()
  {
    return getSourceName(source);
  }

  private static String getSourceName(Object source)
  {
    if (source instanceof Class)
      return ((Class)source).getName();
    else if (source instanceof String)
      return (String)source;
    else
      return source.getClass().getName();
  }

  /**
   * Retrieve a string for a key.
   */
  public static String getString(Class source, String key, Locale locale)
  {
    return new MessageBundle(source, locale).getString(key);
  }

  /**
   * Look up a message for key in the bundle of cls, falling back to its superclass and then its interfaces.
   */
  private String _getMessage(Object cls, String key)
  {
    // Ends the recursion above java.lang.Object and above interfaces, whose superclass is null.
    if (cls == null)
      return null;

    String message = null;
    ResourceBundle rb = null;

    // Get the bundle of cls
    try
    {
      // A missing bundle is not fatal; the search goes on to the supertypes.
      rb = getResourceBundle(cls);
    }
    catch (MissingResourceException e1)
    {
    }
    if (rb != null)
    {
      // Call it <Class name>.<key>
      try
      {
        // The qualified key uses the class being searched, not the original source. For subclass
        // p.Bar of p.Foo, "p.Bar.key" is tried in Bar's bundle and "p.Foo.key" in Foo's. This lets
        // subclasses override.
        message = rb.getString(getMessageKey(cls, key));
        if (message != null)
          return message;
      }
      catch (MissingResourceException e2)
      {
        try
        {
          // The plain key in the same bundle comes second, before any supertype.
          message = rb.getString(key);
          if (message != null)
          {
            return message;
          }
        }
        catch (MissingResourceException e3)
        {
        }
      }
    }
    // Search the super class, then the super interfaces
    if (cls instanceof Class)
    {
      // The search is depth-first: the whole superclass chain, with its interfaces, comes before
      // this class's own interfaces. A String source has no supertypes to search.
      try
      {
        // Recurse to find a home for super class messages
        message = _getMessage(((Class)cls).getSuperclass(), key);
        if (message != null)
        {
          return message;
        }
      }
      catch (MissingResourceException e4)
      {
      }
      // Recurse to find a home for super interface messages
      for (int i = 0; i < ((Class)cls).getInterfaces().length; i++)
      {
        try
        {
          message = _getMessage(((Class)cls).getInterfaces()[i], key);
          if (message != null)
          {
            return message;
          }
        }
        catch (MissingResourceException e5)
        {
        }
      }
    }
    return message;
  }

  /**
   * Get the Locale for which messages are localized.
   */
  public Locale getLocale()
  {
    return locale;
  }

  /**
   * Get the resource bundle for a class using the specified locale, location, and classloader.
   * 
   * @param cls
   *          Class instance | className String
   * @param locale
   *          Locale of localizations
   * @param remoteLoc
   *          Location of remote resources (not used)
   * @param loader
   *          ClassLoader of resources (null = use cls default)
   */
  public static ResourceBundle getClassResourceBundle(Object cls, Locale locale, String remoteLoc, ClassLoader loader)
  {
    if (loader == null)
    {
      if (cls instanceof Class)
        loader = ((Class)cls).getClassLoader();
      else
        loader = cls.getClass().getClassLoader();
    }

    // Try class specific RB first, then the package bundle
    // Use the class's loader as the default loader, unless the caller says otherwise
    try
    {
      // The class bundle comes first, then the package bundle: com.x.Foo tries "com.x.FooBundle",
      // then "com.x.MessageBundle". If both are missing, the first exception is rethrown, so it
      // names the class bundle.
      return ResourceBundle.getBundle(getClassBundleName(cls), locale, loader);
    }
    catch (MissingResourceException e1)
    {
      try
      {
        return ResourceBundle.getBundle(getPackageBundleName(cls), locale, loader);
      }
      catch (MissingResourceException e2)
      {
        // Rethrow the first (class specific) exception
        throw e1;
      }
    }
  }

  /**
   * Get the resource bundle of a class. Check first if already loaded.
   * 
   * @param cls
   *          Class instance | className String
   */
  public ResourceBundle getResourceBundle(Object cls)
  {
    // Keyed by Class or String. Only successful loads are stored, because a miss throws before
    // put, so a missing bundle is searched again on every lookup.
    if (rbMap.containsKey(cls))
    {
      return (ResourceBundle)rbMap.get(cls);
    }
    ResourceBundle rb = getClassResourceBundle(cls, getLocale(), remoteLoc, loader);
    rbMap.put(cls, rb);
    return rb;
  }

  /**
   * Return the _source's resource bundle.
   */
  public ResourceBundle getResourceBundle()
  {
    return getResourceBundle(source);
  }

  /**
   * Return the resource bundle name for the implied package of the given class.
   * 
   * @param clazz
   *          Class or className
   */
  private static String getPackageBundleName(Object clazz)
  {
    if (clazz instanceof Class)
      return new StringBuffer().append(((Class)clazz).getPackage().getName()).append(".").append(PACKAGE_MESSAGE_BUNDLE).toString();
    else if (clazz instanceof String)
    {
      // For a String, everything before the last dot is the package: "com.x.Foo" gives
      // "com.x.MessageBundle". A name with no dot gives null.
      int endSub = ((String)clazz).lastIndexOf('.');
      if (endSub == -1)
        return null;
      return new StringBuffer().append(((String)clazz).substring(0, endSub)).append(".").append(PACKAGE_MESSAGE_BUNDLE).toString();
    }
    else
      return new StringBuffer().append(clazz.getClass().getPackage().getName()).append(".").append(PACKAGE_MESSAGE_BUNDLE).toString();
  }

  /**
   * Return the resource bundle name for the implied class.
   */
  private static String getClassBundleName(Object clazz)
  {
    if (clazz instanceof Class)
    {
      return new StringBuffer().append(((Class)clazz).getName()).append("Bundle").toString();

    }
    else if (clazz instanceof String)
    {
      return new StringBuffer().append((String)clazz).append("Bundle").toString();
    }
    else
    {
      return new StringBuffer().append(clazz.getClass().getName()).append("Bundle").toString();
    }
  }

  /**
   * Retrieve a message for a key.
   * 
   * @param source
   *          Class instance | className String
   */
  public static String getMessage(Object source, String key)
  {
    return getMessage(source, key, Locale.getDefault());
  }

  /**
   * Retrieve a message for a key.
   * 
   * @param source
   *          Class instance | className String
   */
  public static String getMessage(Object source, String key, Locale locale)
  {
    return new MessageBundle(source, locale).getMessage(key);
  }

  /**
   * Report the remote location for loading localized resources.
   */
  public String getRemoteResourceLocation()
  {
    return remoteResourceLoc;
  }

  /**
   * Set the remote location for resources.
   * 
   * @param location
   *          - Remote location or null for none.
   */
  public void setRemoteResourceLocation(String location)
  {
    this.remoteResourceLoc = location;
  }

  /**
   * Return the array of available locales from an "AvailableLocales" object defined in the bundle. If the bundle defines none, all locales registered in the
   * Java implementation are returned.
   */
  public Locale[] getAvailableLocales()
  {
    Locale[] locales = null;
    try
    {
      // The object must be a Locale[]; any other type throws ClassCastException. A missing bundle
      // also lands in the catch, because getResourceBundle throws MissingResourceException.
      locales = (Locale[])getResourceBundle().getObject("AvailableLocales");
    }
    catch (MissingResourceException e)
    {
      // Return the Locales registered in this JVM
      locales = Locale.getAvailableLocales();
    }
    return locales;
  }

  static Class classForName(String className)
  {
    try
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException cnfe)
      {
          // A missing class becomes an unchecked error, with the original exception kept as its
          // cause.
          throw new NoClassDefFoundError().initCause(cnfe);
      }
    }
    catch (Throwable t)
    {
      // rethrow never returns. The throw only makes the end of this method unreachable.
      throw rethrow(t);
    }
  }

  /**
   * The cast to T is erased, so thrown leaves as is, checked or not, without being declared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
