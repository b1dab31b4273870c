/*
 * STAND-IN: a plain stand-in for the compliance client's collector API (see Collector.java).
 * A message is a table's rows, or an error with its id and text.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message
{
   private final String table;
   private final String id;
   private final String text;
   private final Vector dataVector = new Vector();

   public Message(String table)
   {
      this(table, null, null);
   }

   Message(String table, String id, String text)
   {
      this.table = table;
      this.id = id;
      this.text = text;
   }

   public Vector getDataVector()
   {
      return dataVector;
   }

   public String getTable()
   {
      return table;
   }

   /** The error id, or null for a table message. */
   public String getId()
   {
      return id;
   }

   public String getText()
   {
      return text;
   }
}
