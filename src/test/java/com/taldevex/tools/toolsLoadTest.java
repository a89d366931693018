/*
 * Tests toolsLoad both as a command, through main and what it prints, and as an API through load
 * on a connection with a file path or a stream. It also tests the statement splitting of
 * toolsReaderWrapper directly. Each test runs in toolsTestBase's fresh database.home, so databases
 * such as mydb and api start out missing.
 */
package com.taldevex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class toolsLoadTest extends toolsTestBase
{
   /**
    * SCRIPT opens with a -- comment line that must be skipped, then creates t and inserts two
    * rows.
    */
   private static final String SCRIPT =
      "-- two rows\nCREATE TABLE t (id INTEGER, name VARCHAR(20));\nINSERT INTO t VALUES (1, 'a');\nINSERT INTO t VALUES (2, 'b');\n";

   @Test
   void loadCommandLoadsTheScriptAndEchoesWithLog() throws Exception
   {
      String script = file("s.sql", SCRIPT + "SELECT name FROM t WHERE id = 2;\n");
      // With -log true, each statement is expected to be echoed with its ';', followed by its
      // update count, and query rows are printed.
      String out = printed(() -> toolsLoad.main(new String[] {"-url", "jdbc:test:embedded:mydb", "-file", script, "-log", "true"}));

      assertTrue(out.contains("INSERT INTO t VALUES (1, 'a');\n1 row(s) updated."), out);
      // The SELECT's single value b is expected on a line of its own.
      assertTrue(out.contains("\nb\n"), out);
      assertTrue(out.endsWith("Load successful.\n"), out);
      try (Connection conn = connect("mydb"))
      {
         assertEquals("1|a\n2|b\n", rows(conn, "SELECT * FROM t"));
      }
   }

   @Test
   void loadCommandReportsFailuresAndOptions() throws Exception
   {
      // The third statement names a missing table, so the fourth must not run.
      String script = file("bad.sql", "CREATE TABLE t (id INTEGER);\nINSERT INTO t VALUES (1);\nINSERT INTO nope VALUES (2);\nINSERT INTO t VALUES (3);\n");
      String out = printed(() -> toolsLoad.main(new String[] {"-url", "jdbc:test:embedded:mydb", "-file", script}));
      assertTrue(out.contains("INSERT INTO nope VALUES (2)") && out.endsWith("Load unsuccessful.\n"), out);
      try (Connection conn = connect("mydb"))
      {
         // Row 1 is still there after the failure, so the statements before the failing one stay
         // in effect.
         assertEquals("1\n", rows(conn, "SELECT * FROM t"));
      }

      // A missing script file also ends with the failure message rather than an exception out of
      // main.
      out = printed(() -> toolsLoad.main(new String[] {"-url", "jdbc:test:embedded:mydb", "-file", home.resolve("none.sql").toString()}));
      assertTrue(out.endsWith("Load unsuccessful.\n"), out);

      out = printed(() -> toolsLoad.main(new String[] {"-?"}));
      // -? prints the usage text, which lists -log with its default.
      assertTrue(out.startsWith("Usage:") && out.contains("-log      <value>  (default: false)"), out);

      out = printed(() -> toolsLoad.main(new String[] {"-foo", "1"}));
      // An unknown option prints an error and the usage, and nothing is loaded.
      assertTrue(out.contains("Unknown parameter: -foo") && out.contains("Usage:") && !out.contains("Loading"), out);
   }

   @Test
   void loadFromFileCommitsOrLeavesTheTransactionToTheCaller() throws Exception
   {
      String script = file("s.sql", SCRIPT);
      try (Connection conn = connect("api"))
      {
         toolsLoad.load(conn, script);
         assertEquals("1|a\n2|b\n", rows(conn, "SELECT * FROM t"));

         conn.setAutoCommit(false);
         // With auto-commit off and false passed, the insert stays in the caller's transaction, so
         // the rollback removes it.
         toolsLoad.load(conn, file("more.sql", "INSERT INTO t VALUES (3, 'c');"), false);
         conn.rollback();
         assertEquals("1|a\n2|b\n", rows(conn, "SELECT * FROM t"));

         // With true, load commits by itself, so row 4 survives the rollback that follows.
         toolsLoad.load(conn, file("more.sql", "INSERT INTO t VALUES (4, 'd');"), true);
         conn.rollback();
         assertEquals("1|a\n2|b\n4|d\n", rows(conn, "SELECT * FROM t"));

         SQLException e = assertThrows(SQLException.class, () -> toolsLoad.load(conn, home.resolve("none.sql").toString()));
         // A missing script file through the API yields vendor error code 75000.
         assertEquals(75000, e.getErrorCode());
      }
   }

   @Test
   void loadFromStreamReadsUtf8AndLeavesTheStreamOpen() throws Exception
   {
      // The close override records any call to close, which a load from a stream must never make.
      boolean[] closed = {false};
      // é is encoded as UTF-8 to check that the stream is decoded as UTF-8. The last statement has
      // neither a ';' nor a newline.
      ByteArrayInputStream in = new ByteArrayInputStream((SCRIPT + "INSERT INTO t VALUES (3, 'caf\u00e9');").getBytes(StandardCharsets.UTF_8))
      {
         public void close()
         {
            closed[0] = true;
         }
      };
      try (Connection conn = connect("api"))
      {
         toolsLoad.load(conn, in);
         assertEquals("1|a\n2|b\n3|caf\u00e9\n", rows(conn, "SELECT * FROM t"));
      }
      assertFalse(closed[0]);
   }

   @Test
   void scriptIsSplitAtSemicolonsOutsideQuotesAndStopsAtTheFirstFailure() throws Exception
   {
      toolsReaderWrapper in = new toolsReaderWrapper(new StringReader(
         "-- a comment; not run\nA 'x;y' ;; B \"p;q\"\n  -- indented comment\n 'it''s;' ; -- after\nC 'two\n-- lines'"), true);
      assertEquals("A 'x;y'", in.readStatement());
      // B runs until the next unquoted ';' on the following line, so the newline between them
      // stays in the statement.
      assertEquals("B \"p;q\"\n 'it''s;'", in.readStatement());
      // The -- line inside the open quote is kept as text, and the unterminated last statement is
      // still returned.
      assertEquals("C 'two\n-- lines'", in.readStatement());
      assertNull(in.readStatement());

      try (Connection conn = connect("api"))
      {
         SQLException e = assertThrows(SQLException.class, () -> toolsLoad.load(conn, file("bad.sql",
            "CREATE TABLE t (v TEXT);\nINSERT INTO t VALUES ('x;1');\nINSERT INTO nope VALUES (1);\nINSERT INTO t VALUES ('x2');\n")));
         // The quoted ';' in 'x;1' must not split the statement. The error message must name both
         // the failing statement and the driver's own text.
         assertTrue(e.getMessage().contains("INSERT INTO nope VALUES (1)") && e.getMessage().contains("no such table: nope"), e.getMessage());
         assertEquals("x;1\n", rows(conn, "SELECT * FROM t"));
      }
   }
}
