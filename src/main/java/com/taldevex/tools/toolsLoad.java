package com.taldevex.tools;

import com.taldevex.dbexcp.dbexcpException;
import com.taldevex.i18n.i18nManager;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**+
 * toolsLoad: 
 * This is a standalone tool and method that can be used for loading in sql commands
 * into a PointBase database.
 * 
 */
public final class toolsLoad extends toolsLoadBase implements  toolsConstants
{

   /**
    * The "log" entry is required: the base class reads it for LOAD and calls equalsIgnoreCase on
    * it.
    */
   private static String[] DEFAULT_PARAMS = {"driver", "com.taldevex.jdbc.jdbcUniversalDriver",
                                               "url", "jdbc:pointbase:embedded:sample",
                                               "file", "database.sql",
                                               "user","PBPUBLIC",
                                               "password", "PBPUBLIC",
                                               "log", "false"};


   /**+
    * Loads commands into a PointBase database.   Can be
    * used as an alternative to the toolsCommander for loading
    * commands to a PointBase database.
    * The commands are loaded from one sql file.
    * Turns off printing out load progress.
    *
    * @throws SQLException If an error occurs.
    */
   public static void load(Connection conn, String filename) throws SQLException
   {
      // Loads with autoCommit set to true.
      load(conn, filename, true);
   }

   /**+
    * Loads commands into a PointBase database.   Can be
    * used as an alternative to the toolsCommander for loading
    * commands to a PointBase database.
    * The commands are loaded from one sql file.
    * Turns off printing out load progress.
    *
    * @throws SQLException If an error occurs.
    */
   public static void load(Connection conn, String filename, boolean autoCommit) throws SQLException
   {
      try
      {
         toolsCommander commander = new toolsCommander(conn, false);

         try
         {
            // A missing file becomes error 75000, carrying the original message. Like every
            // dbexcpException in this method, it then surfaces to the caller as an SQLException.
            commander.initialize(new toolsReaderWrapper(new FileReader(filename), true), false, true, conn.getAutoCommit(), false);
         }
         catch (FileNotFoundException exc)
         { 
            throw new dbexcpException(75000, 
                                      new Object[] { exc.toString() } );
         }
   
         // The caller's autoCommit flag is passed here, separately from the connection's own
         // auto-commit setting given to initialize above.
         commander.a(autoCommit);
   
         // ECHO and OUTPUT are switched off, so no load progress is printed.
         commander.b("ECHO", false);
         commander.b("OUTPUT", false);
   
         commander.go();
      }
      catch ( dbexcpException e )
      {
         throw e.getSQLException();
      }
   }

   /**+
    * Loads commands into a PointBase database.   Can be
    * used as an alternative to the toolsCommander for loading
    * commands to a PointBase database.
    * The commands are loaded from one InputStream.
    * Turns off printing out load progress.
    *
    * @throws SQLException If an error occurs.
    */
   public static void load(Connection conn, InputStream in) throws SQLException
   {
      // Loads with autoCommit set to true.
      load(conn, in, true);
   }

   /**+
    * Loads commands into a PointBase database. Can be
    * used as an alternative to the toolsCommander for loading
    * commands to a PointBase database.
    * The commands are loaded from one InputStream.
    * Turns off printing out load progress.
    *
    * @throws SQLException If an error occurs.
    */
   public static void load(Connection conn, InputStream in, boolean autoCommit) throws SQLException
   {
      try
      {
         toolsCommander commander = new toolsCommander(conn, false);

         try
         {
            // The stream is always decoded as UTF-8. If that encoding is unavailable, error 75001
            // is raised.
            commander.initialize(new toolsReaderWrapper(new InputStreamReader(in, "UTF8"), false), false, true, conn.getAutoCommit(), false);
         }
         catch (UnsupportedEncodingException exc)
         { 
            throw new dbexcpException(75001, 
                                      new Object[] { "UTF8" } );
         }
   
         commander.a(autoCommit);
   
         commander.b("ECHO", false);
         commander.b("OUTPUT", false);
   
         commander.go();
      }
      catch ( dbexcpException e )
      {
         throw e.getSQLException();
      }
   }

   /**+
    * Executes the toolsLoad from the command-line.
    */
   public static void main(String[] args)
   {
      toolsLoadBase cmd = new toolsLoad();
      try
      {
         cmd.execute(args, "LOAD", DEFAULT_PARAMS);
      }
      catch (Exception e)
      {
         System.out.println("\n"+STAR+"\n"+e.getClass().getName()+
                i18nManager.getString(mResource, "MSG_Exception_Check")+"\n"+STAR);
         try
         {
            cmd.execute(new String[] {"-?"}, "LOAD", DEFAULT_PARAMS);
         }
         catch (Exception e2)
         {
         }
      }
   }
}
