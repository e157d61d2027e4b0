/*
 * Turns a query range into map screenshots, and stores query rows and the image bytes through
 * SqlliteConnTool. clip(ref, clip, mapServiceService) resolves the configured service ids into
 * MapService records and picks the range WKT that matches their spatial reference. It then hands
 * off to the seven-argument clip, which fits a bounding box to the output pixel size, asks the
 * tile cutter for a zoom level and fetches the image through mainService or an HTTP form post.
 * save writes the query rows and the returned images into tables it creates when they are missing.
 * Clipping reads instance state such as queryParam, param, id, clipMode and the mark settings, so
 * these must be set before any clip call.
 */
package com.garralin.cloudquery.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.garralin.biz.domain.MapService;
import com.garralin.biz.domain.QueryItem;
import com.garralin.biz.service.MapServiceService;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.ImageInfo;
import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.base.param.ParamAnalyze;
import com.garralin.cloudquery.base.param.ServiceType;
import com.garralin.cloudquery.support.Nginx;
import com.garralin.cloudquery.util.AESECB;
import com.garralin.cloudquery.util.HttpConnectionUtil;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.RequestUtil;
import com.garralin.cloudquery.util.SqlliteConnTool;
import com.garralin.cloudquery.util.TimeService;
import com.garralin.screenshot.service.ImageCutter;
import com.garralin.screenshot.service.MainService;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

@Data
public class CloudQueryBase implements ICloudQuery, Cloneable {
    /**
     * The logger belongs to each instance and is kept out of JSON; a clone shares the same logger
     * reference.
     */
    @JSONField(serialize = false)
    private Logger logger = LoggerFactory.getLogger(CloudQueryBase.class);
    /**
     * Printed as the plugin name inside the error messages that clip builds.
     */
    private String name;
    private String classpath;
    /**
     * Appears in screenshot titles and in log lines.
     */
    @JSONField(serialize = false)
    private String ananame;
    @JSONField(serialize = false)
    private String itemName;
    /**
     * Supplies the output width and height, the range WKTs (getRange, getRange2000) and the getMj
     * value that clipping reads; it must be set before any clip call.
     */
    @JSONField(serialize = false)
    private CloudQueryParam queryParam;
    @JSONField(serialize = false)
    private QueryItem queryItem;

    /**
     * Screenshot endpoint URL. When clipMode is null, a non-blank value selects mode 1 (form post
     * to this URL) and a blank one selects mode 5; clip_old falls back to Nginx.get() when it is
     * blank.
     */
    @JSONField(serialize = false)
    private String clipService;
    /**
     * Chooses how image bytes are fetched: 3 calls mainService.doScreenShotBytes, 4 calls
     * doScreenShotBytesDo with Nginx.get(), 5 calls doScreenShotBytesDo with an empty endpoint, 1
     * posts to clipService and 2 posts to Nginx.get(). Any other value posts to an empty URL. A
     * null value is resolved on the first clip and written back here.
     */
    @JSONField(serialize = false)
    private Integer clipMode;
    /**
     * Task id used in titles and log lines, and passed as the first argument of AESECB.encrypt
     * when the returned box is encrypted.
     */
    @JSONField(serialize = false)
    private String id;
    /**
     * When true and bytes were fetched, the ImageInfo also receives their Base64 text.
     */
    @JSONField(serialize = false)
    private Boolean base64;
    /**
     * Performs the in-process screenshots (modes 3, 4 and 5) and supplies the ImageCutter that
     * getBbox and getLevel use to pick zoom levels.
     */
    @JSONField(serialize = false)
    private MainService mainService;
    /**
     * Defaults to 7 and is passed unchanged as the picture mark position, either to mainService or
     * as the picMarkPos form field.
     */
    @JSONField(serialize = false)
    private String picMarkPos = "7";
    /**
     * Sent as a JSON object to mainService, or as its JSON text in the form post; a null value is
     * sent as an empty string there.
     */
    @JSONField(serialize = false)
    private JSONObject txtMarkPos;
    /**
     * Sends compress value 13 when true and 0 when false in the requests of the clip variants;
     * clip_old does not send it.
     */
    @JSONField(serialize = false)
    private Boolean compressPng = false;
    /**
     * When true, the seven-argument clip asks the tile cutter for a level and refits the 2000 box
     * through getBbox. When false, clipLevel stays 0 unless fixlevel applies.
     */
    @JSONField(serialize = false)
    private Boolean quality=true;
    /**
     * When true, the box returned in ImageInfo is written as [[xmin, ymin], [xmax,ymax]] and
     * encrypted. When false, the plain POLYGON text is returned.
     */
    @JSONField(serialize = false)
    private Boolean encryptWkt = true;
    /**
     * Floor that the geometry-based clip applies to a level reported by the cutter. For example, a
     * reported level 9 is raised to 12, while -1 (no level found) is left alone.
     */
    @JSONField(serialize = false)
    private int minLevel = 12;
    /**
     * Read from property ime.clip.fixlevel. A value above zero forces the clip level in the
     * seven-argument clip, capped at the services' smallest maxlevel, unless the area reaches
     * fixArea.
     */
    @Value("${ime.clip.fixlevel}")
    @JSONField(serialize = false)
    private Integer fixlevel;
    /**
     * Read from property ime.clip.fixarea. When it is positive, a queryParam.getMj() at or above
     * it keeps the cutter-derived level instead of fixlevel.
     */
    @Value("${ime.clip.fixarea}")
    @JSONField(serialize = false)
    private Double fixArea;


    @JSONField(serialize = false)
    private CloudQueryResult queryResult;


    /**
     * Supplies the clip and type service lists for clip(ref, ...) and needQuery() for save; it is
     * kept in JSON output.
     */
    private ParamAnalyze param;

    /**
     * Shallow copy through Object.clone. Because the class implements Cloneable, no exception is
     * thrown. The copy shares queryParam, param, mainService and every other referenced object
     * with the source, so mutating them affects both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * This class gives no result; the method yields null.
     */
    @Override
    public CloudQueryResult query(ObjectReference ref) {
        return null;
    }

    /**
     * This class gives no clip result; the method yields null.
     */
    @Override
    public CloudQueryResult clipImg(ObjectReference ref) {
        return null;
    }

