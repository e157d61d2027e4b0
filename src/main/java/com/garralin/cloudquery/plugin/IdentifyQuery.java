/*
 * Runs an identify analysis over a query range and returns its matching records as a
 * CloudQueryResult. query() works in two passes. The first pass checks the plugin parameters and
 * resolves each source, which is either a data table (data object → data center → datasource) or a
 * WMS map service. It also resolves the intersect tables and dictionary lists, keyed by source
 * index and field. The second pass queries each source and merges rows into records that are keyed
 * by source and result-field values, with their areas summed. For a point range, only the first
 * row is kept, together with its geometry and intersect summaries. clipImg() then reads
 * getQueryResult(), which must hold that point result with primarykeyvalue set. It builds the clip
 * and type images through clipForPoint() and the base clip(), and uses a Mongo collection as a
 * cache. queryWms() turns an ESRI REST query into the same row shape that data tables return.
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
import com.garralin.cloudquery.base.param.ParamIntRel;
import com.garralin.cloudquery.base.param.ParamSimpleRel;
import com.garralin.cloudquery.base.param.ParamType;
import com.garralin.cloudquery.base.param.ServiceType;
import com.garralin.cloudquery.database.DataSourceFactory;
import com.garralin.cloudquery.database.IDatasource;
import com.garralin.cloudquery.util.AESECB;
import com.garralin.cloudquery.util.MongoHelper;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.cloudquery.wms.EsriWmsQueryUtil;
import com.garralin.cloudquery.wms.WmsQueryResult;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * IDENTIFY分析
 **/
@Service
@ToString
@Data
@EqualsAndHashCode(callSuper = false)
public class IdentifyQuery extends CloudQueryBase {
	// 数据对象服务
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private DataObjectService dataObjectService;

	// 数据源中心对象
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private  DataCenterService dataCenterService;

	// 数据源工厂对象
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private  DataSourceFactory dataSourceFactory;

	/**
	 * Finds the map service for each "wms"-tagged source and each clip or type image service.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private MapServiceService mapServiceService;

	/**
	 * Loads the dictionary (code → name) lists that replace coded result values with their names.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private EnumDomainService enumDomainService;

	/**
	 * Used only by queryWms() for point ranges, to run util_computearea on the first feature's
	 * geometry.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Image cache used by clipImg(). It reads and writes the binary image and the JSON metadata
	 * under keys derived from the primary key.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	@Autowired
	private MongoHelper mongoHelper;

	private double maxArea = 25000000;

	/**
	 * Builds a ParamCom with an empty intersect-table list and two visible options, a boolean
	 * cache flag and a string Mongo collection name. clipImg() reads both through getCacheImg()
	 * and getCacheName().
	 */
	public IdentifyQuery(){
		this.setName("Identify分析");
		this.setClasspath("com.garralin.cloudquery.plugin.IdentifyQuery");
		ParamCom param = new ParamCom();
		// Starting from an empty list rather than null means getIntTableFields() is non-null until
		// the configuration replaces it.
		List<ParamIntRel> intTableFields = new ArrayList<>();
		param.setIntTableFields(intTableFields);
		ParamExtensionDef cacheImg = new ParamExtensionDef();
		cacheImg.setVisible(true);
		cacheImg.setName("是否缓存图片");
		cacheImg.setType(ParamType.BOOl);
		param.setCacheImg(cacheImg);
		ParamExtensionDef cacheName = new ParamExtensionDef();
		cacheName.setVisible(true);
		cacheName.setName("Mongo缓存集合名称");
		cacheName.setType(ParamType.STRING);
		param.setCacheName(cacheName);
		this.setParam(param);
	}

