package de.quaderex.viewalyzer.main.gui;

import com.jformdesigner.runtime.FormCreator;

import de.quaderex.viewalyzer.main.logic.DataBaseConnector;
import de.quaderex.viewalyzer.main.logic.DataBaseServer;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.awt.Cursor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Recompiles a view and then its dependent views, once per connection of the database, on its own
 * thread. The constructor starts the thread, so creating the object is enough to begin.
 */
public class RecompileDViews implements Runnable {
    
    
    /**
     * The log object to log *
     */
    private static final Logger log = Logger.getLogger(RecompileDViews.class);
    
    
    /**
     * Ids of the views already recreated on the current connection. It is emptied for each
     * connection, so a view reached through several parents is recreated only once per connection.
     */
    private static HashSet<Integer> viewRecompiledTable = null;
    private DataBaseInfo dbi = null;
    private ViewInfo view = null;
    private String ddlWithDependent = "";
    private FormCreator creator = null;
    /**
     * Ids of connections whose recompile failed and that a restore run goes on with. The finally
     * block in recompile() does not close these.
     */
    private HashSet<Integer> failed = new HashSet<Integer>();
    /**
     * Filled when a dependent view fails, so the error log names that view rather than the top
     * view.
     */
    private HashMap<String, String> errorLogMap = new HashMap<String, String>();
    
    public RecompileDViews(DataBaseInfo dbi, ViewInfo view, FormCreator creator) {
        this.dbi = dbi;
        this.view = view;
        
        // The glass pane is activated only for a restore run. run() always deactivates it when it
        // ends.
        if (this.view.isRoleBack()) {
            MainFrame.getInstance().getDisabledGlassPaneBar().activate("Try to restore Backup. Please wait...");
        }
        
        this.creator = creator;
        Thread t = new Thread(this);
        t.setName("RECOMPILE");
        t.start();
    }

    public void run() {

        try {
            creator.getFrame("mainFrame").setCursor(new Cursor(Cursor.WAIT_CURSOR));
            recompile();

            // After a restore run the tree, the DDL tab and the restore menu are left as they are.
            if (!view.isRoleBack()) {
                MainDataBaseTree.getInstance().initTreeDatabase();
                MainDataBaseTree.getInstance().setViewPath(view.getId());
                creator.getTabbedPane("tpConsoleDdl").setEnabledAt(2, true);
                MainPopUpDataBaseTree.getInstance().setEnabledMiRestoreBackup(true);
                MainFrameManager.getInstance().setRestoredView(null);
            }

        } catch (SQLException e) {
            log.error(e.toString(), e);
            MainFrameManager.getInstance().setStyledConsoleText("Error while recompiling dependent views: " + e.toString(), true, "red");

        } finally {
            MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
            creator.getFrame("mainFrame").setCursor(null);
        }
    }

