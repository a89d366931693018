/*
 * Stand-in for the database engine's JDBC driver (stubs/): the engine itself is not rebuilt.
 * It hands each URL of the form jdbc:<name>:[embedded:]<database>[,option] to a jdbcConnection,
 * which creates a missing database.
 */
package com.taldevex.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class jdbcUniversalDriver implements Driver
{
   static
   {
      try
      {
         DriverManager.registerDriver(new jdbcUniversalDriver());
      }
      catch (SQLException e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      if ( !acceptsURL(url) )
         return null;
      return new jdbcConnection(url, info.getProperty("user"), info.getProperty("password"), info, true, true, false);
   }

   public boolean acceptsURL(String url)
   {
      return url != null && url.matches("jdbc:\\w+:(embedded:)?[^:,]+(,.*)?");
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
   {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion()
   {
      return 1;
   }

   public int getMinorVersion()
   {
      return 0;
   }

   public boolean jdbcCompliant()
   {
      return false;
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException();
   }
}
