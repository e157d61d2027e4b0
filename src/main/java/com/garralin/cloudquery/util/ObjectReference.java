/*
 * Callers create an empty instance, pass it in, and read it after the call returns, as runTask
 * does.
 */
package com.garralin.cloudquery.util;

import lombok.Data;

/**
 * 输出参数:调用方通过msg取回错误信息,通过obj取回附加结果
 */
@Data
public class ObjectReference {
    private String msg;
    private Object obj;
}
