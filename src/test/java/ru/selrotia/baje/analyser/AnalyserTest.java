/*
 * Runs real query strings through Analyser with the rules MainConfig loads and checks which users
 * may run them. The database argument is the caller's current database: an unqualified table
 * resolves to it, and null falls back to the configured default database.
 */
package ru.selrotia.baje.analyser;

import org.junit.Test;

import ru.selrotia.baje.accesschecker.AccessCheckerFromFile;
import ru.selrotia.baje.config.MainConfig;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

/**
 * Rules of application.conf: reader reads default and system; writer also writes default and
 * creates or drops the database sandbox.
 */
public class AnalyserTest {

    private final MainConfig config = new MainConfig();
    private final Analyser analyser = new Analyser(config.defaultDataBase(), new AccessCheckerFromFile(config));

    private boolean reader(String query, String database) throws Throwable {
        return analyser.giveAccess(query, "reader", database);
    }

    private boolean writer(String query) throws Throwable {
        // writer always queries with no current database, so its unqualified tables land in the
        // default one.
        return analyser.giveAccess(query, "writer", null);
    }

    @Test
    public void readNeedsReadAccessToEachDatabase() throws Throwable {
        assertThat(reader("SELECT * FROM system.tables", null)).isTrue();
        assertThat(reader("SELECT * FROM t", null)).isTrue();
        // The same unqualified table now resolves to sandbox, where reader has no read grant.
        assertThat(reader("SELECT * FROM t", "sandbox")).isFalse();
        // Tables inside subqueries, joins and comma lists each count, so one forbidden database
        // fails the whole query.
        assertThat(reader("SELECT * FROM system.tables WHERE name IN (SELECT name FROM sandbox.t)", null)).isFalse();
        assertThat(reader("SELECT * FROM system.one ANY LEFT JOIN sandbox.t USING dummy", null)).isFalse();
        assertThat(reader("SELECT * FROM system.one AS o, sandbox.t", null)).isFalse();
    }

    @Test
    public void tableChangesNeedWriteAccess() throws Throwable {
        for (String query : new String[]{
                "INSERT INTO default.t VALUES (1)",
                "CREATE TABLE t (x UInt8) ENGINE = Memory",
                "DROP TABLE IF EXISTS default.t"}) {
            assertThat(reader(query, null)).as(query).isFalse();
            assertThat(writer(query)).as(query).isTrue();
        }
        // Write rights are per database: writer may insert into default but not into system.
        assertThat(writer("INSERT INTO system.t VALUES (1)")).isFalse();
        assertThat(writer("RENAME TABLE default.a TO default.b")).isTrue();
        // Both sides of a rename are checked, so a target in system fails even though the source
        // is allowed.
        assertThat(writer("RENAME TABLE default.a TO system.a")).isFalse();
    }

    @Test
    public void databaseCreateAndDropNeedDbManipulationAccess() throws Throwable {
        assertThat(writer("CREATE DATABASE IF NOT EXISTS sandbox")).isTrue();
        assertThat(writer("DROP DATABASE sandbox")).isTrue();
        // Database manipulation is granted per database name, and only sandbox is listed for
        // writer.
        assertThat(writer("CREATE DATABASE other")).isFalse();
        assertThat(reader("DROP DATABASE IF EXISTS sandbox", null)).isFalse();
    }

    @Test
    public void tableWithTwoDotsThrows() {
        // Three dot-separated parts cannot be database.table, so Analyser throws BadTableString
        // carrying the raw table text.
        assertThat(catchThrowable(() -> reader("SELECT * FROM a.b.c", null)))
                .isInstanceOf(BadTableString.class)
                .hasMessage("a.b.c");
    }

    @Test
    public void wordsThatHoldInsertOrAlterAreReads() throws Throwable {
        // Keywords must match as whole words; an alias or column name that merely contains one
        // stays a read.
        assertThat(reader("SELECT 1 AS inserted", null)).isTrue();
        assertThat(reader("SELECT altered_at FROM default.t", null)).isTrue();
    }

    @Test
    public void lineBreaksDoNotHideWrites() throws Throwable {
        // A trailing or inner newline must not keep an insert or create from being seen as a
        // write.
        assertThat(reader("INSERT INTO default.t VALUES (1)\n", null)).isFalse();
        assertThat(reader("CREATE DATABASE x\n", null)).isFalse();
        assertThat(reader("CREATE TABLE\ndefault.t (x UInt8)\nENGINE = Memory", null)).isFalse();
    }
}
