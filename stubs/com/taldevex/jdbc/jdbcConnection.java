/*
 * Stand-in for the database engine's JDBC connection (stubs/): the engine itself is not rebuilt.
 * It opens the SQLite file <database.home>/<name>.dbn through sqlite-jdbc, in WAL journal mode.
 */
package com.taldevex.jdbc;

import com.taldevex.session.sessionManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;
import org.sqlite.jdbc4.JDBC4Connection;

public class jdbcConnection extends JDBC4Connection
{
   /** The option that deletes an existing database before it is created anew.*/
   private static final String CREATE_FORCE = ",create=force";

   /**
    * Opens the database named after the last ':' of url. A missing database is created only when
    * create_db is set or the url has the create=force option. user, password, info and the
    * booleans that follow create_db are taken and not used: SQLite has no users.
    */
   public jdbcConnection(String url, String user, String password, Properties info,
                         boolean boot_db, boolean create_db, boolean unused) throws SQLException
   {
      super(url, prepareFile(url), config(create_db || url.contains(CREATE_FORCE)));
      sessionManager.setCurrentDatabase(databaseFile(url), this);
   }

   /** The database file of url: <database.home>/<name>.dbn.*/
   private static File databaseFile(String url)
   {
      String name = url.substring(url.lastIndexOf(':') + 1).split(",")[0];
      return new File(System.getProperty("database.home", "."), name + ".dbn");
   }

   /** Gives the path of the database file, after deleting it and its log files for create=force.*/
   private static String prepareFile(String url)
   {
      String path = databaseFile(url).getPath();
      if ( url.contains(CREATE_FORCE) )
      {
         for (String suffix : new String[] {"", "-wal", "-shm"})
            new File(path + suffix).delete();
      }
      return path;
   }

   private static Properties config(boolean create)
   {
      SQLiteConfig config = new SQLiteConfig();
      config.setJournalMode(SQLiteConfig.JournalMode.WAL);
      if ( !create )
         config.resetOpenMode(SQLiteOpenMode.CREATE);
      return config.toProperties();
   }
}
