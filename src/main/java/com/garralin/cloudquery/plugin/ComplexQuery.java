/*
 * Runs a two-layer overlay query and stores its outcome. query checks its query item, query
 * parameter and exactly two layer entries. It resolves each layer to a data object, a data center
 * and a datasource, then queries the first layer within the query range. For each first-layer
 * piece it queries the second layer inside that piece's intersection geometry, sums the
 * intersection areas by combined field-value keys, and returns them as one JSON row. clipImg
 * builds optional area and type images through the inherited clip helper, and save writes both
 * kinds of result through the db tool. itemName is shared state: query and clipImg set it, and
 * save's image insert reads it, so one of them should run on the same instance before save.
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
import com.garralin.cloudquery.base.param.ParamMulti;
import com.garralin.cloudquery.base.param.ParamMultiSimple;
import com.garralin.cloudquery.database.DataSourceFactory;
import com.garralin.cloudquery.database.IDatasource;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.SqlliteConnTool;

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

/**
 * @Description: 复合查询插件
 */
@Service
@Data
public class ComplexQuery extends CloudQueryBase {
    /**
     * Set by query and clipImg to the query item name, plus "_" and the item time when the time is
     * not blank (name "A", time "T" gives "A_T"). Until one of them runs it is null, so the first
     * error messages print "null" for it.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private String itemName;

    /**
     * Spring injects this and the next three services. Both the Jackson and the fastjson
     * annotations keep them, and itemName, out of serialized output.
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
     * query and clipImg cast getParam() to ParamMulti inside their try blocks, so a param of any
     * other type makes them log the exception and return null.
     */
    public ComplexQuery() {
        this.setName("复合查询");
        this.setClasspath("com.garralin.cloudquery.plugin.ComplexQuery");
        ParamMulti param = new ParamMulti();
        this.setParam(param);
    }

