package de.quaderex.viewalyzer.main.model;

/**
 * Connection data of a PostgreSQL database. The id 0 is the connection to the
 * viewalyzer database itself.
 */
public class ConnectionInfo {
	private int id;
	private String ip;
	private int po;
	private String u;
	private String p;
	private String al;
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
	public int getPo() {
		return po;
	}
	public void setPo(int po) {
		this.po = po;
	}
	public String getU() {
		return u;
	}
	public void setU(String u) {
		this.u = u;
	}
	public String getP() {
		return p;
	}
	public void setP(String p) {
		this.p = p;
	}
	public String getAl() {
		return al;
	}
	public void setAl(String al) {
		this.al = al;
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
		return ip != null && po != -1 && u != null && dbName != null && al != null;
	}

	@Override
	public String toString() {
		return this.al;
	}
}
