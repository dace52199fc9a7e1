/*
 * Checks MftStockReturnData on variants of the example's component list form: a component change
 * bill, a demand date past the planned end, and a form without a transaction type. check wraps the
 * form in a BillDataModel over its stockentry rows and runs invoke with that row count. Each test
 * then reads the errors and the confirmation text that come back.
 */
package kd.mmc.pom.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.mmc.pom.business.SeededTest;
import kd.mmc.pom.example.Example;

/** MftStockReturnData's rules beyond the example's form: which entities skip which checks, and the demand date. */
class MftStockReturnDataTest extends SeededTest {

    private static MftStockReturnData check(DynamicObject form) {
        BillDataModel model = new BillDataModel(form, "stockentry");
        return new MftStockReturnData(form.getDynamicObjectCollection("stockentry").size(), model).invoke(model);
    }

    @Test
    void stockChangeBillsSkipTheReplacementCheckAndTakeEachRowsOrder() {
        DynamicObject form = Example.componentListForm();
        // Builds a pom_stockchange bill, one of the names that EntityNameUtils lists, over the
        // same row objects as the form. Each row is pointed at the form's order row through
        // entryorderentryid.
        DynamicObject change = Example.obj("pom_stockchange", "org", form.get("org"), "productid", form.get("productid"));
        change.getDynamicObjectCollection("stockentry").addAll(form.getDynamicObjectCollection("stockentry"));
        DynamicObject orderRow = form.getDynamicObject("orderentryid");
        change.getDynamicObjectCollection("stockentry").forEach(row -> row.set("entryorderentryid", orderRow));
        MftStockReturnData data = check(change);
        // The same rows give a replacement-ratio error on the form, but none here.
        assertFalse(data.getErr().toString().contains("替代方案"), data.getErr().toString());
        assertEquals("第2行分录需求日期不在工作日内，是否继续？", data.getConfirmstr().toString());
    }

    @Test
    void demandDatesAreClampedToThePlannedEndAndAWorkingDayIsShown() {
        DynamicObject form = Example.componentListForm();
        // Moves the demand date of row 2 past the planned end and selects row 2 through seqfield.
        form.getDynamicObjectCollection("stockentry").get(1).set("demanddate", Example.date(2027, 1, 9));
        form.set("seqfield", 2);
        MftStockReturnData data = check(form);
        // The date is pulled back to the planned end on both the row and the header field, so no
        // confirmation is asked.
        assertEquals("", data.getConfirmstr().toString());
        assertEquals(Example.date(2026, 12, 31), form.getDynamicObjectCollection("stockentry").get(1).getDate("demanddate"));
        assertEquals(Example.date(2026, 12, 31), form.getDate("demanddatefield"));
    }

    @Test
    void withoutATransactionTypeTheProductIsNotComparedAndNoLossFormulaIsNeeded() {
        DynamicObject form = Example.componentListForm();
        // Clearing the transaction type, and the loss formula of row 1, removes both the product
        // comparison and the formula error.
        form.set("transactiontypeid", null);
        form.getDynamicObjectCollection("stockentry").get(0).set("wastagerateformula", null);
        String err = check(form).getErr().toString();
        assertFalse(err.contains("等于产品编码") || err.contains("损耗计算公式"), err);
    }
}
