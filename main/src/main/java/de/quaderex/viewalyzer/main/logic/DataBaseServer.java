/*
 * Holds the application's SQL work as static methods, against two kinds of target. The first is
 * its own "viewalyzer" schema, reached through DataBaseConnector.getConnection(), which stores
 * connections, databases, owners, schemas, views, an error log and user messages. The second is
 * each managed PostgreSQL database, reached through the connection a ConnectionInfo names.
 * getDatabaseInfos and actBtnSynchronize read the PostgreSQL catalogs to build the DataBaseInfo,
 * SchemaInfo and ViewInfo tree and to copy view definitions into t_view. getViewDdl,
 * getViewDdlWithDrop and getDdlFromDependentViews turn a view and its dependents into a
 * DROP/CREATE script with owner and grant statements, and createRemoveTempView tries that script
 * on the active connections. isDataBaseStructureOk checks, and if needed creates, the viewalyzer
 * objects the other methods rely on.
 */
package de.quaderex.viewalyzer.main.logic;

import java.util.Hashtable;

import de.quaderex.viewalyzer.main.gui.MainDataBaseTree;
import de.quaderex.viewalyzer.main.gui.MainFrame;
import de.quaderex.viewalyzer.main.gui.MainFrameManager;
import de.quaderex.viewalyzer.main.gui.MessageDialog;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.OwnerInfo;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.UserErrorMessage;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class DataBaseServer {
	
	private static final Logger log = Logger.getLogger(DataBaseServer.class);
	
	private static int viewIdDDLForRecompile = -1;
	private static Hashtable viewRecompiledTable = new Hashtable();
	private static String   ddlWithDependent     = "";
	
	
	/**
	 * Sends both DELETE statements in one prepared string, so the connection row and its links to
	 * databases in t_condat are removed by a single execute; the same id is bound to both
	 * placeholders.
	 */
	public static void deleteConnection(
			ConnectionInfo conn) throws SQLException {
		
		String sql = "DELETE FROM viewalyzer.t_connection " +
				 	 "WHERE connection_id = ? ; " +
				 	 "DELETE FROM viewalyzer.t_condat " +
				 	 "WHERE condat_connection_id = ? ;";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ps.setInt(1, conn.getId());
		ps.setInt(2, conn.getId());
		ps.execute();
	}
	
	public static void deleteView(
			ViewInfo view) throws SQLException {
		
		String sql = "DELETE FROM viewalyzer.t_view " +
				 	 "WHERE view_id = ? ;";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ps.setInt(1, view.getId());
		ps.execute();
	}
	
	/**
	 * Returns every stored connection ordered by alias, with passwords decoded, followed by the
	 * application's own viewalyzer connection as the last element.
	 */
	public static ArrayList<ConnectionInfo> getConnections() throws SQLException {
		
		ArrayList<ConnectionInfo> cois = new ArrayList<ConnectionInfo>();
		
		String sql = "SELECT * FROM viewalyzer.t_connection " +
		             "ORDER BY connection_alias";
		
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		
		ResultSet rs = ps.executeQuery();
		
		while(rs.next()) {
			ConnectionInfo conn = new ConnectionInfo();
			conn.setId(rs.getInt("connection_id"));
			conn.setIp(rs.getString("connection_ip"));
			conn.setPort(rs.getInt("connection_port"));
			conn.setUser(rs.getString("connection_user"));
			conn.setPassword(rs.getString("connection_password"));
			conn.setAlias(rs.getString("connection_alias"));
			conn.setDbName(rs.getString("connection_database_name"));
			
			// The decode key is the first 10 characters of the MD5 hash of ip, port and database
			// name joined without separators; for ip "host", port 5432 and database "sales" the
			// hashed text is "host5432sales". If decoding fails, the error is logged and the
			// stored password value stays in the object.
			try {
				String key;
				key = Encryptor.getMd5Hash(	conn.getIp() + 
											conn.getPort() + 
											conn.getDbName());
				key = key.substring(0,10);
				String password = Encryptor.decode(conn.getPassword(), key);
				conn.setPassword(password);
			} catch (Exception e) {
				log.error(e.toString(), e);
			}
			
			
			cois.add(conn);
		}
		ps.close();
		
		cois.add(DataBaseConnector.getViewalyzerConnectionInfo());
		
		return cois;
	}
	
	/**
	 * Inserts a new connection row with the password exactly as held by the ConnectionInfo;
	 * connection_id is not bound here, so the database assigns it.
	 */
	public static void actBtnSaveConnection(
			ConnectionInfo ci) throws SQLException {
		
		String sql = "INSERT INTO viewalyzer.t_connection " +
				 "(connection_ip, " +
				 "connection_port, " +
				 "connection_user, " +
				 "connection_password, " +
				 "connection_alias, " +
				 "connection_database_name) " +
				 "VALUES " +
				 "(?, ?, ?, ?, ?, ?) ";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		int paraIndex = 1;
		ps.setString(paraIndex++, ci.getIp());
		ps.setInt(paraIndex++, ci.getPort());
		ps.setString(paraIndex++, ci.getUser());
		ps.setString(paraIndex++, ci.getPassword());
		ps.setString(paraIndex++, ci.getAlias());
		ps.setString(paraIndex++, ci.getDbName());
		ps.execute();
		
	}
	
	/**
	 * Overwrites all editable columns of the row whose connection_id equals ci.getId(); the id is
	 * bound last because its placeholder is the last one in the statement.
	 */
	public static void actBtnEditConnection(ConnectionInfo ci) throws SQLException {
		
		String sql = "UPDATE viewalyzer.t_connection " +
				 "SET " +
				 "       connection_ip=? " +
				 "      ,connection_port=? " +
				 "      ,connection_user=? " +
				 "      ,connection_password=? " +
				 "      ,connection_alias=? " +
				 "      ,connection_database_name=?" +
				 " WHERE connection_id=? ;";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		int paraIndex = 1;
		ps.setString(paraIndex++, ci.getIp());
		ps.setInt(paraIndex++, ci.getPort());
		ps.setString(paraIndex++, ci.getUser());
		ps.setString(paraIndex++, ci.getPassword());
		ps.setString(paraIndex++, ci.getAlias());
		ps.setString(paraIndex++, ci.getDbName());
		ps.setInt(paraIndex++, ci.getId());
		ps.execute();
	}
	
	
	/**
	 * The caller supplies database_id, so the id must already be taken from a sequence or
	 * otherwise be unique.
	 */
	public static void actBtnCreateDb(DataBaseInfo dbi) throws SQLException {
		String sql = "INSERT INTO viewalyzer.t_database " +
				 "(database_id, " +
				 "database_name) " +
				 "VALUES " +
				 "(?, ?) ";

		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		int paraIndex = 1;
		ps.setInt(paraIndex++, dbi.getId());
		ps.setString(paraIndex++, dbi.getName());
		ps.execute();

	}

	/**
	 * Links a connection to a database. When the connection equals the database's standard
	 * connection, it is stored as both default and active (1, 1); any other connection is stored
	 * as neither (0, 0).
	 */
	public static void actBtnCreateDbConnection(
			DataBaseInfo dbi, 
			ConnectionInfo ci) throws SQLException {
		String sql = "INSERT INTO viewalyzer.t_condat " +
				 "(" +
				 "condat_connection_id, " +
				 "condat_database_id, " +
				 "condat_default_connection, " + 
				 "condat_active_connection) " + 
				 "VALUES " +
				 "(?, ?, ?, ?) ";

		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		int paraIndex = 1;
		ps.setInt(paraIndex++, ci.getId());
		ps.setInt(paraIndex++, dbi.getId());

		if(	dbi.getStandardConnection() != null && 
				dbi.getStandardConnection().equals(ci)) {
			byte defaultFlag = 1;
			ps.setByte(paraIndex++, defaultFlag);
			ps.setByte(paraIndex++, defaultFlag);
		} else {
			byte defaultFlag = 0;
			ps.setByte(paraIndex++, defaultFlag);
			ps.setByte(paraIndex++, defaultFlag);
		}
		ps.execute();

	}

	/**
	 * Inserts the owner with its given id. If the insert fails with error code 0, the id of an
	 * existing row with the same name is looked up, and the last matching row wins. The resulting
	 * id is written back into the owner and returned; failures with other codes leave the passed
	 * id unchanged.
	 */
	public static int createDbOwner(OwnerInfo owner) throws SQLException {

		int retVal = owner.getId();


		try{
			String sql = "INSERT INTO viewalyzer.t_owner " +
			"(owner_id, owner_name) " +
			"VALUES " +
			"(?, ?)";

			PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
			int paraIndex = 1;
			ps.setInt(paraIndex++, owner.getId());
			ps.setString(paraIndex++, owner.getName());
			ps.execute();
			retVal = owner.getId();
		} catch(SQLException e) {
			if(e.getErrorCode() == 0) {
				String sql = "SELECT owner_id " +
							 "FROM viewalyzer.t_owner " +
							 "WHERE owner_name=?";
				PreparedStatement ps = DataBaseConnector.getConnection()
					.prepareStatement(sql);
				ps.setString(1, owner.getName());
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					retVal = rs.getInt("owner_id");
				}
			}
		}
		owner.setId(retVal);

		return retVal;
	}

	/**
	 * Inserts the schema with the caller's id. On error code 0 it returns the id of the schema
	 * already stored under that name for this database, or the passed id if no such row exists.
	 * Any other SQL error is rethrown.
	 */
	public static int actBtnCreateSchema(
			DataBaseInfo dbi, 
			String schemaName, 
			int id) throws SQLException {
		int retVal = id;

		try{
			String sql = "INSERT INTO viewalyzer.t_schema " +
			"(schema_id, " +
			"schema_name, " +
			"schema_database_id) " +
			"VALUES " +
			"(?, ?, ?)";

			PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
			int paraIndex = 1;
			ps.setInt(paraIndex++, retVal);
			ps.setString(paraIndex++, schemaName);
			ps.setInt(paraIndex++, dbi.getId());
			ps.execute();
		} catch(SQLException e) {
			if(e.getErrorCode() == 0) {
				String sql = "SELECT schema_id " +
							 "FROM viewalyzer.t_schema " +
							 " WHERE schema_name=?  " +
							 " AND schema_database_id=?";
				PreparedStatement ps = DataBaseConnector.getConnection()
					.prepareStatement(sql);
				ps.setString(1, schemaName);
				ps.setInt(2, dbi.getId());
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
					retVal = rs.getInt("schema_id");
				}
			} else {
				throw e;
			}
		}

		return retVal;
	}

	/**
	 * Takes a fresh id from s_view_id before inserting, so a failed insert still consumes a
	 * sequence value. The return value is the new id, or the passed view's id after an update.
	 */
	public static int actBtnCreateView(ViewInfo vi, boolean isSynchronization) throws SQLException {
		int retVal = getNextVal("s_view_id");
		try{
			String sql = "INSERT INTO viewalyzer.t_view " +
			"(view_id, " +
			"view_name, " +
			"view_schema_id, " +
			"view_owner_id, " +
			"view_ddl) " +
			"VALUES " +
			"(?, ?, ?, ?, ?)";
			PreparedStatement ps = DataBaseConnector.getConnection().prepareStatement(sql);
			int paraIndex = 1;
			ps.setInt(paraIndex++, retVal);
			ps.setString(paraIndex++, vi.getName());
			ps.setInt(paraIndex++, vi.getSchemaInfo().getId());
			ps.setInt(paraIndex++, vi.getOwnerInfo().getId());
			ps.setString(paraIndex++, vi.getDdl());
			ps.execute();
			MainFrameManager.getInstance().setStyledConsoleText(
					"view '" + vi.getName() + "' successfully saved", 
					true, 
					"green");
		} catch(SQLException e) {
			// During synchronization any insert failure, such as a view that is already stored, is
			// ignored and the unused sequence value is returned. This lets a repeated sync skip
			// views it already knows.
			if(isSynchronization && e.getErrorCode() == 0) {
				//should not raise error
				return retVal;
			} else {
				if(isSynchronization) {
					//should not raise error
					return retVal;
				} else {
					// Outside synchronization, only a violation of the constraint named view_uk1
					// is turned into an update of owner and DDL for vi.getId(); every other error
					// is rethrown. The update relies on vi already carrying its stored id.
					if(e.getMessage().indexOf("view_uk1") < 0) {
						throw e;
					} else {
						String sql = "UPDATE viewalyzer.t_view    " +
						             "SET view_owner_id=? " +
						             "      ,view_ddl=?  " +
						             "WHERE view_id=? ;";
						PreparedStatement ps = DataBaseConnector.getConnection()
						.prepareStatement(sql);
						int paraIndex = 1;
						ps.setInt(paraIndex++, vi.getOwnerInfo().getId());
						ps.setString(paraIndex++, vi.getDdl());
						ps.setInt(paraIndex++, vi.getId());
						ps.execute();
						MainFrameManager.getInstance().setStyledConsoleText(
								"Update for view '" + vi.getName() + "' successfully done", 
								true, 
								"green");
						retVal = vi.getId();
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Removes all connection links of the database. The id is concatenated into the SQL text
	 * instead of being bound as a parameter.
	 */
	public static void actBtnEditDbConDatDel(DataBaseInfo dbi) throws SQLException {
		String sql = "DELETE FROM viewalyzer.t_condat " +
				 	 "WHERE condat_database_id=" + dbi.getId();
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ps.execute();

	}

	/**
	 * For each owner, deletes and then re-inserts the database/owner link, so a pair ends up with
	 * exactly one row no matter how often this runs. Links of owners that are not in the list are
	 * left untouched.
	 */
	public static void actBtnEditDbOwners(DataBaseInfo dbi) throws SQLException {

		OwnerInfo[] ois = dbi.getOwners().toArray(new OwnerInfo[dbi.getOwners().size()]);

		for(OwnerInfo owner : ois) {
			String sql2 = "DELETE FROM viewalyzer.t_datown " +
			 	 "WHERE datown_database_id=" + dbi.getId() + " " +
			 	 "AND datown_owner_id=" + owner.getId();
			PreparedStatement ps2 = DataBaseConnector.getConnection()
				.prepareStatement(sql2);
			ps2.execute();


			String sql = "INSERT INTO viewalyzer.t_datown " +
			"(datown_database_id, " +
			"datown_owner_id) " +
			"VALUES " +
			"(?, ?)";
			PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
			int paraIndex = 1;
			ps.setInt(paraIndex++, dbi.getId());
			ps.setInt(paraIndex++, owner.getId());
			ps.execute();
		}
	}

	/**
	 * Returns the view_id of the last row matching the schema id and view name, or -1 when nothing
	 * matches.
	 */
	public static int actBtnSearchView(
			SchemaInfo si, 
			String viewName) throws SQLException {
	
		
		String sql = "SELECT view_id " +
					 ",view_name " +
					 "FROM viewalyzer.t_view " +
					 ",viewalyzer.t_schema " +
					 ",viewalyzer.t_database " +
					 "WHERE view_schema_id = schema_id " +
					 "  AND view_schema_id = " + si.getId() + 
					 "  AND view_name = ?";
		
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ps.setString(1, viewName);
		ResultSet rs = ps.executeQuery();
		int id = -1;
		while(rs.next()) {
			id = rs.getInt("view_id");
		}
		return id;
	}
	/**
	 * Requires the database's standard connection to also be one of its active connections;
	 * otherwise it throws an SQLException whose message is meant for the user. It then reads all
	 * views outside the system schemas from the default database and stores schema, owner and view
	 * for each row.
	 */
	public static void actBtnSynchronize(DataBaseInfo dbi) throws SQLException {
		
		if(dbi.getStandardConnection() != null) {
		
			boolean isDefaultActive = false;
			
			for(ConnectionInfo activeConnection : dbi.getConnectsTo()) {
				if(dbi.getStandardConnection().getId() == activeConnection.getId()) {
					isDefaultActive = true;
					break;
				}
			}
			
			if(isDefaultActive) {
		
			
				ConnectionInfo conn = dbi.getStandardConnection();
				
				String sql = "SELECT a.nspname AS schema" +
							 ", b.relname AS view" +
							 ", c.usename AS owner" +
							 ", d.definition " +
							 "  FROM pg_namespace a " +
							 "      ,pg_class b " +
							 "      ,pg_user c " +
							 "      ,pg_views d " +
							 " WHERE b.relnamespace = a.oid " +
							 " AND b.relkind = 'v' " +
							 " AND a.nspname NOT IN ('information_schema', 'pg_catalog') " +
							 " AND a.nspname NOT LIKE 'pg_temp%' " +
							 " AND a.nspname NOT LIKE 'pg_toast%' " +
							 " AND b.relowner = c.usesysid " +
							 " AND a.nspname = d.schemaname " +
							 " AND b.relname NOT IN ('pg_logdir_ls') " +
							 " AND b.relname = d.viewname " +
							 " ORDER BY 1,2 ;";
				Connection c = DataBaseConnector.getConnection(conn);
				PreparedStatement ps = c.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				while(rs.next()) {
				
					String ownerName = rs.getString("owner");
					String schemaName = rs.getString("schema");
					String viewName = rs.getString("view");
					String viewDdl = rs.getString("definition");
					
					SchemaInfo schema = new SchemaInfo();
					schema.setName(schemaName);
					
					// MainFrameManager supplies the viewalyzer schema id for this name, so a
					// schema met for the first time is presumably registered before its views are
					// inserted.
					int schemaId = MainFrameManager.getInstance().getCreatedSchemaId(dbi, schemaName);
					schema.setId(schemaId);
					
					if(viewName != null && ownerName != null) {
					
						OwnerInfo owner = null;
						
						owner = MainFrameManager.getInstance().getCreatedOwner(ownerName);
						// The owner link set is written again for every catalog row. Because
						// actBtnEditDbOwners deletes before inserting, the repeats do not create
						// duplicates.
						MainFrameManager.getInstance().addNewOwnerTo(dbi, owner);
						actBtnEditDbOwners(dbi);
						
						ViewInfo view = new ViewInfo();
						
						view.setName(viewName);
						view.setDDL(viewDdl);
						view.setSchemaInfo(schema);
						view.setOwnerInfo(owner);
						
						// Passing true makes an already stored view a silent no-op instead of an
						// error or an update.
						actBtnCreateView(view, true);
					}
					
				}
				
				// Rebuilds the tree from the stored data and then reselects this database, so the
				// newly synchronized views become visible.
				MainDataBaseTree.getInstance().initTreeDatabase();
				MainDataBaseTree.getInstance().setSelectedTreeDataBaseInfo(dbi);
				
			} else {
				throw new SQLException("Please set active Connection");
			}
			
		} else {
			throw new SQLException("Please set default Connection");
		}
		
	}
	
	/**
	 * Creates and drops a throwaway copy of the view on each active connection to check that its
	 * DDL compiles there. For a view "Sales" the copy is named "tempsalestemp". The name is
	 * swapped only while getViewDdl runs and is restored right after, so the view object keeps its
	 * real name.
	 */
	public static void createRemoveTempView(DataBaseInfo dbi, ViewInfo view) throws SQLException {
		
		//call create and drop view
		
		String viewName = view.getName();
		String tempViewName = "temp" + view.getName().toLowerCase() + "temp";
		view.setName(tempViewName);
		String sql = DataBaseServer.getViewDdl(view);
		view.setName(viewName);

		for(ConnectionInfo ci : dbi.getConnectsTo().toArray(new ConnectionInfo[dbi.getConnectsTo().size()])) {
			try {
				Connection c = DataBaseConnector.getConnection(ci);
				PreparedStatement ps = c.prepareStatement(sql);
				ps.execute();
				
				String rem = "DROP VIEW \"" + view.getSchemaInfo().getName() + "\".\"" + tempViewName + "\";"; 
				PreparedStatement ps2 = c.prepareStatement(rem);
				ps2.execute();
			} catch(SQLException e) {
				DataBaseServer.insertOrUpdateErrorLog(ci.getAlias(), view.getSchemaInfo().getName(), viewName, view.getDdl(), e.getMessage());
				throw e;
			} finally {
				// Connections with id 0 and the database's default connection stay open; any other
				// connection is closed after each attempt, whether or not it succeeded.
				if(ci.getId() != 0 && ci.getId() != dbi.getStandardConnection().getId()) {
					DataBaseConnector.closeConnection(ci);
				}
			}
	
		}
		
		
		
	}
	
	/**
	 * The view name is lower-cased, matching how insertOrUpdateErrorLog stores it, so rows written
	 * there are found here.
	 */
	public static void deleteErrorLogRows(
			String connection, 
			String schemaName, 
			String viewName) throws SQLException {
		
		String sql = "DELETE FROM viewalyzer.t_error_log " +
				 	 "      WHERE error_log_connection_alias = ? " +
				 	 "        AND error_log_schema_name = ? " +
				 	 "        AND error_log_view_name = ? ;";
		
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ps.setString(1, connection);
		ps.setString(2, schemaName);
		ps.setString(3, viewName.toLowerCase());
		
		ps.execute();
	}

	/**
	 * Runs the SQL typed into the main frame on each active connection in turn. The first failure
	 * throws and skips the remaining connections, while the ones already run keep their effects.
	 * Connection closing follows the same rule as createRemoveTempView.
	 */
	public static void executeSQL(DataBaseInfo dbi) throws SQLException {
		
		String sql = MainFrame.getTextPaneExecuteSQL().getText();
		
		for(ConnectionInfo ci : dbi.getConnectsTo().toArray(new ConnectionInfo[dbi.getConnectsTo().size()])) {
			
			
			Connection c = DataBaseConnector.getConnection(ci);
			PreparedStatement ps = c.prepareStatement(sql);
			ps.execute();
			
			if(ci.getId() != 0 && ci.getId() != dbi.getStandardConnection().getId()) {
				DataBaseConnector.closeConnection(ci);
			}
			
			MainFrameManager.getInstance().setStyledConsoleText("Statement on connection \"" + ci.getAlias() + "\" successfully executed", true, "green");
		}
		
	}
	
	/**
	 * Inserts an error row stamped with the current time. If the unique constraint error_log_uk1
	 * rejects it, only the timestamp of the row with the same alias, schema, lower-cased view name
	 * and message is refreshed. Any other error is logged and rethrown.
	 */
	public static void insertOrUpdateErrorLog(
			String connection, 
			String schemaName, 
			String viewName, 
			String viewDDL, 
			String message) throws SQLException {
		
		String sql = "INSERT INTO viewalyzer.t_error_log " +
				 	 "           (error_log_connection_alias " +
				 	 "           ,error_log_schema_name " +
				 	 "           ,error_log_view_name " +
				 	 "           ,error_log_view_ddl " +
				 	 "           ,error_log_message " +
				 	 "           ,error_log_timestamp) " +
				 	 "   VALUES (?,?,?,?,?, (SELECT CURRENT_TIMESTAMP)); ";
			
		try {
			PreparedStatement ps = DataBaseConnector.getConnection()
				.prepareStatement(sql);
			ps.setString(1, connection);
			ps.setString(2, schemaName);
			ps.setString(3, viewName.toLowerCase());
			ps.setString(4, viewDDL);
			ps.setString(5, message);
			ps.execute();
		} catch(SQLException e) {
			if(e.getMessage().indexOf("error_log_uk1") < 0) {
				log.error(e.toString(), e);
				throw e;
			} else {
				//update error_log_timestamp
				String sql2 = "UPDATE viewalyzer.t_error_log " +
			 	 "    SET error_log_timestamp = (SELECT CURRENT_TIMESTAMP) " +
			 	 "  WHERE error_log_connection_alias = ? " +
			 	 "    AND error_log_schema_name = ? " +
			 	 "    AND error_log_view_name = ? " +
			 	 "    AND error_log_message = ? ;";
				PreparedStatement ps = DataBaseConnector.getConnection()
					.prepareStatement(sql2);
				ps.setString(1, connection);
				ps.setString(2, schemaName);
				ps.setString(3, viewName.toLowerCase());
				ps.setString(4, message);
				ps.execute();
			}
		}
		
	}

	/**
	 * The EXCEPT leaves the names from the fixed list (tables, views, constraints and sequences)
	 * that have no pg_class entry in the viewalyzer namespace. Their count is handed to
	 * checkStructure.
	 */
	public static boolean isDataBaseStructureOk() throws SQLException, Exception {
		boolean retVal = false;
		
		String sql = "SELECT * " +
					"FROM ( " +
							"SELECT 't_condat' as relname " +
							"UNION ALL " +
							"SELECT 't_connection' " +
							"UNION ALL " +
							"SELECT 't_database' " +
							"UNION ALL " +
							"SELECT 't_datown' " +
							"UNION ALL " +
							"SELECT 't_error_log' " +
							"UNION ALL " +
							"SELECT 't_message' " +
							"UNION ALL " +
							"SELECT 't_msgtype' " +
							"UNION ALL " +
							"SELECT 't_owner' " +
							"UNION ALL " +
							"SELECT 't_schema' " +
							"UNION ALL " +
							"SELECT 't_view' " +
							"UNION ALL " +
							"SELECT 'v_database_owners' " +
							"UNION ALL " +
							"SELECT 'v_viewalyzer' " +
							"UNION ALL " +
							"SELECT 'condat_uk1' " +
							"UNION ALL " +
							"SELECT 'connection_pk' " +
							"UNION ALL " +
							"SELECT 'connection_uk1' " +
							"UNION ALL " +
							"SELECT 'connection_uk2' " +
							"UNION ALL " +
							"SELECT 'database_pk' " +
							"UNION ALL " +
							"SELECT 'datown_uk1' " +
							"UNION ALL " +
							"SELECT 'message_uk1' " +
							"UNION ALL " +
							"SELECT 'msgtype_pk' " +
							"UNION ALL " +
							"SELECT 'owner_pk' " +
							"UNION ALL " +
							"SELECT 'owner_uk1' " +
							"UNION ALL " +
							"SELECT 'schema_pk' " +
							"UNION ALL " +
							"SELECT 'schema_uk1' " +
							"UNION ALL " +
							"SELECT 'view_pk' " +
							"UNION ALL " +
							"SELECT 's_connection_id' " +
							"UNION ALL " +
							"SELECT 's_database_id' " +
							"UNION ALL " +
							"SELECT 's_message_id' " +
							"UNION ALL " +
							"SELECT 's_owner_id' " +
							"UNION ALL " +
							"SELECT 's_schema_id' " +
							"UNION ALL " +
							"SELECT 's_view_id' " +
							") AS a " +
							"EXCEPT " +
							"SELECT relname " +
							  "FROM pg_class b " +
							  "   ,pg_namespace c " +
							  "WHERE b.relnamespace = c.oid " +
							"  AND c.nspname = 'viewalyzer';";
		
		int fail = 0;
		PreparedStatement ps = DataBaseConnector.getConnection().prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			log.error("missing table: " + rs.getString("relname"));
			fail ++;
		}
		retVal = checkStructure(fail);
		return retVal;
	}
	
	/**
	 * Reads pg_user through the viewalyzer connection for the user stored in conn, and returns the
	 * usesuper flag of the last matching row, or false if none matches.
	 */
	public static boolean isUserSuperuser(ConnectionInfo conn) throws SQLException {
		boolean retVal = false;
		String sql = "SELECT usesuper " +
					 "FROM   pg_user " +
					 "WHERE  usename=?";
		
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ps.setString(1, conn.getUser());
		ResultSet rs = ps.executeQuery();
		DataBaseConnector.closeConnection(DataBaseConnector.getViewalyzerConnectionInfo());
		
		while(rs.next()) {
			retVal = rs.getBoolean("usesuper");
		}
		return retVal;
	}

	/**
	 * Builds the database tree from v_viewalyzer, one row per database/schema/view combination. A
	 * new DataBaseInfo starts whenever the database id differs from the last one added, so rows of
	 * one database, and of one schema within it, must arrive next to each other. Schemas and views
	 * are filled in only for databases that are in the tree's active set and have a standard
	 * connection.
	 */
	public static ArrayList<DataBaseInfo> getDatabaseInfos() throws SQLException {

		HashSet<Integer> activeDbSet =  MainDataBaseTree.getInstance().getActiveDefaultSet();
		
		ArrayList<DataBaseInfo> dbs = new ArrayList<DataBaseInfo>();

		String sql = "SELECT * FROM viewalyzer.v_viewalyzer;";
		boolean hasSchema = true;
		boolean hasView = true;
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		SchemaInfo schema = null;
		while(rs.next()) {

			// An id of 0 means the row carries no schema or view; a NULL read through getInt also
			// arrives as 0.
			hasSchema = hasViewOrSchema(rs.getInt("viewalyzer_schema_id"));
			hasView = hasViewOrSchema(rs.getInt("viewalyzer_view_id"));
				
			// Placeholder object for the first rows; it is replaced once an active database starts
			// its first schema.
			if(schema == null) {
				schema = new SchemaInfo();
			}

			if(	dbs.size() == 0 || 
				rs.getInt("viewalyzer_database_id") != dbs.get(dbs.size() - 1).getId()) {

				DataBaseInfo db = new DataBaseInfo();
				
				
				db.setId(rs.getInt("viewalyzer_database_id"));
				db.setName(rs.getString("viewalyzer_database_name"));

				setConnectionsToDataBase(db);
				setDatabaseOwner(db);
				

				// For example, a database with id 3 is marked active only if the tree reports 3 as
				// active and the database has a default connection. Without a default there would
				// be no connection for the grant and count queries below.
				if(	activeDbSet.size()>0 &&
						activeDbSet.contains(db.getId()) &&
						db.getStandardConnection() != null) {
					db.setActiveDefaultConnection(true);
				}
				
				dbs.add(db);

				if(db.isActiveDefaultConnection()) {
					ArrayList<SchemaInfo> schemaInfos = new ArrayList<SchemaInfo>();

					schema = new SchemaInfo();
					schema.setId(rs.getInt("viewalyzer_schema_id"));
					schema.setName(rs.getString("viewalyzer_schema_name"));

					if(hasSchema) {
						schemaInfos.add(schema);

						ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();
						schema.setViews(viewInfos);

						db.setSchemata(schemaInfos);
					}
				}
			} else {
				// A further row of the same database opens a new schema only when its schema id
				// differs from that of the last schema added. The shared schema variable then
				// points at it for the views that follow.
				if(	dbs.get(dbs.size() - 1).isActiveDefaultConnection() && 
					dbs.get(dbs.size() - 1).getSchemata().get(dbs.get(dbs.size() - 1).getSchemata().size() - 1).getId() != 
						rs.getInt("viewalyzer_schema_id")) {

					schema = new SchemaInfo();

					ArrayList<ViewInfo> viewInfos = new ArrayList<ViewInfo>();
					schema.setViews(viewInfos);

					schema.setId(rs.getInt("viewalyzer_schema_id"));
					schema.setName(rs.getString("viewalyzer_schema_name"));

					dbs.get(dbs.size() - 1).getSchemata().add(schema);
				}
			}

			// Each view's grants are read live from the default database, so loading the tree
			// opens or reuses that connection once per view.
			if(	dbs.get(dbs.size() - 1).isActiveDefaultConnection() &&
					hasSchema &&
					hasView) {

				ViewInfo view = new ViewInfo();
				view.setId(rs.getInt("viewalyzer_view_id"));
				view.setName(rs.getString("viewalyzer_view_name"));
				view.setDDL(rs.getString("viewalyzer_view_ddl"));


				OwnerInfo owner = new OwnerInfo();

				owner.setId(rs.getInt("viewalyzer_owner_id"));
				owner.setName(rs.getString("viewalyzer_owner_name"));

				view.setSchemaInfo(schema);
				view.setOwnerInfo(owner);
				

				Connection c = DataBaseConnector.getConnection(dbs.get(dbs.size() - 1).getStandardConnection());
				getDDLForFirstView(view, schema.getName(), c);
				
				view.setGrants(getGrantsFromDefaultDb(view, schema.getName(), c));
				
				dbs.get(dbs.size() - 1).getSchemata().get(dbs.get(dbs.size() - 1).getSchemata().size() - 1).getViews().add(view);

			}
		}

		setViewCount(dbs, activeDbSet);
		
		return dbs;
	}

	/**
	 * The sequence name is concatenated into the SQL text inside the viewalyzer schema; -1 comes
	 * back if nextval returns no row.
	 */
	public static int getNextVal(String sequenz) throws SQLException { 

		String sql = "SELECT nextval('viewalyzer." +  sequenz + "')" ;
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		int id = -1;
		if(rs.next()) {
			id = rs.getInt(1);
		}
		return id;
	}

	/**
	 * Maps message_code to its message joined with its type text; when a code occurs twice, the
	 * later row replaces the earlier one.
	 */
	public static HashMap<String, UserErrorMessage> getUserErrorMessageList() throws SQLException {
		HashMap<String, UserErrorMessage> retVal = new HashMap<String, UserErrorMessage>();

		String sql = "SELECT * FROM viewalyzer.t_message a " +
								"    ,viewalyzer.t_msgtype b" +
								" WHERE a.message_msgtype_code = b.msgtype_code;";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		while(rs.next()) {

			UserErrorMessage uem = new UserErrorMessage();
			uem.setId(rs.getInt("message_id"));
			uem.setMsgCode(rs.getString("message_code"));
			uem.setMsgText(rs.getString("message_text"));

			uem.setMsgType(rs.getString("msgtype_code"));
			uem.setMsgTypeText(rs.getString("msgtype_text"));

			retVal.put(rs.getString("message_code"), uem);

		}
		return retVal;
	}

	/**
	 * Runs a query on the database's default connection. When a table is given, it fills that
	 * table's model with a leading "No" column numbering rows from 1, followed by one column per
	 * result column. Rows are appended to whatever the model already holds. It returns null when
	 * no table is passed and throws when no default connection is set.
	 */
	public static DefaultTableModel getDataResult(DataBaseInfo dbi, String sql, JTable table) throws SQLException {
	
		if(dbi.getStandardConnection() != null) {
			ConnectionInfo defConnection = dbi.getStandardConnection();
			Connection c = DataBaseConnector.getConnection(defConnection);
			
			PreparedStatement ps = c.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			if(table != null) {
	
				ResultSetMetaData rsmd = rs.getMetaData();
				//plus one for the row number column
				int columnNumber = rsmd.getColumnCount()+1;
				
				String[] columnNames = new String[columnNumber];

				String[] columnTypes = new String[columnNumber];

				// Index 0 is the row-number column, so index i > 0 maps directly onto the 1-based
				// JDBC column i. With 2 result columns, columnNumber is 3 and the names are "No",
				// col1, col2.
				for (int i = 0; i < columnNumber; i++) {
					if(i == 0) {
						columnNames[i] = "No";
					} else {
						columnNames[i] = rsmd.getColumnName(i);
						columnTypes[i] = rsmd.getColumnTypeName(i);
					}
				}

				DefaultTableModel model = (DefaultTableModel)table.getModel();

				model.setColumnIdentifiers(columnNames);
				int j = 1;
				while (rs.next()) {
					Object[] objects = new Object[columnNumber];
					for (int i = 0; i < columnNumber; i++) {
						if(i == 0) {
							objects[i] = new Integer(j);
						} else {
							objects[i] = rs.getObject(i);	
						}
					}
					j++;
					model.addRow(objects);
				}
				return model;
			} else {
				return null;
			}
		} else {
			throw new SQLException("No \"default\" Connection for database selected");
		}
	}

	/**
	 * Concatenates the CREATE statements of all direct dependents first, then, for each dependent
	 * in order, the DDL of its own dependents recursively. A view with dependents A and B, where A
	 * has dependent C, yields A, B, C. A null or empty list gives "".
	 */
	public static String getDdlFromDependentViews(ViewInfo view) {
		String ddl = "";
		if(view.getDependentViews() != null) {
			if(view.getDependentViews().size() > 0) {
				ArrayList<ViewInfo> dependent = view.getDependentViews();
				for(ViewInfo vi : dependent.toArray(new ViewInfo[dependent.size()])) {
					ddl += getViewDdl(vi);
				}
				
				for(ViewInfo vi : dependent.toArray(new ViewInfo[dependent.size()])) {
					ddl += getDdlFromDependentViews(vi);
				}
				
				return ddl;
			} else {
				return ddl;	
			}
		} else {
			return ddl;
		}
	}
	
	/**
	 * Asks pg_depend and pg_rewrite for views whose rewrite rules reference the relation named
	 * like vi in schemaName. The row for vi itself supplies its rollback DDL; every other row
	 * becomes a dependent ViewInfo with its current definition as both DDL and rollback DDL. The
	 * dependents and vi's grants are stored on vi, and the same lookup then runs for each
	 * dependent, building the whole tree.
	 */
	public static ViewInfo getDependentView(
			DataBaseInfo dbi, 
			ConnectionInfo conn, 
			String schemaName, 
			ViewInfo vi) throws SQLException {

		String sql = "SELECT DISTINCT d.oid " +
			 		 "           , d.relname " +
			 		 "           , e.nspname " +
			 		 "           , f.definition AS ddl " +
			 		 "           , e.oid AS schema_id " +
			 		 "           , f.viewowner " + 
					 "            , h.definition AS masterDDL " +
					 "FROM pg_class a " +//$1 $2 --Tabellenname UND --Schemaname der Master Tabelle
					 "   , pg_depend b " + 
					 "   , pg_rewrite c " +
					 "   , pg_class d " +
					 "   , pg_namespace e " +
					 "   , pg_views f " +
					 "   , pg_namespace g " +
					 "   , pg_views h " +
					 "WHERE a.oid = b.refobjid "  +
					 "  AND b.objid = c.oid " +
					 "  AND c.ev_class = d.oid " +
					 "  AND d.relnamespace = e.oid " +
					 "  AND f.viewname = d.relname " +
					 "  AND f.schemaname = e.nspname " +
					 "  AND a.relname = ? " +
					 "  AND a.relnamespace = g.oid " +
					 "  AND h.viewname = a.relname " +
					 "  AND h.schemaname = g.nspname " +
					 "  AND g.nspname = ?";
		
		Connection c = DataBaseConnector.getConnection(conn);
		PreparedStatement ps = c.prepareStatement(sql);
		ps.setString(1, vi.getName());
		ps.setString(2, schemaName);

		ResultSet rs = ps.executeQuery();
		
		ArrayList<ViewInfo> viewList = new ArrayList<ViewInfo>();
		
		while(rs.next()) {

			OwnerInfo owner = new OwnerInfo();
			owner.setName( rs.getString("viewowner") );
			
			SchemaInfo schema = new SchemaInfo();
			schema.setName(rs.getString("nspname"));
			schema.setId(rs.getInt("schema_id"));
			
			if(	rs.getString("relname").equals(vi.getName()) &&
					rs.getString("nspname").equals(schemaName)) {
				vi.setRoleBackDDL(rs.getString("ddl"));
			} else {
			
				ViewInfo view = new ViewInfo();
				
				view.setDDL(vi.getDdl()); //master
						
				view.setSchemaInfo(schema);
				view.setOwnerInfo(owner);
				
				view.setId(rs.getInt("oid"));
				view.setName(rs.getString("relname"));
				view.setDDL(rs.getString("ddl"));
				
				// MainFrameManager may replace or enrich the dependent, so the returned object is
				// the one kept.
				view = MainFrameManager.getInstance().setDependentViewProperties(view);
				
				view.setRoleBackDDL(rs.getString("ddl"));
			
				viewList.add(view);
			}
		}
		
		vi.setDependentViews(viewList);
		
		vi.setGrants(getGrantsFromDefaultDb(vi, schemaName, c));
		
		//recursive for the dependent views of each dependent view
		for(ViewInfo v : vi.getDependentViews().toArray(new ViewInfo[vi.getDependentViews().size()])) {
			v = getDependentView(dbi, conn, v.getSchemaInfo().getName(), v); 
		}
		
		return vi;
	}

	/**
	 * Appends every t_error_log row to the table's model in the six fixed columns; the model is
	 * not cleared first.
	 */
	public static DefaultTableModel getErrorLogResult(JTable table) throws SQLException {
		
		String[] columnNames = new String[] {
											 "Connection Alias"
											,"Schema"
											,"View"
											,"DDL"
											,"Error"
											,"Timestamp"
											};
		
		String sql = "SELECT error_log_connection_alias " +
					 "      ,error_log_schema_name " +
					 "      ,error_log_view_name " +
					 "      ,error_log_view_DDL " +
					 "      ,error_log_message " +
					 "      ,error_log_timestamp " +
					 " FROM viewalyzer.t_error_log";
		
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		DefaultTableModel model = (DefaultTableModel)table.getModel();

		model.setColumnIdentifiers(columnNames);
		while (rs.next()) {
			Object[] objects = new Object[6];
			for (int i = 0; i < 6; i++) {
				objects[i] = rs.getObject((i+1));
			}
			model.addRow(objects);
		}

		return model;
	}

	/**
	 * The DROP ... CASCADE removes the view together with all views built on it. The CREATE
	 * statements of the dependents are therefore appended after the master's, so the master exists
	 * again before they are recreated.
	 */
	public static String getViewDdlForRecompile(ViewInfo view) {
		
		String ddl = getViewDdlWithDrop(view);
		ddl += getDdlFromDependentViews(view);
		
		return ddl;
		
	}
	
	/**
	 * Produces CREATE VIEW "schema"."name" AS followed by the stored definition, then the owner
	 * and grant statements. The view needs a schema and an owner, because both names are read
	 * unguarded.
	 */
	public static String getViewDdl(ViewInfo view) {
		String ddl = "CREATE VIEW \"" + view.getSchemaInfo().getName() + "\".\"" + view.getName() + "\" \n";
		ddl += "AS \n";
		ddl += view.getDdl() + " \n";
		
		ddl += getAlterTableOwnerTo(view);
		
		return ddl;
	}

	public static String getViewDdlWithDrop(ViewInfo view) {
		String ddl = "DROP VIEW \"" + view.getSchemaInfo().getName() + "\".\"" + view.getName() + "\" CASCADE; \n\n";
		
		ddl += getViewDdl(view);
		
		return ddl;
	}

	/**
	 * Sets the active flag of one database/connection link. Errors are logged and shown in red on
	 * the console instead of reaching the caller.
	 */
	public static void updateActiveConnection(
			DataBaseInfo dbi, 
			ConnectionInfo ci,
			byte isActive) throws SQLException {
		
		String sql = "UPDATE viewalyzer.t_condat " +
					"SET condat_active_connection = ? " +
					" WHERE condat_connection_id = ? " +
					" AND condat_database_id = ? ";
		
		try {
			PreparedStatement ps = 
					DataBaseConnector.getConnection()
					.prepareStatement(sql);
		
			ps.setByte(1, isActive);
			ps.setInt(2, ci.getId());
			ps.setInt(3, dbi.getId());
			ps.execute();
		
		} catch(SQLException e) {
			log.error(e.toString(), e);
			MainFrameManager.getInstance().setStyledConsoleText(
			"Error while set active Connection(s): " + e.toString(),
			true,
			"red");
		}
		
	}

	/**
	 * Keeps error log rows attached to a connection after its alias is renamed.
	 */
	public static void updateAliasErrorLog(String oldAlias, String newAlias) throws SQLException {
		String sql2 = "UPDATE viewalyzer.t_error_log " +
	 	 "    SET error_log_connection_alias = ? " +
	 	 "  WHERE error_log_connection_alias = ? ;";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql2);
		
		ps.setString(1, newAlias);
		ps.setString(2, oldAlias);
		
		ps.execute();
	}
	
	/**
	 * 31 is the number of names listed in isDataBaseStructureOk, so it means none of the
	 * viewalyzer objects exist. In that case the user is told and the creation script runs. Any
	 * smaller positive count means a partial structure and returns false; 0 returns true.
	 */
	private static boolean checkStructure(int fail) throws SQLException, Exception {

		boolean retVal = false;

		if(fail == 31) {
			log.info("checkStructure: try creating viewalyzer schema.");
			new MessageDialog(MessageDialog.INFORMATION_MESSAGE
					,"Info"
					,"Viewalyzer will execute an SQL script which "
					+ "will create a new schema \"viewalyzer\" and "
					+ "some tables and views. \n"
					+ "To have a look at the script please see details."
					, MainFrameManager.getInstance().getVScript()
					, (JFrame)MainFrame.getDialog());

			retVal = viewalyzerScript();
		} else if(fail >= 1) {
			log.info("checkStructure: db inconsistent.");
			retVal = false;
		} else {
			log.info("checkStructure: structure ok");
			retVal = true;
		}
		return retVal;
	}

	private static boolean hasViewOrSchema(int id) {
		boolean retVal = false;
		if(id == 0) {
			retVal = false;
		} else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * ALTER TABLE is used on the view to change its owner, followed by the grant block from
	 * getGrantsForView.
	 */
	private static String getAlterTableOwnerTo(ViewInfo view) {
		
		String alter = 	"ALTER TABLE \"" + 
						view.getSchemaInfo().getName() + 
						"\".\"" + 
						view.getName() + "\" " ;

		alter += "OWNER TO \"" + 
				 view.getOwnerInfo().getName() + "\"; \n" ;
		
		alter += getGrantsForView(view);
		
		return alter;
	}
	
	/**
	 * Returns the pg_views definition of the first matching view in the given schema, or "" when
	 * there is none.
	 */
	private static String getDDLForFirstView(
			ViewInfo view, 
			String schema, 
			Connection conn) throws SQLException {
		
		String sql = "SELECT a.definition AS ddl " +
					"  FROM pg_views a " +
					"      ,pg_namespace b " +
					" WHERE a.schemaname = b.nspname " +
					"   AND a.viewname = ? " +
					"   AND b.nspname = ? ;";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(1, view.getName());
		ps.setString(2, schema);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			return rs.getString(1);
		}
		return "";
	}

	/**
	 * Turns the relacl entries of the view, joined with ';' and read as text, into GRANT
	 * statements. Each entry has the form user=privileges/grantor. With a single entry, that one
	 * entry is parsed. With several, the first entry is dropped and entries with an empty user
	 * name are skipped. For "a=arwdxt/a;b=r/a" only b is granted: USAGE on the schema plus SELECT
	 * on the view.
	 */
	private static String getGrantsFromDefaultDb(
			ViewInfo view, 
			String schemaName, 
			Connection conn) throws SQLException {

		String grantCollection = "";

		String grantsSql = "SELECT array_to_string(relacl, ';') " +
						"  FROM pg_class a " +
						"      ,pg_namespace b " +
						" WHERE a.relkind = 'v' " +
						"   AND a.relname = ? " +
						"   AND a.relnamespace = b.oid " +
						"   AND b.nspname = ?;";
		
		PreparedStatement ps = conn.prepareStatement(grantsSql);
		ps.setString(1, view.getName());
		ps.setString(2, schemaName);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			if(rs.getArray(1) != null) {
				String grants = rs.getArray(1).toString();
				
				if(grants.indexOf(";") == -1) {
					
					String user = grants.substring(0, grants.indexOf("="));
					String grant = grants.substring(grants.indexOf("=")+1, grants.indexOf("/"));
					
					String userGrant = "GRANT USAGE ON SCHEMA " + "\"" + schemaName + "\"" + " TO" + " \"" + user + "\"" + ";\n" + 
							getGrantsForUser(schemaName, view.getName(), user, grant);
					
					grantCollection += userGrant;
				} else {
					grants = grants.substring(grants.indexOf(";") + 1);
					
					StringTokenizer st = new StringTokenizer(grants, ";");
					
					while(st.hasMoreTokens()) {
						String all = st.nextToken();

						if(all.indexOf("=") >= 0) {
							String user = all.substring(0,all.indexOf("="));
							if(user.length() > 0) {
								String grant = all.substring(all.indexOf("=")+1, all.indexOf("/"));
								String userGrant = "GRANT USAGE ON SCHEMA " + "\"" + schemaName + "\"" + " TO" + " \"" + user + "\"" + ";\n" + 
										           getGrantsForUser(schemaName, view.getName(), user, grant);
								grantCollection += userGrant;
							}
						}
					} 
				}
			}
		}
		
		return grantCollection;
	}

	/**
	 * The full letter set "arwdxt" becomes one GRANT ALL PRIVILEGES. Otherwise each letter maps to
	 * its own GRANT, and letters without a mapping, such as "D", are skipped. For "rw" the result
	 * is GRANT SELECT followed by GRANT UPDATE.
	 */
	private static String getGrantsForUser(String schemaName, String viewName, String user, String grant) {
		
		if(grant.equals("arwdxt")) {
			return "GRANT ALL PRIVILEGES ON \"" + 
			   schemaName + 
			   "\".\"" + 
			   viewName + 
			   "\" TO \"" +
			   user + 
			   "\"; \n"; 
			
		}else {
		
			String grants = "";
			
			for(int i = 0;i<grant.length() ;i++) {
				String code = grant.substring(i, i+1);
				if(code.equals("r")) {
					grants += "GRANT SELECT ON \"" + 
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n"; 
				} else if(code.equals("w")) {
					grants += "GRANT UPDATE ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("a")) {
					grants += "GRANT INSERT ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("d")) {
					grants += "GRANT DELETE ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("x")) {
					grants += "GRANT REFERENCES ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("t")) {
					grants += "GRANT TRIGGER ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("X")) {
					grants += "GRANT EXECUTE ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("U")) {
					grants += "GRANT USAGE ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("C")) {
					grants += "GRANT CREATE ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("c")) {
					grants += "GRANT CONNECT ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				} else if(code.equals("T")) {
					grants += "GRANT TEMPORARY ON \"" +
							   schemaName + 
							   "\".\"" + 
							   viewName + 
							   "\" TO \"" +
							   user + 
							   "\"; \n";
				}
			}
			return grants;
		}
	}

	/**
	 * Prefixes the grants with a blank line when present. It always ends with a banner comment
	 * line that separates one view's block from the next in the generated script.
	 */
	private static String getGrantsForView(ViewInfo view) {
		String ddl = ""; 
		if(!view.getGrants().equals("")) {
			ddl = "\n" + view.getGrants();
		}
		ddl += "/************************************************************************/ \n\n";
		return ddl;
	}

	/**
	 * The query has no trailing semicolon, so setViewCount can append a schema filter to it.
	 */
	private static String getViewCountSQL() {
		String sql = "SELECT COUNT(a.nspname) " +
				 "  FROM pg_namespace a " +
				 "      ,pg_class b " +
				 "      ,pg_user c " +
				 "      ,pg_views d " +
				 " WHERE b.relnamespace = a.oid " +
				 "   AND b.relkind = 'v' " +
				 "   AND a.nspname NOT IN ('information_schema', 'pg_catalog') " +
				 "   AND a.nspname NOT LIKE 'pg_temp%' " +
				 "   AND a.nspname NOT LIKE 'pg_toast%' " +
				 "   AND b.relowner = c.usesysid " +
				 "   AND a.nspname = d.schemaname " +
				 "   AND b.relname = d.viewname " +
				 "   AND b.relname NOT IN ('pg_logdir_ls')";
		return sql;
	}

	/**
	 * Reads all t_condat rows and, for each one, reloads and decodes the full connection list to
	 * find the connection matching this row and database. A row whose default flag is positive
	 * sets the standard connection, and if several are flagged, the last one wins. A row whose
	 * active flag is true adds the connection to connectsTo.
	 */
	private static void setConnectionsToDataBase(DataBaseInfo db) throws SQLException {

		String sql = "SELECT * FROM viewalyzer.t_condat";
		PreparedStatement ps = DataBaseConnector.getConnection()
			.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		while(rs.next()) {
			ArrayList<ConnectionInfo> connections = getConnections();

			for(ConnectionInfo ci : connections.toArray(new ConnectionInfo[connections.size()])) {
				if(ci.getId() == rs.getInt("condat_connection_id") && db.getId() == rs.getInt("condat_database_id")) {
					db.getConnections().add(ci);

					if(rs.getInt("condat_default_connection") > 0) {
						db.setStandardConnection(ci);
					}
					
					if(rs.getBoolean("condat_active_connection")) {
						db.getConnectsTo().add(ci);
					}
				}
			}
		}
	}

	/**
	 * Loads all rows of v_database_owners and keeps only those belonging to this database.
	 */
	private static void setDatabaseOwner(DataBaseInfo db) throws SQLException {
		String sql2 = "SELECT * FROM viewalyzer.v_database_owners" ;
		PreparedStatement ps2 = DataBaseConnector.getConnection()
			.prepareStatement(sql2);
		ResultSet rs2 = ps2.executeQuery();
		while(rs2.next()) {
			if(db.getId() == rs2.getInt("database_id")) {
				OwnerInfo oi = new OwnerInfo();
				oi.setId(rs2.getInt("database_owner_id"));
				oi.setName(rs2.getString("database_owner_name"));
				db.getOwners().add(oi);
			}
		}
	}

	/**
	 * For active databases, counts views on the default connection in total and per schema. A
	 * failing count is logged as a warning and leaves that count as it was.
	 */
	private static void setViewCount(ArrayList<DataBaseInfo> dbList,
			HashSet<Integer> activeDbSet) {
		for(DataBaseInfo db : dbList.toArray(new DataBaseInfo[dbList.size()])) {
			
			if(db.isActiveDefaultConnection()) {
			
				String sql = DataBaseServer.getViewCountSQL();
				try {
					PreparedStatement ps = DataBaseConnector.getConnection(db.getStandardConnection())
					.prepareStatement(sql);
					ResultSet rs = ps.executeQuery();
					int count = 0;
					while(rs.next()) {
						count = rs.getInt(1);
					}
					db.setViewCount(count);
				} catch(SQLException e) {
					log.warn(e.toString(), e);
				}
		
				for(SchemaInfo schema : db.getSchemata().toArray(new SchemaInfo[db.getSchemata().size()])) {
			
					String sql2 = sql + "   AND a.nspname = ?";
					try {
						PreparedStatement ps = DataBaseConnector.getConnection(db.getStandardConnection())
						.prepareStatement(sql2);
						ps.setString(1, schema.getName());
						ResultSet rs = ps.executeQuery();
						int count = 0;
						while(rs.next()) {
							count = rs.getInt(1);
						}
						schema.setViewCount(count);
					} catch(SQLException e) {
						log.warn(e.toString(), e);
				
					}
				}
			}
		}
	}

	/**
	 * Reads the bundled viewalyzerScript.sql from the classpath and joins its lines with spaces.
	 * It replaces the quoted placeholder '&&viewalyzerUser&&' with the viewalyzer user name and
	 * runs the whole text as one statement on the viewalyzer connection. Any failure is logged and
	 * rethrown, so true is returned only after the script has run.
	 */
	private static boolean viewalyzerScript() throws SQLException, Exception {

		boolean retVal = false;
		
		String sql = " ";
		
		try {
			
			//get Connection data for viewalyzer (userid and password)
			
			ConnectionInfo conn = 
				DataBaseConnector.getViewalyzerConnectionInfo();
			
			ClassLoader classLoader = DataBaseServer.class.getClassLoader();
			Resourcehandler resHandler = new Resourcehandler(classLoader);
			InputStreamReader isr = new InputStreamReader(
									resHandler.getResource("de/quaderex/viewalyzer/main/logic/viewalyzerScript.sql").openStream());
	
			BufferedReader br = new BufferedReader(isr);
			
			String input = " ";
			
			while((input = br.readLine()) != null) {
				sql += input + " ";
			}
			
			sql = sql.replace("'&&viewalyzerUser&&'", conn.getUser());
			
			br.close();
			
			PreparedStatement ps = DataBaseConnector.getConnection().prepareStatement(sql);
			ps.execute();
			
			retVal = true;
			
		} catch(SQLException e) {
			log.error(e.toString(), e);
			retVal = false;
			throw e;
		} catch(IOException e) {
			log.error(e.toString(), e);
			retVal = false;
			throw e;
		} catch(Exception e) {
			log.error(e.toString(), e);
			retVal = false;
			throw e;
		}
		return retVal;
	}
}
