/*
 * Covers how MCDBType finds a type from a name and login type or from a code, how it lists URLs
 * and how it checks JDBC URLs. It also covers ProcessHelper, which runs a command given as an
 * argument array. ProcessHelper refuses commands with shell metacharacters, reports what the
 * command wrote when it fails, and must finish commands with large output.
 */
package kd.bos.mc.init.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The database types, their connection strings, and the commands that run the schema scripts. */
class DatabaseRulesTest {

    @Test
    void typesAreFoundByCodeNameAndLoginType() {
        // The name postgresql with login type 2 gives PG. A null name with 1 also gives PG.
        assertEquals(MCDBType.PG, MCDBType.getByCode(MCDBType.getCode("postgresql", "2")));
        assertEquals(MCDBType.PG, MCDBType.getByCode(MCDBType.getCode(null, "1")));
        // An unknown code falls back to MYSQL.
        assertEquals(MCDBType.MYSQL, MCDBType.getByCode("no such"));
        // Addresses that already carry ports come back unchanged, and 5432 is not added.
        assertEquals("h1:1,h2:2", MCDBType.getURLs("h1:1,h2:2", 5432));
    }

    @Test
    void mysqlUrlsCarryNoParameters() throws Exception {
        // A MySQL URL is refused if it has query parameters or mentions allowLoadLocalInFile. PG
        // accepts ?ssl=true.
        assertThrows(Exception.class, () -> MCDBType.MYSQL.checkInvalidUrl("jdbc:mysql://h:3306/db?user=x"));
        assertThrows(Exception.class, () -> MCDBType.MYSQL.checkInvalidUrl("jdbc:mysql://h:3306/allowLoadLocalInFile"));
        MCDBType.PG.checkInvalidUrl("jdbc:postgresql://h:5432/db?ssl=true");
    }

    @Test
    void commandsAreRefusedOnInjectionAndReportTheirErrors() {
        // The | inside a separate argument is enough to refuse the whole command.
        ProcessHelper injected = new ProcessHelper(new String[] {"echo", "a|b"});
        assertFalse(injected.execute());
        assertEquals("该操作存在命令注入风险，请检查参数", injected.getMessage());

        ProcessHelper failing = new ProcessHelper(new String[] {"ls", "/no/such/file"});
        assertFalse(failing.execute());
        // The message carries what ls wrote about the missing file.
        assertTrue(failing.getMessage().startsWith("执行命令时出错：ls: cannot access"), failing.getMessage());
        assertTrue(new ProcessHelper(new String[] {"true"}).execute());
    }

    @Test
    void commandsWithMuchOutputFinish() {
        // 200000 lines of output must not stall the command. assertTimeoutPreemptively turns a
        // stall into a failure after 20 seconds instead of a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> assertTrue(new ProcessHelper(new String[] {"seq", "200000"}).execute()));
    }
}
