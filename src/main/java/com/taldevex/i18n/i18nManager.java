/*
 * Looks up texts in ResourceBundles by bundle name and key, and can fill the text's placeholders
 * from args through MessageFormat.
 */
package com.taldevex.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**+
 * Gives the texts of the resource bundles, such as com.taldevex.resource.resourcetoolsLoad.
 *
 */
public class i18nManager
{
   /**+
    * Gets the text of a key in the named resource bundle.
    */
   public static String getString(String resourceName, String key)
   {
      // getBundle and getString throw MissingResourceException when the bundle or the key is
      // absent.
      return ResourceBundle.getBundle(resourceName).getString(key);
   }

   /**+
    * Gets the text of a key in the named resource bundle, with {0}, {1}... filled with args.
    */
   public static String getString(String resourceName, String key, Object[] args)
   {
      // MessageFormat treats a single quote as the start of literal text, so an apostrophe in a
      // formatted text must be written as two.
      return MessageFormat.format(getString(resourceName, key), args);
   }
}
