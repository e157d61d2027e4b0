/*
 * Implements the latest remote-sensing image analysis plugin. query() looks up the configured
 * analysis table through its datasource, sends it the configured column names and the query range,
 * and keeps the returned row whose time field has the newest year. clipImg() asks the screenshot
 * service for an image of the range drawn over the configured map services. Both return a
 * CloudQueryResult tagged with table Image_Analyze, and save() combines them, writing the chosen
 * row as JSON metadata and each image as a blob into a table created on demand. All three read
 * state held by CloudQueryBase, such as the query parameters, plugin parameters and query item
 * name, which must be set before they run.
 */
package com.garralin.cloudquery.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.biz.domain.MapService;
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
import com.garralin.cloudquery.base.param.ServiceType;
import com.garralin.cloudquery.database.DataSourceFactory;
import com.garralin.cloudquery.database.IDatasource;
import com.garralin.cloudquery.support.Nginx;
import com.garralin.cloudquery.util.AESECB;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.SqlliteConnTool;
import com.garralin.cloudquery.util.TimeService;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 最新遥感影像分析
 * 影像名称,数据源,时相,侧视角,采样间隔,景号
 */
@Service
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class LatestImageAnalyzeQuery extends CloudQueryBase {

    /**
     * Looked up with CloudQueryBase.class, so this plugin's direct logger calls go out under the
     * base class's logger name; the JSON annotations keep it out of Jackson and fastjson output.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private Logger logger = LoggerFactory.getLogger(CloudQueryBase.class);

    /**
     * Keys under which the field-name parameters are stored in dicParam. query() pairs them with
     * the configured column names in the fields map and reads the time back from each returned row
     * under SX, so changing a value here changes the row keys that query() expects.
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
     * Spring-injected services that resolve a table name to a DataObject, a datasource id to a
     * DataCenter, and a service id to a MapService; like the other non-data fields they are
     * excluded from both Jackson and fastjson serialization.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataObjectService dataObjectService;
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataCenterService dataCenterService;
    /**
     * Validates a DataCenter, starts its connection pool and hands out the IDatasource that runs
     * the analysis query.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataSourceFactory dataSourceFactory;
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private MapServiceService mapServiceService;

    /**
     * Registers the plugin name and class path and builds the editable parameters: the analysis
     * table name as target data, and one nullable string parameter per column to read, each
     * starting with a blank value that query() treats as not configured.
     */
    public LatestImageAnalyzeQuery() {
        setName("最新遥感影像分析");
        setClasspath("com.garralin.cloudquery.plugin.LatestImageAnalyzeQuery");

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

        // dicParam is a LinkedHashMap, so the order of these puts is the order in which query()
        // walks the field parameters and builds the column map.
        ParamSimple param = new ParamSimple();
        param.setTargetData(paramTarget);
        param.getDicParam().put(this.const_field_yxmc, paramYxmc);
        param.getDicParam().put(this.const_field_sjy, paramSjy);
        param.getDicParam().put(this.const_field_sx, paramSx);
        param.getDicParam().put(this.const_field_csj, paramCsj);
        param.getDicParam().put(this.const_field_cyjg, paramCyjg);
        param.getDicParam().put(this.const_field_jh, paramJh);
        param.getDicParam().put(this.const_field_xzjx, paramXzjx);
        // Hides the needZtImage option from the parameter editor for this plugin.
        param.getNeedZtImage().setVisible(false);
        setParam(param);
    }

    /**
     * Runs the attribute query and returns one row. Every failed check stores a message in ref,
     * logs it and returns null instead of throwing. A null ref is replaced by a local object so
     * the message writes below need no null checks, but the caller then cannot read the message.
     */
    public CloudQueryResult query(ObjectReference ref) {
        writeDebugLog("id:" + super.getId() + this.getAnaname() + "进入查询插件");
        if (ref == null)
            ref = new ObjectReference();
        String errMsg = "";
        try {
            QueryItem queryItem = getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            ParamSimple param = (ParamSimple)getParam();
            if (param == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if (param.getTargetData() == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // A blank table name would make the DataObject lookup meaningless, so it is rejected
            // before any service call.
            if (StringUtils.isBlank(param.getTargetData().getValue())) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据表名为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if (param.getDicParam() == null || param.getDicParam() == null) {
                errMsg = "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // The table name parameter is the lookup key; the DataObject found here in turn names
            // the datasource that holds the table.
            DataObject dataObject = this.dataObjectService.find(param.getTargetData().getValue());
            if (dataObject == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过：" + param.getTargetData().getValue() + "找到对应的分析数据";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if (StringUtils.isBlank(dataObject.getDatasourceid())) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,数据：" + param.getTargetData().getValue() + "所绑定的对象数据源id为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            DataCenter dataCenter = this.dataCenterService.find(dataObject.getDatasourceid());
            if (dataCenter == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过：" + param.getTargetData().getValue() + "找到对应的分析数据数据源";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Keep the order check, start pool, then get the dao: getDatasourceDao is only asked
            // after the pool for this DataCenter has been started.
            if (!this.dataSourceFactory.checkValid(dataCenter)) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,连接：" + param.getTargetData().getValue() + "对应的分析数据数据源";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            this.dataSourceFactory.startConnectionPool(dataCenter);
            IDatasource ds = this.dataSourceFactory.getDatasourceDao(dataCenter);
            if (ds == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,获取：" + param.getTargetData().getValue() + "对应的分析数据数据源失败";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Builds a map from trimmed configured column name to dicParam key, e.g. SX configured
            // as " SX_COL " becomes "SX_COL" -> "SX". Blank values are skipped so unconfigured
            // fields are not requested. Two parameters naming the same column leave only the later
            // key. An empty dicParam leaves fields null.
            LinkedHashMap<String, String> fields = null;
            LinkedHashMap<String, ParamExtensionDef> dicParam = param.getDicParam();
            if (dicParam != null && dicParam.size() > 0) {
                fields = new LinkedHashMap<>();
                for (Map.Entry<String, ParamExtensionDef> ent : dicParam.entrySet()) {
                    ParamExtensionDef def = ent.getValue();
                    if (def != null && StringUtils.isNotBlank(def.getValue()))
                        fields.put(def.getValue().trim(), ent.getKey());
                }
            }
            // Name under which the datasource reports each row's area; it is read back below to
            // drop rows with area under 0.001.
            String areaField = "area";
            String time = "";
            // The time fallback comes from the query item name: "name_x" gives "x". "a_b_c" and
            // "_x" give no time, because StringUtils.split drops empty tokens and only a two-token
            // result is used; "a__b" still yields "b".
            if (getAnaname().contains("_")) {
                String[] arr = StringUtils.split(getAnaname(), '_');
                if (arr.length == 2)
                    time = arr[1];
            }

            writeDebugLog("id:" + super.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "开始查询");
            LinkedHashMap<String, Object> meta = null;
            // The range geometry is passed in both forms, plain and 2000, together with getMj();
            // the returned rows are the only input to the newest-record selection below.
            List<LinkedHashMap<String, String>> temp = ds.query("id:" + super.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName(), dataCenter, dataObject, fields, areaField, queryParam
                    .getRange(), queryParam
                    .getRange2000(), queryParam.getMj(), "", ref);

            writeDebugLog("id:" + super.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询");

            if (temp != null && temp.size() > 0) {
                // 取时相年份最新的一条记录
                int max = 0;
                int index = 0;
                int sxyear = -1;
                for (LinkedHashMap<String, String> map : temp) {
                    String area = map.containsKey(areaField) ? map.get(areaField) : "";
                    if (StringUtils.isNotBlank(area)) {
                        // A non-numeric area throws NumberFormatException, which reaches the outer
                        // catch and makes the whole query return null; a blank or missing area
                        // does not filter the row.
                        Double areaD = Double.parseDouble(area);
                        if (areaD < 0.001) {
                            // index must advance before continue so it keeps matching the row's
                            // position in temp.
                            index++;
                            continue;
                        }
                    }
                    if (map.containsKey(this.const_field_sx)) {
                        String sx = map.get(this.const_field_sx);
                        if (StringUtils.isNotBlank(sx)) {
                            // Normalizes dashes to slashes and keeps the first segment, cut to
                            // four characters, so "YYYY-MM-DD", "YYYY/MM/DD" and "YYYYMMDD" all
                            // yield YYYY. A value made only of slashes splits to nothing and gives
                            // year 0, which still beats the initial -1.
                            sx = StringUtils.replace(sx, "-", "/");
                            String[] arr = StringUtils.split(sx, "/");
                            String yearStr = (arr.length >= 1) ? arr[0] : "0";
                            if (yearStr.length() >= 4)
                                yearStr = yearStr.substring(0, 4);
                            // A year part that is not an integer is ignored, leaving the row out
                            // of the comparison rather than failing the query.
                            try {
                                Integer year = Integer.valueOf(yearStr);
                                if (year > sxyear) {
                                    sxyear = year;
                                    max = index;
                                }
                            } catch (Exception exception) {}
                        }
                    }
                    index++;
                }
                // Copies the chosen row into an Object-valued map because the result rows are
                // typed LinkedHashMap<String, Object>.
                LinkedHashMap<String, String> latest = temp.get(max);
                meta = new LinkedHashMap<>();
                for (Map.Entry<String, String> ent : latest.entrySet())
                    meta.put(ent.getKey(), ent.getValue());
            }
            // Status is true whenever the query reached this point, even when no rows came back.
            CloudQueryResult result = new CloudQueryResult();
            result.setTable("Image_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            List<LinkedHashMap<String, Object>> results = new ArrayList<>();
            if (meta != null) {
                results.add(meta);
            } else {
                // With no usable rows, a placeholder row carries only SX set to the time taken
                // from the query item name, so save() still has metadata to write; that time may
                // be an empty string.
                meta = new LinkedHashMap<>();
                meta.put(this.const_field_sx, time);
                results.add(meta);
            }
            result.setResults(results);
            result.setQueryitem(this.getAnaname());
            writeDebugLog("id:" + super.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析");
            return result;
        } catch (Exception ex) {
            // Any exception after the checks, including datasource or parse failures, is logged
            // with its stack, copied into ref and turned into a null result.
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            ref.setMsg("id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * Produces the screenshot result for save(). After the same three checks as query(), it clips
     * only when the parameters ask for it. It returns status true even when clipping was skipped
     * or returned null, in which case the image fields stay unset.
     */
    public CloudQueryResult clipImg(ObjectReference ref) {
        writeDebugLog("id:" + super.getId() + this.getAnaname() + "进入截图插件");
        if (ref == null)
            ref = new ObjectReference();
        String errMsg = "";
        try {
            QueryItem queryItem = getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            ParamSimple param = (ParamSimple)getParam();
            if (param == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryResult result = new CloudQueryResult();
            if (param.needClipImg()) {
                // clip() reports its own failures through ref and returns null; the result is
                // still returned, without image bytes, so save() writes no image row for it.
                ImageInfo info = clip(ref, param.getClipService());
                if (info != null) {
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }
            // In save(), table decides which table is written, and queryitem supplies the time
            // value for the date column.
            result.setTable("Image_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());
            return result;
        } catch (Exception ex) {
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * Writes the query metadata and each present image of clipResult into the result table.
     * Returns false if any insert, blob write or table creation fails, and continues with the
     * other image after a failure. Returns true when clipResult is null or not successful, since
     * then nothing is written.
     */
    public boolean save(SqlliteConnTool db, CloudQueryResult queryResult, CloudQueryResult clipResult) {
        boolean saved = true;
        String meta = "";
        if (queryResult != null) {
            List<LinkedHashMap<String, Object>> mapLst = queryResult.getResults();
            if (mapLst != null && mapLst.size() > 0) {
                // Only the first row is stored; query() builds exactly one. The JSON text has its
                // single quotes doubled because it is placed inside a single-quoted SQL literal.
                // With no queryResult, meta stays empty.
                LinkedHashMap<String, Object> map = mapLst.get(0);
                JSONObject json = new JSONObject();
                for (Map.Entry<String, Object> ent : map.entrySet())
                    json.put(ent.getKey(), ent.getValue());
                // 转义单引号，写入SQL字符串字面量
                meta = StringUtils.replace(json.toJSONString(), "'", "''");
            }
        }
        if (clipResult != null && clipResult.getStatus()) {
            String table = clipResult.getTable();
            boolean flag = createResultImgTb(db, table);
            if (flag) {
                String time = "";
                // Takes the time from the query item name with the same two-token rule as query(),
                // e.g. "name_x" gives "x".
                if (clipResult.getQueryitem().contains("_")) {
                    String[] arr = StringUtils.split(clipResult.getQueryitem(), '_');
                    if (arr.length == 2)
                        time = arr[1];
                }
                // Blank time becomes SQL null, and all-digit time is inserted unquoted as a
                // number. Anything else is quoted with its single quotes doubled, e.g. O'k becomes
                // 'O''k'.
                String timeValue = StringUtils.isBlank(time) ? "null"
                        : (StringUtils.isNumeric(time) ? time : "'" + StringUtils.replace(time, "'", "''") + "'");
                // image_type is 0 for the clip image and 1 for the type image; String.format with
                // %s turns the integer into the quoted text '0'.
                byte[] clipByte = clipResult.getClipImgByte();
                if (clipByte != null) {
                    String id = UUID.randomUUID().toString();
                    String wkt = StringUtils.replace(clipResult.getClipImgWkt(), "'", "''");
                    String sql = String.format("insert into " + table + " (id,meta_info,image_type,date,image_wkt) values('%s','%s','%s',", id, meta, 0) +
                            timeValue + ",'" + wkt + "'" + ")";
                    // The row must be inserted before saveByte, which finds it by the generated
                    // UUID to fill layer_pic. A saveByte result other than Boolean.TRUE, including
                    // null, counts as failure.
                    if (db.doSql(sql)) {
                        String where = " id ='" + id + "'";
                        if (!Boolean.TRUE.equals(db.saveByte(table, "layer_pic", where, clipByte))) {
                            writeLog("id:" + super.getId() + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                            saved = false;
                        }
                    } else {
                        writeLog("id:" + super.getId() + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                        saved = false;
                    }
                }
                // Same insert-then-blob sequence as above for the type image, with image_type 1
                // and its own UUID and WKT.
                byte[] typeByte = clipResult.getTypeImgByte();
                if (typeByte != null) {
                    String id = UUID.randomUUID().toString();
                    String wkt = StringUtils.replace(clipResult.getTypeImgWkt(), "'", "''");
                    String sql = String.format("insert into " + table + " (id,meta_info,image_type,date,image_wkt) values('%s','%s','%s',", id, meta, 1) +
                            timeValue + ",'" + wkt + "'" + ")";
                    if (db.doSql(sql)) {
                        String where = " id ='" + id + "'";
                        if (!Boolean.TRUE.equals(db.saveByte(table, "layer_pic", where, typeByte))) {
                            writeLog("id:" + super.getId() + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                            saved = false;
                        }
                    } else {
                        writeLog("id:" + super.getId() + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                        saved = false;
                    }
                }
            } else {
                // If the table cannot be created, neither image is written.
                writeLog("id:" + super.getId() + "云查询项:" + clipResult.getQueryitem() + "创建表：" + table + "失败");
                saved = false;
            }
        }
        return saved;
    }

    /**
     * Creates the result table only when it is missing; an existing table is reused as is, without
     * checking its columns. No statement in this class writes image_path.
     */
    public boolean createResultImgTb(SqlliteConnTool db, String tableName) {
        if (db.isTableExist(tableName))
            return true;
        String sql = "CREATE TABLE " + tableName + "(" + "id NVARCHAR2(40),\n" + "meta_info NVARCHAR2(500),\n" + "image_type integer(2),\n" + "date DATE,\n" + "image_wkt NVARCHAR2(255),\n" + "layer_pic BLOB,\n" + "image_path NVARCHAR2(255))";
        return db.doSql(sql);
    }

    /**
     * Resolves every configured service id to a MapService and accepts it only with a non-blank
     * url and srid 4490 or 4610, the EPSG codes of CGCS2000 and Xian 1980 that the error text
     * names. Any single bad service aborts the whole clip with null and a message in ref, so ref
     * must be non-null. The accepted list keeps the configured order.
     */
    public ImageInfo clip(ObjectReference ref, List<ParamExtensionDef> paramServices) throws ParseException {
        String errMsg = "";
        List<MapService> services = new ArrayList<>();
        if (paramServices == null || paramServices.isEmpty()) {
            errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]" + "截图失败,截图服务为空";
            ref.setMsg(errMsg);
            writeLog(errMsg);
            return null;
        }
        Iterator<ParamExtensionDef> iterator = paramServices.iterator();
        while (iterator.hasNext()) {
            ParamExtensionDef ps = iterator.next();
            MapService mapService = this.mapServiceService.find(ps.getValue());
            if (mapService == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]" + "截图失败,未能通过:" + ps.getValue() + "找到截图服务";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if (StringUtils.isBlank(mapService.getUrl())) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]" + "截图失败,通过:" + ps.getValue() + "找到截图服务的服务地址为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            Integer curSrid = mapService.getSrid();
            if (curSrid == null) {
                errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]" + "截图失败,服务空间参考不是cscs2000及西安80";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Accepted codes jump to the next service through continue; every other srid falls
            // through to the error below.
            switch (curSrid) {
                case 4490:
                case 4610:
                    services.add(mapService);
                    continue;
            }
            errMsg = "id:" + super.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]" + "截图失败,服务空间参考不是cscs2000及西安80";
            ref.setMsg(errMsg);
            writeLog(errMsg);
            return null;
        }
        // getRange2000() feeds the 4490 case and getRange() the 4610 case in the overload, with
        // image format 1.
        return clip(getQueryParam().getRange2000(), getQueryParam().getRange(), services, 1, ref);
    }

    /**
     * Builds one JSON layer description per service, each with its own fitted bbox, draw geometry
     * and tile level, and sends the list to the main service's screenshot call. Returns the bytes
     * together with the bbox of the layer the service reports as used, plain or encrypted. A
     * screenshot failure is only logged, so the returned ImageInfo can carry null bytes.
     */
    public ImageInfo clip(String wkt2000, String wkt80, List<MapService> services, Integer format, ObjectReference ref) throws ParseException {
        if (ref == null)
            ref = new ObjectReference();
        if (format == null)
            format = 1;
        if (services == null || services.size() == 0) {
            ref.setMsg("服务列表为空");
            return null;
        }
        String title = getId() + "_" + getAnaname() + "_" + "最新影像截图";
        JSONArray jsonArr = new JSONArray();
        // These describe the tile layer that getBbox uses for its level search. Any WMTS, VMAP or
        // LABEL service becomes top when reached. A non-wms service, including an unrecognized
        // type with serviceType "", whose maxlevel is under the current maxLevel (starting at 100)
        // lowers it and also becomes top. Each layer's clip level uses the top as it stands at
        // that iteration, before later services update it.
        String topServiceType = "";
        Integer maxLevel = 100;
        String topServiceName = "";
        String topServiecStyle = "";
        int width = getQueryParam().getWidth();
        int height = getQueryParam().getHeight();
        WKTReader wktReader = new WKTReader();
        JSONObject jsonService = null;
        for (MapService service : services) {
            String serviceType = "";
            switch (service.getType()) {
                case ServiceType.WMTS:
                    serviceType = "wmts";
                    topServiceType = serviceType;
                    topServiceName = service.getServicename();
                    topServiecStyle = service.getStyle();
                    break;
                case ServiceType.VMAP:
                case ServiceType.LABEL:
                    serviceType = "vtile";
                    topServiceType = serviceType;
                    topServiceName = service.getServicename();
                    topServiecStyle = service.getStyle();
                    break;
                case ServiceType.WMS:
                    serviceType = "wms";
                    break;
            }
            Integer level = service.getMaxlevel();
            if (level != null && maxLevel > level)
                if (!"wms".equals(serviceType)) {
                    maxLevel = level;
                    topServiceType = serviceType;
                    topServiceName = service.getServicename();
                    topServiecStyle = service.getStyle();
                }
            jsonService = new JSONObject();
            // Transparency defaults to 1 and is clamped to 0..1, e.g. 1.5 becomes 1 and -0.2
            // becomes 0.
            Double transparency = 1d;
            if (service.getTransparency() != null)
                transparency = service.getTransparency();
            if (transparency > 1)
                transparency = 1d;
            if (transparency < 0)
                transparency = 0d;
            // The srid of the last service, not the current one, picks which range geometry is
            // drawn and clipped for every layer. Any other srid leaves drawWkt empty, and a null
            // srid throws NullPointerException when the switch unboxes it.
            Integer srid = services.get(services.size() - 1).getSrid();
            String drawWkt = "";
            switch (srid) {
                case 4490:
                    drawWkt = wkt2000;
                    break;
                case 4610:
                    drawWkt = wkt80;
                    break;
            }
            Geometry souGeo = wktReader.read(drawWkt);
            // The bbox sent for the layer is derived by getBbox_2 from the drawn geometry and the
            // output width and height, not taken straight from the geometry's envelope.
            Envelope envGeo = getBbox_2(souGeo, width, height);
            // getBbox, called with the last service's url, writes the chosen level into refLevel,
            // which starts at -1. The level is raised by one unless it is already at maxLevel: 14
            // with maxLevel 18 becomes 15, 18 stays 18, and an untouched -1 becomes 0.
            ObjectReference refLevel = new ObjectReference();
            refLevel.setObj(-1);
            Integer clipLevel = 0;
            getBbox(services.get(services.size() - 1).getUrl(), topServiceType, topServiceName, topServiecStyle, envGeo, width, height, maxLevel, refLevel);
            clipLevel = (Integer)refLevel.getObj();
            if (clipLevel < maxLevel)
                clipLevel++;
            String xmax = String.valueOf(envGeo.getMaxX());
            String xmin = String.valueOf(envGeo.getMinX());
            String ymax = String.valueOf(envGeo.getMaxY());
            String ymin = String.valueOf(envGeo.getMinY());
            // Closed ring around the envelope, starting and ending at the top-left corner: (xmin
            // ymax), (xmax ymax), (xmax ymin), (xmin ymin), back to (xmin ymax).
            String bbox = String.format("POLYGON((%s %s,%s %s,%s %s,%s %s,%s %s))", xmin, ymax, xmax, ymax, xmax, ymin, xmin, ymin, xmin, ymax);
            jsonService.put("serviceType", serviceType);
            jsonService.put("transparency", transparency);
            String url = service.getUrl();
            jsonService.put("serviceUrl", url);
            jsonService.put("style", service.getStyle());
            jsonService.put("serviceName", service.getServicename());
            // maxLevel is sent only for a positive level, so a service without one leaves the key
            // out.
            if (level != null && level > 0)
                jsonService.put("maxLevel", level);
            // The service id is stored so the id returned by the screenshot call can be matched
            // back to this layer's bbox.
            jsonService.put("id", service.getId());
            jsonService.put("bbox", bbox);
            jsonService.put("drawWkt", drawWkt);
            jsonService.put("clipLevel", clipLevel);
            jsonArr.add(jsonService);
        }
        // postStr is only written to the debug logs; the screenshot call takes jsonArr, width and
        // height directly.
        String postStr = "serviceJson=" + jsonArr.toJSONString() + "&width=" + width + "&height=" + height + "&drawWidth=2.0&color=#FF0000&formate=1";
        ImageInfo info = new ImageInfo();
        byte[] result = null;
        ObjectReference idRef = new ObjectReference();
        // Clip mode 4 passes the address from Nginx.get() as the web service, and every other mode
        // passes an empty string. The remaining arguments match, with compression value 13 when
        // getCompressPng() is set and 0 otherwise. Exceptions in either branch are logged and
        // leave result null.
        if (getClipMode() != null && getClipMode() == 4) {
            try {
                String webService = Nginx.get();
                long s = TimeService.getTime();
                this.logger.debug("id:" + super.getId() + " 云查询项:" + this.getAnaname() + " " + postStr);
                result = getMainService().doScreenShotBytesDo(webService, title, jsonArr, width, height, "#FF0000", 2.0, "", "", format, getPicMarkPos(), getTxtMarkPos(), getCompressPng() ? 13 : 0, idRef);
                writeDebugLog(title + "，耗时：" + (
                        TimeService.getTime() - s) + "ms");
            } catch (Exception ex) {
                this.logger.error(title + "截图失败", ex);
            }
        } else {
            try {
                long s = TimeService.getTime();
                this.logger.debug("id:" + super.getId() + " 云查询项:" + this.getAnaname() + " " + postStr);
                result = getMainService().doScreenShotBytesDo("", title, jsonArr, width, height, "#FF0000", 2.0, "", "", format, getPicMarkPos(), getTxtMarkPos(), getCompressPng() ? 13 : 0, idRef);
                writeDebugLog(title + "，耗时：" + (
                        TimeService.getTime() - s) + "ms");
            } catch (Exception ex) {
                this.logger.error(title + "截图失败", ex);
            }
        }
        if (result == null)
            this.logger.error("id:" + super.getId() + " 云查询项:" + this.getAnaname() + "截图失败");
        // When the screenshot call puts a server id into idRef, the bbox of the layer with that id
        // is used, and the last match wins. Without an id the first layer's bbox is used; jsonArr
        // has at least one layer because the service list was checked non-empty.
        String serverId = (idRef.getObj() == null) ? "" : idRef.getObj().toString();
        String bbox = "";
        if (StringUtils.isBlank(serverId)) {
            bbox = jsonArr.getJSONObject(0).getString("bbox");
        } else {
            for (int i = 0; i < jsonArr.size(); i++) {
                if (jsonArr.getJSONObject(i).getString("id").equals(serverId))
                    bbox = jsonArr.getJSONObject(i).getString("bbox");
            }
        }
        info.setBytes(result);
        Geometry geoBox = wktReader.read(bbox);
        // With encryption on, the envelope is written as "[[minx, miny], [maxx,maxy]]" and passed
        // to AESECB.encrypt with getId() as the first argument, and a blank result falls back to
        // that plain text. Otherwise the POLYGON bbox WKT is returned unchanged.
        if (getEncryptWkt()) {
            String wkt = String.format("[[%s, %s], [%s,%s]]",
                    geoBox.getEnvelopeInternal().getMinX(), geoBox.getEnvelopeInternal().getMinY(),
                    geoBox.getEnvelopeInternal().getMaxX(), geoBox.getEnvelopeInternal().getMaxY());
            String wktEnc = AESECB.encrypt(getId(), wkt);
            if (StringUtils.isBlank(wktEnc))
                wktEnc = wkt;
            info.setWkt(wktEnc);
        } else {
            info.setWkt(bbox);
        }
        // Base64 text is produced only when bytes exist and getBase64() is set; the raw bytes are
        // set either way.
        if (result != null &&
                getBase64())
            info.setBase64(Base64.encodeBase64String(result));
        return info;
    }
}
