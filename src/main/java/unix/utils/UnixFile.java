package unix.utils;

import com.ibm.jac.LocalizedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Unix permissions, owner and group of files, as rows
 * {path, text permissions, octal permissions, owner, group}.
 */
public class UnixFile
{
   /** File store types of network file systems; a file on any other is local. */
   private static final List REMOTE_TYPES = Arrays.asList(new String[]{"nfs", "nfs4", "cifs", "smbfs", "smb3", "afs", "fuse.sshfs"});
   /** File type letters as ls shows them, indexed by the type bits of the mode. */
   private static final String TYPE_LETTERS = "?pc?d?b?-?l?s???";
   private static final String RWX = "rwxrwxrwx";
   private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

   private static int processedFiles;
   private static int filesReturn;

   /** Entries whose attributes were read by the last getAttributesRecursive call. */
   public static int getProcessedFiles()
   {
      return processedFiles;
   }

   /** Rows returned by the last getAttributesRecursive call. */
   public static int getFilesReturn()
   {
      return filesReturn;
   }

   /**
    * The row of the file, or null when it is filtered out. Each filter is null for none, else
    * comma-joined values; PERM matches the octal or the text permissions.
    *
    * @throws LocalizedException when the file's attributes can't be read
    */
   public static Object[] getAttributes(File file, String perm, String owner, String group,
         boolean scanLocal, boolean scanRemote) throws LocalizedException
   {
      return filter(readAttributes(file), perm, owner, group, scanLocal, scanRemote);
   }

   /**
    * The rows of dir and of everything below it, walked without following symbolic links. A
    * directory whose canonical path is in skipDirs is neither returned nor entered. The walk stops
    * once maxScan entries were scanned or maxReturn rows returned (0 for no limit). Entries below
    * dir that vanish or can't be read are skipped.
    *
    * @throws LocalizedException when the attributes of dir itself can't be read
    */
   public static Collection getAttributesRecursive(File dir, Vector skipDirs, String perm, String owner, String group,
         boolean dirsOnly, boolean scanLocal, boolean scanRemote, boolean followLinks, int maxScan, int maxReturn)
         throws LocalizedException
   {
      processedFiles = 0;
      filesReturn = 0;
      Vector rows = new Vector();
      LinkedList todo = new LinkedList();
      todo.add(dir);
      while (!todo.isEmpty() && (maxScan == 0 || processedFiles < maxScan) && (maxReturn == 0 || filesReturn < maxReturn))
      {
         File file = (File) todo.removeFirst();
         Object[] attrs;
         try
         {
            attrs = readAttributes(file);
         }
         catch (LocalizedException e)
         {
            if (file == dir)
            {
               throw e;
            }
            continue;
         }
         processedFiles++;
         boolean isDir = followLinks ? file.isDirectory() : ((String) attrs[1]).charAt(0) == 'd';
         if (isDir && skipDirs != null && skipDirs.contains(canonicalPath(file)))
         {
            continue;
         }
         Object[] row = filter(attrs, perm, owner, group, scanLocal, scanRemote);
         if (row != null && (isDir || !dirsOnly))
         {
            rows.add(row);
            filesReturn++;
         }
         String[] names = isDir ? file.list() : null;
         if (names != null)
         {
            Arrays.sort(names);
            for (int i = names.length - 1; i >= 0; i--)
            {
               todo.addFirst(new File(file, names[i]));
            }
         }
      }
      return rows;
   }

   private static String canonicalPath(File file)
   {
      try
      {
         return file.getCanonicalPath();
      }
      catch (IOException e)
      {
         return file.getAbsolutePath();
      }
   }

   /**
    * The row of the file with a sixth element, Boolean.TRUE when it is on a network file system.
    */
   private static Object[] readAttributes(File file) throws LocalizedException
   {
      try
      {
         Path path = file.toPath();
         Map attrs = Files.readAttributes(path, "unix:mode,owner,group", LinkOption.NOFOLLOW_LINKS);
         int mode = ((Integer) attrs.get("mode")).intValue();
         String text = textPermissions(mode);
         // A link's own file system is that of the directory holding it.
         Path onStore = text.charAt(0) == 'l' ? path.toAbsolutePath().getParent() : path;
         boolean remote = REMOTE_TYPES.contains(Files.getFileStore(onStore).type());
         return new Object[]{file.getPath(), text, String.format("%04o", mode & 07777),
               ((Principal) attrs.get("owner")).getName(),
               ((Principal) attrs.get("group")).getName(), Boolean.valueOf(remote)};
      }
      catch (IOException | RuntimeException e)
      {
         throw new LocalizedException("HCVHC0002E", COMMON_MESSAGE_CATALOG,
               "An error occurred reading the file {0}.", new Object[]{file.getPath()});
      }
   }

   private static Object[] filter(Object[] attrs, String perm, String owner, String group,
         boolean scanLocal, boolean scanRemote)
   {
      boolean remote = ((Boolean) attrs[5]).booleanValue();
      if ((remote ? !scanRemote : !scanLocal) || !matches(perm, attrs[1], attrs[2])
            || !matches(owner, attrs[3], attrs[3]) || !matches(group, attrs[4], attrs[4]))
      {
         return null;
      }
      return Arrays.copyOf(attrs, 5);
   }

   private static boolean matches(String filter, Object value, Object otherValue)
   {
      if (filter == null)
      {
         return true;
      }
      List values = Arrays.asList(filter.split(","));
      return values.contains(value) || values.contains(otherValue);
   }

   /** The permissions as ls shows them, as "drwxr-sr-t". */
   private static String textPermissions(int mode)
   {
      StringBuilder text = new StringBuilder();
      text.append(TYPE_LETTERS.charAt((mode >> 12) & 017));
      for (int i = 0; i < 9; i++)
      {
         text.append((mode & (0400 >> i)) != 0 ? RWX.charAt(i) : '-');
      }
      // Set-uid, set-gid and sticky show in the x place of owner, group and other: lower case
      // over x, upper case over -.
      for (int i = 0; i < 3; i++)
      {
         if ((mode & (04000 >> i)) != 0)
         {
            int at = 3 + 3 * i;
            char letter = (i == 2) ? 't' : 's';
            text.setCharAt(at, text.charAt(at) == 'x' ? letter : Character.toUpperCase(letter));
         }
      }
      return text.toString();
   }
}
