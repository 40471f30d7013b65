/*
 * Extracts the rows reachable from a starting table over foreign keys and renders each starting
 * row as a nested XML document; it can also describe the key graph as an XSD, as key lines or as a
 * JSON-like map. Every public operation first calls generateMetaData, which reads tables, columns,
 * primary keys and imported and exported keys from JDBC metadata once per instance, or from
 * serialized files in an optional cache directory. extractData queries the starting table, copies
 * the reference columns of each queried table into a temporary table, and follows every enabled
 * key with an "in (select ... from temp)" query. Rows go into _workingResults and row links into
 * _workingForeignKeys and _foreignKeyLookups, which generateXML then walks recursively for each
 * starting row. Keys loaded from a properties file are always followed; keys from database
 * metadata are followed only when useDatabaseForeignKeys is set.
 */
package com.talvobex.pc.dm.data.extract;

import com.talvobex.pc.dm.data.access.DADatabaseBase;
import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.Extract;
import com.talvobex.pc.dm.util.MigrationLog;
import com.talvobex.pc.dm.util.PropertyHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * All working state lives in plain HashMaps on the instance and is shared by every call, so one
 * instance goes with one connection and one schema.
 */
public class DBExtract {
    /**
     * In SQL Server a "##" name denotes a global temporary table; H2 receives the same prefix
     * inside a "create local temporary table" statement.
     */
    private final static String _H2_AND_SQLSERVER_TMP_TABLE_PREFIX = "##GWEXTRACTTMP";

    private final static Logger _LOG = MigrationLog.EXTRACT;
    private static final String _LOG_PREFIX = DBExtract.class.getSimpleName() + " - ";
    /**
     * Base names of the metadata cache files; each one is stored as "<name>.ser" in the cache
     * directory.
     */
    private static final String _CACHED_COLUMNS = "COLUMNS";
    private static final String _CACHED_PRIMARY_KEYS = "PRIMARYKEYS";
    private static final String _CACHED_FOREIGN_KEYS = "FOREIGNKEYS";
    /**
     * Property key in _extraQualifiers whose condition is added to the query of every table.
     */
    private static final String _QUALIFIER_ALL = "ALLTABLES";
    /**
     * Oracle temp table names are built from this prefix, a name truncated to 18 characters and a
     * random number.
     */
    private final String _ORACLE_TMP_TABLE_PREFIX = "GW";

    private final DADatabaseBase.DATABASE_TYPE _dbType;
    private File _metadataCacheDir = null;

    /**
     * Table name to column name to Column, filled by generateMetaData or read from the cache.
     */
    private Map<String, Map<String, Column>> _columns = new HashMap<String, Map<String, Column>>();
    /**
     * Decides in loadDependencies whether following a key would revisit a path, which stops
     * recursion over cyclic key graphs.
     */
    private CyclicCheck _cyclicCheck = new CyclicCheck();
    /**
     * Logical temp table name from tempTableName to the schema-qualified physical name that was
     * actually created.
     */
    private Map<String, String> _foreignKeyTempTables = new HashMap<String, String>();
    /**
     * Table name to the keys seen from that table, in both directions, from database metadata and
     * from the properties file.
     */
    private Map<String, List<ForeignKey>> _foreignKeys = new HashMap<String, List<ForeignKey>>();
    private Map<String, List<String>> _primaryKeys = new HashMap<String, List<String>>();
    /**
     * Table name to row id to column-name-to-string-value; rows from every query on the same table
     * are merged here.
     */
    private Map<String, Map<String, Map<String, String>>> _workingResults = new HashMap<String, Map<String, Map<String, String>>>();
    /**
     * Lookup string "referrer-referred:value" to the ids of the referring rows that carry that
     * value, filled from OUT keys.
     */
    private Map<String, List<String>> _workingForeignKeys = new HashMap<String, List<String>>();
    /**
     * Lookup string to the id of the single referred row that carries that value, filled from IN
     * keys; a later row with the same value replaces the earlier one.
     */
    private Map<String, String> _foreignKeyLookups = new HashMap<String, String>();
    private PropertyHelper _extraQualifiers = new PropertyHelper();

    private Connection _connection;
    private String _schema;
    private boolean _useDatabaseForeignKeys = false;
    /**
     * Set once metadata is loaded from the database or the cache, so later public calls skip the
     * load.
     */
    private boolean _metaDataExtractComplete = false;
    private boolean _logQueries = false;
    /**
     * Supplies the numeric suffix that keeps Oracle temp table names distinct.
     */
    private Random _random = new Random();

    /**
     * No database work happens here; metadata is read lazily by the first public call.
     */
    public DBExtract(Connection conn, DADatabaseBase.DATABASE_TYPE dbType, String schema, boolean useDatabaseForeignKeys) {
        _dbType = dbType;
        _connection = conn;
        _schema = schema;
        _useDatabaseForeignKeys = useDatabaseForeignKeys;
    }

    public void setLogQueries(boolean logQueries) {
        _logQueries = logQueries;
    }

    /**
     * Takes effect only if set before the first metadata load, because generateMetaData runs at
     * most once; a null dir leaves caching off.
     */
    public void setMetadataCacheDir(String dir) {
        if (dir != null) {
            _metadataCacheDir = new File(dir);
            if (!_metadataCacheDir.exists()) {
                _metadataCacheDir.mkdirs();
            }
        }
    }

