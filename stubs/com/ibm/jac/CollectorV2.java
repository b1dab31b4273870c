/*
 * STAND-IN: a plain stand-in for the compliance client's collector API (see Collector.java).
 */
package com.ibm.jac;

import java.util.Vector;

public abstract class CollectorV2 extends Collector
{
   public abstract Message[] executeV2();

   public abstract CollectorTable[] getTables();

   public abstract String[] getCompatibleOS();

   public abstract int getReleaseNumber();

   public abstract String getDescription();

   public abstract Vector getParameters();

   public static class CollectorTable
   {
      private final String name;
      private final Vector columns = new Vector();

      public CollectorTable(String name)
      {
         this.name = name;
      }

      public void addColumn(Column column)
      {
         columns.add(column);
      }

      public Vector getColumns()
      {
         return columns;
      }

      public String getName()
      {
         return name;
      }

      public static class Column
      {
         private final String name;

         /** The stand-in keeps only the name; the SQL type and length are not used here. */
         public Column(String name, int sqlType, int length)
         {
            this.name = name;
         }

         public String getName()
         {
            return name;
         }
      }
   }
}