    /**
     * 复合查询接口
     *
     * @param ref 引用，传递错误信息
     * @return
     */
    public CloudQueryResult query(ObjectReference ref) {
        // A null ref is replaced by a local object, so error messages are still built, but the
        // caller cannot read them.
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入查询插件");
        if (ref == null)
            ref = new ObjectReference();
        String errMsg = "";
        try {
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Rebuilt on every call, so later messages and save use the latest item's name.
            itemName = queryItem.getName() + (StringUtils.isNotBlank(queryItem.getTime()) ? "_" + queryItem.getTime() : "");

            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The cast sits inside the try, so a ClassCastException ends in the catch block below,
            // which sets the message and returns null.
            ParamMulti param = (ParamMulti) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // 构造查询字段
            List<ParamMultiSimple> multiSimpleList = param.getParamSimpleList();
            // Exactly two layer entries are required: index 0 is the base layer and index 1 is the
            // overlay layer. Null, empty and any other size each stop the query with its own
            // message.
            if (multiSimpleList == null || multiSimpleList.isEmpty()) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询数据集为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            } else if (multiSimpleList.size() != 2) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询数据不为2，复合查询仅支持2个图层叠加查询";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // Column names the datasource is asked to return the intersection area and geometry
            // under. The loops below read each row back by these same names.
            String areaField = "intersectArea";
            String wktField = "intersectWkt";

            //获得图层对应的数据库连接及对应的查询字段列表
            IDatasource dsFirst = null;
            IDatasource dsSecond = null;
            ParamExtensionDef queryData1 = null;
            ParamExtensionDef queryData2 = null;
            DataObject dataObject1 = null;
            DataObject dataObject2 = null;
            DataCenter dataCenter1 = null;
            DataCenter dataCenter2 = null;
            // Resolves both layers in order. For each one it needs a non-blank target value and a
            // non-empty field list, then a data object, its datasource id, the data center, a
            // valid connection and a datasource DAO. The first check that fails returns null, so
            // no queries run unless both layers resolve.
            for (int i = 0; i < 2; i++) {
                ParamExtensionDef queryData = multiSimpleList.get(i).getTargetData();
                if (queryData == null || StringUtils.isBlank(queryData.getValue())) {
                    errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询数据集中包含空数据";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                if (multiSimpleList.get(i).getFields() == null || multiSimpleList.get(i).getFields().isEmpty()) {
                    errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询数据:" + queryData.getName() + "查询字段列表为空";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }

                //依据数据id获取对应的数据对象
                DataObject dataObject = dataObjectService.find(queryData.getValue());
                if (dataObject == null) {
                    errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,未能通过：" + queryData.getValue() + "找到对应的分析数据";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                if (StringUtils.isBlank(dataObject.getDatasourceid())) {
                    errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,数据：" + queryData.getValue() + "所绑定的对象数据源id为空";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }

                //依据对象数据id获得数据中心
                DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());
                if (dataCenter == null) {
                    errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,未能通过：" + queryData.getValue() + "找到对应的分析数据数据源";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }

                //检查连接是否有效
                if (dataSourceFactory.checkValid(dataCenter) == false) {
                    errMsg = "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,连接：" + queryData.getValue() + "对应的分析数据数据源";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }

                //获得数据连接对象
                dataSourceFactory.startConnectionPool(dataCenter);
                IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);
                if (ds == null) {
                    errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,获取：" + queryData.getValue() + "对应的分析数据数据源失败";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }

                //记录两个图层各自的数据连接
                if(i==0){
                    dsFirst=ds;
                    queryData1=queryData;
                    dataObject1=dataObject;
                    dataCenter1=dataCenter;
                }
                else if(i==1){
                    dsSecond=ds;
                    queryData2=queryData;
                    dataObject2=dataObject;
                    dataCenter2=dataCenter;
                }
            }

            String time="";
            if(getAnaname().contains("_")){
                String[] arr= StringUtils.split(getAnaname(),'_');
                if(arr.length==2){
                    time=arr[1];
                }
            }
            // Maps each configured field name to itself. LinkedHashMap keeps the configured order,
            // which fixes the order of parts in the keys built below. Duplicate names collapse
            // into one entry.
            LinkedHashMap<String,String> field1s =new LinkedHashMap<>();
            for(String f:multiSimpleList.get(0).getFields()){
                field1s.put(f,f);
            }
            LinkedHashMap<String,String> field2s =new LinkedHashMap<>();
            for(String f:multiSimpleList.get(1).getFields()){
                field2s.put(f,f);
            }

            List<LinkedHashMap<String, Object>> results = null;

            // The first layer is queried with the query parameter's range, range2000 and mj
            // values. A null return leaves dicResult empty, so results stays null.
            List<LinkedHashMap<String, String>> temp1=dsFirst.query("id:" + this.getId() + " 云查询项:" + itemName,
                    dataCenter1,dataObject1,field1s,areaField, wktField, queryParam.getRange(), queryParam.getRange2000(), queryParam.getMj(),ref);
            Map<String,TempResult> dicResult = new HashMap<>();
            if(temp1!=null) {
                for (LinkedHashMap<String, String> map1 : temp1) {
                    // Rows with a missing or blank area are skipped, and so are areas under 0.001.
                    // A non-numeric area makes parseDouble throw, and the catch block below then
                    // fails the whole query.
                    String area1=map1.containsKey(areaField)? map1.get(areaField) : "";
                    if(StringUtils.isNotBlank(area1)){
                        Double areaD1=Double.parseDouble(area1);
                        if(areaD1<0.001)
                            continue;
                        // Joins the row's values in field order with "-". Fields [F1, F2] with
                        // values "011" and "X" give "011-X", and a missing value adds the text
                        // "null".
                        String key1="";
                        int c1=0;
                        for(Map.Entry<String, String> kv : field1s.entrySet()){
                            c1++;
                            key1+=map1.get(kv.getValue());
                            if(c1<field1s.size()){
                                key1+="-";
                            }
                        }
                        // This first-layer row's intersection geometry and its area are passed to
                        // the second-layer query, so the overlay is limited to this piece.
                        String wkt= map1.get(wktField);
                        List<LinkedHashMap<String, String>> temp2=dsSecond.query("id:" + this.getId() + " 云查询项:" + itemName,
                                dataCenter2,dataObject2,field2s,areaField, wkt, wkt, areaD1,"",ref);
                        // If the second query returns rows but every one is below the area
                        // threshold or has no area, nothing is recorded for this first-layer
                        // piece.
                        if(temp2!=null && temp2.size()>0){
                            for(LinkedHashMap<String, String> map2 : temp2) {
                                String area2=map2.containsKey(areaField)? map2.get(areaField) : "";
                                if(StringUtils.isNotBlank(area2)){
                                    Double areaD2=Double.parseDouble(area2);
                                    if(areaD2<0.001)
                                        continue;
                                    String key2="";
                                    int c2=0;
                                    for(Map.Entry<String, String> kv : field2s.entrySet()){
                                        c2++;
                                        key2+=map2.get(kv.getValue());
                                        if(c2<field2s.size()){
                                            key2+="-";
                                        }
                                    }
                                    // Both keys are concatenated with no separator, so "011-X" and
                                    // "0101" give "011-X0101". A repeated pair adds its overlay
                                    // area to the existing entry.
                                    String k=key1+key2;
                                    if(dicResult.containsKey(k)){
                                        TempResult result=dicResult.get(k);
                                        result.area=result.area+areaD2;
                                    }
                                    else{
                                        TempResult tempResult=new TempResult();
                                        tempResult.field1=key1;
                                        tempResult.field2=key2;
                                        tempResult.area=areaD2;
                                        dicResult.put(k,tempResult);
                                    }
                                }
                            }
                        }
                        else{
                            // When the second layer returns null or no rows, the first-layer area
                            // is summed under key1 alone and field2 stays null.
                            if(dicResult.containsKey(key1)){
                                TempResult result=dicResult.get(key1);
                                result.area=result.area+areaD1;
                            }
                            else{
                                TempResult tempResult=new TempResult();
                                tempResult.field1=key1;
                                tempResult.area=areaD1;
                                dicResult.put(key1,tempResult);
                            }
                        }
                    }
                }
            }
            // Every aggregated entry is serialized into one JSON string held in a single row with
            // a random id. HashMap values have no set order, so the order of entries in content
            // can vary between runs.
            if(dicResult.isEmpty()==false){
                results  = new ArrayList<>();
                String content = JSONObject.toJSONString(dicResult.values());
                LinkedHashMap<String, Object> result = new LinkedHashMap<>();
                result.put("id",UUID.randomUUID().toString());
                result.put("analyze_name", this.getQueryItem().getName());
                result.put("content", content);
                results.add(result);
            }

            // Status is true even when nothing overlapped and results is null. save then treats
            // this as a query with no rows.
            CloudQueryResult result = new CloudQueryResult();
            result.setTable("Aggregate_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setResults(results);
            result.setQueryitem(this.getAnaname());
            return result;
        } catch (Exception ex) {
            // Any exception, including those from parsing, the casts or the datasource calls, is
            // logged with its stack trace and reported through ref. The method then returns null.
            this.writeLog(ex.getMessage(), ex);
            errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败," + ex.getMessage();
            ref.setMsg(errMsg);
            writeLog(errMsg);
        }
        return null;
    }

    /**
     * 进行截图
     *
     * @param ref 引用，传递错误信息
     * @return
     */
    public CloudQueryResult clipImg(ObjectReference ref) {
        // Makes the same item, parameter and param checks as query, but does not touch the layers.
        // It fills only the image fields that the param asks for.
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入截图插件");

        if (ref == null)
            ref = new ObjectReference();

        String errMsg = "";
        try {
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            itemName = queryItem.getName() + (StringUtils.isNotBlank(queryItem.getTime()) ? "_" + queryItem.getTime() : "");

            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            ParamMulti param = (ParamMulti) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // A null ImageInfo leaves that image's fields unset, but the result still reports
            // status true.
            CloudQueryResult result = new CloudQueryResult();

            //区域截图
            if (param.needClipImg()) {
                // The boolean argument picks the image kind: true for the area image here, false
                // for the type image below.
                ImageInfo info = this.clip(ref, true,mapServiceService);
                if (info != null) {
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }

            //分类截图
            if (param.needTypeImg()) {
                ImageInfo info = this.clip(ref, false,mapServiceService);
                if (info != null) {
                    result.setTypeImg(info.getBase64());
                    result.setTypeImgByte(info.getBytes());
                    result.setTypeImgWkt(info.getWkt());
                }
            }

            // Table name that save uses for the image table.
            result.setTable("Aggregate_Analyze_Image");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());
            return result;
        } catch (Exception ex) {
            this.writeLog(ex.getMessage(), ex);
            this.writeLog("id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + itemName + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * 保存数据
     *
     * @param db          数据库连接
     * @param queryResult 查询结果
     * @param clipResult  截图结果
     * @return
     */
    public boolean save(SqlliteConnTool db, CloudQueryResult queryResult, CloudQueryResult clipResult) {
        // Stays true unless a successful query result has at least one row, or the result says
        // no query was needed. This decides whether the image may be saved.
        boolean queryResultIsNull=true;
        // Ends false if any table creation, row insert or byte write fails. A skipped image also
        // returns false, from the image block below.
        boolean saved=true;
        // Boolean.FALSE.equals is also false for null, so only an explicit false from getNeedQuery
        // counts as no query needed.
        if (queryResult != null && Boolean.FALSE.equals(queryResult.getNeedQuery())) {
            queryResultIsNull=false;
        }
        if (queryResult != null && queryResult.getStatus()) {
            List<LinkedHashMap<String, Object>> detail = queryResult.getResults();
            if (detail != null && detail.size()>0) {
                queryResultIsNull=false;
                String table = queryResult.getTable();
                // The table's columns come from the first row's keys. Each record then builds its
                // insert column list from its own keys.
                Object[] fieldArr = detail.get(0).keySet().toArray();
                if (createResultQueryTb(db, table, fieldArr)) {
                    if (detail != null && detail.size() > 0) {
                        for (int i = 0; i < detail.size(); i++) {
                            String sql = "";
                            String fields = "";
                            String values = "";

                            LinkedHashMap<String, Object> record = detail.get(i);
                            int count = 0;
                            // Builds matching column and value lists. A null value becomes SQL
                            // null, and any other value is quoted with its single quotes doubled,
                            // so a'b becomes 'a''b'. The table and column names are placed in the
                            // SQL as they are.
                            for (Map.Entry<String, Object> ent : record.entrySet()) {
                                count++;
                                fields += ent.getKey();
                                if (ent.getValue() == null) {
                                    values += "null";
                                } else {
                                    // 转义单引号，避免内容破坏SQL语句
                                    values += "'" + ent.getValue().toString().replace("'", "''") + "'";
                                }
                                if (count < record.size()) {
                                    values += ",";
                                    fields += ",";
                                }
                            }
                            sql = String.format("insert into %s (%s) values(%s)", table, fields, values);
                            // A failed insert marks the save as failed, but the remaining rows are
                            // still tried.
                            if (!db.doSql(sql)) {
                                saved=false;
                            }
                        }
                    }
                } else {
                    this.writeLog("id:" + this.getId() + "云查询项:" + queryResult.getQueryitem() + "创建表：" + table + "失败");
                    saved=false;
                }
            }
        }
        if (clipResult != null && clipResult.getStatus()) {
            // When the parameters require a query but no query rows were written, the image is
            // skipped and false is returned. Create, insert and byte write failures are logged,
            // and the method then returns false too.
            if(this.getParam().needQuery() && queryResultIsNull){
                this.writeLog("id:" + this.getId() + "云查询项:" + clipResult.getQueryitem() + "查询失败，跳过截图数据保存");
                return false;
            }
            // The image table name comes from the clip result, which clipImg sets.
            String table = clipResult.getTable();
            if (createResultImgTb(db, table)) {
                byte[] typeByte=clipResult.getTypeImgByte();
                // Only the type image bytes are written here. With no type bytes nothing is
                // inserted and saved keeps its value.
                if (typeByte != null) {
                    //记录截图
                    String id = UUID.randomUUID().toString();
                    String time = this.getQueryItem().getTime();
                    String wkt = clipResult.getTypeImgWkt();
                    // image_type holds the plugin name and image_subtype is always 0. analyze_name
                    // is itemName, left by the last query or clipImg call.
                    String sql = String.format("insert into " + table + " (id,analyze_name,image_type,image_subtype,image_wkt) " +
                            "values('%s','%s','%s','%d','%s')", id, quoteText(itemName), quoteText(this.getName()), 0, quoteText(wkt));
                    if (db.doSql(sql)) {
                        // The row is inserted first so that saveByte can find it by its fresh UUID
                        // and write the bytes into layer_pic. Boolean.TRUE.equals treats a null
                        // return as a failure.
                        String where = " id ='" + id + "'";
                        if (!Boolean.TRUE.equals(db.saveByte(table, "layer_pic", where, typeByte))) {
                            this.writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "写入byte：" + table + "失败");
                            saved=false;
                        }
                    } else {
                        this.writeLog("id:" + id + "云查询项:" + clipResult.getQueryitem() + "写入：" + table + "失败");
                        saved=false;
                    }
                }
            } else {
                this.writeLog("id:" + this.getId() + "云查询项:" + clipResult.getQueryitem() + "创建表：" + table + "失败");
                saved=false;
            }
        }
        return saved;
    }

    /**
     * 创建图片表
     *
     * @param db        数据库连接
     * @param tableName 表名
     * @return
     */
    public boolean createResultImgTb(SqlliteConnTool db, String tableName) {
        // An existing table is reused as it is, with no check of its columns.
        if (db.isTableExist(tableName)) {
            return true;
        }

        // Columns match the image insert in save. layer_pic is filled later by saveByte, and
        // image_path is not written by this class.
        String sql = new StringBuilder()
                .append("CREATE TABLE ").append(tableName).append("(")
                .append("id NVARCHAR2(40),")
                .append("analyze_name NVARCHAR2(40),")
                .append("image_type NVARCHAR2(40),")
                .append("image_subtype integer(2),")
                .append("image_wkt NVARCHAR2(255),")
                .append("layer_pic BLOB,")
                .append("image_path NVARCHAR2(255)")
                .append(")")
                .toString();

        return db.doSql(sql);
    }

    /**
     * 转义单引号，避免内容破坏SQL语句
     */
    private static String quoteText(Object value) {
        // String.valueOf turns null into the text "null". Each single quote is doubled, so a'b
        // becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 封装查询字段内容
     */
    private class TempResult {
        /**
         * field1 holds the first layer's joined key. field2 holds the second layer's key, or null
         * when only the first layer was recorded.
         */
        public String field1;
        public String field2;
        /**
         * Summed intersection area for the key pair. percent is never assigned in this class.
         */
        public Double area;
        public Double percent;
    }
}
