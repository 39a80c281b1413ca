/*
 * Checks `DataBaseServer`'s catalog and target queries against live databases set up by the test
 * helpers. Before all tests, the catalog connection is registered; the target is then the first
 * connection `DataBaseServer` reports. The tests cover the grant script built from a view's
 * privileges, and the grouping of database, schema and view infos, with schemata and views loaded
 * only for active databases. They also check that a temp-view check keeps the view's name, that
 * repeated catalog inserts return the existing id, and that a repeated error updates its one log
 * row.
 */
package de.quaderex.viewalyzer.main.logic;

import static de.quaderex.viewalyzer.main.TestProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.quaderex.viewalyzer.main.gui.MainDataBaseTree;
import de.quaderex.viewalyzer.main.model.ConnectionInfo;
import de.quaderex.viewalyzer.main.model.DataBaseInfo;
import de.quaderex.viewalyzer.main.model.OwnerInfo;
import de.quaderex.viewalyzer.main.model.SchemaInfo;
import de.quaderex.viewalyzer.main.model.ViewInfo;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the catalog and target queries that the jobs rest on.
 */
public class DataBaseServerTest {

	/**
	 * Shared by the grant and temp-view tests; its alias is expected to be "target".
	 */
	private static ConnectionInfo target;

	@BeforeClass
	public static void prepareDatabases() throws Exception {
		prepareCatalog(true);
		ConnectionInfo catalog = new ConnectionInfo();
		catalog.setIp(HOST);
		catalog.setPort(Integer.parseInt(PORT));
		catalog.setUser(USER);
		catalog.setPassword(PASSWORD);
		catalog.setDbName(CATALOG);
		catalog.setAlias("catalog");
		DataBaseConnector.setViewalyzerConnection(catalog);
		// Relies on the catalog connection set just above.
		target = DataBaseServer.getConnections().get(0);
	}

	/**
	 * Builds a `ViewInfo` holding only the name and a fresh `DataBaseInfo`, and returns the grants
	 * text that `getDependentView` fills in for schema `shop` on the target.
	 */
	private static String grants(String view) throws Exception {
		ViewInfo vi = new ViewInfo();
		vi.setName(view);
		return DataBaseServer.getDependentView(new DataBaseInfo(), target, "shop", vi).getGrants();
	}

	@Test
	public void grantsAreBuiltFromTheViewsAclWithoutTheOwnersEntry() throws Exception {
		// Three views: `v_acl` with four privileges granted, `v_single` with the owner's rights
		// revoked and only SELECT granted, and `v_none` with no extra grants.
		sql(TARGET, "CREATE VIEW shop.v_acl AS SELECT 1 AS one",
				"GRANT SELECT, INSERT, UPDATE, DELETE ON shop.v_acl TO viewalyzer_reader",
				"CREATE VIEW shop.v_single AS SELECT 1 AS one",
				"REVOKE ALL ON shop.v_single FROM " + USER,
				"GRANT SELECT ON shop.v_single TO viewalyzer_reader",
				"CREATE VIEW shop.v_none AS SELECT 1 AS one");
		// Each privilege line ends with "; \n", a space before the newline.
		String on = " ON \"shop\".\"v_acl\" TO \"viewalyzer_reader\"; \n";
		// One USAGE line for the schema comes first. Then comes one line per privilege in the
		// order INSERT, SELECT, UPDATE, DELETE, not the order of the GRANT statement. No line
		// names the owner.
		assertEquals("GRANT USAGE ON SCHEMA \"shop\" TO \"viewalyzer_reader\";\n"
				+ "GRANT INSERT" + on + "GRANT SELECT" + on + "GRANT UPDATE" + on + "GRANT DELETE" + on, grants("v_acl"));
		assertEquals("GRANT USAGE ON SCHEMA \"shop\" TO \"viewalyzer_reader\";\n"
				+ "GRANT SELECT ON \"shop\".\"v_single\" TO \"viewalyzer_reader\"; \n", grants("v_single"));
		// With no grantee but the owner, the result is empty, with no USAGE line either.
		assertEquals("", grants("v_none"));
	}

