/*
 * Runs an ownership analysis for a query item: it checks the plugin's configured target table and
 * field mappings, finds the data object and its data source, and runs an area query through the
 * returned IDatasource. It then groups the rows by owner name plus code, adds up their area and
 * splits that area by ownership-nature code. Both query and clipImg read state held by the base
 * class (the query item, the query param and the ParamSimple that the constructor installs). Each
 * check that fails stops the method: it returns null and leaves a message in the ObjectReference
 * and the log. clipImg only builds the image part of a result.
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 权属分析
 */
@Service
public class OwnershipAnalyzeQuery extends CloudQueryBase {
/**
 * Key under which the owner-name mapping sits in dicParam, and also the alias by which each query
 * row and output record carries the owner name. The JSON annotations keep it out of both Jackson
 * and fastjson output.
 */
@JsonIgnore
@JSONField(serialize = false)
private final String const_field_name = "owner_dept_name";
/**
 * Key for the owner-code mapping; it is used the same three ways as the name key, and is half of
 * the grouping key in query.
 */
@JsonIgnore
@JSONField(serialize = false)
private final String const_field_code = "owner_dept_code";
/**
 * Key for the optional ownership-nature mapping; rows read it to pick an area bucket, but it is
 * never copied into output records.
 */
@JsonIgnore
@JSONField(serialize = false)
private final String const_field_qsxz = "qsxz";
 
	/**
	 * Spring-injected services used by query and clipImg; excluded from JSON output like the
	 * constants.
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
	 * Declares the plugin's parameters: one target table and three column mappings. Every value
	 * starts empty, so query rejects the plugin until a table name is set. Name and code are
	 * marked non-nullable and nature nullable, which matches query requiring only the name and
	 * code keys.
	 */
	public OwnershipAnalyzeQuery() {
        this.setName("权属分析");
        this.setClasspath("com.garralin.cloudquery.plugin.OwnershipAnalyzeQuery");
        ParamExtensionDef paramTarget = new ParamExtensionDef();
		paramTarget.setVisible(true);
		paramTarget.setNullable(false);
		paramTarget.setName("权属分析表名");
		paramTarget.setValue("");
		paramTarget.setType(ParamType.STRING);
		ParamExtensionDef paramName = new ParamExtensionDef();
		paramName.setVisible(true);
		paramName.setNullable(false);
		paramName.setName("权属单位名称字段");
		paramName.setValue("");
		paramName.setType(ParamType.STRING);
		ParamExtensionDef paramCode = new ParamExtensionDef();
		paramCode.setVisible(true);
		paramCode.setNullable(false);
		paramCode.setName("权属单位代码字段");
		paramCode.setValue("");
		paramCode.setType(ParamType.STRING);	
		ParamExtensionDef paramQsxz = new ParamExtensionDef();
		paramQsxz.setVisible(true);
		paramQsxz.setNullable(true);
		paramQsxz.setName("权属性质字段");
		paramQsxz.setValue("");
		paramQsxz.setType(ParamType.STRING);	
		// The dicParam keys are the field constants. query later inverts each entry into
		// configured column → key, so rows come back keyed by these constants.
		ParamSimple param = new ParamSimple();
		param.setTargetData(paramTarget);
		param.getDicParam().put(const_field_name,paramName);
		param.getDicParam().put(const_field_code,paramCode);
		param.getDicParam().put(const_field_qsxz,paramQsxz);
		this.setParam(param);
    }

