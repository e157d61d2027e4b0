/*
 * Opens MongoDB clients from a config string parsed by MongoConfigDTO and hands out databases from
 * them. getDatabase caches one client per distinct config string in CLIENTS and never closes it.
 * getConnection builds a new client on every call and leaves its lifetime to the caller.
 */
package com.garralin.cloudquery.util;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MongoDBUtil {
    /**
     * This is the authentication database used when the config names a user but no database.
     */
    public static final String INIT_DB = "admin";

    /**
     * One MongoClient per config string, opened on first use and reused by later calls.
     */
    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    /**
     * The MongoClient of this config is opened once and reused. The returned database depends on
     * that client staying open, so it must not be closed.
     */
    public static MongoDatabase getDatabase(String config, String database) {//该方法内需要返回连接不能关闭
        MongoConfigDTO configDTO = MongoConfigDTO.build(config);
        // computeIfAbsent ensures concurrent first calls with the same config open only one
        // client. The DTO is parsed on every call, even when a client is already cached. Passing
        // 0, 0 keeps the driver's default pool sizes.
        MongoClient mongoClient = CLIENTS.computeIfAbsent(config, c -> MongoDBUtil.getConnection(configDTO, 0, 0));
        //连接到数据库
        return mongoClient.getDatabase(database);
    }

    public static MongoDatabase getDatabase(String config) {//该方法内需要返回连接不能关闭
        MongoConfigDTO configDTO = MongoConfigDTO.build(config);
        MongoClient mongoClient = CLIENTS.computeIfAbsent(config, c -> MongoDBUtil.getConnection(configDTO, 0, 0));
        //连接到数据库
        return mongoClient.getDatabase(configDTO.getDb());
    }

    /**
     * A credential is built only when a username is set, and it authenticates against the
     * configured db, or admin if none is given. ips and ports are comma-separated lists paired by
     * index: "h1,h2" with "27017,27018" gives h1:27017 and h2:27018. ports needs at least as many
     * entries as ips, or the loop throws. minConn and maxConn change the pool only when positive.
     */
    public static MongoClient getConnection(MongoConfigDTO configDTO, int minConn, int maxConn) {
        MongoCredential mongoCredential = null;
        if (isNotEmpty(configDTO.getUsername())) {
            String dbName = isNotEmpty(configDTO.getDb()) ? configDTO.getDb() : INIT_DB;
            mongoCredential = MongoCredential.createScramSha1Credential(configDTO.getUsername(), dbName,
                    configDTO.getPassword().toCharArray());
        }

        //连接到mongodb服务
        //参数分别为ip和port
        List<ServerAddress> adds = new ArrayList<ServerAddress>();
        //ServerAddress()两个参数分别为 服务器地址 和 端口
        String[] ips = configDTO.getIp().split(",");
        String[] ports = configDTO.getPort().split(",");
        for (int i = 0; i < ips.length; i++) {
            ServerAddress serverAddress = new ServerAddress(ips[i], Integer.parseInt(ports[i]));
            adds.add(serverAddress);
        }

        MongoClientOptions.Builder builder =
                new MongoClientOptions.Builder()
                        .socketTimeout(10000)
                        .connectTimeout(10000)
                        .serverSelectionTimeout(10000)
                        .maxConnectionIdleTime(0)
                        .maxConnectionLifeTime(0)
                        .readPreference(ReadPreference.nearest());
        if (minConn > 0) {
            builder.minConnectionsPerHost(minConn);
        }
        if (maxConn > 0) {
            builder.connectionsPerHost(maxConn);
        }
        MongoClientOptions options = builder.build();

        MongoClient mongoClient = null;
        if (mongoCredential == null) {//没有用户名密码
            mongoClient = new MongoClient(adds, options);
        } else {
            mongoClient = new MongoClient(adds, mongoCredential, options);
        }
        return mongoClient;
    }

    private static boolean isNotEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }
}