	@Test
	public void databaseInfosGroupSchemataAndViewsOfActiveDatabasesOnly() throws Exception {
		// Adds database 2 `archive`. Schemata `shop` and `reports` go to database 1 and `old` to
		// database 2. Views are placed by schema id: `v_items` and `v_cheap` in `shop`, `v_old` in
		// `old`, all owned by 101.
		sql(CATALOG, "INSERT INTO viewalyzer.t_database VALUES (2, 'archive')",
				"INSERT INTO viewalyzer.t_owner VALUES (101, '" + USER + "')",
				"INSERT INTO viewalyzer.t_schema VALUES (101, 'shop', 1), (102, 'reports', 1), (103, 'old', 2)",
				"INSERT INTO viewalyzer.t_view VALUES (101, 'v_items', 101, 101, 'SELECT 1;'), "
						+ "(102, 'v_cheap', 101, 101, 'SELECT 2;'), (103, 'v_old', 103, 101, 'SELECT 3;')");
		DataBaseInfo active = new DataBaseInfo();
		active.setId(1);
		// Marks database 1 as active in the main tree. Only active databases get their schemata
		// loaded.
		MainDataBaseTree.getInstance().addActiveDefaultConnection(active);

		ArrayList<DataBaseInfo> dbs = DataBaseServer.getDatabaseInfos();
		// Databases come sorted by name. `archive` is inactive, so its schema list stays empty
		// even though `old` and `v_old` belong to it.
		assertEquals("[archive, shopdb]", dbs.toString());
		assertTrue(dbs.get(0).getSchemata().isEmpty());

		DataBaseInfo shopdb = dbs.get(1);
		assertEquals("target", shopdb.getStandardConnection().getAlias());
		// Schemata are sorted by name; `reports` has no view rows, so its list is empty.
		assertEquals("[reports, shop]", shopdb.getSchemata().toString());
		SchemaInfo reports = shopdb.getSchemata().get(0);
		SchemaInfo shop = shopdb.getSchemata().get(1);
		assertTrue(reports.getViews().isEmpty());
		assertEquals("[v_cheap, v_items]", shop.getViews().toString());
		// Each view refers back to its schema object, and its owner name is resolved from
		// `t_owner` row 101.
		assertEquals(shop, shop.getViews().get(1).getSchemaInfo());
		assertEquals(USER, shop.getViews().get(1).getOwnerInfo().getName());
		assertTrue(shop.getViews().get(1).getGrants().contains("GRANT SELECT ON \"shop\".\"v_items\""));
		// The count must match what PostgreSQL's `pg_views` reports for `shop` on the target,
		// which can differ from the two catalog rows.
		assertEquals(query(TARGET, "SELECT count(*) FROM pg_views WHERE schemaname = 'shop'"), "" + shop.getViewCount());
	}

	@Test
	public void theCheckOfAViewDdlKeepsTheViewsName() throws Exception {
		SchemaInfo shop = new SchemaInfo();
		shop.setName("shop");
		OwnerInfo owner = new OwnerInfo();
		owner.setName(USER);
		ViewInfo view = new ViewInfo();
		// A mixed-case name checks that case survives the call.
		view.setName("v_Orders");
		view.setSchemaInfo(shop);
		view.setOwnerInfo(owner);
		view.setDDL("SELECT 1 AS one;");
		DataBaseInfo db = new DataBaseInfo();
		// The target is both the standard connection and the only connection the database connects
		// to.
		db.setStandardConnection(target);
		ArrayList<ConnectionInfo> connectsTo = new ArrayList<ConnectionInfo>();
		connectsTo.add(target);
		db.setConnectsTo(connectsTo);

		DataBaseServer.createRemoveTempView(db, view);
		assertEquals("v_Orders", view.getName());
	}

	@Test
	public void catalogInsertsOfAnExistingNameReturnTheExistingId() throws Exception {
		DataBaseInfo db = new DataBaseInfo();
		db.setId(1);
		// Each call draws a new sequence value, yet the second insert of the same schema name in
		// the same database must return the first id.
		int first = DataBaseServer.actBtnCreateSchema(db, "twice", DataBaseServer.getNextVal("s_schema_id"));
		assertEquals(first, DataBaseServer.actBtnCreateSchema(db, "twice", DataBaseServer.getNextVal("s_schema_id")));

		OwnerInfo owner = new OwnerInfo();
		owner.setName("twice_owner");
		owner.setId(DataBaseServer.getNextVal("s_owner_id"));
		int ownerId = DataBaseServer.createDbOwner(owner);
		// Same rule for owners: a fresh id with an existing name yields the existing owner id.
		owner.setId(DataBaseServer.getNextVal("s_owner_id"));
		assertEquals(ownerId, DataBaseServer.createDbOwner(owner));
	}

	@Test
	public void aRepeatedErrorUpdatesTheTimestampOfItsErrorLogRow() throws Exception {
		DataBaseServer.insertOrUpdateErrorLog("target", "shop", "V_Bad", "SELECT x;", "column x does not exist");
		String first = query(CATALOG, "SELECT error_log_timestamp FROM viewalyzer.t_error_log");
		// The pause makes the second timestamp later than the first.
		Thread.sleep(20);
		DataBaseServer.insertOrUpdateErrorLog("target", "shop", "V_Bad", "SELECT x;", "column x does not exist");
		// Only one row exists, and it is found under the lower-case name `v_bad` although `V_Bad`
		// was passed.
		assertEquals("1", query(CATALOG, "SELECT count(*) FROM viewalyzer.t_error_log WHERE error_log_view_name = 'v_bad'"));
		// Compared as text: PostgreSQL's ISO timestamp output sorts in time order.
		assertTrue(query(CATALOG, "SELECT error_log_timestamp FROM viewalyzer.t_error_log").compareTo(first) > 0);
	}
}
