/*
 * Names the response formats sent as the f parameter; requests default to pjson.
 */
package com.garralin.cloudquery.wms;

/// <summary>
/// 返回数据格式
/// </summary>
public class EnumReturnFormat
{
    public static String html = "html";
    public static String pjson = "pjson";
    public static String amf = "amf";
    public static String kmz = "kmz";
}
