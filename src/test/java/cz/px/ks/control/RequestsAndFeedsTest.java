/*
 * Checks that one started KS answers requests written into DR_IN and runs the feeds. Each answer
 * is read as "nako|count". Records land in dr_it, in a mapped dl_ table, or in the feed tables
 * dr_dt and dr_dt_pse, with feed state kept in stav_ks. All tests share one static
 * TestEnvironment, started once in start and terminated in stop, so rows from earlier tests stay
 * in the database. Each test therefore uses its own cisprik range (101…, 201…, 301…, 401) to keep
 * its rows apart.
 */
package cz.px.ks.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.TestEnvironment;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Requests from DR_IN and the feeds, through one started KS.
 */
class RequestsAndFeedsTest {

    private static TestEnvironment ks;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        ks = new TestEnvironment(dir);
        // The schema is reset before dr_pt_pse is dropped and before the start, so
        // feedWithoutItsTableIsRefused meets a feed whose table is gone.
        ks.resetSchema();
        ks.sql("drop table dr_pt_pse");
        // The message supplier prints the collected texts only when the start fails.
        assertTrue(ks.start(), () -> ks.texts().toString());
    }

    @AfterAll
    static void stop() throws Exception {
        ks.terminate();
    }

    @Test
    void plainRequestIsAnsweredIntoDrIt() throws Exception {
        ks.request(101, 40101, "12345678");
        // "0000000|1" is the success code with one written record.
        assertEquals("0000000|1", ks.answer(101));
        // Each row keeps porcis, the service code and data, where data holds the answer fields
        // quoted, comma separated and padded to their defined lengths.
        assertEquals(List.of("1|40101|'12345678','Alfa a.s.                     ','Praha               '"),
                ks.rows("select porcis, kodslu, data from dr_it where cisprik = 101"));
    }

    @Test
    void simpleReturnValueIsOneRecord() throws Exception {
        ks.request(102, 40103, "12345678");
        assertEquals("0000000|1", ks.answer(102));
        // A simple return value gives a single record holding just the number, formatted with a
        // sign position and two fraction digits.
        assertEquals(List.of("' 00000300.75'"), ks.rows("select data from dr_it where cisprik = 102"));
    }

    @Test
    void mappedServiceFillsItsDlTable() throws Exception {
        ks.request(103, 40102, "   ");
        // Three records are reported, but they go to dl_kurzy rather than dr_it, as the following
        // checks show.
        assertEquals("0000000|3", ks.answer(103));
        assertEquals(List.of("EUR|25.125|2026-12-01", "GBP|29.800|2026-12-01", "USD|23.450|2026-12-01"),
                ks.rows("select mena, kurz, datum from dl_kurzy order by mena"));
        // A mapped service writes nothing into dr_it.
        assertEquals(List.of(), ks.rows("select data from dr_it where cisprik = 103"));
        // Each answer replaces the table's rows.
        ks.request(104, 40102, "USD");
        assertEquals("0000000|1", ks.answer(104));
        // Only USD remains, so the three rows from request 103 were removed, not kept alongside.
        assertEquals(List.of("USD"), ks.rows("select mena from dl_kurzy"));
    }

    @Test
    void cdcpRequestWithSpecialFields() throws Exception {
        // Input fields are separated by '|'; the answer carries the same parts back,
        // right-aligned, as ' 12', ' WXYZ' and ' 98765'.
        ks.request(105, 140201, "12345678|ABC|ABCD|12|WXYZ|98765");
        assertEquals("0000000|1", ks.answer(105));
        assertEquals(List.of("'12345678','Alfa a.s.                     ','ABC','ABCD',' 12',' WXYZ',' 98765'"),
                ks.rows("select data from dr_it where cisprik = 105"));
    }

    @Test
    void fakeStartAndUnknownService() throws Exception {
        // Both requests are written before either answer is awaited. 40001 is the fake start,
        // answered with success and no records, and 40999 is unknown, answered KSE0001.
        ks.request(106, 40001, "");
        ks.request(107, 40999, "x");
        assertEquals("0000000|0", ks.answer(106));
        assertEquals("KSE0001|0", ks.answer(107));
        assertEquals(List.of(), ks.rows("select data from dr_it where cisprik in (106, 107)"));
    }

    @Test
    void requestIsSentOnlyOnceItsRowIsMarked() throws Exception {
        // The trigger makes every update of row 108 in dr_in fail, so KS cannot mark that row as
        // taken.
        ks.sql("create function refuse_108() returns trigger language plpgsql as $$ begin "
                + "if new.cisprik = 108 then raise exception 'row 108 is locked'; end if; return new; end $$; "
                + "create trigger refuse_108 before update on dr_in for each row execute function refuse_108()");
        try {
            ks.request(108, 40101, "12345678");
            // After a second the row is still unmarked and dr_out has no answer, which shows the
            // request is not sent before the mark succeeds.
            Thread.sleep(1000);
            assertEquals(List.of(), ks.rows("select nako from dr_out where cisprik = 108"));
        } finally {
            // Dropped in finally so that a failed assertion does not leave the trigger behind for
            // later tests on the shared database.
            ks.sql("drop trigger refuse_108 on dr_in; drop function refuse_108()");
        }
        // With the trigger gone, the request is picked up and answered, and its row ends with
        // status X.
        assertEquals("0000000|1", ks.answer(108));
        assertEquals(List.of("X"), ks.rows("select status from dr_in where cisprik = 108"));
    }

    @Test
    void pseFeedStartsWritesRecordsAndStops() throws Exception {
        // 10001 is a feed control code that starts the PSE feed; the record count in its answer is
        // not fixed, so only the success code is checked.
        ks.request(201, 10001, "");
        assertTrue(ks.answer(201).startsWith("0000000|"));
        // awaitRows polls until the feed has written the three records.
        List<String> records = ks.awaitRows(3, "select cisprik, porcis, kodslu, kodfir, cavzds, data from dr_dt_pse order by cisprik");
        assertEquals("1001|1|10101|12345678|2026-12-01 10:00:00|'12345678','Zapis do rejstriku  ',' 00001500.00'", records.get(0));
        assertEquals(3, records.size());
        // While the feed runs, stav_ks shows service 10 of PSE as 'a'.
        assertEquals(List.of("a"), ks.awaitRows(1, "select stav from stav_ks where sluzba = '10' and rozhr = 'PSE' and stav = 'a'"));

        ks.request(202, 10001, "");
        // Starting a feed that already runs is refused with KSE0090.
        assertEquals("KSE0090|0", ks.answer(202));
        // 10999 stops the feed, after which its state turns to 'n' and a second stop is refused
        // with KSE0091.
        ks.request(203, 10999, "");
        assertEquals("0000000|0", ks.answer(203));
        assertEquals(List.of("n"), ks.awaitRows(1, "select stav from stav_ks where sluzba = '10' and rozhr = 'PSE' and stav = 'n'"));
        ks.request(204, 10999, "");
        assertEquals("KSE0091|0", ks.answer(204));
    }

    @Test
    void cdcpFeedRunsToTheEndOfItsData() throws Exception {
        // 110001 starts the CDCP general feed, which stops by itself when its data runs out.
        ks.request(301, 110001, "");
        assertTrue(ks.answer(301).startsWith("0000000|"));
        List<String> records = ks.awaitRows(3, "select cisprik, porcis, kodslu, kodfir, data from dr_dt order by cisprik");
        assertEquals(List.of("5001|1|110101|ABC|'12345678','Zapis do rejstriku  '",
                "5002|2|110101|ABC|'87654321','Zmena sidla         '",
                "5003|3|110101|DEF|'12345678','Platba              '"), records);
        // Index 0 searches all messages for the STOPPED event from CDCP_PUBLIC.
        ks.await(0, m -> m.associatedEvent != null && m.associatedEvent.source == cz.px.ks.ui.EventSource.CDCP_PUBLIC
                && m.associatedEvent.action == cz.px.ks.ui.EventAction.STOPPED);
        assertEquals(List.of("n"), ks.rows("select stav from stav_ks where sluzba = '10' and rozhr = 'CDCP'"));

        // A start with nothing new on the server meets the end of the feed at once and gets one answer.
        int seen = ks.messages.size();
        ks.request(302, 110001, "");
        ks.await(seen, m -> m.associatedEvent != null && m.associatedEvent.source == cz.px.ks.ui.EventSource.CDCP_PUBLIC
                && m.associatedEvent.action == cz.px.ks.ui.EventAction.STOPPED);
        // Answers are written in cisprik order, so a second answer for 302 would come before this one.
        ks.request(303, 40001, "");
        ks.answer(303);
        // Request 302 has exactly one answer row, KSL9999 with no records.
        assertEquals(List.of("KSL9999|0"), ks.rows("select nako, pocet from dr_out where cisprik = 302"));
    }

    @Test
    void feedWithoutItsTableIsRefused() throws Exception {
        ks.request(401, 20001, "");
        // KSE0402 answers a feed whose table was dropped in start.
        assertEquals("KSE0402|0", ks.answer(401));
    }
}
