package com.garralin.screenshot.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.util.ObjectReference;
import com.vividsolutions.jts.geom.Envelope;
import org.springframework.stereotype.Service;

/* TEMPORARY skeleton, replaced by the renderer stand-in */
@Service
public class MainService {
    public byte[] doScreenShotBytes(String title, JSONArray serviceJson, String boxWkt, int level, int width, int height,
                                    String drawWkt, String color, double drawWidth, String a, String b, Integer format,
                                    String picMarkPos, JSONObject txtMarkPos, int compress) throws Exception {
        throw new UnsupportedOperationException();
    }

    public byte[] doScreenShotBytesDo(String webService, String title, JSONArray serviceJson, String boxWkt, Integer level,
                                      int width, int height, String drawWkt, String color, double drawWidth, String a,
                                      String b, Integer format, String picMarkPos, JSONObject txtMarkPos, int compress) throws Exception {
        throw new UnsupportedOperationException();
    }

    public byte[] doScreenShotBytesDo(String webService, String title, JSONArray serviceJson, int width, int height,
                                      String color, double drawWidth, String a, String b, Integer format, String picMarkPos,
                                      JSONObject txtMarkPos, int compress, ObjectReference idRef) throws Exception {
        throw new UnsupportedOperationException();
    }

    public ImageCutter getImageCutter(String serviceUrl, String serviceType, String serviceName, String style,
                                      Envelope clipEnv, Integer pngWidth, Integer maxLevel) {
        return null;
    }
}
