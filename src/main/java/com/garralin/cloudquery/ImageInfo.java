/*
 * Plain holder for one image as WKT, bytes and Base64.
 */
package com.garralin.cloudquery;

import lombok.Data;

@Data
public class ImageInfo {
    private String wkt;
    private String wktSource;
    private byte[] bytes;
    private String base64;
}
