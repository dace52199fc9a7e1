/*
 * Stand-in for the kd.bos platform: converts a quantity given in one unit into another, by the
 * rate that the store holds for the material (bd_measureunitconv: material, fromunit, tounit, and
 * rate, the quantity of tounit in one fromunit), read either way.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnitId, Long srcUnitId, Long materialId,
            StringBuilder errMsg) {
        if (desUnitId.equals(srcUnitId)) {
            return qty;
        }
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv", "fromunit,tounit,rate",
                new QFilter[] { new QFilter("material", "=", materialId) })) {
            Object from = conv.getDynamicObject("fromunit").getPkValue();
            Object to = conv.getDynamicObject("tounit").getPkValue();
            if (srcUnitId.equals(from) && desUnitId.equals(to)) {
                return qty.multiply(conv.getBigDecimal("rate"));
            }
            if (desUnitId.equals(from) && srcUnitId.equals(to)) {
                return qty.divide(conv.getBigDecimal("rate"), 10, RoundingMode.HALF_UP);
            }
        }
        errMsg.append(String.format("no conversion rate of material %s from unit %s to unit %s", materialId,
                srcUnitId, desUnitId));
        return BigDecimal.ZERO;
    }
}
