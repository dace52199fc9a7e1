/*
 * Runs each service once on the seeded example, then reads the saved bill back to check derived
 * quantities, units and references. Most services return a map whose message holds the new bill
 * number, which savedEntry uses to load the first entry row. The two auto-push tests instead find
 * their return rows through returnRowOf, by the stock row's id.
 * createsCompletionInboundBillFromReport first makes a fresh report with reportOfFourProducts and
 * then pushes from that report.
 */
package kd.mmc.pom.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.mmc.pom.business.autopush.StockAutoPushReturnOder;
import kd.mmc.pom.business.mftorder.MftOrderCreateManuInBusiness;
import kd.mmc.pom.business.mftorder.MftOrderCreateReportBusiness;
import kd.mmc.pom.business.mftorder.MftProorderCreateMftReturnorderBusiness;
import kd.mmc.pom.business.mftorder.MftStockCreateMftProorderBusiness;
import kd.mmc.pom.business.mftorder.OrderReportCreateManuInBusiness;
import kd.mmc.pom.business.utils.MftStockReturnData;
import kd.mmc.pom.example.Example;

/** One test a job, called as the example calls it. */
class JobsTest extends SeededTest {

    /**
     * Reports M-001 with 4 completed, 3 qualified, 1 work waste and 0.5 scrap, plus one person row
     * and one activity row. Numbers are given as ints and as strings alike.
     */
    private static Map<String, Object> reportOfFourProducts() {
        return new MftOrderCreateReportBusiness().createReportBill(Example.ORDER, "qty",
                Example.rows(Example.row("material", "M-001", "completqty", 4, "qualifyqty", 3, "workwasteqty", 1,
                        "scrapqty", "0.5")),
                Example.rows(Example.row("material", "M-001", "userno", "P-001", "qtyfield", 4, "proportion", 100)),
                Example.rows(Example.row("material", "M-001", "repactivity", "ACT-01", "represources", "",
                        "repbaseqty", 2, "repactualqty", "2.5")),
                Example.RULE_ORDER_REPORT);
    }

    @Test
    void autoPushPushesStockRowsIntoReturnOrders() {
        DynamicObject stock = Example.find("pom_mftstock", Example.STOCK);
        DynamicObject stockRow = stock.getDynamicObjectCollection("stockentry").get(0);
        // Asks for 2 base units of the first stock row to be returned, with an empty type string,
        // and expects success to be true.
        assertEquals(Boolean.TRUE, StockAutoPushReturnOder.autoPush(Example.param(stock, stockRow, "2"), "").get("success"));
        DynamicObject row = returnRowOf(stockRow);
        assertQty("2", row.getBigDecimal("baseqty"));
        assertQty("2", row.getBigDecimal("qty"));
        // With 2 base units giving 0.67 second units, the ratio is 3 to 1, rounded to two places.
        // The pick test below shows the same ratio: 4 gives 1.33.
        assertEquals("0.67", row.getBigDecimal("qtyunit2nd").toPlainString());
        assertEquals("M-002", row.getDynamicObject("material").getString("number"));
        // A push with the empty type leaves returnmaterialtype unset.
        assertNull(row.get("returnmaterialtype"));
    }

    @Test
    void autoPushScrapMarksReturnRowsAsScrap() {
        DynamicObject stock = Example.find("pom_mftstock", Example.STOCK);
        DynamicObject stockRow = stock.getDynamicObjectCollection("stockentry").get(1);
        // Pushes with the scrap type, using the second stock row, so it does not read the return
        // row of the first test.
        assertEquals(Boolean.TRUE, StockAutoPushReturnOder.autoPush(Example.param(stock, stockRow, "1"), "scrap").get("success"));
        DynamicObject row = returnRowOf(stockRow);
        assertQty("1", row.getBigDecimal("qty"));
        assertEquals("C", row.getString("returnmaterialtype"));
        // Scrap also sets outinvstatus to this fixed status id, which is compared literally.
        assertEquals(691928796160567296L, row.getDynamicObject("outinvstatus").getPkValue());
    }

    @Test
    void createsCompletionInboundBillFromOrder() {
        Map<String, Object> result = new MftOrderCreateManuInBusiness().createManuInBill(Example.ORDER,
                Example.rows(Example.row("material", "M-001", "qty", "3", "warehouse", "WH-02", "location", "LOC-01")),
                Example.RULE_ORDER_MANUIN);
        DynamicObject row = savedEntry("im_mdc_mftmanuinbill", result.get("message"), "billentry");
        assertQty("3", row.getBigDecimal("qty"));
        // 3 in the order unit becomes 30 base units, so M-001 converts at 10 to 1, and receivalqty
        // carries the same 30.
        assertQty("30", row.getBigDecimal("baseqty"));
        assertQty("30", row.getBigDecimal("receivalqty"));
        assertEquals("WH-02", row.getDynamicObject("warehouse").getString("number"));
        assertEquals("LOC-01", row.getDynamicObject("location").getString("number"));
    }

