/*
 * Runs one cloud-query item as an executor task and returns a failed CloudQueryResult instead of
 * throwing an exception. call() hands off to the first query overload, which checks the item, its
 * plugin name and its plugin parameter JSON. That overload picks the parameter class from the
 * JSON's paramType and stops early when needQuery is false. It then clones the instance
 * PluginManager returns for the plugin name, loads the clone through the second overload and runs
 * it. Error text travels back through an ObjectReference, and any null result becomes a failed
 * result that carries that text along with the query item name and options.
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
import com.google.gson.Gson;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryCallable2 implements Callable {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * id identifies the query run in logs and is given to the plugin; ana is the query item key
     * reported back as queryitem.
     */
    private String id;
    private String ana;
    private String itemName;
    private CloudQueryParam param;
    private QueryItem queryItem;
    private Gson gson = new Gson();

    public QueryCallable2(String id, String ana, CloudQueryParam param, QueryItem queryItem) {
        this.id = id;
        this.ana = ana;
        this.param = param;
        this.queryItem = queryItem;
        // The time is appended only when it is not blank. For example, name "A" and time "t1" give
        // "A_t1". A null item leaves it null; query() then reports the item as unknown.
        if (queryItem != null)
            itemName = queryItem.getName() + (StringUtils.isNotBlank(queryItem.getTime()) ? ("_" + queryItem.getTime()) : "");
    }

    @Override
    public Object call() {
        logger.debug("id:" + id + " 云查询项:" + ana + "开始查询");
        try {
            ObjectReference ref = new ObjectReference();
            CloudQueryResult result = query(id, param, ana, itemName, queryItem, ref);
            // A null result means query() stopped before any result existed, and ref already holds
            // the reason.
            if (result == null) {
                result = new CloudQueryResult();
                result.setStatus(false);
                result.setMessage(ref.getMsg());
            }
            result.setQueryitem(ana);
            result.setOption(param.getOptions());
            logger.debug("id:" + id + " 云查询项:" + ana + "完成查询");
            return result;
        } catch (Exception ex) {
            CloudQueryResult result = new CloudQueryResult();
            result.setStatus(false);
            result.setQueryitem(ana);
            result.setMessage(ex.getMessage());
            logger.error("id:" + id + " 云查询项:" + ana + "完成查询," + ex.getMessage());
            return result;
        }
    }

    /**
     * Returns null with ref set on any validation failure. It returns a non-null failed result
     * with needQuery false when the item is marked as not queryable.
     */
    private CloudQueryResult query(String id, CloudQueryParam queryParam, String ana, String itemName, QueryItem item, ObjectReference ref) {
        String errMsg = "";
        if (item == null) {
            errMsg = "id:" + id + "云查询项：" + ana + "未知";
            ref.setMsg(errMsg);
            logger.error(errMsg);
            return null;
        }
        if (item.getPlugin() == null) {
            errMsg = "id:" + id + "云查询项：" + ana + "插件为空";
            ref.setMsg(errMsg);
            logger.error(errMsg);
            return null;
        }
        if (item.getParam() == null) {
            errMsg = "id:" + id + "云查询项：" + ana + "插件参数为空";
            ref.setMsg(errMsg);
            logger.error(errMsg);
            return null;
        }

        //进行参数转换
        String pluginParam = item.getParam();
        ParamAnalyze paramPlugin = null;
        // The parameter string must be a JSON object; malformed text throws here and is reported
        // by call() with the exception message.
        JSONObject json = JSONObject.parseObject(pluginParam);
        String paramType = json.getString("paramType");
        if (StringUtils.isBlank(paramType)) {
            errMsg = "id:" + id + "云查询项：" + ana + "插件参数类型为空";
            ref.setMsg(errMsg);
            logger.error(errMsg);
            return null;
        } else {
            // paramType only selects the concrete ParamAnalyze class, and Gson then parses the
            // whole string into it. An unknown type leaves paramPlugin null, which is reported
            // below as a parse failure.
            switch (paramType) {
                case "ParamSimple":
                    paramPlugin = gson.fromJson(pluginParam, ParamSimple.class);
                    break;
                case "ParamCom":
                    paramPlugin = gson.fromJson(pluginParam, ParamCom.class);
                    break;
                case "ParamMulti":
                    paramPlugin = gson.fromJson(pluginParam, ParamMulti.class);
                    break;
                case "ParamInterface":
                    paramPlugin = gson.fromJson(pluginParam, ParamInterface.class);
                    break;
                default:
                    break;
            }
        }
        if (paramPlugin == null) {
            errMsg = "id:" + id + "云查询项：" + ana + "插件参数解析失败";
            ref.setMsg(errMsg);
            logger.error(errMsg);
            return null;
        } else {
            if (paramPlugin.getNeedQuery() != null) {
                // Boolean.valueOf gives true only for "true", ignoring case; "yes", "1" or a null
                // value count as false and stop the query. A missing needQuery entry lets the
                // query go ahead.
                boolean needquery = Boolean.valueOf(paramPlugin.getNeedQuery().getValue());
                if (!needquery) {
                    errMsg = "id:" + id + "云查询项:" + ana + "不支持查询";
                    ref.setMsg(errMsg);
                    logger.warn(errMsg);
                    CloudQueryResult result = new CloudQueryResult();
                    result.setStatus(false);
                    result.setMessage(ref.getMsg());
                    result.setQueryitem(ana);
                    result.setNeedQuery(false);
                    return result;
                }
            }
        }

        // If no plugin is registered under this name, the clone call below throws a
        // NullPointerException and that catch reports a clone failure.
        CloudQueryBase cloudQueryBase = PluginManager.getInstance(item.getPlugin());
        CloudQueryBase queryBase = null;
        try {
            queryBase = (CloudQueryBase) cloudQueryBase.clone();
        } catch (Exception ex) {
            errMsg = "id:" + id + "云查询项:" + ana + "插件clone失败," + ex.getMessage();
            ref.setMsg(errMsg);
            logger.error(errMsg, ex);
            return null;
        }
        if (queryBase == null) {
            errMsg = "id:" + id + "云查询项:" + ana + "插件clone失败";
            ref.setMsg(errMsg);
            logger.error(errMsg);
            return null;
        } else {
            queryBase.setAnaname(ana);
            CloudQueryResult result = query(id, queryBase, queryParam, paramPlugin, item, ana, itemName, ref);

            if (result == null) {
                result = new CloudQueryResult();
                result.setStatus(false);
                result.setMessage(ref.getMsg());
                result.setQueryitem(ana);
            }
            // Options are set here on both success and failure; call() sets them again.
            result.setOption(queryParam.getOptions());
            return result;
        }
    }

    /**
     * Loads every input onto the cloned plugin before query(ref) runs it, then stores the result,
     * even a null one, back on the plugin.
     */
    private CloudQueryResult query(String id, CloudQueryBase item, CloudQueryParam param, ParamAnalyze pluginParam, QueryItem queryItem, String ana, String itemName, ObjectReference ref) {
        item.setId(id);
        item.setQueryItem(queryItem);
        item.setQueryParam(param);
        item.setParam(pluginParam);
        item.setAnaname(ana);
        item.setItemName(itemName);
        CloudQueryResult result = item.query(ref);
        item.setQueryResult(result);
        return result;
    }
}