    /**
     * A null argument keeps the current helper, which starts empty, so queries get no extra
     * conditions.
     */
    public void setExtraQualifiers(PropertyHelper qualifiers) {
        if (qualifiers != null) {
            _extraQualifiers = qualifiers;
        }
    }

    /**
     * Each property has the form "TABLE.COLUMN=TABLE.COLUMN". For
     * "ORDERS.CUSTOMER_ID=CUSTOMERS.ID" an IN key pointing to ORDERS is added to CUSTOMERS and an
     * OUT key pointing to CUSTOMERS is added to ORDERS, both marked as file-sourced.
     */
    public void loadForeignKeys(PropertyHelper helper) throws DAException {
        String val;
        String[] keys, vals;
        ForeignKey fk;

        // Metadata is loaded first so that file keys replace equal database keys and are not
        // replaced by a later load. Because the cache is written at the end of that load, file
        // keys never reach the cache files.
        generateMetaData();

        for (Object propertyKey : helper.getAllProperties().keySet()) {
            keys = propertyKey.toString().split("\\.");
            vals = helper.getProperty(propertyKey.toString()).split("\\.");

            // A key or value without exactly one dot is skipped with a warning.
            if ((keys.length == 2) && (vals.length == 2)) {
                fk = new ForeignKey(ForeignKey.SOURCE.FILE, ForeignKey.DIRECTION.IN, keys[0], keys[1], vals[1]);
                addForeignKey(vals[0], fk);

                if (_LOG.isDebugEnabled()) {
                    String msg = "loadForeignKeys loaded IN foreign key : " + fk + " for table ";
                    msg += vals[0] + " referring from " + keys[0];
                    _LOG.debug(_LOG_PREFIX + msg);
                }

                fk = new ForeignKey(ForeignKey.SOURCE.FILE, ForeignKey.DIRECTION.OUT, vals[0], vals[1], keys[1]);
                addForeignKey(keys[0], fk);

                if (_LOG.isDebugEnabled()) {
                    String msg = "loadForeignKeys loaded OUT foreign key : " + fk + " for table ";
                    msg += keys[0] + " referring to " + vals[0];
                    _LOG.debug(_LOG_PREFIX + msg);
                }
            } else {
                val = helper.getProperty(propertyKey.toString());
                String msg = "loadForeignKeys invalid line key [" + propertyKey + "] val [" + val + "]";
                _LOG.warn(_LOG_PREFIX + msg);
            }
        }
    }

    /**
     * The metadata maps are handed to SchemaGenerator as they stand, including any file keys added
     * by loadForeignKeys.
     */
    public String generateXSD(String startingTable, String rootElement, String schema) throws DAException {
        String xsd;
        SchemaGenerator schemaGenerator;

        generateMetaData();
        schemaGenerator = new SchemaGenerator(_columns, _foreignKeys, schema, _useDatabaseForeignKeys);
        xsd = schemaGenerator.generate(startingTable, rootElement);

        if (_LOG.isDebugEnabled()) {
            String msg = "generateXSD created XSD\n" + xsd;
            _LOG.debug(_LOG_PREFIX + msg);
        }

        return xsd;
    }

    /**
     * Lists only database-sourced keys as "table.referenceColumn=otherTable.keyColumn" lines, in
     * the same shape that loadForeignKeys reads. Because every relation is stored from both ends,
     * each one usually appears twice, once per direction.
     */
    public String getDatabaseForeignKeyStrings() throws DAException {
        StringBuilder sb = new StringBuilder();
        String refCol;
        List<ForeignKey> fks;
        TreeSet<ForeignKey> fkSorted;
        ArrayList<String> keys = new ArrayList<String>();

        generateMetaData();

        keys.addAll(_foreignKeys.keySet());
        // Tables are sorted so that the output is the same from run to run even though
        // _foreignKeys is a HashMap.
        Collections.sort(keys);

        for (String table : keys) {
            fks = _foreignKeys.get(table);
            // The TreeSet orders keys by ForeignKey's natural ordering and collapses keys that
            // compare equal.
            fkSorted = new TreeSet<ForeignKey>();
            fkSorted.addAll(fks);

            for (ForeignKey fk : fkSorted) {
                if (fk.getSource() == ForeignKey.SOURCE.DB) {
                    refCol = fk.getReferenceColumn();
                    sb.append(table).append('.').append(refCol).append('=').append(fk.getTable()).append('.');
                    sb.append(fk.getKeyColumn()).append('\n');
                }
            }
        }

        return sb.toString();
    }

