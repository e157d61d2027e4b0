/*
 * Keeps a weighted list of screenshot service URLs read from an XML file and hands out one URL per
 * call. init parses host elements into a URL-keyed map, and resetMod gives each service as many
 * consecutive integer slots as its weight. get picks a slot by a random hash modulo the total
 * weight, and delete drops a service and renumbers the slots. The static map, slot map and total
 * change together under LOCK, and init must succeed before get or delete.
 */
package com.garralin.cloudquery.support;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Nginx {
    /**
     * Held by init's swap, get and delete, so map, mapMod and totalCount change as one unit.
     */
    private static final Object LOCK = new Object[0];
    private static final Logger logger = LoggerFactory.getLogger(Nginx.class);
    private static LinkedHashMap<String, Screenshot> map;
    private static ConcurrentHashMap<Integer, Screenshot> mapMod;
    private static Integer totalCount= 0;

    @Data
    public static class Screenshot {
        private String host;
        private String url;
        private Integer weight;
        private Boolean enable;//是否启用
    }

    public static Integer getTotalCount(){
        return totalCount;
    }

    /**
     * Replaces both maps once the whole file is read. Returns false, keeping the old maps, if the
     * file is missing or anything fails, such as a missing or non-numeric weight.
     */
    public static Boolean init(String configFile) {
        try {
            File config = new File(configFile);
            if(!config.exists()){
                logger.error("截图服务配置文件:"+configFile+"不存在");
                return false;
            }
            LinkedHashMap<String, Screenshot> newMap = new LinkedHashMap<>();
            int newTotal = 0;
            SAXReader saxReader = new SAXReader();
            // Turns off external entity and external DTD loading for this parse.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            Document document = saxReader.read(config);
            Element root = document.getRootElement();
            List<Element> services = root.elements("host");
            for (Element ele : services) {
                String host = ele.attributeValue("host");
                String url = ele.attributeValue("url");
                Integer weight = Integer.parseInt(ele.attributeValue("weight"));
                // A repeated url keeps its first entry; later duplicates and their weights are
                // ignored. A weight of 0 puts the service in the map but gives it no slot.
                if (!newMap.containsKey(url)) {
                    Screenshot shot = new Screenshot();
                    shot.setHost(host);
                    shot.setUrl(url);
                    shot.setWeight(weight);
                    shot.setEnable(true);
                    newMap.put(url, shot);
                    newTotal += weight;
                }
            }
            // map is assigned before resetMod because resetMod reads it. Doing all three steps
            // inside the lock keeps get from seeing the new total with the old slots.
            synchronized (LOCK) {
                map = newMap;
                mapMod = new ConcurrentHashMap<>();
                totalCount = newTotal;
                resetMod();
            }
            for(Map.Entry<Integer, Screenshot> kv:mapMod.entrySet()){
                System.out.println("index:"+kv.getKey()+"-"+kv.getValue().getUrl());
            }
            return true;
        } catch (Exception ex) {
            logger.error("初始化截图服务列表失败", ex);
            return false;
        }
    }

    public static String get() {
        synchronized (LOCK) {
            //随机UUID的哈希值对totalCount取模，按权重定位到对应的截图服务
            Integer hashCode = Math.abs(UUID.randomUUID().toString().hashCode());
            // Example: weights A=2 and B=1 give slots 0 and 1 to A and slot 2 to B, with
            // totalCount 3. A hash of 7 gives mod 1 and returns A, so A is picked about two times
            // in three.
            Integer mod = hashCode % totalCount;
            if (mapMod.containsKey(mod)) {
                Screenshot shot = mapMod.get(mod);
                if(shot != null){
                    return shot.getUrl();
                }
                else{
                    logger.error("获取截图服务url失败,将随机获取.");
                    for(Map.Entry<Integer, Screenshot> kv:mapMod.entrySet()){
                        Screenshot v = kv.getValue();
                        String url = v == null ? "" : v.getUrl();
                        System.out.println("index:"+kv.getKey()+"-"+url);
                    }
                }
            }
            else{
                logger.error("获取截图服务url失败,将随机获取，mod:"+mod);
            }

            // Fallback takes any slot. With no service loaded, totalCount is 0 and the modulo above
            // has already thrown ArithmeticException.
            return mapMod.values().stream().findAny().get().getUrl();
        }
    }

    public static void delete(String url) {
        synchronized (LOCK) {
            if (map.containsKey(url)) {
                Screenshot shot = map.get(url);
                map.remove(url);
                //重新计算所有后续的
                resetMod();
                totalCount -= shot.getWeight();
            }
        }
    }

    private static void resetMod() {
        // Both callers hold LOCK and have already set map. Slots run from 0 to the weight sum
        // minus one, in map order.
        mapMod.clear();
        int mark = 0;
        for (Map.Entry<String, Screenshot> kv : map.entrySet()) {
            Integer wei = kv.getValue().getWeight();
            for (int i = 0; i < wei; i++) {
                mapMod.put(mark, kv.getValue());
                mark++;
            }
        }
    }
}
