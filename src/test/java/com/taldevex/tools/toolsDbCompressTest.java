/*
 * Tests the toolsDbCompress command on a database named sample, whose table t keeps one row after
 * a delete. The tests check the printed messages, the sorted listing of database.home, and that
 * the data survives the rebuild. A backup named <database>.dbn.bak is expected after a successful
 * run, and an existing backup must stop a new run.
 */
package com.taldevex.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class toolsDbCompressTest extends toolsTestBase
{
   private String[] args;

   @BeforeEach
   void makeDatabase() throws Exception
   {
      try (Connection conn = connect("sample"))
      {
         // After the delete, t holds only the row (2, b), which the rebuilt database must still
         // hold.
         toolsLoad.load(conn, file("in.sql", "CREATE TABLE t (id INTEGER PRIMARY KEY, v TEXT);\nINSERT INTO t VALUES (1, 'a');\nINSERT INTO t VALUES (2, 'b');\nDELETE FROM t WHERE id = 1;\n"));
      }
      // args[1] is the database name, which a test may replace before calling main.
      args = new String[] {"-database", "sample", "-unloadfolder", home.resolve("unload").toString()};
   }

   private String files()
   {
      // The TreeSet sorts the names, so the listing can be compared as a fixed string whatever
      // order list() returns.
      return new TreeSet<String>(Arrays.asList(home.toFile().list())).toString();
   }

   @Test
   void compressRebuildsTheDatabaseAndKeepsABackup() throws Exception
   {
      String out = printed(() -> toolsDbCompress.main(args));

      assertTrue(out.endsWith("Database compress complete.\n"), out);
      assertEquals("[in.sql, sample.dbn, sample.dbn.bak, unload]", files());
      // The unload folder is expected to remain after the run, but empty.
      assertEquals(0, home.resolve("unload").toFile().list().length);
      try (Connection conn = connect("sample"))
      {
         assertEquals("2|b\n", rows(conn, "SELECT * FROM t"));
      }
   }

   @Test
   void compressKeepsANameThatHoldsTmp() throws Exception
   {
      // The file is renamed to a name containing tmp, which must come through the compress
      // unchanged, backup included.
      Files.move(home.resolve("sample.dbn"), home.resolve("data_tmp.dbn"));
      args[1] = "data_tmp";

      printed(() -> toolsDbCompress.main(args));

      assertEquals("[data_tmp.dbn, data_tmp.dbn.bak, in.sql, unload]", files());
   }

   @Test
   void compressRefusesWhileABackupExists() throws Exception
   {
      Files.writeString(home.resolve("sample.dbn.bak"), "old");
      byte[] database = Files.readAllBytes(home.resolve("sample.dbn"));

      String out = printed(() -> toolsDbCompress.main(args));

      assertTrue(out.contains("A backup of the database sample exists"), out);
      // With a backup already present, no unload folder appears, and neither the database nor the
      // old backup may change.
      assertEquals("[in.sql, sample.dbn, sample.dbn.bak]", files());
      assertArrayEquals(database, Files.readAllBytes(home.resolve("sample.dbn")));
      assertEquals("old", Files.readString(home.resolve("sample.dbn.bak")));
   }
}