    /**
     * Builds nested objects by hand: each table maps "direction -> table" groups to a list of
     * "source -> reference column -> key column" strings. Values are written without escaping, and
     * a schema with no keys yields "{}".
     */
    public String getJSONForeignKeyMap() throws DAException {
        List<String> group;
        StringBuilder sb = new StringBuilder("{");
        TreeMap<String, List<String>> results;
        String next;
        ArrayList<String> keys = new ArrayList<String>();

        generateMetaData();

        keys.addAll(_foreignKeys.keySet());
        Collections.sort(keys);

        for (String table : keys) {
            sb.append('"').append(table).append("\": {\n");
            // A TreeMap sorts the groups by their label and gathers the keys that share one
            // direction and one target table.
            results = new TreeMap<String, List<String>>();

            for (ForeignKey fk : _foreignKeys.get(table)) {
                next = fk.getDirection() + " -> " + fk.getTable();
                group = results.get(next);
                if (group == null) {
                    group = new LinkedList<String>();
                    results.put(next, group);
                }
                group.add(fk.getSource() + " -> " + fk.getReferenceColumn() + " -> " + fk.getKeyColumn());
            }

            for (String groupKey : results.keySet()) {
                sb.append("  \"").append(groupKey).append("\": [\n");
                for (String groupVal : results.get(groupKey)) {
                    sb.append("    \"").append(groupVal).append("\",\n");
                }
                // Each element is written followed by ",\n", so the comma of the last element sits
                // two characters from the end and is removed here.
                removeTrailingComma(sb, 2);
                sb.append("  ],\n");
            }
            removeTrailingComma(sb, 2);
            sb.append("},\n");
        }
        // When no table was written, only "{" is in the builder; removeTrailingComma then finds no
        // comma and changes nothing.
        removeTrailingComma(sb, 2);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Returns one XML string per row of the starting table that matches qualifier, keyed by that
     * row's primary key values or, when those are absent, by its internal row id.
     */
    public Map<String, String> extractData(String startingTable, String rootElement, String qualifier) throws SQLException,
            ParseException, DAException {
        StringBuilder xmlResult, resultKey;
        Map<String, String> results = new HashMap<String, String>();

        generateMetaData();

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "extractData extract for starting table [" + startingTable + "]");
        }

        long timing = System.currentTimeMillis();
        // The root query registers the root's temp table under the plain table name, which
        // tempTableName(startingTable, null) returns and loadDependencies looks up, so this call
        // must come first.
        executeQuery(startingTable, null, qualifier);
        loadDependencies(startingTable, null, null);

        if (_LOG.isInfoEnabled()) {
            String msg = "extractData extraction took " + (System.currentTimeMillis() - timing) + " ms";
            _LOG.info(_LOG_PREFIX + msg);
        }

        timing = System.currentTimeMillis();

        Map<String, Map<String, String>> primaryResults = _workingResults.get(startingTable);
        if (primaryResults != null) {
            for (String key : primaryResults.keySet()) {
                // Each top-level row gets its own builder, and rootElement wraps only this
                // outermost element.
                xmlResult = generateXML(key, startingTable, null, startingTable, rootElement, new StringBuilder());

                resultKey = new StringBuilder();
                Map<String, String> resultVals = primaryResults.get(key);
                String next;

                // With primary key columns ID=42 and REGION=7 the key is built as
                // "ID-42-REGION-7-", and the trailing dash is removed below; empty or null key
                // values are left out.
                for (String pkColumn : _primaryKeys.get(startingTable)) {
                    next = resultVals.get(pkColumn);
                    if (StringUtils.isNotEmpty(next)) {
                        resultKey.append(pkColumn).append('-').append(next).append('-');
                    }
                }

                if (resultKey.length() > 0) {
                    resultKey.deleteCharAt(resultKey.length() - 1);
                    results.put(resultKey.toString(), xmlResult.toString());
                } else {
                    results.put(key, xmlResult.toString());
                }
            }
        }
        // Runs after XML generation; the generation reads only the in-memory maps, not the temp
        // tables.
        dropTempTables();

        if (_LOG.isInfoEnabled()) {
            String msg = "extractData XML generation took " + (System.currentTimeMillis() - timing) + " ms";
            _LOG.info(_LOG_PREFIX + msg);
        }

