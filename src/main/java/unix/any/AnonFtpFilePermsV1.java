/*
 * Reads /etc/passwd to find the home directory of the account whose line starts with "ftp:". It
 * then gathers UNIX file attributes below that home: the home itself and the configured system
 * subdirectories are flagged as system files, and the rest of the tree is flagged as user files.
 * Both passes share one scan budget and one return budget, and the system pass must run first
 * because the user pass only gets what remains. Every reported path under /afs is queued and then
 * queried for AFS access rights, which fill a second table. ParamParser turns raw parameters into
 * typed values and stores an error message before throwing ParamParserException, and executeV2
 * returns that message as its result.
 */
package unix.any;

import any.common.InputFixableStreamReader;

import com.ibm.jac.Collector;
import com.ibm.jac.CollectorV2;
import com.ibm.jac.LocalizedException;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import unix.utils.AfsFileAcl;
import unix.utils.AfsFileUserRights;
import unix.utils.UnixFile;

                  /****************************************************                      
                    The AnonFtpFilePermsV1 Collector.
                  ****************************************************/

/*==============================================================================
                          ENHANCEMENT SPECIFICATION
==============================================================================

==============================================================================
Module Name         : AnonFtpFilePermsV1
Supported OS        : AIX, HP-UX, Linux, Solaris


PARAMETERS:
name                type                    notes

IS_SYSTEM      number 0-1     The parameter specifies if the system directories below the FTP home directory should be included in the data collection.
IS_USER        number 0-1     The parameter specifies if the remaining files inside the FTP home directory should be included in the data collection.
SYSTEM_DIRS    string         The parameter specifies the list of system directories.<br>It is a list of relative paths to the FTP home directory.<br>The default value is bin, etc, lib. 
EXCLUDE_DIRS   string         The parameter specifies the list of directories to be excluded from the data collection.<br>It is a list of relative paths to the FTP home directory. Default is None.
PERM           string         The parameter specifies the list of permissions to return.<br>Multiple values are joined with a comma (",").
OWNER          string         The parameter specifies the list of owners to return.<br>Multiple values are joined with a comma (",").
GROUP          string         The parameter specifies the list of groups to return.<br>Multiple values are joined with a comma (",").
SCAN_LOCAL     number 0-1     The parameter specifies if local file systems should be scanned. The default is true.
SCAN_REMOTE    number 0-1     The parameter specifies if remote file systems should be scanned. The default is true.
MAX_SCAN       number         The parameter specifies the maximum number of files to be scanned.<br>Default is 100000. If 0 is specified, no limit is enforced.
MAX_RETURN     number         The parameter specifies the maximum number of records to return.<br>Default is 3000. If 0 is specified, no limit is enforced.

==============================================================================

End of Module Specification
==============================================================================*/


public class AnonFtpFilePermsV1 extends CollectorV2
{

