/*
 * Carries the parameters of an Esri map-service query and renders them either as one query string
 * or as a name-to-value map. Fields start empty or at their defaults, and callers overwrite only
 * the ones they need. Both renderers emit every parameter, including empty ones, and Boolean
 * fields are sent as the text true or false.
 */
package com.garralin.cloudquery.wms;

import java.util.HashMap;
import java.util.Map;

/// <summary>
/// 查询请求参数
/// </summary>
public class EsriWmsQueryRequestInfo
{
    /**
     * The query builders in EsriWmsQueryUtil overwrite this with the caller's where clause.
     */
    public String where = "";//查询表达式
    public String text = "";
    public String objectids = "";//objectids使用逗号分隔。
    public String time = "";//时间
    public String geometry = "";//扩展方法需要输入Json。返回与几何相交的要素。
    public String geometryType = "";//当geometry为Json参数时，该参数必传
    public String inSR = "";//输入Json参数的空间参考
    public String spatialRel = "";//空间查询方法
    public String relationParam = "";
    public String outFields = "";//返回要素属性表字段，使用逗号分隔。
    /**
     * getParam calls toString on this field and on the other Boolean fields, so none of them may
     * be null when the map is built.
     */
    public Boolean returnGeometry = true;//布尔型，返回Geometry，默认为true
    public String maxAllowableOffset = "";//指定输出几何图形的网格单位单位（以地图单位表示）。 
    public String geometryPrecision = "";//输出几何要素的小数精度，返回要素小数点后数字位数。
    public String outSR = "";//返回要素的空间参考
    public Boolean returnIdsOnly = false;//布尔型，为true仅返回ObjectId，默认为false
    public Boolean returnCountOnly = false;//布尔型，为true，仅查询匹配要素数量，不返回要素。
    public String orderByFields = "";//排序

    public String groupByFieldsForStatistics = "";//按照字段分组统计
    public String outStatistics = "";//统计结果输出设置
    public Boolean returnZ = false;//布尔型，如果为true，则返回具有Z值的几何，如果为false则忽略，默认为false
    public Boolean returnM = false;//布尔型，如果为true，则返回具有M值的几何，如果为false则忽略，默认为false
    public String gdbVersion = "";//GDB版本
    /**
     * Sent under the parameter name f.
     */
    public String format = EnumReturnFormat.pjson;//返回数据格式

    /**
     * Values are placed into the template as they stand, without encoding. An empty field gives an
     * empty pair such as text=&, and with the defaults the string ends in f=pjson.
     */
    public String buildQueryString()
    {
        return String.format
                ("where=%s&text=%s&objectIds=%s&time=%s&geometry=%s&" +
                                "geometryType=%s&inSR=%s&spatialRel=%s&relationParam=%s&" +
                                "outFields=%s&returnGeometry=%s&maxAllowableOffset=%s&" +
                                "geometryPrecision=%s&outSR=%s&returnIdsOnly=%s&returnCountOnly=%s&" +
                                "orderByFields=%s&groupByFieldsForStatistics=%s&outStatistics=%s&" +
                                "returnZ=%s&returnM=%s&gdbVersion=%s&f=%s",
                        this.where, this.text, this.objectids, this.time, this.geometry,
                        this.geometryType, this.inSR, this.spatialRel, this.relationParam,
                        this.outFields, this.returnGeometry, this.maxAllowableOffset,
                        this.geometryPrecision, this.outSR, this.returnIdsOnly, this.returnCountOnly,
                        this.orderByFields, this.groupByFieldsForStatistics, this.outStatistics,
                        this.returnZ, this.returnM, this.gdbVersion, this.format);
    }

    /**
     * Builds a new HashMap on each call with one entry per field, so edits to the returned map do
     * not reach this object, and the map's iteration order is not the insertion order.
     */
    public Map<String, String> getParam() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("where", where);
        param.put("text", text);
        param.put("objectids", objectids);
        param.put("time", time);
        param.put("geometry", geometry);
        param.put("geometryType", geometryType);
        param.put("inSR", inSR);
        param.put("spatialRel", spatialRel);
        param.put("relationParam", relationParam);
        param.put("outFields", outFields);
        param.put("returnGeometry", returnGeometry.toString());
        param.put("maxAllowableOffset", maxAllowableOffset);
        param.put("geometryPrecision", geometryPrecision);
        param.put("outSR", outSR);
        param.put("returnIdsOnly", returnIdsOnly.toString());
        param.put("returnCountOnly", returnCountOnly.toString());
        param.put("orderByFields", orderByFields);
        param.put("groupByFieldsForStatistics", groupByFieldsForStatistics);
        param.put("outStatistics", outStatistics);
        param.put("returnZ", returnZ.toString());
        param.put("returnM", returnM.toString());
        param.put("gdbVersion", gdbVersion);
        param.put("f", format);
        return param;
    }
}
