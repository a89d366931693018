/*
 * Builds an exception whose message is the resource text looked up by its numeric code, with args
 * filled in. getSQLException rewraps it as an SQLException that carries the same code.
 */
package com.taldevex.dbexcp;

import com.taldevex.i18n.i18nManager;

import java.sql.SQLException;

/**+
 * An error with a numbered text from the resource file, handed on as an SQLException.
 *
 */
public class dbexcpException extends Exception
{
   /** The Resource file name for this class; its keys are the error codes.*/
   private static String mResource = "com.taldevex.resource.resourcedbexcp";

   /** The error code.*/
   private int m_code;

   public dbexcpException(int code, Object[] args)
   {
      // The code is turned into the key string, so code 12 looks up key "12"; a missing key makes
      // the constructor itself throw, from ResourceBundle.
      super(i18nManager.getString(mResource, String.valueOf(code), args));
      m_code = code;
   }

   /**+
    * Gets the SQLException with this error's text and code.
    */
   public SQLException getSQLException()
   {
      // The code becomes the vendor error code, the SQL state is null, and this exception is kept
      // as the cause.
      return new SQLException(getMessage(), null, m_code, this);
   }
}
