/*
 * Runs a configurable grouping query over one configured table and, separately, builds map images
 * for the same query item. The constructor declares three string parameters: the table to query
 * and the columns that feed the "name" and "lx" values. query validates configuration and query
 * state, then resolves the table to a data object, that object to a data center, and the data
 * center to a datasource. It runs the spatial query and counts rows per distinct name/lx pair.
 * clipImg shares the first validation steps and fills image fields through the inherited clip
 * method. Both methods report failure by returning null with a message set on the reference.
 */
package com.garralin.cloudquery.plugin;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Data
public class DzyhAnalyzeQuery extends CloudQueryBase {
    /**
     * This key names the name-column parameter in dicParam, and it is also the key looked up in
     * each row the datasource returns; the output record uses the same literal "name".
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_name = "name";

    /**
     * This key plays the same role as the name key but for the type column; the output record
     * writes it back under the literal "lx".
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_lx = "lx";

    /**
     * Each helper field carries both ignore annotations, so Jackson and fastjson leave it out when
     * the query object is serialized.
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
     * The parameter values start empty and the target and field definitions are non-nullable, so
     * configuration must fill them before query can pass its checks.
     */
    public DzyhAnalyzeQuery() {
        this.setName("地灾隐患分析");
        this.setClasspath("com.garralin.cloudquery.plugin.DzyhAnalyzeQuery");

        ParamExtensionDef paramTarget = new ParamExtensionDef();
        paramTarget.setVisible(true);
        paramTarget.setNullable(false);
        paramTarget.setName("地灾隐患表名");
        paramTarget.setValue("");
        paramTarget.setType(ParamType.STRING);

        ParamExtensionDef paramName = new ParamExtensionDef();
        paramName.setVisible(true);
        paramName.setNullable(false);
        paramName.setName("名称字段");
        paramName.setValue("");
        paramName.setType(ParamType.STRING);

        ParamExtensionDef paramType = new ParamExtensionDef();
        paramType.setVisible(true);
        paramType.setNullable(false);
        paramType.setName("类型字段");
        paramType.setValue("");
        paramType.setType(ParamType.STRING);

        // The target definition names the table to query, while the two field definitions are
        // stored in dicParam under the constant keys that query later inverts into a column map.
        ParamSimple param = new ParamSimple();
        param.setTargetData(paramTarget);
        param.getDicParam().put(const_field_name, paramName);
        param.getDicParam().put(const_field_lx, paramType);
        this.setParam(param);
    }

