/*
 * A uniform response envelope whose status holds OK or FAILURE, with either data or a message.
 */
package result;

import lombok.Data;

/**
 * 接口返回结果 {status, data, message}
 */
@Data
public class Result {
    public static final String OK = "OK";
    public static final String FAILURE = "FAILURE";

    private String status;
    private Object data;
    private String message;
}
