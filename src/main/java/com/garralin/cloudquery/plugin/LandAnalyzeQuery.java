/*
 * Runs a land-type area analysis as a cloud query plugin, and separately produces map images for
 * it. The constructor registers one target-table setting and three column settings. query() checks
 * those settings together with the inherited query item and query parameters, then follows the
 * target value to a DataObject, its DataCenter and an IDatasource, and makes one ds.query call. It
 * folds the returned rows into one record per land code and name, holding a total area, a share of
 * the query area and a breakdown by ownership code. clipImg() asks the inherited clip method for a
 * clipped image and a type image when the parameters call for them. Both methods read state that
 * must already be set on the inherited base, and both report failure by writing a message into ref
 * and returning null.
 */
package com.garralin.cloudquery.plugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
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

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Data
@Service
public class LandAnalyzeQuery extends CloudQueryBase {

    /**
     * The JsonIgnore and JSONField(serialize = false) markers keep these constants and the
     * injected services out of any JSON made from this plugin. The result stores this object
     * through setCloudQuery.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_dlmc = "dlmc";
    /**
     * Key under which the land-code column setting is stored in dicParam. query() reads row values
     * under the literal "dlbm", so the constant and that literal must stay equal; the same holds
     * for dlmc and qsxz.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_dlbm = "dlbm";
    @JsonIgnore
    @JSONField(serialize = false)
    private final String const_field_qsxz = "qsxz";

    /**
     * Used only in query(), to look up the DataObject whose id is the configured target value.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataObjectService dataObjectService;

    /**
     * Used only in query(), to find the DataCenter named by the data object's datasourceid.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataCenterService dataCenterService;

    /**
     * Used only in query(), and in this order on the same DataCenter: checkValid, then
     * startConnectionPool, then getDatasourceDao.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataSourceFactory dataSourceFactory;

    /**
     * Not used by query(). clipImg() passes it to the inherited clip method for both kinds of
     * image.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private MapServiceService mapServiceService;

    /**
     * Declares the four settings this plugin needs. The target table and the three field names all
     * start empty, so query() fails its blank checks until they are configured. The dicParam keys
     * must match the const_field names that query() looks up.
     */
    public LandAnalyzeQuery() {
        // This display name appears in every error message that query() and clipImg() build.
        this.setName("地类分析");
        // The classpath is this class's own fully qualified name.
        this.setClasspath("com.garralin.cloudquery.plugin.LandAnalyzeQuery");

        // Marking the setting not nullable only declares it. query() itself rejects a null def and
        // a blank value.
        ParamExtensionDef paramTarget = new ParamExtensionDef();
        paramTarget.setVisible(true);
        paramTarget.setNullable(false);
        paramTarget.setName("地类分析表名");
        paramTarget.setValue("");
        paramTarget.setType(ParamType.STRING);

        ParamExtensionDef paramDlmc = new ParamExtensionDef();
        paramDlmc.setVisible(true);
        paramDlmc.setNullable(false);
        paramDlmc.setName("地类名称字段");
        paramDlmc.setValue("");
        paramDlmc.setType(ParamType.STRING);

        ParamExtensionDef paramDlbm = new ParamExtensionDef();
        paramDlbm.setVisible(true);
        paramDlbm.setNullable(false);
        paramDlbm.setName("地类编码字段");
        paramDlbm.setValue("");
        paramDlbm.setType(ParamType.STRING);

        ParamExtensionDef paramQsxz = new ParamExtensionDef();
        paramQsxz.setVisible(true);
        paramQsxz.setNullable(false);
        paramQsxz.setName("权属性质字段");
        paramQsxz.setValue("");
        paramQsxz.setType(ParamType.STRING);

        // dicParam is a LinkedHashMap, so the three column settings keep this put order when
        // query() builds the fields map from them.
        ParamSimple param = new ParamSimple();
        param.setTargetData(paramTarget);
        param.getDicParam().put(const_field_dlmc, paramDlmc);
        param.getDicParam().put(const_field_dlbm, paramDlbm);
        param.getDicParam().put(const_field_qsxz, paramQsxz);
        this.setParam(param);
    }

