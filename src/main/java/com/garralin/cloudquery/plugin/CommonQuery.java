/*
 * Runs an overlay query of one query range against configured sources and turns the features it
 * finds into keyed result rows, with image capture as a second step. query() first checks the
 * plugin parameters and resolves every source, either a data table reached through a datasource
 * DAO or a WMS map service queried over REST. It then queries each source and merges the rows into
 * a map, summing areas under a shared key. It finishes by adding area shares, or complement rows
 * when sources are summarised. clipImg() builds the ordinary and thematic images. For a point
 * range it goes through clipForPoint, which reads the held query result and relies on the dataid,
 * primarykeyvalue and tbwktfield columns that query() writes for point rows. Both methods read the
 * query item, parameters and result held by CloudQueryBase and use the injected services below.
 */
package com.garralin.cloudquery.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.biz.domain.DataCenter;
import com.garralin.biz.domain.DataObject;
import com.garralin.biz.domain.EnumDomain;
import com.garralin.biz.domain.MapService;
import com.garralin.biz.domain.QueryItem;
import com.garralin.biz.service.DataCenterService;
import com.garralin.biz.service.DataObjectService;
import com.garralin.biz.service.EnumDomainService;
import com.garralin.biz.service.MapServiceService;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.ImageInfo;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.def.ParamRelDef;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.base.param.ParamCom;
import com.garralin.cloudquery.base.param.ParamSimpleRel;
import com.garralin.cloudquery.base.param.ServiceType;
import com.garralin.cloudquery.database.DataSourceFactory;
import com.garralin.cloudquery.database.IDatasource;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.wms.EsriWmsQueryUtil;
import com.garralin.cloudquery.wms.WmsQueryResult;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 通用分析（支持数据和wms服务）
 *
 */
@Service
@Data
@EqualsAndHashCode(callSuper = false)
public class CommonQuery extends CloudQueryBase{
    // region 需要注入的bean
    @Autowired
    @JsonIgnore
    @JSONField(serialize=false)
    private DataObjectService dataObjectService;
    /**
     * Resolves a data object's datasource id to the DataCenter connection settings that query()
     * validates and pools. The ignore annotations keep this and the other beans out of Jackson and
     * fastjson output, which matters because query() and clipImg() attach this object to their
     * results.
     */
    @Autowired
    @JsonIgnore
    @JSONField(serialize=false)
    private DataCenterService dataCenterService;
    /**
     * Checks a DataCenter, starts its connection pool and hands out the IDatasource DAO that runs
     * the spatial queries against data tables.
     */
    @Autowired
    @JsonIgnore
    @JSONField(serialize=false)
    private DataSourceFactory dataSourceFactory;
    /**
     * Looks up map services in two roles: as WMS query sources in query() and as image services in
     * clipForPoint. clipImg() also passes it to the inherited clip helper.
     */
    @Autowired
    @JsonIgnore
    @JSONField(serialize=false)
    private MapServiceService mapServiceService;
    /**
     * Loads the dictionary entries whose codes are replaced by names in result columns mapped to a
     * dictionary.
     */
    @Autowired
    @JsonIgnore
    @JSONField(serialize=false)
    private EnumDomainService enumDomainService;
    /**
     * In this class only queryWms reads it, to compute the area of a point feature's geometry with
     * the database function util_computearea.
     */
    @Autowired
    @JsonIgnore
    @JSONField(serialize=false)
    private JdbcTemplate jdbcTemplate;

    // endregion
    public CommonQuery(){
        setName("通用分析");
        setClasspath("com.garralin.cloudquery.plugin.CommonQuery");
        // query() and clipImg() cast getParam() to ParamCom, so the default parameter object has
        // to be of that type. A replacement of another type fails the cast inside their try blocks
        // and ends in a null result with a message in ref.
        ParamCom param=new ParamCom();
        setParam(param);
    }

    /**
     * 查询
     * @param ref 传入传出错误信息
     */
    @Override
    public CloudQueryResult query(ObjectReference ref) {
        writeDebugLog("id:"+getId()+getAnaname()+"进入查询插件");
        // A null ref is swapped for a local object so the error paths below can always call
        // setMsg. The caller cannot read a message stored in that replacement.
        if(ref==null){
            ref=new ObjectReference();
        }
        String errMsg="";
        try {
            // Each precondition follows the same pattern: build a message with the query id, item
            // and plugin names, store it in ref, log it and return null. In this method, every
            // null return comes with a message in ref.
            QueryItem queryItem = getQueryItem();
            if(queryItem==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);

                return null;
            }
            CloudQueryParam queryParam = getQueryParam();
            if(queryParam==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);

                return null;
            }
            // The plugin parameters carry the result table, the result columns, the area column
            // name and the list of sources. Everything below reads from this object.
            ParamCom param = (ParamCom) getParam();
            if(param==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);

