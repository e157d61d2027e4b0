/*
 * A Spring-managed cloud query plugin that finds the row with the most recent year for a
 * configured analysis table and stores that row, together with clipped images, in a local
 * database. The constructor declares the plugin's parameters: a target table name and a dictionary
 * of column-name entries. The query method resolves the table through DataObjectService, then
 * DataCenterService, then DataSourceFactory. It runs the datasource query over the request range
 * and reduces the returned rows to a single metadata row. clipImg builds a separate result that
 * carries only the clipped image. save takes both results, writes the metadata as JSON, and writes
 * each image into a table it creates on first use with createResultImgTb. Every failure in query
 * and clipImg sets a message on the ObjectReference, writes a log entry and returns null.
 */
package com.garralin.cloudquery.plugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.biz.domain.QueryItem;
import com.garralin.biz.service.DataCenterService;
import com.garralin.biz.service.DataObjectService;
import com.garralin.biz.service.MapServiceService;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.ImageInfo;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.base.param.ParamSimple;
import com.garralin.cloudquery.base.param.ParamType;
import com.garralin.cloudquery.database.DataSourceFactory;
import com.garralin.cloudquery.database.IDatasource;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.SqlliteConnTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 遥感影像分析插件
 *
 */
@Data
@Service
public class ImageAnalyzeQuery extends CloudQueryBase {
    /**
     * These string constants are the keys of the parameter dictionary built in the constructor.
     * The SX key is also the column looked up in each returned row and the key of the fallback
     * result row. The two annotations keep each constant out of both Jackson and fastjson output
     * when the plugin is serialized.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_yxmc = "YXMC";

    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_sjy = "SJY";
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_sx = "SX";
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_csj = "CSJ";
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_cyjg = "CYJG";

    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_jh = "JH";
    
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_xzjx = "ZYJX";

    /**
     * Injected services are excluded from serialization the same way, so serializing the plugin
     * writes only its configuration and not the service beans.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataObjectService dataObjectService;

    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataCenterService dataCenterService;

    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataSourceFactory dataSourceFactory;

    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private MapServiceService mapServiceService;

    /**
     * Every field entry starts with an empty value and is nullable, so a user fills in only the
     * columns the table actually has. The target table entry is the one value that query insists
     * on.
     */
    public ImageAnalyzeQuery() {
        super();
        this.setName("遥感影像分析");
        this.setClasspath("com.garralin.cloudquery.plugin.ImageAnalyzeQuery");

        ParamExtensionDef paramTarget = new ParamExtensionDef();
        paramTarget.setVisible(true);
        paramTarget.setNullable(true);
        paramTarget.setName("遥感影像分析表名");
        paramTarget.setValue("");
        paramTarget.setType(ParamType.STRING);

        ParamExtensionDef paramYxmc = new ParamExtensionDef();
        paramYxmc.setVisible(true);
        paramYxmc.setNullable(true);
        paramYxmc.setName("影像名称字段");
        paramYxmc.setValue("");
        paramYxmc.setType(ParamType.STRING);

        ParamExtensionDef paramSjy = new ParamExtensionDef();
        paramSjy.setVisible(true);
        paramSjy.setNullable(true);
        paramSjy.setName("数据源字段");
        paramSjy.setValue("");
        paramSjy.setType(ParamType.STRING);

        ParamExtensionDef paramSx = new ParamExtensionDef();
        paramSx.setVisible(true);
        paramSx.setNullable(true);
        paramSx.setName("时相字段");
        paramSx.setValue("");
        paramSx.setType(ParamType.STRING);
        
        ParamExtensionDef paramCsj = new ParamExtensionDef();
        paramCsj.setVisible(true);
        paramCsj.setNullable(true);
        paramCsj.setName("侧视角字段");
        paramCsj.setValue("");
        paramCsj.setType(ParamType.STRING);
        
        ParamExtensionDef paramCyjg = new ParamExtensionDef();
        paramCyjg.setVisible(true);
        paramCyjg.setNullable(true);
        paramCyjg.setName("采样间隔字段");
        paramCyjg.setValue("");
        paramCyjg.setType(ParamType.STRING);
        
        ParamExtensionDef paramJh = new ParamExtensionDef();
        paramJh.setVisible(true);
        paramJh.setNullable(true);
        paramJh.setName("景号字段");
        paramJh.setValue("");
        paramJh.setType(ParamType.STRING);
        
        ParamExtensionDef paramXzjx = new ParamExtensionDef();
        paramXzjx.setVisible(true);
        paramXzjx.setNullable(true);
        paramXzjx.setName("行政界线字段");
        paramXzjx.setValue("");
        paramXzjx.setType(ParamType.STRING);
        
        ParamExtensionDef paramRasterService = new ParamExtensionDef();
        paramRasterService.setVisible(true);
        paramRasterService.setNullable(false);
        paramRasterService.setName("栅格影像服务");
        paramRasterService.setValue("");
        paramRasterService.setType(ParamType.STRING);

        // Each field definition is stored under its constant key. query later walks this
        // dictionary in insertion order to build the column map, so this order is the order the
        // columns are requested in.
        ParamSimple param = new ParamSimple();
        param.setTargetData(paramTarget);
        param.getDicParam().put(const_field_yxmc, paramYxmc);
        param.getDicParam().put(const_field_sjy, paramSjy);
        param.getDicParam().put(const_field_sx, paramSx);
        param.getDicParam().put(const_field_csj, paramCsj);
        param.getDicParam().put(const_field_cyjg, paramCyjg);
        param.getDicParam().put(const_field_jh, paramJh);
        param.getDicParam().put(const_field_xzjx, paramXzjx);

        // Turns off the needZtImage option for this plugin so it is not shown.
        param.getNeedZtImage().setVisible(false);

        this.setParam(param);
    }

