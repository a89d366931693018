/*
 * Compresses a database by dumping it to an SQL file, loading the dump into a newly created
 * temporary database, and swapping that database's files in for the original's. execute merges the
 * name/value defaults with "-name value" arguments and prints the result. It then runs a fixed
 * sequence: open the original, refuse to continue if a ".bak" data file exists, unload, create and
 * load the temporary database, and checkpoint it. Finally it appends ".bak" to every original
 * file, strips "_tmp" from every temporary file, and deletes the dump. Each rename pass opens a
 * connection to its database, reads the file names from the cache and log managers, and closes it
 * before renaming.
 */
package com.taldevex.tools;

import com.taldevex.cache.cacheManager;
import com.taldevex.ckpoint.ckpointManager;
import com.taldevex.collxn.collxnVector;
import com.taldevex.i18n.i18nManager;
import com.taldevex.jdbc.jdbcConnection;
import com.taldevex.session.sessionManager;
import com.taldevex.wal.walManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
*
* toolsDbCompress:
*  This is a standalone tool that can be used for compressing 
*  a PointBase database.
*
*/
public class toolsDbCompress implements  toolsConstants
{
   /*-------------------------------------------------------------------

                   M E M B E R   V A R I A B L E S
   ---------------------------------------------------------------------*/
   private int  longestParameter = 0;
   private static final String SEPARATOR = "*****************************************************************";
   private static String resourceName = "com.taldevex.resource.resourcetoolsDbCompress";
   /**
    * The database name is appended to this to form the URL; with the default "sample" the URL is
    * this prefix followed by "sample".
    */
   private static final String JDBC_PREFIX = "jdbc:pointbase:";
   /**
    * The temporary database is the original name plus this suffix, for example "sample_tmp".
    * renameFiles later strips it from every temporary file name.
    */
   private static final String TMP_SUFFIX = "_tmp";
   /**
    * Appended to each original file name on backup, so "sample.dbn" becomes "sample.dbn.bak".
    * checkBackupNotExists looks for exactly that name.
    */
   private static final String BAK_SUFFIX = ".bak";
   /**
    * Added only to the URL in createTempConnection, so that connection creates the temporary
    * database.
    */
   private static final String CREATE_FORCE_OPTION = ",create=force";

   /**
    * Used as the ECHO and OUTPUT settings in loadFile.
    */
   private boolean verbose = false;

   private String url = null;
   private String database = null;
   private String user = null;
   private String password = null;
   private String unloadFolder = null;
   private String unloadFileName = null;

   /**
    * Pairs of option name and default value at even and odd indexes. Only these names are accepted
    * as "-name" arguments.
    */
   private static String[] DEFAULT_PARAMS = {
                                                    "database", "sample",
                                                    "user","PBPUBLIC",
                                                    "password", "PBPUBLIC",
                                                    "unloadfolder", ".",
                                                    "unloadfilename", "sample.sql"};


