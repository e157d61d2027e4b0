/*
 * Runs a configurable area analysis. For each configured data interface it sends the query range
 * and its configured parameters over HTTP, reads back the intersecting features, and totals their
 * intersect areas into rows for a named result table. The query method first checks the whole
 * plugin configuration, loading each interface definition and any dictionaries into maps used by a
 * second pass. That second pass queries the interfaces in configured order and merges their
 * features into one map of rows, then gives each row its share of the query area. In summary mode
 * each interface yields at most one total row plus a complement row for the rest of the area;
 * otherwise rows are grouped by mapped attribute values. The clipImg method asks the base class
 * for up to two images, and every failure in either method is reported through ref and the log
 * before null is returned.
 */
package com.garralin.cloudquery.plugin;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.biz.domain.DataInterface;
import com.garralin.biz.domain.EnumDomain;
import com.garralin.biz.domain.InterfaceParam;
import com.garralin.biz.domain.QueryItem;
import com.garralin.biz.dto.EnumInterfaceMethonType;
import com.garralin.biz.dto.EnumInterfaceParamMark;
import com.garralin.biz.dto.EnumInterfaceParamType;
import com.garralin.biz.dto.EnumParamFormat;
import com.garralin.biz.service.DataInterfaceParamService;
import com.garralin.biz.service.DataInterfaceService;
import com.garralin.biz.service.EnumDomainService;
import com.garralin.biz.service.MapServiceService;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.ImageInfo;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.def.ParamBaseDef;
import com.garralin.cloudquery.base.def.ParamExtensionDef;
import com.garralin.cloudquery.base.def.ParamRelDef;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.base.param.ParamInterface;
import com.garralin.cloudquery.base.param.ParamInterfaceRel;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.util.RequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: 通用接口分析插件
 */
@Service
public class CommonInterfaceQuery extends CloudQueryBase {

    /**
     * Injected lookup of interface definitions by id. Both annotations keep it out of Jackson and
     * fastjson output, so serializing this plugin, which each result references through
     * setCloudQuery, skips it.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataInterfaceService dataInterfaceService;

    /**
     * Injected lookup of interface parameter definitions. It is used both by parameter id and by
     * interface id plus mark, the latter to find the geometry and SRID parameters.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private DataInterfaceParamService dataInterfaceParamService;

    /**
     * Injected map-service access, passed unchanged to the base-class clip call when images are
     * produced.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private MapServiceService mapServiceService;

    /**
     * Injected dictionary lookup; its lists turn attribute codes into display names in the
     * grouped, non-summary rows.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    @Autowired
    private EnumDomainService enumDomainService;

    /**
     * Sets the display name and class path and installs an empty ParamInterface, so the
     * ParamInterface casts in query and clipImg hold for the default parameter object.
     */
    public CommonInterfaceQuery() {
        this.setName("通用接口分析");
        this.setClasspath("com.garralin.cloudquery.plugin.CommonInterfaceQuery"); //反射加载对应的类
        ParamInterface param = new ParamInterface();
        setParam(param);
    }

