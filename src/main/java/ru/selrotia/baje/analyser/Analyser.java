/*
 * Decides whether a user may run a SQL query by pulling database names out of the query text with
 * regular expressions and asking an AccessChecker about each. giveAccess first normalises the
 * query, then runs three independent checks. They cover every database read through from or join,
 * the database created or dropped, and the database written by insert, alter, create, attach,
 * detach, rename, truncate or drop table. All three must pass, and unqualified table names fall
 * back to a default database.
 */
package ru.selrotia.baje.analyser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapException;

import ru.selrotia.baje.accesschecker.AccessChecker;

public class Analyser {
    private final String configuredDefaultDataBase;
    private final AccessChecker dataBaseAccessChecker;

    public Analyser(String configuredDefaultDataBase, AccessChecker accessChecker) {
        this.configuredDefaultDataBase = configuredDefaultDataBase;
        this.dataBaseAccessChecker = accessChecker;
    }

    /**
     * @param query        input query
     * @param user         user from ldap or http
     * @param defaultDatabaseFromQuery default database form query, get from header or null
     * @return true if user can execute query
     * @throws BadTableString if a table name contains "." more than once
     */
    public boolean giveAccess(String query, String user, String defaultDatabaseFromQuery) throws BadTableString, LdapException {
        // if user send database in query, then will used this database in other way database from config
        String defaultDataBase = defaultDatabaseFromQuery == null ? configuredDefaultDataBase : defaultDatabaseFromQuery;

        // Normalising first is required: the patterns below assume single spaces and no backticks,
        // and removing quoted literals keeps text inside strings from matching a keyword pattern.
        query = prepareQueryForAnalyse(query);

        boolean readAccess = checkReadAccess(user, query, defaultDataBase);

        boolean manipulationAccess = checkDBMAnipulationAccess(user, query);

        boolean modifyAccess = ckeckModifyAccess(user, query, defaultDataBase);

        // All three checks always run even after one has failed, so an exception from a later
        // check still propagates.
        return modifyAccess && manipulationAccess && readAccess;
    }

    private boolean ckeckModifyAccess(String user, String query, String defaultDataBase) throws BadTableString, LdapException {
        // Null means the query needs no write access, so this check passes.
        String dataBaseToModify = getModifyedDataBase(query, defaultDataBase);
        if (dataBaseToModify != null) {
            // A rename also writes to each table after "to" and to each further pair after a comma.
            if (query.matches("(?i:.*rename * table.*)")) {
                // Example: after the split, " a.t1 to b.t2, c.t3 to d.t4" yields b.t2, c.t3 and
                // d.t4, so databases b, c and d are checked here and a by the return below.
                Matcher m = Pattern.compile("(?<=\\sto\\s|,\\s?)[^\\s,]+", Pattern.CASE_INSENSITIVE)
                        .matcher(query.split("(?i:rename * table)")[1]);
                while (m.find()) {
                    if (!dataBaseAccessChecker.checkModifyAccess(new Table(m.group(), defaultDataBase).getDatabaseName(), user)) {
                        return false;
                    }
                }
            }
            return dataBaseAccessChecker.checkModifyAccess(dataBaseToModify, user);
        }
        return true;
    }

    private boolean checkDBMAnipulationAccess(String user, String query) throws LdapException {
        String dataBaseToManipulation = dataBaseToManipulation(query);
        // Null means the query neither creates nor drops a database, so nothing needs checking.
        if (dataBaseToManipulation != null) {
            return dataBaseAccessChecker.checkDatabaseManipulationAccess(dataBaseToManipulation, user);
        }
        return true;
    }