   /**+
    * Executes the toolsDbCompress from the command-line.
    */
   public void execute(String[] argv, String[] parms)
   {
      Properties properties = new Properties();
      int i;
      Connection conn = null;
      Connection tempConn = null;
      
      // Steps by two through the name/value pairs, so parms must have an even length.
      for (i=0;i<parms.length;i=i+2)
      {
         String sparm = parms[i];
         // The longest name is kept so printSettings can line up the values in one column.
         if ( sparm.length() > longestParameter ) 
         {
            longestParameter = sparm.length();
         }
         properties.put(sparm, parms[i+1]);
      }

      for (i=0;i<argv.length;i++)
      {
         String cmd = argv[i];
         if ( cmd.equals("-?") || cmd.equals("?") )
         {
            printHelp(properties, parms);
            return;
         }
         
         // Arguments that do not start with '-' are skipped.
         if (cmd.charAt(0) == '-')
         {
            String key = cmd.substring(1);
         
            // Every default is non-null, so a null here means the name is not a known option. The
            // tool then prints help and returns before touching any database.
            if ( properties.getProperty(key, null) == null)
            {
               System.out.println("\n"+SEPARATOR);
               System.out.println( i18nManager.getString(resourceName, "MSG_Unknown_para") + key);
               System.out.println(SEPARATOR);

               printHelp(properties, parms);
               return;
            }

            // The value is the following argument, and i++ keeps that value from being read as an
            // option. For example, "-database mydb" sets database to "mydb".
            properties.put(key, argv[i+1]);
            i++;
         }
      }

      System.out.println("\n"+SEPARATOR);
      
      printSettings(properties, false, parms);
      System.out.println(SEPARATOR);
      
      //init from properties
      database = properties.getProperty("database");
      url = JDBC_PREFIX + properties.getProperty("database");
      user = properties.getProperty("user");
      password = properties.getProperty("password");
      unloadFolder = properties.getProperty("unloadfolder");
      unloadFileName = properties.getProperty("unloadfilename");

      try
      {
         //open db
         System.out.println(i18nManager.getString(resourceName, "MSG_OpenConnection", new Object[] {database}) );
         // Boots the existing database without creating it.
         conn = getConnection(url, user, password, true, false);
         // Checked before unloading, so a leftover backup stops the run before any file is written
         // or renamed.
         checkBackupNotExists(); //.dbn.bak should not exist
         System.out.println(i18nManager.getString(resourceName, "MSG_Unloading", new Object[] {unloadFileName, unloadFolder}));
         // With the defaults the dump goes to "." + separator + "sample.sql".
         unloaddb(conn, unloadFolder + File.separator + unloadFileName , true, true);
         // The original is closed before the temporary database is created.
         conn.close();

         //create new db
         System.out.println(i18nManager.getString(resourceName, "MSG_CreateNewDatabase"));
         tempConn = createTempConnection();

         //load dump file
         System.out.println(i18nManager.getString(resourceName, "MSG_Loading"));
         loadFile(tempConn, unloadFolder + File.separator + unloadFileName );
         System.out.println(i18nManager.getString(resourceName, "MSG_CleanUp"));
         // Runs before tempConn is closed, so the loaded temporary database is checkpointed after a
         // log switch.
         checkpoint();
         tempConn.close();
         
         // The originals must be renamed to ".bak" first, or the stripped temporary names would
         // land on existing original files.
         backupOriginalFiles();
         renameTempFiles();

         // Any exception above skips this step, so the dump file survives a failed compress.
         deleteUnloadFile();
         System.out.println(i18nManager.getString(resourceName, "MSG_Complete"));
      }
      catch (Exception e) 
      {
         // Errors are printed here and not rethrown, so main's handler only sees exceptions thrown
         // outside this try.
         e.printStackTrace();
         System.out.println(e);
      }
      finally
      {
         // conn is normally already closed at this point; an exception from closing it again is
         // ignored.
         if ( conn != null )
            try { conn.close(); } catch (SQLException e) {}
         
         if ( tempConn != null )
            try { tempConn.close(); } catch (SQLException e) {}
      }
   }
   
   private void checkBackupNotExists() throws Exception
   {
      // The backup is looked for in the current database's "database.home" directory.
      String dbPath = sessionManager.getCurrentDatabase().getDbProps().getStrValue("database.home");
      File backupFile = new File(dbPath, (database+".dbn"+BAK_SUFFIX));
      
      if ( backupFile.exists() )
         throw new IOException(i18nManager.getString(resourceName, "BackupDatabaseExists", new Object[] {database, dbPath}) );
   }
   
   private void checkpoint() throws Exception
   {
      // The log file is switched before a checkpoint is forced with the argument true.
      walManager.getWalManager().switchLogFile();
      ckpointManager.getCheckPointManager().checkPoint(true);
   }
   
   private void backupOriginalFiles() throws Exception
   {
      // Opens the original database so the names read next are its files. It is closed before any
      // rename.
      Connection conn = getConnection(url, user, password, true, false);
      
      String[] files = getDatabaseFileNames();
      conn.close();
      
      renameFiles(files, true);
   }
   
   private Connection getTempConnection() throws Exception
   {
      return getConnection(JDBC_PREFIX+database+TMP_SUFFIX, user, password, false, true);
   }
   
   private String[] getDatabaseFileNames() throws Exception
   {
      // Collects the data file names from the cache manager, then adds the log file names from the
      // WAL manager.
      collxnVector names = cacheManager.getCacheManager().getAllDatabaseFileNames();
      names.addElements(walManager.getWalManager().getAllLogFileNames());
      
      // Copies the collected names into a String array for renameFiles.
      Object[] objArr = names.toArray();
      String[] fileNames = new String[objArr.length];
      
      for(int i=0; i<objArr.length; i++)
         fileNames[i] = (String) objArr[i];
         
      return fileNames;
   }

   private void renameTempFiles() throws Exception
   {
      // Same pattern as backupOriginalFiles, but the names are read for the "_tmp" database.
      Connection conn = getTempConnection();
      
      String[] files = getDatabaseFileNames();
      conn.close();
      
      renameFiles(files, false);
   }

   private void renameFiles(String[] files, boolean backup) throws Exception
   {
      File[] fileObjs = new File[files.length];
      
      for(int i=0; i<files.length; i++)
      {
         fileObjs[i] = new File(files[i]);
      }
      
      // Every file is renamed inside the directory of the first name.
      String dbPath = fileObjs[0].getParent();
      
      for (int i=0; i<fileObjs.length; i++)
      {
         String name = fileObjs[i].getName();
         
         // Only the bare name is kept and rejoined with that directory.
         File f = new File(dbPath, name);
         
         if ( backup )
         {
            rename(f, new File(dbPath,(name+BAK_SUFFIX)));
         }
         else
         {
            // Every name must contain "_tmp"; the last one is removed. For example, "sample_tmp.dbn"
            // becomes "sample" + ".dbn" = "sample.dbn".
            int tmpIndex = name.lastIndexOf(TMP_SUFFIX);
            String before = name.substring(0, tmpIndex);
            String after = name.substring(tmpIndex+TMP_SUFFIX.length(), name.length());
            rename(f, new File(dbPath,(before+after)));
         }
      }
   }
   
