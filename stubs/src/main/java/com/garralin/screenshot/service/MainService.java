/*
 * Stand-in for the map screenshot renderer's MainService (the renderer is not rebuilt here): only
 * the members this project calls. It fetches no map: each screenshot is a width x height PNG of the
 * box, white, with the draw WKT outlined in the given colour. The ArcGIS replacement server in
 * com.garralin.stubs answers the screenshot form POST with the same picture.
 */
package com.garralin.screenshot.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.cloudquery.util.ObjectReference;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MainService {

    /** 瓦片像素宽 */
    public static final int TILE_SIZE = 256;

    public byte[] doScreenShotBytes(String title, JSONArray serviceJson, String boxWkt, int level, int width, int height,
                                    String drawWkt, String color, double drawWidth, String mark, String markTxt,
                                    Integer format, String picMarkPos, JSONObject txtMarkPos, int compress) throws Exception {
        return render(boxWkt, width, height, drawWkt, color, drawWidth);
    }

    public byte[] doScreenShotBytesDo(String webService, String title, JSONArray serviceJson, String boxWkt, Integer level,
                                      int width, int height, String drawWkt, String color, double drawWidth, String mark,
                                      String markTxt, Integer format, String picMarkPos, JSONObject txtMarkPos,
                                      int compress) throws Exception {
        return render(boxWkt, width, height, drawWkt, color, drawWidth);
    }

    /**
     * 每个服务自带bbox、drawWkt、clipLevel、id;此处截取第一个服务,并把它的id写入idRef
     */
    public byte[] doScreenShotBytesDo(String webService, String title, JSONArray serviceJson, int width, int height,
                                      String color, double drawWidth, String mark, String markTxt, Integer format,
                                      String picMarkPos, JSONObject txtMarkPos, int compress,
                                      ObjectReference idRef) throws Exception {
        JSONObject service = serviceJson.getJSONObject(0);
        idRef.setObj(service.get("id"));
        return render(service.getString("bbox"), width, height, service.getString("drawWkt"), color, drawWidth);
    }

    /**
     * 瓦片方案:256像素的瓦片,0级一块瓦片覆盖360度(范围在经纬度之内时)或赤道周长 2π·6378137 米(投影坐标),
     * 每级减半。返回范围宽度不超过pngWidth像素的最大级别(不超过maxLevel),及该级别下范围的像素宽高;
     * 范围为空或pngWidth无效时返回null
     */
    public ImageCutter getImageCutter(String serviceUrl, String serviceType, String serviceName, String style,
                                      Envelope clipEnv, Integer pngWidth, Integer maxLevel) {
        if (clipEnv == null || clipEnv.getWidth() <= 0 || clipEnv.getHeight() <= 0 || pngWidth == null || pngWidth <= 0) {
            return null;
        }
        boolean degrees = clipEnv.getMinX() >= -180 && clipEnv.getMaxX() <= 180
                && clipEnv.getMinY() >= -90 && clipEnv.getMaxY() <= 90;
        double level0 = (degrees ? 360.0 : 2 * Math.PI * 6378137) / TILE_SIZE;
        int top = maxLevel == null ? 21 : maxLevel;
        ImageCutter cutter = new ImageCutter();
        while (cutter.level < top && clipEnv.getWidth() / (level0 / Math.pow(2, cutter.level + 1)) <= pngWidth) {
            cutter.level++;
        }
        double resolution = level0 / Math.pow(2, cutter.level);
        cutter.lengthX = clipEnv.getWidth() / resolution;
        cutter.lengthY = clipEnv.getHeight() / resolution;
        return cutter;
    }

    /**
     * box范围映射到width x height像素,drawWkt(可为空)以color描边,返回png字节
     */
    public static byte[] render(String boxWkt, int width, int height, String drawWkt, String color, double drawWidth) throws Exception {
        WKTReader reader = new WKTReader();
        Envelope box = reader.read(boxWkt).getEnvelopeInternal();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        if (StringUtils.isNotBlank(drawWkt)) {
            ShapeWriter writer = new ShapeWriter((src, dest) -> dest.setLocation(
                    (src.x - box.getMinX()) / box.getWidth() * width,
                    (box.getMaxY() - src.y) / box.getHeight() * height));
            g.setColor(Color.decode(color));
            g.setStroke(new BasicStroke((float) drawWidth));
            g.draw(writer.toShape(reader.read(drawWkt)));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
