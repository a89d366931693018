/*
 * Stand-in for the database engine's cache manager (stubs/): the engine itself is not rebuilt.
 * It reports the data file of the current database.
 */
package com.taldevex.cache;

import com.taldevex.collxn.collxnVector;
import com.taldevex.session.sessionManager;

public class cacheManager
{
   private static final cacheManager CACHE_MANAGER = new cacheManager();

   public static cacheManager getCacheManager()
   {
      return CACHE_MANAGER;
   }

   public collxnVector getAllDatabaseFileNames()
   {
      collxnVector names = new collxnVector();
      names.add(sessionManager.getCurrentDatabase().dataFile.getPath());
      return names;
   }
}