    /**
     * The checks run in a fixed order and stop at the first failure: query item, query parameters,
     * plugin parameters, target table, and then both field keys. After that come the data object,
     * its datasource id, the data center and its validity, and the datasource DAO.
     */
    public CloudQueryResult query(ObjectReference ref) {
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入查询插件");
        // A fresh local reference keeps the later setMsg calls from throwing, but messages written
        // to it are not visible to a caller that passed null.
        if (ref == null)
            ref = new ObjectReference();

        String errMsg = "";
        try {
            QueryItem queryItem = getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            CloudQueryParam queryParam = getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // This cast assumes the plugin parameter was built as ParamSimple, as the constructor
            // does; any other type throws ClassCastException, which the outer catch turns into a
            // null result.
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

            // A blank table name would give dataObjectService.find nothing to look up, so it is
            // rejected here with its own message.
            if (StringUtils.isBlank(param.getTargetData().getValue())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据表名为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //参数字段，k:字段常量,v:字段名
            if (param.getDicParam() == null || param.getDicParam() == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Only the presence of the keys is checked here; blank column names are tolerated and
            // simply dropped when the field map is built below.
            if (!param.getDicParam().containsKey(const_field_name)) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段:名称[" + const_field_name + "]为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if (!param.getDicParam().containsKey(const_field_lx)) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段:类型[" + const_field_lx + "]为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            /**
             * 目标数据
             */
            DataObject dataObject = dataObjectService.find(param.getTargetData().getValue());
            if (dataObject == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过：" + param.getTargetData().getValue() + "找到对应的分析数据";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // The datasource id is needed to look up the data center, so a blank id ends the query
            // before that lookup.
            if(StringUtils.isBlank(dataObject.getDatasourceid())){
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
            // The pool is started and the DAO requested only after checkValid succeeds, so an
            // invalid data center never gets a pool.
            if (!dataSourceFactory.checkValid(dataCenter)) {
                errMsg = "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,连接：" + param.getTargetData().getValue() + "对应的分析数据数据源";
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

            // This map is inverted relative to dicParam: the key is the trimmed real column name
            // and the value is the constant key. With name set to "MC" and lx set to "LX", the map
            // is {"MC"→"name", "LX"→"lx"}. If both parameters name the same column, the later
            // entry overwrites the earlier one.
            LinkedHashMap<String, String> fields = null;
            /**
             * 参数字段，k:字段常量,v:字段名
             */
            LinkedHashMap<String, ParamExtensionDef> dicParam = param.getDicParam();
            if (dicParam != null && dicParam.size() > 0) {
                fields = new LinkedHashMap<String, String>();
                for (Map.Entry<String, ParamExtensionDef> ent : dicParam.entrySet()) {
                    ParamExtensionDef def = ent.getValue();
                    if (def != null && StringUtils.isNotBlank(def.getValue()))
                        fields.put(def.getValue().trim(), ent.getKey());
                }
            }

            // The date tag is taken from ananame only when splitting on '_' yields exactly two
            // tokens. For "dz_2021" the tag is "2021", but "a_b_c" gives three tokens and leaves
            // it empty. StringUtils.split drops empty tokens, so "dz_" yields one token and also
            // leaves it empty.
            String time = "";
            if (this.getAnaname().contains("_")) {
                String[] arr = StringUtils.split(this.getAnaname(), '_');
                if (arr.length == 2) time = arr[1];
            }

            writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "开始查询");

            //LinkedHashMap -> Map key:字段常量 value:字段值
            List<LinkedHashMap<String, Object>> results = null;
            // The datasource receives the column map and both query ranges plus the mj value; per
            // the comment above, each returned row is keyed by the constant key rather than by the
            // column name.
            List<LinkedHashMap<String, String>> temp = ds.query("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName(),
                    dataCenter,
                    dataObject,
                    fields,
                    queryParam.getRange(),
                    queryParam.getRange2000(),
                    queryParam.getMj(),
                    ref);

            writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询");
            // A null result skips aggregation entirely, leaving results null while the query is
            // still reported as successful.
            if (temp != null) {
                Map<String, LinkedHashMap<String, Object>> dicResult = new HashMap<>();
                for (LinkedHashMap<String, String> map : temp) {
                    // A missing name or type becomes an empty string, so such rows still group,
                    // for example under the key "_x".
                    String name = map.containsKey(const_field_name) ? map.get(const_field_name) : "";
                    String lx = map.containsKey(const_field_lx) ? map.get(const_field_lx) : "";
                    if (StringUtils.isNotBlank(name)) name = name.trim();
                    if (StringUtils.isNotBlank(lx)) lx = lx.trim();

                    // Rows are grouped by trimmed name plus type. For the rows (A,x), (A,x),
                    // (A,y), the keys "A_x" with count 2 and "A_y" with count 1 are produced.
                    String key = name + "_" + lx;
                    if (dicResult.containsKey(key)) {
                        Map<String, Object> record = dicResult.get(key);
                        // The count is stored as an Integer and is re-parsed through toString on
                        // each increment.
                        record.put("count", 1 + Integer.valueOf(record.get("count").toString()));
                    } else {
                        // Each group gets a random UUID as its id, and every group shares the same
                        // date tag derived from ananame.
                        LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>();
                        record.put("id", UUID.randomUUID().toString());
                        record.put("date", time);
                        record.put("name", name);
                        record.put("lx", lx);
                        record.put("count", 1);
                        dicResult.put(key, record);
                    }
                }
                // Records are copied out of a HashMap, so their order in the result list is not
                // tied to row order. An empty group map leaves results null instead of an empty
                // list.
                if (dicResult.size() > 0) {
                    results = new ArrayList<>();
                    for (Map.Entry<String, LinkedHashMap<String, Object>> kv : dicResult.entrySet()) {
                        LinkedHashMap<String, Object> map = kv.getValue();
                        results.add(map);
                    }
                }
            }

            /**
             * 成功
             */
            CloudQueryResult result = new CloudQueryResult();
            // The table name labels this aggregated result; clipImg uses a separate label so the
            // two kinds of output can be told apart.
            result.setTable("DZYH_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setResults(results);
            result.setQueryitem(this.getAnaname());

            writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析");
            return result;

        } catch (Exception ex) {
            // Any exception thrown after the reference was prepared, including datasource failures
            // and the parameter cast, ends here: it is logged with its stack trace and reported on
            // the reference, and null is returned.
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * Only the query item, the query parameters and the plugin parameter are checked here; no
     * table or datasource lookup happens before images are produced.
     */
    public CloudQueryResult clipImg(ObjectReference ref) {
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入截图插件");
        if (ref == null) ref = new ObjectReference();

        String errMsg = "";
        try {
            QueryItem queryItem = getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            CloudQueryParam queryParam = getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            ParamSimple param = (ParamSimple) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The result is created before either image is requested, so if neither flag is set,
            // or both clip calls return null, a successful result with no image fields set is
            // still returned.
            CloudQueryResult result = new CloudQueryResult();
            if (param.needClipImg()) {
                // Passing true fills the clip image fields and passing false fills the type image
                // fields, each copying the base64 text, the raw bytes and the WKT from the
                // returned ImageInfo.
                ImageInfo info = clip(ref, true, mapServiceService);
                if (info != null) {
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }
            if (param.needTypeImg()) {
                ImageInfo info = clip(ref, false, mapServiceService);
                if (info != null) {
                    result.setTypeImg(info.getBase64());
                    result.setTypeImgByte(info.getBytes());
                    result.setTypeImgWkt(info.getWkt());
                }
            }

            /**
             * 成功
             */
            result.setTable("DZYH_Analyze_Image");
            // Unlike query, this result never gets a results list; only the image fields, table
            // label, status, plugin and query item are set.
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());

            return result;

        } catch (Exception ex) {
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            return null;
        }
    }
}
