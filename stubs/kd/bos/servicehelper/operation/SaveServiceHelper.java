/*
 * Stand-in for the kd.bos platform: saves bills into the in-memory store. New bills and entry rows
 * get an id, a bill without a number gets one. A bill with an entry row that has no material, the
 * mandatory field, is refused unless the option ignoreValidation is "true".
 */
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    /**
     * Ids come from this in-process counter and saved bills live only in the static map, so both
     * start over when the JVM restarts; the platform keeps saved bills and their ids in its
     * database.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        boolean validate = !"true".equals(option.getVariableValue("ignoreValidation"));
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            String error = validate ? checkMaterial(bill, i + 1) : null;
            if (error != null) {
                result.getErrorInfos().add(error);
                continue;
            }
            giveIds(bill);
            if (bill.getString("billno") == null) {
                bill.set("billno", entity + "-" + bill.getPkValue());
            }
            BusinessDataServiceHelper.store(entity).put(bill.getPkValue(), bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static String checkMaterial(DynamicObject bill, int index) {
        for (Object value : bill.getValues().values()) {
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            for (int row = 0; row < rows.size(); row++) {
                if (rows.get(row).get("material") == null) {
                    String name = bill.getString("billno") == null ? "#" + index : bill.getString("billno");
                    return String.format("bill %s, %s row %d: material is mandatory",
                            name, rows.get(row).getDataEntityType().getName(), row + 1);
                }
            }
        }
        return null;
    }

    private static void giveIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", NEXT_ID.incrementAndGet());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
            }
        }
    }
}
