/*
 * Clips the image for one analyze item using that item's plugin. call passes the stored
 * constructor arguments to the first clipimg. That method checks the item, parses its plugin
 * parameter by its paramType, and obtains a CloudQueryBase, either the one supplied or a clone
 * from PluginManager. The second clipimg copies every input onto that object and calls its
 * clipImg. Messages travel in an ObjectReference, and call turns a null outcome into a failed
 * result.
 */
package com.garralin.cloudquery.excutor;

import com.alibaba.fastjson.JSONObject;
import com.garralin.biz.domain.QueryItem;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.base.param.ParamAnalyze;
import com.garralin.cloudquery.base.param.ParamCom;
import com.garralin.cloudquery.base.param.ParamInterface;
import com.garralin.cloudquery.base.param.ParamMulti;
import com.garralin.cloudquery.base.param.ParamSimple;
import com.garralin.cloudquery.excutor.plugin.PluginManager;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.screenshot.service.MainService;
import com.google.gson.Gson;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clips the image for one analyze item. call never throws; failures come back as a failed result.
 */
public class ClipCallable2 implements Callable
{
	private Logger logger=LoggerFactory.getLogger(getClass());
	private String id;
	private String ana;
	private String itemName;
	private CloudQueryParam param;
	private QueryItem queryItem;
	private String clipService;
	private Boolean base64;
	private Integer clipMode;
	private MainService mainService;
	private JSONObject txtMark;
	private Boolean compress;
	private Boolean quality;
	private CloudQueryBase queryBase;
	/**
	 * Each instance has its own Gson for parsing the plugin parameter.
	 */
	private Gson gson=new Gson();
	
	public ClipCallable2(CloudQueryBase queryBase,
			String id,
			String ana,
			CloudQueryParam param,
			QueryItem queryItem,
			String clipService,
			Integer clipMode,
			JSONObject txtMark,
			Boolean compress,
			Boolean quality,
			Boolean base64,
		    MainService mainService) {
		this.queryBase=queryBase;
		this.id=id;
		this.ana=ana;
		this.param=param;
		this.queryItem=queryItem;
		this.clipService=clipService;
		this.base64=base64;
		this.clipMode=clipMode;
		this.txtMark=txtMark;
		this.compress=compress;
		this.quality=quality;
		this.mainService=mainService;
		// itemName is the item name, plus "_" and the time when a time is set. For example, name
		// "roads" with time "t1" gives "roads_t1". A null item leaves it null; clipimg then reports
		// the item as unknown.
		if(queryItem!=null)
			itemName=queryItem.getName()
				+(StringUtils.isNotBlank(queryItem.getTime())?"_"+queryItem.getTime():"");
	}
	
	/**
	 * A null from clipimg becomes a failed result carrying the ref message. An exception is logged
	 * and comes back as a failed result carrying its message.
	 */
	public Object call() {		
		try {
			// A fresh ref per call means the message on a failed result comes only from this item.
			// Queryitem and option are set on each result except the exception path, which sets no
			// option.
			ObjectReference ref=new ObjectReference();
			CloudQueryResult result= clipimg(queryBase,this.id, this.param, this.queryItem, this.ana, 
					this.itemName,  this.clipService, this. clipMode, this.txtMark, 
					this.compress, this.quality, this.base64, this.mainService, ref);
			if(result==null) {
				result=new CloudQueryResult();
				result.setStatus(false);
				result.setMessage(ref.getMsg());
			}
			result.setQueryitem(ana);
			result.setOption(param.getOptions());
			return result;
		}
		catch(Exception ex) {
			CloudQueryResult result=new CloudQueryResult();
			result.setStatus(false);
			result.setQueryitem(ana);
			result.setMessage(ex.getMessage());
			logger.error("id:"+id+ " 云查询项:"+ana+"完成截图,"+ex.getMessage());
			return result;
		}
	}
	
