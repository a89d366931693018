package com.taldevex.tools;

import com.taldevex.i18n.i18nManager;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * toolsUnload: 
 * This is a standalone tool and method that can be used for unloading
 * commands from a PointBase database.
 * 
 */
public final class toolsUnload extends toolsLoadBase implements  toolsConstants
{
	
	/**
	 * The "table" default "null" selects the whole database.
	 */
	private static String[] DEFAULT_PARAMS = {"driver", "com.taldevex.jdbc.jdbcUniversalDriver",
                                              "url", "jdbc:pointbase:embedded:sample",
                                              "file", "database.sql",
											  "user","PBPUBLIC",
                                              "password", "PBPUBLIC",
								              "table", "null",
											  "preserve", "false",
									          "unloaddata", "true"};
											  
											  
	/**+
     * Dump current db schema to a sql file.
     *
     * @throws SQLException If an error occurs.
     */
	public static void unloadDatabase(Connection conn, String filename) throws SQLException
	{
		// Defaults: preserve is false and data is included.
		unloaddb(conn, filename, null, false, true);
	}
	
	/**+
     * Dump current db schema to a OutputStream.
     * Also unload data, be carefully when use this.
     *
     * @throws SQLException If an error occurs.
     */	
	public static void unloadDatabase(Connection conn, OutputStream out) throws SQLException
	{
		// The file name is "out.tmp" in the java.io.tmpdir folder, for example "/tmp/out.tmp". Preserve is true.
		String outfile = new File(System.getProperty("java.io.tmpdir"), "out.tmp").getPath();
		unloaddb(conn, outfile, out, true, true);
	}
	
	/**+
     * Dump current db schema to a file.
     *
     * @throws SQLException If an error occurs.
     */
	public static void unloadDatabase(Connection conn, String filename, boolean preserve) throws SQLException
	{
		unloaddb(conn, filename, null, preserve, true);					 
	}
	
	/**+
     * Dump current db schema to a OutputStream.
     * Also unload data, be carefully when use this.
     *
     * @throws SQLException If an error occurs.
     */
	public static void unloadDatabase(Connection conn, OutputStream out, boolean preserve) throws SQLException
	{
		unloaddb(conn, null, out, preserve, true);
	}
	
	/**+
     * Dump current db schema to a file.
     *
     * @throws SQLException If an error occurs.
     */
	public static void unloadDatabase(Connection conn, String filename, boolean preserve, boolean unloadData) throws SQLException
	{
		unloaddb(conn, filename, null, preserve, unloadData);					 
	}
	
	/**+
     * Dump current db schema to a OutputStream.
     *
     * @throws SQLException If an error occurs.
     */
	public static void unloadDatabase(Connection conn, OutputStream out, boolean preserve, boolean unloadData) throws SQLException
	{
		unloaddb(conn, null, out, preserve, unloadData);
	}
	
	/**+
     * Dump table data from a specified table to a sql file.
	 *
     *
     * @throws SQLException If an error occurs.
     */
	public static void unloadTable(Connection conn, String filename, String tableName) throws SQLException
	{
		// Table data is included by default.
		unloadtable(conn, filename, tableName, true);
	}
	
	/**+
     * Dump table data from a specified table to a sql file.
	 * 
     * @throws SQLException If an error occurs.
     */
	public static void unloadTable(Connection conn, String filename, String tableName, boolean unloadData) throws SQLException
	{
		unloadtable(conn, filename, tableName, unloadData);
	}
	
	/**+
     * Executes the toolsUnload from the command-line.
     */
	public static void main(String[] args)
	{
		// If execute throws, the exception is printed, followed by the help text produced by
		// running again with "-?".
		toolsLoadBase cmd = new toolsUnload();
		try
		{
			cmd.execute(args, "UNLOAD", DEFAULT_PARAMS);
		}
		catch (Exception e)
		{
			System.out.println("\n"+STAR+"\n"+e.getClass().getName()+"\n"+e.getMessage()+"\n"+
					i18nManager.getString(mResource, "MSG_Exception_CheckUnload")+"\n"+STAR);
			e.printStackTrace();
			try
			{
				cmd.execute(new String[] {"-?"}, "UNLOAD", DEFAULT_PARAMS);
			}
			catch (Exception e2)
			{
			}
		}
	}
}
