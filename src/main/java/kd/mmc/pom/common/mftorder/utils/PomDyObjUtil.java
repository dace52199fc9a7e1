/*
 * Turns ids given as objects or numbers into long values, where 0 stands for no id, and tests ids
 * for emptiness.
 */
package kd.mmc.pom.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject的工具
 */
public class PomDyObjUtil {

    /** 对象的主键、数字本身，或空时的0 */
    public static Long getDyObjId(Object obj) {
        if (obj instanceof DynamicObject) {
            // Recurses on the key, so a key that is not a Number, such as a String, gives 0.
            return getDyObjId(((DynamicObject) obj).getPkValue());
        }
        return obj instanceof Number ? ((Number) obj).longValue() : 0L;
    }

    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
