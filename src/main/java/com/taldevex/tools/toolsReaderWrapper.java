/*
 * Splits a character stream into SQL statements for toolsCommander. The text after a ';' is kept
 * in m_rest for the next call, so several statements can share one line. One open quote character
 * is tracked across lines, so a ';' or a -- inside quoted text never ends a statement or skips a
 * line.
 */
package com.taldevex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**+
 * Reads an SQL script statement by statement, for toolsCommander.
 *
 */
class toolsReaderWrapper extends BufferedReader
{
   /** Whether the reader is closed at the end of the script; a caller's stream stays open.*/
   private boolean m_closeReader;

   /** The text of the current line that follows the last statement read.*/
   private String m_rest = null;

   toolsReaderWrapper(Reader in, boolean closeReader)
   {
      super(in);
      m_closeReader = closeReader;
   }

   /**+
    * Reads the next statement, without its ';', or null at the end of the script.
    * A statement ends at a ';' outside quoted text ('...' with '' inside, or "...").
    * Lines that begin with -- and blank text between statements are skipped.
    *
    * @throws IOException If the script can't be read.
    */
   String readStatement() throws IOException
   {
      StringBuilder sql = new StringBuilder();
      char quote = 0;
      String line;

      // The leftover of the previous line is scanned before any new line is read. Because of this,
      // a -- comment that follows a ';' on the same line is skipped as well.
      while ((line = (m_rest != null) ? m_rest : readLine()) != null)
      {
         m_rest = null;
         // Comment lines are skipped only outside quotes. Inside an open quote, a line that starts
         // with -- is part of the value.
         if ( quote == 0 && line.trim().startsWith("--") )
            continue;

         for (int i=0;i<line.length();i++)
         {
            char c = line.charAt(i);
            if ( quote == 0 && c == ';' )
            {
               // An empty statement, as in ";;", is dropped and scanning goes on past its ';'.
               if ( sql.toString().isBlank() )
                  continue;
               m_rest = line.substring(i+1);
               return sql.toString().trim();
            }
            // A doubled quote closes and opens the quoted text again, so it stays inside.
            if ( c == quote )
               quote = 0;
            else if ( quote == 0 && (c == '\'' || c == '"') )
               quote = c;
            sql.append(c);
         }
         // Line breaks are kept, so a statement that spans lines comes back with its newlines, for
         // example B "p;q"\n 'it''s;'.
         sql.append('\n');
      }
      // A last statement without a ';' is still returned. null comes back only when nothing but
      // blank text is left.
      return sql.toString().isBlank() ? null : sql.toString().trim();
   }

   /**+
    * Closes the reader only when it is the tools' own.
    */
   public void close() throws IOException
   {
      if ( m_closeReader )
         super.close();
   }
}
