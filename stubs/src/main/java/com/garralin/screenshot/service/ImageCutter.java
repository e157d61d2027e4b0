package com.garralin.screenshot.service;

/* TEMPORARY skeleton, replaced by the renderer stand-in */
public class ImageCutter {
    public double lengthX;
    public double lengthY;
    public int level;
}
