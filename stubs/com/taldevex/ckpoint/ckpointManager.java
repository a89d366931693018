/*
 * Stand-in for the database engine's checkpoint manager (stubs/): the engine itself is not rebuilt.
 * It checkpoints the current database through SQLite.
 */
package com.taldevex.ckpoint;

import com.taldevex.session.sessionManager;

import java.sql.SQLException;

public class ckpointManager
{
   private static final ckpointManager CHECKPOINT_MANAGER = new ckpointManager();

   public static ckpointManager getCheckPointManager()
   {
      return CHECKPOINT_MANAGER;
   }

   public void checkPoint(boolean full) throws SQLException
   {
      sessionManager.getCurrentDatabase().walCheckpoint(full ? "FULL" : "PASSIVE");
   }
}