   //Data Encapsulation
   private static final int RELEASE = 10;
   /**
    * Index 0 holds the permission rows and index 1 the AFS rights rows; this order must match
    * TABLE_DEFINITION and the messages array built in executeV2.
    */
   private static final String TABLENAME[]={"UNIX_ANON_FTP_FILE_PERMS_V1","UNIX_ANON_FTP_FILE_RIGHTS_V1"};
   private static final String DESCRIPTION = "Description: Collects the UNIX file permission of the specified system directories, user directories or both for the anonymous FTP user.";
   private static final String PARAM_IS_SYSTEM="IS_SYSTEM";
   private static final String PARAM_IS_USER="IS_USER";
   private static final String PARAM_SYSTEM_DIRS="SYSTEM_DIRS";
   private static final String PARAM_EXCLUDE_DIRS="EXCLUDE_DIRS";
   private static final String PARAM_PERM="PERM";
   private static final String PARAM_OWNER="OWNER";
   private static final String PARAM_GROUP="GROUP";
   private static final String PARAM_SCAN_LOCAL="SCAN_LOCAL";
   private static final String PARAM_SCAN_REMOTE="SCAN_REMOTE";
   private static final String PARAM_MAX_SCAN="MAX_SCAN";
   private static final String PARAM_MAX_RETURN="MAX_RETURN";
   /**
    * getParameters reports the parameters in this order.
    */
   private static final String[] PARAMETERS={PARAM_IS_SYSTEM,PARAM_IS_USER,PARAM_SYSTEM_DIRS,PARAM_EXCLUDE_DIRS,PARAM_PERM,PARAM_OWNER,PARAM_GROUP,PARAM_SCAN_LOCAL,PARAM_SCAN_REMOTE, PARAM_MAX_SCAN, PARAM_MAX_RETURN};
      /**
       * The last column of the first table, IS_SYSTEM_FILE, is filled by extendrecord. Rows of the
       * second table are written by position 0 to 3 in executeV2, so reordering these columns
       * changes what those index writes mean.
       */
      private static final CollectorV2.CollectorTable.Column [][] TABLE_DEFINITION = {{
      new CollectorV2.CollectorTable.Column("FILE", Types.VARCHAR, 256),
      new CollectorV2.CollectorTable.Column("TEXT_PERMISSIONS", Types.VARCHAR, 11),
      new CollectorV2.CollectorTable.Column("OCTAL_PERMISSIONS", Types.VARCHAR, 4),
      new CollectorV2.CollectorTable.Column("OWNER", Types.VARCHAR, 32),
      new CollectorV2.CollectorTable.Column("GROUP", Types.VARCHAR, 32),
      new CollectorV2.CollectorTable.Column("IS_SYSTEM_FILE", Types.SMALLINT, 0)
   },{
      new CollectorV2.CollectorTable.Column("FILE", Types.VARCHAR, 256),
      new CollectorV2.CollectorTable.Column("USER", Types.VARCHAR, 128),
      new CollectorV2.CollectorTable.Column("NORMAL_RIGHTS", Types.VARCHAR, 7),
      new CollectorV2.CollectorTable.Column("NEGATIVE_RIGHTS", Types.VARCHAR, 7)
   }};
   /**
    * Six columns for the first table; extendrecord sizes rows with it and writes the system flag
    * at index 5.
    */
   private static final int NOF_COLS = TABLE_DEFINITION[0].length;
   private static final String [] COMPATIBLE_OS={"AIX","HP-UX","LINUX","SUNOS"};
   private static final String DEFAULT_PASSWD_LOCATION = "/etc/passwd";
   private static final String [] DEFAULT_SYSTEM_DIRS = {"bin","etc","lib"};
   /**
    * FIELD_TRUE and FIELD_FALSE are the only values stored in IS_SYSTEM_FILE: 1 for rows from the
    * system pass and 0 for rows from the user pass.
    */
   public static final Short FIELD_TRUE = new Short((short)1);
   public static final Short FIELD_FALSE = new Short((short)0);
   /**
    * The trailing colon makes only an account named exactly ftp match; a line such as
    * "ftpadmin:x:..." does not start with "ftp:".
    */
   private static final String FTP = "ftp:";
   private static final String COLON_DELIMITER = ":";
   /**
    * Per-instance values; for this class the catalog name becomes
    * "unix.any.AnonFtpFilePermsV1Messages", while shared warnings use COMMON_MESSAGE_CATALOG.
    */
   private final String COLLECTOR_NAME = getClass().getName();
   private final String COLLECTOR_MESSAGE_CATALOG = COLLECTOR_NAME + "Messages";
   private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
   private static final String EXECUTE_METHOD_NAME = "executeV2()";

   /**
    * Default for MAX_RETURN when the parameter is absent; a supplied 0 lifts the limit.
    */
   public static final int MAX_OUTPUT_RECORDS = 3000;

   /**
    * Default for MAX_SCAN when the parameter is absent; a supplied 0 lifts the limit.
    */
   public static final int MAX_PROCESSED_FILES = 100000;
    
   /*Preferences*/
   private static final String PREF_AFS = "/afs";
   
   /*************************************
    *  Implementation of the API
    *************************************/
   public String[] getCompatibleOS()
   {
      return COMPATIBLE_OS;
   }

   public int getReleaseNumber()
   {
      return RELEASE;
   }

   public String getDescription()
   {
      return DESCRIPTION;
   }

   /**
    * A new Vector is built on every call, so callers that modify it do not change PARAMETERS.
    */
   public Vector getParameters()
   {
      Vector rc = new Vector();
      for(int i=0;i<PARAMETERS.length;i++)
      {
         rc.add(PARAMETERS[i]);
      }
      return rc;
   }

   public CollectorV2.CollectorTable[] getTables()
   {
      // Fresh table objects are built on every call; executeV2 calls this to read back the column
      // names for the header rows.
      CollectorV2.CollectorTable[] Tables = new CollectorV2.CollectorTable[TABLENAME.length];

      for ( int j = 0 ; j < TABLENAME.length ; j++)
      {
          Tables[j] = new CollectorV2.CollectorTable(TABLENAME[j]);
      }
      // Columns are added in TABLE_DEFINITION order, and that order fixes the column positions
      // used by row arrays.
      for (int j = 0; j < TABLENAME.length; j++){
          for (int i=0;i<TABLE_DEFINITION[j].length;i++)
          {
              Tables[j].addColumn(TABLE_DEFINITION[j][i]);
          }
      }
      return Tables;
   }
    
