/*
 * Turns a list of requested material issues for one production order into production material
 * requisition bills, by pushing matching component-list entries through a conversion rule and then
 * adjusting the generated bills. The public method checks inputs and returns a failure map for bad
 * data before any push, resolves each request to exactly one component-list entry, and pushes all
 * of them in one call. After the push it matches each request to a generated entry, shrinks
 * quantities and applies any requested warehouse and location, then saves the bills and returns
 * their numbers. Once the push has run, failures are thrown as KDBizException rather than returned
 * as a map.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 生产组件清单生成生产领料单
 */
public class MftStockCreateMftProorderBusiness extends MftCommonBusinessImpl {

    private static final Log logger = LogFactory.getLog(MftStockCreateMftProorderBusiness.class);


    /**
     * Each request map is read three times: first to validate and check for duplicates, then to
     * find its source entry, then to edit the generated entry. The key fields are material number,
     * operation number, process sequence and configured code. Validation failures return
     * genReturnMap with FALSE and a pom.1000xx code; success returns the generated bill numbers
     * with code "0".
     */
    public Map<String, Object> createMftProOrderBill(String orderBillno, List<Map<String, Object>> paramList, String botpID) {
        // 参数校验
        if (StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager
                    .loadKDString(
                            "传入的生产工单单据号不允许为空!",
                            "MftStockCreateMftProorderBusiness_01",
                            "mmc-pom-business",
                            new Object[0]);
            String errorCode = "pom.100001";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // 生产工单ID查询
        Set<Long> orderIDSet = getOrderID(orderBillno);
        if (orderIDSet.isEmpty()) {
            String errorString = String.format(
                    ResManager
                            .loadKDString(
                                    "传入的生产工单单据号[%1$s]无法在系统找到对应的单据信息!",
                                    "MftStockCreateMftProorderBusiness_02",
                                    "mmc-pom-business",
                                    new Object[0]),
                    orderBillno);
            String errorCode = "pom.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        if (orderIDSet.size() > 1) {
            String errorString = String.format(
                    ResManager
                            .loadKDString(
                                    "传入的生产工单单据号[%1$s]在系统中存在多张工单信息!",
                                    "MftStockCreateMftProorderBusiness_03",
                                    "mmc-pom-business",
                                    new Object[0]),
                    orderBillno);
            String errorCode = "pom.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        if (isEmptyList(paramList)) {
            String errorString = String.format(
                    ResManager
                            .loadKDString(
                                    "传入的物料出库集合数据为空!",
                                    "MftStockCreateMftProorderBusiness_16",
                                    "mmc-pom-business",
                                    new Object[0]),
                    orderBillno);
            String errorCode = "pom.100016";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        // 查询组件清单（分录）数据
        logger.info("组件清单生成生产领料单:" + orderBillno + "-" + botpID);
        // Stock entries come back grouped by key, and the second loop looks each request up by one
        // key. An empty or null map means there is nothing to push from, so the call stops here.
        Map<String, List<Map<String, Object>>> stockDataMap = getStockData(orderBillno);
        if (stockDataMap == null || stockDataMap.isEmpty()) {
            String errorString = String.format(
                    ResManager
                            .loadKDString(
                                    "生产工单单据号[%1$s]不存在已经审核的组件清单信息!",
                                    "MftStockCreateMftProorderBusiness_13",
                                    "mmc-pom-business",
                                    new Object[0]),
                    orderBillno);
            String errorCode = "pom.100013";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // The number set collects distinct material numbers for one batch ID lookup; the key set
        // holds one entry per request and is used only to detect duplicates.
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        Set<String> materialNumberSet = new HashSet<>(paramList.size());
        Set<String> materialNumberSeqSet = new HashSet<>(paramList.size());
        for (int i = 0; i < paramList.size(); i++) {
            Map<String, Object> listMap = paramList.get(i);
            //物料编码
            String materialNumber = getMaterialNumber(listMap);
            if ("".equals(materialNumber)) {
                String errorString = String.format(
                        ResManager.loadKDString(
                                "传入的物料[%1$s]不允许为空!",
                                "MftStockCreateMftProorderBusiness_04",
                                "mmc-pom-business",
                                new Object[0]),
                        materialNumber);
                String errorCode = "pom.100004";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }
            // 出库数量
            BigDecimal outQty = getOutQty(listMap);
            // compareTo ignores scale, so 0 and 0.00 are both rejected along with negative values.
            if (outQty.compareTo(ZERO) <= 0) {
                String errorString = String.format(
                        ResManager
                                .loadKDString(
                                        "传入的物料[%1$s]的出库数量[%2$s]小于等于0.",
                                        "MftStockCreateMftProorderBusiness_05",
                                        "mmc-pom-business",
                                        new Object[0]),
                        materialNumber, outQty);
                String errorCode = "pom.100005";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }

            //工序号
            String oprNo = getOprNo(listMap);
            //序列号
            String processSeq = getProcessSeq(listMap);
            // 配置号
            DynamicObject configuredCode = getConfiguredCode(listMap);
            // Fails only when a non-blank code was passed but no record was found; a missing or
            // empty code is allowed and counts as ID 0.
            if (configuredCode == null && listMap.get("configuredcode") != null && !"".equals(listMap.get("configuredcode").toString())) {
                String errorString = String.format(
                        ResManager.loadKDString(
                                "传入的配置号[%1$s]在基础资料中不存在!",
                                "MftStockCreateMftProorderBusiness_17",
                                "mmc-pom-business",
                                new Object[0]),
                        listMap.get("configuredcode"));
                String errorCode = "pom.100017";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }
            // 0 stands for "no configured code" and matches generated entries whose configuredcode
            // is null, since getMftProOrderEntry also maps those to 0.
            Long configuredCodeID = 0L;
            if (configuredCode != null) {
                configuredCodeID = configuredCode.getLong("id");
            }
            materialNumberSet.add(materialNumber);
            materialNumberSeqSet.add(getObjKeys(materialNumber, oprNo, processSeq, configuredCodeID));

        }

        // 判断传入的物料是否存在重复项
        if (materialNumberSeqSet.size() != paramList.size()) {
            String errorString = ResManager.loadKDString(
                            "传入的物料可能存在重复项，请查证!(同一个物料+工序号+序列号+配置号，只允许出现一次)",
                            "MftStockCreateMftProorderBusiness_06",
                            "mmc-pom-business",
                            new Object[0]);
            String errorCode = "pom.100006";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        // 查询物料ID
        Map<String, Long> materialMap = getMaterialID(materialNumberSet);

        // 拼装组件清单源单数据
        for (int i = 0; i < paramList.size(); i++) {
            Map<String, Object> listMap = paramList.get(i);

            String materialNumber = getMaterialNumber(listMap);
            String oprNo = getOprNo(listMap);
            String processSeq = getProcessSeq(listMap);
            Long materalID = materialMap.get(materialNumber);
            if (materalID == null || materalID.equals(0L)) {
                String errorString = String.format(
                        ResManager
                                .loadKDString(
                                        "传入的物料编码[%1$s]在系统中不存在!",
                                        "MftStockCreateMftProorderBusiness_07",
                                        "mmc-pom-business",
                                        new Object[0]),
                        materialNumber);
                String errorCode = "pom.100007";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }
            Long configuredCodeID = getConfiguredCodeID(listMap);
            // This key uses the material ID, not the number used for the duplicate check above. The
            // lookup finds an entry only if getStockData builds its keys in this same ID-based form.
            String keyString = getObjKeys(materalID, oprNo, processSeq, configuredCodeID);
            // Exactly one source entry must match: none gives pom.100014, more than one gives
            // pom.100015, so each request selects a single stock entry row.
            List<Map<String, Object>> stockList = stockDataMap.get(keyString);
            if (isEmptyList(stockList)) {
                String configuredCodeNumber = listMap.get("configuredcode") == null ? "" : listMap.get("configuredcode").toString();
                String errorString = String.format(
                        ResManager.loadKDString(
                                "传入的物料编码[%1$s],工序号[%2$s]，序列号[%3$s]，配置号[%4$s]在生产工单[%5$s]的组件清单中，找不到对应的分录明细数据!",
                                "MftStockCreateMftProorderBusiness_14",
                                "mmc-pom-business",
                                new Object[0]),
                        materialNumber, oprNo, processSeq, configuredCodeNumber, orderBillno);
                String errorCode = "pom.100014";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }
            if (stockList.size() > 1) {
                String configuredCodeNumber = listMap.get("configuredcode") == null ? "" : listMap.get("configuredcode").toString();
                String errorString = String.format(
                        ResManager
                                .loadKDString(
                                        "物料编码[%1$s],工序号[%2$s]，序列号[%3$s]，配置号[%4$s]在生产工单[%5$s]的组件清单中，存在多条分录数据，不允许!",
                                        "MftStockCreateMftProorderBusiness_15",
                                        "mmc-pom-business",
                                        new Object[0]),
                        materialNumber, oprNo, processSeq, configuredCodeNumber, orderBillno);
                String errorCode = "pom.100015";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }
            Map<String, Object> stockMap = stockList.get(0);
            // IDs are parsed from their string form, so these values must be numeric text;
            // anything else throws NumberFormatException.
            Long stockEntryID = Long.parseLong(stockMap.get("entryid").toString());
            Long stockID = Long.parseLong(stockMap.get("id").toString());
            // Each selected row names the stock bill by its ID and the single entry by its ID in
            // the stockentry entity, so only those entries are pushed.
            ListSelectedRow srcBil = new ListSelectedRow(stockID);
            srcBil.setEntryEntityKey("stockentry");
            srcBil.setEntryPrimaryKeyValue(stockEntryID);
            needPushRows.add(srcBil);

        }
        // When nothing was collected, the call reports success with no bill numbers and skips the
        // push entirely.
        if (needPushRows.isEmpty()) {
            return genReturnMap("no push datas", Boolean.TRUE, "0");
        }

        // All selected rows go in one push from the component list to the requisition bill, using
        // the conversion rule given by botpID.
        PushArgs pushArgs = genPushArgs("pom_mftstock", "im_mdc_mftproorder", botpID);
        //源单数据
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftproorder");
        //生成的生产领料单返回code字符串
        String targetBillNoStr = "";
        //是否生成生产领料单成功
        if (!pushResult.isSuccess()) {
            logger.info("组件清单生成生产领料单失败:" + getErrByRes(pushResult));
            // Failures from this point on are thrown instead of returned, so callers see push,
            // match, quantity and save errors as exceptions.
            throw new KDBizException(new ErrorCode("createMftProOrderBill", getErrByRes(pushResult)));
        }
        //获取生产领料单
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        // A successful push can still yield no bills if the conversion rule filters every row out;
        // this is reported as a rule problem.
        if (targetBillObjs.isEmpty()) {
            String errorString = ResManager
                    .loadKDString(
                            "生产领料单未生成，请检查生产组件清单-生产领料单的转换规则！",
                            "MftStockCreateMftProorderBusiness_09",
                            "mmc-pom-business",
                            new Object[0]);
            throw new KDBizException(new ErrorCode("createMftProOrderBill", errorString));
        }
        // 更新生产领单出库数量
        for (int i = 0; i < paramList.size(); i++) {
            Map<String, Object> listMap = paramList.get(i);

            String materialNumber = getMaterialNumber(listMap);

            // This ID was already checked in the previous loop, so it is non-null here, and it is
            // matched against the generated entry's material masterid.
            Long materalID = materialMap.get(materialNumber);
            String oprNo = getOprNo(listMap);
            String processSeq = getProcessSeq(listMap);
            Long configuredCodeID = getConfiguredCodeID(listMap);
            DynamicObject mftProOrderEntryDy = getMftProOrderEntry(targetBillObjs, materalID, oprNo, processSeq, configuredCodeID);
            // Each request must find its own generated entry; if the rule split or dropped it, the
            // whole call fails before anything is saved.
            if (mftProOrderEntryDy == null) {
                String errorString = String.format(
                        ResManager
                                .loadKDString(
                                        "生成的领料出库单不存在物料：[%1$s],工序号：[%2$s],顺序号：[%3$s],配置号：[%4$s]",
                                        "MftStockCreateMftProorderBusiness_10",
                                        "mmc-pom-business",
                                        new Object[0]),
                        materialNumber, oprNo, processSeq, configuredCodeID);
                throw new KDBizException(new ErrorCode("createMftProOrderBill", errorString));
            }
            BigDecimal outQtyNew = getOutQty(listMap);
            BigDecimal outQty = mftProOrderEntryDy.getBigDecimal("baseqty");
            // The generated base quantity caps the request. For example, with baseqty 10, a
            // request of 12 throws here; a request of 6 goes to the branch below and the entry is
            // cut to 6.
            if (outQty.compareTo(outQtyNew) < 0) {
                String errorString = String.format(
                        ResManager
                                .loadKDString(
                                        "生成的生产领料单的物料：[%1$s],可出库数[%2$s]小于本次待出库数[%3$s]",
                                        "MftStockCreateMftProorderBusiness_11",
                                        "mmc-pom-business",
                                        new Object[0]),
                        materialNumber, outQty, outQtyNew);
                throw new KDBizException(new ErrorCode("createMftProOrderBill", errorString));
            }

            // Only a larger generated quantity is overwritten; an equal one is left as generated.
            // The base quantity is rounded to the base unit's precision, and qty and qtyunit2nd
            // are converted from it through the material's master record.
            if (outQty.compareTo(outQtyNew) > 0) {
                DynamicObject masterid = mftProOrderEntryDy.getDynamicObject("material").getDynamicObject("masterid");
                DynamicObject unit = mftProOrderEntryDy.getDynamicObject("unit");
                DynamicObject baseunit = mftProOrderEntryDy.getDynamicObject("baseunit");
                DynamicObject unit2nd = mftProOrderEntryDy.getDynamicObject("unit2nd");
                mftProOrderEntryDy.set("qty", getQtyByUnit(masterid, baseunit, unit, outQtyNew));
                mftProOrderEntryDy.set("baseqty", processPrecision(outQtyNew, baseunit));
                mftProOrderEntryDy.set("qtyunit2nd", getQtyByUnit(masterid, baseunit, unit2nd, outQtyNew));
            }

            //仓库
            DynamicObject warehouse = getWarehouse(listMap);
            if (warehouse != null) {
                mftProOrderEntryDy.set("warehouse", warehouse);
                // Location is cleared whenever a warehouse is supplied, so an old location never
                // stays paired with a new warehouse; if no location is given it stays empty.
                mftProOrderEntryDy.set("location", null);
            }
            //库位
            DynamicObject location = getLocation(listMap);
            if (location != null) {
                mftProOrderEntryDy.set("location", location);
            }
        }
        // 保存数据
        OperateOption create = OperateOption.create();
        // These option variables are set once and apply to the single save of all generated bills.
        create.setVariableValue("ignorewarn", "true");
        create.setVariableValue("ignoreinteraction", "true");
        OperationResult saveOperate = SaveServiceHelper.saveOperate(
                "im_mdc_mftproorder",
                targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]),
                create);
        // A failed save is thrown with its error detail, and no bill numbers are returned.
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(
                    new ErrorCode("createMftProOrderBill",
                            String.format(
                                    ResManager
                                            .loadKDString(
                                                    "操作失败,保存生产领料单出现异常：%1$s",
                                                    "MftStockCreateMftProorderBusiness_12",
                                                    "mmc-pom-business",
                                                    new Object[0]),
                                    getErrDetail(saveOperate))));
        }

        // On success the bill numbers take the message slot of the return map, with code "0".
        targetBillNoStr = getTargetBillNoString(targetBillObjs);
        return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
    }

    /**
     * Scans every entry of every generated bill and returns the first one whose material masterid,
     * operation number, process sequence and configured code ID all match, or null. An entry with
     * no configured code is compared as 0, matching requests that gave none; if several entries
     * match, the first one found wins.
     */
    private DynamicObject getMftProOrderEntry(List<DynamicObject> targetBillObjs, Long materalID, String oprNo, String processSeq, Long configuredcodeid) {
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject dy = coll.get(i);
                Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                if (isLongEquals(materalID, entryMaterialID)
                        && isStrEquals(oprNo, dy.getString("oprno"))
                        && isStrEquals(processSeq, dy.getString("processseq"))
                        && isLongEquals(configuredcodeid, dy.getDynamicObject("configuredcode") == null ? 0L : dy.getDynamicObject("configuredcode").getLong("id"))
                ) {
                    return dy;
                }
            }
        }
        return null;
    }


}
