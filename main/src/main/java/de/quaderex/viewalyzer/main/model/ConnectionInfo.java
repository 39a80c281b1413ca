package de.quaderex.viewalyzer.main.model;

/**
 * Connection data of a PostgreSQL database. The id 0 is the connection to the
 * viewalyzer database itself.
 */
public class ConnectionInfo {
	private int id;
	private String ip;
	private int port;
	private String user;
	private String password;
	private String alias;
	private String dbName;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getDbName() {
		return dbName;
	}
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * @return true, if host, port, user, database and alias are set
	 */
	public boolean isConsistent() {
		// Port -1 marks an unset port, as set by PropertiesManager. A new instance has port 0,
		// which counts as set. The password is not checked.
		return ip != null && port != -1 && user != null && dbName != null && alias != null;
	}

	@Override
	public String toString() {
		// Returns the alias as text form; null while no alias is set.
		return this.alias;
	}
}
