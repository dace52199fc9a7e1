/*
 * Pushes selected component entry rows of pom_mftstock bills into im_mdc_mftreturnorder bills
 * through a BOTP conversion, then fills each generated row's quantities from the caller's map and
 * saves the result. The param map goes from stock bill id to a set of maps from stock entry id to
 * quantity. Its keys pick the rows to push, and its quantities are read back when each target row
 * is filled. Success is reported in a map with a "success" flag and, on failure, a "message".
 * getOperateOption supplies the options used for both the save and the compensating delete.
 */
package kd.mmc.pom.business.autopush;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.SourceRowReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockAutoPushReturnOder {
    private static final Log logger = LogFactory.getLog(StockAutoPushReturnOder.class);

    /**
     * 组件下推退料改制单
     *
     * @param param 组件需要退制的数据
     * @param flag 是否为废品
     * @return 下推结果
     */
    public static Map<String, Object> autoPush(Map<Long, Set<Map<Long, BigDecimal>>> param, String flag) {
        logger.info("组件下推退料改制参数" + param.toString());
        // The flag starts as TRUE, and every failure path below overwrites it with FALSE and
        // returns early.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", Boolean.TRUE);
        // A null or empty map fails at once with no message and without any push.
        if (MapUtils.isEmpty(param)) {
            result.put("success", Boolean.FALSE);
            return result;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftstock");
        pushArgs.setTargetEntityNumber("im_mdc_mftreturnorder");
        pushArgs.setHasRight(false);
        pushArgs.setRuleId("1013697181581874176");
        // Conversion reports are built so that the per-bill reports read below have content for
        // the error messages.
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        // Each inner map key becomes one selected row. For example, {100 -> [{5->2}, {6->3}]}
        // yields bill 100 entry 5 and bill 100 entry 6; the quantities are ignored here and read
        // again when filling target rows.
        param.forEach((stockId, entrySets) -> {
            for (Map<Long, BigDecimal> map : entrySets) {
                for (Map.Entry<Long, BigDecimal> entry : map.entrySet()) {
                    ListSelectedRow srcBill = new ListSelectedRow(stockId);
                    srcBill.setEntryEntityKey("stockentry");
                    srcBill.setEntryPrimaryKeyValue(entry.getKey());
                    needPushRows.add(srcBill);
                }
            }
        });

        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // When the whole push fails, the message is the push message followed by the text of every
        // failed bill report.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport);
                }
            }
            result.put("success", Boolean.FALSE);
            result.put("message", String.format(ResManager.loadKDString("下推失败:%s",
                    "StockAutoPushReturnOder_0", "mmc-pom-business", new Object[0]), errMessage));
            return result;
        }
        // A push can succeed overall while single bills fail, so each failed bill's number, its
        // linked entry sequence numbers and its fail message are gathered here.
        StringBuilder errMessage = new StringBuilder();
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                errMessage.append(billReport.getBillNo());
                List<SourceRowReport> linkEntityRowReports = billReport.getLinkEntityRowReports();
                for (SourceRowReport report : linkEntityRowReports) {
                    errMessage.append(ResManager.loadKDString("分录行：",
                            "StockAutoPushReturnOder_1", "mmc-pom-business", new Object[0]));
                    errMessage.append(report.getEntrySeq());
                }
                errMessage.append(billReport.getFailMessage());
            }
        }
        // Any gathered text aborts before target objects are loaded or saved.
        if (StringUtils.isNotBlank(errMessage)) {
            result.put("success", Boolean.FALSE);
            result.put("message",
                    String.format(ResManager.loadKDString("下推失败:%s", "StockAutoPushReturnOder_0", "mmc-pom-business",
                            new Object[0]), errMessage));
            return result;
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftreturnorder");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        for (DynamicObject object : targetBillObjs) {
            DynamicObjectCollection billEntry = object.getDynamicObjectCollection("billentry");
            for (DynamicObject entryObj : billEntry) {
                //废品流程处理
                if ("scrap".equals(flag)) {
                    //退料类型设为C
                    entryObj.set("returnmaterialtype", "C");
                    //流出库存状态--不可用库存状态
                    entryObj.set("outinvstatus",
                            BusinessDataServiceHelper.loadSingleFromCache(691928796160567296L, "bd_invstatus", "id"));
                }
                //改制认行工单分录id
                Long mainbillentryid = entryObj.getLong("mainbillentryid");
                //改制认行工单ID
                Long mainbillid = entryObj.getLong("mainbillid");
                //赋原行的改制数量
                BigDecimal dealQty = BigDecimal.ZERO;
                // A row matches only when its mainbillid equals the stock bill id key and its
                // mainbillentryid is a key in one of that bill's inner maps.
                for (Map.Entry<Long, Set<Map<Long, BigDecimal>>> longSetEntry : param.entrySet()) {
                    Long stockId = longSetEntry.getKey();
                    if (!mainbillid.equals(stockId)) {
                        continue;
                    }
                    //set集合
                    Set<Map<Long, BigDecimal>> innerSet = longSetEntry.getValue();
                    if (null == innerSet) {
                        continue;
                    }
                    // Every map in the set is examined for this row's mainbillentryid, whatever the
                    // set's iteration order.
                    Iterator<Map<Long, BigDecimal>> iterator = innerSet.iterator();
                    while (iterator.hasNext()) {
                        Map<Long, BigDecimal> next = iterator.next();
                        if (null != next && null != next.get(mainbillentryid)) {
                            //获取数量
                            dealQty = next.get(mainbillentryid);
                            //用过之后移除
                            iterator.remove();
                            break;
                        }
                    }
                }
                //基本数量
                entryObj.set("baseqty", dealQty);
                //计量单位、基本单位、辅助单位
                DynamicObject unit = entryObj.getDynamicObject("unit");
                DynamicObject baseUnit = entryObj.getDynamicObject("baseunit");
                DynamicObject unit2ndUnit = entryObj.getDynamicObject("unit2nd");
                DynamicObject material = entryObj.getDynamicObject("material");
                if (null != material) {
                    // Conversion uses the material's master record, and it stays null when the row
                    // has no material.
                    material = material.getDynamicObject("masterid");
                }
                //实改数量
                BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, dealQty, unit);
                entryObj.set("qty", qty);
                //辅助单位
                BigDecimal qtyunit2nd = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, dealQty, unit2ndUnit);
                entryObj.set("qtyunit2nd", qtyunit2nd);
            }
        }
        OperateOption saveOption = getOperateOption();
        try {
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "im_mdc_mftreturnorder",
                    targetBillObjs.toArray(new DynamicObject[0]), saveOption);
            List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
            // The save counts as complete when at least as many ids succeeded as bills were
            // generated.
            if (saveSuccessPkIds.size() >= targetBillObjs.size())
                return result;
            else {
                String resStr = String.format(ResManager.loadKDString("保存失败：1%s",
                        "StockAutoPushReturnOder_2", "mmc-pom-business", new Object[0]),
                        OrderOpUtils.getErrDetail(saveResult));
                result.put("success", Boolean.FALSE);
                result.put("message", resStr);
                //删除保存成功的单据
                OperationServiceHelper.executeOperate("delete", "im_mdc_mftreturnorder",
                        saveSuccessPkIds.toArray(), saveOption);
            }
        } catch (Exception e) {
            // An exception from save or delete is reported with its message as the failure text.
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
            return result;
        }
        return result;
    }

    /**
     * 获取操作选项
     *
     * @return saveOption
     */
    public static OperateOption getOperateOption() {
        // The returned option sets the ignorewarn, ignoreinteraction and ignoreValidation
        // variables to true, strictvalidation to false and WF to "false"; it is shared by the save
        // and the delete above.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(false));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }
}
