/*
 * Prints, for a product name given as the first argument or "Environment" by default, each
 * instance found by Config.getProductInstancesMap together with that instance's variable map. A
 * second argument limits output to the instance whose name matches it, ignoring case.
 * printJavaProperties separately prints every Java system property name with its value.
 */
package com.lorrovia.install;

import com.lorrovia.delivery.util.Util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PrintEnv
{
   public static final String REVISION_ID =
      "$Id: PrintEnv.java,v 1.6.2.1.2.3 2006/12/10 17:36:20 tkent Exp $";
   public static final String REVISION_TAG =
      "$Name: delivery_1_4_14 $";

   public static void main(String args[])
   {
      // Filled by Config with one entry per instance name, each holding a Map of that instance's
      // variables.
      Map law = new HashMap();

      String product =
         (args.length > 0 && args[0] != null) ? args[0] : "Environment";

      String instance =
         (args.length > 1 && args[1] != null) ? args[1] : null;

      Config.getProductInstancesMap(product, law, null, null, Util.getEnv());

         Iterator i = law.keySet().iterator();
         while (i.hasNext())
         {
            String name = (String)i.next();
            // Instance names are compared ignoring case, so "prod" selects an instance named
            // "PROD".
            if (instance != null && !instance.equalsIgnoreCase(name))
            {
               continue;
            }
            System.out.println(product + " = " + name);

            // Called for this instance before its variable map is read from law.
            Config.getProductInstanceEnvValue(law, name, "var");
            Map m = (Map)law.get(name);
            Iterator j = m.keySet().iterator();
            while (j.hasNext())
            {
               String var = (String)j.next();
               System.out.println("  " + var + " = " + m.get(var));
            }
         }
   }

   public static void printJavaProperties()
   {
      System.out.println("** Printing Java System Properties:");
      Properties sysProps = System.getProperties();
      Enumeration keys = sysProps.propertyNames();

      while (keys.hasMoreElements())
      {
         String key = (String)keys.nextElement();
         System.out.println(key + " = " + (String)sysProps.get(key));
      }
   }

}
