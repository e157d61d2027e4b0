/*
 * Parses a JSON request into a CloudQueryParam, checks it, and runs one task per analyze item,
 * either in the caller's thread or on one of two static fixed thread pools. query runs
 * QueryCallable2 tasks on threadPoolQuery, and clipimg runs ClipCallable2 tasks on threadPoolClip.
 * init must run before any call with singelThread false, since the pools stay null until then.
 * Errors come back as a null return with the message placed in ref. query puts its checked and
 * normalised param into refQueryParam, and clipimg accepts that object as queryParam to skip
 * parsing.
 */
package com.garralin.cloudquery.excutor;

import cn.hutool.core.lang.Tuple;

import com.alibaba.fastjson.JSONObject;
import com.garralin.biz.domain.QueryItem;
import com.garralin.biz.service.QueryItemService;
import com.garralin.cloudquery.CloudQueryResult;
import com.garralin.cloudquery.base.CloudQueryBase;
import com.garralin.cloudquery.base.param.CloudQueryParam;
import com.garralin.cloudquery.util.ObjectReference;
import com.garralin.screenshot.service.MainService;
import com.google.gson.Gson;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnalyzeHelper
{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());	
	@Autowired
    DataObjectHelper dataObjectHelper;
	private static Gson gson=new Gson();
	/**
	 * Static, so every instance shares both pools; they stay null until init runs.
	 */
	private static ExecutorService threadPoolQuery=null;
	private static ExecutorService threadPoolClip = null;
	
	@Autowired
	QueryItemService queryItemService;
	@Autowired
	MainService mainService;
	
	/**
	 * A null count defaults to 1000 threads for that pool.
	 */
	public void init(Integer threadCountQuery,Integer threadCountClip) {
		if(threadCountQuery==null)
			threadCountQuery=1000;
		if(threadCountClip==null)
			threadCountClip=1000;
		threadPoolQuery= Executors.newFixedThreadPool(threadCountQuery);
		threadPoolClip=Executors.newFixedThreadPool(threadCountClip);
	}
	
	public List<CloudQueryResult> query(String id,String param,
			Boolean singelThread,ObjectReference ref,ObjectReference refQueryParam){		
		// A null ref or refQueryParam is replaced by a local object, so the steps below can set
		// messages; the caller then cannot read them.
		if(ref==null)
			ref=new ObjectReference();
		if(refQueryParam==null) {
			refQueryParam=new ObjectReference();
		}
		CloudQueryParam  queryParam=null;
		try {
			queryParam=gson.fromJson(param, CloudQueryParam.class);
		}
		catch(Exception ex) {
			logger.error("param参数无效:"+param,ex);
			ref.setMsg("param参数无效:"+param);
			return null;
		}
		
		// options is a bit set: bit 1 asks for querying and bit 2 for clipping. For example,
		// options 2 gives 2&1=0 and is rejected here, while 3 passes.
		Integer options=queryParam.getOptions();
		if(options==null)
			options=3;
		//查询项参数过滤  默认参数为3  则表示需要进行查询和并需要完成结果剪切
		if((options&1)!=1) {
			logger.error("id:"+id+" ,当前云查询请求不需要进行查询");
			ref.setMsg("id:"+id+" ,当前云查询请求不需要进行查询");
			return null;
		}
		
		String analyzetype=queryParam.getAnalyzetype();
		// The id falls back to the param's id, but only after the options check, so that earlier
		// message can still show a blank id.
		if(StringUtils.isBlank(id)) {
			id=queryParam.getId();
		}
		if(StringUtils.isBlank(analyzetype)) {
			logger.error("id:"+id+" ,param参数无效,分析项为空:"+param);
			ref.setMsg("id:"+id+" ,param参数无效,分析项为空:"+param);
			return null;
		}
		
		// When both unique and dataid are set, the tuple's entries 0, 1 and 2 overwrite range2000,
		// range and mj, and the blank checks below then apply to those values.
		if(StringUtils.isNotBlank(queryParam.getUnique()) &&
				StringUtils.isNotBlank(queryParam.getDataid())) {
			//通过数据对象的唯一标识读取范围和面积
		   Tuple tuple=dataObjectHelper.getByUnique(
				   queryParam.getDataid(), queryParam.getUnique(), ref);
		   // A null tuple means the lookup failed; getByUnique has already put the reason in ref,
		   // which is only logged here.
		   if(tuple==null) {
			   logger.error(ref.getMsg());
			   return null;
		   }
		   queryParam.setRange2000(tuple.get(0));
		   queryParam.setRange(tuple.get(1));
		   queryParam.setMj(tuple.get(2));
		}
		
		if(StringUtils.isBlank(queryParam.getRange())) {
			logger.error("id:"+id+" ,param参数无效,range为空:"+param);
			ref.setMsg("id:"+id+" ,param参数无效,range为空:"+param);
			return null;
		}
		if(StringUtils.isBlank(queryParam.getRange2000())) {
			logger.error("id:"+id+" ,param参数无效,range2000为空:"+param);
			ref.setMsg("id:"+id+" ,param参数无效,range2000为空:"+param);
			return null;
		}
		WKTReader wktReader=new WKTReader();
		boolean isPoint=false;
		// Whether the request is a point is decided from range alone, but the result also governs
		// range2000 and the mj check.
		if(queryParam.getRange().toLowerCase().trim().startsWith("point")) {
			isPoint=true;
		}
		Geometry rangeGeo=null;
		try {		
			rangeGeo=wktReader.read(queryParam.getRange());
			if(!isPoint) {
				// buffer(0) rebuilds a polygon as valid geometry, and its WKT replaces the input.
				// If parsing or buffering fails, only a warning is logged and the original string
				// stays.
				rangeGeo = rangeGeo.buffer(0);
				queryParam.setRange( rangeGeo.toText());
			}
		}
		catch(Exception ex) {
			logger.warn("id:"+id+"range buffer失败 ",ex);
		}
		try {		
			rangeGeo=wktReader.read(queryParam.getRange2000());
			if(!isPoint) {
				rangeGeo = rangeGeo.buffer(0);
				queryParam.setRange2000( rangeGeo.toText());
			}
		}
		catch(Exception ex) {
			logger.warn("id:"+id+"range2000 buffer失败 ",ex);
		}
		// A point may have no area, but any other shape needs mj above zero.
		if(!isPoint&&( queryParam.getMj()==null|| queryParam.getMj()<=0)) {
			logger.error("id:"+id+" ,param参数无效,mj错误:"+param);
			ref.setMsg("id:"+id+" ,param参数无效,mj错误:"+param);
			return null;		
		}		
		// A null or zero size falls back to 426 high by 530 wide.
		if( queryParam.getHeight()==null|| queryParam.getHeight()==0) {
			queryParam.setHeight(426);			
		}

		if(queryParam.getWidth()==null|| queryParam.getWidth()==0) {
			queryParam.setWidth(530);			
		}
		// refQueryParam is set only after every check has passed, so it holds the normalised
		// ranges and default sizes.
		refQueryParam.setObj(queryParam);
		
		List<CloudQueryResult> results=new ArrayList<CloudQueryResult>();
		// Items are separated by "、". StringUtils.split drops empty tokens, so "a、、b" gives [a,
		// b].
		String[] analyzes=StringUtils.split(analyzetype, "、");	
		
		List<CompletableFuture<Object>> futures=null;
		if(!singelThread) {
			futures=new ArrayList<CompletableFuture<Object>>();
		}
		int count=0;
		for(String ana:analyzes) {
			// An unknown item is skipped with a warning and gets no entry in results.
			QueryItem item= queryItemService.selectByAnalyze(ana);
			if(item==null) {
				logger.warn("id:"+id+",云查询项:"+ana+"未知，跳过处理");
				continue;
			}
			if(singelThread) {
				// In single-thread mode each item runs in the caller's thread, and a null result
				// is dropped.
				QueryCallable2 query=new QueryCallable2(id,ana, queryParam,item);
				CloudQueryResult result=(CloudQueryResult)query.call();
				if(result!=null)
					results.add(result);
			}
			else {
				// count tracks futures.size(); every task shares the same queryParam object.
				count++;
				
				QueryCallable2 query=new QueryCallable2(id,ana, queryParam,item);
				CompletableFuture<Object> future=CompletableFuture.supplyAsync(()->query.call(),threadPoolQuery);
				futures.add(future);
			}						
		}
		
		if(!singelThread) {
			// Waits for all tasks before reading them; a failed task is handled below on its own.
			// Results keep the order of the analyze items, not the order of completion.
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).exceptionally(ex->null).join();	
			// A task that threw is logged and left out, so results can hold fewer entries than
			// count.
			for(int i=0,n=count;i<n;i++) {
				try {					
					CloudQueryResult result=(CloudQueryResult)futures.get(i).get();
					if(result!=null)
						results.add(result);
				}
				catch(Exception ex) {
					logger.error("",ex);
				}
			}
			futures.clear();
		}
		
	
		return results;
	}

	/**
	 * When queryParam is given, as from query's refQueryParam, only options bit 2 is checked.
	 * Otherwise param is parsed and checked here. Unlike query, that check also requires a
	 * positive mj for points.
	 */
	public List<CloudQueryResult> clipimg(String id,
			CloudQueryParam queryParam,
			String param,
			String clipService,
			Integer clipMode,
			JSONObject txtMark,
			Boolean compress,
			Boolean quality,
			Boolean singelThread,
			Map<String,Boolean> mapHasQueryResult,
			Map<String,CloudQueryBase> mapQueryBase,
	        Boolean base64,
			ObjectReference ref){
		if(ref==null)
			ref=new ObjectReference();
			
		if(queryParam==null) {		
			try {
				queryParam=gson.fromJson(param, CloudQueryParam.class);
			}
			catch(Exception ex) {
				logger.error("param参数无效:"+param,ex);
				ref.setMsg("param参数无效:"+param);
				return null;
			}
			
			if(StringUtils.isBlank(id)) {
				id=queryParam.getId();
			}
			
			
			Integer options=queryParam.getOptions();
			if(options==null)
				options=3;
			//查询项参数过滤  默认参数为3  则表示需要进行查询和并需要完成结果剪切
			if((options&2)!=2) {
				logger.error("id:"+id+" ,当前云查询请求不需要进行截图");
				ref.setMsg("id:"+id+" ,当前云查询请求不需要进行截图");
				return null;
			}
			if(StringUtils.isBlank(queryParam.getRange())) {
				logger.error("id:"+id+" ,param参数无效,range为空:"+param);
				ref.setMsg("id:"+id+" ,param参数无效,range为空:"+param);
				return null;
			}
			if(StringUtils.isBlank( queryParam.getRange2000())) {
				logger.error("id:"+id+" ,param参数无效,range2000为空:"+param);
				ref.setMsg("id:"+id+" ,param参数无效,range2000为空:"+param);
				return null;
			}
			if( queryParam.getMj()==null|| queryParam.getMj()<=0) {
				logger.error("id:"+id+" ,param参数无效,mj错误:"+param);
				ref.setMsg("id:"+id+" ,param参数无效,mj错误:"+param);
				return null;		
			}
			if( queryParam.getHeight()==null|| queryParam.getHeight()==0) {
				queryParam.setHeight(426);			
			}
	
			if(queryParam.getWidth()==null|| queryParam.getWidth()==0) {
				queryParam.setWidth(530);			
			}
		}
		else {
			if(StringUtils.isBlank(id)) {
				id=queryParam.getId();
			}
			Integer options=queryParam.getOptions();
			if(options==null)
				options=3;
			if((options&2)!=2) {
				logger.error("id:"+id+" ,当前云查询请求不需要进行截图");
				ref.setMsg("id:"+id+" ,当前云查询请求不需要进行截图");
				return null;
			}
		}

		// Both branches need analyzetype, whichever way queryParam was obtained.
		String analyzetype=queryParam.getAnalyzetype();
		if(StringUtils.isBlank(analyzetype)) {
			logger.error("id:"+id+" ,param参数无效,分析项为空:"+param);
			ref.setMsg("id:"+id+" ,param参数无效，分析项为空:"+param);
			return null;
		}
		
		
		List<CloudQueryResult> results=new ArrayList<CloudQueryResult>();
		String[] analyzes=StringUtils.split(analyzetype, "、");
		
		List<CompletableFuture<Object>> futures=null;
		if(!singelThread) {
			futures=new ArrayList<CompletableFuture<Object>>();
		}
		int count=0;
		for(String ana:analyzes) {
			// An item mapped to false had no query data and is skipped. An item missing from the
			// map, or mapped to true, is clipped.
			if(mapHasQueryResult!=null&&
					mapHasQueryResult.containsKey(ana)) {
				if(!mapHasQueryResult.get(ana)) {
					logger.debug("id:"+id+" 云查询项:"+ana+"查询无数据，跳过截图");
					continue;
				}
			}
			CloudQueryBase cloudQueryBase=null;
			// A CloudQueryBase kept from the query step is reused for its item. Without one,
			// ClipCallable2 clones the plugin instance itself.
			if(mapQueryBase!=null&&mapQueryBase.containsKey(ana)) {
				cloudQueryBase=mapQueryBase.get(ana);
			}
			
			QueryItem item= queryItemService.selectByAnalyze(ana);
			if(item==null) {
				logger.warn("id:"+id+",云查询项:"+ana+"未知，跳过处理");
				continue;
			}
			
			if(singelThread) {
				ClipCallable2 clip=new ClipCallable2(cloudQueryBase, id, ana, queryParam, 
						item, clipService, clipMode, txtMark,
						compress,quality,base64,mainService);
				CloudQueryResult result=(CloudQueryResult)clip.call();
				if(result!=null)
					results.add(result);
			}
			else {
				count++;
				
				ClipCallable2 clip=new ClipCallable2(cloudQueryBase, id, ana, queryParam, 
						item, clipService, clipMode, txtMark,
						compress,quality,base64,
						mainService);
				CompletableFuture<Object> future=CompletableFuture.supplyAsync(()->clip.call(),threadPoolClip);
				futures.add(future);
			}				
		}
		
		if(!singelThread) {
			CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).exceptionally(ex->null).join();	
			// Unlike query, a task that threw still adds a failed result carrying its message, so
			// each counted item gets one entry, in item order.
			for(int i=0,n=count;i<n;i++) {
				try {					
					CloudQueryResult result=(CloudQueryResult)futures.get(i).get();
					results.add(result);
				}
				catch(Exception ex) {
					CloudQueryResult err=new CloudQueryResult();
					err.setStatus(false);
					err.setMessage(ex.getMessage());
					results.add(err);
					logger.error("",ex);
				}
			}
			futures.clear();
		}
		
		return results;
	}
}
