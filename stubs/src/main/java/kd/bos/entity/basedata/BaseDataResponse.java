// Stand-in for the kd.bos platform: the outcome of a base data service call.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.Map;

public class BaseDataResponse {

    private boolean success;
    private String errorMsg;
    /** Data id -> (org id -> why it was refused). */
    private Map<Long, Map<Long, String>> result = new HashMap<>();

    public BaseDataResponse() {
    }

    public BaseDataResponse(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, Map<Long, String>> getResult() {
        return result;
    }

    public void setResult(Map<Long, Map<Long, String>> result) {
        this.result = result;
    }
}
