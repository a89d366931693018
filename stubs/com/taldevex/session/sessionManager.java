/*
 * Stand-in for the database engine's session manager (stubs/): the engine itself is not rebuilt.
 * It keeps the database of the connection opened last as the current one.
 */
package com.taldevex.session;

import java.io.File;
import java.sql.Connection;

public class sessionManager
{
   private static sessionDatabase currentDatabase = null;

   /** Called by jdbcConnection when it opens a database.*/
   public static void setCurrentDatabase(File dataFile, Connection connection)
   {
      currentDatabase = new sessionDatabase(dataFile, connection);
   }

   public static sessionDatabase getCurrentDatabase()
   {
      return currentDatabase;
   }
}