    /**
     * 权属分析落界详情
     */
    private class QuanShuFenXiAreaDetail {
        /*一级地*/
        @JsonProperty("lx10")
        @JSONField(name = "lx10")
        private double firstLevel;
        /*二级地*/
        @JsonProperty("lx20")
        @JSONField(name = "lx20")
        private double secondLevel;
        /**
         * Bucket for ownership code 30 only. Codes 31 to 34 each have their own field, so a row
         * coded 31 never adds to this one.
         */
        @JsonProperty("lx30")
        @JSONField(name = "lx30")
        private double thirdLevel;
        /**
         * Codes 31, 32, 33 and 34 are kept apart from 30 and from each other, and each row's area
         * goes into exactly one bucket.
         */
        @JsonProperty("lx31")
        @JSONField(name = "lx31")
        private double thirdLevel1;
        @JsonProperty("lx32")
        @JSONField(name = "lx32")
        private double thirdLevel2;
        @JsonProperty("lx33")
        @JSONField(name = "lx33")
        private double thirdLevel3;
        @JsonProperty("lx34")
        @JSONField(name = "lx34")
        private double thirdLevel4;
        /*四级地*/
        @JsonProperty("lx40")
        @JSONField(name = "lx40")
        private double fourthLevel;
        /*其他地*/
        @JsonProperty("lx99")
        @JSONField(name = "lx99")
        private double other;

        /**
         * These accessors mirror the nine buckets. query() adds to the fields directly, because
         * the outer class can reach the inner class's private fields.
         */
        public double getFirstLevel() {
            return firstLevel;
        }

        public void setFirstLevel(double firstLevel) {
            this.firstLevel = firstLevel;
        }

        public double getSecondLevel() {
            return secondLevel;
        }

        public void setSecondLevel(double secondLevel) {
            this.secondLevel = secondLevel;
        }

        public double getThirdLevel() {
            return thirdLevel;
        }

        public void setThirdLevel(double thirdLevel) {
            this.thirdLevel = thirdLevel;
        }

        public double getThirdLevel1() {
            return thirdLevel1;
        }

        public void setThirdLevel1(double thirdLevel1) {
            this.thirdLevel1 = thirdLevel1;
        }

        public double getThirdLevel2() {
            return thirdLevel2;
        }

        public void setThirdLevel2(double thirdLevel2) {
            this.thirdLevel2 = thirdLevel2;
        }

        public double getThirdLevel3() {
            return thirdLevel3;
        }

        public void setThirdLevel3(double thirdLevel3) {
            this.thirdLevel3 = thirdLevel3;
        }

        public double getThirdLevel4() {
            return thirdLevel4;
        }

        public void setThirdLevel4(double thirdLevel4) {
            this.thirdLevel4 = thirdLevel4;
        }

        public double getFourthLevel() {
            return fourthLevel;
        }

        public void setFourthLevel(double fourthLevel) {
            this.fourthLevel = fourthLevel;
        }

        public double getOther() {
            return other;
        }

        public void setOther(double other) {
            this.other = other;
        }
    }

