/*
 * Stand-in for the map screenshot renderer's ImageCutter (the renderer is not rebuilt here): only
 * the fields this project reads. MainService.getImageCutter fills it.
 */
package com.garralin.screenshot.service;

/**
 * 切图信息:level为切图级别;lengthX、lengthY为裁剪范围在该级别下的像素宽高,
 * 调用方以 范围宽/lengthX*图片宽 得到该级别下图片所覆盖的地面范围
 */
public class ImageCutter {
    public int level;
    public double lengthX;
    public double lengthY;
}
