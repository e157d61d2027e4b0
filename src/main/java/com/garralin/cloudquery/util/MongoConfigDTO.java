/*
 * Splits a MongoDB connection string into host, port, database and credential fields.
 */
package com.garralin.cloudquery.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * mongo连接配置,由 mongodb://[user:password@]host:port[,host:port]/db 解析而来;
 * ip和port为逗号分隔的列表,按序号对应
 */
@Data
public class MongoConfigDTO {
    private String ip;
    private String port;
    private String db;
    private String username;
    private String password;

    public static MongoConfigDTO build(String url) {
        MongoConfigDTO dto = new MongoConfigDTO();
        String rest = url.trim().replaceFirst("^mongodb://", "");
        // The last @ separates the credentials, so a password may itself contain @. The split with
        // limit 2 keeps any later colon inside the password, and a user with no colon gets an
        // empty password.
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            String[] user = rest.substring(0, at).split(":", 2);
            dto.setUsername(user[0]);
            dto.setPassword(user.length > 1 ? user[1] : "");
            rest = rest.substring(at + 1);
        }
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            // Query options after ? are dropped, and without a slash db stays null.
            dto.setDb(rest.substring(slash + 1).split("\\?")[0]);
            rest = rest.substring(0, slash);
        }
        List<String> ips = new ArrayList<>();
        List<String> ports = new ArrayList<>();
        for (String host : rest.split(",")) {
            String[] hostPort = host.split(":");
            ips.add(hostPort[0]);
            // Example: "h1:1,h2/db" gives ip "h1,h2" and port "1,27017", since a host without a
            // port gets 27017.
            ports.add(hostPort.length > 1 ? hostPort[1] : "27017");
        }
        dto.setIp(String.join(",", ips));
        dto.setPort(String.join(",", ports));
        return dto;
    }
}