   /**
    * A failed rename stops the compress, so that the dump file is kept. A log file that the
    * engine removed when its database closed has nothing left to rename.
    */
   private void rename(File from, File to) throws IOException
   {
      if ( !from.renameTo(to) && from.exists() )
         throw new IOException(i18nManager.getString(resourceName, "MSG_RenameFailed", new Object[] {from, to}));
   }

   private void deleteUnloadFile() throws Exception
   {
      // The path is built the same way as in execute. The delete result is not checked.
      File readScriptFile = new File(unloadFolder + File.separator + unloadFileName);
      readScriptFile.delete();
   }

   private Connection createTempConnection() throws Exception
   {
      // Boots nothing and creates nothing through the flags; creation comes from the create option
      // in the URL.
      return getConnection(JDBC_PREFIX+database+TMP_SUFFIX+CREATE_FORCE_OPTION, user, password, false, false);
   }
   
   protected void printHelp(Properties properties, String[] parms)
   {
      System.out.println( i18nManager.getString(resourceName, "MSG_Usage") );
      System.out.println("java "+getClass().getName()+" [options]");
      System.out.println( i18nManager.getString(resourceName, "MSG_Options") );
      printSettings(properties, true, parms);
   }
   
   
   protected void printSettings(Properties properties, boolean default_values, String[] parms)
   {
      int i;
      
      for (i=0;i<parms.length;i=i+2)
      {
         String sparm = parms[i];
         // Print command with parameter and a right justified equal sign.
         System.out.print("-" + sparm );
         // Pads each name to the longest name plus one space. With "unloadfilename" (14
         // characters) longest, "user" gets 11 spaces, so "-user" and "-unloadfilename" both reach
         // 16 columns.
         for (int j=sparm.length();j<longestParameter+1;j++) System.out.print(' ');

         if ( default_values )
         {
            // Help mode lists the defaults, and settings mode lists the values in effect.
            System.out.println( "<value>  (default: "+ parms[i+1] + ")" );
         }
         else
         {
            System.out.println(properties.getProperty(sparm));
         }
      }
   }
   
   protected void loadFile(Connection conn, String filename) throws Exception
   {
      toolsCommander commander = new toolsCommander( conn, false);
      // Reads the dump through a reader wrapper and passes the connection's current auto-commit
      // state to initialize.
      commander.initialize(new toolsReaderWrapper(new FileReader(filename), true), false, true, conn.getAutoCommit(), false);

      commander.a(true);

      // ECHO and OUTPUT both follow verbose. go then runs the loaded statements.
      commander.b("ECHO", verbose);
      commander.b("OUTPUT", verbose);

      commander.go();
   }

   protected static void unloaddb(Connection conn, String filename, boolean preserve, boolean unloadData) throws SQLException
   {
      // Creates the dump's folder if it is missing. execute always passes folder plus separator
      // plus name, so the parent is not null there.
      String dbPath = (new File(filename)).getParent();
      File d = new File(dbPath);
      if (!d.exists()) d.mkdirs();

      toolsSQLUnloader unloader = new toolsSQLUnloader(true);

      // execute passes true for both preserve and unloadData.
      unloader.setPreserve(preserve);
      unloader.setUnloadData(unloadData);
      unloader.unloadDatabase(conn, new File(filename));
   }

   protected Connection getConnection (String url,
						  String user, String password,
						  boolean boot_db,
						  boolean create_db)
      throws Exception
   {
      // The boot and create flags come from the caller; the null and final false arguments are
      // fixed here.
      return new jdbcConnection(url, user, password, null, boot_db, create_db,false);
   }

   /**+
    * This is main method.
    */
   public static void main(String args[])
   {
      toolsDbCompress cmd = new toolsDbCompress();
      try
      {
         // Runs with the built-in defaults, overridden by any command-line options.
         cmd.execute(args, DEFAULT_PARAMS);
      }
      catch (Exception e)
      {
         System.out.println("\n"+SEPARATOR+"\n"+e.getClass().getName()+"\n"+e.getMessage()+"\n"+
                            i18nManager.getString(resourceName, "MSG_Exception_Check")+"\n"+SEPARATOR);
         e.printStackTrace();
         try
         {
            // After reporting an error, shows usage by running execute again with "-?", and
            // ignores any failure from that.
            cmd.execute(new String[] {"-?"}, DEFAULT_PARAMS);
         }
         catch (Exception e2)
         {
         }
      }
   }
}
