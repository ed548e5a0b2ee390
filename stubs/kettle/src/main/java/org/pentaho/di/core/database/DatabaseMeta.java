/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.database;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.LongObjectId;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.shared.SharedObjectInterface;
import org.w3c.dom.Node;

/**
 * A named connection read from a transformation's connection node: name, type (POSTGRESQL, DB2,
 * KINGBASEES or ORACLE), server, port, database, username, password, and optionally url (used
 * instead of the type's own) and session_parameters (DB2 and KingbaseES).
 */
public class DatabaseMeta implements SharedObjectInterface {
	private static final AtomicLong ids = new AtomicLong();

	private final ObjectId objectId = new LongObjectId(ids.incrementAndGet());
	private final String name;
	private final String url;
	private final String username;
	private final String password;
	private final DatabaseInterface databaseInterface;

	public DatabaseMeta(Node node) {
		name = XMLHandler.getTagValue(node, "name");
		String type = XMLHandler.getTagValue(node, "type");
		// Any other or missing type falls back to PostgreSQL here, whereas Kettle rejects an
		// unknown database type.
		if ("DB2".equalsIgnoreCase(type))
			databaseInterface = new DB2DatabaseMeta();
		else if ("KINGBASEES".equalsIgnoreCase(type))
			databaseInterface = new KingbaseESDatabaseMeta();
		else if ("ORACLE".equalsIgnoreCase(type))
			databaseInterface = new OracleDatabaseMeta();
		else
			databaseInterface = new PostgreSQLDatabaseMeta();
		String session = XMLHandler.getTagValue(node, "session_parameters");
		if (databaseInterface instanceof DB2DatabaseMeta)
			((DB2DatabaseMeta) databaseInterface).setSessionParameters(session);
		if (databaseInterface instanceof KingbaseESDatabaseMeta)
			((KingbaseESDatabaseMeta) databaseInterface).setSessionParameters(session);
		String given = XMLHandler.getTagValue(node, "url");
		url = given != null ? given : databaseInterface.getURL(XMLHandler.getTagValue(node, "server"),
				XMLHandler.getTagValue(node, "port"), XMLHandler.getTagValue(node, "database"));
		username = XMLHandler.getTagValue(node, "username");
		password = XMLHandler.getTagValue(node, "password");
	}

	public static DatabaseMeta findDatabase(List<? extends SharedObjectInterface> databases, String name) {
		if (databases != null && name != null)
			for (SharedObjectInterface db : databases)
				if (name.equalsIgnoreCase(db.getName()))
					return (DatabaseMeta) db;
		return null;
	}

	public static DatabaseMeta findDatabase(List<DatabaseMeta> databases, ObjectId id) {
		if (databases != null && id != null)
			for (DatabaseMeta db : databases)
				if (id.equals(db.getObjectId()))
					return db;
		return null;
	}

	public String getName() {
		return name;
	}

	public ObjectId getObjectId() {
		return objectId;
	}

	public DatabaseInterface getDatabaseInterface() {
		return databaseInterface;
	}

	public String getURL() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/** Quotes a name holding anything but letters, digits, _ and $. */
	public String quoteField(String field) {
		// Reserved words stay unquoted here, whereas Kettle also quotes them. Only the character
		// pattern decides, so "order" is returned as it is and "my col" becomes "\"my col\"".
		if (field == null || field.startsWith("\"") || field.matches("[A-Za-z0-9_$]*"))
			return field;
		return "\"" + field + "\"";
	}

	public String getQuotedSchemaTableCombination(String schemaName, String tableName) {
		if (Const.isEmpty(schemaName))
			return quoteField(tableName);
		return quoteField(schemaName) + "." + quoteField(tableName);
	}

	public String getSQLQueryFields(String tableName) {
		return "SELECT * FROM " + tableName + " WHERE 1=0";
	}

	public String stripCR(String sql) {
		return sql.replace("\r", " ").replace("\n", " ");
	}
}
