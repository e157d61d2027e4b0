/*
 * Tests Nginx's weighted url list, loaded from an XML file of host elements. The first test checks
 * that draws from get only ever give urls whose weight is above zero. The second checks two
 * things: running init twice on one file leaves the total at that file's weight rather than the
 * sum, and a file that fails to load makes init return false and keeps the list loaded before.
 * Nginx's state is static and shared by both tests, so each test calls init before it asserts
 * anything.
 */
package com.garralin.cloudquery.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NginxTest {
    @Test
    void getPicksOnlyUrlsWithWeight(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("screenshot.xml");
        // There are three hosts with weights 0, 1 and 3 and distinct ports, so each url can be
        // told apart in the picked set.
        Files.writeString(xml, "<screenshots>"
                + "<host host=\"127.0.0.1\" url=\"http://127.0.0.1:1/off\" weight=\"0\"/>"
                + "<host host=\"127.0.0.1\" url=\"http://127.0.0.1:2/a\" weight=\"1\"/>"
                + "<host host=\"127.0.0.1\" url=\"http://127.0.0.1:3/b\" weight=\"3\"/></screenshots>");
        assertTrue(Nginx.init(xml.toString()));
        // 1000 draws: a url of weight >= 1 is missed with odds below 1e-9; a url of weight 0 has
        // no slot at all
        Set<String> picked = IntStream.range(0, 1000).mapToObj(i -> Nginx.get()).collect(Collectors.toSet());
        // Set equality checks both directions: the weight-0 url never came up, and each weighted
        // url came up at least once.
        assertEquals(Set.of("http://127.0.0.1:2/a", "http://127.0.0.1:3/b"), picked);
    }

    @Test
    void aReloadCountsAfreshAndABadOneKeepsTheOldList(@TempDir Path dir) throws Exception {
        Path xml = dir.resolve("screenshot.xml");
        Files.writeString(xml, "<s><host host=\"h\" url=\"http://127.0.0.1:2/a\" weight=\"2\"/></s>");
        assertTrue(Nginx.init(xml.toString()));
        assertTrue(Nginx.init(xml.toString()));
        // After two loads of the same weight-2 host the total is 2, not 4, so a reload replaces
        // the count instead of adding to it.
        assertEquals(2, Nginx.getTotalCount());

        // The second host has no weight attribute. The test expects the whole file to be rejected,
        // so even the valid url b is not taken.
        Files.writeString(xml, "<s><host host=\"h\" url=\"http://127.0.0.1:3/b\" weight=\"1\"/><host host=\"h\" url=\"u\"/></s>");
        assertFalse(Nginx.init(xml.toString()));
        // The list from the earlier good load is still in use.
        assertEquals("http://127.0.0.1:2/a", Nginx.get());
    }
}