    /**
     * Stores successful query rows into queryResult.getTable() and screenshot bytes into
     * clipResult.getTable(), creating each table when it is missing. Returns false if any create,
     * insert or byte write fails; the remaining rows are still processed after a failed insert.
     * Also returns false, without saving images, when param.needQuery() is true but the query
     * produced no rows. Returns true when both results are null.
     */
    @Override
    public  boolean save(SqlliteConnTool db,CloudQueryResult queryResult,CloudQueryResult clipResult) {
        // Stays true unless query rows exist or the query explicitly reported needQuery FALSE; it
        // gates the screenshot save below.
        boolean queryResultIsNull = true;
        boolean saved = true;
        if (queryResult != null) {
            if (queryResult.getStatus()) {
                // Rows are saved only when the query succeeded and returned at least one row.
                List<LinkedHashMap<String, Object>> detail = queryResult.getResults();
                if (detail != null && detail.size() > 0) {
                    queryResultIsNull = false;
                    String table  = queryResult.getTable();
                    // The table is created from the first row's keys only; later rows are inserted
                    // using their own keys.
                    Object[] fieldArr = detail.get(0).keySet().toArray();
                    if (createResultQueryTb(db, table, fieldArr)) {
                        if (detail != null && detail.size() > 0) {
                            for (int i = 0; i < detail.size(); i++) {

                                // Field names and values are built in the map's iteration order,
                                // which LinkedHashMap keeps as insertion order, so both lists line
                                // up.
                                int count = 0;
                                String sql = "";
                                String fields = "";
                                String values = "";
                                LinkedHashMap<String, Object> record = detail.get(i);

                                for (Map.Entry<String, Object> ent : record.entrySet()) {
                                    count++;
                                    fields += ent.getKey();
                                    // A null becomes SQL null; any other value is quoted as text
                                    // with embedded quotes doubled. For example, {name: a'b, area:
                                    // null} gives insert into t (name,area) values('a''b',null).
                                    if (ent.getValue() == null) {
                                        values += "null";
                                    } else {
                                        values += "'" + ent.getValue().toString().replace("'", "''") + "'";
                                    }
                                    // Commas go only between items, so neither list ends with a
                                    // separator.
                                    if (count < record.size()) {
                                        values += ",";
                                        fields += ",";
                                    }
                                }

                                sql = String.format("insert into %s (%s) values(%s)", table, fields, values);

                                // A failed insert marks the save failed, but the loop carries on
                                // with the next row.
                                if (!db.doSql(sql)) {
                                    saved = false;
                                }
                            }
                        }
                    } else {
                        // A failed table creation skips every row of this result and marks the
                        // save failed.
                        writeLog("id:" + id + "云查询项:" + queryResult.getQueryitem() + "创建表：" + table + "失败");
                        saved = false;
                    }
                }
            } else {
                // A failed query that explicitly needed no query still counts as having a result,
                // so its screenshots are saved.
                if (Boolean.FALSE.equals(queryResult.getNeedQuery())) {
                    queryResultIsNull = false;
                }
            }
        }

        // Images are stored only when clipResult reports success.
        if (clipResult != null && clipResult.getStatus()) {
            // When the plugin requires a query and that query produced nothing, the screenshots
            // are discarded and false is returned.
            if (param.needQuery() && queryResultIsNull) {
                writeInfoLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "查询无结果，跳过截图数据保存");
                return false;
            } else {
                // Each screenshot kind gets its own row in the same image table.
                String table = clipResult.getTable();
                if (createResultImgTb(db, table)) {
                    String time = "";

                    // The date is the part after '_' when the query item name splits into exactly
                    // two parts; for example, abc_123 gives 123. StringUtils.split drops empty
                    // pieces, so abc__123 also gives 123. Anything else stores null.
                    if (clipResult.getQueryitem().contains("_")) {
                        String[] arr = StringUtils.split(clipResult.getQueryitem(), '_');
                        if (arr.length == 2) {
                            time = arr[1];
                        }
                    }

                    // The clip image row uses image_type 0 and clipImgWkt; the type image below
                    // uses 1 and typeImgWkt.
                    byte[] clipByte = clipResult.getClipImgByte();
                    if (clipByte != null) {

                        // This local id is a fresh UUID that shadows the field, so the failure log
                        // lines in this block print the row UUID rather than the task id.
                        String id = UUID.randomUUID().toString();
                        Integer imgType = 0;
                        String wkt = clipResult.getClipImgWkt();

                        // The row's metadata is inserted first, and the bytes are written
                        // afterwards through saveByte, which finds the row by its UUID. image_type
                        // is written quoted, as '0'.
                        String sql = String.format("insert into " + table + " (id,image_type,date,image_wkt) values('%s','%s',", id, imgType);
                        // The date value is inserted as written, without quotes; a blank one
                        // stores null.
                        sql += StringUtils.isBlank(time) ? "null" : time;
                        // String.valueOf turns a null WKT into the text null, which is then stored
                        // quoted.
                        sql += (",") + "'" + String.valueOf(wkt).replace("'", "''") + "'" + ")";

                        if (db.doSql(sql)) {
                            String where = " id ='" + id + "'";
                            // Only an explicit Boolean.TRUE from saveByte counts as success; null
                            // or false marks the save failed.
                            if (!Boolean.TRUE.equals(db.saveByte(table, "layer_pic", where, clipByte))) {
                                writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                                saved = false;
                            }
                        } else {
                            writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                            saved = false;
                        }
                    }

                    // The type image follows the same two-step insert, with image_type 1.
                    byte[] typeByte = clipResult.getTypeImgByte();
                    if (typeByte != null) {

                        String id = UUID.randomUUID().toString();
                        Integer imgType = 1;
                        String wkt = clipResult.getTypeImgWkt();
                        String sql = String.format("insert into " + table + " (id,image_type,date,image_wkt) values('%s','%s',", id, imgType);
                        sql += StringUtils.isBlank(time) ? "null" : time;
                        sql += (",") + "'" + String.valueOf(wkt).replace("'", "''") + "'" + ")";
                        if (db.doSql(sql)) {
                            String where = " id ='" + id + "'";
                            if (!Boolean.TRUE.equals(db.saveByte(table, "layer_pic", where, typeByte))) {
                                writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                                saved = false;
                            }
                        } else {
                            writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                            saved = false;
                        }
                    }
                } else {
                    writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "创建表：" + table + "失败");
                    saved = false;
                }
            }
        }
        return saved;
    }

    /**
     * Entry point for one screenshot. A true clip flag uses param.getClipService() and false uses
     * param.getTypeService(). A missing service, a blank URL, a null srid or an srid other than
     * 4490 or 4610 writes a message to ref, logs it and returns null. Otherwise the first
     * service's srid chooses the range WKT, and the seven-argument clip is called with format 1.
     * Throws ParseException when the range WKT cannot be parsed.
     */
    public ImageInfo clip(ObjectReference ref, Boolean clip,MapServiceService mapServiceService) throws ParseException {
        String errMsg = "";
        List<MapService> services = new ArrayList<MapService>();
        String wkt = "";
        Integer srid = null;
        List<ParamExtensionDef> paramServices = null;
        if (clip) {
            paramServices = param.getClipService();
        } else {
            paramServices = param.getTypeService();
        }


        // A null or empty service list is reported through ref and the log, and null is returned.
        if (paramServices != null && paramServices.isEmpty() == false) {
            for (ParamExtensionDef ps : paramServices) {
                // Each configured value is looked up through mapServiceService.find.
                MapService mapService = mapServiceService.find(ps.getValue());
                if (mapService == null) {
                    errMsg = "id:" + getId() + "云查询项[" + this.ananame + "|" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,未能通过:" + ps.getValue() + "找到截图服务";
                    ref.setMsg(errMsg);
                    this.writeLog(errMsg);
                    return null;
                }
                String url = mapService.getUrl();
                if (StringUtils.isBlank(url)) {
                    errMsg = "id:" + getId() + "云查询项[" + this.ananame + "|" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,通过:" + ps.getValue() + "找到截图服务的服务地址为空";
                    ref.setMsg(errMsg);
                    this.writeLog(errMsg);
                    return null;
                }

                // srid keeps the first non-null srid. Because a null srid returns just below, this
                // is always the first service's srid. Services may mix 4490 and 4610, but only the
                // first one decides which range is drawn.
                Integer curSrid = mapService.getSrid();
                if (srid == null && curSrid != null) {
                    srid = curSrid;
                }

                if (curSrid == null) {
                    errMsg = "id:" + getId() + "云查询项[" + this.ananame + "|" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,服务空间参考不是cscs2000及西安80";
                    ref.setMsg(errMsg);
                    this.writeLog(errMsg);
                    return null;
                }

                // 4490 and 4610 are the EPSG codes of the geographic CGCS2000 and Xian 1980
                // systems; any other code ends the clip.
                switch (curSrid) {
                    case 4490:
                    case 4610:
                        services.add(mapService);
                        break;
                    default:
                        errMsg = "id:" + getId() + "云查询项[" + this.ananame + "|" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,服务空间参考不是cscs2000及西安80";
                        ref.setMsg(errMsg);
                        this.writeLog(errMsg);
                        return null;
                }
            }

            if (srid == null) {
                errMsg = "id:" + getId() + "云查询项[" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,服务空间参考不是cscs2000及西安80";
                ref.setMsg(errMsg);
                this.writeLog(errMsg);
            }

            // 4490 draws queryParam.getRange2000() and 4610 draws getRange(). The 2000 range is
            // passed along as wkt2000 so that the returned box can be given in 4490 coordinates.
            switch (srid) {
                case 4490:
                    wkt = queryParam.getRange2000();
                    logger.debug("wkt:4490");
                    break;
                case 4610:
                    wkt = queryParam.getRange();
                    logger.debug("wkt:4610");
                    break;
                default:
                    errMsg = "id:" + getId() + "云查询项[" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,服务空间参考不是cscs2000及西安80";
                    ref.setMsg(errMsg);
                    this.writeLog(errMsg);
                    return null;
            }

            return clip(wkt, queryParam.getRange2000(), srid, services, clip, 1, ref);

        } else {
            errMsg = "id:" + getId() + "云查询项[" + this.ananame + "|" + this.itemName + "]插件[" + this.getName() + "]" + (clip ? "普通" : "专题") + "截图失败,截图服务为空";
            ref.setMsg(errMsg);
            this.writeLog(errMsg);
            return null;
        }
    }


    /**
     * Builds the screenshot request for wkt over services. It returns an ImageInfo with the bytes
     * (null when fetching failed), an optional Base64 copy and a box string in 4490 coordinates.
     * The steps run in order: service descriptors, a padded box fitted to the aspect ratio by
     * getBbox_2, a level from the tile cutter and fixlevel, the returned box (encrypted when
     * encryptWkt is set), then one fetch chosen by clipMode.
     */
    public ImageInfo clip(String wkt, String wkt2000, Integer srid, List<MapService> services, boolean imgClip, Integer format, ObjectReference ref) throws ParseException {


        // A null ref is replaced locally so messages can be set without checks; the caller does
        // not see the replacement.
        if (ref == null) {
            ref = new ObjectReference();
        }

        if (format == null) {
            format = 1;
        }

        // An empty or null list is the only case that returns null; every later failure still
        // returns an ImageInfo.
        if (services == null || services.size() == 0) {
            ref.setMsg("服务列表为空");
            return null;
        } else {

            // The title is id_ananame_ plus a label for the clip kind; it names the image and is
            // the prefix of the request id.
            String title = this.id + "_" + this.ananame + "_" + (imgClip ? "普通截图" : "专题截图");

            JSONArray jsonArr = new JSONArray();
            String topServiceType = "";
            // maxLevel starts at 100 and ends as the smallest maxlevel among the non-WMS services.
            // The top* values describe the service that is handed to the tile cutter.
            Integer maxLevel = 100;
            String topServiceName = "";
            String topServiecStyle = "";
            for (MapService service : services) {
                String serviceType = "";

                // WMTS, VMAP and LABEL services overwrite the top* values in turn, so here the
                // last tiled service in the list wins. WMS leaves them alone and gets type wms;
                // unknown types get an empty type.
                switch (service.getType()) {
                    case ServiceType.WMTS:
                        serviceType = "wmts";
                        topServiceName = service.getServicename();
                        topServiecStyle = service.getStyle();
                        topServiceType = serviceType;
                        break;
                    case ServiceType.VMAP:
                    case ServiceType.LABEL:
                        serviceType = "vtile";
                        topServiceName = service.getServicename();
                        topServiecStyle = service.getStyle();
                        topServiceType = serviceType;
                        break;
                    case ServiceType.WMS:
                        serviceType = "wms";
                        break;
                    default:
                        break;
                }


                Integer level = service.getMaxlevel();

                // A service with a lower maxlevel than any seen so far also becomes top. For
                // example, [WMTS 18, WMS 20, VMAP 16] gives maxLevel 16 with VMAP on top. [VMAP
                // 16, WMTS 18] gives maxLevel 16 but WMTS on top, because the switch above runs
                // for each service. Services of unknown type take part because their type is
                // empty, not wms.
                if (level != null && maxLevel > level && !"wms".equals(serviceType)) {
                    maxLevel = level;
                    topServiceName = service.getServicename();
                    topServiecStyle = service.getStyle();
                    topServiceType = serviceType;
                }


                JSONObject jsonService = new JSONObject();

                // Transparency defaults to 1 and is clamped to the range 0 to 1; for example, 1.5
                // becomes 1 and -0.2 becomes 0.
                Double transparency = 1d;
                if (service.getTransparency() != null) {
                    transparency = service.getTransparency();
                }

                if (transparency > 1) {
                    transparency = 1d;
                }

                if (transparency < 0) {
                    transparency = 0d;
                }
                jsonService.put("serviceType", serviceType);
                jsonService.put("transparency", transparency);
                String url = service.getUrl();
                jsonService.put("serviceUrl", url);
                // Normal clips send style and type clips send stylezt.
                if (imgClip) {
                    jsonService.put("style", service.getStyle());
                } else {
                    jsonService.put("style", service.getStylezt());
                }

                jsonService.put("serviceName", service.getServicename());
                // maxLevel is added to the descriptor only when it is positive.
                if (level != null && level > 0) {
                    jsonService.put("maxLevel", level);
                }
                jsonArr.add(jsonService);
            }

            // The pixel size comes from queryParam and drives both the aspect fit and the cutter
            // lookup.
            int width = queryParam.getWidth();
            int height = queryParam.getHeight();


            WKTReader wktReader = new WKTReader();
            Geometry souGeo = wktReader.read(wkt);

            // getBbox_2 squares the envelope, pads it by 20% plus 0.001 and stretches it to the
            // image aspect ratio. The bbox sent below is built from this envGeo.
            Envelope envGeo = getBbox_2(souGeo, width, height);

            // refLevel starts at -1. getBbox overwrites it only when a cutter is found, so -1
            // means no level was found.
            ObjectReference refLevel = new ObjectReference();
            refLevel.setObj(-1);
            Integer clipLevel = 0;

            Envelope expandGeo = null;
            if (quality) {
                // The cutter is queried with the last service's URL but with the top* type, name
                // and style. Only the level reported by this call is used, because the bbox below
                // is still built from envGeo.
                expandGeo = getBbox(services.get(services.size() - 1).getUrl(), topServiceType, topServiceName, topServiecStyle, envGeo, width, height, maxLevel, refLevel);
                clipLevel = (int) refLevel.getObj();
                // The level is raised by one unless it is already at maxLevel. For example, cutter
                // level 15 with maxLevel 18 gives 16, and a missing level (-1) becomes 0.
                if (clipLevel < maxLevel) {
                    clipLevel++;
                }
            }

            // a fixed clip level applies unless the area reaches fixArea
            if ((fixArea != null && fixArea > 0 && queryParam.getMj() >= fixArea) || fixlevel <= 0) {

            } else {

                // Reached when fixlevel is positive and the area is under fixArea, or fixArea is
                // unset. The fixed level replaces the cutter level but never exceeds maxLevel; for
                // example, fixlevel 17 with maxLevel 16 gives 16.
                if (fixlevel <= maxLevel) {
                    clipLevel = fixlevel;
                } else {
                    clipLevel = maxLevel;
                }
            }


            // String.valueOf writes full double precision, and uses scientific notation for very
            // small or large magnitudes, into the WKT text.
            String xmax = String.valueOf(envGeo.getMaxX());
            String xmin = String.valueOf(envGeo.getMinX());
            String ymax = String.valueOf(envGeo.getMaxY());
            String ymin = String.valueOf(envGeo.getMinY());
            // The ring is closed and runs clockwise from the top-left corner: (xmin ymax), (xmax
            // ymax), (xmax ymin), (xmin ymin) and back to the start.
            String bbox = String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", xmin, ymax, xmax, ymax, xmax, ymin, xmin, ymin, xmin, ymax);

            // This query-string copy is written only to the debug logs; the actual requests pass
            // their parameters separately.
            String postStr = "serviceJson=" + jsonArr.toJSONString() + "&boxWkt=" + bbox +
                    "&width=" + width +
                    "&height=" + height +
                    "&drawWkt=" + wkt +
                    "&drawWidth=2.0" +
                    "&color=#FF0000" +
                    "&formate=" + "1";

            ImageInfo info = new ImageInfo();
            String bbox2000 = "";

            // For 4490 the drawn range is already the 4490 one, so its box is reused; the bracket
            // form is used when the box will be encrypted.
            if (srid.equals(4490)) {
                if (encryptWkt) {
                    bbox2000 = String.format("[[%s, %s], [%s,%s]]", xmin, ymin, xmax, ymax);
                } else {
                    bbox2000 = bbox;
                }

            } else {
                // For 4610 a separate box is fitted to wkt2000 in the same way, with the cutter
                // refit only when quality is on. When wkt2000 is blank, the box text stays empty.
                if (StringUtils.isNotBlank(wkt2000)) {

                    ObjectReference refLevel2000 = new ObjectReference();
                    Geometry souGeo2000 = wktReader.read(wkt2000);
                    // Only the envelope from this second fit is used; the level that getBbox
                    // reports into refLevel2000 is not read.
                    Envelope envGeo2000 = getBbox_2(souGeo2000, width, height);
                    if (quality) {
                        envGeo2000 = getBbox(services.get(services.size() - 1).getUrl(), topServiceType, topServiceName, topServiecStyle, envGeo2000, width, height, maxLevel, refLevel2000);
                    }

                    String xmax2000 = String.valueOf(envGeo2000.getMaxX());
                    String xmin2000 = String.valueOf(envGeo2000.getMinX());
                    String ymax2000 = String.valueOf(envGeo2000.getMaxY());
                    String ymin2000 = String.valueOf(envGeo2000.getMinY());

                    if (encryptWkt) {
                        bbox2000 = String.format("[[%s, %s], [%s,%s]]", xmin2000, ymin2000, xmax2000, ymax2000);
                    } else {
                        bbox2000 = String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", xmin2000, ymax2000, xmax2000, ymax2000, xmax2000, ymin2000, xmin2000, ymin2000, xmin2000, ymax2000);
                    }
                }
            }
            // Encryption passes id as the first argument of AESECB.encrypt; a blank result falls
            // back to the plaintext box.
            String bbox2000Aes = bbox2000;
            if (encryptWkt) {
                bbox2000Aes = AESECB.encrypt(id, bbox2000);
                if (StringUtils.isBlank(bbox2000Aes)) {
                    bbox2000Aes = bbox2000;
                }
            }

            info.setWkt(bbox2000Aes);

            byte[] result = null;

            // An unset mode is resolved once and stored in the field, so later calls on this
            // instance reuse it even if clipService changes afterwards.
            if (clipMode == null) {

                if (!StringUtils.isBlank(clipService)) {
                    clipMode = 1;
                } else {
                    clipMode = 5;
                }
            }
            // Mode 3 renders in-process with level -1 and format 0. Exceptions are logged and
            // leave result null.
            if (clipMode == 3) {
                try {
                    long s = TimeService.getTime();
                    logger.debug("id:" + id + " 云查询项:" + ananame + " " + postStr);
                    result = mainService.doScreenShotBytes(title,
                            jsonArr,
                            bbox, -1, width, height, wkt, "#FF0000",
                            2.0, "", "", 0
                            , picMarkPos
                            , txtMarkPos
                            , (compressPng ? 13 : 0));
                    writeDebugLog(title + "，耗时：" + (TimeService.getTime() - s) + "ms");
                } catch (Exception ex) {
                    this.logger.error(title + "截图失败", ex);
                }

            } else if (clipMode == 4) {
                // Mode 4 renders through mainService with the Nginx.get() endpoint and clipLevel.
                // Exceptions are logged and leave result null.
                try {
                    String webService = Nginx.get();
                    long s = TimeService.getTime();
                    logger.debug("id:" + id + " 云查询项:" + ananame + " " + postStr);
                    result = mainService.doScreenShotBytesDo(webService, title,
                            jsonArr,
                            bbox, clipLevel, width, height, wkt, "#FF0000",
                            2.0, "", "", format
                            , picMarkPos
                            , txtMarkPos
                            , (compressPng ? 13 : 0));
                    writeDebugLog(title + "，耗时：" + (TimeService.getTime() - s) + "ms");
                } catch (Exception ex) {
                    this.logger.error(title + "截图失败", ex);
                }
            } else if (clipMode == 5) {
                // Mode 5 matches mode 4 but uses an empty endpoint string; it is the default when
                // no clipService is set.
                try {
                    long s = TimeService.getTime();
                    logger.debug("id:" + id + " 云查询项:" + ananame + " " + postStr);
                    result = mainService.doScreenShotBytesDo("", title,
                            jsonArr,
                            bbox, clipLevel, width, height, wkt, "#FF0000",
                            2.0, "", "", format
                            , picMarkPos
                            , txtMarkPos
                            , (compressPng ? 13 : 0));
                    writeDebugLog(title + "，耗时：" + (TimeService.getTime() - s) + "ms");
                } catch (Exception ex) {
                    this.logger.error(title + "截图失败", ex);
                }
            } else {
                // Modes 1 and 2 post a form to clipService or Nginx.get() respectively; any other
                // mode leaves the URL empty. resultType 1 is sent in every post.
                String screen = "";
                if (clipMode == 1) {
                    screen = clipService;
                } else if (clipMode == 2) {
                    screen = Nginx.get();
                }

                logger.debug("id:" + id + " 云查询项:" + ananame + " url:" + screen + " " + postStr);
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                formparams.add(new BasicNameValuePair("serviceJson", jsonArr.toJSONString()));
                formparams.add(new BasicNameValuePair("boxWkt", bbox));
                formparams.add(new BasicNameValuePair("width", String.valueOf(width)));
                formparams.add(new BasicNameValuePair("height", String.valueOf(height)));
                formparams.add(new BasicNameValuePair("drawWkt", wkt));
                formparams.add(new BasicNameValuePair("drawWidth", "2.0"));
                formparams.add(new BasicNameValuePair("color", "#FF0000"));
                formparams.add(new BasicNameValuePair("formate", format.toString()));
                formparams.add(new BasicNameValuePair("picMarkPos", picMarkPos));
                // A null txtMarkPos is sent as an empty field.
                formparams.add(new BasicNameValuePair("txtMarkPos", txtMarkPos == null ? "" : txtMarkPos.toJSONString()));
                formparams.add(new BasicNameValuePair("compress", compressPng ? "13" : "0"));
                formparams.add(new BasicNameValuePair("resultType", "1"));
                formparams.add(new BasicNameValuePair("title", title));
                long s = TimeService.getTime();
                // The request id joins the title and the target URL.
                String requestId = title + "_" + screen;
                // The response is used directly as the image bytes; a null value is logged below.
                result = RequestUtil.sendHttpRequestSync(requestId, screen, formparams, null, true);
                writeDebugLog("id:" + id + " 云查询项:" + ananame + "完成" + (imgClip ? "普通截图" : "专题截图") + "，耗时：" + (TimeService.getTime() - s) + "ms,url->" + screen);
            }

            // A null result is logged, but an ImageInfo is still returned, carrying the box and
            // null bytes.
            if (result == null) {
                logger.error("id:" + id + " 云查询项:" + ananame + (imgClip ? "普通" : "专题") + "截图失败");
            }

            info.setBytes(result);
            // Base64 text is added only for fetched bytes, and only when base64 is true.
            if (result != null && base64) {
                info.setBase64(Base64.encodeBase64String(result));
            }
            return info;
        }
    }

    /**
     * Variant that takes a ready geometry. It fits the box with getBbox_3 (no padding), always
     * refits it through the tile cutter, floors any reported level at minLevel and sends an empty
     * drawWkt. Each descriptor also carries control. The box is not reprojected: with encryptWkt
     * set, ImageInfo gets the encrypted bracket form plus its plaintext in wktSource; otherwise it
     * gets the POLYGON text. Returns null only for an empty service list.
     */
    public ImageInfo clip(Geometry souGeo, List<MapService> services, boolean imgClip, Integer format, ObjectReference ref) throws ParseException {

        if (ref == null) {
            ref = new ObjectReference();
        }

        if (services == null || services.size() == 0) {
            ref.setMsg("服务列表为空");
            return null;
        } else {

            if (format == null) {
                format = 1;
            }

            // The title uses the same format as in the WKT variant.
            String title = this.id + "_" + this.ananame + "_" + (imgClip ? "普通截图" : "专题截图");

            JSONArray jsonArr = new JSONArray();
            String topServiceType = "";
            Integer maxLevel = 100;
            String topServiceName = "";
            String topServiecStyle = "";
            for (MapService service : services) {
                String serviceType = "";

                switch (service.getType()) {
                    case ServiceType.WMTS:
                        serviceType = "wmts";
                        topServiceName = service.getServicename();
                        topServiecStyle = service.getStyle();
                        topServiceType = serviceType;
                        break;
                    case ServiceType.VMAP:
                    case ServiceType.LABEL:
                        serviceType = "vtile";
                        topServiceName = service.getServicename();
                        topServiecStyle = service.getStyle();
                        topServiceType = serviceType;
                        break;
                    case ServiceType.WMS:
                        serviceType = "wms";
                        break;
                    default:
                        break;
                }


                // Uses the same top-service and maxLevel selection as the WKT variant, including
                // the last-tiled-service rule in the switch.
                Integer level = service.getMaxlevel();

                if (level != null && maxLevel > level && !"wms".equals(serviceType)) {
                    maxLevel = level;
                    topServiceName = service.getServicename();
                    topServiecStyle = service.getStyle();
                    topServiceType = serviceType;
                }


                JSONObject jsonService = new JSONObject();

                Double transparency = 1d;
                if (service.getTransparency() != null) {
                    transparency = service.getTransparency();
                }

                if (transparency > 1) {
                    transparency = 1d;
                }

                if (transparency < 0) {
                    transparency = 0d;
                }
                jsonService.put("serviceType", serviceType);
                jsonService.put("transparency", transparency);
                String url = service.getUrl();
                jsonService.put("serviceUrl", url);
                if (imgClip) {
                    jsonService.put("style", service.getStyle());
                } else {
                    jsonService.put("style", service.getStylezt());
                }

                jsonService.put("serviceName", service.getServicename());
                if (level != null && level > 0) {
                    jsonService.put("maxLevel", level);
                }
                // Only this variant sends control in each descriptor.
                jsonService.put("control", service.getControl());
                jsonArr.add(jsonService);
            }

            // The pixel size still comes from queryParam, so queryParam must be set even though
            // the geometry is passed in.
            int width = queryParam.getWidth();
            int height = queryParam.getHeight();

            String wkt = "";

            // getBbox_3 squares the envelope and stretches it to the aspect ratio without padding.
            Envelope envGeo = getBbox_3(souGeo, width, height);

            ObjectReference refLevel = new ObjectReference();
            refLevel.setObj(-1);
            // Unlike the WKT variant, the refit envelope replaces envGeo, so the requested box
            // follows the cutter's scale. For WMS, or when no cutter is found, the box is
            // unchanged and the level stays -1.
            envGeo = getBbox(services.get(services.size() - 1).getUrl(), topServiceType, topServiceName, topServiecStyle, envGeo, width, height, maxLevel, refLevel);
            int curLevel = (int) refLevel.getObj();

            // Reported levels below minLevel are raised to it, so 9 becomes 12; -1 is kept.
            if (curLevel > -1 && curLevel < minLevel) {
                refLevel.setObj(minLevel);
            }

            String xmax = String.valueOf(envGeo.getMaxX());
            String xmin = String.valueOf(envGeo.getMinX());
            String ymax = String.valueOf(envGeo.getMaxY());
            String ymin = String.valueOf(envGeo.getMinY());
            // The same closed ring as in the WKT variant, built from the refit envelope.
            String bbox = String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", xmin, ymax, xmax, ymax, xmax, ymin, xmin, ymin, xmin, ymax);

            String postStr = "serviceJson=" + jsonArr.toJSONString() + "&boxWkt=" + bbox +
                    "&width=" + width +
                    "&height=" + height +
                    "&drawWkt=" + wkt +
                    "&drawWidth=2.0" +
                    "&color=#FF0000" +
                    "&formate=" + "1";

            ImageInfo info = new ImageInfo();
            // Without encryption the POLYGON box is returned and wktSource stays unset.
            String bbox2000Aes = bbox;
            if (encryptWkt) {
                String bbox2000 = String.format("[[%s, %s], [%s,%s]]", xmin, ymin, xmax, ymax);
                bbox2000Aes = AESECB.encrypt(id, bbox2000);
                if (StringUtils.isBlank(bbox2000Aes)) {
                    bbox2000Aes = bbox2000;
                }
                // wktSource keeps the unencrypted bracket text.
                info.setWktSource(bbox2000);
            }
            info.setWkt(bbox2000Aes);

            byte[] result = null;


            // The unset mode is resolved and stored in the same way as in the WKT variant.
            if (clipMode == null) {

                if (!StringUtils.isBlank(clipService)) {
                    clipMode = 1;
                } else {
                    clipMode = 5;
                }
            }
            // Mode 3 here passes level -1 together with the caller's format.
            if (clipMode == 3) {
                try {
                    long s = TimeService.getTime();
                    logger.debug("id:" + id + " 云查询项:" + ananame + " " + postStr);
                    result = mainService.doScreenShotBytes(title,
                            jsonArr,
                            bbox, -1, width, height, wkt, "#FF0000",
                            2.0, "", "", format
                            , picMarkPos
                            , txtMarkPos
                            , (compressPng ? 13 : 0));
                    writeDebugLog(title + "，耗时：" + (TimeService.getTime() - s) + "ms");
                } catch (Exception ex) {
                    this.logger.error(title + "截图失败", ex);
                }

            } else if (clipMode == 4) {
                // Modes 4 and 5 pass refLevel's value, which is -1 when no cutter level was found.
                try {
                    String webService = Nginx.get();
                    long s = TimeService.getTime();
                    logger.debug("id:" + id + " 云查询项:" + ananame + " " + postStr);
                    result = mainService.doScreenShotBytesDo(webService, title,
                            jsonArr,
                            bbox, (int) refLevel.getObj(), width, height, wkt, "#FF0000",
                            2.0, "", "", format
                            , picMarkPos,
                            txtMarkPos,
                            compressPng ? 13 : 0);
                    writeDebugLog(title + "，耗时：" + (TimeService.getTime() - s) + "ms");
                } catch (Exception ex) {
                    this.logger.error(title + "截图失败", ex);
                }
            } else if (clipMode == 5) {
                try {
                    long s = TimeService.getTime();
                    logger.debug("id:" + id + " 云查询项:" + ananame + " " + postStr);
                    result = mainService.doScreenShotBytesDo("", title,
                            jsonArr,
                            bbox, (int) refLevel.getObj(), width, height, wkt, "#FF0000",
                            2.0, "", "", format
                            , picMarkPos
                            , txtMarkPos
                            , (compressPng ? 13 : 0));
                    writeDebugLog(title + "，耗时：" + (TimeService.getTime() - s) + "ms");
                } catch (Exception ex) {
                    this.logger.error(title + "截图失败", ex);
                }
            } else {
                // The same form post as in the WKT variant, with an empty drawWkt.
                String screen = "";
                if (clipMode == 1) {
                    screen = clipService;
                } else if (clipMode == 2) {
                    screen = Nginx.get();
                }

                logger.debug("id:" + id + " 云查询项:" + ananame + " url:" + screen + " " + postStr);
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                formparams.add(new BasicNameValuePair("serviceJson", jsonArr.toJSONString()));
                formparams.add(new BasicNameValuePair("boxWkt", bbox));
                formparams.add(new BasicNameValuePair("width", String.valueOf(width)));
                formparams.add(new BasicNameValuePair("height", String.valueOf(height)));
                formparams.add(new BasicNameValuePair("drawWkt", wkt));
                formparams.add(new BasicNameValuePair("drawWidth", "2.0"));
                formparams.add(new BasicNameValuePair("color", "#FF0000"));
                formparams.add(new BasicNameValuePair("formate", format.toString()));
                formparams.add(new BasicNameValuePair("picMarkPos", picMarkPos));
                formparams.add(new BasicNameValuePair("txtMarkPos", txtMarkPos == null ? "" : txtMarkPos.toJSONString()));
                formparams.add(new BasicNameValuePair("compress", compressPng ? "13" : "0"));
                formparams.add(new BasicNameValuePair("resultType", "1"));
                formparams.add(new BasicNameValuePair("title", title));
                long s = TimeService.getTime();
                String requestId = title + "_" + screen;
                result = RequestUtil.sendHttpRequestSync(requestId, screen, formparams, null, true);
                writeDebugLog("id:" + id + " 云查询项:" + ananame + "完成" + (imgClip ? "普通截图" : "专题截图") + "，耗时：" + (TimeService.getTime() - s) + "ms,url->" + screen);
            }

            // A null result is logged, and the ImageInfo with the box is still returned.
            if (result == null) {
                logger.error("id:" + id + " 云查询项:" + ananame + (imgClip ? "普通" : "专题") + "截图失败");
            }

            info.setBytes(result);
            if (result != null && base64) {
                info.setBase64(Base64.encodeBase64String(result));
            }
            return info;
        }
    }

    /**
     * Aspect fitting with a minimum size. After squaring, the width is counted in cells of
     * 360/2^17; tiles rounds that count up, and levelsUp is its ceiling log2, at least 1.
     * deltLevel is twice the cell width at level 17-levelsUp. When deltLevel exceeds the width, a
     * box deltLevel across is centred on the old centre. For example, width 0.01 gives 4 tiles,
     * levelsUp 2 and deltLevel about 0.02197, with height 0.01648 at 800x600. Otherwise
     * getBbox_2's box is returned, and null on any exception.
     */
    private Envelope getBbox(Geometry sourceGeo, Integer width, Integer height) {
        try {
            Envelope envGeo = sourceGeo.getEnvelopeInternal();
            //以下做宽高比例调整
            double delt = 360 / Math.pow(2, 17);
            if (envGeo.getWidth() > envGeo.getHeight()) {//取宽
                Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                Double ymin = ycenter - envGeo.getWidth() / 2;
                Double ymax = ycenter + envGeo.getWidth() / 2;

                envGeo = new Envelope(envGeo.getMinX(), envGeo.getMaxX(), ymin, ymax);
            } else {
                Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                Double xmin = xcenter - envGeo.getHeight() / 2;
                Double xmax = xcenter + envGeo.getHeight() / 2;
                envGeo = new Envelope(xmin, xmax, envGeo.getMinY(), envGeo.getMaxY());
            }

            String xmaxG = String.valueOf(envGeo.getMaxX());
            String xminG = String.valueOf(envGeo.getMinX());
            String ymaxG = String.valueOf(envGeo.getMaxY());
            String yminG = String.valueOf(envGeo.getMinY());
            String bboxG = String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", xminG, ymaxG, xmaxG, ymaxG, xmaxG, yminG, xminG, yminG, xminG, ymaxG);
            double wid = envGeo.getWidth();
            double hei = envGeo.getHeight();


            int tiles = (int) Math.ceil(wid / delt);
            int levelsUp = (int) Math.ceil(Math.log(tiles) / Math.log(2));
            double deltLevel = 0;
            if (levelsUp == 0) {
                levelsUp = 1;
            }
            deltLevel = (360 / (Math.pow(2, 17 - levelsUp))) * 2;


            if (deltLevel > wid) {

                if (width > height) {
                    wid = deltLevel;
                    hei = wid / width * height;

                    Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                    Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                    Double xmin = xcenter - wid / 2;
                    Double xmax = xcenter + wid / 2;
                    Double ymin = ycenter - hei / 2;
                    Double ymax = ycenter + hei / 2;
                    envGeo = new Envelope(xmin, xmax, ymin, ymax);
                } else if (height > width) {
                    hei = deltLevel;
                    wid = hei / height * width;
                    Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                    Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                    Double xmin = xcenter - wid / 2;
                    Double xmax = xcenter + wid / 2;
                    Double ymin = ycenter - hei / 2;
                    Double ymax = ycenter + hei / 2;
                    envGeo = new Envelope(xmin, xmax, ymin, ymax);
                } else {
                    wid = deltLevel;
                    hei = deltLevel;
                    Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                    Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                    Double xmin = xcenter - wid / 2;
                    Double xmax = xcenter + wid / 2;
                    Double ymin = ycenter - hei / 2;
                    Double ymax = ycenter + hei / 2;
                    envGeo = new Envelope(xmin, xmax, ymin, ymax);
                }

                return envGeo;

            } else {

                return getBbox_2(sourceGeo, width, height);
            }

        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Squares the envelope about its centre on the longer side, grows it by 20% plus 0.001 per
     * side, then widens or heightens it to the width:height ratio. For example, x 0..2, y 0..1 at
     * 800x600: squaring gives y -0.5..1.5, padding gives a 2.402-wide box, and the width becomes
     * about 3.2027 (x from -0.6013 to 2.6013). A point becomes a 0.002 square before the ratio
     * step. Returns null on any exception, such as a null geometry.
     */
    public Envelope getBbox_2(Geometry sourceGeo, Integer width, Integer height) {
        try {
            Envelope envGeo = sourceGeo.getEnvelopeInternal();
            if (envGeo.getWidth() > envGeo.getHeight()) {//取宽
                Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                Double ymin = ycenter - envGeo.getWidth() / 2;
                Double ymax = ycenter + envGeo.getWidth() / 2;

                envGeo = new Envelope(envGeo.getMinX(), envGeo.getMaxX(), ymin, ymax);
            } else {
                Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                Double xmin = xcenter - envGeo.getHeight() / 2;
                Double xmax = xcenter + envGeo.getHeight() / 2;
                envGeo = new Envelope(xmin, xmax, envGeo.getMinY(), envGeo.getMaxY());
            }

            // dx and dy are a tenth of each side, so the box grows by 20% overall.
            double dx = (envGeo.getWidth() * 1.2 - envGeo.getWidth()) / 2;
            double dy = (envGeo.getHeight() * 1.2 - envGeo.getHeight()) / 2;
            envGeo.expandBy(dx, dy);
            envGeo.expandBy(0.001d);

            double wid = envGeo.getWidth();
            double hei = envGeo.getHeight();

            // Equal pixel sizes keep the square as it is.
            if (width > height) {
                wid = (hei * width / height);
                Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                Double xmin = xcenter - wid / 2;
                Double xmax = xcenter + wid / 2;
                envGeo = new Envelope(xmin, xmax, envGeo.getMinY(), envGeo.getMaxY());
            } else if (height > width) {
                hei = wid * height / width;
                Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                Double ymin = ycenter - hei / 2;
                Double ymax = ycenter + hei / 2;
                envGeo = new Envelope(envGeo.getMinX(), envGeo.getMaxX(), ymin, ymax);
            }

            return envGeo;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Applies the same squaring and aspect stretch as getBbox_2, but without the 20% and 0.001
     * padding. For example, x 0..2, y 0..1 at 800x600 gives y -0.5..1.5 and x from about -0.3333
     * to 2.3333. A point stays a zero-size box, and any exception returns null.
     */
    public Envelope getBbox_3(Geometry sourceGeo, Integer width, Integer height) {
        try {
            Envelope envGeo = sourceGeo.getEnvelopeInternal();
            if (envGeo.getWidth() > envGeo.getHeight()) {//取宽
                Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                Double ymin = ycenter - envGeo.getWidth() / 2;
                Double ymax = ycenter + envGeo.getWidth() / 2;

                envGeo = new Envelope(envGeo.getMinX(), envGeo.getMaxX(), ymin, ymax);
            } else {
                Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                Double xmin = xcenter - envGeo.getHeight() / 2;
                Double xmax = xcenter + envGeo.getHeight() / 2;
                envGeo = new Envelope(xmin, xmax, envGeo.getMinY(), envGeo.getMaxY());
            }

            double wid = envGeo.getWidth();
            double hei = envGeo.getHeight();

            if (width > height) {
                wid = (hei * width / height);
                Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                Double xmin = xcenter - wid / 2;
                Double xmax = xcenter + wid / 2;
                envGeo = new Envelope(xmin, xmax, envGeo.getMinY(), envGeo.getMaxY());
            } else if (height > width) {
                hei = wid * height / width;
                Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                Double ymin = ycenter - hei / 2;
                Double ymax = ycenter + hei / 2;
                envGeo = new Envelope(envGeo.getMinX(), envGeo.getMaxX(), ymin, ymax);
            }

            return envGeo;
        } catch (Exception ex) {
            return null;
        }


    }

    /**
     * Rescales clipEnv to the scale the tile cutter chose and reports the cutter's level in ref. A
     * blank or wms type, or a null cutter, returns clipEnv unchanged and leaves ref untouched.
     * Otherwise each side becomes its length divided by the cutter's lengthX or lengthY, times the
     * pixel size, keeping the same centre. For example, width 0.02 with lengthX 500 and pngWidth
     * 800 gives 0.032.
     */
    public Envelope getBbox(String serviceUrl,
                            String serviceType,
                            String serviceName,
                            String style,
                            Envelope clipEnv,
                            Integer pngWidth,
                            Integer pngHeight,
                            Integer maxLevel,
                            ObjectReference ref
    ) {


        if (StringUtils.isBlank(serviceType) || serviceType.equals("wms")) {
            return clipEnv;
        } else {
            // The cutter is chosen from the service, the box, the pixel width and maxLevel; its
            // level and lengthX/lengthY drive the rescale below.
            ImageCutter cutter = this.mainService.getImageCutter(serviceUrl, serviceType, serviceName, style, clipEnv, pngWidth, maxLevel);
            if (cutter == null) {
                logger.warn("getBbox cutter is null");
                return clipEnv;
            } else {

                Double width = clipEnv.getWidth() / cutter.lengthX * pngWidth;
                Double height = clipEnv.getHeight() / cutter.lengthY * pngHeight;

                Double xcenter = clipEnv.getMinX() + (clipEnv.getMaxX() - clipEnv.getMinX()) / 2;
                Double ycenter = clipEnv.getMinY() + (clipEnv.getMaxY() - clipEnv.getMinY()) / 2;

                Double xmin = xcenter - width / 2;
                Double xmax = xcenter + width / 2;
                Double ymin = ycenter - height / 2;
                Double ymax = ycenter + height / 2;

                Envelope envGeo = new Envelope(xmin, xmax, ymin, ymax);

                // Callers read this level back through ref.getObj() and cast it to int.
                ref.setObj(cutter.level);

                return envGeo;
            }
        }
    }

    /**
     * Looks up only the level: -1 for wms or when no cutter is found, otherwise the cutter's
     * level. Unlike getBbox, a blank type is not treated as wms here.
     */
    private int getLevel(String serviceUrl,
                         String serviceType,
                         String serviceName,
                         String style,
                         Envelope clipEnv,
                         Integer pngWidth,
                         Integer maxLevel
    ) {
        if ("wms".equals(serviceType)) {
            return -1;
        } else {
            ImageCutter cutter = this.mainService.getImageCutter(serviceUrl, serviceType, serviceName, style, clipEnv, pngWidth, maxLevel);
            if (cutter == null) {
                logger.warn("getBbox cutter is null");
                return -1;
            } else {
                return cutter.level;
            }
        }
    }

    /**
     * Request path that posts a query string with an explicit level in place of width and height.
     * It sends through HttpConnectionUtil.AccessUrl2 to clipService, or to Nginx.get() when
     * clipService is blank. The returned ImageInfo carries the plain POLYGON box, never encrypted.
     * Returns null only for an empty service list.
     */
    public ImageInfo clip_old(String wkt, List<MapService> services, boolean imgClip, ObjectReference ref) throws ParseException {

        if (ref == null) {
            ref = new ObjectReference();
        }

        if (services == null || services.size() == 0) {
            ref.setMsg("服务列表为空");
            return null;
        } else {
            // Starts at 999 and takes the smallest maxlevel over all services, WMS included.
            int maxLevel = 999;

            JSONArray jsonArr = new JSONArray();
            for (MapService service : services) {
                String serviceType = "";

                switch (service.getType()) {
                    case ServiceType.WMTS:
                        serviceType = "wmts";
                        break;
                    case ServiceType.VMAP:
                    case ServiceType.LABEL:
                        serviceType = "vtile";
                        break;
                    case ServiceType.WMS:
                        serviceType = "wms";
                        break;
                    default:
                        break;
                }


                Integer level = service.getMaxlevel();

                if (level != null) {
                    if (maxLevel > level) {
                        maxLevel = level;
                    }
                }
                JSONObject jsonService = new JSONObject();

                Double transparency = 1d;
                if (service.getTransparency() != null) {
                    transparency = service.getTransparency();
                }

                if (transparency > 1) {
                    transparency = 1d;
                }

                if (transparency < 0) {
                    transparency = 0d;
                }
                jsonService.put("serviceType", serviceType);
                jsonService.put("transparency", transparency);
                jsonService.put("serviceUrl", service.getUrl());
                // A blank style falls back to the service name.
                if (imgClip) {
                    if (StringUtils.isBlank(service.getStyle())) {
                        jsonService.put("style", service.getServicename());
                    } else {
                        jsonService.put("style", service.getStyle());
                    }

                } else {
                    if (StringUtils.isBlank(service.getStylezt())) {
                        jsonService.put("style", service.getServicename());
                    } else {
                        jsonService.put("style", service.getStylezt());
                    }

                }
                jsonService.put("serviceName", service.getServicename());
                jsonArr.add(jsonService);
            }

            int width = queryParam.getWidth();
            int height = queryParam.getHeight();


            WKTReader wktReader = new WKTReader();
            Geometry souGeo = wktReader.read(wkt);
            // The order differs from getBbox_2: the box is padded by 0.001 first, squared next,
            // then given a small extra pad scaled by the pixel ratio. For example, at 800x600 this
            // adds about 0.00133 in x and 0.001 in y per side.
            Envelope envGeo = souGeo.getEnvelopeInternal();
            envGeo.expandBy(0.001d);
            if (envGeo.getWidth() > envGeo.getHeight()) {//取宽
                Double ycenter = envGeo.getMinY() + (envGeo.getMaxY() - envGeo.getMinY()) / 2;
                Double ymin = ycenter - envGeo.getWidth() / 2;
                Double ymax = ycenter + envGeo.getWidth() / 2;

                envGeo = new Envelope(envGeo.getMinX(), envGeo.getMaxX(), ymin, ymax);
            } else {
                Double xcenter = envGeo.getMinX() + (envGeo.getMaxX() - envGeo.getMinX()) / 2;
                Double xmin = xcenter - envGeo.getHeight() / 2;
                Double xmax = xcenter + envGeo.getHeight() / 2;
                envGeo = new Envelope(xmin, xmax, envGeo.getMinY(), envGeo.getMaxY());
            }

            if (width > height) {
                envGeo.expandBy(0.001d * width / height, 0.001d);
            } else if (height > width) {
                envGeo.expandBy(0.001d, 0.001d * height / width);
            }

            // The level is lowered by floor(log2) of how many level-maxLevel cells the box spans.
            // For example, with maxLevel 18 the cell is about 0.001373, a box 0.0062 wide spans 5
            // cells, log2 5 is about 2.32, and the level becomes 16.
            Double inteval = 360 / Math.pow(2, maxLevel);

            Double bs = Math.ceil(envGeo.getWidth() / inteval);

            maxLevel = maxLevel - (int) (Math.log(bs) / Math.log(2));


            String xmax = String.valueOf(envGeo.getMaxX());
            String xmin = String.valueOf(envGeo.getMinX());
            String ymax = String.valueOf(envGeo.getMaxY());
            String ymin = String.valueOf(envGeo.getMinY());
            String bbox = String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", xmin, ymax, xmax, ymax, xmax, ymin, xmin, ymin, xmin, ymax);

            // level is the reduced maxLevel, and formate is 0 in this path.
            String postStr = "serviceJson=" + jsonArr.toJSONString() + "&boxWkt=" + bbox + "&level=" + String.valueOf(maxLevel) +
                    "&drawWkt=" + wkt +
                    "&drawWidth=2.0" +
                    "&color=#FF0000" +
                    "&formate=" + "0";

            ImageInfo info = new ImageInfo();
            // The box returned is the plain POLYGON in the coordinates of the drawn range.
            info.setWkt(bbox);

            String screen = clipService;
            if (StringUtils.isBlank(screen)) {
                screen = Nginx.get();
            }
            // When no bytes come back, any message set on ref is logged.
            byte[] result = HttpConnectionUtil.AccessUrl2(screen, postStr, ref);

            if (result == null && StringUtils.isNotBlank(ref.getMsg())) {
                logger.error(ref.getMsg());
            }
            logger.debug("id:" + id + " 云查询项:" + ananame + " url:" + screen + " " + postStr);
            info.setBytes(result);
            if (result != null && base64) {
                info.setBase64(Base64.encodeBase64String(result));
            }
            return info;
        }
    }

    /**
     * Returns true at once when the table exists, without checking its columns. Otherwise it
     * creates the image table and returns whether doSql succeeded. The columns id, image_type,
     * date, image_wkt and layer_pic match what save writes; save does not write image_path.
     */
    public boolean createResultImgTb(SqlliteConnTool db, String tableName) {
        if (db.isTableExist(tableName)) {
            return true;
        } else {
            String sql = "CREATE TABLE " + tableName + "(" +
                    "id NVARCHAR2(40)," + "\n" +
                    "image_type integer(2)," + "\n" +
                    "date DATE," + "\n" +
                    "image_wkt NVARCHAR2(255)," + "\n" +
                    "layer_pic BLOB," + "\n" +
                    "image_path NVARCHAR2(255)" +
                    ")";

           return db.doSql(sql);
        }
    }

    /**
     * Creates a table with one NVARCHAR2(255) column per field name, separated by commas. For
     * example, fields [name, area] give CREATE TABLE t(name NVARCHAR2(255),area NVARCHAR2(255)).
     * An existing table returns true unchanged, so new keys do not get columns.
     */
    public boolean createResultQueryTb(SqlliteConnTool db, String tableName, Object[] fields) {
        if (db.isTableExist(tableName)) {
            return true;
        } else {
            String sql = "CREATE TABLE " + tableName + "(";
            int count = 0;
            for (Object field : fields) {
                count++;
                // Every column is text, whatever the value types in the rows.
                sql = sql + field + " NVARCHAR2(255)";
                if (count < fields.length) {
                    sql += ",";
                }
            }
            sql += ")";

            return db.doSql(sql);
        }
    }

    /**
     * Error-level logging helper; the helpers below log at debug, warn and info level.
     */
    public void writeLog(String msg) {

        this.logger.error(msg);
    }

    public void writeDebugLog(String msg) {
        this.logger.debug(msg);
    }

    public void writeWarnLog(String msg) {
        this.logger.warn(msg);
    }

    public void writeInfoLog(String msg) {
        this.logger.info(msg);
    }

    /**
     * Logs an error together with the exception's stack trace.
     */
    public void writeLog(String msg, Exception ex) {
        this.logger.error(msg, ex);
    }
}
