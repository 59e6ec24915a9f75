// Stand-in for the kd.bos platform: runs save, submit, audit, unaudit, delete, enable and disable on data objects.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/**
 * save keeps status (A when empty), submit sets B, audit C, unaudit A, when the entity has a "status" field; enable
 * and disable set "enable". Before writing, each field list of the metadata's "unique" must not repeat the values
 * of another object; an object that does gets an error. As in a SQL unique key, a list with an empty text value is
 * not checked. Unless the option isStrict is "false", one error stops
 * every object. The server plug-ins that the entity's file registers on the operation ("opplugins": key -> class
 * names) run on the valid objects first; an operation of no other type ends with them.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
            OperateOption option) {
        MainEntityType type = Store.typeOf(entityName);
        OperationResult result = new OperationResult();
        List<DynamicObject> valid = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject object : objects) {
            String error = "delete".equals(operationKey) ? null : checkUnique(entityName, object, seen);
            if (error == null) {
                valid.add(object);
            } else {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(object.getPkValue(), error));
            }
        }
        boolean strict = option == null || !"false".equals(option.getVariableValue("isStrict"));
        if (strict && !result.getAllErrorOrValidateInfo().isEmpty()) {
            valid.clear();
        }
        boolean plugIns = runPlugIns(operationKey, entityName, valid.toArray(new DynamicObject[0]), option);
        String status = null;
        switch (operationKey) {
            case "save":
                status = "";
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
                status = "A";
                break;
            case "enable":
            case "disable":
                for (DynamicObject object : valid) {
                    object.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                valid.forEach(o -> ids.add(o.getPkValue()));
                Store.delete(entityName, ids);
                result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
                return result;
            default:
                if (!plugIns) {
                    throw new KDBizException("operation " + operationKey + " is not known to " + entityName);
                }
                result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
                return result;
        }
        if (status != null && type.getProperty("status") != null) {
            for (DynamicObject object : valid) {
                String old = object.getString("status");
                object.set("status", status.isEmpty() ? old == null || old.isBlank() ? "A" : old : status);
            }
        }
        Store.save(valid.toArray(new DynamicObject[0]));
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    /** The class names of the server plug-ins the entity's file registers on the operation. */
    public static List<String> plugIns(String operationKey, String entityName) {
        JSONObject registered = Meta.def(entityName).raw.getJSONObject("opplugins");
        JSONArray names = registered == null ? null : registered.getJSONArray(operationKey);
        return names == null ? List.of() : names.toJavaList(String.class);
    }

    private static boolean runPlugIns(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        List<String> names = plugIns(operationKey, entityName);
        for (String name : names) {
            try {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(name)
                        .getDeclaredConstructor().newInstance();
                plugIn.setOption(option == null ? OperateOption.create() : option);
                // Only beginOperationTransaction is called on each plug-in; the platform's other
                // plug-in events, such as onAddValidators or afterExecuteOperationTransaction,
                // never fire here.
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objects));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + name + " cannot be created", e);
            }
        }
        return !names.isEmpty();
    }

    /** The message when the object repeats the values of a "unique" field list, else null. */
    private static String checkUnique(String entityName, DynamicObject object, Set<String> seen) {
        JSONArray unique = Meta.def(entityName).raw.getJSONArray("unique");
        for (int i = 0; unique != null && i < unique.size(); i++) {
            List<String> fields = unique.getJSONArray(i).toJavaList(String.class);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "<>", object.getPkValue()));
            StringBuilder key = new StringBuilder().append(i);
            boolean blank = false;
            for (String field : fields) {
                Object value = object.get(field);
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value == null && object.getDataEntityType().getProperty(field).isRef() ? 0L : value;
                blank |= value == null || "".equals(value);
                filters.add(new QFilter(field, "=", value));
                key.append('|').append(value);
            }
            if (!blank && (!seen.add(key.toString()) || Store.count(entityName, filters.toArray(new QFilter[0])) > 0)) {
                return String.format("已存在%s相同的数据。", String.join("、", fields));
            }
        }
        return null;
    }
}
