/*
 * Base for the tool tests. Before each test it points the database.home property at a fresh JUnit
 * temporary folder and loads the driver class, so every database name maps to a new file there.
 * The helpers write and read files in that folder, turn query results into text, and capture what
 * a tool prints.
 */
package com.taldevex.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets its own database.home, and connects the way toolsLoad does. */
abstract class toolsTestBase
{
   @TempDir
   Path home;

   @BeforeEach
   void setHome() throws Exception
   {
      System.setProperty("database.home", home.toString());
      // Loading the class runs its static block, which registers the driver with DriverManager.
      Class.forName("com.taldevex.jdbc.jdbcUniversalDriver");
   }

   Connection connect(String database) throws SQLException
   {
      // This is the same embedded URL form that toolsLoadTest passes to toolsLoad with -url.
      return DriverManager.getConnection("jdbc:test:embedded:" + database);
   }

   String file(String name, String text) throws Exception
   {
      // Returns the written file's path as a string, the form the tools take.
      return Files.writeString(home.resolve(name), text).toString();
   }

   String read(String name) throws Exception
   {
      return Files.readString(home.resolve(name));
   }

   /** The rows of a query, a row a line, columns joined by '|'. */
   static String rows(Connection conn, String sql) throws SQLException
   {
      StringBuilder out = new StringBuilder();
      try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql))
      {
         while (rs.next())
         {
            for (int i=1;i<=rs.getMetaData().getColumnCount();i++)
               out.append(i > 1 ? "|" : "").append(rs.getString(i));
            out.append('\n');
         }
      }
      return out.toString();
   }

   interface Tool
   {
      void run() throws Exception;
   }

   /** What a tool prints; its stack traces are kept off the test's output. */
   static String printed(Tool tool) throws Exception
   {
      PrintStream out = System.out, err = System.err;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // Autoflush is on, so everything printed reaches the buffer before it is read.
      System.setOut(new PrintStream(buffer, true));
      System.setErr(new PrintStream(new ByteArrayOutputStream()));
      try
      {
         tool.run();
      }
      finally
      {
         // Both streams are restored even when the tool throws, and the exception still reaches
         // the test.
         System.setOut(out);
         System.setErr(err);
      }
      // toString decodes the bytes in the platform's default charset.
      return buffer.toString();
   }
}
