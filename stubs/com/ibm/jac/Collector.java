/*
 * STAND-IN: a plain stand-in for the compliance client's collector API, which can't be had here.
 * It holds only what the collectors call and what the example runner (stubs/RunCollector.java)
 * needs to do the host's part.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Collector
{
   private final Hashtable parameters = new Hashtable();

   /** Hands in one value of a parameter; a name handed in twice has two values. */
   public void addParameterValue(String name, String value)
   {
      Vector values = (Vector) parameters.get(name);
      if (values == null)
      {
         values = new Vector();
         parameters.put(name, values);
      }
      values.add(value);
   }

   /** A fresh Vector of the values handed in for the name, empty when none. */
   public Vector getParameterValues(String name)
   {
      Vector values = (Vector) parameters.get(name);
      return values == null ? new Vector() : new Vector(values);
   }

   public Message errorMessage(String id, String catalog, String defaultText, Object[] args)
   {
      return new Message(null, id, MessageFormat.format(defaultText, args));
   }

   public Message errorMessage(LocalizedException e)
   {
      return new Message(null, e.getId(), e.getMessage());
   }

   public void logMessage(String id, String catalog, String text, Object[] args)
   {
      System.err.println(id + ": " + MessageFormat.format(text, args));
   }

   /** Trace hook; the stand-in traces nothing. */
   public void entry(Object caller, String method)
   {
   }

   /** Trace hook; the stand-in traces nothing. */
   public void exit(Object caller, String method)
   {
   }

   public void stackTrace(Throwable t, Object caller, String method)
   {
      t.printStackTrace();
   }
}
