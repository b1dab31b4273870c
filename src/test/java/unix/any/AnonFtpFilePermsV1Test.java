/*
 * Drives the anonymous FTP permissions collector end to end: each test builds a tree in a
 * temporary folder, calls run to execute the collector in a child JVM, then checks the captured
 * output through rows and the captured error text directly. run overwrites the fields out and err,
 * so every check reads the run just before it. Expected rows are RunCollector's tab-joined values:
 * path, text and octal permissions, owner, group and a last column, 1 for the home, bin, etc and
 * lib entries and 0 for the pub entries in these expectations.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the collector through the example runner as the host would, in a child JVM inside a
 * private mount namespace whose /etc/passwd holds the test's own ftp line (needs root).
 */
public class AnonFtpFilePermsV1Test
{
   /**
    * RunCollector prints these names alone on a line before a message's rows, and rows looks them
    * up by exact match.
    */
   private static final String PERMS = "UNIX_ANON_FTP_FILE_PERMS_V1";
   private static final String RIGHTS = "UNIX_ANON_FTP_FILE_RIGHTS_V1";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Standard output and error of the last run, decoded as UTF-8.
    */
   private String out;
   private String err;

   /** Makes a directory (or a file when dir is false) with the given mode. */
   private static File make(File f, int mode, boolean dir) throws Exception
   {
      if (dir)
      {
         f.mkdirs();
      }
      else
      {
         f.createNewFile();
      }
      // Set after creation so the umask used by mkdirs and createNewFile can't strip bits,
      // including set-uid and sticky bits as in 04755 or 01777.
      Files.setAttribute(f.toPath(), "unix:mode", mode);
      return f;
   }

   private static String ftpLine(String home)
   {
      // Only the home, the sixth colon-separated field, varies; uid 14 and gid 50 are fixed.
      return "ftp:x:14:50:FTP User:" + home + ":/sbin/nologin";
   }

