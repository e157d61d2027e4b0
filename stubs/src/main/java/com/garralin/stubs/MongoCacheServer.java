/*
 * Stand-in for the MongoDB server of the image cache (MongoDB can't be had here): starts
 * mongo-java-server with its in-memory backend on 127.0.0.1 and keeps running until the process
 * ends; what it holds is lost then.
 *
 * Settings (system property, or the arg port): stub.mongo.port (27017). Point the program at it
 * with cloudquery.mongo.url=mongodb://127.0.0.1:<port>/<db>.
 */
package com.garralin.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoCacheServer {
    private static final Logger logger = LoggerFactory.getLogger(MongoCacheServer.class);

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.mongo.port", 27017);
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        logger.info("MongoDB替代服务已启动: mongodb://127.0.0.1:{}", server.getLocalAddress().getPort());
    }
}
