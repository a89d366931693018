/*
 * Executes an SQL script on one connection, one statement at a time. initialize stores the reader
 * and whether the connection commits by itself, and a and b set the commit, echo and output
 * switches. go then pulls statements from the reader until it returns null. Each statement runs in
 * its own Statement, and its rows or update count are printed when output is on. The first failure
 * ends the run with an SQLException that names the statement. initialize must be called before go,
 * because go reads from the reader it stored.
 */
package com.taldevex.tools;

import com.taldevex.i18n.i18nManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**+
 * Runs the statements of an SQL script on a connection.
 *
 */
class toolsCommander
{
   /** The Resource file name for this class.*/
   private static String mResource = "com.taldevex.resource.resourcetoolsCommander";

   private Connection m_conn;
   private toolsReaderWrapper m_in = null;

   /** Whether the connection commits each statement itself.*/
   private boolean m_connectionAutoCommit = true;

   /** Whether the commander commits after each statement.*/
   private boolean m_autoCommit = false;

   /** The switches for echoing each statement and printing its result.*/
   private boolean m_echo = false;
   private boolean m_output = false;

   toolsCommander(Connection conn, boolean unused)
   {
      m_conn = conn;
   }

   /**
    * connectionAutoCommit should match the connection's real setting, because execute decides
    * whether to call commit by this value alone.
    */
   void initialize(toolsReaderWrapper in, boolean unused1, boolean unused2, boolean connectionAutoCommit, boolean unused3)
   {
      m_in = in;
      m_connectionAutoCommit = connectionAutoCommit;
   }

   /**+
    * Sets whether each statement is committed after it runs.
    */
   void a(boolean autoCommit)
   {
      m_autoCommit = autoCommit;
   }

   /**+
    * Switches the option "ECHO" or "OUTPUT" on or off.
    */
   void b(String option, boolean on)
   {
      if ( option.equals("ECHO") )
         m_echo = on;
      else if ( option.equals("OUTPUT") )
         m_output = on;
   }

   /**+
    * Runs the script to its end. The first statement that fails stops it.
    *
    * @throws SQLException If a statement fails or the script can't be read.
    */
   void go() throws SQLException
   {
      // The try-with-resources closes the reader whether the script ends or fails.
      // toolsReaderWrapper.close closes the underlying reader only when it owns it, so a caller's
      // stream stays open.
      try (toolsReaderWrapper in = m_in)
      {
         String sql;
         while ((sql = in.readStatement()) != null)
            execute(sql);
      }
      catch (IOException e)
      {
         // A read failure is wrapped, so go reports every failure as an SQLException.
         throw new SQLException(e);
      }
   }

   private void execute(String sql) throws SQLException
   {
      if ( m_echo )
         System.out.println(sql + ";");

      try (Statement stmt = m_conn.createStatement())
      {
         // execute returns true when the statement yields a result set and false when it yields an
         // update count.
         if ( stmt.execute(sql) )
         {
            if ( m_output )
               printRows(stmt.getResultSet());
         }
         else if ( m_output )
            System.out.println( i18nManager.getString(mResource, "MSG_Rows_updated", new Object[] {stmt.getUpdateCount()}) );

         // A commit is issued only when per-statement commits are wanted and the connection is not
         // in auto-commit mode, since JDBC treats commit in auto-commit mode as an error.
         if ( m_autoCommit && !m_connectionAutoCommit )
            m_conn.commit();
      }
      catch (SQLException e)
      {
         // The new message adds the failing statement to the driver's own text, while the SQL
         // state, vendor code and cause are kept, so callers can still test getErrorCode.
         throw new SQLException( i18nManager.getString(mResource, "MSG_Statement_failed", new Object[] {sql, e.getMessage()}),
                                 e.getSQLState(), e.getErrorCode(), e);
      }
   }

   private void printRows(ResultSet rs) throws SQLException
   {
      // JDBC numbers columns from 1. The row (2, 'b') prints as "2 | b", and an SQL NULL prints as
      // null because getString returns null.
      int columns = rs.getMetaData().getColumnCount();
      while (rs.next())
      {
         StringBuilder row = new StringBuilder();
         for (int i=1;i<=columns;i++)
            row.append(i > 1 ? " | " : "").append(rs.getString(i));
         System.out.println(row);
      }
   }
}