        return results;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (String table : _columns.keySet()) {
            sb.append("TABLE ").append(table).append(", COLUMNS ").append(_columns.get(table));
            sb.append(", IMPORTED FOREIGN KEYS ").append(_foreignKeys.get(table));
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Reads the metadata at most once per instance. Each table returned by getTables is processed
     * in turn: its columns, its keys in both directions and its primary key columns.
     */
    private void generateMetaData() throws DAException {
        DatabaseMetaData metadata;
        ResultSet tables, columnRS, primaryKeysRS, importedKeyRS, exportedKeyRS;
        HashMap<String, Column> columns;
        String foreignTable, table, msg, name;
        List<String> primaryKeys;
        ForeignKey fk;

        if (_metaDataExtractComplete) {
            if (_LOG.isDebugEnabled()) {
                _LOG.debug(_LOG_PREFIX + "generateMetaData metadata extraction is complete");
            }
            return;
        }

        // The cached maps replace the empty ones only when all three files load; a stale cache is
        // used without any check against the database.
        if (loadAllFromCache()) {
            _metaDataExtractComplete = true;
            if (_LOG.isDebugEnabled()) {
                _LOG.debug(_LOG_PREFIX + "generateMetaData metadata loaded from cache");
            }
            _LOG.warn(_LOG_PREFIX + "generateMetaData LOADING METADATA FROM CACHE");
            _LOG.warn(_LOG_PREFIX + "generateMetaData IF SOURCE DATABASE HAS CHANGED, CLEAR DIRECTORY");
            return;
        }

        try {
            metadata = _connection.getMetaData();
            // Null catalog, name pattern and types ask JDBC for every table-like object in the
            // schema.
            tables = metadata.getTables(null, _schema, null, null);

            while (tables.next()) {
                columns = new HashMap<String, Column>();
                table = tables.getString("TABLE_NAME");

                columnRS = metadata.getColumns(null, _schema, table, null);

                while (columnRS.next()) {
                    name = columnRS.getString("COLUMN_NAME");
                    columns.put(name, new Column(name, columnRS.getInt("DATA_TYPE")));
                }
                columnRS.close();

                _columns.put(table, columns);

                if (_LOG.isDebugEnabled()) {
                    msg = "generateMetaData generated columns : " + columns + " for table " + table;
                    _LOG.debug(_LOG_PREFIX + msg);
                }

                // Imported keys, where this table refers to another, become OUT keys of this
                // table; exported keys, where another table refers to this one, become IN keys. A
                // relation between two tables in the schema is therefore recorded from both of its
                // ends.
                importedKeyRS = metadata.getImportedKeys(null, _schema, table);

                while (importedKeyRS.next()) {
                    foreignTable = importedKeyRS.getString("PKTABLE_NAME");
                    fk = new ForeignKey(ForeignKey.SOURCE.DB, ForeignKey.DIRECTION.OUT, foreignTable,
                            importedKeyRS.getString("PKCOLUMN_NAME"), importedKeyRS.getString("FKCOLUMN_NAME"));
                    addForeignKey(table, fk);
                }
                importedKeyRS.close();

                exportedKeyRS = metadata.getExportedKeys(null, _schema, table);

                while (exportedKeyRS.next()) {
                    foreignTable = exportedKeyRS.getString("FKTABLE_NAME");
                    fk = new ForeignKey(ForeignKey.SOURCE.DB, ForeignKey.DIRECTION.IN, foreignTable,
                        exportedKeyRS.getString("FKCOLUMN_NAME"), exportedKeyRS.getString("PKCOLUMN_NAME"));
                    addForeignKey(table, fk);
                }
                exportedKeyRS.close();

                if (_LOG.isDebugEnabled()) {
                    msg = "generateMetaData generated foreign keys : " + _foreignKeys.get(table);
                    msg += " for table " + table;
                    _LOG.debug(_LOG_PREFIX + msg);
                }

                primaryKeysRS = metadata.getPrimaryKeys(null, _schema, table);
                primaryKeys = new LinkedList<String>();

                while (primaryKeysRS.next()) {
                    primaryKeys.add(primaryKeysRS.getString("COLUMN_NAME"));
                }
                primaryKeysRS.close();

                _primaryKeys.put(table, primaryKeys);

                if (_LOG.isDebugEnabled()) {
                    msg = "generateMetaData generated primarykeys : " + primaryKeys;
                    msg += " for table " + table;
                    _LOG.debug(_LOG_PREFIX + msg);
                }

                // Writes a progress line each time the number of loaded tables reaches a multiple
                // of 50.
                if ((_columns.size() % 50) == 0) {
                    if (_LOG.isInfoEnabled()) {
                        msg = "generateMetaData loaded " + _columns.size() + " tables";
                        _LOG.info(_LOG_PREFIX + msg);
                    }
                }
            }
            tables.close();

            // An empty schema throws, and _metaDataExtractComplete stays false, so the next public
            // call tries the load again.
            if (_columns.isEmpty()) {
                throw new DAException("no tables found for schema " + _schema);
            }
        } catch (SQLException sqle) {
            throw new DAException("unable to load metatdata: " + sqle.getMessage(), sqle);
        }

        // The cache files are written only after a full database load, never after a cache load.
        addToCache(_CACHED_COLUMNS, _columns);
        addToCache(_CACHED_FOREIGN_KEYS, _foreignKeys);
        addToCache(_CACHED_PRIMARY_KEYS, _primaryKeys);
        _metaDataExtractComplete = true;
    }

    /**
     * Returns true only when all three maps come back; missing files or an unset cache directory
     * give false. A read error is logged and also gives false, in which case generateMetaData goes
     * on to a database load.
     */
    private boolean loadAllFromCache() {
        try {
            long timing = System.currentTimeMillis();
            _columns = (Map<String, Map<String, Column>>) loadFromCache(_CACHED_COLUMNS);
            _foreignKeys = (Map<String, List<ForeignKey>>) loadFromCache(_CACHED_FOREIGN_KEYS);
            _primaryKeys = (Map<String, List<String>>) loadFromCache(_CACHED_PRIMARY_KEYS);

            if ((_columns == null) || (_primaryKeys == null) || (_foreignKeys == null)) {
                // just in case one of them was loaded - all or nothing policy
                _columns = new HashMap<String, Map<String, Column>>();
                _primaryKeys = new HashMap<String, List<String>>();
                _foreignKeys = new HashMap<String, List<ForeignKey>>();
                return false;
            }

            _LOG.info(_LOG_PREFIX + "loadAllFromCache load took " + (System.currentTimeMillis() - timing) + " ms");
            return true;
        } catch (Exception e) {
            _LOG.error(_LOG_PREFIX + "loadAllFromCache unable to load from cache", e);
            return false;
        }
    }

    /**
     * Returns null when no cache directory is set or when "<type>.ser" does not exist, which
     * loadAllFromCache treats as a cache miss.
     */
    private Object loadFromCache(String type) throws IOException, ClassNotFoundException {
        if (_metadataCacheDir == null) {
            return null;
        }

        File localFile = new File(_metadataCacheDir, type + ".ser");
        if (!localFile.exists()) {
            return null;
        }

        InputStream fileStream = new FileInputStream(localFile);
        InputStream buffer = new BufferedInputStream(fileStream);

        try {
            ObjectInput input = new ObjectInputStream(buffer);
            return input.readObject();
        } finally {
            IOUtils.closeQuietly(buffer);
            IOUtils.closeQuietly(fileStream);
        }
    }

    /**
     * Overwrites "<type>.ser" with the serialized map. Failures are logged and not thrown, so a
     * cache that cannot be written never stops the extraction.
     */
    private void addToCache(String type, Object data) {
        if (_metadataCacheDir == null) {
            return;
        }

        File localFile = new File(_metadataCacheDir, type + ".ser");
        OutputStream fileStream = null;
        OutputStream buffer = null;

        try {
            fileStream = new FileOutputStream(localFile);
            buffer = new BufferedOutputStream(fileStream);
            ObjectOutput output = new ObjectOutputStream(buffer);
            output.writeObject(data);
        } catch (Exception e) {
            _LOG.error(_LOG_PREFIX + "addToCache unable to serialize", e);
        } finally {
            IOUtils.closeQuietly(buffer);
            IOUtils.closeQuietly(fileStream);
        }
    }

    /**
     * Runs one select on table, merges its rows into _workingResults, registers the row links for
     * every enabled key, and then creates the temp table that the next level of loadDependencies
     * reads.
     */
    private void executeQuery(String table, ForeignKey referenceKey, String qualifier) throws SQLException, DAException {
        Map<String, String> vals;
        Map<String, Column> columns = null;
        List<ForeignKey> fks;
        List<String> keys;
        ResultSet resultSet;
        StringBuilder query, idBuilder;
        Map<String, Map<String, String>> results;
        String id, val, lookup, msg, tableQualifier, allQualifier;
        PreparedStatement stmt;

        if (_LOG.isDebugEnabled()) {
            msg = "executeQuery for table [" + table + "] reference key [" + referenceKey + "]";
            MigrationLog.UTIL.debug(_LOG_PREFIX + msg + " qualifier [" + qualifier + "]");
        }

        // Rows from an earlier query on the same table are kept, and new rows are added to them.
        results = _workingResults.get(table);

        if (results == null) {
            results = new HashMap<String, Map<String, String>>();
        }

        columns = _columns.get(table);

        // A table that is missing from the metadata, for example one named by a key file but
        // absent from the schema, stops the extraction here.
        if ((columns == null) || columns.isEmpty()) {
            msg = "no columns for table [" + table + "]";
            throw new DAException(_LOG_PREFIX + msg);
        }

        query = new StringBuilder();
        query.append("select ");
        // The select list is the string form of each Column joined with commas, in the map's
        // iteration order, which the row loop below uses too.
        query.append(StringUtils.join(columns.values(), ","));
        query.append(" from ").append(qualifyTable(table));

        if (StringUtils.isNotEmpty(qualifier)) {
            query.append(" where ").append(qualifier);
        }

        // Conditions are combined with "and". A caller qualifier "ID in (...)", a table qualifier
        // "STATUS='A'" and an ALLTABLES qualifier "DELETED=0" give "where ID in (...) and
        // STATUS='A' and DELETED=0".
        tableQualifier = _extraQualifiers.getProperty(table);
        allQualifier = _extraQualifiers.getProperty(_QUALIFIER_ALL);

        if (StringUtils.isNotEmpty(tableQualifier)) {
            if (StringUtils.isNotEmpty(qualifier)) {
                query.append(" and ").append(tableQualifier);
            } else {
                query.append(" where ").append(tableQualifier);
            }
        }

        if (StringUtils.isNotEmpty(allQualifier)) {
            if (StringUtils.isNotEmpty(qualifier) || StringUtils.isNotEmpty(tableQualifier)) {
                query.append(" and ").append(allQualifier);
            } else {
                query.append(" where ").append(allQualifier);
            }
        }

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "executeQuery query\n\n" + query + "\n\n");
        }