   /**
    * Runs the collector with the machine's passwd lines less any ftp line, plus ftpLine when not
    * null; with afs not null, afs is bound over /afs and stubs/afs over /usr/afsws/bin.
    */
   private void run(String ftpLine, File afs, String... params) throws Exception
   {
      ByteArrayOutputStream passwd = new ByteArrayOutputStream();
      // ISO-8859-1 maps every byte to one char and back unchanged, so the machine's lines are
      // copied byte for byte; dropping each line starting with ftp: leaves the test's line as the
      // only ftp entry.
      for (String line : Files.readAllLines(new File("/etc/passwd").toPath(), StandardCharsets.ISO_8859_1))
      {
         if (!line.startsWith("ftp:"))
         {
            passwd.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
         }
      }
      if (ftpLine != null)
      {
         // ISO-8859-1 writes U+00FF as the single byte 0xFF, the undecodable GECOS byte of the
         // first test.
         passwd.write((ftpLine + "\n").getBytes(StandardCharsets.ISO_8859_1));
      }
      File passwdFile = tmp.newFile();
      Files.write(passwdFile.toPath(), passwd.toByteArray());
      // stubs/afs and target/classes are relative paths, so the test must run from the project
      // root; AFS reaches the shell through the environment set below.
      String afsMounts = afs == null ? "" : "mkdir -p /afs /usr/afsws/bin && mount --bind \"$AFS\" /afs && mount --bind stubs/afs /usr/afsws/bin && ";
      // The script gets passwdFile as $0 and the java command line as $@; unshare -m gives it a
      // private mount namespace, so the bind mounts leave the host's /etc/passwd, /afs and
      // /usr/afsws/bin untouched, && stops at the first failing mount, and exec makes java's exit
      // status the one waited for.
      List<String> command = new ArrayList<>(Arrays.asList("unshare", "-m", "sh", "-c",
            "mount --bind \"$0\" /etc/passwd && " + afsMounts + "exec \"$@\"", passwdFile.getPath(),
            System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "RunCollector", "unix.any.AnonFtpFilePermsV1"));
      command.addAll(Arrays.asList(params));
      ProcessBuilder pb = new ProcessBuilder(command);
      if (afs != null)
      {
         pb.environment().put("AFS", afs.getPath());
      }
      File outFile = tmp.newFile();
      File errFile = tmp.newFile();
      Process p = pb.redirectOutput(outFile).redirectError(errFile).start();
      // Parameter errors still exit 0 and appear as message lines in out, as
      // parameterAndPasswdErrors shows.
      assertEquals(0, p.waitFor());
      out = new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
      err = new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8);
   }

   /** The data rows of the table's message, header row left out; null when there is none. */
   private List<String> rows(String table)
   {
      List<String> lines = Arrays.asList(out.split("\n"));
      // The earlier "Table NAME: ..." lines don't equal the bare name, so at is the line that
      // opens the message.
      int at = lines.indexOf(table);
      if (at < 0)
      {
         return null;
      }
      List<String> rows = new ArrayList<>();
      // Rows end at the first line without a tab, such as the next table name, an error line or
      // the end; so an empty list means the table was printed without rows, and null means it was
      // never printed.
      for (int i = at + 2; i < lines.size() && lines.get(i).contains("\t"); i++)
      {
         rows.add(lines.get(i));
      }
      return rows;
   }

   @Test
   public void collectsSystemAndUserFilesOfTheFtpHome() throws Exception
   {
      File home = make(new File(tmp.getRoot(), "ftp"), 0755, true);
      make(new File(home, "bin"), 0711, true);
      make(new File(home, "bin/ls"), 04755, false);
      make(new File(home, "etc"), 0755, true);
      make(new File(home, "etc/passwd"), 0444, false);
      make(new File(home, "lib"), 0755, true);
      make(new File(home, "pub"), 0755, true);
      make(new File(home, "pub/readme"), 0644, false);
      make(new File(home, "pub/up"), 01777, true);
      make(new File(home, "pub/private"), 0700, true);
      make(new File(home, "pub/private/secret"), 0600, false);
      String h = home.getPath();
      // The GECOS field holds a byte that no charset here decodes as text.
      run("ftp:x:14:50:FTP \u00ff User:" + h + ":/sbin/nologin", null, "IS_SYSTEM=1", "IS_USER=1", "EXCLUDE_DIRS=pub/private");
      // Rows come depth-first with names sorted within each directory.
      assertEquals(Arrays.asList(
            h + "\tdrwxr-xr-x\t0755\troot\troot\t1",
            h + "/bin\tdrwx--x--x\t0711\troot\troot\t1",
            h + "/bin/ls\t-rwsr-xr-x\t4755\troot\troot\t1",
            h + "/etc\tdrwxr-xr-x\t0755\troot\troot\t1",
            h + "/etc/passwd\t-r--r--r--\t0444\troot\troot\t1",
            h + "/lib\tdrwxr-xr-x\t0755\troot\troot\t1",
            h + "/pub\tdrwxr-xr-x\t0755\troot\troot\t0",
            h + "/pub/readme\t-rw-r--r--\t0644\troot\troot\t0",
            h + "/pub/up\tdrwxrwxrwt\t1777\troot\troot\t0"), rows(PERMS));
      // Nothing here lies on AFS, so the rights table is printed but empty.
      assertEquals(Collections.emptyList(), rows(RIGHTS));
   }

   @Test
   public void permOwnerAndGroupFiltersSelectRows() throws Exception
   {
      File home = make(new File(tmp.getRoot(), "ftp"), 0755, true);
      File a = make(new File(home, "a"), 0644, false);
      make(new File(home, "b"), 0600, false);
      make(new File(home, "c"), 0640, false);
      // No entry is expected to name uid 54321 or gid 54322, so they print as numbers.
      Files.setAttribute(a.toPath(), "unix:uid", 54321);
      Files.setAttribute(a.toPath(), "unix:gid", 54322);
      String h = home.getPath();
      // One PERM value matches the text permissions, the other the octal ones.
      run(ftpLine(h), null, "IS_SYSTEM=0", "IS_USER=1", "PERM=-rw-r--r--", "PERM=0600");
      // c, at 0640, matches neither PERM value and is left out.
      assertEquals(Arrays.asList(h + "/a\t-rw-r--r--\t0644\t54321\t54322\t0", h + "/b\t-rw-------\t0600\troot\troot\t0"), rows(PERMS));
      run(ftpLine(h), null, "IS_SYSTEM=0", "IS_USER=1", "OWNER=54321");
      assertEquals(Arrays.asList(h + "/a\t-rw-r--r--\t0644\t54321\t54322\t0"), rows(PERMS));
      run(ftpLine(h), null, "IS_SYSTEM=0", "IS_USER=1", "GROUP=root");
      // a drops out because its group is 54322.
      assertEquals(Arrays.asList(h + "/b\t-rw-------\t0600\troot\troot\t0", h + "/c\t-rw-r-----\t0640\troot\troot\t0"), rows(PERMS));
   }

   @Test
   public void maxScanAndMaxReturnStopTheWalk() throws Exception
   {
      File home = make(new File(tmp.getRoot(), "ftp"), 0755, true);
      make(new File(home, "pub"), 0755, true);
      make(new File(home, "pub/a"), 0644, false);
      make(new File(home, "pub/b"), 0644, false);
      String h = home.getPath();
      // The home directory counts once in the system pass and again in the user pass.
      run(ftpLine(h), null, "IS_SYSTEM=1", "IS_USER=1", "MAX_SCAN=4");
      // Four scans are home, home again, pub and pub/a, so pub/b is never reached.
      assertEquals(Arrays.asList(h + "\tdrwxr-xr-x\t0755\troot\troot\t1", h + "/pub\tdrwxr-xr-x\t0755\troot\troot\t0",
            h + "/pub/a\t-rw-r--r--\t0644\troot\troot\t0"), rows(PERMS));
      run(ftpLine(h), null, "IS_SYSTEM=1", "IS_USER=1", "MAX_RETURN=2");
      assertEquals(Arrays.asList(h + "\tdrwxr-xr-x\t0755\troot\troot\t1"), rows(PERMS));
   }

   @Test
   public void parameterAndPasswdErrors() throws Exception
   {
      File home = make(new File(tmp.getRoot(), "ftp"), 0755, true);
      String h = home.getPath();
      run(ftpLine(h), null, "IS_SYSTEM=1");
      assertTrue(out, out.contains("HCVHC0008E: Required parameter IS_USER is missing."));
      run(ftpLine(h), null, "IS_SYSTEM=2", "IS_USER=1");
      assertTrue(out, out.contains("HCVHC0009E: Incorrect values for parameter IS_SYSTEM were specified."));
      run(ftpLine(h), null, "IS_SYSTEM=1", "IS_USER=1", "IS_USER=0");
      assertTrue(out, out.contains("HCVHC0010E: Parameter IS_USER cannot have more than one value."));
      run(ftpLine(h), null, "IS_SYSTEM=1", "IS_USER=1", "SCAN_LOCAL=0", "SCAN_REMOTE=0");
      assertTrue(out, out.contains("HCVHC0015E: Both the SCAN_LOCAL and SCAN_REMOTE parameters have been set to 0 (false)."));
      // This error stops the collection before any table is printed, so rows gives null, unlike
      // the empty list of the SCAN_LOCAL=0 run below.
      assertEquals(null, rows(PERMS));
      // The tree is local, so with SCAN_LOCAL=0 nothing is returned.
      run(ftpLine(h), null, "IS_SYSTEM=1", "IS_USER=1", "SCAN_LOCAL=0");
      assertEquals(Collections.emptyList(), rows(PERMS));
      // A null ftpLine leaves no ftp entry in the mounted passwd.
      run(null, null, "IS_SYSTEM=1", "IS_USER=1");
      assertTrue(err, err.contains("HCVUA0032W: FTP user not present in /etc/passwd file."));
      assertEquals(Collections.emptyList(), rows(PERMS));
      assertEquals(Collections.emptyList(), rows(RIGHTS));
      // A home that doesn't exist gives a warning on standard error and an empty table.
      run(ftpLine(h + "/gone"), null, "IS_SYSTEM=1", "IS_USER=1");
      assertTrue(err, err.contains("HCVHC0011W: File " + h + "/gone does not exist."));
      assertEquals(Collections.emptyList(), rows(PERMS));
   }

   @Test
   public void afsRightsComeFromFsListacl() throws Exception
   {
      File afs = tmp.newFolder("afs");
      make(new File(afs, "ftp/pub"), 0755, true);
      make(new File(afs, "ftp/pub/a"), 0644, false);
      make(new File(afs, "ftp/noacl"), 0755, true);
      make(new File(afs, "ftp/noacl/b"), 0644, false);
      Files.write(new File(afs, "ftp/pub/.afsacl").toPath(), "alice rl\n-mallory w\n".getBytes(StandardCharsets.UTF_8));
      run(ftpLine("/afs/ftp"), afs, "IS_SYSTEM=1", "IS_USER=1");
      // Six rows: ftp, noacl, noacl/b, pub, pub/.afsacl and pub/a.
      assertEquals(6, rows(PERMS).size());
      List<String> rights = rows(RIGHTS);
      // Sorted because the order of rights rows is not asserted.
      Collections.sort(rights);
      // alice's rl lands in the third column and mallory's w in the fourth, the column that
      // matches the leading minus of mallory's line.
      assertEquals(Arrays.asList(
            "/afs/ftp/pub\talice\trl\t", "/afs/ftp/pub\tmallory\t\tw",
            "/afs/ftp/pub/.afsacl\talice\trl\t", "/afs/ftp/pub/.afsacl\tmallory\t\tw",
            "/afs/ftp/pub/a\talice\trl\t", "/afs/ftp/pub/a\tmallory\t\tw"), rights);
      // Nothing under noacl gets a rights row; err only has to name noacl/b.
      assertTrue(err, err.contains("/afs/ftp/noacl/b"));
      // The same six permission rows come back with SCAN_REMOTE=0, so the bind-mounted tree counts
      // as local, while the rights table is empty.
      run(ftpLine("/afs/ftp"), afs, "IS_SYSTEM=1", "IS_USER=1", "SCAN_REMOTE=0");
      assertEquals(6, rows(PERMS).size());
      assertEquals(Collections.emptyList(), rows(RIGHTS));
   }
}