    /**
     * 查询
     *
     * @param ref 用于返回错误信息
     * @return 查询结果
     */
    public CloudQueryResult query(ObjectReference ref) {
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入查询插件");
        // A null ref is swapped for a local one, so later setMsg calls never hit a null ref; the
        // caller then never sees the message.
        if (ref == null) {
            ref = new ObjectReference();
        }
        String errMsg = "";
        try {
            // The query item is only tested for null. Nothing else in query() reads it.
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // queryParam supplies the two ranges and the mj area sent to ds.query, and mj is also
            // the divisor for each record's percent.
            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            //判断插件需要的参数
            ParamSimple param = (ParamSimple) this.getParam();
            // The check is reached only if the cast above succeeded. A param of any other type
            // throws ClassCastException at the cast and ends in the catch block.
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // A missing target def and a blank target value both stop the query, because the value
            // is the id of the data object to analyse.
            if (param.getTargetData() == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if (StringUtils.isBlank(param.getTargetData().getValue())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据表名为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if (param.getDicParam() == null || param.getDicParam() == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // Only checks that the key exists. A blank column name still passes here.
            if (!param.getDicParam().containsKey(const_field_dlmc)) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段:地类名称["
                        + const_field_dlmc + "]为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if (!param.getDicParam().containsKey(const_field_dlbm)) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段:地类编码["
                        + const_field_dlbm + "]为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if (!param.getDicParam().containsKey(const_field_qsxz)) {
                errMsg = "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询字段:权属性质["
                        + const_field_qsxz + "]为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The target table value is used as the DataObject id.
            DataObject dataObject = dataObjectService.find(param.getTargetData().getValue());
            if (dataObject == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过："
                        + param.getTargetData().getValue() + "找到对应的分析数据";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // Stopping here means the DataCenter lookup below never runs with a blank id.
            if (StringUtils.isBlank(dataObject.getDatasourceid())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,数据："
                        + param.getTargetData().getValue() + "所绑定的对象数据源id为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The data object's datasourceid selects the DataCenter that supplies the connection.
            DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());
            if (dataCenter == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过："
                        + param.getTargetData().getValue() + "找到对应的分析数据数据源";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // Stops before a connection pool is started for a data center that fails validation.
            if (!dataSourceFactory.checkValid(dataCenter)) {
                errMsg = "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,连接："
                        + param.getTargetData().getValue() + "对应的分析数据数据源";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            //启动连接池
            dataSourceFactory.startConnectionPool(dataCenter);

            // The DAO is requested only after checkValid has passed and startConnectionPool has
            // run for the same dataCenter. A null DAO is reported as a failure here rather than
            // left to fail inside ds.query.
            IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);
            if (ds == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,获取："
                        + param.getTargetData().getValue() + "对应的分析数据数据源失败";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The containsKey checks above guarantee at least three entries, so fields is always
            // assigned a map here. It can still end up empty when all three configured values are
            // blank.
            LinkedHashMap<String, String> fields = null;
            LinkedHashMap<String, ParamExtensionDef> dicParam = param.getDicParam();
            if (dicParam != null && dicParam.size() > 0) {
                fields = new LinkedHashMap<String, String>();
                for (Map.Entry<String, ParamExtensionDef> ent : dicParam.entrySet()) {
                    ParamExtensionDef def = ent.getValue();
                    if (def != null && StringUtils.isNotBlank(def.getValue())) {
                        // Maps each configured column name, trimmed, to its logical key (dlmc,
                        // dlbm, qsxz). Entries with a blank value are dropped here, so a key can
                        // pass the containsKey checks above and still contribute no column. If two
                        // keys name the same column, only the later key is kept.
                        fields.put(def.getValue().trim(), ent.getKey());
                    }
                }
            }
            // The same key is used both to request the area column and to read it back from each
            // row below.
            String areaField = "area";
            // time stays empty unless the analysis name splits into exactly two non-empty parts
            // around underscores.
            String time = "";

            //分析类型_时间
            if (this.getAnaname().contains("_")) {
                // StringUtils.split drops empty tokens. For example, "type_T1" and "type__T1" both
                // give time "T1", while "a_b_c" (three parts) and "type_" (one part) leave time
                // empty. A null analysis name throws at contains and ends in the catch block.
                String[] arr = StringUtils.split(this.getAnaname(), '_');
                if (arr.length == 2) {
                    time = arr[1];
                }
            }

            writeDebugLog("id:" + this.getId() + " 云查询项:"
                    + this.getAnaname() + "|" + this.getItemName() + "开始查询");

            //查询结果
            List<LinkedHashMap<String, Object>> results = null;
            // Runs the spatial query over both ranges. Each returned row maps a logical field name
            // to its text value.
            List<LinkedHashMap<String, String>> temp = ds.query("id:" + this.getId() + " 云查询项:"
                    + this.getAnaname() + "|" + this.getItemName(), dataCenter, dataObject, fields,
                areaField, queryParam.getRange(),
                queryParam.getRange2000(), queryParam.getMj(), "", ref);
            writeDebugLog("id:" + this.getId() + " 云查询项:"
                    + this.getAnaname() + "|" + this.getItemName() + "完成查询");
            // A null temp leaves results null, and the result is still returned with status true.
            // Any error text from ds.query is left in ref.
            if (temp != null) {
                // Keyed by the dlbm/dlmc group key. Each value is the output record that later
                // becomes one element of results.
                Map<String, LinkedHashMap<String, Object>> dicResult = new HashMap<String, LinkedHashMap<String, Object>>();
                // Counts groups, not rows, so skipped rows and repeated groups never use up an id.
                int id = 0;
                for (LinkedHashMap<String, String> map : temp) {
                    // Rows without an area value are skipped entirely.
                    String area = map.containsKey(areaField) ? map.get(areaField) : "";
                    if (StringUtils.isNotBlank(area)) {
                        // A non-numeric area throws NumberFormatException. The catch below then
                        // fails the whole query instead of skipping the row.
                        Double areaD = Double.parseDouble(area);
                        //面积小于0.001的，忽略
                        if (areaD < 0.001) {
                            // For example, an area of 0.0005 is skipped and 0.001 is kept. The
                            // test applies to each row alone, so many tiny slivers of one group
                            // are all dropped even when their sum would pass.
                            continue;
                        }
                        // Values are read under the logical key names, not the configured column
                        // names.
                        String dlbm = map.containsKey("dlbm") ? map.get("dlbm") : "";
                        // A missing dlbm or dlmc becomes an empty string, so rows lacking both
                        // fall into one group whose key is the lone separator.
                        String dlmc = map.containsKey("dlmc") ? map.get("dlmc") : "";
                        String qsxz = map.containsKey("qsxz") ? map.get("qsxz") : "";
                        //空值统一记为"null"
                        if (StringUtils.isNotBlank(qsxz)) {
                            // Trimming lets a value such as " 10 " match case "10". Codes are
                            // matched as exact text, so "010" falls into other.
                            qsxz = qsxz.trim();
                        } else {
                            qsxz = "null";
                        }
                        // Rows are grouped by dlbm followed by dlmc. Every row with the same pair
                        // adds to one record, and only the first row of a group sets its id, name
                        // and code. A NUL character between them keeps ("01","1x") and ("011","x") apart.
                        String key = dlbm + "\0" + dlmc;

                        //同一个 dlbm + dlmc 的进行面积累加
                        if (dicResult.containsKey(key)) {
                            // The stored record is read through a raw Map. mj comes back as an
                            // Object and is reparsed from its text on each addition.
                            Map record = dicResult.get(key);
                            //更新总面积
                            record.put("mj", areaD + Double.parseDouble(record.get("mj").toString()));
                            //更新该地类在 一级地、二级地、三级地、四级地的面积
                            QuanShuFenXiAreaDetail qsxzDetial = (QuanShuFenXiAreaDetail) record.get("area_detail");
                            // Splits this row's area by qsxz code. Any code not listed here,
                            // including the "null" used for blank values, is added to other.
                            switch (qsxz) {
                                // Running-total example: a group first seen with qsxz "10" and
                                // area 2.5, then with a blank qsxz and area 1.0, ends with mj 3.5,
                                // firstLevel 2.5 and other 1.0.
                                case "10":
                                    qsxzDetial.firstLevel += areaD;
                                    break;
                                case "20":
                                    qsxzDetial.secondLevel += areaD;
                                    break;
                                case "30":
                                    qsxzDetial.thirdLevel += areaD;
                                    break;
                                case "31":
                                    qsxzDetial.thirdLevel1 += areaD;
                                    break;
                                case "32":
                                    qsxzDetial.thirdLevel2 += areaD;
                                    break;
                                case "33":
                                    qsxzDetial.thirdLevel3 += areaD;
                                    break;
                                case "34":
                                    qsxzDetial.thirdLevel4 += areaD;
                                    break;
                                case "40":
                                    qsxzDetial.fourthLevel += areaD;
                                    break;
                                default:
                                    qsxzDetial.other += areaD;
                                    break;
                            }
                        } else {
                            // Ids start at 1 and follow the order in which groups first appear in
                            // temp. Because dicResult is a HashMap, the final results list is not
                            // ordered by id.
                            id++;
                            // LinkedHashMap keeps the key order id, date, name, code, mj.
                            // area_detail is added next and percent last, and replacing
                            // area_detail later keeps its place.
                            LinkedHashMap record = new LinkedHashMap();
                            record.put("id", id);
                            // Every record from one call carries the same date, which is the time
                            // taken from the analysis name.
                            record.put("date", time);
                            record.put("name", dlmc);
                            record.put("code", dlbm);
                            record.put("mj", areaD);

                            // A fresh detail starts with every bucket at 0.0, so after the switch
                            // exactly one bucket equals this row's area.
                            QuanShuFenXiAreaDetail qsxzDetial = new QuanShuFenXiAreaDetail();
                            // Same code-to-bucket mapping as the switch in the branch above. A
                            // change to one must be made to both.
                            switch (qsxz) {
                                case "10":
                                    qsxzDetial.firstLevel += areaD;
                                    break;
                                case "20":
                                    qsxzDetial.secondLevel += areaD;
                                    break;
                                case "30":
                                    qsxzDetial.thirdLevel += areaD;
                                    break;
                                case "31":
                                    qsxzDetial.thirdLevel1 += areaD;
                                    break;
                                case "32":
                                    qsxzDetial.thirdLevel2 += areaD;
                                    break;
                                case "33":
                                    qsxzDetial.thirdLevel3 += areaD;
                                    break;
                                case "34":
                                    qsxzDetial.thirdLevel4 += areaD;
                                    break;
                                case "40":
                                    qsxzDetial.fourthLevel += areaD;
                                    break;
                                default:
                                    qsxzDetial.other += areaD;
                                    break;
                            }
                            record.put("area_detail", qsxzDetial);
                            dicResult.put(key, record);
                        }
                    }
                }
                // If every row was skipped, results stays null rather than an empty list.
                if (dicResult.size() > 0) {
                    // results is created only when at least one group survived the filters.
                    results = new ArrayList<>();
                    Double area;
                    for (Map.Entry<String, LinkedHashMap<String, Object>> kv : dicResult.entrySet()) {
                        LinkedHashMap<String, Object> map = kv.getValue();
                        // mj is reparsed from text because the map holds it as an Object. Every
                        // value stored there is a Double written by this method.
                        area = Double.parseDouble(map.get("mj").toString());
                        // The share of the query area, capped at 1. For example, 30 of 120 gives
                        // 0.25, and 150 of 120 gives 1.0.
                        Double percent = (area / queryParam.getMj());
                        // If mj is 0, the division yields Infinity for any positive area, and this
                        // cap also turns that into 1.0.
                        if (percent > 1) {
                            percent = 1.0;
                        }
                        //占比
                        map.put("percent", percent);
                        // The detail object is replaced in the record by its fastjson text, with
                        // keys lx10 to lx99 taken from the JSONField names. Consumers of results
                        // therefore see a string, not a nested object.
                        QuanShuFenXiAreaDetail qsxzDetial = (QuanShuFenXiAreaDetail) map.get("area_detail");

                        //范围面积字段要转成 JSONObject string类型
                        map.put("area_detail", JSONObject.toJSONString(qsxzDetial));
                        results.add(map);
                    }
                }
            }

            // Status is true even when results is null.
            CloudQueryResult result = new CloudQueryResult();
            // This table name tells the numeric result apart from the image result, which clipImg
            // marks LandType_Analyze_Image.
            result.setTable("LandType_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setResults(results);
            // queryitem is the full analysis name, including any time suffix that was split off
            // above.
            result.setQueryitem(this.getAnaname());
            writeDebugLog("id:" + this.getId() + " 云查询项:"
                    + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析");

            return result;
        } catch (Exception ex) {
            // Any exception, including parse errors, is logged with its stack and reported through
            // ref, and null is returned.
            this.writeLog(ex.getMessage(), ex);
            // The first entry above carries the exception and its stack. This one and the ref
            // message carry the plugin context and the exception text.
            this.writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                    + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                    + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * 截图
     *
     * @param ref 用于返回错误信息
     * @return 截图结果
     */
    public CloudQueryResult clipImg(ObjectReference ref) {
        // Unlike query(), this method needs no table or column settings. It checks only the query
        // item, the query parameters and the plugin param.
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入截图插件");
        if (ref == null) {
            ref = new ObjectReference();
        }
        String errMsg = "";
        try {
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            //判断插件需要的参数
            ParamSimple param = (ParamSimple) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                        + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The result is created before either image is tried. A skipped or failed clip leaves
            // its fields unset while status is still true.
            CloudQueryResult result = new CloudQueryResult();
            //需要截裁剪图
            if (param.needClipImg()) {
                // true requests the clipped image and false requests the type image. Both calls
                // share ref, so a later message replaces an earlier one.
                ImageInfo info = this.clip(ref, true, mapServiceService);
                // A null info raises no error here, and the result still comes back with status
                // true.
                if (info != null) {
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }

            //需要截类型图
            if (param.needTypeImg()) {
                // Uses the same ref as the clipped image, so anything written there by the first
                // clip call can be replaced.
                ImageInfo info = this.clip(ref, false, mapServiceService);
                if (info != null) {
                    result.setTypeImg(info.getBase64());
                    result.setTypeImgByte(info.getBytes());
                    result.setTypeImgWkt(info.getWkt());
                }
            }

            result.setTable("LandType_Analyze_Image");
            result.setStatus(true);
            // setResults is never called here, so this result carries only image data and its wkt
            // text.
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());

            return result;
        } catch (Exception ex) {
            // Any exception from the checks or from either clip call ends here, and null is
            // returned even if one image was already produced.
            this.writeLog(ex.getMessage(), ex);
            this.writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                    + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|"
                    + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            return null;
        }
    }
}