        if (_logQueries) {
            _LOG.warn(_LOG_PREFIX + "executeQuery query\n\n" + query + "\n\n");
        }

        stmt = _connection.prepareStatement(query.toString());
        resultSet = stmt.executeQuery();

        while (resultSet.next()) {
            vals = new HashMap<String, String>();
            idBuilder = new StringBuilder();

            // The row id is every column value followed by a dash, so the values 7, "abc" and null
            // give "7-abc-null-"; identical rows therefore share one id.
            for (Column column : columns.values()) {
                val = resultSet.getString(column.getName());
                vals.put(column.getName(), val);
                idBuilder.append(val).append('-');
            }

            id = idBuilder.toString();

            // When the same row id arrives again, the values stored first are kept.
            if (!results.containsKey(id)) {
                results.put(id, vals);
            }

            if ((_foreignKeys != null) && (_foreignKeys.get(table) != null)) {
                for (ForeignKey fk : _foreignKeys.get(table)) {
                    // Database keys are ignored unless _useDatabaseForeignKeys is set; file keys
                    // are always processed.
                    if (!_useDatabaseForeignKeys && (fk.getSource() != ForeignKey.SOURCE.FILE)) {
                        continue;
                    }

                    if (fk.getDirection() == ForeignKey.DIRECTION.OUT) {
                        // For an OUT key, this row refers to another table, so its id is appended
                        // to the list under "thisTable-otherTable:value", and generateXML later
                        // nests it under the referred row.
                        lookup = generateForeignKeyLookup(table, fk.getTable(), fk, vals);
                        if (lookup != null) {
                            keys = _workingForeignKeys.get(lookup);
                            if (keys == null) {
                                keys = new LinkedList<String>();
                                _workingForeignKeys.put(lookup, keys);
                            }

                            if (!keys.contains(id)) {
                                keys.add(id);
                            }
                        }
                    } else {
                        // For an IN key, another table refers to this row, so
                        // "otherTable-thisTable:value" maps to this row's id, which generateXML
                        // later uses to find the one referred row.
                        lookup = generateForeignKeyLookup(fk.getTable(), table, fk, vals);
                        if (lookup != null) {
                            _foreignKeyLookups.put(lookup, id);
                        }
                    }
                }
            }
        }
        resultSet.close();
        stmt.close();

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "executeQuery found " + results + " for table " + table);
        }

        _workingResults.put(table, results);
        fks = _foreignKeys.get(table);

        // The temp table is filled with the caller's qualifier alone, not with the extra
        // qualifiers added above. A logical name that is already registered keeps its first table
        // and is not created again.
        String tempTableName = tempTableName(table, referenceKey);
        if ((fks != null) && !_foreignKeyTempTables.containsKey(tempTableName)) {
            createTempTable(table, tempTableName, qualifier, fks);
        } else {
            if (_LOG.isDebugEnabled()) {
                _LOG.debug(_LOG_PREFIX + "executeQuery skip temp table for : " + table);
            }
        }
    }

    /**
     * With schema "APP", table "ORDERS" becomes "APP.ORDERS"; an empty schema leaves the name as
     * it is.
     */
    private String qualifyTable(String table) {
        return (StringUtils.isEmpty(_schema) ? table : _schema + "." + table);
    }

    /**
     * Builds "referrer-referred:value" from the key's reference column in vals. For example,
     * ORDERS, CUSTOMERS and a value of 42 give "ORDERS-CUSTOMERS:42". It returns null when that
     * column is empty or missing, so no link is recorded or followed.
     */
    private String generateForeignKeyLookup(String referrerTable, String referredTable, ForeignKey fk, Map<String, String> vals) throws DAException {
        String val, msg;
        StringBuilder fkStr;

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "generateForeignKey foreign key " + fk);
        }

        val = vals.get(fk.getReferenceColumn());

        if (StringUtils.isEmpty(val)) {
            return null;
        }

        fkStr = new StringBuilder(referrerTable).append("-").append(referredTable).append(':').append(val);

        if (_LOG.isDebugEnabled()) {
            msg = "generateForeignKey key : " + fkStr + " for reference " + referrerTable + "-" + referredTable + ", vals" + vals;
            _LOG.debug(_LOG_PREFIX + msg);
        }

        return fkStr.toString();
    }

    /**
     * Appends the XML for one row to the shared xmlResult and recurses into linked rows, so the
     * whole tree for a starting row is built in a single builder.
     */
    private StringBuilder generateXML(String key, String table, String parentTable, String elementName, String root, StringBuilder xmlResult)
            throws ParseException, DAException {
        HashMap<String, XMLField> fields;
        Map<String, Column> columns;
        List<ForeignKey> fks;
        List<String> workingFKs;
        Map<String, String> nextResult;
        Column column;
        String fkKey, fkStr, msg;
        XMLField columnField;
        TreeSet<XMLField> sorted;

        if (_LOG.isDebugEnabled()) {
            msg = "generateXML key : " + key + ", table " + table + ", parent " + parentTable;
            _LOG.debug(_LOG_PREFIX + msg + ", element name " + elementName);
        }

        columns = _columns.get(table);
        fks = _foreignKeys.get(table);
        // A key that has no stored row yields an element that holds only the nested key elements.
        nextResult = _workingResults.get(table).get(key);

        fields = new HashMap<String, XMLField>();

        // Only the top-level call passes root; recursive calls pass null, so the wrapper appears
        // once.
        if (StringUtils.isNotEmpty(root)) {
            xmlResult.append('<').append(root).append('>');
        }

        xmlResult.append('<').append(elementName).append('>');

        if (nextResult != null) {
            for (String resultKey : nextResult.keySet()) {
                XMLField xmlField = new XMLField();
                xmlField._name = resultKey;
                column = columns.get(resultKey);
                xmlField._value = Extract.formatData(column, nextResult.get(resultKey), _dbType);
                fields.put(xmlField._name, xmlField);
            }
        }

        if (fks != null) {
            for (ForeignKey fk : fks) {
                if (!_useDatabaseForeignKeys && (fk.getSource() != ForeignKey.SOURCE.FILE)) {
                    continue;
                }

                XMLField xmlField = new XMLField();

                if (fk.getDirection() == ForeignKey.DIRECTION.OUT) {
                    // for outbound foreign keys, remove the column in the primary table that defines the foreign key
                    columnField = fields.get(fk.getReferenceColumn());
                    if (columnField != null) {
                        fields.remove(columnField._name);
                    }
                }

                // Fields are keyed by name, so a key whose XML name equals a column name replaces
                // that column's field.
                xmlField._name = fk.getXMLColumnName();
                xmlField._foreignKey = fk;
                fields.put(xmlField._name, xmlField);
            }
        }

        // XMLField compares by name, so columns and nested key elements come out merged in
        // alphabetical order.
        sorted = new TreeSet<XMLField>();
        sorted.addAll(fields.values());

        for (XMLField field : sorted) {
            ForeignKey fk = field._foreignKey;
            if (fk != null) {
                // Only the table directly above is skipped; a link back to a table further up is
                // governed by what was loaded under _cyclicCheck.
                if (fk.getTable().equals(parentTable)) { // infinite loop check
                    continue;
                }

                if (fk.getDirection() == ForeignKey.DIRECTION.OUT) {
                    // An OUT key resolves to at most one referred row through _foreignKeyLookups,
                    // which is nested as a single child element.
                    fkStr = generateForeignKeyLookup(table, fk.getTable(), fk, nextResult);

                    if (fkStr != null) {
                        fkKey = _foreignKeyLookups.get(fkStr);

                        if (StringUtils.isNotEmpty(fkKey)) {
                            generateXML(fkKey, fk.getTable(), table, fk.getXMLColumnName(), null, xmlResult);
                        }
                    }
                } else {
                    // An IN key resolves to every referring row through _workingForeignKeys, and
                    // each one is nested in the order it was registered.
                    fkStr = generateForeignKeyLookup(fk.getTable(), table, fk, nextResult);

                    if (fkStr != null) {
                        workingFKs = _workingForeignKeys.get(fkStr);
                        if (workingFKs != null) {
                            for (String id : workingFKs) {
                                generateXML(id, fk.getTable(), table, fk.getXMLColumnName(), null, xmlResult);
                            }
                        }
                    }
                }
            } else { // empty values are not written
                if (StringUtils.isNotEmpty(field._value)) {
                    xmlResult.append("<").append(field._name).append(">");
                    // The value is escaped for XML, while the element name is written as it comes
                    // from the column name.
                    xmlResult.append(StringEscapeUtils.escapeXml(field._value));
                    xmlResult.append("</").append(field._name).append(">");
                }
            }
        }

        xmlResult.append("</").append(elementName).append(">");

        if (StringUtils.isNotEmpty(root)) {
            xmlResult.append("</").append(root).append(">");
        }

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "generateXML result\n" + xmlResult);
        }

        return xmlResult;
    }

    /**
     * Depth-first walk over the key graph. For each enabled key it queries the target table,
     * limited to rows whose key column is among this table's reference values, and then recurses
     * into the target table with this table as its parent.
     */
    private void loadDependencies(String table, ForeignKey referringKey, String parentTable) throws SQLException, DAException {
        StringBuilder qualifier;
        List<ForeignKey> fks;
        String tempTable;

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "loadDependencies for table " + table);
        }

        fks = _foreignKeys.get(table);
        if (fks == null) {
            return;
        }

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "loadDependencies foreign keys " + fks);
        }

        for (ForeignKey fk : fks) {
            if (!_useDatabaseForeignKeys && (fk.getSource() != ForeignKey.SOURCE.FILE)) {
                continue;
            }

            // The temp table holds this table's rows as loaded through referringKey; it is the
            // same one for every key in the loop.
            tempTable = _foreignKeyTempTables.get(tempTableName(table, referringKey));
            if (tempTable == null) {
                // When createTempTable returned early because every key was skipped, this loop
                // also skips every key, so the exception is not reached in that case.
                throw new DAException("no temp table created for " + table + " temp name " + tempTableName(table, fk));
            }

            qualifier = new StringBuilder();

            // For a key with key column CUSTOMER_ID and reference column ID, the condition is
            // "CUSTOMER_ID in (select ID from <temp>)".
            qualifier.append(fk.getKeyColumn()).append(" in ").append("(").append("select ").append(fk.getReferenceColumn());
            qualifier.append(" from ").append(tempTable).append(")");

            // The query and the recursion happen only when _cyclicCheck reports no loop for this
            // table, key and parent.
            if (!_cyclicCheck.isLoop(table, fk, parentTable)) {
                executeQuery(fk.getTable(), fk, qualifier.toString());
                loadDependencies(fk.getTable(), fk, table);
            }
        }
    }

    /**
     * A key that equals fk under ForeignKey.equals is removed and fk is appended, so a file key
     * replaces an equal database key and its position moves to the end.
     */
    private void addForeignKey(String table, ForeignKey fk) {
        List<ForeignKey> tableKeys = _foreignKeys.get(table);

        if (tableKeys == null) {
            tableKeys = new LinkedList<ForeignKey>();
            _foreignKeys.put(table, tableKeys);
        }

        // replace any existing foreign keys
        tableKeys.remove(fk);
        tableKeys.add(fk);
    }

    /**
     * Copies the distinct reference columns of the enabled keys from the rows matching qualifier
     * into a database-specific temp table, then registers its physical name under tempTableName.
     */
    private void createTempTable(String table, String tempTableName, String qualifier, List<ForeignKey> fks) throws DAException, SQLException {
        HashSet<String> done;
        StringBuilder query, columns;
        PreparedStatement stmt;
        String refCol, tempTable;

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "createTempTable create temp table for [" + table + "]");
        }

        // Reached only when a table has an empty key list.
        if (fks.isEmpty()) {
            throw new DAException("no foreign keys defined for " + table);
        }

        query = new StringBuilder();
        columns = new StringBuilder();
        done = new HashSet<String>();

        // Two keys that share one reference column add that column only once, so the select list
        // holds no duplicate column names.
        for (ForeignKey fk : fks) {
            if (!_useDatabaseForeignKeys && (fk.getSource() != ForeignKey.SOURCE.FILE)) {
                continue;
            }

            refCol = fk.getReferenceColumn();
            if (!done.contains(refCol)) {
                columns.append(refCol);
                columns.append(',');
                done.add(refCol);
            }
        }

        // Every key was skipped, so no dependency is read through a temp table of this table.
        if (columns.length() == 0) {
            return;
        }
        columns.deleteCharAt(columns.length() - 1);

        // SQL Server uses "select ... into", H2 uses "create local temporary table ... as select",
        // and Oracle uses a global temporary table with "on commit preserve rows", so the rows
        // outlive commits in the session.
        switch (_dbType) {
            case SQLSERVER:
                tempTable = qualifyTable(_H2_AND_SQLSERVER_TMP_TABLE_PREFIX + tempTableName);
                query.append("select ");
                query.append(columns.toString());
                query.append(" into ").append(tempTable).append(" from ").append(qualifyTable(table));
                if (StringUtils.isNotEmpty(qualifier)) {
                    query.append(" where ").append(qualifier);
                }
                break;
            case H2:
                tempTable = qualifyTable(_H2_AND_SQLSERVER_TMP_TABLE_PREFIX + tempTableName);
                query.append("create local temporary table ");
                query.append(tempTable);
                query.append(" as select ");
                query.append(columns.toString());
                query.append(" from ").append(qualifyTable(table));
                if (StringUtils.isNotEmpty(qualifier)) {
                    query.append(" where ").append(qualifier);
                }
                break;
            case ORACLE:
                // truncate the name to 18 characters and add a random suffix
                tempTable = tempTableName;
                if (tempTable.length() > 18) {
                    tempTable = tempTable.substring(0, 18);
                }
                tempTable = _ORACLE_TMP_TABLE_PREFIX + tempTable + _random.nextInt(99999);
                tempTable = qualifyTable(tempTable);

                query.append("create global temporary table ");
                query.append(tempTable);
                query.append(" on commit preserve rows as select ");
                query.append(columns.toString());
                query.append(" from ").append(qualifyTable(table));
                if (StringUtils.isNotEmpty(qualifier)) {
                    query.append(" where ").append(qualifier);
                }
                break;
            default:
                throw new DAException("unsupported database type " + _dbType);
        }

        if (_LOG.isDebugEnabled()) {
            _LOG.debug(_LOG_PREFIX + "createTempTable temp table query\n\n" + query.toString() + "\n\n");
        }

        if (_logQueries) {
            _LOG.warn(_LOG_PREFIX + "createTempTable temp table query\n\n" + query.toString() + "\n\n");
        }

        stmt = _connection.prepareStatement(query.toString());
        try {
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }

        // Registered under the logical name, which executeQuery checks and loadDependencies looks
        // up; the physical name is what the "in (select ...)" subquery reads.
        _foreignKeyTempTables.put(tempTableName, tempTable);
    }

    /**
     * Oracle global temporary tables are schema objects that outlive the session, so the ones this
     * extraction created are emptied, which releases them, and dropped. H2 and SQL Server temporary
     * tables end with the session.
     */
    private void dropTempTables() throws SQLException {
        if (_dbType != DADatabaseBase.DATABASE_TYPE.ORACLE) {
            return;
        }

        for (String tempTable : _foreignKeyTempTables.values()) {
            for (String ddl : new String[] {"truncate table ", "drop table "}) {
                PreparedStatement stmt = _connection.prepareStatement(ddl + tempTable);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
            }
        }
        // Emptying the map lets a later extraction on this instance create its Oracle temp tables
        // again instead of skipping names it believes already exist.
        _foreignKeyTempTables.clear();
    }

    /**
     * Names the temp table after the path used to reach the table. An IN key gives "<key's
     * table>_<key column>", an OUT key gives "<table>_<reference column>", and the root query,
     * with no key, gives the plain table name.
     */
    private String tempTableName(String table, ForeignKey fk) {
        String targetTable;
        String referringColumn;

        if (fk != null) {
            targetTable = fk.getDirection() == ForeignKey.DIRECTION.IN ? fk.getTable() : table;
            referringColumn = fk.getDirection() == ForeignKey.DIRECTION.IN ? fk.getKeyColumn() : fk.getReferenceColumn();

            return targetTable + "_" + referringColumn;
        }
        return table;
    }

    /**
     * With offset 2 and a builder ending in "x\",\n", the character two places from the end is the
     * comma, which is deleted; a negative index or any other character leaves the builder
     * unchanged.
     */
    private void removeTrailingComma(StringBuilder sb, int offset) {
        int i = sb.length() - offset;
        if (i >= 0 && sb.charAt(i) == ',') {
            sb.deleteCharAt(i);
        }
    }

    /**
     * One child of an XML element: either a column value, or a key whose linked rows are rendered
     * in its place.
     */
    private static class XMLField implements Comparable<XMLField> {
        private String _name, _value;
        private ForeignKey _foreignKey;

        @Override
        public boolean equals(Object obj) {
            // Equality, hashCode and ordering all use only _name, which keeps the TreeSet in
            // generateXML consistent and collapses fields with the same name.
            return (obj instanceof XMLField) && ((XMLField) obj)._name.equals(_name);
        }

        @Override
        public int hashCode() {
            return _name.hashCode();
        }

        @Override
        public int compareTo(XMLField xmlField) {
            return _name.compareTo(xmlField._name);
        }
    }
}
