/*
 * Converts a quantity from one unit to another for a material, then rounds it to the target unit's
 * precision.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * 单据的单位与数量换算
 */
public class BillUnitAndQtytHelper {

    /**
     * 把srcUnit的数量换算为desUnit的数量，按desUnit的精度四舍五入；任一单位为空时为0
     *
     * @param material 物料主档，可为空
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        if (srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        Long materialId = material == null ? 0L : material.getLong("id");
        // The target unit's id is passed before the source unit's id; a null material is passed as
        // id 0.
        BigDecimal desQty = UnitConvertHelper.calculateNewQty(qty, (Long) desUnit.getPkValue(),
                (Long) srcUnit.getPkValue(), materialId, new StringBuilder());
        // Example: with a target precision of 0, a converted 2.5 becomes 3.
        return desQty.setScale(desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