    /**
     * For each connection this loads the dependent views, creates or drops and recreates the view,
     * then recreates its dependents. A failure ends the whole run after a restore run has been
     * started, so the remaining connections are skipped.
     */
    private synchronized void recompile() throws SQLException {
        this.ddlWithDependent = "";

        // Iterates over a copy because the catch block replaces the connection list of dbi with
        // setConnectsTo.
        for (ConnectionInfo conn : dbi.getConnectsTo().toArray(new ConnectionInfo[dbi.getConnectsTo().size()])) {

            /**
             * restore view list for a connection if exists
             * else load view list from connection
             */
            viewRecompiledTable = new HashSet<Integer>();
            // A restored dependent view list for this connection id takes precedence over loading
            // it from the database.
            if (this.view.getRestoredViewList() != null && this.view.getRestoredViewList().containsKey(conn.getId())) {
                this.view.setDependentViews(this.view.getRestoredViewList().get(conn.getId()));

            } else {
                ViewInfo view = DataBaseServer.getDependentView(dbi, conn, this.view.getSchemaInfo().getName(), this.view);
                this.view.setDependentViews(view.getDependentViews());
                this.view.setRoleBackDDL(view.getRoleBackDDL());
            }

            ddlWithDependent = ddlWithDependent + "/******************************* Connection: " + conn.getAlias() + "*******************************/\n";
            ddlWithDependent = ddlWithDependent + "--DDL for VIEW: " + this.view.getSchemaInfo().getName() + "." + this.view.getName() + "\n\n";
            String ddl = "";

            if (this.view.isRoleBack()) {
                this.view.setDDL(this.view.getRoleBackDDL());
                ddl = DataBaseServer.getViewDdlWithDrop(this.view);
            } else {
                ddl = DataBaseServer.getViewDdlWithDrop(this.view);
            }

            // The leading "--" turns the first line of the DDL into an SQL comment, so that line
            // is not executed. This text is used when the view does not exist yet.
            String ddlWithoutDrop = "--" + ddl;

            /**
             * check if view already exists
             */
            int count = 0;
            // Counts the rows in pg_views with this view name in this schema. Zero means the view
            // does not exist on this connection.
            String sql = "" +
                    "SELECT a.viewname " +
                    "  FROM pg_views a " +
                    "       ,pg_namespace b " +
                    " WHERE a.viewname=? " +
                    "   AND a.schemaname = b.nspname " +
                    "   AND b.nspname=?;";


            Connection checkConnection = DataBaseConnector.getConnection(conn);
            PreparedStatement ps = checkConnection.prepareStatement(sql);
            ps.setString(1, this.view.getName());
            ps.setString(2, this.view.getSchemaInfo().getName());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                count++;
            }
            ps.close();

            MainFrameManager.getInstance().setStyledConsoleText("--------------------------------------------------------------------------------------------------------", true, "black");
            MainFrameManager.getInstance().setStyledConsoleText("Recompiling for Connection: \"" + conn.getAlias() + "\" started", true, "black");
            MainFrameManager.getInstance().setStyledConsoleText("- view: \"" + this.view.getName() + "\" recompiling", true, "black");

            /**
             * if not exists, create only
             * else (re-)create
             */
            try {
                Connection c = DataBaseConnector.getConnection(conn);
                PreparedStatement st = null;

                if (count == 0) {
                    st = c.prepareStatement(ddlWithoutDrop);
                    this.ddlWithDependent = this.ddlWithDependent + ddlWithoutDrop;

                } else {
                    st = c.prepareStatement(ddl);
                    this.ddlWithDependent = this.ddlWithDependent + ddl;
                }
                st.execute();
                st.close();

                MainFrameManager.getInstance().setStyledConsoleText("...   successful!", false, "green");

                this.view.setSuccessfullyRecompiled(true);
                DataBaseServer.deleteErrorLogRows(conn.getAlias(), this.view.getSchemaInfo().getName(), this.view.getName());
                viewRecompiledTable.add(this.view.getId());

                if (this.view.getDependentViews() != null && this.view.getDependentViews().size() > 0) {
                    recompileDependentViews(conn, this.view.getDependentViews(), this.view);
                }

                // Emptied again so the next connection starts with no views marked as recreated.
                viewRecompiledTable = new HashSet<Integer>();

            } catch (SQLException e) {
                MainFrameManager.getInstance().setStyledConsoleText("Error while recompiling: " + e.toString(), true, "red");
                log.error(e.toString(), e);

                MainFrameManager.getInstance().restoreBackup();
                ViewInfo resView = MainFrameManager.getInstance().getRestoredBackupView();

                // A restore run never starts another restore, which would otherwise repeat on
                // every failure.
                if (!view.isRoleBack() && resView != null) {
                    resView.setRoleBack(true);

                    DataBaseInfo dbi = this.dbi;
                    ArrayList<ConnectionInfo> conns = new ArrayList<ConnectionInfo>();
                    conns.add(conn);
                    // The restore run processes only the connection that failed.
                    dbi.setConnectsTo(conns);

                    MainFrameManager.getInstance().setStyledConsoleText("Try restoring Backup", true, "red");
                    // the restore goes on with this connection: it is not closed below
                    failed.add(conn.getId());
                    new RecompileDViews(dbi, resView, creator);
                }

                // A filled errorLogMap means the error came from a dependent view, so that view is
                // logged instead of the top view.
                if (errorLogMap.size() > 0) {
                    DataBaseServer.insertOrUpdateErrorLog(errorLogMap.get("connection_alias"), errorLogMap.get("schema_name"), errorLogMap.get("view_name"), errorLogMap.get("view_DDL"), errorLogMap.get("error_message"));
                } else {
                    DataBaseServer.insertOrUpdateErrorLog(conn.getAlias(), this.view.getSchemaInfo().getName(), this.view.getName(), this.view.getDdl(), e.getMessage());

                }

                return;

            } finally {
                // The connection stays open for restore runs, for failed connections, for id 0 and
                // for the standard connection of the database.
                if (!this.view.isRoleBack() && !failed.contains(conn.getId()) && conn.getId() != 0 && conn.getId() != this.dbi.getStandardConnection().getId()) {
                    DataBaseConnector.closeConnection(conn);
                }
            }
        }

