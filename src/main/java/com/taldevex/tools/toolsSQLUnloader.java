/*
 * Writes the tables of a connection's database as an SQL script. Each table name comes from the
 * metadata and produces an optional DROP TABLE IF EXISTS, a CREATE TABLE rebuilt from its column
 * and primary-key metadata, and one INSERT for each row unless m_unloadData is off. unloadDatabase
 * and unloadTable only choose the list of tables. unload opens the writer, writeTable and
 * writeRows fill it, and literal turns each value into SQL text. setPreserve and setUnloadData
 * must be called before an unload, since their values are read while writing.
 */
package com.taldevex.tools;

import com.taldevex.i18n.i18nManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeMap;

/**+
 * Writes the tables of a database, and their rows, as an SQL script that toolsCommander
 * reads back: one statement a line, each ending with ';'.
 *
 */
class toolsSQLUnloader
{
   /** The Resource file name for this class.*/
   private static String mResource = "com.taldevex.resource.resourcetoolsSQLUnloader";

   /** Whether DROP TABLE is left out, so that the tables a database holds already are preserved.*/
   private boolean m_preserve = false;

   /** Whether the rows are written as well as the tables.*/
   private boolean m_unloadData = true;

   toolsSQLUnloader(boolean unused)
   {
   }

   void setPreserve(boolean preserve)
   {
      m_preserve = preserve;
   }

   void setUnloadData(boolean unloadData)
   {
      m_unloadData = unloadData;
   }

   /**+
    * Unloads all the tables of the database into a file.
    *
    * @throws SQLException If an error occurs.
    */
   void unloadDatabase(Connection conn, File file) throws SQLException
   {
      // A null stream makes unload write to the file.
      unloadDatabase(conn, file, null);
   }

   /**+
    * Unloads all the tables of the database into the stream, which stays open, or into the file
    * when out is null.
    *
    * @throws SQLException If an error occurs.
    */
   void unloadDatabase(Connection conn, File file, OutputStream out) throws SQLException
   {
      unload(conn, file, out, getTableNames(conn));
   }

   /**+
    * Unloads one table into a file.
    *
    * @throws SQLException If the table does not exist or an error occurs.
    */
   void unloadTable(Connection conn, File file, String tableName) throws SQLException
   {
      List<String> tables = getTableNames(conn);
      // Names are compared ignoring case, so "PEOPLE" selects the table people, which is then
      // written under the name the database reports.
      tables.removeIf(name -> !name.equalsIgnoreCase(tableName));
      // The check runs before unload, so no file is created for a table that does not exist.
      if ( tables.isEmpty() )
         throw new SQLException( i18nManager.getString(mResource, "MSG_No_table", new Object[] {tableName}) );
      unload(conn, file, null, tables);
   }

   private static List<String> getTableNames(Connection conn) throws SQLException
   {
      List<String> tables = new ArrayList<String>();
      // The pattern "%" with type TABLE takes every ordinary table in every catalog and schema.
      // getTables orders its rows by type, catalog, schema and name, so people is written before
      // pets.
      try (ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[] {"TABLE"}))
      {
         while (rs.next())
            tables.add(rs.getString("TABLE_NAME"));
      }
      return tables;
   }

   /**
    * The file is written in the platform's default charset, as toolsLoad reads it back; a stream
    * gets UTF-8.
    */
   private void unload(Connection conn, File file, OutputStream out, List<String> tables) throws SQLException
   {
      try
      {
         // FileWriter creates the file or truncates an existing one.
         Writer writer = (out != null) ? new OutputStreamWriter(out, StandardCharsets.UTF_8) : new FileWriter(file);
         try
         {
            for (String table : tables)
               writeTable(conn, table, writer);
            writer.flush();
         }
         finally
         {
            // Only the writer opened here on the file is closed. A caller's stream is flushed but
            // not closed, because closing the OutputStreamWriter would also close out.
            if ( out == null )
               writer.close();
         }
      }
      catch (IOException e)
      {
         // I/O failures are rewrapped, so callers only ever see SQLException.
         throw new SQLException(e);
      }
   }

   private void writeTable(Connection conn, String table, Writer out) throws SQLException, IOException
   {
      DatabaseMetaData meta = conn.getMetaData();
      // The table name goes in unquoted, exactly as the metadata returned it.
      StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
      String separator = "";

      try (ResultSet rs = meta.getColumns(null, null, table, "%"))
      {
         while (rs.next())
         {
            // The table name is a pattern, so a '_' in it may match other tables too.
            if ( !table.equals(rs.getString("TABLE_NAME")) )
               continue;
            String type = rs.getString("TYPE_NAME");
            String def = rs.getString("COLUMN_DEF");
            sql.append(separator).append(rs.getString("COLUMN_NAME")).append(' ').append(type);
            // matches needs the whole type name to fit, so only types ending in CHAR or BINARY get
            // a size. VARCHAR becomes VARCHAR(40), while INTEGER, TEXT and BLOB stay bare.
            if ( type.toUpperCase().matches(".*(CHAR|BINARY)") )
               sql.append('(').append(rs.getInt("COLUMN_SIZE")).append(')');
            // Only columnNoNulls adds NOT NULL; columnNullableUnknown is written like a nullable
            // column.
            if ( rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls )
               sql.append(" NOT NULL");
            if ( def != null )
               sql.append(" DEFAULT ").append(def);
            separator = ", ";
         }
      }

      // The TreeMap orders key columns by KEY_SEQ, so a composite key keeps its column order
      // whatever order the metadata rows arrive in.
      TreeMap<Integer, String> keys = new TreeMap<Integer, String>();
      try (ResultSet rs = meta.getPrimaryKeys(null, null, table))
      {
         while (rs.next())
            keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
      }
      // A table without a primary key gets no PRIMARY KEY clause.
      if ( !keys.isEmpty() )
         sql.append(", PRIMARY KEY (").append(String.join(", ", keys.values())).append(')');

      if ( !m_preserve )
         out.write("DROP TABLE IF EXISTS " + table + ";\n");
      out.write(sql + ");\n");

      if ( m_unloadData )
         writeRows(conn, table, out);
   }

   private static void writeRows(Connection conn, String table, Writer out) throws SQLException, IOException
   {
      try (Statement stmt = conn.createStatement();
           ResultSet rs = stmt.executeQuery("SELECT * FROM " + table))
      {
         int columns = rs.getMetaData().getColumnCount();
         while (rs.next())
         {
            StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (");
            for (int i=1;i<=columns;i++)
               sql.append(i > 1 ? ", " : "").append(literal(rs.getObject(i)));
            out.write(sql + ");\n");
         }
      }
   }

   /**+
    * Writes a value as an SQL literal: NULL, a number as it is, text in '...' with ' doubled, and
    * binary as X'...'.
    */
   static String literal(Object value)
   {
      if ( value == null )
         return "NULL";
      // A number is written through toString, so 1 stays 1.
      if ( value instanceof Number )
         return value.toString();
      // HexFormat writes lowercase digits, so the bytes 0x00 and 0xFF become X'00ff'.
      if ( value instanceof byte[] )
         return "X'" + HexFormat.of().formatHex((byte[]) value) + "'";
      // Anything else becomes quoted text through toString. A ';' in the text stays inside the
      // quotes, where toolsReaderWrapper does not split.
      return "'" + value.toString().replace("'", "''") + "'";
   }
}
