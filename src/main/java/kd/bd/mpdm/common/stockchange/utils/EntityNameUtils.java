/*
 * Lists the two entity names that are treated as component change bills, returned as a fixed-size
 * list.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.List;

/**
 * 组件变更单的实体名
 */
public class EntityNameUtils {

    public static List<String> getAllStockChangeName() {
        return Arrays.asList("pom_stockchange", "om_stockchange");
    }
}
