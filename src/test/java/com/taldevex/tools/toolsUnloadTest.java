/*
 * Tests toolsUnload by loading two tables into sample and comparing the unloaded script with the
 * exact text built from the PEOPLE, PETS and row constants. The expected text follows
 * toolsSQLUnloader's format: tables in name order, optional DROP lines, a CREATE from the
 * metadata, and INSERTs with quoted text, NULL and hex binary. The command form is also checked by
 * loading its output into a second database and comparing the rows.
 */
package com.taldevex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class toolsUnloadTest extends toolsTestBase
{
   /**
    * The constants must match the unloader's output exactly, including DEFAULT 'x' and the
    * trailing PRIMARY KEY clause.
    */
   private static final String PEOPLE = "CREATE TABLE people (id INTEGER NOT NULL, name VARCHAR(40) DEFAULT 'x', note TEXT, PRIMARY KEY (id));\n";
   /**
    * The note 'it''s; fine' tests both quote doubling and a semicolon inside quotes.
    */
   private static final String PEOPLE_ROWS = "INSERT INTO people VALUES (1, 'Ann', 'it''s; fine');\nINSERT INTO people VALUES (2, 'Bob', NULL);\n";
   private static final String PETS = "CREATE TABLE pets (owner INTEGER, photo BLOB);\n";
   /**
    * X'00ff' is the lowercase hex form that literal produces.
    */
   private static final String PETS_ROWS = "INSERT INTO pets VALUES (1, X'00ff');\n";

   private Connection conn;

   @BeforeEach
   void makeDatabase() throws Exception
   {
      conn = connect("sample");
      // pets is created before people, yet every expected script lists people first.
      toolsLoad.load(conn, file("in.sql", PETS + PETS_ROWS + PEOPLE + PEOPLE_ROWS));
   }

   private String table(String name, boolean drop, boolean data)
   {
      // Builds one table's expected part: the DROP line when drop is true, then the CREATE, then
      // the INSERTs when data is true.
      return (drop ? "DROP TABLE IF EXISTS " + name + ";\n" : "") + (name.equals("pets") ? PETS + (data ? PETS_ROWS : "") : PEOPLE + (data ? PEOPLE_ROWS : ""));
   }

   @Test
   void unloadCommandWritesAScriptThatLoadsBack() throws Exception
   {
      String out = printed(() -> toolsUnload.main(new String[] {"-file", home.resolve("all.sql").toString()}));
      assertTrue(out.endsWith("Unload successful.\n"), out);
      assertEquals(table("people", true, true) + table("pets", true, true), read("all.sql"));

      printed(() -> toolsLoad.main(new String[] {"-url", "jdbc:test:embedded:copy", "-file", home.resolve("all.sql").toString()}));
      try (Connection copy = connect("copy"))
      {
         assertEquals(rows(conn, "SELECT * FROM people"), rows(copy, "SELECT * FROM people"));
         // The blob values are compared through SQLite's hex function, which turns them into text.
         assertEquals(rows(conn, "SELECT hex(photo) FROM pets"), rows(copy, "SELECT hex(photo) FROM pets"));
      }

      printed(() -> toolsUnload.main(new String[] {"-file", home.resolve("t.sql").toString(), "-table", "pets", "-preserve", "true", "-unloaddata", "false"}));
      // With -unloaddata false only the CREATE of pets is expected, still preceded by its DROP
      // line.
      assertEquals(table("pets", true, false), read("t.sql"));
   }

   @Test
   void unloadDatabaseToAFileFollowsPreserveAndUnloadData() throws Exception
   {
      String file = home.resolve("db.sql").toString();
      toolsUnload.unloadDatabase(conn, file);
      assertEquals(table("people", true, true) + table("pets", true, true), read("db.sql"));
      // The first boolean leaves out the DROP lines and the second leaves out the rows, as the
      // three expected scripts show.
      toolsUnload.unloadDatabase(conn, file, true);
      assertEquals(table("people", false, true) + table("pets", false, true), read("db.sql"));
      toolsUnload.unloadDatabase(conn, file, false, false);
      assertEquals(table("people", true, false) + table("pets", true, false), read("db.sql"));
   }

   @Test
   void unloadDatabaseToAStreamKeepsTheStreamOpen() throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      toolsUnload.unloadDatabase(conn, out);
      // Three unloads append to the same stream, which shows it is not closed between calls.
      toolsUnload.unloadDatabase(conn, out, false);
      toolsUnload.unloadDatabase(conn, out, true, false);
      // For a stream, no flag gives no DROP lines, false gives DROP lines, and true with false
      // gives neither DROP lines nor rows.
      assertEquals(table("people", false, true) + table("pets", false, true)
                   + table("people", true, true) + table("pets", true, true)
                   + table("people", false, false) + table("pets", false, false), out.toString(StandardCharsets.UTF_8));
   }

   @Test
   void unloadTableWritesOneTableOrFails() throws Exception
   {
      String file = home.resolve("t.sql").toString();
      // Upper-case PEOPLE selects people, since the name is matched ignoring case.
      toolsUnload.unloadTable(conn, file, "PEOPLE");
      assertEquals(table("people", true, true), read("t.sql"));
      // Here the boolean leaves out the rows and keeps the DROP line.
      toolsUnload.unloadTable(conn, file, "people", false);
      assertEquals(table("people", true, false), read("t.sql"));
      assertThrows(SQLException.class, () -> toolsUnload.unloadTable(conn, home.resolve("none.sql").toString(), "none"));
      // A missing table must not leave a file behind.
      assertFalse(Files.exists(home.resolve("none.sql")));
   }
}