   /*************************************
    * extendrecord()
    * This method takes a row returned by
    * UnixFile and sets the last column of
    * the first table to an appropriate
    * boolean value (true for system directories
    * false for user directories).
    *************************************/
   Object[] extendrecord(Object[] base, Short IsSystem)
   {
      entry(this, "extendrecord(Object[])");
      // A row of the wrong length is copied into a new array of exactly NOF_COLS slots, and a row
      // of the right length is reused and changed in place.
      Object[] mybase = null;
      if (base.length != NOF_COLS)
      {
         // Longer rows are truncated and shorter ones padded with null. For example, a 5-element
         // row is copied into 6 slots and slot 5 then gets the flag; a 6-element row keeps its
         // array and has its element 5 overwritten.
         int copyLen = (base.length < NOF_COLS ? base.length : NOF_COLS );
         mybase = new Object[NOF_COLS];
         System.arraycopy(base, 0, mybase, 0, copyLen);
      }
      else
      {
         mybase = base;
      }
      mybase[NOF_COLS-1] = IsSystem;     
      exit(this, "extendrecord(Object[])");
      return mybase;
   }
   
   /**
    * Returns one Message per table, each starting with a header row of column names. Early
    * failures return a single error Message instead. When no ftp home is found, or it does not
    * exist, only the header rows come back with a logged warning.
    */
   public Message[] executeV2()
   {
      Message[] messages = null;
      entry(this, EXECUTE_METHOD_NAME);
      ParamParser pp = new ParamParser(this);
      BufferedReader fin = null;
      // messages[m] and AllColumns[m] line up with TABLENAME[m]; later code writes permission rows
      // to messages[0] and rights rows to messages[1].
      messages = new Message[ TABLENAME.length ];
      Vector [] AllColumns = new Vector[TABLENAME.length];
      String [] ColumnNames;

      CollectorTable[] Tables = getTables();
      
      for ( int m = 0 ;  m < TABLENAME.length ; m++)
      {
          messages[m] = new Message( TABLENAME[m]);
          AllColumns[m] = new Vector ( Tables[m].getColumns());
      
          // add an array of column names as a first row to each result set
          ColumnNames = new String[ AllColumns[m].size()];
       
          for ( int r = 0 ; r < AllColumns[m].size() ; r++)
          {
             ColumnNames[r] = ( ( CollectorTable.Column ) AllColumns[m].elementAt(r)).getName();
          }
          // The header row is added before any data row, so consumers must treat element 0 of each
          // data vector as column names.
          messages[m].getDataVector().addElement( ColumnNames );
      }
      try
      {
         // Paths under /afs are collected from both passes and queried together after scanning.
         Vector AfsFiles = new Vector();
         // IS_SYSTEM and IS_USER are read as mandatory, so a missing value throws in
         // getStringParam and the run ends with the HCVHC0008E message from ParamParser.
         boolean IsSystem = pp.getBoolParameter(PARAM_IS_SYSTEM, true , true);
         boolean IsUser = pp.getBoolParameter(PARAM_IS_USER, true, true);

         int scannedFiles = 0;
         int filesReturned = 0;
         // Optional limits; through Integer.decode a value such as "0x10" gives 16, and an absent
         // value falls back to the class defaults.
         int maxScan = pp.getIntParameter(PARAM_MAX_SCAN, MAX_PROCESSED_FILES, false);
         int maxReturn = pp.getIntParameter(PARAM_MAX_RETURN, MAX_OUTPUT_RECORDS, false);
        
          //If the system directories parameter not specified will use the default
         Vector SystemDirs = pp.getMultiStringParam(PARAM_SYSTEM_DIRS, DEFAULT_SYSTEM_DIRS);
         // Each filter is either a comma-joined list, for example "rwxr-xr-x,rw-r--r--", or null
         // when not given, and is passed unchanged to UnixFile.
         String Perm = pp.getCommaStringsParam(PARAM_PERM);
         String Owner = pp.getCommaStringsParam(PARAM_OWNER);
         String Group = pp.getCommaStringsParam(PARAM_GROUP);
         // Without a default, an absent EXCLUDE_DIRS gives an empty list from getMultiStringParam.
         Vector ExcludeDirs = pp.getMultiStringParam(PARAM_EXCLUDE_DIRS, null);
         boolean ScanLocal = pp.getBoolParameter(PARAM_SCAN_LOCAL, true, false);
         boolean ScanRemote = pp.getBoolParameter(PARAM_SCAN_REMOTE, true, false);

         // With both set to 0 nothing could be scanned, so the run stops with an error before
         // reading the passwd file.
         if (!ScanLocal && !ScanRemote)
         {
          return new Message[]{errorMessage("HCVHC0015E", 
                   COMMON_MESSAGE_CATALOG, 
                   "Both the {0} and {1} parameters have been set to 0 (false). At least one must be set to 1 (true).", 
                   new Object[]{PARAM_SCAN_LOCAL, PARAM_SCAN_REMOTE})};  
         }                      
         String HomeDirLocation = null;
         /*Read the content from password file*/
         File fileref = new File(DEFAULT_PASSWD_LOCATION);
         // A missing passwd file is an error, unlike a missing ftp entry later, which only logs a
         // warning.
         if (!fileref.exists())
         {
            return new Message[]{errorMessage("HCVHC0003E", 
                   COMMON_MESSAGE_CATALOG, 
                   "File {0} does not exist.", 
                   new Object[]{DEFAULT_PASSWD_LOCATION})};               
         }
         else
         {
            try
            {
               // The reader is kept in fin so the finally block closes it on every return path
               // after this point.
               fin = new BufferedReader( new InputFixableStreamReader(new FileInputStream(fileref),'?'));
            }
            catch (Exception e)
            {
               stackTrace(e,this,EXECUTE_METHOD_NAME);
               return new Message[]{errorMessage("HCVHC0001E",
                                               COMMON_MESSAGE_CATALOG, 
                                               "An error occurred opening the file {0}.",
                                               new Object[]{DEFAULT_PASSWD_LOCATION})};
            }
         }
         String tmpLine;
         // Reading stops at the first line that starts with "ftp:"; later duplicate ftp lines are
         // ignored.
         while ( (tmpLine = fin.readLine()) != null )
         {
            if ( tmpLine.startsWith(FTP) )
            {
              /*obtain the anonymous ftp location*/
              int index = tmpLine.lastIndexOf(COLON_DELIMITER);
              // The home directory is the field between the last two colons. For "ftp:x:14:50:FTP
              // User:/var/ftp:/sbin/nologin", index is the colon before "/sbin/nologin", the inner
              // lastIndexOf finds the colon before "/var/ftp", and the substring is "/var/ftp".
              HomeDirLocation = tmpLine.substring(tmpLine.lastIndexOf(COLON_DELIMITER,index - 1) + 1, index);
              break;
             }
         }
         // An absent account or an empty home field is not an error: a warning is logged and the
         // header-only tables are returned.
         if ( HomeDirLocation==null || HomeDirLocation.equals("") )
         {
            logMessage("HCVUA0032W", COLLECTOR_MESSAGE_CATALOG, "FTP user not present in {0} file.", new Object[] {DEFAULT_PASSWD_LOCATION});
            return messages;
         }
         
         fileref = new File(HomeDirLocation);
         // The home path from passwd must exist; otherwise the same header-only result is returned
         // with a warning.
         if ( !fileref.exists() )
         {
            logMessage("HCVHC0011W", 
                   COMMON_MESSAGE_CATALOG, 
                   "File {0} does not exist.", 
                   new Object[]{HomeDirLocation});
            return messages;
         }

         //Process system-files
         if (IsSystem && HomeDirLocation!=null){

             String strFile=null;    

             // A single, non-recursive attribute read of the home directory with the same filters;
             // a null result adds no row.
             Object[] attrs = UnixFile.getAttributes(new File(HomeDirLocation),Perm,Owner,Group,ScanLocal,ScanRemote);

             // Both counters move by one whether or not attrs is null, so the home directory uses
             // up one unit of each budget.
             scannedFiles ++;
             filesReturned ++;
             if(attrs!=null)
             {
                 strFile = (String)attrs[0];
                 // The path is lowercased before the prefix test, so "/AFS/x" is queued as well as
                 // "/afs/x".
                 if(ScanRemote && strFile.toLowerCase().startsWith(PREF_AFS)){               
                     AfsFiles.add(strFile);
                 }
                 messages[0].getDataVector().addElement(extendrecord(attrs, FIELD_TRUE));
             }

             // Holds canonical absolute forms of the exclude directories, passed to
             // getAttributesRecursive as the paths to skip.
             Vector ExcludeDirPaths = new Vector();
      
             // resolve the exclude directories to absolute paths
             int nCountExcludeDirs = ExcludeDirs.size();
             for (int i=0; i<nCountExcludeDirs; i++){      
                 String myExcludeDirPath = (String)ExcludeDirs.get(i);
                 // The joining rule gives exactly one slash between home and relative path:
                 // "/var/ftp/" with "/pub" drops one slash, "/var/ftp" with "pub" inserts a
                 // separator, and mixed cases are concatenated as they are. The same rule recurs
                 // in the loops below.
                 String tmpExcludeDirPath = HomeDirLocation;
                 if (HomeDirLocation.endsWith("/") && myExcludeDirPath.startsWith("/")){
                     tmpExcludeDirPath = tmpExcludeDirPath.concat(myExcludeDirPath.substring(1)); 
                 }
                 else if (!HomeDirLocation.endsWith("/") && !myExcludeDirPath.startsWith("/")){
                     tmpExcludeDirPath = tmpExcludeDirPath.concat(File.separatorChar+myExcludeDirPath); 
                 }
                 else{
                     tmpExcludeDirPath = tmpExcludeDirPath.concat(myExcludeDirPath);
                 }
                 File ExcludeFileRef = new File(tmpExcludeDirPath);
                 // A missing exclude directory only logs a warning and is left out of
                 // ExcludeDirPaths.
                 if (!ExcludeFileRef.exists())
                 {
                     logMessage("HCVHC0011W", 
                         COMMON_MESSAGE_CATALOG, 
                         "File {0} does not exist.", 
                         new Object[]{tmpExcludeDirPath});
                 }
                 else
                 {
                     try {
                         // getCanonicalPath resolves symbolic links and "." or ".." parts, so
                         // "/var/ftp/./tmp" is stored as "/var/ftp/tmp".
                         ExcludeDirPaths.add(ExcludeFileRef.getCanonicalPath());
                     }
                     catch (IOException ioE){
                         logMessage("HCVHC0023W", 
                             COMMON_MESSAGE_CATALOG, 
                             "An error occurred reading the file {0}.", 
                             new Object[]{tmpExcludeDirPath});            
                     }
                 }
             }
             int nCountDirs = SystemDirs.size();
             for (int i=0; i<nCountDirs; i++){
                 boolean bExcludeDir = false; 
                 String myDirPath = (String)SystemDirs.get(i);
                 //the system directory must not be present in the excluded directory
                 for (int j=0; j<nCountExcludeDirs; j++){
                     String myExcludeDirPath = (String)ExcludeDirs.get(j);
                     if(myExcludeDirPath.equals(myDirPath))
                     {
                         // directory is specified in both the system and exclude directory list
                         logMessage("HCVUA0031W", COLLECTOR_MESSAGE_CATALOG, "A matching entry for directory {0} in system and exclude directory list.", new Object[] {myExcludeDirPath});
                         bExcludeDir = true;
                         break;
                     }
                 }
                 //only scan files if a matching entry in exclude directory list not found
                 if(!bExcludeDir)
                 {
                     String tmpDirPath = HomeDirLocation;
                     if (HomeDirLocation.endsWith("/") && myDirPath.startsWith("/")){
                         tmpDirPath = tmpDirPath.concat(myDirPath.substring(1));
                     }
                     else if (!HomeDirLocation.endsWith("/") && !myDirPath.startsWith("/")){
                         tmpDirPath = tmpDirPath.concat(File.separatorChar+myDirPath);
                     }
                     else{
                         tmpDirPath = tmpDirPath.concat(myDirPath);
                     }
                     File fileRef = new File(tmpDirPath);
                     if ( !fileRef.exists() )
                     {
                         logMessage("HCVHC0011W", 
                             COMMON_MESSAGE_CATALOG, 
                             "File {0} does not exist.", 
                             new Object[]{tmpDirPath});
                     }
                     else
                     {
                         // Remaining budget for this call, with 0 passed on to mean unlimited. For
                         // example, maxScan 100000 after 1 scanned file gives 99999, and once
                         // scannedFiles reaches maxScan the result is 0 or less and the directory
                         // is skipped.
                         int maxReturnPass = (maxReturn == 0)? 0 : maxReturn - filesReturned;
                         int maxScanPass = (maxScan == 0) ? 0 : maxScan - scannedFiles;
                         if((maxScan==0)||(maxScanPass > 0))
                         {
                             if((maxReturn==0)||(maxReturnPass > 0)) 
                             {                   
                                 // The counters from getProcessedFiles and getFilesReturn are read
                                 // straight after this call and added to the running totals, so
                                 // each later directory gets a smaller budget.
                                 Collection collAttrs  = UnixFile.getAttributesRecursive(fileRef, ExcludeDirPaths,Perm, Owner, Group, false, ScanLocal, ScanRemote, false, maxScanPass, maxReturnPass);                        
                                 scannedFiles += UnixFile.getProcessedFiles();
                                 filesReturned += UnixFile.getFilesReturn();
                                 if(collAttrs!=null)
                                 {
                                     Iterator iterFiles = collAttrs.iterator();
                                     while(iterFiles.hasNext())
                                     {
                                         attrs = (Object[])iterFiles.next();
                                         strFile = (String)attrs[0];
                                         if(ScanRemote && strFile.toLowerCase().startsWith(PREF_AFS)){                                 
                                             AfsFiles.add(strFile);
                                         }
                                         // Every row from a system directory is marked FIELD_TRUE
                                         // through extendrecord.
                                         messages[0].getDataVector().addElement(extendrecord(attrs, FIELD_TRUE));                                   
                                     }
                                 }
                             }
                         }
                     }
                 }
             }
         }
         /*Process user files */ 
         if(IsUser && HomeDirLocation!=null){ 

             Collection collAttrs = null;
             Object[] attrs = null;
             String strFile = null;

             /*Check for system directories existence*/
             for (int i=0; i<SystemDirs.size(); i++){
                 String myDirPath = (String)SystemDirs.get(i);
                 String tmpDirPath = HomeDirLocation;
                 if (HomeDirLocation.endsWith("/") && myDirPath.startsWith("/")){
                     tmpDirPath = tmpDirPath.concat(myDirPath.substring(1));
                 }
                 else if (!HomeDirLocation.endsWith("/") && !myDirPath.startsWith("/")){
                     tmpDirPath = tmpDirPath.concat(File.separatorChar+myDirPath);
                 }
                 else{
                     tmpDirPath = tmpDirPath.concat(myDirPath);
                 }
                 File fileRef = new File(tmpDirPath);
                 if ( fileRef.exists() )
                 {
                    //if the directory exists then replace the relative filename with the absolute filename
                    try
                    {
                        // Only existing directories are replaced by their canonical path; missing
                        // entries stay relative in the skip list.
                        SystemDirs.set(i, fileRef.getCanonicalPath());
                    }
                    catch (IOException ioE)
                    {
                        logMessage("HCVHC0023W", 
                                   COMMON_MESSAGE_CATALOG, 
                                   "An error occurred reading the file {0}.", 
                                   new Object[]{tmpDirPath});            
                    }
                 }
             }
             
             /*Check for exclude directories existence*/             
             for (int i=0; i<ExcludeDirs.size(); i++){
                 String myDirPath = (String)ExcludeDirs.get(i);
                 String tmpDirPath = HomeDirLocation;
                 if (HomeDirLocation.endsWith("/") && myDirPath.startsWith("/")){
                     tmpDirPath = tmpDirPath.concat(myDirPath.substring(1));
                 }
                 else if (!HomeDirLocation.endsWith("/") && !myDirPath.startsWith("/")){
                     tmpDirPath = tmpDirPath.concat(File.separatorChar+myDirPath);
                 }
                 else{
                     tmpDirPath = tmpDirPath.concat(myDirPath);
                 }
                 File fileRef = new File(tmpDirPath);
                 if ( !fileRef.exists() )
                 {
                    // When the system pass ran it has already warned about missing exclude
                    // directories, so the warning is only repeated when IS_SYSTEM is 0.
                    if (!IsSystem)
                    {
                        logMessage("HCVHC0011W", 
                            COMMON_MESSAGE_CATALOG, 
                            "File {0} does not exist.", 
                            new Object[]{tmpDirPath});
                    }
                 }
                 else
                 {
                     //add the absolute exclude path to the directories skipped by the recursive scan
                     try
                     {
                        // Exclude paths are appended after the loop above has finished, so they
                        // are not run through the relative-to-canonical replacement.
                        SystemDirs.add(fileRef.getCanonicalPath());
                     }
                     catch (IOException ioE)
                     {
                        logMessage("HCVHC0023W", 
                                   COMMON_MESSAGE_CATALOG, 
                                   "An error occurred reading the file {0}.", 
                                   new Object[]{tmpDirPath});            
                     }
                 }
             }       
             // Budgets are whatever the system pass left, under the same 0-means-unlimited rule as
             // above.
             int maxReturnPass = (maxReturn == 0)? 0 : maxReturn - filesReturned;
             int maxScanPass = (maxScan == 0) ? 0 : maxScan - scannedFiles; 
             if((maxScan==0)||(maxScanPass > 0))
             {
                 if((maxReturn==0)||(maxReturnPass > 0))
                 { 
                     // Recursion starts at the home directory and skips every path in SystemDirs,
                     // so rows from the system pass are not reported again as user files.
                     collAttrs  = UnixFile.getAttributesRecursive(new File(HomeDirLocation), SystemDirs, Perm, Owner, Group, false, ScanLocal, ScanRemote, false, maxScanPass, maxReturnPass);                        
                     scannedFiles += UnixFile.getProcessedFiles();
                     filesReturned += UnixFile.getFilesReturn();                
                     if(collAttrs!=null)
                     {                                
                         // The first result that names the home directory is dropped and later
                         // ones are kept. It matches with or without a trailing slash: strFile
                         // "/var/ftp/" against home "/var/ftp" matches through the second test,
                         // and home "/var/ftp/" against strFile "/var/ftp" through the third.
                         boolean bFoundHomeDirInList = false;
                         Iterator iterFiles = collAttrs.iterator();
                         while(iterFiles.hasNext())
                         {
                             attrs = (Object[])iterFiles.next();
                             strFile = (String)attrs[0];
                             //check if the home directory is returned as part of results                         
                             if(!bFoundHomeDirInList && 
                                 (HomeDirLocation.equals(strFile) ||
                                 HomeDirLocation.equals(strFile.substring(0,strFile.length()-1)) ||
                                 strFile.equals(HomeDirLocation.substring(0,HomeDirLocation.length()-1)))){
                                 // found home directory in list; dont add it; and set found flag
                                 bFoundHomeDirInList = true;
                                 continue;
                             }
                             if(ScanRemote && strFile.toLowerCase().startsWith(PREF_AFS)){
                                 AfsFiles.add(strFile);
                             }
                             // User-pass rows are marked FIELD_FALSE.
                             messages[0].getDataVector().addElement(extendrecord(attrs, FIELD_FALSE));                                                                     
                         }
                     }
                 }
             }
         }        
         // The AFS rights lookup runs only when some reported path lies under /afs, and it covers
         // those paths from both passes.
         if (AfsFiles.size() > 0)
         {

                Vector vecUserRights = null;
                Hashtable hashNormalRights, hashNegativeRights;
                String filename;
                AfsFileUserRights objAfsFileUserRights = null;
                Object [] ObjectRow;
                
                try
                {
                    // Each returned entry holds one file name and two tables of rights keyed by
                    // user, one for normal rights and one for negative rights.
                    vecUserRights = AfsFileAcl.getFileRights(AfsFiles);
                    if ( vecUserRights != null )
                    for (int i=0; i<vecUserRights.size(); i++
                        )
                    {
                        objAfsFileUserRights = (AfsFileUserRights)vecUserRights.get(i);
                        hashNormalRights = objAfsFileUserRights.getNormalrights();
                        Enumeration enumNormal = hashNormalRights.keys();
                        filename = objAfsFileUserRights.getFilename();
                        while(enumNormal.hasMoreElements())
                        {
                            // Rows are sized from the second table's four columns. A normal entry
                            // becomes [file, user, rights, null] and a negative entry becomes
                            // [file, user, null, rights], so a user with both kinds gets two rows.
                            ObjectRow = new Object[ AllColumns[1].size()];
                            ObjectRow [0] = filename;
                            ObjectRow [1] = enumNormal.nextElement();
                            // The value is looked up with the key's string form, which is the same
                            // key when the table's keys are strings.
                            ObjectRow [2] = hashNormalRights.get(ObjectRow [1].toString());                            
                            messages[1].getDataVector().addElement( ObjectRow);                                                                                                
                        }
                        hashNegativeRights = objAfsFileUserRights.getNegativerights();
                        Enumeration enumNegative = hashNegativeRights.keys();
                        while(enumNegative.hasMoreElements())
                        {
                            ObjectRow = new Object[ AllColumns[1].size()];
                            ObjectRow [0] = filename;
                            ObjectRow [1] = enumNegative.nextElement();
                            ObjectRow [3] = hashNegativeRights.get(ObjectRow [1].toString());                            
                            messages[1].getDataVector().addElement( ObjectRow);                                                                                                
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure here only logs a warning naming the fs command; permission rows
                    // are still returned, and the rights table keeps any rows added before the
                    // failure.
                    logMessage("HCVHC0033W", 
                        COMMON_MESSAGE_CATALOG, 
                        "The {0} command returned the following error message: {1}.", 
                        new Object[]{"/usr/afsws/bin/fs", e.getMessage()});                    
                }                  
         }  
      }
      catch (ParamParserException ppe)
      {
         // ParamParser stored the matching error message just before throwing, so it becomes the
         // whole result.
         messages = pp.getError();
      }
      catch (IOException ioe)
      {
         stackTrace(ioe,this,EXECUTE_METHOD_NAME);
         // An IOException reaching this point is reported as a read error on the passwd file.
         messages = new Message[]{errorMessage("HCVHC0002E", 
                                               COMMON_MESSAGE_CATALOG, 
                                               "An error occurred reading the file {0}.",
                                               new Object[]{DEFAULT_PASSWD_LOCATION})};
      }
      catch (LocalizedException le)
      {
         stackTrace(le,this,EXECUTE_METHOD_NAME);
         // The exception carries its own localized text, which becomes the error message.
         messages = new Message[]{errorMessage(le)};
      }
      catch(Exception e)
      {
         stackTrace(e,this,EXECUTE_METHOD_NAME);
         messages = new Message[] { errorMessage("HCVHC0000E",
                                        COMMON_MESSAGE_CATALOG,
                                        "The {0} collector encountered an exception in the {1} method."+
                                        "The following exception was not handled: {2}",
                                        new Object[]
                                        { COLLECTOR_NAME
                                        , EXECUTE_METHOD_NAME
                                        , e.getClass().getName()
                                        })
                                      };
      }   
      finally
      {
         // finally also runs on the early returns inside the try, so the exit trace and closing
         // the reader happen on every path; close failures are ignored.
         exit(this, EXECUTE_METHOD_NAME);
         try
         {
            if (fin != null)
            {
               fin.close();
            }
         }
         catch (IOException ioe)
         {
         }
      }
      return messages;
   }

   /*****************************************
    * Exception class to handle errors that
    * occur while parsing the collector parameters.
    *****************************************/
   static class ParamParserException extends Exception{
   }
    
   /*****************************************
    * Parameter parser class.
    *****************************************/
   static class ParamParser{
      /**
       * Set just before each ParamParserException is thrown, and read by executeV2 through
       * getError.
       */
      private Message [] errMessage;
      private Collector collector;
      
      ParamParser(Collector c)
      {
         collector = c;
      }
       
      Message [] getError(){
         return errMessage;
      }

      /**
       * Values that are null or empty are removed from the vector returned by getParameterValues,
       * in place. The default values are appended only when nothing remains, so a parameter given
       * as a single empty string also takes the default.
       */
      Vector getMultiStringParam(String name, String [] defaultVal ) throws ParamParserException{
         Vector vals = collector.getParameterValues(name);
         // Walking from the end keeps index i valid after remove(i), because only elements already
         // visited shift down.
         for ( int i= vals.size()-1; i>=0; i--)
         {
            if ( (vals.elementAt(i) == null) || (vals.elementAt(i).equals("")) )
            {
               vals.remove(i);
            }
         }
         if ( vals.isEmpty() && ( defaultVal != null ) )
         {
            for  (int i=0; i< defaultVal.length; i++)
            {
               vals.add( defaultVal[i]);
            }
            return vals;
         }
         else
         {
            return vals;
         }
      }

      /**
       * For example, values ["rw-","r--"] become "rw-,r--"; null rather than an empty string is
       * returned when no value is left.
       */
      String  getCommaStringsParam(String name) throws ParamParserException{
         Vector params = getMultiStringParam(name, null);
         StringBuffer tmpBuf = new StringBuffer();
         for (int i=0; i<params.size(); i++)
         {
            if (tmpBuf.length() > 0)
            {
               tmpBuf.append(',');
            }
            tmpBuf.append((String)params.elementAt(i));
         }
         if ( tmpBuf.length() == 0 )
         {
            return null;
         }
         else
         {
            return tmpBuf.toString();      
         }
      }
        
      /**
       * Gives the single value, null for an absent optional parameter, or stores HCVHC0008E
       * (missing mandatory value) or HCVHC0010E (more than one value) and throws.
       */
      String getStringParam(String name, boolean mandatory) throws ParamParserException
      {
         Vector v = getMultiStringParam(name, null);
         if ( v.isEmpty() )
         {
            if ( mandatory )
            {
               errMessage = new Message[]{collector.errorMessage("HCVHC0008E", 
                                                                 COMMON_MESSAGE_CATALOG, 
                                                                 "Required parameter {0} is missing.", 
                                                                 new Object[]{name})
                                         };
               throw new ParamParserException();
            }
            else
            {
               return null;
            }
         }
         else
         {
            if ( v.size() > 1 )
            {
               errMessage = new Message[]{collector.errorMessage("HCVHC0010E", 
                                                                 COMMON_MESSAGE_CATALOG,
                                                                 "Parameter {0} cannot have more than one value.", 
                                                                 new Object[]{name})
                                         };
               throw new ParamParserException();
            }
            else
            {
               return (String) v.elementAt(0);
            }
         }
      }
               
      int getIntParameter( String name, int defaultVal, boolean mandatory) throws ParamParserException
      {
         String value = getStringParam(name, mandatory);
         int result;
         if (value != null)
         {
            try
            {
               // The value is trimmed before Integer.decode, which also reads hexadecimal "0x" and
               // leading-zero octal, so " 010 " gives 8.
               result = Integer.decode(value.trim()).intValue();
            }
            catch (NumberFormatException e)
            {
               errMessage = new Message[]{collector.errorMessage("HCVHC0009E", 
                                                                 COMMON_MESSAGE_CATALOG,
                                                                 "Incorrect values for parameter {0} were specified." + " (" + e.getMessage() + ")", 
                                                                 new Object[]{name})
                                         };
               throw new ParamParserException();
            }
         }
         else
         {
            // The default applies only when the parameter is absent; a supplied value that cannot
            // be parsed throws instead.
            result = defaultVal;
         }
         return result;
      }
        
      boolean getBoolParameter(String name, boolean defaultVal, boolean mandatory) throws ParamParserException
      {
         boolean result;
         // The default is mapped to 1 or 0 so it passes the switch below; a parsed value such as
         // "0x1" counts as true, and any value other than 0 or 1 is rejected.
         int resNum = getIntParameter(name, (defaultVal ? 1 : 0), mandatory);
         switch (resNum)
         {
            case 0 : result = false;
                     break;
            case 1 : result = true;
                     break;
            default:
                     errMessage = new Message[]{collector.errorMessage("HCVHC0009E", 
                                                                       COMMON_MESSAGE_CATALOG,
                                                                       "Incorrect values for parameter {0} were specified.", 
                                                                       new Object[]{name})
                                               };
                     throw new ParamParserException();
         }
         return result;
      }
   }
}
