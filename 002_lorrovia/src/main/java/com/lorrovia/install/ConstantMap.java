/*
 * Declares the read-only query methods of java.util.Map, with no way to add or remove entries.
 */
package com.lorrovia.install;

import java.util.Collection;
import java.util.Set;

public interface ConstantMap
{
   String REVISION_ID = "$Id: ConstantMap.java,v 1.4 2006/06/20 15:00:30 devthree Exp $";
   String REVISION_TAG = "$Name: delivery_1_4_14 $";

   int size();
   boolean isEmpty();
   boolean containsKey(Object key);
   Object get(Object key);
   Set keySet();
   Collection values();
   Set entrySet();
   boolean equals(Object o);
   int hashCode();
}
