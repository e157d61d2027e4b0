/*
 * Builds Result envelopes: a success carries data with a null message, and a failure carries a
 * message with null data.
 */
package result;

public class ResultGenerator {

    public static Result genSuccessResult(Object data) {
        Result result = new Result();
        result.setStatus(Result.OK);
        result.setData(data);
        return result;
    }

    public static Result genFailResult(String message) {
        Result result = new Result();
        result.setStatus(Result.FAILURE);
        result.setMessage(message);
        return result;
    }
}