    /**
     * 描述：插件执行查询
     *
     * @return
     */
    public CloudQueryResult query(ObjectReference ref) {
        // Returns a CloudQueryResult on success, or null after putting the error text into ref. A
        // null ref is replaced with a local one so every error path can call setMsg, though the
        // caller then cannot read the message.
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入查询插件");
        if (ref == null) {
            ref = new ObjectReference();
        }
        String errMsg = "";
        // All work sits in one try block. A parse error, a failed cast of the response or an HTTP
        // failure therefore ends in the catch below and yields null, just like a validation
        // failure.
        try {
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                // Each failure message holds the plugin id, analysis and item names, plugin name
                // and the reason; it goes both into ref and into the log.
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // The cast needs the plugin to be configured with ParamInterface; any other type
            // throws ClassCastException, which the catch turns into a failure message.
            ParamInterface param = (ParamInterface) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The result table name is required because it becomes the table of the returned
            // result.
            ParamExtensionDef resultTable = param.getResultTable();
            if (resultTable == null || StringUtils.isBlank(resultTable.getValue())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询结果数据表数据为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // When result fields are declared, the first loop checks that every mapping target
            // names one of them, ignoring case. With none declared, targets go unchecked, mapped
            // attributes are never written and rows are keyed by interface id alone.
            boolean hasResultField = false;
            List<ParamExtensionDef> resultFields = param.getResultFields();
            if (resultFields != null && resultFields.size() > 0) {
                hasResultField = true;
                for (ParamExtensionDef resultField : resultFields) {
                    if (StringUtils.isBlank(resultField.getValue())) {
                        errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询结果数据表存在空字段名";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                }
            }
            // At least one interface relation is required. The order of the relations fixes the
            // 1-based index used in dictionary keys in both loops.
            List<ParamInterfaceRel> paramInterfaceRelList = param.getInterfaceRels();
            if (paramInterfaceRelList == null || paramInterfaceRelList.size() == 0) {
                errMsg = "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询接口列表为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            // The area field name is the key under which each row stores its area in mu, so it
            // must be non-blank.
            if (param.getMjField() == null || StringUtils.isBlank(param.getMjField().getValue())) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未设置面积字段名称";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // mapInterface caches the definitions found during validation, keyed by interface id,
            // so the query loop needs no second lookup. mapDomain holds dictionary entries keyed
            // by relation index and source attribute, e.g. "2_dlbm" for attribute dlbm of the
            // second relation.
            Map<String, DataInterface> mapInterface = new HashMap<>();
            Map<String, List<EnumDomain>> mapDomain = new HashMap<>();
            // hzMatch records the summary flag of the first relation, and any later relation with
            // a different flag stops the query. So either all relations summarize or all group by
            // attributes.
            Boolean hzMatch = null;
            // hz is reset for each entry. After validation every entry has the same setting, and
            // hz then selects the summary parsing branch for every interface.
            boolean hz = false;
            int index = 0;
            // First pass: it checks every relation and loads its interface and dictionaries before
            // any request is sent, so a configuration error found here costs no HTTP call.
            for (ParamInterfaceRel paramRel : paramInterfaceRelList) {
                index++;
                hz = false;
                // The summary flag is stored as text. Boolean.valueOf yields true only for "true"
                // in any letter case, so a missing or other value means grouped mode.
                if (paramRel.getSfHz() != null && Boolean.valueOf(paramRel.getSfHz().getValue())) {
                    hz = true;
                    // A summary row carries the summary name as its groupname, so the name must be
                    // set.
                    if (paramRel.getHzName() == null || StringUtils.isBlank(paramRel.getHzName().getValue())) {
                        errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询数据未设置汇总名称";
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                }
                if (hzMatch == null) {
                    hzMatch = hz;
                } else if (hzMatch != hz) {
                    errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询数据是否汇总配置不一致";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                // The relation's value holds the interface id; its name is used only in messages.
                if (paramRel.getQueryInterface() == null) {
                    errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询接口存在空对象";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                DataInterface dataInterface = dataInterfaceService.find(paramRel.getQueryInterface().getValue());
                if (dataInterface == null) {
                    errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询接口不存在:" + paramRel.getQueryInterface().getName() + ":" + paramRel.getQueryInterface().getValue();
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                mapInterface.put(dataInterface.getId(), dataInterface);
                // A relation with no configured parameters is rejected, even though the geometry
                // and SRID parameters are added later from the interface definition.
                List<ParamBaseDef> interfaceParams = paramRel.getParams();
                if (interfaceParams == null || interfaceParams.isEmpty()) {
                    errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标接口"
                            + paramRel.getQueryInterface().getName() + "无参数列表";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                // Each mapping pairs a source attribute of the returned features (value) with a
                // result column (relField); both must be non-blank.
                List<ParamRelDef> relFields = paramRel.getRefFields();
                if (relFields != null && relFields.size() > 0) {
                    for (ParamRelDef field : relFields) {
                        if (StringUtils.isBlank(field.getValue())) {
                            errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标接口"
                                    + paramRel.getQueryInterface().getName() + "映射字段错误";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                        if (StringUtils.isBlank(field.getRelField())) {
                            errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标接口"
                                    + paramRel.getQueryInterface().getName() + "映射字段错误";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                        if (hasResultField) {
                            // Example: with result fields DLBM and QSXZ, a mapping to "dlbm"
                            // passes because the match ignores case, while a mapping to "DLMC"
                            // stops the query.
                            if (!resultFields.stream().filter(t -> t.getValue().equalsIgnoreCase(field.getRelField())).findAny().isPresent()) {
                                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询目标接口"
                                        + paramRel.getQueryInterface().getName() + "存在字段映射错误，" + field.getRelField() + "映射错误";
                                ref.setMsg(errMsg);
                                writeLog(errMsg);
                                return null;
                            }
                        }
                        // A dictionary id is optional. A dictionary that is missing or empty only
                        // logs a warning, and the attribute's raw value is then written unchanged.
                        if (StringUtils.isNotBlank(field.getDicId())) {
                            List<EnumDomain> domains = enumDomainService.list(field.getDicId());
                            if (domains != null && !domains.isEmpty()) {
                                // The key uses the source attribute name, the same form used by
                                // the lookup when rows are built.
                                mapDomain.put(index + "_" + field.getValue(), domains);
                            } else {
                                String warnMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName()
                                        + "]插件[" + this.getName() + "]字典：" + field.getDicId() + "不存在";
                                writeWarnLog(warnMsg);
                            }
                        }
                    }
                }
            }

            // The date column comes from the analysis name: "abc_v1" gives "v1". A name with no
            // underscore, or one that splits into more than two parts, leaves the date empty.
            String time = "";
            if (this.getAnaname().contains("_")) {
                String[] arr = StringUtils.split(this.getAnaname(), '_');
                if (arr.length == 2) {
                    time = arr[1];
                }
            }
            String mjArea = "mj";
            mjArea = param.getMjField().getValue();
            // dicResults merges features from all interfaces into rows by key. results stays null
            // when no feature contributes, and the result is still returned with status true.
            Map<String, LinkedHashMap<String, Object>> dicResults = new HashMap<>();
            List<LinkedHashMap<String, Object>> results = null;
            index = 0;
            // Second pass: builds and sends each interface request in relation order. A parameter,
            // geometry or SRID error found here still ends the whole query, even if earlier
            // interfaces were already requested.
            for (ParamInterfaceRel paramRel : paramInterfaceRelList) {
                index++;
                // fields keeps the mappings in configured order, so both the grouping key and the
                // column order in each row follow the configuration. It stays null when the
                // relation has no mappings.
                LinkedHashMap<String, String> fields = null;
                List<ParamRelDef> relFields = paramRel.getRefFields();
                if (relFields != null && relFields.size() > 0) {
                    fields = new LinkedHashMap<>();
                    for (ParamRelDef field : relFields) {
                        fields.put(field.getValue(), field.getRelField());
                    }
                }
                String interfaceId = paramRel.getQueryInterface().getValue();
                DataInterface dataInterface = mapInterface.get(interfaceId);

                List<ParamBaseDef> params = paramRel.getParams();
                List<NameValuePair> formparams = new ArrayList<>();
                JSONObject jsonParams = new JSONObject();
                Map<String, String> mapHeaders = new HashMap<>();
                // Each parameter's name is a parameter definition id and its value the configured
                // value. The definition decides whether the parameter is required, whether it goes
                // into a header, and how it is typed.
                for (ParamBaseDef def : params) {
                    String paramId = def.getName();
                    String paramValue = def.getValue();
                    InterfaceParam interfaceParam = dataInterfaceParamService.find(paramId);
                    if (interfaceParam == null) {
                        errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,未能找到接口参数:" + paramId;
                        ref.setMsg(errMsg);
                        writeLog(errMsg);
                        return null;
                    }
                    // A require value of 1 marks a mandatory parameter; a blank value for it stops
                    // the query.
                    if (interfaceParam.getRequire() == 1) {
                        if (StringUtils.isBlank(paramValue)) {
                            errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,接口参数:"
                                    + interfaceParam.getName() + "未设置值";
                            ref.setMsg(errMsg);
                            writeLog(errMsg);
                            return null;
                        }
                    }
                    // Header parameters go into the request headers unchanged, whatever the
                    // interface format.
                    if (interfaceParam.getHeader() == 1) {
                        mapHeaders.put(interfaceParam.getName(), paramValue);
                    } else {
                        // For a JSON body, values are converted to the declared type. Blank values
                        // of array, boolean and number types are left out, while string and time
                        // values are put as given.
                        if (dataInterface.getParamFormat().intValue() == EnumParamFormat.BODYJSON.getCode().intValue()) {
                            if (interfaceParam.getType().intValue() == EnumInterfaceParamType.ArrInteger.getCode().intValue()) {
                                if (StringUtils.isNotBlank(paramValue)) {
                                    // When the value starts with a bracket, its first and last
                                    // characters are dropped: "[1,2,3]" becomes "1,2,3" and then
                                    // the array {1,2,3}. A non-numeric item throws
                                    // NumberFormatException, which the catch reports.
                                    if (paramValue.startsWith("[")) {
                                        paramValue = paramValue.substring(1, paramValue.length());
                                        paramValue = paramValue.substring(0, paramValue.length() - 1);
                                    }
                                    String[] arr = StringUtils.split(paramValue, ',');
                                    Integer[] arrInt = new Integer[arr.length];
                                    for (int i = 0; i < arr.length; i++) {
                                        arrInt[i] = Integer.parseInt(arr[i]);
                                    }
                                    jsonParams.put(interfaceParam.getName(), arrInt);
                                }
                            } else if (interfaceParam.getType().intValue() == EnumInterfaceParamType.ArrString.getCode().intValue()) {
                                if (StringUtils.isNotBlank(paramValue)) {
                                    if (paramValue.startsWith("[")) {
                                        paramValue = paramValue.substring(1, paramValue.length());
                                        paramValue = paramValue.substring(0, paramValue.length() - 1);
                                    }
                                    // StringUtils.split drops empty items, so "a,,b" gives
                                    // {"a","b"}; items are not trimmed.
                                    String[] arr = StringUtils.split(paramValue, ',');
                                    jsonParams.put(interfaceParam.getName(), arr);
                                }
                            } else if (interfaceParam.getType().intValue() == EnumInterfaceParamType.Bool.getCode().intValue()) {
                                if (StringUtils.isNotBlank(paramValue)) {
                                    // Boolean.valueOf gives false for any text other than "true",
                                    // ignoring case.
                                    jsonParams.put(interfaceParam.getName(), Boolean.valueOf(paramValue));
                                }
                            } else if (interfaceParam.getType().intValue() == EnumInterfaceParamType.Double.getCode().intValue()) {
                                if (StringUtils.isNotBlank(paramValue)) {
                                    jsonParams.put(interfaceParam.getName(), Double.parseDouble(paramValue));
                                }
                            } else if (interfaceParam.getType().intValue() == EnumInterfaceParamType.Integer.getCode().intValue()) {
                                if (StringUtils.isNotBlank(paramValue)) {
                                    jsonParams.put(interfaceParam.getName(), Integer.parseInt(paramValue));
                                }
                            } else if (interfaceParam.getType().intValue() == EnumInterfaceParamType.String.getCode().intValue()) {
                                jsonParams.put(interfaceParam.getName(), paramValue);
                            } else if (interfaceParam.getType().intValue() == EnumInterfaceParamType.Time.getCode().intValue()) {
                                jsonParams.put(interfaceParam.getName(), paramValue);
                            }
                        } else {
                            // For form requests every non-header parameter is sent as a text pair,
                            // blank ones included.
                            formparams.add(new BasicNameValuePair(interfaceParam.getName(), paramValue));
                        }
                    }

                }
                // Exactly one parameter of the interface must be marked as geometry, and exactly
                // one as SRID; none or several stops the query.
                List<InterfaceParam> geomParams = dataInterfaceParamService.list(interfaceId, EnumInterfaceParamMark.Geom.getCode());
                if (geomParams == null || geomParams.isEmpty() || geomParams.size() > 1) {
                    errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询范围WKT字段设置错误";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                List<InterfaceParam> sridParams = dataInterfaceParamService.list(interfaceId, EnumInterfaceParamMark.Srid.getCode());
                if (sridParams == null || sridParams.isEmpty() || sridParams.size() > 1) {
                    errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,查询范围SRID字段设置错误";
                    ref.setMsg(errMsg);
                    writeLog(errMsg);
                    return null;
                }
                // The geometry parameter receives the query range from getRange2000, and the SRID
                // parameter its own default value. Both go into the body or the form to match the
                // interface format.
                if (dataInterface.getParamFormat().intValue() == EnumParamFormat.BODYJSON.getCode().intValue()) {
                    jsonParams.put(geomParams.get(0).getName(), queryParam.getRange2000());
                    jsonParams.put(sridParams.get(0).getName(), sridParams.get(0).getDefaultValue());
                } else {
                    formparams.add(new BasicNameValuePair(geomParams.get(0).getName(), queryParam.getRange2000()));
                    formparams.add(new BasicNameValuePair(sridParams.get(0).getName(), sridParams.get(0).getDefaultValue()));
                }

                JSONObject result = null;
                String resultStr = null;
                // JSON interfaces are always sent as a POST with the JSON text as body. Form
                // interfaces go through RequestUtil, with the POST flag set only when the
                // interface method equals the POST code.
                if (dataInterface.getParamFormat().intValue() == EnumParamFormat.BODYJSON.getCode().intValue()) {
                    String bodyData = jsonParams.toJSONString();
                    writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "开始查询[" + paramRel.getQueryInterface().getName() + "],bodyData:" + bodyData);
                    resultStr = HttpUtil.createPost(dataInterface.getUrl()).addHeaders(mapHeaders).body(bodyData).execute().body();
                } else {
                    writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "开始查询[" + paramRel.getQueryInterface().getName() + "]");
                    resultStr = RequestUtil.sendHttpRequestStr(dataInterface.getUrl(), formparams, mapHeaders, dataInterface.getMethod() == EnumInterfaceMethonType.POST.getCode());
                }
                writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询[" + paramRel.getQueryInterface().getName() + "]");
                // A null or blank response skips only this interface; the other interfaces still
                // run and the query can still succeed.
                if (StringUtils.isNotBlank(resultStr)) {
                    writeDebugLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询结果:" + resultStr);
                } else {
                    writeLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "查询失败");
                    continue;
                }
                // The response must be an object whose every value is an array of features, each
                // with a "properties" object holding intsct_Area. A value of another type fails
                // the cast and ends in the catch.
                result = JSONObject.parseObject(resultStr);
                Map<String, Object> map = result.getInnerMap();
                if (!hz) {
                    for (Map.Entry<String, Object> kv : map.entrySet()) {
                        JSONArray arr = (JSONArray) kv.getValue();
                        for (int i = 0; i < arr.size(); i++) {
                            JSONObject feature = arr.getJSONObject(i);
                            JSONObject jsonAtt = feature.getJSONObject("properties");
                            // One feature without intsct_Area fails the whole query, not just that
                            // feature.
                            if (!jsonAtt.containsKey("intsct_Area")) {
                                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,返回结果未包含属性:intsct_Area";
                                ref.setMsg(errMsg);
                                writeLog(errMsg);
                                return null;
                            }
                            //换算为亩
                            double intsctArea = jsonAtt.getDoubleValue("intsct_Area");
                            // Features with zero intersect area are skipped, so they never create
                            // a row. The rest are divided by 666.67, so 1333.34 becomes 2.0.
                            if (intsctArea == 0) continue;
                            intsctArea = intsctArea / 666.67;

                            // The key is the interface id followed by the value of each mapped
                            // attribute the feature has, in mapping order. Interface "A" with dlbm
                            // "01" and qsxz "10" gives "A0110"; attributes the feature lacks add
                            // nothing.
                            String key = interfaceId;
                            if (hasResultField && fields != null) {
                                for (Map.Entry<String, String> ent : fields.entrySet()) {
                                    String value = "";
                                    if (jsonAtt.containsKey(ent.getKey())) {
                                        value = jsonAtt.getString(ent.getKey());
                                        key = key + value;
                                    }
                                }
                            }
                            // A matching key adds the feature's area to the existing row; the
                            // row's other columns keep the values from the first feature with that
                            // key.
                            LinkedHashMap<String, Object> record = new LinkedHashMap<>();
                            if (dicResults.containsKey(key)) {
                                record = dicResults.get(key);
                                Double area = (Double) record.get(mjArea);
                                area = area + intsctArea;
                                record.put(mjArea, area);
                            } else {
                                // A new row gets a random id, the date text and its area, then one
                                // column for each mapped attribute present on the feature, in that
                                // order.
                                record.put("id", UUID.randomUUID().toString());
                                record.put("date", time);
                                record.put(mjArea, intsctArea);
                                if (hasResultField && fields != null) {
                                    for (Map.Entry<String, String> ent : fields.entrySet()) {
                                        if (jsonAtt.containsKey(ent.getKey())) {
                                            String value = jsonAtt.getString(ent.getKey());
                                            record.put(ent.getValue(), value);
                                            // The dictionary key uses this relation's index and
                                            // the source attribute name, the same form used when
                                            // the dictionaries were loaded.
                                            String dickey = index + "_" + ent.getKey();
                                            if (mapDomain.containsKey(dickey)) {
                                                String dicValue = "";
                                                List<EnumDomain> domains = mapDomain.get(dickey);
                                                if (domains != null) {
                                                    // Codes match ignoring case. The first matching
                                                    // entry's name replaces the raw value, and a code
                                                    // that matches no entry leaves an empty string in
                                                    // the column.
                                                    Optional<EnumDomain> op = domains.stream().filter(t -> t.getCode().equalsIgnoreCase(value)).findFirst();
                                                    if (op.isPresent()) {
                                                        dicValue = op.get().getName();
                                                    }
                                                }
                                                record.put(ent.getValue(), dicValue);
                                            }
                                        }
                                    }
                                }
                                dicResults.put(key, record);
                            }
                        }
                    }
                } else {
                    // Summary mode: every feature of one interface folds into a single row keyed
                    // by the interface id alone. That row has the relation's summary name as
                    // groupname and no mapped columns.
                    for (Map.Entry<String, Object> kv : map.entrySet()) {
                        JSONArray arr = (JSONArray) kv.getValue();
                        for (int i = 0; i < arr.size(); i++) {
                            JSONObject feature = arr.getJSONObject(i);
                            JSONObject jsonAtt = feature.getJSONObject("properties");
                            if (!jsonAtt.containsKey("intsct_Area")) {
                                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败,返回结果未包含属性:intsct_Area";
                                ref.setMsg(errMsg);
                                writeLog(errMsg);
                                return null;
                            }
                            //换算为亩
                            double intsctArea = jsonAtt.getDoubleValue("intsct_Area");
                            if (intsctArea == 0) continue;
                            intsctArea = intsctArea / 666.67;

                            String key = interfaceId;
                            LinkedHashMap<String, Object> record = new LinkedHashMap<>();
                            // Example: features of 2.0 and 3.5 mu from the same interface end as
                            // one row holding 5.5.
                            if (dicResults.containsKey(key)) {
                                record = dicResults.get(key);
                                intsctArea += Double.parseDouble(record.get(mjArea).toString());
                                record.put(mjArea, intsctArea);
                            } else {
                                record.put("id", UUID.randomUUID().toString());
                                record.put("date", time);
                                record.put(mjArea, intsctArea);
                                record.put("groupname", paramRel.getHzName().getValue());
                                dicResults.put(key, record);
                            }
                        }
                    }
                }
                writeDebugLog("id:" + this.getId() + " 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析[" + paramRel.getQueryInterface().getName() + "]");
            }

            // Each row's percent is its area divided by queryParam.getMj(), capped at 1 and stored
            // as text: an area of 30 against 120 gives "0.25".
            if (dicResults.size() > 0) {
                results = new ArrayList<>();
                for (Map.Entry<String, LinkedHashMap<String, Object>> kv : dicResults.entrySet()) {
                    LinkedHashMap<String, Object> map = kv.getValue();
                    Double area = Double.parseDouble(map.get(mjArea).toString());
                    Double percent = area / queryParam.getMj();
                    if (percent > 1) {
                        percent = 1d;
                    }
                    map.put("percent", String.valueOf(percent));
                    results.add(map);
                    // In summary mode each row is followed by its complement, with the same date,
                    // a new id and groupname prefixed with "非". Its area is getMj() minus the
                    // row's area, floored at 0, and its percent is 1 minus the capped percent; for
                    // 30 against 120 that gives 90 and 0.75.
                    if (hz) {
                        LinkedHashMap<String, Object> map2 = new LinkedHashMap<>();
                        // Keys are copied in the row's order and compared ignoring case, so the
                        // complement keeps the same column order.
                        for (Map.Entry<String, Object> tkv : map.entrySet()) {
                            if (tkv.getKey().equalsIgnoreCase(mjArea)) {
                                Double mj = Double.parseDouble(tkv.getValue().toString());
                                mj = queryParam.getMj() - mj;
                                if (mj < 0) {
                                    mj = 0d;
                                }
                                map2.put(tkv.getKey(), mj);
                            } else if (tkv.getKey().equalsIgnoreCase("groupname")) {
                                map2.put(tkv.getKey(), "非" + tkv.getValue());
                            } else if (tkv.getKey().equalsIgnoreCase("id")) {
                                map2.put(tkv.getKey(), UUID.randomUUID().toString());
                            } else if (tkv.getKey().equalsIgnoreCase("percent")) {
                                map2.put(tkv.getKey(), 1 - percent);
                            } else {
                                map2.put(tkv.getKey(), tkv.getValue());
                            }
                        }
                        results.add(map2);
                    }
                }
            }
            // The result carries the table name, the rows (or null), this plugin and the analysis
            // name; status is true whenever the code reaches this point.
            CloudQueryResult result = new CloudQueryResult();
            result.setTable(resultTable.getValue());
            result.setStatus(true);
            result.setResults(results);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());
            return result;
        } catch (Exception ex) {
            // Any exception from checks, requests or parsing is logged with its stack, and its
            // message becomes part of the error put into ref.
            writeLog(ex.getMessage(), ex);
            errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]查询失败," + ex.getMessage();
            ref.setMsg(errMsg);
            writeLog(errMsg);
            return null;
        }
    }

    /**
     * 描述：插件执行截图
     *
     * @return
     */
    public CloudQueryResult clipImg(ObjectReference ref) {
        // Produces up to two images for the same query. On success the result names the result
        // table with "_Image" appended and carries no data rows.
        writeDebugLog("id:" + this.getId() + this.getAnaname() + "进入截图插件");
        if (ref == null) {
            ref = new ObjectReference();
        }
        String errMsg = "";
        try {
            QueryItem queryItem = this.getQueryItem();
            if (queryItem == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败,查询项为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            CloudQueryParam queryParam = this.getQueryParam();
            if (queryParam == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败,查询参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }
            ParamInterface param = (ParamInterface) this.getParam();
            if (param == null) {
                errMsg = "id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName() + "]插件[" + this.getName() + "]截图失败,插件参数为空";
                ref.setMsg(errMsg);
                writeLog(errMsg);
                return null;
            }

            // The base-class clip call gets true for the clip image and false for the type image.
            // Each runs only when the parameter object asks for it, and a null image leaves those
            // fields unset.
            CloudQueryResult result = new CloudQueryResult();
            if (param.needClipImg()) {
                ImageInfo info = this.clip(ref, true, mapServiceService);
                if (info != null) {
                    result.setClipImg(info.getBase64());
                    result.setClipImgByte(info.getBytes());
                    result.setClipImgWkt(info.getWkt());
                }
            }
            if (param.needTypeImg()) {
                ImageInfo info = this.clip(ref, false, mapServiceService);
                if (info != null) {
                    result.setTypeImg(info.getBase64());
                    result.setTypeImgByte(info.getBytes());
                    result.setTypeImgWkt(info.getWkt());
                }
            }
            // A missing result table throws here, and the catch reports it as an image failure.
            result.setTable(param.getResultTable().getValue() + "_Image");
            result.setStatus(true);
            result.setCloudQuery(this);
            result.setQueryitem(this.getAnaname());
            return result;
        } catch (Exception ex) {
            writeLog(ex.getMessage(), ex);
            writeLog("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName()
                    + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            ref.setMsg("id:" + this.getId() + "云查询项[" + this.getAnaname() + "|" + this.getItemName()
                    + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
            return null;
        }
    }

    /**
     * Plain accessors for the four injected services; equals, hashCode and toString read the
     * fields through them.
     */
    public DataInterfaceService getDataInterfaceService() {
        return this.dataInterfaceService;
    }

    public DataInterfaceParamService getDataInterfaceParamService() {
        return this.dataInterfaceParamService;
    }

    public MapServiceService getMapServiceService() {
        return this.mapServiceService;
    }

    public EnumDomainService getEnumDomainService() {
        return this.enumDomainService;
    }

    public void setDataInterfaceService(DataInterfaceService dataInterfaceService) {
        this.dataInterfaceService = dataInterfaceService;
    }

    public void setDataInterfaceParamService(DataInterfaceParamService dataInterfaceParamService) {
        this.dataInterfaceParamService = dataInterfaceParamService;
    }

    public void setMapServiceService(MapServiceService mapServiceService) {
        this.mapServiceService = mapServiceService;
    }

    public void setEnumDomainService(EnumDomainService enumDomainService) {
        this.enumDomainService = enumDomainService;
    }

    /**
     * Equality compares only the four injected services, not the name, parameters or any
     * base-class state. Two plugins holding the same service beans are therefore equal whatever
     * their configuration.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CommonInterfaceQuery)) return false;
        CommonInterfaceQuery other = (CommonInterfaceQuery) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps the check
        // symmetric.
        if (!other.canEqual(this)) return false;
        Object this$dataInterfaceService = this.getDataInterfaceService();
        Object other$dataInterfaceService = other.getDataInterfaceService();
        if (this$dataInterfaceService == null ? other$dataInterfaceService != null : !this$dataInterfaceService.equals(other$dataInterfaceService))
            return false;
        Object this$dataInterfaceParamService = this.getDataInterfaceParamService();
        Object other$dataInterfaceParamService = other.getDataInterfaceParamService();
        if (this$dataInterfaceParamService == null ? other$dataInterfaceParamService != null : !this$dataInterfaceParamService.equals(other$dataInterfaceParamService))
            return false;
        Object this$mapServiceService = this.getMapServiceService();
        Object other$mapServiceService = other.getMapServiceService();
        if (this$mapServiceService == null ? other$mapServiceService != null : !this$mapServiceService.equals(other$mapServiceService))
            return false;
        Object this$enumDomainService = this.getEnumDomainService();
        Object other$enumDomainService = other.getEnumDomainService();
        if (this$enumDomainService == null ? other$enumDomainService != null : !this$enumDomainService.equals(other$enumDomainService))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CommonInterfaceQuery;
    }

    /**
     * Combines the same four services as equals, using multiplier 59 and 43 for a null service, so
     * equal plugins get equal hash codes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $dataInterfaceService = this.getDataInterfaceService();
        result = result * PRIME + ($dataInterfaceService == null ? 43 : $dataInterfaceService.hashCode());
        Object $dataInterfaceParamService = this.getDataInterfaceParamService();
        result = result * PRIME + ($dataInterfaceParamService == null ? 43 : $dataInterfaceParamService.hashCode());
        Object $mapServiceService = this.getMapServiceService();
        result = result * PRIME + ($mapServiceService == null ? 43 : $mapServiceService.hashCode());
        Object $enumDomainService = this.getEnumDomainService();
        result = result * PRIME + ($enumDomainService == null ? 43 : $enumDomainService.hashCode());
        return result;
    }

    /**
     * Lists only the four services, the same fields equals compares.
     */
    @Override
    public String toString() {
        return "CommonInterfaceQuery(dataInterfaceService=" + this.getDataInterfaceService() + ", dataInterfaceParamService=" + this.getDataInterfaceParamService() + ", mapServiceService=" + this.getMapServiceService() + ", enumDomainService=" + this.getEnumDomainService() + ")";
    }
}
