/*
 * Implements a planning-analysis query plugin that measures how much of a query range falls into
 * each control-zone type code. The constructor declares two settings: the target table name and
 * the column holding the zone code, stored under the key "code". query() checks the item, query
 * parameters and plugin settings, then resolves the table to a data object, its data center and a
 * live data source, and runs a spatial query over the range. It groups the returned rows by code,
 * sums their area and divides by the query's total area. clipImg() reuses the same checks and
 * builds the actual clip image and the schematic image.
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
import java.util.Map.Entry;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 规划分析查询插件类
 *     插件参数：1)规划分析表名
 *              2)管制区类型代码字段 code
 *     返回值:{
 *            "id": 1,
 *            "date": "",
 *            "code": "010",//管制区类型代码
 *            "type": "允许建设区",//管制区类型
 *            "mj": 0.00053065338056108,//查询范围内面积
 *            "percent": 0.006848072291707297//查询范围内面积占总面积百分比
 *        }
 */
@Service
@Getter
@Setter
@EqualsAndHashCode(callSuper=false)
@ToString
public class PlanAnalyzeQuery extends CloudQueryBase {
	//图斑字段编码
	@JsonIgnore
	@JSONField(serialize = false)
	private final String const_field_code = "code";
	
	/**
	 * Injected services are marked ignored for both Jackson and fastjson, so serializing the
	 * plugin leaves them out.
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
	 * Registers the plugin's display name, class path and its two required string settings; both
	 * values start empty and are filled in by configuration.
	 */
	public PlanAnalyzeQuery() {
		setName("规划分析");
        setClasspath("com.garralin.cloudquery.plugin.PlanAnalyzeQuery");
        
        ParamExtensionDef paramTarget=new ParamExtensionDef();
        paramTarget.setVisible(true);
        paramTarget.setNullable(false);
        paramTarget.setName("规划分析表名");
        paramTarget.setValue("");
        paramTarget.setType( ParamType.STRING );
		
        ParamExtensionDef paramCode=new ParamExtensionDef();
		paramCode.setVisible(true);
		paramCode.setNullable(false);
		paramCode.setName("管制区类型代码字段");
		paramCode.setValue("");
		paramCode.setType( ParamType.STRING );
        
        ParamSimple param=new ParamSimple();
        param.setTargetData(paramTarget);
        // The code setting is stored under const_field_code, the same key query() later checks for
        // and reads from each result row.
        param.getDicParam().put(const_field_code, paramCode);
        
        setParam(param);
        
	}