    /**
     * The steps run in a fixed order: validate the item, the request parameters and the plugin
     * parameters; resolve the data object and its data center; check and start the connection
     * pool; query; then reduce the rows to one metadata row. Any failed step returns null, and no
     * datasource is touched before all the parameter checks pass.
     */
    @Override
    public CloudQueryResult query(ObjectReference ref) {
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入查询插件");

        // A null ref is replaced so that the setMsg calls below never fail. In that case the
        // caller cannot read the message afterwards.
        if (ref == null) {
            ref = new ObjectReference();
        }

        String errMsg = "";
        try {
            //查询项
            QueryItem queryItem = this.getQueryItem();
            // Each guard below follows the same pattern: build a message that names the id,
            // ananame, item name and plugin name, put it on ref, log it, and return null.
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //查询参数
            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //插件参数
            ParamSimple param = (ParamSimple) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if (param.getTargetData() == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The target value is the key passed to dataObjectService.find, so a blank value is
            // rejected before any lookup happens.
            if (StringUtils.isBlank(param.getTargetData().getValue())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据表名为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            
            if(param.getDicParam() == null || param.getDicParam() == null) {
                errMsg = "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //定位分析数据
            DataObject dataObject = dataObjectService.find(param.getTargetData().getValue());
            if (dataObject == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过：" + param.getTargetData().getValue() + "找到对应的分析数据";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if (StringUtils.isBlank(dataObject.getDatasourceid())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,数据：" + param.getTargetData().getValue() + "所绑定的对象数据源id为空";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());
            if (dataCenter == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过：" + param.getTargetData().getValue() + "找到对应的分析数据数据源";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The data center must pass checkValid before its connection pool is started.
            // getDatasourceDao is called only after startConnectionPool.
            if(!dataSourceFactory.checkValid(dataCenter)) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,连接：" + param.getTargetData().getValue() + "对应的分析数据数据源";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            dataSourceFactory.startConnectionPool(dataCenter);
            IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);
            if (ds == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,获取：" + param.getTargetData().getValue() + "对应的分析数据数据源失败";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //查询结果字段列表
            LinkedHashMap<String,String> fields = null;
            // The map goes from the trimmed column name the user entered to the dictionary key.
            // For example, an SX value of " IMG_DATE " gives {"IMG_DATE" -> "SX"}. Entries with a
            // blank value are skipped. If two entries name the same column, the later key replaces
            // the earlier one. fields stays null only when the dictionary itself is null or empty.
            LinkedHashMap<String, ParamExtensionDef> dicParam = param.getDicParam();
            if (dicParam != null && dicParam.size() > 0) {
                fields = new LinkedHashMap<>();
                for (Map.Entry<String, ParamExtensionDef> ent : dicParam.entrySet()) {
                    ParamExtensionDef def = ent.getValue();
                    if(def != null && StringUtils.isNotBlank(def.getValue())) {
                        fields.put(def.getValue().trim(),ent.getKey());
                    }
                }
            }

            // "area" is passed to ds.query as the area column and read back from every returned
            // row to filter out tiny intersections.
            String areaField = "area";

            //解析ananame SX
            String time = "";
            // The time comes from an ananame with exactly two underscore-separated parts.
            // "img_2020" gives "2020", while "a_b_c" leaves the time as "". StringUtils.split
            // merges adjacent separators and drops empty tokens, so "img__2020" still gives
            // "2020", but "_2020" gives one token and the time stays "".
            if(this.getAnaname().contains("_")){
                String[] arr = StringUtils.split(getAnaname(),'_');
                if(arr.length == 2){
                    time = arr[1];
                }
            }

            writeDebugLog("id:" + this.getId()  + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() +"开始查询");
            LinkedHashMap<String,Object> meta = null;
            // The query receives the column map, the area column name, both range geometries from
            // the request and its mj value, along with ref for messages.
            List<LinkedHashMap<String, String>> temp = ds.query("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName(),
                    dataCenter, dataObject, fields, areaField, queryParam.getRange(), queryParam.getRange2000(), queryParam.getMj(), "", ref);
            writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() +"完成查询");
            if (temp != null && temp.size() > 0) {
                // i tracks the index of the current row, max holds the index of the chosen row,
                // and sxyear starts at -1 so the first parsable year of 0 or more wins.
                int i=0,max=0,sxyear = -1;
                for(LinkedHashMap<String, String> map : temp){
                    String area = map.containsKey(areaField) ? map.get(areaField):"";
                    if(StringUtils.isNotBlank(area)) {
                    	// A non-numeric area throws NumberFormatException, which reaches the outer
                    	// catch, so the whole query returns null. Rows whose area is below 0.001
                    	// are skipped, and the index is still advanced before continue.
                    	Double areaD = Double.parseDouble(area);
                    	if(areaD < 0.001) {
                    		i++;
                    		continue;
                    	}
                    }
                    
                    if(map.containsKey(const_field_sx)){
                        String sx = map.get(const_field_sx);
                        if(StringUtils.isNotBlank(sx)){
                            // Dashes become slashes so both date styles split the same way.
                            // "2019-05-03" yields the year "2019". "20190503" stays a single token
                            // and is cut to its first four characters, also "2019".
                            sx = StringUtils.replace(sx, "-", "/");
                            String[] arr = StringUtils.split(sx,"/");
                            String yearStr = arr.length >= 1 ? arr[0] : "0";
                            if(yearStr.length() >= 4){
                                yearStr = yearStr.substring(0,4);
                            }
                            try{
                                Integer year = Integer.valueOf(yearStr);
                                // The comparison is strict, so when two rows have the same year
                                // the earlier row is kept. A year that fails to parse is ignored
                                // by the empty catch and does not end the loop.
                                if(year > sxyear){
                                    sxyear = year;
                                    max = i;
                                }
                            }catch (Exception ex){

                            }
                        }
                    }
                    i++;
                }

                // If no row has a parsable year, max stays 0 and the first row is used. The chosen
                // row is copied into an Object-valued map, which is the type the result list
                // holds.
                LinkedHashMap<String,String> latest = temp.get(max);
                meta = new LinkedHashMap<>();
                for(Map.Entry<String,String> ent : latest.entrySet()){
                    meta.put(ent.getKey(),ent.getValue());
                }
            }

            // The result always holds exactly one row: either the chosen row or a fallback row.
            CloudQueryResult result = new CloudQueryResult();
            result.setTable("Image_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            List<LinkedHashMap<String, Object>> results = new ArrayList<>();
            if(meta != null){
                results.add(meta);
            }else{
                // When the query returned no rows, the fallback row carries only SX, filled with
                // the time taken from the ananame. An ananame like "img_2020" therefore still
                // records 2020.
                meta = new LinkedHashMap<>();
                meta.put(const_field_sx,time);
                results.add(meta);
            }

            result.setResults(results);

            result.setQueryitem(this.getAnaname());

            writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() +"完成查询结果解析");
            return result;
        } catch (Exception ex) {
            writeLog(ex.getMessage(),ex);
            this.writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * This runs the same first three guards as query, then clips only when the plugin parameters
     * ask for it. The status is true even when no image was requested or clip returned null. In
     * those cases the three image fields stay unset and save writes no clip row.
     */
    @Override
    public CloudQueryResult clipImg(ObjectReference ref){
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入截图插件");

        if (ref == null) {
            ref = new ObjectReference();
        }

        String errMsg = "";
        try {
            //查询项
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";

                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //查询参数
            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //插件参数
            ParamSimple param = (ParamSimple) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            CloudQueryResult result = new CloudQueryResult();
            if(param.needClipImg()) {
                // The base class clip receives ref and the map service. The base64 text, raw bytes
                // and WKT outline of the image are copied onto the result.
                ImageInfo info = clip(ref, true, mapServiceService);
                if (info != null) {
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }
            result.setTable("Image_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());

            return result;
        }catch (Exception ex) {
            writeLog(ex.getMessage(),ex);
            this.writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * The metadata is the first row of queryResult serialized as JSON, or "" when that result or
     * its rows are missing. Images are written only when clipResult is non-null and its status is
     * true. The table is named by clipResult.getTable(), which is "Image_Analyze" for results
     * built in this class.
     */
    @Override
    public boolean save(SqlliteConnTool db, CloudQueryResult queryResult, CloudQueryResult clipResult) {
        boolean saved = true;
        String meta = "";
        if(queryResult != null){
            List<LinkedHashMap<String, Object>> mapLst = queryResult.getResults();
            if(mapLst != null && mapLst.size() > 0){
                LinkedHashMap<String, Object> map = mapLst.get(0);
                JSONObject json = new JSONObject();
                for(Map.Entry<String,Object> ent : map.entrySet()){
                    json.put(ent.getKey(), ent.getValue());
                }
                meta = json.toJSONString();
            }
        }
        // 写入SQL字符串字面量前转义单引号
        String metaSql = StringUtils.replace(meta, "'", "''");

        if(clipResult != null && clipResult.getStatus()){
            String table = clipResult.getTable();
            // When the table cannot be created, no images are written and saved becomes false.
            if(createResultImgTb(db,table)){
                //解析出ananame对应的时相
                String time = "";
                // The date is taken from the query item the same way query takes it from the
                // ananame. For "img_2020" the date is "2020". When there is no usable suffix, the
                // SQL literal null is written instead.
                if(clipResult.getQueryitem().contains("_")){
                    String[] arr = StringUtils.split(clipResult.getQueryitem(),'_');
                    if(arr.length == 2){
                        time = arr[1];
                    }
                }

                byte[] clipByte = clipResult.getClipImgByte();
                if(clipByte != null){
                    String id = UUID.randomUUID().toString();
                    String wkt = clipResult.getClipImgWkt();
                    // The %s for 0 makes the image type the quoted literal '0', marking the clip
                    // image. The date is appended unquoted. The WKT has its single quotes doubled,
                    // so for example O'X becomes O''X. With the time 2020 this gives
                    // values('<uuid>','<meta>','0',2020,'<wkt>').
                    String sql = String.format("insert into " + table + " (id,meta_info,image_type,date,image_wkt) values('%s','%s','%s',",id,metaSql,0);
                    sql += StringUtils.isBlank(time) ? "null" : time;
                    sql += ",";
                    sql += "'" + StringUtils.replace(wkt, "'", "''") + "'";
                    sql += ")";

                    // The row is inserted first and the bytes are then written into layer_pic,
                    // matched by the new id. If the byte write fails, the row stays without a
                    // picture, and save returns false.
                    boolean succ = db.doSql(sql);
                    if(succ){
                        String where = " id ='" + id + "'";
                        // Only an explicit TRUE from saveByte counts as success, so a null or
                        // false return both mark the write as failed.
                        succ = Boolean.TRUE.equals(db.saveByte(table,"layer_pic", where, clipByte));
                        if(!succ){
                            this.writeLog("id:" + getId() + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                        }
                    }else{
                        this.writeLog("id:" + getId() + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                    }
                    // saved only goes from true to false, so one failed image turns the whole save
                    // false even if the other image was written.
                    saved = saved && succ;
                }

                // A second image, when present, is written the same way but with image_type 1. It
                // gets its own UUID, so the two images are separate rows.
                byte[] typeByte = clipResult.getTypeImgByte();
                if(typeByte != null){
                    String id = UUID.randomUUID().toString();
                    String wkt = clipResult.getTypeImgWkt();
                    String sql = String.format("insert into " + table + " (id,meta_info,image_type,date,image_wkt) values('%s','%s','%s',",id,metaSql,1);
                    sql += StringUtils.isBlank(time) ? "null" : time;
                    sql += ",";
                    sql += "'" + StringUtils.replace(wkt, "'", "''") + "'";
                    sql += ")";
                    boolean succ = db.doSql(sql);
                    if(succ){
                        String where = " id ='" + id + "'";
                        succ = Boolean.TRUE.equals(db.saveByte(table,"layer_pic", where, typeByte));
                        if(!succ){
                            this.writeLog("id:" + getId() + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                        }
                    }else{
                        this.writeLog("id:" + getId() + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                    }
                    saved = saved && succ;
                }
            }else{
                this.writeLog("id:" + getId() + "云查询项:" + clipResult.getQueryitem() + "创建表：" + table + "失败");
                saved = false;
            }
        }
        // False when a table creation, an insert or a byte write above failed.
        return saved;
    }

    /**
     * The method returns true at once when the table already exists, so repeated saves reuse it.
     * Otherwise it creates the table and returns the result of doSql. Its columns match the insert
     * in save, plus layer_pic for the bytes and image_path, which save never fills.
     */
    public boolean createResultImgTb(SqlliteConnTool db,String tableName){
        if(db.isTableExist(tableName)){
            return true;
        }

        String sql = "CREATE TABLE " + tableName + "(";
        sql += "id NVARCHAR2(40),\n";
        sql += "meta_info NVARCHAR2(500),\n";
        sql += "image_type integer(2),\n";
        sql += "date DATE,\n";
        sql += "image_wkt NVARCHAR2(255),\n";
        sql += "layer_pic BLOB,\n";
        sql += "image_path NVARCHAR2(255)" + ")";
        return db.doSql(sql);
    }

}
