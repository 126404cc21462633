// Stand-in for the sibling tax module's service result.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {

    private boolean success;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    /** A successful result holding data. */
    public TaxResult(T data) {
        this(true, null, null, data);
    }

    public TaxResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
