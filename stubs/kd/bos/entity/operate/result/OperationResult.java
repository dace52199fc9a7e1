/*
 * Stand-in for the kd.bos platform: the outcome of a save or delete, the ids it stored or removed
 * and the error text of each bill it refused.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