        if (!view.isRoleBack()) {
            MainFrameManager.getInstance().setPaneAfterRecompileDdlText(ddlWithDependent);
            MainFrameManager.getInstance().setStyledConsoleText("Recompiling view(s) successfully done", true, "green");
        } else {
            MainFrameManager.getInstance().setPaneAfterRecompileDdlText(ddlWithDependent);
            MainFrameManager.getInstance().setStyledConsoleText("Restoring finished! Please see console or error log for more details.", true, "red");
        }
    }

    /**
     * Recreates the views in viList depth first, each followed by its own dependents. Views marked
     * as successfully recompiled or recorded in viewRecompiledTable are skipped.
     */
    private synchronized void recompileDependentViews(ConnectionInfo conn, ArrayList<ViewInfo> viList, ViewInfo view) throws SQLException {
        creator.getFrame("mainFrame").setCursor(new Cursor(Cursor.WAIT_CURSOR));

        for (ViewInfo vi : viList.toArray(new ViewInfo[viList.size()])) {

            if (!vi.isSuccessfullyRecompiled() && !viewRecompiledTable.contains(vi.getId())) {

                MainFrameManager.getInstance().setStyledConsoleText("- view: \"" + vi.getName() + "\" recompiling", true, "black");
                try {
                    String sql = "";
                    // In a restore run with a nonempty rollback DDL on the top view, each
                    // dependent view is recreated from its own rollback DDL.
                    if (view.isRoleBack() && !view.getRoleBackDDL().equals("")) {
                        vi.setDDL(vi.getRoleBackDDL());
                        sql = DataBaseServer.getViewDdl(vi);
                    } else {
                        sql = DataBaseServer.getViewDdl(vi);
                    }

                    PreparedStatement ps = DataBaseConnector.getConnection(conn).prepareStatement(sql);
                    ps.execute();
                    ps.close();
                    ddlWithDependent = ddlWithDependent + sql + "\n";
                    vi.setSuccessfullyRecompiled(true);

                    if (!view.isRoleBack()) {
                        DataBaseServer.deleteErrorLogRows(conn.getAlias(), vi.getSchemaInfo().getName(), vi.getName());
                    }
                    viewRecompiledTable.add(vi.getId());

                    MainFrameManager.getInstance().setStyledConsoleText("...   successful!", false, "green");
                } catch (SQLException e) {

                    // Only an error whose message contains both "relation " and " does not exist"
                    // lets the loop go on, with the view marked as failed. Any other error stores
                    // its details in errorLogMap and aborts the connection by throwing.
                    if (e.getMessage().indexOf("relation ") < 0 || e.getMessage().indexOf(" does not exist") < 0) {

                        errorLogMap.put("connection_alias", conn.getAlias());
                        errorLogMap.put("schema_name", vi.getSchemaInfo().getName());
                        errorLogMap.put("view_name", vi.getName());
                        errorLogMap.put("view_DDL", vi.getDdl());
                        errorLogMap.put("error_message", e.getMessage());

                        MainFrame.getInstance().getDisabledGlassPaneBar().deactivate();
                        String ex = "view: " + vi.getName() + " " + e.getMessage();
                        throw new SQLException(ex);
                    }

                    MainFrameManager.getInstance().setStyledConsoleText("...   failed!", false, "red");
                    log.info(e.toString(), e);
                    vi.setSuccessfullyRecompiled(false);
                    // The top view is also marked as not successfully recompiled.
                    view.setSuccessfullyRecompiled(false);
                }
            }

           /**
            * if there are dependent views perform recompile for these views
            */
            if (vi.getDependentViews() != null && vi.getDependentViews().size() > 0) {
                recompileDependentViews(conn, vi.getDependentViews(), view);
            }
        }

        /**
         * do recompile dependent views for first level views
         */
        if (!view.isHasDependentSuccessfullyRecompiled()) {
            view.setHasDependentSuccessfullyRecompiled(true);
            recompileDependentViews(conn, view.getDependentViews(), view);
        }
    }
    
    
}
