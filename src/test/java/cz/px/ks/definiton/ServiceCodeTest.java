/*
 * Checks ServiceCode, whose last five digits name the service while any leading digits give its
 * version. It covers the version's effect on web-service names, equality and ordering, and the
 * codes that control feeds, carry feed records, or belong to no feed.
 */
package cz.px.ks.definiton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.px.ks.model.FeedKind;

import org.junit.jupiter.api.Test;

class ServiceCodeTest {

    @Test
    void wsCodesAndVersions() {
        // Version 2 gives the web-service name "pu001"; the short string drops the version digit.
        ServiceCode sc = new ServiceCode(265001);
        assertEquals("pu001", sc.forWS());
        assertEquals("65001", sc.toShortString());
        assertEquals("265001", sc.toString());
        ServiceCode fromWs = ServiceCode.fromWS("pu001");
        // A code read from its web-service name has no version, so it equals 65001, not 265001,
        // until withVersion copies the version over.
        assertEquals(new ServiceCode(65001), fromWs);
        assertNotEquals(sc, fromWs);
        assertEquals(sc, fromWs.withVersion(sc));
        // Only the version is taken from 140201, giving 140003.
        assertEquals(new ServiceCode(140003), new ServiceCode(40003).withVersion(new ServiceCode(140201)));
        // Codes order by their full number, so version 1 sorts after version 0.
        assertTrue(new ServiceCode(40101).compareTo(new ServiceCode(140101)) < 0);
        // These checks rely on Java assertions being enabled in the test run.
        assertThrows(AssertionError.class, () -> new ServiceCode(60001).forWS());
        assertThrows(AssertionError.class, () -> ServiceCode.fromWS("xx001"));
    }

    @Test
    void feedGroups() {
        // Codes ending in 001 or 999 control feeds; 10101 is a feed record code, and 40001 is a
        // fake start rather than a feed control.
        assertTrue(new ServiceCode(10001).isFeedControl());
        assertTrue(new ServiceCode(120999).isFeedControl());
        assertFalse(new ServiceCode(10101).isFeedControl());
        assertFalse(new ServiceCode(40001).isFeedControl());

        assertFalse(new ServiceCode(10101).isNotFeed());
        assertTrue(new ServiceCode(10001).isNotFeed());
        assertTrue(new ServiceCode(40101).isNotFeed());

        // Version 1 of group 10 is the general feed, and group 20 is the private feed.
        assertEquals(FeedKind.GENERAL_FEED, new ServiceCode(110001).feedKind());
        assertEquals(FeedKind.PRIVATE_FEED, new ServiceCode(20101).feedKind());
        assertNull(new ServiceCode(40101).feedKind());
    }
}
