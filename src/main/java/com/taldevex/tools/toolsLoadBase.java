package com.taldevex.tools;

import com.taldevex.i18n.i18nManager;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**+
 * A base class for toolsLoad and toolsUnload.
 *
 */
class toolsLoadBase
{
   /** Separator string used to print usage message info.*/
   protected static final String STAR = "*****************************************************************";

   /** The longest parameter name, used for printing usage message info.(read from command line)*/
   protected int mLongestParameter = 0;

   /** The Resource file name for this class.*/
   protected static String mResource = "com.taldevex.resource.resourcetoolsLoad";

   /** The driver name.*/
   protected String m_driver = null;	

   /** The datasource name.*/
   protected String m_url = null;

   /** The user name.*/
   protected String m_user = null;	 

   /** The password name.*/
   protected String m_password = null;	

   /** The UNLOAD type, for unloading relevant function.*/
   protected static final String  UNLOAD_TYPE = "UNLOAD"; 

   /** The LOAD type, for loading relevant function.*/
   protected static final String  LOAD_TYPE = "LOAD";			

   /** The switch for echo commands and display command status.*/
   protected boolean m_log = false;		

   /**+
    * Executes the toolsLoad or toolsUnload from the command-line.
    *
    * @param args   the arguments from the command line
    * @param parms  the parameter information contained in the DEFAULT_PARAMS
    * @param type   the type indicates operation(LOAD or UNLOAD)
    *
    * @throws Exception if an error occurs.
    */
   protected void execute(String[] args, String type, String[] parms)  throws Exception
   {
      Properties properties = new Properties();
      String sparm=null, cmd=null, key=null;
      int i;

      // Parameters are read as name/value pairs, so parms must have an even length.
      for (i=0;i<parms.length;i=i+2)
      {
         sparm = parms[i];
         if ( sparm.length() > mLongestParameter )
         {
            mLongestParameter = sparm.length();
         }
         properties.put(sparm, parms[i+1]);
      }

      for (i=0;i<args.length;i++)
      {
         cmd = args[i];
         if ( cmd.equals("-?") || cmd.equals("?") )
         {
            printHelp(properties, parms);
            return;
         }

         // Arguments without a leading '-' are ignored. Each "-name" must be followed by its
         // value.
         if (cmd.charAt(0) == '-')
         {
            key = cmd.substring(1);
            // Only names present in the defaults are accepted. An unknown name prints the help and
            // returns before any connection is opened.
            if ( properties.getProperty(key, null) == null)
            {
               System.out.println("\n"+STAR);
               System.out.println( i18nManager.getString(mResource, "MSG_Unknown_para")+//Unknow parameter
                      key);
               System.out.println(STAR);

               printHelp(properties, parms);
               return;
            }
            properties.put(key, args[i+1]);
            i++;
         }
      }

      System.out.println("\n"+STAR);
      if (type.equalsIgnoreCase(UNLOAD_TYPE))
         System.out.println( i18nManager.getString(mResource, "MSG_Unloading_with_op") ); //Unloading with options
      else
         System.out.println( i18nManager.getString(mResource, "MSG_loading_with_op") );   //Loading with options

      printSettings(properties, false, parms);
      System.out.println(STAR);

      //init from properties
      m_driver = properties.getProperty("driver");
      m_url = properties.getProperty("url");
      m_user = properties.getProperty("user");
      m_password = properties.getProperty("password");
      String filename = properties.getProperty("file");

      // "log" is read only for LOAD, and in that case it must be among the parameters.
      if (type.equalsIgnoreCase(LOAD_TYPE)) 
		  m_log = properties.getProperty("log").equalsIgnoreCase("true");

      // Opened outside the try block, so a driver or connection failure propagates to the caller
      // instead of printing the unsuccessful message.
      Connection conn = getConnection();

      String tableName = null;
      try
      {
         if (type.equalsIgnoreCase(UNLOAD_TYPE))
         {
            // A missing "unloaddata" counts as true, while a missing "preserve" counts as false.
            String unloaddata = properties.getProperty("unloaddata");
            boolean bUnloaddata = unloaddata == null || unloaddata.equalsIgnoreCase("true");

            tableName = properties.getProperty("table");

            // A missing table, or the literal text "null" (the default), unloads the whole
            // database. Any other value unloads that single table.
            if (tableName == null || tableName.equalsIgnoreCase("null"))
            {
               String preserve = properties.getProperty("preserve");
               boolean bpreserve = preserve != null && preserve.equalsIgnoreCase("true");

               unloaddb(conn, filename, null, bpreserve, bUnloaddata);
            }
            else
            {
               unloadtable(conn, filename, tableName, bUnloaddata);
            }
            System.out.println( i18nManager.getString(mResource, "MSG_Unload_successful") ); //Unload successful
         }
         else
         {
            loadFile(conn, filename);
            System.out.println( i18nManager.getString(mResource, "MSG_load_successful") );	 //Load successful			
         }

      }
      catch (Exception e) 
      {
         // Errors during the load or unload are printed, not rethrown. The connection is still
         // closed in finally.
         e.printStackTrace();
         System.out.println(e);
         if (type.equalsIgnoreCase(UNLOAD_TYPE))
            System.out.println( i18nManager.getString(mResource, "MSG_Unload_unsuccessful") );//Unload unsuccessful
         else
            System.out.println( i18nManager.getString(mResource, "MSG_load_unsuccessful") );//Load unsuccessful
      }
      finally
      {
         conn.close();
      }

   }

