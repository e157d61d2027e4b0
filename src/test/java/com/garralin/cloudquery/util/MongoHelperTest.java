/*
 * Runs MongoHelper and MongoDBUtil against an in-memory MongoDB server bound to a free loopback
 * port for the whole class. The static helper is initialised once, with database t001_cache and
 * only "img" registered, so the tests share its stored keys. The tests check a round trip of
 * strings and bytes by key, and that a collection not registered through createCollection is
 * neither written nor read. They also check that getDatabase reuses one client per connection
 * string, counted through the driver's monitor threads.
 */
package com.garralin.cloudquery.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoHelperTest {

    static MongoServer server;
    static MongoHelper helper = new MongoHelper();

    @BeforeAll
    static void setUp() {
        // The whole setup lives in memory, so nothing outlives the class after shutdownNow.
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        helper.init("mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/t001_cache", 1, 5);
        helper.createCollection("img");
    }

    @AfterAll
    static void tearDown() {
        server.shutdownNow();
    }

    @Test
    void savesAndReadsStringsAndBytes() {
        helper.save("1_meta_c", "{\"名称\":\"影像\"}", "img");
        helper.save("1_img_c", new byte[]{1, 2, 3}, "img");
        assertEquals("{\"名称\":\"影像\"}", helper.getString("1_meta_c", "img"));
        assertArrayEquals(new byte[]{1, 2, 3}, helper.getBinary("1_img_c", "img"));
        assertTrue(helper.has("1_img_c", "img"));
        assertFalse(helper.has("2_img_c", "img"));
        assertNull(helper.getString("2_meta_c", "img"));
    }

    @Test
    void unregisteredCollectionIsNeitherReadNorWritten() {
        // This save goes to a collection the helper has not registered.
        helper.save("k", "v", "other");
        assertFalse(helper.has("k", "other"));
        assertNull(helper.getString("k", "other"));
        assertNull(helper.getBinary("k", "other"));
        helper.createCollection("other");
        // Still absent after registering, so the earlier save was dropped rather than kept until
        // the collection existed.
        assertFalse(helper.has("k", "other"));
    }

    /** each MongoClient runs a monitor thread named after its cluster */
    @Test
    void getDatabaseOpensOneClientPerConfig() {
        String config = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/t001_util";
        // The count is taken first, so clients opened by the helper or by other tests are not
        // counted.
        long before = monitors();
        MongoDBUtil.getDatabase(config);
        // The same connection string with another database name is still expected to share the one
        // client.
        MongoDBUtil.getDatabase(config, "t001_other");
        MongoDBUtil.getDatabase(config);
        assertEquals(before + 1, monitors());
    }

    static long monitors() {
        // Counts live threads by name prefix; a closed client's monitor thread stops and drops out
        // of the count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("cluster-ClusterId")).count();
    }
}