	/**
	 * Each failed check writes the message both to ref and to the log, then returns null; a
	 * successful run returns a result with status true even when no rows survive filtering.
	 */
	@Override
	public CloudQueryResult query(ObjectReference ref) {
		writeDebugLog("id:"+getId()+ this.getAnaname()+"进入查询插件");
		//如果未传递错误记录对象,则新建
		if(ref==null) {
			// A local ref keeps the setMsg calls from failing, but the caller does not see
			// messages written to it.
			ref=new ObjectReference();
		}
		String errMsg="";
		try {
			QueryItem queryItem=this.getQueryItem();
			if(queryItem==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询项为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			CloudQueryParam queryParam=this.getQueryParam();
			if(queryParam==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			// A param of any other type throws ClassCastException here, which the outer catch
			// turns into a logged failure and a null return.
			ParamSimple param=(ParamSimple) this.getParam();
			if(param==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,插件参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			if(param.getTargetData()==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询目标数据为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			if(StringUtils.isBlank(param.getTargetData().getValue())) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询目标数据表名为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			
			if(param==null || param.getDicParam()==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询字段为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			
			if(!param.getDicParam().containsKey(const_field_code)) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()
						+"]查询失败,查询字段:管制区类型代码["+ const_field_code+"]为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			// The table name setting is used as the lookup key for the data object; its datasource
			// id then selects the data center.
			DataObject dataObject=dataObjectService.find(param.getTargetData().getValue());
			if(dataObject==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,未能通过："+param.getTargetData().getValue()
						+"找到对应的分析数据";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			if(StringUtils.isBlank(dataObject.getDatasourceid())) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,数据："+param.getTargetData().getValue()+"所绑定的对象数据源id为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			
			DataCenter dataCenter=dataCenterService.find(dataObject.getDatasourceid());
			if(dataCenter==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,未能通过："+param.getTargetData().getValue()
						+"找到对应的分析数据数据源";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			//连接是否可用
			if(!dataSourceFactory.checkValid(dataCenter)) {
				errMsg="云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,连接："+param.getTargetData().getValue()
						+"对应的分析数据数据源";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			//启动连接池
			dataSourceFactory.startConnectionPool(dataCenter);
			
			IDatasource ds=dataSourceFactory.getDatasourceDao(dataCenter);
			if(ds==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,获取："+param.getTargetData().getValue()
						+"对应的分析数据数据源失败";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			// Maps each configured column name, trimmed, to its setting key; for example a code
			// setting of " gzqdm " gives the entry "gzqdm" -> "code". Settings with blank values
			// are left out, and fields stays null if dicParam is empty.
			LinkedHashMap<String,String> fields=null;
			LinkedHashMap<String,ParamExtensionDef> dicParam=param.getDicParam();
			if(dicParam!=null && dicParam.size()>0) {
				fields=new LinkedHashMap<String,String>();
				for(Entry<String,ParamExtensionDef> ent:dicParam.entrySet()) {
					ParamExtensionDef def=ent.getValue();
					if(def!=null && StringUtils.isNotBlank(def.getValue())) {
						fields.put(def.getValue().trim(), ent.getKey());
					}
				}
			}
			
			// The data source is asked to return each row's area under the key "area", which the
			// loop below reads.
			String areaField="area";
			
			// Takes the date label from the analysis name only when it splits on '_' into exactly
			// two parts: "plan_v1" gives "v1", while "a_b_c" or "_x" leave time empty because
			// StringUtils.split drops empty tokens.
			String time="";
			if(getAnaname().contains("_")) {
				String[] arr=StringUtils.split(getAnaname(), '_');
				if(arr.length==2) {
					time=arr[1];
				}
			}
			
			 // Known zone codes and their names; any other code gets the type "未知".
			 Map<String,String> mapCode=new HashMap<String,String>();
			 mapCode.put("010", "允许建设区");
			 mapCode.put("020", "有条件建设区");
			 mapCode.put("030", "限制建设区");
			 mapCode.put("040", "禁止建设区");
			 
			 writeDebugLog("id:"+getId()+" 云查询项:"+
					 this.getAnaname()+"|"+this.getItemName()
					 +"开始查询");

			 List<LinkedHashMap<String,Object>> results=null;
			 List<LinkedHashMap<String,String>> temp=ds.query("id:"+getId()+" 云查询项:"+
					 this.getAnaname()+"|"+this.getItemName(),
					 dataCenter, dataObject, 
					 fields,
					 areaField,queryParam.getRange(),queryParam.getRange2000(),
					 queryParam.getMj(),"", ref);
			 writeDebugLog("id:"+getId()+" 云查询项:"+
					 this.getAnaname()+"|"+this.getItemName()
					 +"完成查询");
			 
			 // A null result from the query leaves results null, and the returned result then
			 // carries no rows.
			 if(temp!=null) {
				 Map<String,LinkedHashMap<String,Object>> dicResult=new HashMap<String,LinkedHashMap<String,Object>>();
				 int id=0;
				 for(LinkedHashMap<String,String> map:temp) {
					 // Rows with a missing or blank area are skipped; a non-numeric area makes
					 // parseDouble throw, so the whole query fails through the catch block.
					 String area=map.containsKey(areaField)?map.get(areaField):"";
					  if(StringUtils.isNotBlank(area)) {//有面积
						  Double areaD=Double.parseDouble(area);
						  // Rows under 0.001 area units are dropped before grouping, which also
						  // removes zero and negative areas.
						  if(areaD<0.001) {//面积过小了的过滤
							  continue;
						  }
						  String code=map.containsKey(const_field_code)?map.get(const_field_code):"";
						  // Only non-blank codes are trimmed, so a code of spaces stays as it is
						  // and forms its own group.
						  if(StringUtils.isNotBlank(code)) {
							  code=code.trim();
						  }
						  String key=code;
						  // Rows sharing a code are merged by adding their areas: rows with code
						  // "010" and areas 0.2 and 0.3 give one record with mj 0.5. Ids count up
						  // in order of first appearance.
						  if(dicResult.containsKey(key)) {
							  LinkedHashMap<String,Object> record=dicResult.get(key);
							  record.put("mj", areaD+Double.parseDouble(record.get("mj").toString()));
						  }else {
							  id++;
							  LinkedHashMap<String,Object> record=new LinkedHashMap<String,Object>();
							  record.put("id",id);
							  record.put("date", time);
							  record.put("code", code);//类型代码
							  String type="未知";
							  if(mapCode.containsKey(code)) {
								  type=mapCode.get(code);
							  }
							  record.put("type", type);//类型名称
							  record.put("mj", areaD);
							  dicResult.put(key, record);
						  }
					  }
				 }
				 
				 if(dicResult.size()>0) {
					 results=new ArrayList<LinkedHashMap<String,Object>>();
					 // The list order follows HashMap iteration over the codes, not the assigned
					 // ids.
					 for(Entry<String,LinkedHashMap<String,Object>> kv:dicResult.entrySet()) {
						 LinkedHashMap<String,Object> map=kv.getValue();
						 Double area=Double.parseDouble(map.get("mj").toString());
						 //占比计算
						 Double percent=area/queryParam.getMj();
						 if(percent>1) {
							//如果大于100%，置为1
							 percent=1.0;
						 }
						  map.put("percent", percent);
						  results.add(map);
					 }
				 }
			 }
			 CloudQueryResult result=new CloudQueryResult();
			 result.setTable("Plan_Analyze");
			 result.setStatus(true);
			 result.setCloudQuery(this);
			 result.setResults(results);
			 result.setQueryitem(this.getAnaname());
			 writeDebugLog("id:"+getId()+" 云查询项:"+
					 this.getAnaname()+"|"+this.getItemName()
					 +"完成查询结果解析");
			 return result;
		} catch (Exception ex) {
			writeLog(ex.getMessage(),ex);
			writeLog("id:"+getId()+"云查询项["
					+this.getAnaname()+"|"+this.getItemName()
					+"]插件["+this.getName()+"]查询失败,"
					+ ex.getMessage());
			ref.setMsg(
					"id:"+getId()+"云查询项["
							+this.getAnaname()+"|"+this.getItemName()
							+"]插件["+this.getName()+"]查询失败,"
							+ ex.getMessage());
			return null;
		}
	}

	/**
	 * Checks only the query item, query parameters and plugin settings; the target table and data
	 * source are not needed to build images.
	 */
	@Override
	public CloudQueryResult clipImg(ObjectReference ref) {
		writeDebugLog("id:"+getId()+ this.getAnaname()+"进入截图插件");
		//如果未传递错误记录对象,则新建
		if(ref==null) {
			ref=new ObjectReference();
		}
		String errMsg="";
		try {
			QueryItem queryItem=this.getQueryItem();
			if(queryItem==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询项为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			CloudQueryParam queryParam=this.getQueryParam();
			if(queryParam==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,查询参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			ParamSimple param=(ParamSimple) this.getParam();
			if(param==null) {
				errMsg="id:"+getId()+"云查询项["
						+this.getAnaname()+"|"+this.getItemName()
						+"]插件["+this.getName()+"]查询失败,插件参数为空";
				ref.setMsg(errMsg);
				writeLog(errMsg);
				return null;
			}
			
			CloudQueryResult result=new CloudQueryResult();
			//实际截图
			if(param.needClipImg()) {
				ImageInfo info=clip(ref, true,mapServiceService);
				// When clip returns null the matching image fields stay unset, and the result is
				// still returned with status true.
				if(info!=null) {
					result.setClipImg(info.getBase64());
					result.setClipImgByte(info.getBytes());
					result.setClipImgWkt(info.getWkt());
				}
			}
			
			
			//示意图
			if(param.needTypeImg()) {
				ImageInfo info=clip(ref, false,mapServiceService);
				if(info!=null) {
					result.setTypeImg(info.getBase64());
					result.setTypeImgByte(info.getBytes());
					result.setTypeImgWkt(info.getWkt());
				}
			}
			
			// Uses its own table name so image results are kept apart from the "Plan_Analyze" rows
			// that query() returns.
			result.setTable("Plan_Analyze_Image");
			result.setStatus(true);
			result.setCloudQuery(this);
			result.setQueryitem(this.getAnaname());
			
			return result;
		}catch(Exception ex) {
			writeLog(ex.getMessage(),ex);
			writeLog("id:"+getId()+"云查询项["
					+this.getAnaname()+"|"+this.getItemName()
					+"]插件["+this.getName()+"]截图失败,"
					+ ex.getMessage());
			ref.setMsg(
					"id:"+getId()+"云查询项["
							+this.getAnaname()+"|"+this.getItemName()
							+"]插件["+this.getName()+"]截图失败,"
							+ ex.getMessage());
			return null;
		}
	}
}
