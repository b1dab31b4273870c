/*
 * STAND-IN: a plain stand-in for the compliance client's collector API (see Collector.java).
 * Its message is the text formatted with its args; the catalog is not used here.
 */
package com.ibm.jac;

import java.text.MessageFormat;

public class LocalizedException extends Exception
{
   private final String id;

   public LocalizedException(String id, String catalog, String text, Object[] args)
   {
      super(MessageFormat.format(text, args));
      this.id = id;
   }

   public String getId()
   {
      return id;
   }
}
