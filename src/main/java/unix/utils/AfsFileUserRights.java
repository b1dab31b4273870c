package unix.utils;

import java.util.Hashtable;

/**
 * The AFS access rights of one file: user -> rights (such as "rlidwka"), normal and negative.
 */
public class AfsFileUserRights
{
   private final String filename;
   private final Hashtable normalrights = new Hashtable();
   private final Hashtable negativerights = new Hashtable();

   public AfsFileUserRights(String filename)
   {
      this.filename = filename;
   }

   public String getFilename()
   {
      return filename;
   }

   public Hashtable getNormalrights()
   {
      return normalrights;
   }

   public Hashtable getNegativerights()
   {
      return negativerights;
   }
}
