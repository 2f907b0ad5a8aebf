/*
 * Opens a SQL Server connection through the jTDS JDBC driver on port 1433, runs one query and
 * returns its result set. The connection stays in the static DBConnection so closeConnection can
 * end it after the caller has read the rows.
 */
package com.torlezo.android.gamesonline.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class DataabaseManger {
	
	public static Connection DBConnection;
	
	public static ResultSet ResultSetFromDBQuery(String IP, String DB, String USER, String PASS, String Query) {
		ResultSet DBResultSet = null;
		try {
			String ConnURL, driver = "net.sourceforge.jtds.jdbc.Driver";
			Class.forName(driver).newInstance();
		
			ConnURL = "jdbc:jtds:sqlserver://" + IP + ":1433/" + DB;

			DBConnection = DriverManager.getConnection(ConnURL, USER, PASS);

			Statement stmt = DBConnection.createStatement();
			DBResultSet = stmt.executeQuery(Query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, from loading the driver to running the query, is printed and leaves this
		// null, so callers must check for null.
		return DBResultSet;
		
	}

	/**
	 * Closes DBConnection, and with it its statement and result set. A failure is printed, not
	 * thrown.
	 */
	public static void closeConnection() {
		try {
			DBConnection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
