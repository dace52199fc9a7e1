/*
 * Stand-in for the kd.bos platform: the outcome of a push and the new, unsaved target bills.
 */
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final boolean success;
    private final String message;
    private final List<SourceBillReport> billReports;
    private final List<DynamicObject> targets;

    public ConvertOperationResult(boolean success, String message, List<SourceBillReport> billReports,
            List<DynamicObject> targets) {
        this.success = success;
        this.message = message;
        this.billReports = billReports;
        this.targets = targets;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], MainEntityType> loader,
            MainEntityType targetType) {
        loader.accept(targets.toArray(), targetType);
        return targets;
    }
}
