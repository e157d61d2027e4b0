/*
 * Runs a spatial coverage check as a Spring-managed cloud-query plugin: it measures how much of a
 * query area falls inside a configured table, and separately produces map images for the same
 * query. The constructor declares one required string parameter that holds the table name. query
 * resolves that name to a data object, its data center and a datasource, then runs a range query
 * and sums the returned area field. It returns a covered record and a remaining record, each with
 * a percentage. clipImg builds images according to flags on the same parameter. Both methods need
 * the query item, query parameter and plugin parameter set on the base class beforehand; on
 * failure they put a message on the ObjectReference, log it and return null.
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
import java.util.LinkedHashMap;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 基本农田分析插件
 */
@Service
@Data
public class JbntAnalyzeQuery extends CloudQueryBase {
    /**
     * The four injected services are excluded from both Jackson and fastjson output, because this
     * plugin object is attached to every result it builds through setCloudQuery.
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

    public JbntAnalyzeQuery() {
        setName("基本农田分析");
        // The classpath is the fully qualified name of this class, stored as a plain string.
        setClasspath("com.garralin.cloudquery.plugin.JbntAnalyzeQuery");
        //设置插件参数
        ParamExtensionDef paramTarget = new ParamExtensionDef();
        // The parameter is visible and non-nullable, and its default value is empty; query rejects
        // a blank value, so the table name must be filled in before a run.
        paramTarget.setVisible(true);
        paramTarget.setNullable(false);
        paramTarget.setName("基本农田分析表名");
        paramTarget.setValue("");
        paramTarget.setType(ParamType.STRING);

        ParamSimple param = new ParamSimple();
        param.setTargetData(paramTarget);
        setParam(param);
    }

    /**
     * Validates configuration step by step, with each lookup depending on the previous one: the
     * table name gives the data object, its datasource id gives the data center, and the data
     * center gives a pooled datasource. Only then does it query and aggregate.
     */
    public CloudQueryResult query(ObjectReference ref) {
        writeDebugLog("id:" + getId() + this.getAnaname() + "进入查询插件");
        // A null ref is replaced locally so the setMsg calls below cannot throw, but the caller
        // then cannot see the message.
        if (ref == null) {
            ref = new ObjectReference();
        }
        String errMsg = "";
        try {
            QueryItem queryItem = getQueryItem();
            if(queryItem == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = getQueryParam();
            if(queryParam == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // The cast expects a ParamSimple; any other subtype throws ClassCastException, which
            // the outer catch reports as a query failure.
            ParamSimple param = (ParamSimple)this.getParam();
            if(param == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if(param.getTargetData() == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if(StringUtils.isBlank(param.getTargetData().getValue())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标数据表名为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            DataObject dataObject = dataObjectService.find(param.getTargetData().getValue());
            if(dataObject == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过："+param.getTargetData().getValue() + "找到对应的分析数据";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            if(StringUtils.isBlank(dataObject.getDatasourceid())){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,数据："+param.getTargetData().getValue() + "所绑定的对象数据源id为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());

            if(dataCenter == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能通过："+param.getTargetData().getValue() + "找到对应的分析数据数据源";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The data center is checked for validity before its connection pool is started, and
            // the pool is started before getDatasourceDao is asked for a datasource.
            if(!dataSourceFactory.checkValid(dataCenter)){
                errMsg = "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,连接："+param.getTargetData().getValue() + "对应的分析数据数据源";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            dataSourceFactory.startConnectionPool(dataCenter);
            IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);

            if(ds == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,获取："+param.getTargetData().getValue() + "对应的分析数据数据源失败";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            //准备查询面积字段
            String areaField = "area";
            String time = "";
            // The date label comes from the analysis name: "x_2020" splits into ["x", "2020"],
            // giving "2020". "a_b_c" yields three parts and leaves time empty. StringUtils.split
            // drops empty tokens, so "a__b" also counts as two parts.
            if(this.getAnaname().contains("_")){
                String[] arr = StringUtils.split(this.getAnaname(), '_');
                if(arr.length == 2){
                    time = arr[1];
                }
            }

            double mj = 0;
            writeDebugLog("id:" + getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "开始查询");
            //根据查询范围，获取查到的图斑数据
            List<LinkedHashMap<String, String>> temp = ds.query("id:" + getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName(),dataCenter,dataObject,null,areaField,queryParam.getRange(),queryParam.getRange2000(),queryParam.getMj(),"",ref);
            writeDebugLog("id:" + getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询");
            if(temp != null) {
                //累加图斑面积，忽略面积小于0.001的图斑
                for (LinkedHashMap<String, String> map : temp) {
                    // A row without the area column is treated as blank and skipped. A non-numeric
                    // value makes parseDouble throw, which fails the whole query through the outer
                    // catch.
                    String area = map.containsKey(areaField)? map.get(areaField) : "";
                    if(StringUtils.isNotBlank(area)){
                        Double areaD = Double.parseDouble(area);
                        // Tiny features are dropped: areas 5.0, 0.0005 and 2.5 sum to 7.5.
                        if(areaD < 0.001) continue;
                        mj += areaD;
                    }
                }
            }

            CloudQueryResult result = new CloudQueryResult();
            // This table name marks the area result; clipImg uses a separate image table name.
            result.setTable("PrimeFarm_Analyze");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());
            List<LinkedHashMap<String, Object>> results = new ArrayList<LinkedHashMap<String, Object>>();

            // Raw maps hold mixed values: mj is stored as a Double, while percent is stored as a
            // String.
            LinkedHashMap record = new LinkedHashMap();
            record.put("id",  "1");
            record.put("date", time);
            record.put("type", "基本农田");
            record.put("mj", mj);
            // Example: a query area of 10 with a covered area of 7.5 gives 0.75, and a covered
            // area of 12 is capped to 1.0. With a query area of 0, a positive sum gives Infinity
            // and is capped to 1.0, but a zero sum gives NaN, which the cap does not change.
            Double percent = mj / queryParam.getMj();
            if(percent > 1.0){
                percent = 1.0;
            }
            record.put("percent", String.valueOf(percent));
            results.add(record);

            // The remainder is clamped at zero, so a query area of 10 with 12 covered gives 0.0
            // rather than -2.0.
            Double untype = queryParam.getMj() - mj;
            if(untype < 0){
                untype = 0.0;
            }

            LinkedHashMap record2 = new LinkedHashMap();
            record2.put("id",  "2");
            record2.put("date", time);
            record2.put("type", "非基本农田");
            record2.put("mj", untype);

            // Because percent is capped at 1.0, the complement stays in 0..1; with 0.75 covered it
            // is 0.25.
            Double percent2 = 1 - percent;
            record2.put("percent", String.valueOf(percent2));
            results.add(record2);

            result.setResults(results);
            writeDebugLog("id:" + getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析");
            return result;
        } catch (Exception ex){
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + this.getId() +"云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() +"云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage());
        }
        return null;
    }

    /**
     * Repeats the first three checks of query but not the table checks, since no data is read.
     * Each image is produced only when its flag on the parameter is set.
     */
    public CloudQueryResult clipImg(ObjectReference ref){
        writeDebugLog("id:" + getId() + this.getAnaname() + "进入截图插件");
        if (ref == null) {
            ref = new ObjectReference();
        }
        String errMsg = "";
        try {
            QueryItem queryItem = getQueryItem();
            if(queryItem == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = getQueryParam();
            if(queryParam == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            ParamSimple param = (ParamSimple)this.getParam();
            if(param == null){
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            CloudQueryResult result = new CloudQueryResult();
            if(param.needClipImg()){
                // The boolean selects which image clip produces: true fills the clip image fields
                // and false fills the type image fields.
                ImageInfo info = clip(ref, true, mapServiceService);
                // A null ImageInfo leaves those fields unset, while the result is still marked
                // successful.
                if(info != null){
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }

            if(param.needTypeImg()){
                ImageInfo info = clip(ref, false, mapServiceService);
                if(info != null){
                    result.setTypeImg(info.getBase64());
                    result.setTypeImgByte(info.getBytes());
                    result.setTypeImgWkt(info.getWkt());
                }
            }

            // The status is true even when neither flag is set, in which case the result carries
            // no images.
            result.setTable("PrimeFarm_Analyze_Image");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());
            return result;
        } catch (Exception ex){
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + this.getId() +"云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() +"云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
        }
        return null;
    }
}
