/*
 * Joins an operation result's error messages into one string, separated by semicolons.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 单据操作的工具
 */
public class OrderOpUtils {

    /** 操作的错误信息，分号分隔 */
    public static String getErrDetail(OperationResult operationResult) {
        return String.join(";", operationResult.getErrorInfos());
    }
}