	private CloudQueryResult clipimg(CloudQueryBase queryBase,
			String id,
			CloudQueryParam param,
			QueryItem queryItem,
			String ana,
			String itemName,
			String clipService,
			Integer clipMode,
			JSONObject txtMark,
			Boolean compress,
			Boolean quality,
			Boolean base64,
		    MainService mainService,
		    ObjectReference ref) {
		String errMsg="";
		// The item, its plugin and its parameter are checked in that order; the first missing one
		// gives the message.
		if(queryItem==null) {
			errMsg="id:"+id+"云查询项："+ana+"未知";
			ref.setMsg(errMsg);
			logger.error(errMsg);
			return null;
		}
		
		if(queryItem.getPlugin()==null) {
			errMsg="id:"+id+"云查询项："+ana+"插件为空";
			ref.setMsg(errMsg);
			logger.error(errMsg);
			return null;
		}
		
		if(queryItem.getParam()==null) {
			errMsg="id:"+id+"云查询项："+ana+"插件参数为空";
			ref.setMsg(errMsg);
			logger.error(errMsg);
			return null;
		}
		
		String pluginParam=queryItem.getParam();
		
		ParamAnalyze paramPlugin=null;			
		JSONObject json= JSONObject.parseObject(pluginParam);
		// paramType picks the concrete class. For example, {"paramType":"ParamCom",...} is read as
		// ParamCom.
		String paramType=json.getString("paramType");
		if(StringUtils.isBlank(paramType)) {
			errMsg="id:"+id+"云查询项："+ana+"插件参数类型为空";
			ref.setMsg(errMsg);
			logger.error(errMsg);
			return null;	
		}
		// A paramType matching none of the four cases leaves paramPlugin null and ends in the
		// parse-failed message below.
		switch(paramType)
		{
		case  "ParamSimple":
			paramPlugin= gson.fromJson(pluginParam, ParamSimple.class);  
			break;	  
		case  "ParamCom":        	
			paramPlugin= gson.fromJson(pluginParam, ParamCom.class);  
			break;
		case "ParamMulti":
			paramPlugin= gson.fromJson(pluginParam, ParamMulti.class); 
			break;
		case  "ParamInterface":
			paramPlugin= gson.fromJson(pluginParam, ParamInterface.class);   
			break;		 
		} 
		
		if(paramPlugin==null) {
			errMsg="id:"+id+"云查询项："+ana+"插件参数解析失败";
			ref.setMsg(errMsg);
			logger.error(errMsg);
			return null;	
		}
		
		// Boolean.valueOf is true only for "true" in any letter case, so a value such as "false"
		// or "yes" skips clipping. ref is not set on this path, so the failed result carries no
		// message from this step.
		if(paramPlugin.getNeedImage()!=null&&!Boolean.valueOf(paramPlugin.getNeedImage().getValue())) {
			errMsg="id:"+id+"云查询项："+ana+"不支持截图";
			logger.warn(errMsg);
			return null;				
		}
		
		
		if(queryBase==null) {
			// The shared instance from PluginManager is cloned so the setters below change a copy
			// rather than that instance.
			CloudQueryBase cloudQueryBase= PluginManager.getInstance(queryItem.getPlugin());
			 try {
				 queryBase=(CloudQueryBase)cloudQueryBase.clone();
			 }
			 catch(Exception ex) {
				 errMsg="id:"+id+"云查询项:"+ana+"插件clone失败,"+ex.getMessage();
					ref.setMsg(errMsg);
					logger.error(errMsg,ex);
				return null;
			 }
			
			 // A clone that returns null is reported apart from one that throws.
			 if(queryBase==null) {
				 errMsg="id:"+id+"云查询项:"+ana+"插件clone失败";
					ref.setMsg(errMsg);
					logger.error(errMsg);
					return null;
			}
		}
		
		queryBase.setAnaname(ana);
		queryBase.setBase64(base64);
		
		CloudQueryResult result=clipimg(id,queryBase,param,
				paramPlugin,queryItem,ana,itemName,
				clipService,clipMode,txtMark,compress,quality,mainService,
				ref);
		
		// A null from clipImg becomes a failed result with ref's message. Option is set on both
		// paths.
		if(result==null) {
			result=new CloudQueryResult();
			result.setStatus(false);
			result.setMessage(ref.getMsg());
			result.setQueryitem(ana);
		}
		result.setOption(param.getOptions());
		return result;
	}
	
	private CloudQueryResult clipimg(String id,
			CloudQueryBase item,
			CloudQueryParam param,
			ParamAnalyze pluginParam,
			QueryItem queryItem,
			String ana,
			String itemName,
			String clipService,
			Integer clipMode,
			JSONObject txtMark,
			Boolean compress,
			Boolean quality,
		    MainService mainService,
		    ObjectReference ref) {
		// Copies the inputs onto item before clipImg runs, and returns clipImg's result unchanged,
		// including null.
		item.setId(id);
		item.setQueryItem(queryItem);
		item.setAnaname(ana);
		item.setItemName(itemName);
		item.setQueryParam(param);
		item.setParam(pluginParam);
		item.setClipService(clipService);
		item.setClipMode(clipMode);
		item.setTxtMarkPos(txtMark);
		item.setMainService(mainService);
		item.setCompressPng(compress);
		item.setQuality(quality);
		return item.clipImg(ref);
	}
}
