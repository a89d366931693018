/*
 * Stand-in for the database engine's WAL manager (stubs/): the engine itself is not rebuilt.
 * It works on the SQLite write-ahead log of the current database.
 */
package com.taldevex.wal;

import com.taldevex.collxn.collxnVector;
import com.taldevex.session.sessionManager;

import java.io.File;
import java.sql.SQLException;

public class walManager
{
   private static final walManager WAL_MANAGER = new walManager();

   public static walManager getWalManager()
   {
      return WAL_MANAGER;
   }

   /** The paths of the current database's log files that exist on disk.*/
   public collxnVector getAllLogFileNames()
   {
      collxnVector names = new collxnVector();
      for (String suffix : new String[] {"-wal", "-shm"})
      {
         File file = new File(sessionManager.getCurrentDatabase().dataFile.getPath() + suffix);
         if ( file.exists() )
            names.add(file.getPath());
      }
      return names;
   }

   /** Checkpoints the log so that the next writes begin a new one.*/
   public void switchLogFile() throws SQLException
   {
      sessionManager.getCurrentDatabase().walCheckpoint("RESTART");
   }
}
