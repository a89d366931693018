/*
 * Stand-in for the database engine's open database (stubs/): the engine itself is not rebuilt.
 * It holds the database's data file, the connection opened on it and its properties.
 */
package com.taldevex.session;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class sessionDatabase
{
   /** The properties of a database, such as database.home, the folder of its files.*/
   public static class dbProps extends Properties
   {
      public String getStrValue(String key)
      {
         return getProperty(key);
      }
   }

   public final File dataFile;
   public final Connection connection;
   private final dbProps props = new dbProps();

   sessionDatabase(File dataFile, Connection connection)
   {
      this.dataFile = dataFile;
      this.connection = connection;
      props.setProperty("database.home", dataFile.getParent());
   }

   public dbProps getDbProps()
   {
      return props;
   }

   /** Checkpoints the write-ahead log through the connection, in SQLite's mode of that name.*/
   public void walCheckpoint(String mode) throws SQLException
   {
      try (Statement stmt = connection.createStatement())
      {
         stmt.execute("PRAGMA wal_checkpoint(" + mode + ")");
      }
   }
}
