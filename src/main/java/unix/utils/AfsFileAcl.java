package unix.utils;

import any.common.InputFixableStreamReader;
import any.common.StreamSucker;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads AFS access lists with the AFS fs command.
 */
public class AfsFileAcl
{
   private static final String FS_COMMAND = "/usr/afsws/bin/fs";
   private static final String ACCESS_LIST_FOR = "Access list for ";
   private static final String IS = " is";

   /**
    * Runs "fs listacl" on the paths and returns one AfsFileUserRights for each path it lists.
    * A path the command can't list is left out; its error output goes to standard error.
    *
    * @throws IOException when the command can't be run or its output can't be read
    */
   public static Vector getFileRights(Vector paths) throws IOException, InterruptedException
   {
      Vector command = new Vector();
      command.add(FS_COMMAND);
      command.add("listacl");
      command.addAll(paths);
      Process p = new ProcessBuilder(command).start();
      StreamSucker.eatErrorStream(p);

      Vector rights = new Vector();
      AfsFileUserRights current = null;
      Hashtable section = null;
      BufferedReader in = new BufferedReader(new InputFixableStreamReader(p.getInputStream()));
      try
      {
         String line;
         while ((line = in.readLine()) != null)
         {
            if (line.startsWith(ACCESS_LIST_FOR) && line.endsWith(IS))
            {
               current = new AfsFileUserRights(line.substring(ACCESS_LIST_FOR.length(), line.length() - IS.length()));
               rights.add(current);
               section = null;
            }
            else if (current != null && line.equals("Normal rights:"))
            {
               section = current.getNormalrights();
            }
            else if (current != null && line.equals("Negative rights:"))
            {
               section = current.getNegativerights();
            }
            else if (section != null)
            {
               // An entry line is "  USER RIGHTS".
               String[] entry = line.trim().split("\\s+");
               if (entry.length == 2)
               {
                  section.put(entry[0], entry[1]);
               }
            }
         }
      }
      finally
      {
         in.close();
      }
      p.waitFor();
      return rights;
   }
}