	/**
	 * Returns null whenever a check fails or an exception is thrown, with the message put into ref
	 * and logged. Otherwise it returns a status-true result whose results list is null when no
	 * record survived.
	 */
	@Override
	public CloudQueryResult query(ObjectReference ref) {
		writeDebugLog("id:"+this.getId()+this.getAnaname() + "进入查询插件");
		// A null ref is replaced by a local object so the later setMsg calls cannot throw. The
		// caller then never sees the message.
		if(ref == null){
			ref = new ObjectReference();
		}
		String errMsg = "";
		try {

			// The checks run from general to specific: query item, query parameters, plugin
			// parameters, result table, result fields, sources, area field. Each failure stops the
			// query before any datasource is touched.
			QueryItem queryItem = getQueryItem();
			if (queryItem == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询项为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			CloudQueryParam queryParam = getQueryParam();
			if (queryParam == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			ParamCom param = (ParamCom) getParam();
			if (param == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,插件参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			ParamExtensionDef resultTable = param.getResultTable();
			if (resultTable == null || StringUtils.isBlank(resultTable.getValue())) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询结果数据表数据为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			boolean hasResultField = false;
			List<ParamExtensionDef> resultFields = param.getResultFields();
			// Every result field name must be non-blank. These names become record keys and parts
			// of the merge key, and the mapping check below compares them against relField.
			if (resultFields != null && resultFields.size() > 0) {
				hasResultField = true;
				for(ParamExtensionDef resultField : resultFields){
					if(StringUtils.isBlank(resultField.getValue())){
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询结果数据表存在空字段名";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
				}

			}

			List<ParamSimpleRel> sourceTableFields = param.getSourceTableFields();
			if (sourceTableFields == null || sourceTableFields.size() == 0) {
				errMsg = "云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询目标数据为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			// The area field name is required because every record stores and sums its area under
			// this key.
			if (param.getMjField() == null || StringUtils.isBlank(param.getMjField().getValue())) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未设置面积字段名称";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			// These four maps are filled in the first pass and read in the second. The first three
			// are keyed by the target data value, so a source and an intersect table with the same
			// value share one entry.
			Map<String, DataObject> mapObject = new HashMap<>();
			Map<String, DataCenter> mapCenter = new HashMap<>();
			Map<String, MapService> mapService = new HashMap<>();
			// Keys are "<1-based source index>_<source field>". For example, a dictionary on
			// source field "dlbm" of the second source is stored under "2_dlbm".
			Map<String,List<EnumDomain>> mapDomain = new HashMap<>();
			// Holds the summarize setting of the first source. Every later source must match it,
			// or the query fails.
			Boolean hzMatch = null;
			// hz is reset for each source. After this loop every source has the same setting, and
			// hz carries it into the result loop below.
			Boolean hz = false;
			// The 1-based position of the current source. The second loop counts it the same way,
			// so dictionary keys built here match the lookups there.
			int index = 0;
			for (ParamSimpleRel paramRel : sourceTableFields) {
				index++;
				hz = false;
				// Boolean.valueOf is true only for the text "true", in any case. Any other value,
				// including blank, counts as not summarized.
				if (paramRel.getSfHz() != null && Boolean.valueOf(paramRel.getSfHz().getValue())) {
					hz = true;
					// A summarized source must name its group, because that name is written into
					// the "groupname" column of its single record.
					if(paramRel.getHzName()== null || StringUtils.isBlank(paramRel.getHzName().getValue())){
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询数据未设置汇总名称";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
				}
				if (hzMatch == null) {
					hzMatch = hz;
				} else {
					if (hzMatch.booleanValue() != hz.booleanValue()) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询数据是否汇总配置不一致";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
				}
				if (paramRel.getTargetData() == null) {
					errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询目标数据集存在空对象";
					ref.setMsg(errMsg);
					writeLog(errMsg);
					return null;
				}

				// A null tag is treated the same as "data". A tag that is neither "data" nor "wms"
				// puts nothing into mapObject, mapCenter or mapService.
				if (paramRel.getTargetData().getTag() == null || paramRel.getTargetData().getTag().equals("data")) {
					DataObject dataObject = dataObjectService.find(paramRel.getTargetData().getValue());
					if (dataObject == null) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未能通过：" + paramRel.getTargetData().getValue() + "找到对应的分析数据";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					if (StringUtils.isBlank(dataObject.getDatasourceid())) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,数据：" + paramRel.getTargetData().getValue() + "所绑定的对象数据源id为空";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());
					if (dataCenter == null) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未能通过：" + paramRel.getTargetData().getValue() + "找到对应的分析数据数据源";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					// The datasource is checked, its pool is started, and then its DAO is fetched,
					// in that order. The second pass fetches the DAO again with getDatasourceDao
					// and relies on the pool started here.
					if (!dataSourceFactory.checkValid(dataCenter)) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,连接：" + paramRel.getTargetData().getValue() + "对应的分析数据数据源";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					this.dataSourceFactory.startConnectionPool(dataCenter);
					IDatasource ds = this.dataSourceFactory.getDatasourceDao(dataCenter);
					if (null == ds) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,获取：" + paramRel.getTargetData().getValue() + "对应的分析数据数据源失败";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					mapObject.put(paramRel.getTargetData().getValue(), dataObject);
					mapCenter.put(paramRel.getTargetData().getValue(), dataCenter);
				} else if (paramRel.getTargetData().getTag() != null && paramRel.getTargetData().getTag().equals("wms")) {
					MapService service = mapServiceService.find(paramRel.getTargetData().getValue());
					if(service == null){
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未能通过："
								+ paramRel.getTargetData().getValue() + "找到对应的分析服务数据";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					// A "wms" source must be registered with type WMS. A null type fails the same
					// way.
					if(service.getType() == null || service.getType() != ServiceType.WMS){
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未能通过："
								+ paramRel.getTargetData().getValue() + "对应的分析服务不是WMS服务";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					mapService.put(paramRel.getTargetData().getValue(), service);
				}

				// Each field mapping needs both a source name (value) and a result name
				// (relField). A blank on either side fails the whole query.
				List<ParamRelDef> relFields = paramRel.getRefFields();
				if (relFields != null && relFields.size() > 0) {
					for (ParamRelDef field : relFields) {
						if(StringUtils.isBlank(field.getValue())){
							errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询目标数据集存在空源字段";
							ref.setMsg(errMsg);
							writeLog(errMsg);
							return null;
						}
						if(StringUtils.isBlank(field.getRelField())){
							errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询目标数据集存在空结果字段";
							ref.setMsg(errMsg);
							writeLog(errMsg);
							return null;
						}
						if (hasResultField) {
							// When result fields are configured, every relField must equal one of
							// them, ignoring case. So a mapping cannot produce a column that the
							// result table lacks.
							Optional<ParamExtensionDef> resultField = resultFields.stream().filter(t -> t.getValue().equalsIgnoreCase(field.getRelField())).findAny();
							if (!resultField.isPresent()) {
								errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询目标数据集存在字段映射错误，" + field.getRelField() + "映射错误";
								ref.setMsg(errMsg);
								writeLog(errMsg);
								return null;
							}
						}

						// A missing or empty dictionary only logs a warning. That field then keeps
						// its raw values instead of failing the query.
						if(StringUtils.isNotBlank(field.getDicId())){
							List<EnumDomain> domains = enumDomainService.list(field.getDicId());
							if(domains == null || domains.isEmpty()){
								String warnMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() +
										"]字典：" + field.getDicId() + "不存在";
								writeWarnLog(warnMsg);
								continue;
							}
							mapDomain.put(index+"_"+ field.getValue(), domains);
						}
					}
				}
			}

			// Intersect tables are resolved with the same checks as data sources. They are stored
			// in mapObject and mapCenter for the point branch of the second pass.
			List<ParamIntRel> intTableFields = param.getIntTableFields();
			if (intTableFields != null && !intTableFields.isEmpty()) {
				for (ParamIntRel intRel : intTableFields) {
					DataObject dataObject = dataObjectService.find(intRel.getTargetData().getValue());
					if (dataObject == null) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未能通过：" + intRel.getTargetData().getValue() + "找到对应的分析数据";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					if (StringUtils.isBlank(dataObject.getDatasourceid())) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,数据：" + intRel.getTargetData().getValue() + "所绑定的对象数据源id为空";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					DataCenter dataCenter = dataCenterService.find(dataObject.getDatasourceid());
					if (dataCenter == null) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,未能通过：" + intRel.getTargetData().getValue() + "找到对应的分析数据数据源";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					if (!dataSourceFactory.checkValid(dataCenter)) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,连接：" + intRel.getTargetData().getValue() + "对应的分析数据数据源";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					this.dataSourceFactory.startConnectionPool(dataCenter);
					IDatasource ds = this.dataSourceFactory.getDatasourceDao(dataCenter);
					if (null == ds) {
						errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,获取：" + intRel.getTargetData().getValue() + "对应的分析数据数据源失败";
						ref.setMsg(errMsg);
						writeLog(errMsg);
						return null;
					}
					mapObject.put(intRel.getTargetData().getValue(), dataObject);
					mapCenter.put(intRel.getTargetData().getValue(), dataCenter);

				}
			}

			// The part after "_" in the analysis name becomes each record's "date". For example,
			// "item_v1" gives "v1", while "a_b_c" splits into three parts and leaves it "".
			String time = "";
			if (getAnaname().contains("_")) {
				String[] arr = StringUtils.split(getAnaname(), '_');
				if (arr.length == 2) {
					time = arr[1];
				}
			}
			// Records are keyed by their merge key, so rows with the same key collapse into one
			// record whose area is summed. Because it is a HashMap, the output order is not the
			// order of insertion.
			Map<String, LinkedHashMap<String, Object>> dicResults = new HashMap<>();
			List<LinkedHashMap<String, Object>> results = null;
			boolean isPoint = false;
			// The range mode depends only on the text prefix: a range starting with "point" (in
			// any case, after trimming) selects point handling. A null range throws and fails the
			// query.
			if (queryParam.getRange().toLowerCase().trim().startsWith("point")) {
				isPoint = true;
			}
			String mjAreaField = "mj";

			// The name was checked as non-blank during validation, so this replaces the "mj"
			// default every time.
			mjAreaField = param.getMjField().getValue();
			// Reset so that the dictionary keys built in this loop use the same 1-based numbering
			// as the validation loop.
			index = 0;
			for (ParamSimpleRel paramRel : sourceTableFields) {
				index++;
				// fields maps source field to result field and fieldsReverse maps back. Both stay
				// null when the source has no field mapping, unless a point image needs the
				// primary key (below).
				LinkedHashMap<String, String> fields = null;
				LinkedHashMap<String, String> fieldsReverse = null;
				List<ParamRelDef> relFields = paramRel.getRefFields();
				if (relFields != null && relFields.size() > 0) {
					fieldsReverse = new LinkedHashMap<>();
					fields = new LinkedHashMap<>();
					for (ParamRelDef field : relFields) {
						fields.put(field.getValue(), field.getRelField());
						fieldsReverse.put(field.getRelField(), field.getValue());
					}
				}
				// A missing filter becomes "". A filter that is present but has a null value stays
				// null, and the WMS call turns it into "" through defaultString.
				String filter = "";
				if (paramRel.getFilter() != null) {
					filter = paramRel.getFilter().getValue();
				}

				// The WMS branch always ends with continue, so the data-table code below never
				// runs for a "wms" source.
				if(paramRel.getTargetData().getTag() != null && paramRel.getTargetData().getTag().equals("wms")){
					writeDebugLog("id:"+this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "开始查询["+ paramRel.getTargetData().getName() +"]");
					MapService service = mapService.get(paramRel.getTargetData().getValue());
					// The range is chosen by the service's SRID: 4610 uses getRange(), and every
					// other SRID, 4490 included, uses getRange2000().
					String wkt = queryParam.getRange2000();
					if(service.getSrid() == 4490){
						wkt = queryParam.getRange2000();
					}
					else if(service.getSrid() == 4610){
						wkt = queryParam.getRange();
					}
					// fields may be null here, which queryWms() passes on to the WMS query.
					List<LinkedHashMap<String, String>> temp = queryWms(isPoint, service, fields, StringUtils.defaultString(filter), wkt, service.getSrid(),
							mjAreaField, queryParam.getMj());
					writeDebugLog("id:"+this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询["+ paramRel.getTargetData().getName() +"]");
					if (temp != null && temp.size() > 0) {
						// Without summarizing, the merge key is the target value followed by each
						// result field's value. For example, target "s1" with result values "A"
						// and "B" gives "s1AB", and a second row with the same values adds its
						// area to that record.
						if(!hz){
							for (LinkedHashMap<String, String> map : temp) {
								String area = map.containsKey(mjAreaField) ? map.get(mjAreaField) : "";
								if (StringUtils.isNotBlank(area)) {
									Double areaD = Double.parseDouble(area);
									// Rows with a blank area, or an area below 0.001, are dropped.
									// A non-numeric area throws and fails the whole query.
									if (areaD < 0.001) {
										continue;
									}

									LinkedHashMap<String, Object> record = new LinkedHashMap<>();
									String key = paramRel.getTargetData().getValue();
									if(hasResultField){
										for (ParamExtensionDef resultField : resultFields) {
											String rf = resultField.getValue();
											String rv = map.containsKey(rf) ? map.get(rf) : "";
											key += rv;
										}
									}

									if(dicResults.containsKey(key)){
										record = dicResults.get(key);
										// The stored area may be the original String or an already
										// summed Double, so toString() followed by parseDouble
										// handles both.
										record.put(mjAreaField, Double.parseDouble(record.get(mjAreaField).toString()) + areaD);
										continue;
									}

									// Only the first row for a key reaches this point. It fixes
									// the record's id, date, datatype and result columns, and
									// later rows only add area.
									record.put("id", UUID.randomUUID().toString());
									record.put("date", time);
									record.put("datatype", paramRel.getTargetData().getName());
									if (paramRel.getDataAlias() != null &&
											StringUtils.isNotBlank(paramRel.getDataAlias().getValue())) {
										record.put("datatype", paramRel.getDataAlias().getValue());
									}
									if(hasResultField){
										for (ParamExtensionDef resultField : resultFields) {
											String rf = resultField.getValue();
											String rv = map.containsKey(rf) ? map.get(rf) : "";
											record.put(rf, rv);
											// fieldsReverse turns the result name back into the
											// source field to build the dictionary key. A code
											// with no matching entry is written as "", not as the
											// raw value.
											if(fieldsReverse != null && fieldsReverse.containsKey(rf)){
												String dickey = index + "_" + fieldsReverse.get(rf);
												if(mapDomain.containsKey(dickey)){
													String dicValue = "";
													List<EnumDomain> domains = mapDomain.get(dickey);
													if(domains != null){
														Optional<EnumDomain> op = domains.stream().filter(t->t.getCode().equalsIgnoreCase(rv)).findFirst();
														if(op.isPresent()){
															dicValue = op.get().getName();
														}
													}
													record.put(rf, dicValue);
												}
											}
										}
									}
									// The first area is stored as the raw string. It becomes a
									// Double only when a later row merges into it.
									record.put(mjAreaField, map.get(mjAreaField));
									dicResults.put(key, record);
								}
							}
						}
						else{
							// When summarizing, all rows of a source merge into one record keyed
							// by the target value alone, and result fields are not copied.
							for (LinkedHashMap<String, String> map : temp) {
								String area = map.containsKey(mjAreaField) ? map.get(mjAreaField) : "";
								if (StringUtils.isNotBlank(area)) {
									Double areaD = Double.parseDouble(area);
									if (areaD < 0.001) {
										continue;
									}
									LinkedHashMap<String, Object> record = new LinkedHashMap<>();
									String key = paramRel.getTargetData().getValue();
									if(dicResults.containsKey(key)){
										record = dicResults.get(key);
										areaD = areaD + Double.parseDouble(record.get(mjAreaField).toString());
										record.put(mjAreaField, areaD);
										continue;
									}

									record.put("id", UUID.randomUUID().toString());
									record.put("date", time);
									record.put(mjAreaField, areaD);
									// hzName is present here because the validation loop rejected
									// summarized sources that had no group name.
									record.put("groupname", paramRel.getHzName().getValue());
									record.put("datatype", paramRel.getTargetData().getName());
									if (paramRel.getDataAlias() != null &&
											StringUtils.isNotBlank(paramRel.getDataAlias().getValue())) {
										record.put("datatype", paramRel.getDataAlias().getValue());
									}
									dicResults.put(key, record);
								}
							}
						}
					}
					writeDebugLog("id:"+this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析["+ paramRel.getTargetData().getName() +"]");
					continue;
				}

				// Both entries were stored in the first pass for "data" sources.
				DataObject dataObject =  mapObject.get(paramRel.getTargetData().getValue());
				DataCenter dataCenter =  mapCenter.get(paramRel.getTargetData().getValue());
				IDatasource ds = dataSourceFactory.getDatasourceDao(dataCenter);
				writeDebugLog("id:"+this.getId()+" 云查询项:"+ this.getAnaname() + "|" + this.getItemName() + "开始查询["+ dataObject.getDataname() +"]");
				// Point ranges keep only the first row and add geometry, image keys and
				// intersect-table summaries. Other ranges use the same merge rules as the WMS
				// branch.
				if (isPoint) {
					// These aliases name the geometry column and the primary-key column that the
					// point query is asked to return.
					String tbWktField = "tbwktfield";
					String tbPrimarykeyField = "primarykey";
					// Clipping (either image) needs the primary key. It is added under the alias
					// "primarykey" unless the mapping already requests it, in which case the
					// existing result name is used.
					if ((param.needClipImg() != null && param.needClipImg()) || (param.needTypeImg() != null && param.needTypeImg())) {
						if (fields == null) {
							fields = new LinkedHashMap<>();
							fieldsReverse = new LinkedHashMap<>();
						}
						if(!fields.containsKey(dataObject.getPrimarykey())){
							fields.put(dataObject.getPrimarykey(), tbPrimarykeyField);
							fieldsReverse.put(tbPrimarykeyField, dataObject.getPrimarykey());
						}
						else{
							tbPrimarykeyField = fields.get(dataObject.getPrimarykey());
						}
					}
					List<LinkedHashMap<String, String>> temp = ds.query("id:"+this.getId()+" 云查询项:"+ this.getAnaname() + "|" + this.getItemName(), dataCenter, dataObject, fields, mjAreaField, tbWktField, queryParam.getRange(), queryParam.getRange2000(), filter, ref);
					writeDebugLog("id:"+this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询["+ dataObject.getDataname() +"]");
					if (temp != null && temp.size() > 0) {
						// 点查询只取第一条结果
						Iterator<LinkedHashMap<String, String>> it = temp.iterator();
						if (it.hasNext()) {
							LinkedHashMap<String, String> map = it.next();
							String area = map.containsKey(mjAreaField) ? map.get(mjAreaField) : "";
							// A blank area makes parseDouble throw and fails the query. The raw
							// area is divided by 666.67, so 6666.7 becomes 10.0.
							double tbArea = Double.parseDouble(area) / 666.67;
							LinkedHashMap<String, Object> record = new LinkedHashMap<>();
							record.put("id", UUID.randomUUID().toString());
							record.put("date", time);
							record.put("datatype", dataObject.getName());
							record.put("dataid", dataObject.getId());
							if (paramRel.getDataAlias() != null &&
									StringUtils.isNotBlank(paramRel.getDataAlias().getValue())) {
								record.put("datatype", paramRel.getDataAlias().getValue());
							}
							if(hasResultField){
								for (ParamExtensionDef resultField : resultFields) {
									String rf = resultField.getValue();
									String rv = map.containsKey(rf) ? map.get(rf) : "";
									record.put(rf, rv);
									if(fieldsReverse != null && fieldsReverse.containsKey(rf)){
										String dickey = index + "_" + fieldsReverse.get(rf);
										if(mapDomain.containsKey(dickey)){
											String dicValue = "";
											List<EnumDomain> domains = mapDomain.get(dickey);
											if(domains != null){
												Optional<EnumDomain> op = domains.stream().filter(t->t.getCode().equalsIgnoreCase(rv)).findFirst();
												if(op.isPresent()){
													dicValue = op.get().getName();
												}
											}
											record.put(rf, dicValue);
										}
									}
								}
							}
							// This geometry text is the input that each intersect-table query
							// below uses for its intersection.
							String resultWkt = map.get(tbWktField);
							record.put(mjAreaField, tbArea);

							// When an image is needed, the wkt is left as plain text so that
							// clipForPoint() can parse it. clipImg() encrypts it afterwards.
							// Otherwise it is encrypted right away with AESECB, keyed on this
							// plugin's id.
							if ((param.needClipImg() != null && param.needClipImg()) || (param.needTypeImg() != null && param.needTypeImg())) {
								record.put("wkt", resultWkt);
							}
							else{
								record.put("wkt", AESECB.encrypt(getId(), resultWkt));
							}

							// Images read these two keys. primarykeyname goes into each layer's
							// control, and primarykeyvalue goes into the idFilter and the cache
							// keys.
							if ((param.needClipImg() != null && param.needClipImg()) || (param.needTypeImg() != null && param.needTypeImg())) {
								record.put("primarykeyname", dataObject.getPrimarykey());
								record.put("primarykeyvalue", map.get(tbPrimarykeyField));
							}

							// For each intersect table, the table is queried with the point
							// result's geometry and area. Each returned field is then summarized
							// by value, and the total intersect area is optionally stored.
							if (param.getIntTableFields() != null) {
								for (ParamIntRel intRel : param.getIntTableFields()) {
									DataObject intDataObject =  mapObject.get(intRel.getTargetData().getValue());
									DataCenter intDataCenter =  mapCenter.get(intRel.getTargetData().getValue());
									IDatasource intDs = dataSourceFactory.getDatasourceDao(intDataCenter);
									// It stays null when the intersect table maps no fields. In
									// that case no per-field summary map is built.
									LinkedHashMap<String, String> intFields = null;
									if (intRel.getRefFields() != null) {
										intFields = new LinkedHashMap<>();
										for (ParamRelDef field : intRel.getRefFields()) {
											intFields.put(field.getValue(), field.getRelField());
										}
									}
									String where = "";
									if (intRel.getFilter() != null && StringUtils.isNotBlank(intRel.getFilter().getValue())) {
										where = intRel.getFilter().getValue();
									}
									List<LinkedHashMap<String, String>> intersectResult = intDs.query("id:"+ this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName(),
											intDataCenter, intDataObject, intFields, mjAreaField, resultWkt, resultWkt, tbArea, where, ref);
									// This is the sum of the area column over all intersect rows,
									// and it is 0 when the query returns null.
									double intersectArea = 0;
									if (intersectResult != null) {
										// Groups each non-area field's values with their summed
										// area. For example, rows {dl:A, mj:2}, {dl:A, mj:3} and
										// {dl:B, mj:1} give dl → [A:5, B:1].
										Map<String, List<Detial>> tempMap = null;
										if(intFields != null){
											tempMap = new HashMap<>();
										}
										double curArea = 0;
										for (LinkedHashMap<String, String> m : intersectResult) {
											curArea = Double.parseDouble(m.get(mjAreaField));
											intersectArea += curArea;

											for(Map.Entry<String, String> kv : m.entrySet()){
												if(kv.getKey().equals(mjAreaField)){
													continue;
												}

												if(tempMap.containsKey(kv.getKey())){
													List<Detial> set = tempMap.get(kv.getKey());
													Optional<Detial> op = set.stream().filter(t->t.fv.equals(kv.getValue())).findFirst();
													if(op.isPresent()){
														Detial detial = op.get();
														detial.mj += curArea;
													}
													else{
														Detial detial = new Detial();
														detial.fv = kv.getValue();
														detial.mj = curArea;
														set.add(detial);
													}
												}
												else{
													List<Detial> set = new ArrayList<>();
													Detial detial = new Detial();
													detial.fv = kv.getValue();
													detial.mj = curArea;
													set.add(detial);
													tempMap.put(kv.getKey(), set);
												}
											}
										}
										if(tempMap != null) {
											for (Map.Entry<String, List<Detial>> kv : tempMap.entrySet()) {
												// Each field's list is stored on the record as a
												// JSON array string, under the field's own name.
												record.put(kv.getKey(), JSONArray.toJSONString(kv.getValue()));
											}
										}
									}
									// The total intersect area goes under the configured column
									// only when one is set. Otherwise just the per-field summaries
									// are kept.
									if (intRel.getItmjField() != null && StringUtils.isNotBlank(intRel.getItmjField().getValue())) {
										record.put(intRel.getItmjField().getValue(), intersectArea);
									}
								}
							}
							// Point records are keyed by data name. A later source with the same
							// data name replaces the earlier one.
							dicResults.put(dataObject.getDataname(), record);
						}
					}
				} else {
					// This overload passes queryParam.getMj() in place of the geometry alias.
					List<LinkedHashMap<String, String>> temp = ds.query("id:"+ this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName(), dataCenter, dataObject, fields, mjAreaField, queryParam.getRange(), queryParam.getRange2000(), queryParam.getMj(), filter, ref);
					writeDebugLog("id:"+this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询["+ dataObject.getDataname() +"]");
					if (temp != null && temp.size() > 0) {
						// The merging here matches the WMS branch, except that the key starts with
						// the data name instead of the target value.
						if(!hz){
							for (LinkedHashMap<String, String> map : temp) {
								String area = map.containsKey(mjAreaField) ? map.get(mjAreaField) : "";
								if (StringUtils.isNotBlank(area)) {
									Double areaD = Double.parseDouble(area);
									if (areaD < 0.001) {
										continue;
									}

									LinkedHashMap<String, Object> record = new LinkedHashMap<>();
									String key = dataObject.getDataname();
									if(hasResultField){
										for (ParamExtensionDef resultField : resultFields) {
											String rf = resultField.getValue();
											String rv = map.containsKey(rf) ? map.get(rf) : "";
											key += rv;
										}
									}

									if(dicResults.containsKey(key)){
										record = dicResults.get(key);
										record.put(mjAreaField, Double.parseDouble(record.get(mjAreaField).toString()) + areaD);
										continue;
									}

									record.put("id", UUID.randomUUID().toString());
									record.put("date", time);
									record.put("datatype", dataObject.getName());
									if (paramRel.getDataAlias() != null &&
											StringUtils.isNotBlank(paramRel.getDataAlias().getValue())) {
										record.put("datatype", paramRel.getDataAlias().getValue());
									}
									if(hasResultField){
										for (ParamExtensionDef resultField : resultFields) {
											String rf = resultField.getValue();
											String rv = map.containsKey(rf) ? map.get(rf) : "";
											record.put(rf, rv);
											if(fieldsReverse != null && fieldsReverse.containsKey(rf)){
												String dickey = index + "_" + fieldsReverse.get(rf);
												if(mapDomain.containsKey(dickey)){
													String dicValue = "";
													List<EnumDomain> domains = mapDomain.get(dickey);
													if(domains != null){
														Optional<EnumDomain> op = domains.stream().filter(t->t.getCode().equalsIgnoreCase(rv)).findFirst();
														if(op.isPresent()){
															dicValue = op.get().getName();
														}
													}
													record.put(rf, dicValue);
												}
											}
										}
									}
									record.put(mjAreaField, map.get(mjAreaField));

									dicResults.put(key, record);
								}
							}
						}
						else{
							for (LinkedHashMap<String, String> map : temp) {
								String area = map.containsKey(mjAreaField) ? map.get(mjAreaField) : "";
								if (StringUtils.isNotBlank(area)) {
									Double areaD = Double.parseDouble(area);
									if (areaD < 0.001) {
										continue;
									}
									LinkedHashMap<String, Object> record = new LinkedHashMap<>();
									String key = dataObject.getDataname();
									if(dicResults.containsKey(key)){
										record = dicResults.get(key);
										areaD = areaD + Double.parseDouble(record.get(mjAreaField).toString());
										record.put(mjAreaField, areaD);
										continue;
									}

									record.put("id", UUID.randomUUID().toString());
									record.put("date", time);
									record.put(mjAreaField, areaD);
									record.put("groupname", paramRel.getHzName().getValue());
									record.put("datatype", dataObject.getName());
									if (paramRel.getDataAlias() != null &&
											StringUtils.isNotBlank(paramRel.getDataAlias().getValue())) {
										record.put("datatype", paramRel.getDataAlias().getValue());
									}
									dicResults.put(key, record);
								}
							}
						}
					}
				}
				writeDebugLog("id:"+this.getId()+" 云查询项:" + this.getAnaname() + "|" + this.getItemName() + "完成查询结果解析["+ dataObject.getDataname() +"]");
			}
			// When no record exists, results stays null and the result is still returned with
			// status true.
			if(dicResults.size() > 0){
				results = new ArrayList<>();
				for(Map.Entry<String, LinkedHashMap<String, Object>> kv : dicResults.entrySet()){
					LinkedHashMap<String, Object> map = kv.getValue();
					results.add(map);
				}
			}
			// The result carries this plugin instance, so clipImg() can later read it back through
			// getQueryResult().
			CloudQueryResult result = new CloudQueryResult();
			result.setTable(resultTable.getValue());
			result.setStatus(true);
			result.setResults(results);
			result.setCloudQuery(this);
			result.setQueryitem(getAnaname());
			return result;
		} catch (Exception ex) {
			writeLog("",ex);
			errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败," + ex.getMessage();
			ref.setMsg(errMsg);
			writeLog(errMsg);
			return null;
		}
	}

	/**
	 * Makes the clip and/or type image for the first point-query result, reading or filling the
	 * Mongo cache when enabled. The cache key comes from primarykeyvalue of the first result that
	 * has one, which the preceding query stores when either image is needed.
	 */
	@Override
	public CloudQueryResult clipImg(ObjectReference ref) {
		writeDebugLog("id:"+this.getId()+this.getAnaname() + "进入截图插件");
		if(ref == null){
			ref = new ObjectReference();
		}
		String errMsg = "";
		try {
			QueryItem queryItem = getQueryItem();
			if (queryItem == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询项为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			CloudQueryParam queryParam = getQueryParam();
			if (queryParam == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,查询参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			boolean isPoint = false;
			// Images are built only from a point query. Any other range fails here before the
			// cache or the services are touched.
			if (queryParam.getRange().toLowerCase().trim().startsWith("point")) {
				isPoint = true;
			}
			if (!isPoint) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,传入的查询范围不是点";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			ParamCom param = (ParamCom) getParam();
			if (param == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]查询失败,插件参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			// The cache is used only when the flag's value is "true" (in any case) and a non-blank
			// collection name is set.
			boolean useCache = false;
			String cacheCollection = "";
			ParamExtensionDef cacheImg = param.getCacheImg();
			if(cacheImg != null && StringUtils.isNotBlank(cacheImg.getValue()) && cacheImg.getValue().toLowerCase().equals("true")){
				ParamExtensionDef cacheName = param.getCacheName();
				if(StringUtils.isNotBlank(cacheName.getValue())){
					cacheCollection = cacheName.getValue();
					useCache = true;
				}
			}
			// Reads the result that query() produced. Its records must carry wkt, dataid,
			// primarykeyname and primarykeyvalue.
			CloudQueryResult queryResult = this.getQueryResult();
			if (queryResult == null || queryResult.getResults() == null || queryResult.getResults().isEmpty()) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]" + "插件[" + getName() + "]" + "截图失败,点查询结果为空";
				ref.setMsg(errMsg);
				writeWarnLog(errMsg);
				return null;
			}

			// With pk "123", the clip image is cached under "123_img_c" and its metadata under
			// "123_meta_c". The type image uses "123_img_t" and "123_meta_t".
			// WMS point records carry no primary key, so the first record that has one is used.
			String pk = queryResult.getResults().stream().filter(t -> t.get("primarykeyvalue") != null).findFirst().get().get("primarykeyvalue").toString();

			// If no record had primarykeyvalue, the lookup above threw NoSuchElementException and
			// the catch has already returned null. suc stays true only when every requested image
			// has both its metadata and a non-empty binary in the cache.
			if(useCache){
				CloudQueryResult result = new CloudQueryResult();
				boolean suc = true;
				if (param.needClipImg()) {
					String keyImg = pk + "_img_c";
					String keyMeta = pk + "_meta_c";
					// The metadata is checked first, and the image binary is read only when
					// metadata exists.
					String meta = mongoHelper.getString(keyMeta, cacheCollection);
					byte[] img = null;
					if(StringUtils.isNotBlank(meta)){
						img = mongoHelper.getBinary(keyImg, cacheCollection);
						if(img != null && img.length > 0){
							result.setClipImgByte(img);
							JSONObject jsonMeta = JSONObject.parseObject(meta);
							String wkt = jsonMeta.getString("imgwkt");
							// The cached metadata holds the plain source wkt that was saved on a
							// miss. It is encrypted here, just as a fresh image's wkt is.
							result.setClipImgWkt(AESECB.encrypt(getId(), wkt));
							if(result != null && this.getBase64()){
								result.setClipImg(Base64.encodeBase64String(img));
							}
						}
						else{
							suc = false;
						}
					}
					else{
						suc = false;
					}
				}
				if(param.needTypeImg()) {
					String keyImg = pk + "_img_t";
					String keyMeta = pk + "_meta_t";
					String meta = mongoHelper.getString(keyMeta, cacheCollection);
					byte[] img = null;
					if(StringUtils.isNotBlank(meta)){
						img = mongoHelper.getBinary(keyImg, cacheCollection);
						if(img != null && img.length > 0){
							result.setTypeImgByte(img);
							JSONObject jsonMeta = JSONObject.parseObject(meta);
							String wkt = jsonMeta.getString("imgwkt");
							result.setTypeImgWkt(AESECB.encrypt(getId(), wkt));
							if(result != null && this.getBase64()){
								result.setTypeImg(Base64.encodeBase64String(img));
							}
						}
						else{
							suc = false;
						}
					}
					else{
						suc = false;
					}
				}

				// On a full cache hit, the records' plain wkt values are encrypted in place, since
				// query() left them unencrypted when images were wanted.
				if(suc){
					result.setTable(param.getResultTable().getValue()+ "_Image");
					result.setStatus(true);
					result.setCloudQuery(this);
					result.setQueryitem(getAnaname());
					List<LinkedHashMap<String, Object>> qrs = queryResult.getResults();
					if(qrs != null){
						for(LinkedHashMap<String, Object> map : qrs){
							if(map.containsKey("wkt")){
								map.put("wkt", AESECB.encrypt(getId(), map.get("wkt").toString()));
							}
						}
					}
					return result;
				}
			}

			// This runs on a cache miss, or when caching is off. Every requested image is rebuilt,
			// including one that was found in the cache.
			CloudQueryResult result = new CloudQueryResult();
			if (param.needClipImg()) {
				// On failure, clipForPoint() sets the message in ref and returns null. The image
				// is then left out, but the result still reports status true.
				ImageInfo info = clipForPoint(ref, true, this.mapServiceService);
				if (info != null) {
					result.setClipImg(info.getBase64());
					result.setClipImgByte(info.getBytes());
					result.setClipImgWkt(info.getWkt());

					if(useCache){
						String keyImg = pk + "_img_c";
						String keyMeta = pk + "_meta_c";
						// The binary and the metadata are saved as two entries. The metadata
						// stores getWktSource(), while the response carries getWkt().
						mongoHelper.save(keyImg, info.getBytes(), cacheCollection);
						JSONObject json = new JSONObject();
						json.put("imgwkt", info.getWktSource());
						mongoHelper.save(keyMeta, json.toJSONString(), cacheCollection);
					}
				}
			}
			if (param.needTypeImg()) {
				ImageInfo info = clipForPoint(ref, false, this.mapServiceService);
				if (info != null) {
					result.setTypeImg(info.getBase64());
					result.setTypeImgByte(info.getBytes());
					result.setTypeImgWkt(info.getWkt());
					if(useCache){
						String keyImg = pk + "_img_t";
						String keyMeta = pk + "_meta_t";
						mongoHelper.save(keyImg, info.getBytes(), cacheCollection);
						JSONObject json = new JSONObject();
						json.put("imgwkt", info.getWktSource());
						mongoHelper.save(keyMeta, json.toJSONString(), cacheCollection);
					}
				}
			}
			List<LinkedHashMap<String, Object>> qrs = queryResult.getResults();
			if(qrs != null){
				for(LinkedHashMap<String, Object> map : qrs){
					if(map.containsKey("wkt")){
						map.put("wkt", AESECB.encrypt(getId(), map.get("wkt").toString()));
					}
				}
			}
			// The image result table is the query's result table plus "_Image". For example, "t"
			// becomes "t_Image".
			result.setTable(param.getResultTable().getValue()+ "_Image");
			result.setStatus(true);
			result.setCloudQuery(this);
			result.setQueryitem(getAnaname());
			return result;
		} catch (Exception ex) {
			writeLog("",ex);
			writeLog("id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName()+ "]截图失败," + ex.getMessage());
			ref.setMsg("id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName()+ "]截图失败," + ex.getMessage());
			return null;
		}
	}

	/**
	 * Resolves the clip or type services from the plugin parameters and returns null, with the
	 * message in ref, on the first missing service or blank URL. For vector map and label
	 * services, it narrows each service to the point result's feature and merges that feature's
	 * geometries before handing off to the base clip().
	 */
	private  ImageInfo clipForPoint(ObjectReference ref, Boolean clip, MapServiceService mapServiceService) throws ParseException {
		String errMsg = "";
		List<MapService> services = new ArrayList<>();
		List<ParamExtensionDef> paramServices = null;
		if (clip) {
			paramServices = getParam().getClipService();
		} else {
			paramServices = getParam().getTypeService();
		}
		if (paramServices == null || paramServices.isEmpty()) {
			errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]" + (clip ? "普通" : "专题") + "截图失败,截图服务为空";
			ref.setMsg(errMsg);
			writeLog(errMsg);
			return null;
		}

		for (ParamExtensionDef ps : paramServices) {
			MapService mapService = mapServiceService.find(ps.getValue());
			if (mapService == null) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]" + (clip ? "普通" : "专题") + "截图失败,未能通过:" + ps.getValue() + "找到截图服务";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			if (StringUtils.isBlank(mapService.getUrl())) {
				errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]" + (clip ? "普通" : "专题") + "截图失败,通过:" + ps.getValue() + "找到截图服务的服务地址为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			services.add(mapService);
		}
		// The image needs the point result, because the layer filters and the geometry below come
		// from its records.
		CloudQueryResult queryResult = this.getQueryResult();
		if (queryResult == null || queryResult.getResults() == null || queryResult.getResults().isEmpty()) {
			errMsg = "id:"+this.getId()+"云查询项[" + getAnaname() + "|" + getItemName() + "]插件[" + getName() + "]" + (clip ? "普通" : "专题") + "截图失败,点查询结果为空";
			ref.setMsg(errMsg);
			writeLog(errMsg);
			return null;
		}
		Geometry geometry = null;

		WKTReader wktReader = new WKTReader();
		for (MapService service : services) {
			// Only VMAP and LABEL services are filtered and given a control. Services of other
			// types go to clip() unchanged.
			if (service.getType() == ServiceType.VMAP || service.getType() == ServiceType.LABEL) {
				// Only records from the same data object as the service are used. When there are
				// none, the dataids are logged and the service stays without a control.
				List<LinkedHashMap<String, Object>> cols = queryResult.getResults().stream().filter(t -> t.get("dataid") != null && t.get("dataid").equals(service.getDataid())).collect(Collectors.toList());
				if (cols == null || cols.isEmpty()) {
					for (Map map : queryResult.getResults()) {
						writeLog("result-dataid:" + map.get("dataid"));
					}
					writeLog("service-dataid:" + service.getDataid());
					continue;
				}
				String keyField = cols.get(0).get("primarykeyname").toString();
				List<String> primaryValues = new ArrayList<>();
				JSONObject control = new JSONObject();
				JSONArray layers = new JSONArray();
				if (cols != null && !cols.isEmpty()) {
					// Only the first matching record's primary key goes into idFilter, even when
					// several records match.
					String primarykeyvalue = cols.get(0).get("primarykeyvalue").toString();
					primaryValues.add(primarykeyvalue);
					for (Map map : cols) {
						// Only wkt values that contain ";" add to the geometry, using the text
						// after the last ";". For example, "SRID=4490;POINT(1 2)" yields "POINT(1
						// 2)". Values without ";" are skipped.
						String tbwkt = map.get("wkt").toString();
						if(tbwkt.contains(";")){
							String[] arr = StringUtils.split(tbwkt, ";");
							tbwkt = arr[arr.length-1];
							if(geometry == null){
								geometry = wktReader.read(tbwkt);
							}
							else{
								Geometry geometry2 = wktReader.read(tbwkt);
								if(geometry2!=null) {
									geometry = geometry.union(geometry2);
								}
							}
						}
					}
				}

				JSONObject layer = new JSONObject();
				layer.put("id", service.getLayerid());
				layer.put("idFilter", StringUtils.join(primaryValues, ","));
				layers.add(layer);
				control.put("layers", layers);
				// The control is written onto the MapService object returned by find(), which
				// clip() then receives in services.
				service.setControl(control.toJSONString());
			}
		}
		// geometry stays null when no record contributed a wkt. It is passed on as it is, together
		// with the literal 1.
		return clip(geometry, services, clip, 1,ref);
	}


	/**
	 * Queries an ESRI REST endpoint derived from the service URL and returns rows in the same
	 * shape that data tables return, with the area under resultMjField. For a point range, only
	 * the first feature is used. Any failure is rethrown as a RuntimeException.
	 */
	private List<LinkedHashMap<String, String>> queryWms(Boolean isPoint, MapService mapService,
												 Map<String, String> fields, String where, String wkt,
												 Integer srid, String resultMjField, Double queryArea){

		try {
			WKTReader wktReader = new WKTReader();
			Geometry geometry = wktReader.read(wkt);
			String url = mapService.getUrl();
			// String.replace changes every occurrence of "/services/" in the URL, not only the
			// first one.
			url = url.replace("/services/", "/rest/services/");
			// Drops the last nine characters of the url, then appends the service name and
			// "/query". A url shorter than nine characters throws, and the query fails.
			url = url.substring(0, url.length() - 9) + mapService.getServicename() + "/query";
			List<WmsQueryResult> results = EsriWmsQueryUtil.Query(geometry, srid, where, fields, url);
			// No features array means the service was unreachable or answered with an error.
			if (results == null) {
				throw new RuntimeException("服务无响应");
			}
			// An empty feature list returns null, which the caller treats the same as no rows.
			if(results == null || results.isEmpty()){
				return null;
			}

			List<LinkedHashMap<String, String>> mapList = new ArrayList<>();
			// For a point range, only the first feature's attributes are copied. Its area is
			// computed in the database and divided by 666.67, so 666.67 becomes 1.0.
			if (isPoint) {
				LinkedHashMap<String, String> map = new LinkedHashMap<>();
				// attributes stays null when the source maps no fields.
				if (results.get(0).attributes != null) {
					results.get(0).attributes.entrySet().forEach(t->{
						map.put(t.getKey(), t.getValue());
					});
				}

				// get area
				String sql = String.format("select util_computearea('%s') as area", results.get(0).geometry.toText());
				Map<String, Object> mapArea = jdbcTemplate.queryForMap(sql);
				Double area = Double.parseDouble(mapArea.get("area").toString());
				area = area / 666.67;
				map.put(resultMjField, area.toString());
				mapList.add(map);
			} else {
				for(WmsQueryResult qr : results){
					LinkedHashMap<String, String> map = new LinkedHashMap<>();
					if (qr.attributes != null) {
						qr.attributes.entrySet().forEach(t->{
							map.put(t.getKey(), t.getValue());
						});
					}
					// Each feature's area is its share of the query geometry scaled to the
					// supplied area. For example, a feature covering 30% of the range with
					// queryArea 50 gives 15.0.
					Geometry intersectGeo = qr.geometry.intersection(geometry);
					Double area = ((intersectGeo.getArea() / geometry.getArea()) * queryArea);
					map.put(resultMjField, area.toString());
					mapList.add(map);
				}
			}
			return mapList;
		}
		catch (Exception ex){
			// Failures are logged and thrown on, so the query fails as it does on a data table
			// error.
			writeLog("wms 查询失败", ex);
			throw new RuntimeException("wms 查询失败:" + ex.getMessage(), ex);
		}

	}

	/**
	 * One distinct field value and its summed intersect area. query() serializes lists of these
	 * into a record column.
	 */
	private class Detial{
		public String fv;
		public Double mj;
	}
}
