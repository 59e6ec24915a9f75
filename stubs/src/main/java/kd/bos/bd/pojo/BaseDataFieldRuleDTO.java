// Stand-in for the kd.bos platform: the field rules of a control strategy.
package kd.bos.bd.pojo;

import java.util.HashMap;
import java.util.Map;

public class BaseDataFieldRuleDTO {

    /** Field key -> whether the field may be updated. */
    private Map<String, Boolean> update = new HashMap<>();

    public Map<String, Boolean> getUpdate() {
        return update;
    }

    public void setUpdate(Map<String, Boolean> update) {
        this.update = update;
    }
}