    @Test
    void createsWorkOrderReportWithPersonAndActivityRows() {
        Map<String, Object> result = reportOfFourProducts();
        DynamicObject sum = savedEntry("pom_mftorderreport", result.get("message"), "sumentry");
        assertQty("4", sum.getBigDecimal("completqty"));
        assertQty("3", sum.getBigDecimal("qualifyqty"));
        // The value 1.5 matches workwasteqty 1 plus scrapqty 0.5 from the request.
        assertQty("1.5", sum.getBigDecimal("scrappedqty"));
        DynamicObject person = sum.getDynamicObjectCollection("childreportentity").get(0);
        assertEquals("P-001", person.getDynamicObject("userno").getString("number"));
        assertQty("4", person.getBigDecimal("qtyfield"));
        // The proportion of 100 given in the request is not kept on the saved person row.
        assertNull(person.get("proportion"));
        DynamicObject activity = sum.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("ACT-01", activity.getDynamicObject("repactivity").getString("number"));
        assertQty("2.5", activity.getBigDecimal("repactualqty"));
        // The empty represources string is saved as null.
        assertNull(activity.get("represources"));
    }

    @Test
    void createsCompletionInboundBillFromReport() {
        // Makes a fresh report of four products as the source, then pushes two of them to inbound.
        String report = reportOfFourProducts().get("message").toString();
        Map<String, Object> result = new OrderReportCreateManuInBusiness().createManuInBill(report,
                Example.rows(Example.row("material", "M-001", "qty", 2, "warehouse", "WH-01")), Example.RULE_REPORT_MANUIN);
        DynamicObject row = savedEntry("im_mdc_mftmanuinbill", result.get("message"), "billentry");
        assertQty("2", row.getBigDecimal("qty"));
        assertQty("20", row.getBigDecimal("baseqty"));
        assertEquals("WH-01", row.getDynamicObject("warehouse").getString("number"));
        // No location is requested, so the saved row carries none.
        assertNull(row.get("location"));
    }

    @Test
    void createsPickBillFromComponentList() {
        Map<String, Object> result = new MftStockCreateMftProorderBusiness().createMftProOrderBill(Example.ORDER,
                Example.rows(Example.row("material", "M-002", "qty", 4, "oprno", "0010", "processseq", "1",
                        "warehouse", "WH-02", "location", "LOC-01")), Example.RULE_STOCK_PICK);
        DynamicObject row = savedEntry("im_mdc_mftproorder", result.get("message"), "billentry");
        assertQty("4", row.getBigDecimal("qty"));
        assertQty("4", row.getBigDecimal("baseqty"));
        // 4 base units give 1.33 in the second unit, scale two kept.
        assertEquals("1.33", row.getBigDecimal("qtyunit2nd").toPlainString());
        assertEquals("LOC-01", row.getDynamicObject("location").getString("number"));
    }

    @Test
    void createsReturnBillFromAuditedPickBill() {
        Map<String, Object> result = new MftProorderCreateMftReturnorderBusiness().createMftReturnOrderBill(Example.PICK,
                Example.rows(Example.row("material", "M-002", "qty", 3, "manubill", Example.ORDER, "oprno", "0010",
                        "processseq", "1")), Example.RULE_PICK_RETURN);
        DynamicObject row = savedEntry("im_mdc_mftreturnorder", result.get("message"), "billentry");
        assertQty("3", row.getBigDecimal("qty"));
        assertQty("3", row.getBigDecimal("baseqty"));
        // 3 base units give exactly 1.00, and the plain string shows that scale two is kept.
        assertEquals("1.00", row.getBigDecimal("qtyunit2nd").toPlainString());
        assertEquals(Example.ORDER, row.getString("manubill"));
    }

    @Test
    void checksComponentListRows() {
        BillDataModel model = new BillDataModel(Example.componentListForm(), "stockentry");
        // Checks the three rows of the component list form. The messages come grouped by check and
        // not by row, so row numbers repeat out of order: product match, ratio sum, then each
        // required field in turn.
        MftStockReturnData data = new MftStockReturnData(3, model).invoke(model);
        assertEquals("第[2]行分录对应的组件编码等于产品编码。第[1]行分录对应的替代方案使用比例之和不等于100%。"
                + "第[3]行分录组件编码必填。第[2]行分录倒冲为‘始终倒冲’且供货仓库启用了仓位管理,供货仓位必填。"
                + "第[2]行分录倒冲为‘始终倒冲’,倒冲时机必填。第[3]行分录倒冲必填。第[3]行分录领送料方式必填。",
                data.getErr().toString());
        // The off-working-day demand date of row 2 becomes a question to confirm, kept apart from
        // the errors.
        assertEquals("第2行分录需求日期不在工作日内，是否继续？", data.getConfirmstr().toString());
    }
}