    private boolean checkReadAccess(String user, String query, String defaultDataBase) throws BadTableString, LdapException {
        List<String> dataBaseListForSelect = giveSelectedDataBase(query, defaultDataBase);
        // Every database read must be allowed, and a query with no from or join yields an empty
        // list and passes.
        for (String d : dataBaseListForSelect) {
            if (!dataBaseAccessChecker.checkReadAccess(d, user)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param query query to database
     * @return name of database if this query creates or drops a database else return null
     */
    public String dataBaseToManipulation(String query) {

        // The "if not exists" and "if exists" forms are tested before the plain forms, because the
        // plain patterns also match them and would return "if" as the name.
        if (query.matches("(?i:.*create\\s+database\\s+if\\s+not\\s+exists.*)")) {

            String rightPart = query.split("(?i:create\\s+database\\s+if\\s+not\\s+exists)")[1];
            // StringUtils.split breaks on whitespace, so index 0 is the first word after the
            // keywords: "create database if not exists db1 engine x" gives db1.
            return StringUtils.split(rightPart)[0];
        } else if (query.matches("(?i:.*create\\s+database.*)")) {

            String rightPart = query.split("(?i:create\\s+database)")[1];
            return StringUtils.split(rightPart)[0];
        } else if (query.matches("(?i:.*drop\\s+database\\s+if\\s+exists.*)")) {

            String rightPart = query.split("(?i:drop\\s+database\\s+if\\s+exists)")[1];
            return StringUtils.split(rightPart)[0];
        } else if (query.matches("(?i:.*drop\\s+database.*)")) {

            String rightPart = query.split("(?i:drop\\s+database)")[1];
            return StringUtils.split(rightPart)[0];
        }
        return null;
    }

    private ArrayList<String> giveSelectedDataBase(String query, String defaultDataBase) throws BadTableString {
        ArrayList<String> result = new ArrayList<>();
        // a subquery's "(" with its first word, or a table after from or join (not array join) and
        // each further table listed after a comma
        String reg = "(?<=from\\s|(?<!array\\s)join\\s)(?:\\([^\\s,]*|[^\\s,]+(?:(?:\\s(?:as\\s)?[^\\s,]+)?\\s?,\\s?[^\\s,]+)*)";
        // Example: in "select * from db1.t1 as a, t2 b where x" the match is "db1.t1 as a, t2",
        // because each optional alias before a comma is consumed and the trailing " b" is left
        // since no comma follows.
        Pattern p = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);

        // Removing a quoted literal in prepareQueryForAnalyse can leave two spaces, which would
        // defeat the single-space lookbehinds, so whitespace is collapsed again.
        query = query.replaceAll("\t", " ");
        query = query.replaceAll("\\s{2,}", " ");

        Matcher m = p.matcher(query);

        while (m.find()) {
            // each listed table, without its alias
            for (String table : m.group().split(",")) {
                // Splitting "db1.t1 as a" on whitespace keeps "db1.t1", giving db1; a subquery
                // match such as "(select" has no dot and gives the default database, and a name
                // with two dots throws BadTableString.
                result.add(new Table(StringUtils.split(table)[0], defaultDataBase).getDatabaseName());
            }
        }

        return result;
    }

    /**
     * @param query query to database
     * @return query without backticks, slashes, backslashes and quoted literals, each run of
     * whitespace (line breaks included) as one space
     */
    public String prepareQueryForAnalyse(String query) {
        // Order matters: escaped quotes are removed before other backslashes and before literals,
        // so "'a\'b'" first becomes "'ab'" and then vanishes as one literal; the lazy match pairs
        // quotes left to right.
        return query.replaceAll("\\s+", " ").replaceAll("`", "").replaceAll("/", "").replaceAll("\\\\'", "").replaceAll("\\\\", "").replaceAll("\\'.*?\\'", "");
    }

    /**
     * @param query query to database
     * @return name of database for write access or null if Analyser can't found this database in query or
     * no need write access for query(example: SHOW TABLES)
     */

    public String getModifyedDataBase(String query, String defaultDataBase) throws BadTableString {

        // Branches are tried in order and the first match decides, so a query matching several
        // patterns reports only one database. " *" allows any number of spaces between keywords,
        // including none. Each "if (not) exists" form comes before its plain form so the name is
        // not read as "if".
        if (query.matches("(?i:.*insert * into.*)")) {
            String rightPart = query.split("(?i:insert * into)")[1];
            String destination = StringUtils.split(rightPart)[0];
            // Example: "insert into db1.t1 values (1)" gives db1, while "insert into t1 values
            // (1)" gives the default database.
            return new Table(destination, defaultDataBase).getDatabaseName();

        } else if (query.matches("(?i:.*alter * table.*)")) {
            String rightPart = query.split("(?i:alter * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*create * table * if * not * exists.*)")) {
            String rightPart = query.split("(?i:create * table * if * not * exists)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*create * table.*)")) {

            String rightPart = query.split("(?i:create * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*detach * table * if * exists.*)")) {
            String rightPart = query.split("(?i:detach * table * if * exists)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*detach * table.*)")) {
            String rightPart = query.split("(?i:detach * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*attach * table * if * exists.*)")) {
            String rightPart = query.split("(?i:attach * table * if * exists)")[1];
            String destination = StringUtils.split(rightPart)[0];
            return new Table(destination, defaultDataBase).getDatabaseName();

        } else if (query.matches("(?i:.*attach * table.*)")) {
            String rightPart = query.split("(?i:attach * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*rename * table.*)")) {
            // Only the first source table is returned here; ckeckModifyAccess checks the remaining
            // rename targets itself.
            String rightPart = query.split("(?i:rename * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        }

        // Truncate and drop are tried only when no earlier pattern matched, and null from both
        // means no write access is needed.
        String resCheckTruncate = checkTruncate(query, defaultDataBase);
        if (resCheckTruncate != null) return resCheckTruncate;

        return checkDrop(query, defaultDataBase);
    }

    private String checkTruncate(String query, String defaultDataBase) throws BadTableString {
        if (query.matches("(?i:.*truncate * table * if * exists.*)")) {
            String rightPart = query.split("(?i:truncate * table * if * exists)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*truncate * table.*)")) {
            String rightPart = query.split("(?i:truncate * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        }
        return null;
    }

    private String checkDrop(String query, String defaultDataBase) throws BadTableString {
        // The "if exists" forms come first for the same reason as above; "drop temporary table"
        // does not match the plain drop patterns because "temporary" sits between the keywords, so
        // it reaches the branches below.
        if (query.matches("(?i:.*drop * table * if * exists.*)")) {
            String rightPart = query.split("(?i:drop * table * if * exists)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*drop * table.*)")) {
            String rightPart = query.split("(?i:drop * table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*drop * temporary* table * if * exists.*)")) {
            String rightPart = query.split("(?i:drop * temporary* table * if * exists)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        } else if (query.matches("(?i:.*drop * temporary* table.*)")) {
            String rightPart = query.split("(?i:drop * temporary* table)")[1];
            String destination = StringUtils.split(rightPart)[0];

            return new Table(destination, defaultDataBase).getDatabaseName();
        }
        return null;
    }

}
