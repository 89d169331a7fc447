/*
 * Splits a possibly database-qualified table reference into table and database names, using a
 * default database when no qualifier is given.
 */
package ru.selrotia.baje.analyser;

public class Table {
    private String tableName;
    private String databaseName;

    public Table(String fromQuery, String defaultDataBase) throws BadTableString {
        // The dot is escaped because split takes a regex; "db1.t1" gives db1 and t1, "t1" the
        // default database, and "t1." also counts as one part because split drops trailing empty
        // strings.
        String[] split = fromQuery.split("\\.");
        // throw if string has "." more than one time
        if (split.length == 1) {
            tableName = split[0];
            databaseName = defaultDataBase;
        }
        else if (split.length == 2) {
            tableName = split[1];
            databaseName = split[0];

        }
        else {
            throw new BadTableString(fromQuery);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }
}