                return null;
            }
            ParamExtensionDef resultTable = param.getResultTable();
            // The result table name is required because it becomes the table of the returned
            // result, and clipImg() derives its image table from it.
            if(resultTable==null|| StringUtils.isBlank(resultTable.getValue())){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询结果数据表数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Result fields are optional. When present, each one needs a non-blank name, because
            // these names become the output columns and the grouping key, and every mapped result
            // column must match one of them.
            boolean hasResultField=false;
            List<ParamExtensionDef> resultFields = param.getResultFields();
            if(resultFields!=null&&resultFields.size()>0){
                hasResultField=true;
                for(ParamExtensionDef resultField:resultFields){
                    if(StringUtils.isBlank(resultField.getValue())){
                        errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询结果数据表存在空字段名";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                }
            }
            // At least one source is required. An empty list would otherwise produce a result with
            // no rows instead of an error.
            List<ParamSimpleRel> sourceTableFields = param.getSourceTableFields();
            if (sourceTableFields==null||sourceTableFields.size()==0){
                errMsg = "云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询目标数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // The configured area column name is used in two places: it is passed to every data
            // and WMS query as the column holding the area, and it is the key under which result
            // rows store that area.
            if(param.getMjField()==null||StringUtils.isBlank(param.getMjField().getValue())){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,未设置面积字段名称";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // These caches are filled in the first pass and read in the second, keyed by the
            // source's target value. mapDomain is keyed by the source's 1-based position plus the
            // source column instead. For example, the second source's mapping of column code is
            // stored as "2_code".
            Map<String, DataObject> mapObject=new HashMap<>();
            Map<String, DataCenter> mapCenter=new HashMap<>();
            Map<String, MapService> mapService=new HashMap<>();
            Map<String, List<EnumDomain>> mapDomain=new HashMap<>();
            //是否汇总
            Boolean hzMatch=null;
            boolean hz=false;
            // index numbers the sources from 1. It is reset before the second pass, so both passes
            // give the same number to the same source and the dictionary keys match.
            int index=0;
            // First pass: validates every source and resolves its backing object before any
            // spatial query runs. A bad setting in the last source therefore stops the query
            // before the first source is queried.
            for (ParamSimpleRel paramRel:sourceTableFields){
                index+=1;
                hz=false;
                // Boolean.valueOf is true only for the text "true" in any letter case. A null flag
                // or any other text means the source is not summarised. A summarised source must
                // also name its group.
                if(paramRel.getSfHz()!=null&&Boolean.valueOf(paramRel.getSfHz().getValue())){
                    hz=true;
                    if(paramRel.getHzName()==null||StringUtils.isBlank(paramRel.getHzName().getValue())){
                        errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询数据未设置汇总名称";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                }
                // hzMatch holds the flag of the first source. hz is reset for each source, so a
                // later source whose flag differs either way is rejected here. The final hz value,
                // the same for every source, drives the branch choice in the second loop.
                if(hzMatch==null){
                    hzMatch=hz;
                }else{
                    if(hzMatch!= hz){
                        errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询数据是否汇总配置不一致";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                }
                // The target data identifies the table or service to query. Its value is the key
                // for all three object caches.
                if(paramRel.getTargetData()==null){
                    errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询目标数据集存在空对象";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                // A null tag or the tag "data" takes the data-table branch. The tag "wms" resolves
                // a map service by the target value.
                if(paramRel.getTargetData().getTag()!=null&&!paramRel.getTargetData().getTag().equals("data")){
                    if(paramRel.getTargetData().getTag()!=null&&paramRel.getTargetData().getTag().equals("wms")){
                        //查找wms服务
                        MapService service = mapServiceService.find(paramRel.getTargetData().getValue());
                        if (service == null) {
                            errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,未能通过："+paramRel.getTargetData().getValue()+"找到对应的分析服务数据";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                        // The service must be declared as WMS because the second pass sends it an
                        // ESRI REST query through queryWms.
                        if(service.getType()==null||service.getType()!=ServiceType.WMS){
                            errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,未能通过："+paramRel.getTargetData().getValue()+"对应的分析服务不是WMS服务";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                        // The cached service is read back in the second pass by the same target
                        // value, which saves a second lookup.
                        mapService.put(paramRel.getTargetData().getValue(),service);
                    }
                }else {
                    //查找分析对象
                    DataObject dataObject=dataObjectService.find(paramRel.getTargetData().getValue());
                    if(dataObject==null){
                        errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,未能通过："+paramRel.getTargetData().getValue()+"找到对应的分析数据";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                    // The data object must name its datasource, which is resolved to connection
                    // settings next.
                    if(StringUtils.isBlank(dataObject.getDatasourceid())){
                        errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,数据："+paramRel.getTargetData().getValue()+"所绑定的对象数据源id为空";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                    DataCenter dataCenter=dataCenterService.find(dataObject.getDatasourceid());
                    if(dataCenter==null){
                        errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,未能通过："+paramRel.getTargetData().getValue()+"找到对应的分析数据数据源";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                    // The connection is checked before its pool is started, so an unreachable
                    // datasource fails here with a message instead of during the query.
                    if(!dataSourceFactory.checkValid(dataCenter)){
                        errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,连接："+paramRel.getTargetData().getValue()+"对应的分析数据数据源";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                    dataSourceFactory.startConnectionPool(dataCenter);
                    // The DAO is fetched here only to prove that one exists. The second pass asks
                    // the factory for it again with the same DataCenter.
                    IDatasource ds=dataSourceFactory.getDatasourceDao(dataCenter);
                    if(ds==null){
                        errMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,获取："+paramRel.getTargetData().getValue()+"对应的分析数据数据源失败";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                    // Both caches use the same key, so the second pass can read the data object
                    // and its DataCenter as a pair.
                    mapObject.put(paramRel.getTargetData().getValue(),dataObject);
                    mapCenter.put(paramRel.getTargetData().getValue(),dataCenter);
                }
                //反向映射字段
                List<ParamRelDef> relFields = paramRel.getRefFields();
                // Each mapping pairs a source column (value) with a result column (relField). Both
                // must be non-blank, and when result fields are configured the result column must
                // equal one of them, ignoring case.
                if(relFields!=null&&relFields.size()>0){
                    for (ParamRelDef field:relFields){
                        //验证目标数据集字段
                        if(StringUtils.isBlank(field.getValue())){
                            errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询目标数据集存在空源字段";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                        //验证关联查询结果字段
                        if(StringUtils.isBlank(field.getRelField())){
                            errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询目标数据集存在空结果字段";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                        if(hasResultField){
                            if(!resultFields.stream().filter(t->t.getValue().equalsIgnoreCase(field.getRelField())).findAny().isPresent()){
                                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询目标数据集存在字段映射错误，"+field.getRelField()+"映射错误";
                                ref.setMsg(errMsg);
                                writeLog(errMsg);
                                return null;
                            }
                        }
                        // A dictionary id that returns no entries only produces a warning. That
                        // column then keeps its raw values, because no mapDomain entry exists for
                        // it.
                        if(StringUtils.isNotBlank(field.getDicId())){
                            List<EnumDomain> domains = enumDomainService.list(field.getDicId());
                            if(domains==null||domains.isEmpty()){
                                String warnMsg="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]字典："+field.getDicId()+"不存在";
                                writeWarnLog(warnMsg);
                            }else{
                                mapDomain.put(index+"_"+field.getValue(),domains);
                            }
                        }
                    }
                }
            }
        // The date column comes from the query name. Only a name with exactly two parts after
        // splitting on '_' supplies a value. For example, "land_2020" gives "2020", while "a_b_c"
        // or "land" leaves the date empty.
        String time="";
        if(getAnaname().contains("_")){
            String[] arr = StringUtils.split(getAnaname(), '_');
                if(arr.length==2){
                    time=arr[1];
            }
        }
        // dicResults collects rows from all sources under their grouping key and merges rows with
        // the same key. Because it is a HashMap, the final result order does not follow source or
        // feature order.
        Map<String, LinkedHashMap<String,Object>> dicResults=new HashMap<>();
        List<LinkedHashMap<String,Object>> results=null;
        boolean isPoint=false;
        // A range whose WKT starts with "point", ignoring case and surrounding spaces, switches to
        // point mode: one row per data source, with no area filter and no share. "MULTIPOINT(...)"
        // does not match and runs in area mode.
        if(queryParam.getRange().toLowerCase().trim().startsWith("point")){
            isPoint=true;
        }
        // The default "mj" is replaced straight away by the configured name, which the checks
        // above guarantee is non-blank.
        String mjAreaField="mj";
        mjAreaField=param.getMjField().getValue();
        // Second pass: each source is queried in list order with the objects resolved above, and
        // its rows are folded into dicResults.
        index=0;
            for (ParamSimpleRel paramRel:sourceTableFields){
                index+=1;
                LinkedHashMap<String,String> fields=null;
                LinkedHashMap<String,String> fieldsReverse=null;
                List<ParamRelDef> relFields = paramRel.getRefFields();
                if(relFields!=null&&relFields.size()>0){
                    // fields maps source field to result field and fieldsReverse maps the other
                    // way. Both stay null when the source has no mappings, unless a point
                    // screenshot needs the primary key (below).
                    fieldsReverse=new LinkedHashMap<>();
                    fields=new LinkedHashMap<>();
                    for (ParamRelDef field:relFields){
                        fields.put(field.getValue(),field.getRelField());
                        fieldsReverse.put(field.getRelField(),field.getValue());
                    }
                }
                // The filter is handed to the query as a where clause. A filter object with a null
                // value stays null for data tables, while the WMS branch turns it into an empty
                // string.
                String filter="";
                if(paramRel.getFilter()!=null){
                    filter=paramRel.getFilter().getValue();
                }
                // WMS sources are handled completely in this block, which ends with continue so
                // the data-table code below never sees them.
                if(paramRel.getTargetData().getTag()!=null&&paramRel.getTargetData().getTag().equals("wms")){
                    writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "开始查询["+paramRel.getTargetData().getName()+"]");
                    MapService service = mapService.get(paramRel.getTargetData().getValue());
                    // range2000 is used for srid 4490 and for any srid other than 4610. Only a
                    // service with srid 4610 is queried with the plain range.
                    String wkt=queryParam.getRange2000();
                    if(service.getSrid()==4490){
                        wkt=queryParam.getRange2000();
                    }else if(service.getSrid()==4610){
                        wkt=queryParam.getRange();
                    }
                    // A null return, meaning no features, is handled like an empty list. A failed
                    // service query throws and fails the whole query, as a data table error does.
                    List<LinkedHashMap<String, String>> temp = queryWms(isPoint, service,fields,StringUtils.defaultString(filter), wkt,service.getSrid(),mjAreaField,queryParam.getMj());
                    writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "完成查询["+paramRel.getTargetData().getName()+"]");
                    // hz here is the flag left by the first pass. The consistency check makes it
                    // the same for every source, so a true value also guarantees that each source
                    // has a non-blank group name.
                    if(temp!=null&&temp.size()>0){
                        // Without summarising, rows are grouped by target value plus the
                        // concatenated result field values. For example, target "s1" with result
                        // values "01" and "A" gives the key "s101A", and each further feature with
                        // the same key adds its area to that row.
                        if(!hz){
                            for(LinkedHashMap<String,String> map:temp){
                                String area=map.containsKey(mjAreaField)?map.get(mjAreaField):"";
                                if(StringUtils.isNotBlank(area)){
                                    Double areaD=Double.parseDouble(area);
                                    // Features under 0.001 area are dropped. The 1000.0 literal
                                    // makes this a double division; with 1/1000 in integers the
                                    // threshold would be 0 and nothing would be dropped.
                                    if(areaD<1/1000.0){
                                        continue;
                                    }
                                    LinkedHashMap<String,Object> record=new LinkedHashMap<>();
                                    String key=paramRel.getTargetData().getValue();
                                    if(hasResultField){
                                        for(ParamExtensionDef resultField:resultFields){
                                            String rf=resultField.getValue();
                                            String rv=map.containsKey(rf)?map.get(rf):"";
                                            key+=rv;
                                        }
                                    }
                                    if(dicResults.containsKey(key)){
                                        record=dicResults.get(key);
                                        // The stored area is a String on first insert and a Double
                                        // after any merge. Parsing its toString() handles both, so
                                        // 12.5 followed by 3.0 becomes 15.5.
                                        record.put(mjAreaField,Double.parseDouble(record.get(mjAreaField).toString())+areaD);
                                    }else{
                                        // A new row gets a random id, the date taken from the
                                        // query name, and the target's display name as datatype,
                                        // replaced by the source alias when one is set.
                                        record.put("id",UUID.randomUUID().toString());
                                        record.put("date",time);
                                        record.put("datatype",paramRel.getTargetData().getName());
                                        if(paramRel.getDataAlias()!=null&&StringUtils.isNotBlank(paramRel.getDataAlias().getValue())){
                                            record.put("datatype",paramRel.getDataAlias().getValue());
                                        }
                                        if(hasResultField){
                                            for(ParamExtensionDef resultField:resultFields){
                                                String rf=resultField.getValue();
                                                String rv=map.containsKey(rf)?map.get(rf):"";
                                                record.put(rf,rv);
                                                // fieldsReverse leads from the result column back to
                                                // its source column, which with the source index
                                                // finds a dictionary. A raw code is replaced by the
                                                // entry whose code matches ignoring case; a code
                                                // with no entry becomes an empty string, not the raw
                                                // value.
                                                if(fieldsReverse!=null&&fieldsReverse.containsKey(rf)){
                                                    String dickey= index+"_"+fieldsReverse.get(rf);
                                                    if(mapDomain.containsKey(dickey)){
                                                        String dicValue="";
                                                        List<EnumDomain> domains = mapDomain.get(dickey);
                                                        if(domains!=null){
                                                            Optional<EnumDomain> op = domains.stream().filter(t -> t.getCode().equalsIgnoreCase(rv)).findFirst();
                                                            if(op.isPresent()){
                                                                dicValue=op.get().getName();
                                                            }
                                                        }
                                                        record.put(rf,dicValue);
                                                    }
                                                }
                                            }
                                        }
                                        // The first feature's area is stored as the raw string
                                        // from the service and becomes a Double once another
                                        // feature merges into this row.
                                        record.put(mjAreaField,map.get(mjAreaField));
                                        dicResults.put(key,record);
                                    }
                                }
                            }
                        }else{
                            // In summary mode the key is just the target value, so all features of
                            // one service collapse into one row carrying the group name and the
                            // summed area as a Double.
                            for(LinkedHashMap<String,String> map:temp){
                                String area=map.containsKey(mjAreaField)?map.get(mjAreaField):"";
                                if(StringUtils.isNotBlank(area)){
                                    Double areaD=Double.parseDouble(area);
                                    if(areaD<1/1000.0){
                                        continue;
                                    }
                                    LinkedHashMap<String,Object> record=new LinkedHashMap<>();
                                    String key=paramRel.getTargetData().getValue();
                                    if(dicResults.containsKey(key)){
                                        record=dicResults.get(key);
                                        areaD=areaD+Double.parseDouble(record.get(mjAreaField).toString());
                                        record.put(mjAreaField,areaD);
                                    }else{
                                        record.put("id",UUID.randomUUID().toString());
                                        record.put("date",time);
                                        record.put(mjAreaField,areaD);
                                        // getHzName() is safe here because summary mode is only
                                        // reached when the first pass found a non-blank group name
                                        // on every source.
                                        record.put("groupname",paramRel.getHzName().getValue());
                                        record.put("datatype",paramRel.getTargetData().getName());
                                        if(paramRel.getDataAlias()!=null&&StringUtils.isNotBlank(paramRel.getDataAlias().getValue())){
                                            record.put("datatype",paramRel.getDataAlias().getValue());
                                        }
                                        dicResults.put(key,record);
                                    }
                                }
                            }
                        }
                    }
                    writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "完成查询结果解析["+paramRel.getTargetData().getName()+"]");
                    // Skips the data-table code, so nothing below runs for this source.
                    continue;
                }
                // Data-table sources read the object and DataCenter cached in the first pass.
                // Their pool was already started there.
                DataObject dataObject = mapObject.get(paramRel.getTargetData().getValue());
              DataCenter  dataCenter = mapCenter.get(paramRel.getTargetData().getValue());
                IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);

                List<LinkedHashMap<String, String>> temp=null;
                writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "开始查询["+dataObject.getDataname()+"]");

                // Point mode asks the DAO for the feature's geometry as WKT under the alias below,
                // so clipForPoint can later build the image extent.
                if(isPoint){
                    String tbWktField="tbwktfield";
                    String tbPrimarykeyField="primarykey";
                    // For clipping (either image), the primary key must come back with the row.
                    // It is added to the selected fields under the alias "primarykey" unless it is
                    // already mapped, in which case the existing alias is read instead.
                    if((param.needClipImg()!=null&&param.needClipImg())||(param.needTypeImg()!=null&&param.needTypeImg())){
                        if(fields==null){
                            fields=new LinkedHashMap<>();
                            fieldsReverse=new LinkedHashMap<>();
                        }
                        if(!fields.containsKey(dataObject.getPrimarykey())){
                            fields.put(dataObject.getPrimarykey(),tbPrimarykeyField);
                            fieldsReverse.put(tbPrimarykeyField,dataObject.getPrimarykey());
                        }else{
                            tbPrimarykeyField=fields.get(dataObject.getPrimarykey());
                        }
                    }
                    //点
                    temp= ds.query("id:" + getId() + " 云查询项:" + getAnaname() + "|" + getItemName(),dataCenter,dataObject,fields,mjAreaField,tbWktField,queryParam.getRange(),queryParam.getRange2000(),filter,ref);
                    writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "完成查询["+dataObject.getDataname()+"]");
                    // 只取第一条结果
                    if(temp!=null&&temp.size()>0){
                        for(LinkedHashMap<String,String> map:temp){
                            // Only the first returned row becomes a result. Its area is parsed
                            // without the blank check and the 0.001 threshold used in area mode.
                            String area=map.containsKey(mjAreaField)?map.get(mjAreaField):"";
                            LinkedHashMap<String,Object> record=new LinkedHashMap<>();
                            record.put("id",UUID.randomUUID().toString());
                            record.put("date",time);
                            record.put("datatype",dataObject.getName());
                            if(paramRel.getDataAlias()!=null&&StringUtils.isNotBlank(paramRel.getDataAlias().getValue())){
                                record.put("datatype",paramRel.getDataAlias().getValue());
                            }
                            if(hasResultField){
                                for(ParamExtensionDef resultField:resultFields){
                                    String rf=resultField.getValue();
                                    String rv=map.containsKey(rf)?map.get(rf):"";
                                    record.put(rf,rv);
                                    if(fieldsReverse!=null&&fieldsReverse.containsKey(rf)){
                                        String dickey= index+"_"+fieldsReverse.get(rf);
                                        if(mapDomain.containsKey(dickey)){
                                            String dicValue="";
                                            List<EnumDomain> domains = mapDomain.get(dickey);
                                            if(domains!=null){
                                                Optional<EnumDomain> op = domains.stream().filter(t -> t.getCode().equalsIgnoreCase(rv)).findFirst();
                                                if(op.isPresent()){
                                                    dicValue=op.get().getName();
                                                }
                                            }
                                            record.put(rf,dicValue);
                                        }
                                    }
                                }
                            }
                            // The returned area is divided by 666.67 and stored as a string. For
                            // example, 1333.34 becomes "2.0".
                            record.put(mjAreaField,String.valueOf(Double.parseDouble(area)/666.67));
                            record.put(tbWktField,map.get(tbWktField));
                            // These three columns are what clipForPoint needs: dataid matches the
                            // row to an image service, and primarykeyvalue is read from whichever
                            // alias the key was selected under.
                            if((param.needClipImg()!=null&&param.needClipImg())||(param.needTypeImg()!=null&&param.needTypeImg())){
                                record.put("primarykeyname",dataObject.getPrimarykey());
                                record.put("primarykeyvalue",map.get(tbPrimarykeyField));
                                record.put("dataid",dataObject.getId());
                            }
                            // Point rows are keyed by the data name alone, so a data source
                            // contributes at most one row, and a later source with the same data
                            // name replaces it.
                            dicResults.put(dataObject.getDataname(),record);
                            break;
                        }
                    }
                }else{
                    //面
                    temp= ds.query("id:" + getId() + " 云查询项:" + getAnaname() + "|" + getItemName(),dataCenter,dataObject,fields,mjAreaField,queryParam.getRange(),queryParam.getRange2000(),queryParam.getMj(),filter,ref);
                    writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "完成查询["+dataObject.getDataname()+"]");
                    if(temp!=null&&temp.size()>0){
                        // Same grouping rules as the WMS branch, except that keys start with the
                        // data name instead of the target value. A WMS source and a table with
                        // equal names in that slot would therefore share rows.
                        if(!hz){
                            for(LinkedHashMap<String,String> map:temp){
                                String area=map.containsKey(mjAreaField)?map.get(mjAreaField):"";
                                if(StringUtils.isNotBlank(area)){
                                    Double areaD=Double.parseDouble(area);
                                    if(areaD<1/1000.0){
                                        continue;
                                    }
                                    LinkedHashMap<String,Object> record=new LinkedHashMap<>();
                                    String key=dataObject.getDataname();
                                    if(hasResultField){
                                        for(ParamExtensionDef resultField:resultFields){
                                            String rf=resultField.getValue();
                                            String rv=map.containsKey(rf)?map.get(rf):"";
                                            key+=rv;
                                        }
                                    }
                                    if(dicResults.containsKey(key)){
                                        record=dicResults.get(key);
                                        record.put(mjAreaField,Double.parseDouble(record.get(mjAreaField).toString())+areaD);
                                    }else{
                                        record.put("id",UUID.randomUUID().toString());
                                        record.put("date",time);
                                        record.put("datatype",dataObject.getName());
                                        if(paramRel.getDataAlias()!=null&&StringUtils.isNotBlank(paramRel.getDataAlias().getValue())){
                                            record.put("datatype",paramRel.getDataAlias().getValue());
                                        }
                                        if(hasResultField){
                                            for(ParamExtensionDef resultField:resultFields){
                                                String rf=resultField.getValue();
                                                String rv=map.containsKey(rf)?map.get(rf):"";
                                                record.put(rf,rv);
                                                if(fieldsReverse!=null&&fieldsReverse.containsKey(rf)){
                                                    String dickey= index+"_"+fieldsReverse.get(rf);
                                                    if(mapDomain.containsKey(dickey)){
                                                        String dicValue="";
                                                        List<EnumDomain> domains = mapDomain.get(dickey);
                                                        if(domains!=null){
                                                            Optional<EnumDomain> op = domains.stream().filter(t -> t.getCode().equalsIgnoreCase(rv)).findFirst();
                                                            if(op.isPresent()){
                                                                dicValue=op.get().getName();
                                                            }
                                                        }
                                                        record.put(rf,dicValue);
                                                    }
                                                }
                                            }
                                        }
                                        record.put(mjAreaField,map.get(mjAreaField));

                                        dicResults.put(key,record);
                                    }
                                }
                            }
                        }else{
                            // Summary mode for tables: one row per data name, holding the group
                            // name and the summed area.
                            for(LinkedHashMap<String,String> map:temp){
                                String area=map.containsKey(mjAreaField)?map.get(mjAreaField):"";
                                if(StringUtils.isNotBlank(area)){
                                    Double areaD=Double.parseDouble(area);
                                    if(areaD<1/1000.0){
                                        continue;
                                    }
                                    LinkedHashMap<String,Object> record=new LinkedHashMap<>();
                                    String key=dataObject.getDataname();
                                    if(dicResults.containsKey(key)){
                                        record=dicResults.get(key);
                                        areaD=areaD+Double.parseDouble(record.get(mjAreaField).toString());
                                        record.put(mjAreaField,areaD);
                                    }else{
                                        record.put("id",UUID.randomUUID().toString());
                                        record.put("date",time);
                                        record.put(mjAreaField,areaD);
                                        record.put("groupname",paramRel.getHzName().getValue());
                                        record.put("datatype",dataObject.getName());
                                        if(paramRel.getDataAlias()!=null&&StringUtils.isNotBlank(paramRel.getDataAlias().getValue())){
                                            record.put("datatype",paramRel.getDataAlias().getValue());
                                        }
                                        dicResults.put(key,record);
                                    }
                                }
                            }
                        }
                    }
                }
                // This log line marks the end of parsing for a data-table source. WMS sources log
                // their own and skip past it.
                writeDebugLog("id:"+getId()+" 云查询项:" + getAnaname() + "|" + getItemName() + "完成查询结果解析["+dataObject.getDataname()+"]");

            }
        //计算占比，汇总时追加对应的非汇总面积记录
        if(dicResults.size()>0){
            results= new ArrayList<>();
            // Area mode adds a share: the row's area divided by the query area, capped at 1 and
            // stored as a string. For example, 30 of 120 gives "0.25". A zero query area gives
            // infinity for any kept row, which the cap turns into 1.0.
            if(!isPoint){
                    for (Map.Entry<String, LinkedHashMap<String,Object>> kv : dicResults.entrySet()) {
                        LinkedHashMap<String,Object> map = kv.getValue();
                        // The area may be a String or a Double, depending on whether the row was
                        // merged, hence the parse through toString().
                        Double area=Double.parseDouble(map.get(mjAreaField).toString());
                        Double percent = area / queryParam.getMj();
                        if(percent>1){
                            percent=1.0;
                        }
                        map.put("percent",String.valueOf(percent));
                        results.add(map);
                        // In summary mode each row gets a complement row. With area 30 of 120, the
                        // complement has area 90 (never below 0), group name "非" plus the original
                        // name, a new id, and share 0.75 stored as a Double. All other columns are
                        // copied unchanged.
                        if(hz){
                            LinkedHashMap<String,Object> map2=new LinkedHashMap<>();
                            for (Map.Entry<String, Object> tkv : map.entrySet()) {
                                if(tkv.getKey().equalsIgnoreCase(mjAreaField)){
                                    Double mj=Double.parseDouble(tkv.getValue().toString());
                                    mj=queryParam.getMj()-mj;
                                    if(mj<0){
                                        mj=0.0;
                                    }
                                    map2.put(tkv.getKey(),mj);
                                }else if(tkv.getKey().equalsIgnoreCase("groupname")){
                                    map2.put(tkv.getKey(),"非"+tkv.getValue());
                                }else if(tkv.getKey().equalsIgnoreCase("id")){
                                    map2.put(tkv.getKey(),UUID.randomUUID().toString());
                                }else if(tkv.getKey().equalsIgnoreCase("percent")){
                                    map2.put(tkv.getKey(),1-percent);
                                }else {
                                    map2.put(tkv.getKey(), tkv.getValue());
                                }
                            }
                            results.add(map2);
                        }
                    }
            }else{
                // Point rows are returned as built, without a share or complement, and still carry
                // the clip columns.
                for (Map.Entry<String, LinkedHashMap<String,Object>> kv : dicResults.entrySet()) {
                    LinkedHashMap<String,Object> map = kv.getValue();
                    results.add(map);
                }
            }
        }
            // The result names the configured table and carries this plugin and the query name,
            // whether or not any rows were found.
            CloudQueryResult result=new CloudQueryResult();
            result.setTable(resultTable.getValue());
            result.setStatus(true);
            result.setResults(results);
            result.setCloudQuery(this);
            result.setQueryitem(getAnaname());
            return result;
        } catch (Exception ex) {
            // Any exception, including the wrapped WMS failures thrown by queryWms, is logged with
            // its stack trace and turned into a null result with the message in ref.
            writeLog(ex.getMessage(), ex);
            errMsg= "id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,"+ex.getMessage();
            ref.setMsg(errMsg);
            writeLog(errMsg);
            return null;
        }
    }

    /**
     * 截图
     * @param ref 传入传出错误信息
     */
    @Override
    public CloudQueryResult clipImg(ObjectReference ref) {
        writeDebugLog("id:"+getId()+getAnaname()+"进入截图插件");
        // Same null-ref handling and precondition checks as query(). Their messages say the query
        // failed, although this path captures images.
        if(ref==null){
            ref=new ObjectReference();
        }
        String errMsg="";
        try {
            QueryItem queryItem = getQueryItem();
            if(queryItem==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = getQueryParam();
            if(queryParam==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            ParamCom param = (ParamCom) getParam();
            if(param==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // Point detection matches query(), so both methods make the same choice for the same
            // range.
            boolean isPoint=false;
            if(queryParam.getRange().toLowerCase().trim().startsWith("point")){
                isPoint=true;
            }
            CloudQueryResult result=new CloudQueryResult();
            if(!isPoint){
                // The ordinary image is requested with the flag true and the thematic one below
                // with false. A null ImageInfo leaves that image's three fields unset while the
                // status stays true.
                if(param.needClipImg()){
                    ImageInfo info=clip(ref,true,mapServiceService);
                    if(info!=null){
                        result.setClipImg(info.getBase64());
                        result.setClipImgByte(info.getBytes());
                        result.setClipImgWkt(info.getWkt());
                    }
                }
                if(param.needTypeImg()){
                    ImageInfo info=clip(ref,false,mapServiceService);
                    if(info!=null){
                        result.setTypeImg(info.getBase64());
                        result.setTypeImgByte(info.getBytes());
                        result.setTypeImgWkt(info.getWkt());
                    }
                }
            }else{
                // Point ranges go through clipForPoint, which builds the image extent from the
                // geometries found by the point query, not from the query range.
                if(param.needClipImg()){
                    ImageInfo info=clipForPoint(ref,true,mapServiceService);
                    if(info!=null){
                        result.setClipImg(info.getBase64());
                        result.setClipImgByte(info.getBytes());
                        result.setClipImgWkt(info.getWkt());
                    }
                }
                if(param.needTypeImg()){
                    ImageInfo info=clipForPoint(ref,false,mapServiceService);
                    if(info!=null){
                        result.setTypeImg(info.getBase64());
                        result.setTypeImgByte(info.getBytes());
                        result.setTypeImgWkt(info.getWkt());
                    }
                }
            }

            // The image result goes to a table named after the result table with "_Image"
            // appended. For example, "tb" becomes "tb_Image".
            result.setTable(param.getResultTable().getValue()+"_Image");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(getAnaname());
            return result;
        } catch (Exception ex) {
            writeLog(ex.getMessage(), ex);
            writeLog("id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]截图失败,"+ex.getMessage());
            ref.setMsg("id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]截图失败,"+ex.getMessage());
            return null;
        }
    }

    /**
     * Builds one point image: resolves the clip or type services, matches each VMAP or LABEL
     * service to a point row by dataid, limits its layer to that row's primary key, unions the row
     * geometries into one extent and hands everything to the inherited clip helper.
     */
    private ImageInfo clipForPoint(ObjectReference ref,Boolean clip,MapServiceService mapServiceService) throws ParseException {
        String errMsg="";
        List<MapService> services=new ArrayList<>();
        List<ParamExtensionDef> paramServices=null;
        if(clip){
            paramServices= getParam().getClipService();
        }else{
            paramServices= getParam().getTypeService();
        }
        // The flag picks the service list: clip services when true, type services when false. An
        // empty list ends this image with a message.
        if(paramServices==null||paramServices.isEmpty()){
            errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]"+(clip?"普通":"专题")+"截图失败,截图服务为空";
            ref.setMsg(errMsg);
            writeLog(errMsg);
            return null;
        }
        // Every configured service must exist and have a URL. One bad entry aborts the whole image
        // rather than being skipped.
        for(ParamExtensionDef ps:paramServices){
            MapService mapService = mapServiceService.find(ps.getValue());
            if(mapService==null){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]"+(clip?"普通":"专题")+"截图失败,未能通过:"+ps.getValue() +"找到截图服务";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            if(StringUtils.isBlank(mapService.getUrl())){
                errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]"+(clip?"普通":"专题")+"截图失败,通过:"+ps.getValue() +"找到截图服务的服务地址为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            services.add(mapService);
        }
        // Point rows come from the result held by the base class. Without them there is neither a
        // primary key filter nor an extent.
        CloudQueryResult queryResult = getQueryResult();
        if(queryResult==null||queryResult.getResults()==null||queryResult.getResults().isEmpty()){
            errMsg ="id:"+getId()+"云查询项["+getAnaname()+"|"+getItemName()+"]插件["+getName()+"]"+(clip?"普通":"专题")+"截图失败,点查询结果为空";
            ref.setMsg(errMsg);
            writeLog(errMsg);
            return null;
        }
        // One geometry is shared across all services, so the extent covers the matched features of
        // every VMAP or LABEL service.
        Geometry geometry=null;
        WKTReader wktReader=new WKTReader();
        for (MapService service:services){
            // Only VMAP and LABEL services get a layer filter. Services of other types are passed
            // to clip unchanged.
            if(service.getType()==ServiceType.VMAP||service.getType()==ServiceType.LABEL){
                // Matches point results to this service by the dataid written in query(); WMS
                // records have none. Services with no matching row are logged and skipped.
                List<LinkedHashMap<String, Object>> cols = queryResult.getResults().stream().filter(t -> t.get("dataid")!=null&&t.get("dataid").equals(service.getDataid())).collect(Collectors.toList());
                if(cols==null||cols.isEmpty()){
                    for (Map map:queryResult.getResults()){
                        writeLog("result-dataid:"+map.get("dataid"));
                    }
                    writeLog("service-dataid:"+service.getDataid());
                    continue;
                }
                cols.get(0).get("primarykeyname").toString();
                List<String> primaryValues=new ArrayList<>();
                JSONObject control = new JSONObject();
                JSONArray layers=new JSONArray();
                if(cols!=null&&!cols.isEmpty()){
                    // Only the first matching row's key value goes into the filter. query() writes
                    // at most one point row per data name.
                    String primarykeyvalue = cols.get(0).get("primarykeyvalue").toString();
                    primaryValues.add(primarykeyvalue);
                    for(Map map:cols){
                        String tbwkt = map.get("tbwktfield").toString();
                        // Only geometries containing ';' are used, and the text after the last ';'
                        // is parsed. For example, "a;POINT (1 2)" reads "POINT (1 2)". A value
                        // without ';' adds nothing to the extent.
                        if(tbwkt.contains(";")){
                            String[] arr = StringUtils.split(tbwkt, ";");
                            tbwkt=arr[arr.length-1];
                            if(geometry==null){
                                geometry = wktReader.read(tbwkt);
                            }else{
                                Geometry geometry2 = wktReader.read(tbwkt);
                                if(geometry2!=null){
                                    geometry=geometry.union(geometry2);
                                }
                            }
                        }
                    }
                }
                // The control JSON names the service's layer, filters it to the joined key values
                // and sets opacity 1. It is stored on the MapService object in the services list
                // that clip receives.
                JSONObject layer = new JSONObject();
                layer.put("id",service.getLayerid());
                layer.put("idFilter",StringUtils.join(primaryValues,","));
                JSONObject color = new JSONObject();
                color.put("opacity",1);
                layer.put("color",color);
                layers.add(layer);
                control.put("layers",layers);
                service.setControl(control.toJSONString());
            }
        }
        // geometry stays null when no service matched a point row. The literal 1 is passed through
        // as the helper's fourth argument.
        return clip(geometry, services, clip, 1, ref );
    }

    /**
     * 通用wms查询
     * @param queryArea 查询面积
     */
    private List<LinkedHashMap<String, String>> queryWms(Boolean isPoint,MapService mapService,Map<String,String> fields,String where,String wkt,Integer srid,String resultMjField,Double queryArea){
        // Runs an ESRI REST query of one map service inside the query geometry. Point mode
        // computes the area of the first feature in the database; area mode computes each
        // feature's share of the query area.
        try{
            WKTReader wktReader=new WKTReader();
            Geometry geometry = wktReader.read(wkt);
            String url = mapService.getUrl();
            // The map service URL becomes a REST query URL. For a URL ending in
            // /services/g/abcdefghi, the replace gives /rest/services/g/abcdefghi; cutting nine
            // characters leaves /rest/services/g/, and the service name plus /query is appended.
            url=url.replace("/services/","/rest/services/");
            url=url.substring(0,url.length()-9)+mapService.getServicename()+"/query";
            List<WmsQueryResult> results = EsriWmsQueryUtil.Query(geometry,srid, where, fields,url);
            // No features array means the service was unreachable or answered with an error.
            if(results==null) throw new RuntimeException("服务无响应");
            // An empty feature list returns null, which query() treats the same as no rows.
            if(results==null||results.isEmpty()) return null;
            List<LinkedHashMap<String, String>> mapList =new ArrayList<>();
            // Point mode keeps only the first feature. Its attributes are copied, and its area is
            // computed by util_computearea on the geometry's WKT and then divided by 666.67.
            if(isPoint){
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                // attributes stays null when the source maps no fields.
                if(results.get(0).attributes!=null){
                    results.get(0).attributes.entrySet().forEach(t->{
                        map.put(t.getKey(), t.getValue());
                    });
                }
                String sql=String.format("select util_computearea('%s') as area",results.get(0).geometry.toText());
                Map<String, Object> mapArea = jdbcTemplate.queryForMap(sql);
                Double area=Double.parseDouble(mapArea.get("area").toString());
                area=area/666.67;
                map.put(resultMjField,area.toString());
                mapList.add(map);
            }else{
                for (WmsQueryResult qr:results) {
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();
                    if(qr.attributes!=null){
                        qr.attributes.entrySet().forEach(t->{
                            map.put(t.getKey(), t.getValue());
                        });
                    }
                    // Area mode scales the query area by the part of the query geometry that the
                    // feature covers. For example, an intersection covering a quarter of the
                    // geometry with a query area of 120 gives 30, so the result is in the units of
                    // the query area, whatever the projection of the WKT.
                    Geometry intersectGeo = qr.geometry.intersection(geometry);
                    Double area=intersectGeo.getArea()/geometry.getArea()*queryArea;
                    map.put(resultMjField,area.toString());
                    mapList.add(map);
                }
            }
            return mapList;
        }catch (Exception ex){
            // Every failure, including the no-response case above, is logged and rethrown wrapped
            // with its message. query() catches it and returns null with that message in ref.
            writeLog("wms 查询失败",ex);
            throw new RuntimeException("wms 查询失败:"+ex.getMessage(),ex);
        }
    }
}
