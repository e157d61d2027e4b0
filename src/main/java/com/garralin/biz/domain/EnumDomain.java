/*
 * One dictionary entry: the dictionary id, plus the entry's code and its display name.
 */
package com.garralin.biz.domain;

import lombok.Data;

/**
 * 字典项
 */
@Data
public class EnumDomain {
    private String dicId;
    private String code;
    private String name;
}