   /**+
    * Prints the usage information of the tool/class.
    *
    */
   protected void printHelp(Properties properties, String[] parms)
   {
      System.out.println( i18nManager.getString(mResource, "MSG_Usage") );//Usage
      System.out.println("java "+getClass().getName()+" [options]");
      System.out.println( i18nManager.getString(mResource, "MSG_Options") );//Options
      printSettings(properties, true, parms);
   }

   /**+
    * Prints the parameter settings of the tool/class.
    *
    */
   protected void printSettings(Properties properties, boolean default_values,String[] parms)
   {
      int i;

      for (i=0;i<parms.length;i=i+2)
      {
         String sparm = parms[i];
         // Print command with parameter and a right justified equal sign.
         System.out.print("-" + sparm );
         // Pads each name to the longest name plus one. For example, with "password" (8) as the
         // longest name, "-url" is followed by 6 spaces.
         for (int j=sparm.length();j<mLongestParameter+1;j++) System.out.print(' ');
         if ( default_values )
            System.out.println( "<value>  (default: "+ parms[i+1] + ")" ); //default
         else
            System.out.println(properties.getProperty(sparm));
      }
   }

   /**+
    * Loads commands into a PointBase database.
    *
    * @throws Exception If an error occurs.
    */
   protected void loadFile(Connection conn, String filename) throws Exception
   {
      toolsCommander commander = new toolsCommander( conn, false);
      commander.initialize(new toolsReaderWrapper(new FileReader(filename), true), false, true, conn.getAutoCommit(), false);

      commander.a(true);

      commander.b("ECHO", m_log);
      commander.b("OUTPUT", m_log);

      commander.go();
   }

   /**+
    * Unloads all table in the database into a sql file.
    *
    * @throws SQLException If an error occurs.
    */
   protected static void unloaddb(Connection conn, String filename, OutputStream out, boolean preserve, boolean unloadData) throws SQLException
   {
      toolsSQLUnloader unloader = new toolsSQLUnloader(true);
      unloader.setPreserve(preserve);

      unloader.setUnloadData(unloadData);
      unloader.unloadDatabase(conn, filename == null ? null : new File(filename), out);
   }

   /**+
    * Unloads the table data into a sql file or output stream.
    *
    * @throws SQLException If an error occurs.
    */
   protected static void unloadtable(Connection conn, String filename, String tableName, boolean unloadData) throws SQLException
   {
      toolsSQLUnloader unloader = new toolsSQLUnloader(true);
      unloader.setUnloadData(unloadData);

      unloader.unloadTable(conn, new File(filename), tableName);
   }

   /**+
   * Gets a connection to the database specified by this
   * object.
   */
   protected Connection getConnection() 
     throws Exception
   {
     // Loads the driver class before DriverManager looks up a driver for the URL.
     Class.forName(m_driver);
     return DriverManager.getConnection(m_url, m_user, m_password);
   }
}
