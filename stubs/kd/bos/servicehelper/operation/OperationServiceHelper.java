/*
 * Stand-in for the kd.bos platform: runs the operation "save" (as SaveServiceHelper does) or
 * "delete" (removes the bills of the given ids from the in-memory store).
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] data, OperateOption option) {
        if (!"delete".equals(operation)) {
            return SaveServiceHelper.saveOperate(entity, Arrays.copyOf(data, data.length, DynamicObject[].class), option);
        }
        OperationResult result = new OperationResult();
        for (Object pk : data) {
            if (BusinessDataServiceHelper.store(entity).remove(pk) != null) {
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }
}
