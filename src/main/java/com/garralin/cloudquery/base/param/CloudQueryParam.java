/*
 * Plain data holder for query request values; Lombok generates accessors, equals, hashCode,
 * toString, a builder, and both an empty and an all-field constructor.
 */
package com.garralin.cloudquery.base.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CloudQueryParam {
    private String id;
    private Double mj;
    private Integer height;
    private Integer width;
    private String analyzetype;
    private String range;
    private String range2000;
    private Integer options;
    private String dataid;
    private String unique;
}