    /**
     * Validates config, runs the area query, then folds the rows into one record per owner. Every
     * failure, thrown exceptions included, yields null plus a message in ref. On success the
     * status is true even when nothing matched.
     */
    @Override
    public CloudQueryResult query(ObjectReference ref) {
    	this.writeDebugLog("id:"+ this.getId() +this.getAnaname()+"进入查询插件");
    	// A null ref is swapped for a local one so that setMsg never throws; messages written to
    	// it are then not visible to the caller.
    	if(ref == null) {
    		ref = new ObjectReference();
    	}
    	String errMsg = "";
    	try {
	    	QueryItem queryItem = this.getQueryItem();
			if(queryItem == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询项为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			CloudQueryParam queryParam = this.getQueryParam();
			if(queryParam == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			} 	
			//插件参数
			ParamSimple param =  (ParamSimple)this.getParam();
			if(param == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,插件参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			} 
			if(param.getTargetData() == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询目标数据为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			if(StringUtils.isBlank(param.getTargetData().getValue())) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询目标数据表名为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			if(param.getDicParam() == null || param.getDicParam() == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询字段为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			// Only the name and code keys are required; a missing nature key is tolerated, and
			// every row then falls into lx99.
			if(!param.getDicParam().containsKey(const_field_name)) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询字段:权属单位名称["+(const_field_name)+"]为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			if(!param.getDicParam().containsKey(const_field_code)) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询字段:权属单位代码["+(const_field_code)+"]为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			//目标数据对应的数据
			DataObject dataObject = this.dataObjectService.find(param.getTargetData().getValue());
			if(dataObject == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,未能通过："+param.getTargetData().getValue()+"找到对应的分析数据";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			if(StringUtils.isBlank(dataObject.getDatasourceid())) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,数据："+param.getTargetData().getValue()+"所绑定的对象数据源id为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			DataCenter dataCenter = this.dataCenterService.find(dataObject.getDatasourceid());
			if(dataCenter == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,未能通过："+param.getTargetData().getValue()+"找到对应的分析数据数据源";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			// The connection is checked before the pool is started, and the pool is started before
			// the DAO is fetched.
			if(!this.dataSourceFactory.checkValid(dataCenter)) {
				errMsg = "云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,连接："+param.getTargetData().getValue()+"对应的分析数据数据源";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}

			this.dataSourceFactory.startConnectionPool(dataCenter);
			IDatasource ds = this.dataSourceFactory.getDatasourceDao(dataCenter);
			if(ds == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,获取："+param.getTargetData().getValue()+"对应的分析数据数据源失败";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}

			// fields stays null when dicParam is empty; otherwise it maps each trimmed configured
			// column to its dicParam key, skipping blank values. For example, name="col_a" and
			// code="col_b" give {col_a→owner_dept_name, col_b→owner_dept_code}. If two keys name
			// the same column, the later key overwrites the earlier one.
			LinkedHashMap<String,String> fields = null;
			LinkedHashMap<String,ParamExtensionDef> dicParam = param.getDicParam();
	 
			
			if(dicParam != null && dicParam.size() > 0) {
				fields = new LinkedHashMap<String,String>();
				for(Map.Entry<String,ParamExtensionDef> ent:dicParam.entrySet()) {	
					ParamExtensionDef def = ent.getValue();
					if(def != null && StringUtils.isNotBlank(def.getValue())) {
						fields.put(def.getValue().trim(), ent.getKey());
					}
				}
			}
			
			// The same name is passed to the query and used to read each row's area back.
			String areaField = "area";//查询指定的面积字段
			// time is the part after the only underscore in ananame. "abc_x1" gives "x1", while
			// "a_b_c" has three parts and leaves it "". StringUtils.split drops empty tokens, so
			// "_x" has one part and also leaves it "".
			String time = "";
			if(this.getAnaname().contains("_")) {
				String[] arr = StringUtils.split(this.getAnaname(), '_');
				if(arr.length == 2) {
					time = arr[1];
				}
			}
			this.writeDebugLog("id:"+ this.getId() +" 云查询项:"+this.getAnaname()+"|"+this.getItemName()+"开始查询");
			List<LinkedHashMap<String, Object>> results = null;
			// The query receives the range, the range2000 and the mj value from the query param,
			// along with an empty string and ref. Rows come back as string maps keyed by the
			// aliases in fields plus areaField.
			List<LinkedHashMap<String, String>>  temp = ds.query("id:"+ this.getId() +" 云查询项:"+this.getAnaname()+"|"+this.getItemName(), dataCenter, dataObject, 
					fields, areaField, queryParam.getRange(), queryParam.getRange2000(), queryParam.getMj(), "", ref);
			this.writeDebugLog("id:"+ this.getId() +" 云查询项:"+this.getAnaname()+"|"+this.getItemName()+"完成查询");
			// When temp is null, results stays null, yet a successful result is still returned.
			if(temp != null) {
				//权属单位相同把面积相加
				Map<String,LinkedHashMap<String, Object>> dicResult = new HashMap<String,LinkedHashMap<String, Object>>();
				int id =0;
				for(LinkedHashMap<String, String> map :temp) {
					// Rows with no area value are skipped entirely. A non-numeric area makes
					// parseDouble throw, which lands in the catch and fails the whole query.
					String area = map.containsKey(areaField)?map.get(areaField) :"";
					if(StringUtils.isNotBlank(area)) {
						Double areaD = Double.parseDouble(area);
						// Rows under 0.001 are dropped before any grouping, so they never create
						// an owner record.
						if(areaD < 0.001) {
							continue; //某些相交面积为0的去除
						}
						String name = map.containsKey(const_field_name)?map.get(const_field_name) :"";
						String code = map.containsKey(const_field_code)?map.get(const_field_code) :"";
						// Nature values are trimmed, so " 10 " matches "10". A blank value becomes
						// the literal "null", which matches no case and goes to lx99.
						String qsxz = map.containsKey(const_field_qsxz)?map.get(const_field_qsxz) :"";
						if(StringUtils.isNotBlank(qsxz)) {
							qsxz = qsxz.trim();
						}
						else {
							qsxz = "null";
						}
						// The key joins name and code with a NUL character, so ("ab","1") and
						// ("a","b1") stay two records.
						String key = name + "\0" + code;
						// For a repeat owner, mj is re-parsed from the stored value's text and
						// increased. For example, a stored 2.5 plus a row of 1.0 with nature "31"
						// gives mj 3.5 and lx31 +1.0.
						if(dicResult.containsKey(key)) {
							Map<String, Object> record = dicResult.get(key);
							record.put("mj", areaD + Double.parseDouble(record.get("mj").toString()));
							QuanShuFenXiAreaDetail qsxzDetial = (QuanShuFenXiAreaDetail)record.get("area_detail");
							// Spreads the row's area over the nature buckets. Codes 10, 20, 30–34
							// and 40 have their own field; anything else goes to lx99. For any one
							// record, the buckets sum to its mj.
							switch(qsxz) {
							case "10":
								qsxzDetial.lx10 += areaD;
								break;
							case "20":
								qsxzDetial.lx20 += areaD;
								break;
							case "30":
								qsxzDetial.lx30 += areaD;
								break;
							case "31":
								qsxzDetial.lx31 += areaD;
								break;
							case "32":
								qsxzDetial.lx32 += areaD;
								break;
							case "33":
								qsxzDetial.lx33 += areaD;
								break;
							case "34":
								qsxzDetial.lx34 += areaD;
								break;
							case "40":
								qsxzDetial.lx40 += areaD;
								break;
							default:
								qsxzDetial.lx99 += areaD;
								break;
							}
						}
						else {
							// id numbers owners in the order they first appear in temp, starting
							// at 1. date is the same time value on every record.
							id++; 
							LinkedHashMap<String, Object> record = new LinkedHashMap<String, Object>();
							record.put("id", id);
							record.put("date", time);
							record.put(const_field_name, name);
							record.put(const_field_code, code);
							record.put("mj", areaD);
							QuanShuFenXiAreaDetail qsxzDetial = new QuanShuFenXiAreaDetail();
							// Here the bucket is assigned rather than added to, because a fresh
							// detail starts with every field at 0. The case list must stay in step
							// with the merge switch above.
							switch(qsxz) {
							case "10":
								qsxzDetial.lx10 = areaD;
								break;
							case "20":
								qsxzDetial.lx20 = areaD;
								break;
							case "30":
								qsxzDetial.lx30 = areaD;
								break;
							case "31":
								qsxzDetial.lx31 = areaD;
								break;
							case "32":
								qsxzDetial.lx32 = areaD;
								break;
							case "33":
								qsxzDetial.lx33 = areaD;
								break;
							case "34":
								qsxzDetial.lx34 = areaD;
								break;
							case "40":
								qsxzDetial.lx40 = areaD;
								break;
							default:
								qsxzDetial.lx99 = areaD;
								break;
							}
							record.put("area_detail", qsxzDetial);
							dicResult.put(key, record);
						}
					}
				}

				// dicResult is a HashMap, so results come out in hash order, not in id order.
				if(dicResult.size() > 0) {
					results = new ArrayList<LinkedHashMap<String, Object>>();
					for(Map.Entry<String,LinkedHashMap<String, Object>> kv:dicResult.entrySet()) {
						LinkedHashMap<String, Object> map = kv.getValue();
						//计算比例
						Double area = Double.parseDouble(map.get("mj").toString());
						// The share is taken against the query's mj and capped at 1. For example,
						// area 4 with mj 10 gives 0.4. With mj 0 a positive area gives Infinity,
						// which the cap turns into 1.
						Double percent = area / queryParam.getMj();
						if(percent > 1) {
							percent = 1D;
						}
						map.put("percent", percent);
						QuanShuFenXiAreaDetail qsxzDetial = (QuanShuFenXiAreaDetail)map.get("area_detail");
						// The detail object is replaced by its fastjson string, so consumers get
						// area_detail as text rather than as a nested object.
						map.put("area_detail", JSONObject.toJSONString(qsxzDetial));
						results.add(map);
					}
				}	
			}	
			// The result always names the Ownership_Analyze table and the ananame as its query
			// item; results may be null.
			CloudQueryResult result = new CloudQueryResult();
			result.setTable("Ownership_Analyze");
			result.setStatus(true);
			result.setCloudQuery(this);
			result.setResults(results);
			result.setQueryitem(this.getAnaname());
			this.writeDebugLog("id:"+ this.getId() +" 云查询项:"+this.getAnaname()+"|"+this.getItemName()+"完成查询结果解析");
			return result;
    	}
    	catch(Exception ex) {
			writeLog(ex.getMessage(), ex);
			writeLog("id:"+ this.getId() +"云查询项[" + this.getAnaname() +"|"+this.getItemName() + "]插件[" + this.getName() + "]查询失败,"+ex.getMessage());
			ref.setMsg("id:"+ this.getId() +"云查询项[" + this.getAnaname() +"|"+this.getItemName() + "]插件[" + this.getName() + "]查询失败,"+ex.getMessage());
			return null;
    	}
    }
    
    /**
     * Repeats the first three checks of query, then adds each image that the plugin parameters ask
     * for. It still returns a successful result when neither image is requested or produced.
     */
    @Override
    public CloudQueryResult clipImg(ObjectReference ref) {
    	this.writeDebugLog("id:"+ this.getId() +this.getAnaname()+"进入截图插件");
    	if(ref == null) {
    		ref = new ObjectReference();
    	}
    	String errMsg = "";
    	try {
	    	QueryItem queryItem = this.getQueryItem();
			if(queryItem == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询项为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			CloudQueryParam queryParam = this.getQueryParam();
			if(queryParam == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,查询参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			} 	
			//插件参数
			ParamSimple param =  (ParamSimple)this.getParam();
			if(param == null) {
				errMsg = "id:"+ this.getId() +"云查询项["+ this.getAnaname() +"|"+this.getItemName()+"]插件["+this.getName()+"]查询失败,插件参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			} 
	
			CloudQueryResult result = new CloudQueryResult();
			
			// clip is called with true for the clipped image and false for the type image; a null
			// ImageInfo leaves those result fields unset.
			if(param.needClipImg()) {
				//裁剪图片
				ImageInfo info = this.clip(ref, true,this.mapServiceService);
				if(info != null) {
					result.setClipImg(info.getBase64());
					result.setClipImgByte(info.getBytes());
					result.setClipImgWkt(info.getWkt());
				}
			}
			
			if(param.needTypeImg()) {
				//类型截图
				ImageInfo info = this.clip(ref, false,this.mapServiceService);
				if(info != null) {
					result.setTypeImg(info.getBase64());
					result.setTypeImgByte(info.getBytes());
					result.setTypeImgWkt(info.getWkt());
				}
			}
			
			// The table name differs from query's, so callers can tell image results from data
			// results.
			result.setTable("Ownership_Analyze_Image");
			result.setStatus(true);
			result.setCloudQuery(this);
			result.setQueryitem(this.getAnaname());
			return result;
    	}
		catch(Exception ex) {
			writeLog(ex.getMessage(), ex);
			writeLog("id:"+ this.getId() +"云查询项[" + this.getAnaname() +"|"+this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
			ref.setMsg("id:"+ this.getId() +"云查询项[" + this.getAnaname() +"|"+this.getItemName() + "]插件[" + this.getName() + "]截图失败," + ex.getMessage());
			return null;
		}
    }
    
	 /**
      * 权属性质类别面积
      */
	private class QuanShuFenXiAreaDetail{
		/**
		 * Area totals per ownership nature for one owner unit.
		 */
		@JsonProperty("lx10")
		private double lx10;
		/**
		 * Each field holds the total area for one nature code within one owner record. query fills
		 * these through direct field access, adding with += on merge.
		 */
		@JsonProperty("lx20")
		private double lx20;
		@JsonProperty("lx30")
		private double lx30;
		@JsonProperty("lx31")
		private double lx31; 
		@JsonProperty("lx32")
		private double lx32; 
		@JsonProperty("lx33")
		private double lx33;
		@JsonProperty("lx34")
		private double lx34;
		@JsonProperty("lx40")
		private double lx40;
		
		//未识别的权属性质
		@JsonProperty("lx99")
		private double lx99;
		
		/**
		 * The no-arg constructor starts every bucket at 0.0, which the first-row assignment in
		 * query relies on.
		 */
		public QuanShuFenXiAreaDetail() {
			
		} 
 
		/**
		 * The getters feed equals, hashCode and toString.
		 */
		public double getLx10() {
			return lx10;
		}
 

		public double getLx20() {
			return lx20;
		}

		public double getLx30() {
			return lx30;
		}

		public double getLx31() {
			return lx31;
		}

		public double getLx32() {
			return lx32;
		}

		public double getLx33() {
			return lx33;
		}

		public double getLx34() {
			return lx34;
		}

		public double getLx40() {
			return lx40;
		}

		public double getLx99() {
			return lx99;
		}

		/**
		 * Each setter's JsonProperty matches its field's, so Jackson reads and writes the same
		 * lxNN names.
		 */
		@JsonProperty("lx10")
		public void setLx10(double lx10) {
			this.lx10 = lx10;
		}

		@JsonProperty("lx20")
		public void setLx20(double lx20) {
			this.lx20 = lx20;
		}

		@JsonProperty("lx30")
		public void setLx30(double lx30) {
			this.lx30 = lx30;
		}

		@JsonProperty("lx31")
		public void setLx31(double lx31) {
			this.lx31 = lx31;
		}

		@JsonProperty("lx32")
		public void setLx32(double lx32) {
			this.lx32 = lx32;
		}

		@JsonProperty("lx33")
		public void setLx33(double lx33) {
			this.lx33 = lx33;
		}

		@JsonProperty("lx34")
		public void setLx34(double lx34) {
			this.lx34 = lx34;
		}

		@JsonProperty("lx40")
		public void setLx40(double lx40) {
			this.lx40 = lx40;
		}

		@JsonProperty("lx99")
		public void setLx99(double lx99) {
			this.lx99 = lx99;
		}

		/**
		 * Compares all nine buckets with Double.compare, so NaN equals NaN and 0.0 differs from
		 * -0.0. The canEqual call keeps the relation symmetric with subclasses that override it.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
		    if (!(o instanceof QuanShuFenXiAreaDetail)) return false;
		    QuanShuFenXiAreaDetail other = (QuanShuFenXiAreaDetail) o;
		    if (!other.canEqual(this)) return false;
		    if (Double.compare(this.getLx10(), other.getLx10()) != 0) return false;
		    if (Double.compare(this.getLx20(), other.getLx20()) != 0) return false;
		    if (Double.compare(this.getLx30(), other.getLx30()) != 0) return false;
		    if (Double.compare(this.getLx31(), other.getLx31()) != 0) return false;
		    if (Double.compare(this.getLx32(), other.getLx32()) != 0) return false;
		    if (Double.compare(this.getLx33(), other.getLx33()) != 0) return false;
		    if (Double.compare(this.getLx34(), other.getLx34()) != 0) return false;
		    if (Double.compare(this.getLx40(), other.getLx40()) != 0) return false;
		    if (Double.compare(this.getLx99(), other.getLx99()) != 0) return false;
		    return true;
		}

		protected boolean canEqual(Object other) {
			return other instanceof QuanShuFenXiAreaDetail;
		}

		@Override
		public int hashCode() {
			// Each bucket's raw bits are folded by XOR of their high and low 32 bits, then mixed
			// with multiplier 59. Because this works on the same bit patterns that Double.compare
			// uses, it agrees with equals.
			int PRIME = 59;
		    int result = 1;
		    long $lx10 = Double.doubleToLongBits(this.getLx10());
		    result = result * PRIME + (int) ($lx10 >>> 32 ^ $lx10);
		    long $lx20 = Double.doubleToLongBits(this.getLx20());
		    result = result * PRIME + (int) ($lx20 >>> 32 ^ $lx20);
		    long $lx30 = Double.doubleToLongBits(this.getLx30());
		    result = result * PRIME + (int) ($lx30 >>> 32 ^ $lx30);
		    long $lx31 = Double.doubleToLongBits(this.getLx31());
		    result = result * PRIME + (int) ($lx31 >>> 32 ^ $lx31);
		    long $lx32 = Double.doubleToLongBits(this.getLx32());
		    result = result * PRIME + (int) ($lx32 >>> 32 ^ $lx32);
		    long $lx33 = Double.doubleToLongBits(this.getLx33());
		    result = result * PRIME + (int) ($lx33 >>> 32 ^ $lx33);
		    long $lx34 = Double.doubleToLongBits(this.getLx34());
		    result = result * PRIME + (int) ($lx34 >>> 32 ^ $lx34);
		    long $lx40 = Double.doubleToLongBits(this.getLx40());
		    result = result * PRIME + (int) ($lx40 >>> 32 ^ $lx40);
		    long $lx99 = Double.doubleToLongBits(this.getLx99());
		    result = result * PRIME + (int) ($lx99 >>> 32 ^ $lx99);
		    return result;
		}

		@Override
		public String toString() {
			// Lists all nine buckets in field order.
			return "OwnershipAnalyzeQuery.QuanShuFenXiAreaDetail(lx10=" + this.getLx10() + ", lx20=" + this.getLx20() + ", lx30=" + this.getLx30() + ", lx31=" + this.getLx31() + ", lx32=" + this.getLx32() + ", lx33=" + this.getLx33() + ", lx34=" + this.getLx34() + ", lx40=" + this.getLx40() + ", lx99=" + this.getLx99() + ")";
		}


	 
	}

	/**
	 * Getters for the three constant keys; equals, hashCode and toString read them.
	 */
	public String getConst_field_name() {
		return const_field_name;
	}

	public String getConst_field_code() {
		return const_field_code;
	}

	public String getConst_field_qsxz() {
		return const_field_qsxz;
	}

	public DataObjectService getDataObjectService() {
		return dataObjectService;
	}

	public DataCenterService getDataCenterService() {
		return dataCenterService;
	}

	public DataSourceFactory getDataSourceFactory() {
		return dataSourceFactory;
	}

	public MapServiceService getMapServiceService() {
		return mapServiceService;
	}

	public void setDataObjectService(DataObjectService dataObjectService) {
		this.dataObjectService = dataObjectService;
	}

	public void setDataCenterService(DataCenterService dataCenterService) {
		this.dataCenterService = dataCenterService;
	}

	public void setDataSourceFactory(DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory = dataSourceFactory;
	}

	public void setMapServiceService(MapServiceService mapServiceService) {
		this.mapServiceService = mapServiceService;
	}

	/**
	 * Compares the three constant keys and the four injected services by their own equals. The
	 * constants are fixed literals, so in practice only the services can differ; base-class state
	 * such as id or param takes no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
	    if (!(o instanceof OwnershipAnalyzeQuery)) return false;
	    OwnershipAnalyzeQuery other = (OwnershipAnalyzeQuery) o;
	    if (!other.canEqual(this)) return false;
	    final Object this$const_field_name = this.getConst_field_name();
	    final Object other$const_field_name = other.getConst_field_name();
	    if (this$const_field_name == null ? other$const_field_name != null : !this$const_field_name.equals(other$const_field_name))
	        return false;
	    final Object this$const_field_code = this.getConst_field_code();
	    final Object other$const_field_code = other.getConst_field_code();
	    if (this$const_field_code == null ? other$const_field_code != null : !this$const_field_code.equals(other$const_field_code))
	        return false;
	    final Object this$const_field_qsxz = this.getConst_field_qsxz();
	    final Object other$const_field_qsxz = other.getConst_field_qsxz();
	    if (this$const_field_qsxz == null ? other$const_field_qsxz != null : !this$const_field_qsxz.equals(other$const_field_qsxz))
	        return false;
	    final Object this$dataObjectService = this.getDataObjectService();
	    final Object other$dataObjectService = other.getDataObjectService();
	    if (this$dataObjectService == null ? other$dataObjectService != null : !this$dataObjectService.equals(other$dataObjectService))
	        return false;
	    final Object this$dataCenterService = this.getDataCenterService();
	    final Object other$dataCenterService = other.getDataCenterService();
	    if (this$dataCenterService == null ? other$dataCenterService != null : !this$dataCenterService.equals(other$dataCenterService))
	        return false;
	    final Object this$dataSourceFactory = this.getDataSourceFactory();
	    final Object other$dataSourceFactory = other.getDataSourceFactory();
	    if (this$dataSourceFactory == null ? other$dataSourceFactory != null : !this$dataSourceFactory.equals(other$dataSourceFactory))
	        return false;
	    final Object this$mapServiceService = this.getMapServiceService();
	    final Object other$mapServiceService = other.getMapServiceService();
	    if (this$mapServiceService == null ? other$mapServiceService != null : !this$mapServiceService.equals(other$mapServiceService))
	        return false;
	    return true;
	}

	/**
	 * Lets a subclass refuse equality by overriding this, which keeps equals symmetric.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof OwnershipAnalyzeQuery;
	}

	@Override
	public int hashCode() {
		// Uses the same seven values as equals, with 43 standing in for null, so equal objects
		// hash alike.
		final int PRIME = 59;
	    int result = 1;
	    final Object $const_field_name = this.getConst_field_name();
	    result = result * PRIME + ($const_field_name == null ? 43 : $const_field_name.hashCode());
	    final Object $const_field_code = this.getConst_field_code();
	    result = result * PRIME + ($const_field_code == null ? 43 : $const_field_code.hashCode());
	    final Object $const_field_qsxz = this.getConst_field_qsxz();
	    result = result * PRIME + ($const_field_qsxz == null ? 43 : $const_field_qsxz.hashCode());
	    final Object $dataObjectService = this.getDataObjectService();
	    result = result * PRIME + ($dataObjectService == null ? 43 : $dataObjectService.hashCode());
	    final Object $dataCenterService = this.getDataCenterService();
	    result = result * PRIME + ($dataCenterService == null ? 43 : $dataCenterService.hashCode());
	    final Object $dataSourceFactory = this.getDataSourceFactory();
	    result = result * PRIME + ($dataSourceFactory == null ? 43 : $dataSourceFactory.hashCode());
	    final Object $mapServiceService = this.getMapServiceService();
	    result = result * PRIME + ($mapServiceService == null ? 43 : $mapServiceService.hashCode());
	    return result;
	}

	@Override
	public String toString() {
		// Prints the constants and the service references.
		return "OwnershipAnalyzeQuery(const_field_name=" + this.getConst_field_name() + ", const_field_code=" + this.getConst_field_code() + ", const_field_qsxz=" + this.getConst_field_qsxz() + ", dataObjectService=" + this.getDataObjectService() + ", dataCenterService=" + this.getDataCenterService() + ", dataSourceFactory=" + this.getDataSourceFactory() + ", mapServiceService=" + this.getMapServiceService() + ")";
	} 
}
