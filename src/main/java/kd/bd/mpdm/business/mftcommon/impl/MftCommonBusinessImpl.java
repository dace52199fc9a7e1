/*
 * Serves as the shared base for the manufacturing bill jobs. It turns request-row values into
 * typed quantities, strings and stored objects. It builds lookup maps from source bills whose keys
 * match keys built from request rows, so a request row can find its source entries. Missing values
 * default to "" or 0 on both sides, so absent and empty values produce the same key. It also
 * prepares push arguments, gathers error text, and converts and rounds quantities.
 */
package kd.bd.mpdm.business.mftcommon.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造单据服务的公共基类：读取请求行的值，按编码查找单据和基础资料，组装下推参数，收集错误信息，换算数量。
 * 请求行的键是目标单据的字段名；物料ID是物料主档（masterid）的ID。
 */
public class MftCommonBusinessImpl {

    /**
     * The default returned for any quantity missing from a request row.
     */
    protected static final BigDecimal ZERO = BigDecimal.ZERO;

    /** 审核状态 */
    private static final String AUDITED = "C";

    /**
     * Result maps always carry `success`, `message` and `code`; callers read `message` as
     * comma-joined bill numbers on success.
     */
    protected Map<String, Object> genReturnMap(String message, Boolean success, String code) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", success);
        result.put("message", message);
        result.put("code", code);
        return result;
    }

    protected boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** 空值与0视为相等 */
    protected boolean isLongEquals(Long first, Long second) {
        // Both sides are unboxed to long, so values are compared rather than Long references, and
        // null matches 0.
        return (first == null ? 0L : first) == (second == null ? 0L : second);
    }

    /** 空值与空串视为相等 */
    protected boolean isStrEquals(String first, String second) {
        return Objects.toString(first, "").equals(Objects.toString(second, ""));
    }

    // ---------- 请求行的值 ----------

    protected String getMaterialNumber(Map<String, Object> listMap) {
        return getString(listMap, "material");
    }

    /**
     * `getInQty` and `getOutQty` both read the same `qty` key.
     */
    protected BigDecimal getInQty(Map<String, Object> listMap) {
        return getQty(listMap, "qty");
    }

    protected BigDecimal getOutQty(Map<String, Object> listMap) {
        return getQty(listMap, "qty");
    }

    protected BigDecimal getCompletQty(Map<String, Object> listMap) {
        return getQty(listMap, "completqty");
    }

    protected BigDecimal getQualifyQty(Map<String, Object> listMap) {
        return getQty(listMap, "qualifyqty");
    }

    protected BigDecimal getWorkWasteqty(Map<String, Object> listMap) {
        return getQty(listMap, "workwasteqty");
    }

    protected BigDecimal getScrapQty(Map<String, Object> listMap) {
        return getQty(listMap, "scrapqty");
    }

    protected BigDecimal getConcesionQty(Map<String, Object> listMap) {
        return getQty(listMap, "concesionqty");
    }

    protected BigDecimal getReworkQty(Map<String, Object> listMap) {
        return getQty(listMap, "reworkqty");
    }

    protected BigDecimal getRepairQty(Map<String, Object> listMap) {
        return getQty(listMap, "repairqty");
    }

    protected BigDecimal getPersonQtyField(Map<String, Object> listMap) {
        return getQty(listMap, "qtyfield");
    }

    protected BigDecimal getPersonProption(Map<String, Object> listMap) {
        return getQty(listMap, "proportion");
    }

    protected BigDecimal getRepbaseqty(Map<String, Object> listMap) {
        return getQty(listMap, "repbaseqty");
    }

    protected BigDecimal getRepactualqty(Map<String, Object> listMap) {
        return getQty(listMap, "repactualqty");
    }

    protected Date getActualBeginTime(Map<String, Object> listMap) {
        // Absent keys give null; a value that is not a Date throws `ClassCastException`.
        return (Date) listMap.get("repactualbegintime");
    }

    protected Date getActualEndTime(Map<String, Object> listMap) {
        return (Date) listMap.get("repactualfinishtime");
    }

    protected String getOprNo(Map<String, Object> listMap) {
        return getString(listMap, "oprno");
    }

    protected String getProcessSeq(Map<String, Object> listMap) {
        return getString(listMap, "processseq");
    }

    protected String getOrderBillNo(Map<String, Object> listMap) {
        return getString(listMap, "manubill");
    }

    private String getString(Map<String, Object> listMap, String key) {
        // Any value is read through `toString()`; absent or null becomes "".
        return Objects.toString(listMap.get(key), "");
    }

    /** 数量可以是数字或数字文本，未传时为0 */
    private BigDecimal getQty(Map<String, Object> listMap, String key) {
        // Parsed from text: Integer 4 becomes "4", then 4; Double 0.5 becomes 0.5; text "2.5"
        // becomes 2.5. Non-numeric text throws `NumberFormatException`.
        String qty = getString(listMap, key);
        return "".equals(qty) ? ZERO : new BigDecimal(qty);
    }

    // ---------- 按编码查找基础资料，编码为空或找不到时返回null ----------

    protected DynamicObject getWarehouse(Map<String, Object> listMap) {
        return getByNumber("bd_warehouse", listMap.get("warehouse"));
    }

    protected DynamicObject getLocation(Map<String, Object> listMap) {
        return getByNumber("bd_location", listMap.get("location"));
    }

    protected DynamicObject getManuPerson(Map<String, Object> listMap) {
        return getByNumber("mpdm_manuperson", listMap.get("userno"));
    }

    protected DynamicObject getRepactivity(Map<String, Object> listMap) {
        return getByNumber("mpdm_activity", listMap.get("repactivity"));
    }

    protected DynamicObject getRepresources(Map<String, Object> listMap) {
        return getByNumber("mpdm_resources", listMap.get("represources"));
    }

    protected DynamicObject getActstandardformula(Map<String, Object> listMap) {
        return getByNumber("mpdm_activityformula", listMap.get("actstandardformula"));
    }

    protected DynamicObject getConfiguredCode(Map<String, Object> listMap) {
        return getByNumber("bd_configuredcode", listMap.get("configuredcode"));
    }

    /** 未传配置号时为0 */
    protected Long getConfiguredCodeID(Map<String, Object> listMap) {
        // A missing code gives 0 through `getID`, the same value `getObjKeys` uses for null, so
        // request keys and bill keys agree.
        return getID(getConfiguredCode(listMap));
    }

    /** 物料编码 -> 物料ID */
    protected Map<String, Long> getMaterialID(Set<String> materialNumbers) {
        // Numbers with no material are simply missing from the map; callers must check for absent
        // keys. The ids returned are master ids, matching the keys built from `masterid`.
        Map<String, Long> materialMap = new HashMap<>(16);
        for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "id,number",
                new QFilter[] { new QFilter("number", "in", materialNumbers) })) {
            materialMap.put(material.getString("number"), material.getLong("id"));
        }
        return materialMap;
    }

    private DynamicObject getByNumber(String entity, Object number) {
        // Null or empty numbers return null without running a query.
        if (number == null || "".equals(number.toString())) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number",
                new QFilter[] { new QFilter("number", "=", number) });
        // When several objects share a number, the first one loaded is used.
        return found.length == 0 ? null : found[0];
    }

    // ---------- 单据 ----------

    protected Set<Long> getOrderID(String billno) {
        // The set is empty when no order has the number.
        return getBillID("pom_mftorder", new QFilter("billno", "=", billno));
    }

    protected Set<Long> getOrderReportID(String billno) {
        return getBillID("pom_mftorderreport", new QFilter("billno", "=", billno));
    }

    /** 只找已审核的生产领料单 */
    protected Set<Long> getMftProOrderID(String billno) {
        return getBillID("im_mdc_mftproorder", new QFilter("billno", "=", billno),
                new QFilter("billstatus", "=", AUDITED));
    }

    private Set<Long> getBillID(String entity, QFilter... filters) {
        Set<Long> ids = new HashSet<>();
        // Only `id` is loaded; callers get a set of ids, not the bills.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", filters)) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }

    /** 物料ID -> 工单分录（entryid） */
    protected Map<Long, Map<String, Object>> getOrderEntryData(Long orderId) {
        return getEntryData("pom_mftorder", orderId, "treeentryentity");
    }

    /** 物料ID -> 汇报单汇总分录（entryid） */
    protected Map<Long, Map<String, Object>> getOrderReportEntryData(Long reportId) {
        return getEntryData("pom_mftorderreport", reportId, "sumentry");
    }

    private Map<Long, Map<String, Object>> getEntryData(String entity, Long billId, String entryKey) {
        Map<Long, Map<String, Object>> entryData = new HashMap<>(16);
        // Only the named entry collection is loaded, from cache.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, entity, entryKey);
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            Map<String, Object> entryMap = new HashMap<>(2);
            entryMap.put("entryid", entry.getPkValue());
            // Keyed by material master id; `putIfAbsent` keeps the first row for each material,
            // and rows with no material fall under key 0.
            entryData.putIfAbsent(getMasterID(entry.getDynamicObject("material")), entryMap);
        }
        return entryData;
    }

    /** key:物料ID+工序号+序列号+配置号+生产工单号，value:领料单分录（entryid） */
    protected Map<String, List<Map<String, Object>>> getMftProOrderEntryData(Long mftProOrderId) {
        Map<String, List<Map<String, Object>>> entryData = new HashMap<>(16);
        // Each key maps to a list, because several pick rows can share material, operation,
        // sequence, configured code and order.
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(mftProOrderId, "im_mdc_mftproorder", "billentry");
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            String key = getMftProOrderObjKeys(getMasterID(entry.getDynamicObject("material")), entry.getString("oprno"),
                    entry.getString("processseq"), getID(entry.getDynamicObject("configuredcode")), entry.getString("manubill"));
            Map<String, Object> entryMap = new HashMap<>(2);
            entryMap.put("entryid", entry.getPkValue());
            entryData.computeIfAbsent(key, k -> new ArrayList<>()).add(entryMap);
        }
        return entryData;
    }

    /** 工单的已审核组件清单。key:物料ID+工序号+序列号+配置号，value:组件清单分录（id、entryid） */
    protected Map<String, List<Map<String, Object>>> getStockData(String orderBillno) {
        Map<String, List<Map<String, Object>>> stockData = new HashMap<>(16);
        for (DynamicObject stock : BusinessDataServiceHelper.load("pom_mftstock", "id,stockentry",
                new QFilter[] { new QFilter("orderno", "=", orderBillno), new QFilter("billstatus", "=", AUDITED) })) {
            for (DynamicObject entry : stock.getDynamicObjectCollection("stockentry")) {
                String key = getObjKeys(getMasterID(entry.getDynamicObject("materialid")), entry.getString("oprno"),
                        entry.getString("processseq"), getID(entry.getDynamicObject("configuredcode")));
                Map<String, Object> entryMap = new HashMap<>(4);
                // `id` is the component list's primary key and `entryid` is the row's, so a caller
                // can reach both the bill and the row.
                entryMap.put("id", stock.getPkValue());
                entryMap.put("entryid", entry.getPkValue());
                stockData.computeIfAbsent(key, k -> new ArrayList<>()).add(entryMap);
            }
        }
        return stockData;
    }

    /** 物料（编码或ID）+工序号+序列号+配置号 */
    protected String getObjKeys(Object material, String oprNo, String processSeq, Long configuredCodeID) {
        // Example: material 100, operation 0010, sequence 1, no configured code gives
        // "100|0010|1|0". Callers must pass the material in the same form on both sides, since an
        // id and a number yield different keys.
        return material + "|" + Objects.toString(oprNo, "") + "|" + Objects.toString(processSeq, "") + "|"
                + (configuredCodeID == null ? 0L : configuredCodeID);
    }

    /** 物料（编码或ID）+工序号+序列号+配置号+生产工单号 */
    protected String getMftProOrderObjKeys(Object material, String oprNo, String processSeq, Long configuredCodeID,
            String orderBillNo) {
        // A null order number adds an empty last part, as in "100|0010|1|0|".
        return getObjKeys(material, oprNo, processSeq, configuredCodeID) + "|" + Objects.toString(orderBillNo, "");
    }

    private Long getMasterID(DynamicObject material) {
        // Reads the id of the material's master record; a null material, or one with no master,
        // gives 0.
        return material == null ? 0L : getID(material.getDynamicObject("masterid"));
    }

    private Long getID(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    // ---------- 下推与保存 ----------

    protected PushArgs genPushArgs(String sourceEntity, String targetEntity, String botpID) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        // Rights are marked as already checked, and a conversion report is requested so
        // `getErrByRes` can list per-bill failures.
        pushArgs.setHasRight(true);
        pushArgs.setRuleId(botpID);
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /** 下推的提示信息和每张失败源单的报告 */
    protected String getErrByRes(ConvertOperationResult pushResult) {
        // Starts from the push message (empty if null) and appends each failed source bill's
        // report, separated by spaces.
        StringBuilder errMessage = new StringBuilder(Objects.toString(pushResult.getMessage(), ""));
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                errMessage.append(' ').append(billReport);
            }
        }
        return errMessage.toString();
    }

    protected String getErrDetail(OperationResult operationResult) {
        return OrderOpUtils.getErrDetail(operationResult);
    }

    /** 保存后的单据编号，逗号分隔 */
    protected String getTargetBillNoString(List<DynamicObject> targetBillObjs) {
        // An empty list gives ""; bill numbers are joined with commas, with no spaces.
        return targetBillObjs.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","));
    }

    // ---------- 数量 ----------

    /** 基本单位数量换算为unit的数量；unit为空时为0 */
    protected BigDecimal getQtyByUnit(DynamicObject material, DynamicObject baseunit, DynamicObject unit, BigDecimal baseQty) {
        // The base unit is the source and `unit` the target; rounding follows the target unit's
        // precision.
        return BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, baseQty, unit);
    }

    /** 按单位精度四舍五入 */
    protected BigDecimal processPrecision(BigDecimal qty, DynamicObject unit) {
        // Example: 2.664 with a unit of precision 2 becomes 2.66; a null unit returns the quantity
        // unchanged.
        return unit == null ? qty : qty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
