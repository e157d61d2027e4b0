/*
 * Holds one MongoDB database and a map of opened collections, and stores or looks up documents of
 * the form {key, data} by their key field. init must succeed first, since it is what sets
 * mongoDatabase and creates mapCollection. createCollection then registers each collection. The
 * get, has and save methods act only on registered names: for any other name they return null or
 * false, or skip the write.
 */
package com.garralin.cloudquery.util;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MongoHelper {
    private Logger logger = LoggerFactory.getLogger(MongoHelper.class);

    public MongoDatabase mongoDatabase;
    public Map<String, MongoCollection<Document>> mapCollection;
    /**
     * This is set true only when init connects without an exception. Callers can test it; the
     * methods below do not.
     */
    public boolean available = false;

    /**
     * url is a config string for MongoConfigDTO, and core and max set the minimum and maximum
     * connections per host when positive. The client comes from getConnection directly, so it is
     * not shared with MongoDBUtil's cache. A failure is printed and leaves available false and
     * mapCollection null.
     */
    public void init(String url,int core,int max){
        System.out.println("--------------------->>开始初始化mongo连接...------------------------------>>");
        if(MyUtil.isNotEmpty(url)){
            try{
                MongoConfigDTO configDTO = MongoConfigDTO.build(url);
                mongoDatabase = MongoDBUtil.getConnection(configDTO,core,max).getDatabase(configDTO.getDb());
                available = true;
                mapCollection = new HashMap<>();
                System.out.println("--------------------->>mongo初始化完成.------------------------------>>");
            }catch (Exception e){
                System.out.println("--------------------->>mongo初始化异常: "+e.getMessage());
            }
        }else{
            System.out.println("--------------------->>mongo不可用------------------------------>>");
        }
    }

    /**
     * Lists the database's collection names and creates the collection only when none matches
     * exactly, then caches its handle in mapCollection. Calling it again for the same name just
     * replaces the cached handle.
     */
    public void createCollection(String collection){
        //校验是否存在表
        MongoIterable<String> names = mongoDatabase.listCollectionNames();
        boolean exist = false;
        MongoCursor<String> cursor = names.cursor();
        while (cursor.hasNext()) {
            String name = cursor.next();
            if (collection.equals(name)) {
                exist = true;
                break;
            }
        }
        cursor.close();

        if(!exist){
            mongoDatabase.createCollection(collection);
        }
        MongoCollection<Document> mongoCollection = mongoDatabase.getCollection(collection);
        mapCollection.put(collection,mongoCollection);
    }

    public String getString(String key,String collection) {
        if(mapCollection.containsKey(collection)){
            MongoCollection<Document> mongoCollection = mapCollection.get(collection);

            // Only the first matching document is read. The cast requires data to have been stored
            // as a String.
            try (MongoCursor<Document> mongoCursor = mongoCollection.find(new Document("key", key)).iterator()) {
                if(mongoCursor.hasNext()){//找到了
                    return (String)mongoCursor.next().get("data");
                }else{
                    return null;
                }
            }

        }else{
            return null;
        }
    }

    public byte[] getBinary(String key,String collection) {
        if(mapCollection.containsKey(collection)){
            MongoCollection<Document> mongoCollection = mapCollection.get(collection);

            try (MongoCursor<Document> mongoCursor = mongoCollection.find(new Document("key", key)).iterator()) {
                if(mongoCursor.hasNext()){
                    // data must be binary, as written by save(byte[]); a string-valued data throws
                    // ClassCastException here.
                    return ((Binary) mongoCursor.next().get("data")).getData();
                }else{
                    return null;
                }
            }
        }else{
            return null;
        }
    }

    public boolean has(String key,String collection) {
        if(mapCollection.containsKey(collection)) {
            MongoCollection<Document> mongoCollection = mapCollection.get(collection);

            try (MongoCursor<Document> mongoCursor = mongoCollection.find(new Document("key", key)).iterator()) {
                return mongoCursor.hasNext();
            }
        }else{
            return false;
        }
    }

    /**
     * insertOne always adds a new document, so saving an existing key leaves duplicates, and the
     * getters return whichever one the server yields first.
     */
    public void save(String key, byte[] data,String collection){
        if(mapCollection.containsKey(collection)) {
            MongoCollection<Document> mongoCollection = mapCollection.get(collection);

            mongoCollection.insertOne(new Document("key", key).append("data", data));
        }
    }

    public void save(String key, String data,String collection) {
        if(mapCollection.containsKey(collection)) {
            MongoCollection<Document> mongoCollection = mapCollection.get(collection);

            mongoCollection.insertOne(new Document("key", key).append("data", data));
        }
    }
}
