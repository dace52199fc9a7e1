/*
 * Creates finished-goods receipts for one production order, found by its bill number, through a
 * BOTP push from pom_mftorder to im_mdc_mftmanuinbill using the given botpID. Without a parameter
 * list the whole order is pushed. With one, each row names a material and a quantity, and these
 * are checked before the push so that only the matching order entries are selected. After the
 * push, each requested material's generated entry is found with getManuInEntry, its quantities are
 * cut down to the requested amount, and an optional warehouse and location are applied. Every bill
 * is then saved, and the bill numbers are returned. Input checks, lookups and result building rely
 * on helpers inherited from MftCommonBusinessImpl.
 */
package kd.mmc.pom.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @ClassName MftOrderCreateManuInBusiness
 * @Description 生产工单的API服务实现类
 * Builds finished-goods receipts (im_mdc_mftmanuinbill) from one production order. Input
 * errors are returned as a map with a pom.1000xx code. Push and save failures are thrown as
 * KDBizException.
 ***/
public class MftOrderCreateManuInBusiness extends MftCommonBusinessImpl {

    private static final Log logger = LogFactory.getLog(MftOrderCreateManuInBusiness.class);

    /**
     * MftOrderCreateManuInBusiness.createManuInBill
     * 生产工单下推生成完工入库单的服务
     * <p>
     * 服务名称：工单生成完工入库单
     * 服务API：createManuInBill
     */
    public Map<String,Object> createManuInBill(String orderBillno,List<Map<String,Object>> paramList,String botpID) {

        // Without a bill number no lookup is tried, and code pom.100001 is returned.
        if(StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager.loadKDString("传入的生产工单单据号不允许为空!",
                    "MftOrderCreateManuInBusiness_01", "mmc-pom-business", new Object[0]);
            String errorCode = "pom.100001";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        //1、找工单单据号
        Set<Long> orderIDSet = this.getOrderID(orderBillno);
        // The bill number must resolve to exactly one order. None gives pom.100002, and more than
        // one gives pom.100003.
        if(orderIDSet.isEmpty()) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单单据号[%1$s]无法在系统找到对应的单据信息!",
                    "MftOrderCreateManuInBusiness_02", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100002";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }
        if(orderIDSet.size()>1) {
            String errorString = String.format(ResManager.loadKDString("传入的生产工单单据号[%1$s]在系统中存在多张工单信息!",
                    "MftOrderCreateManuInBusiness_03", "mmc-pom-business", new Object[0]), orderBillno);
            String errorCode = "pom.100003";
            return genReturnMap(errorString, Boolean.FALSE, errorCode);
        }

        logger.info("工单生成入库单:"+orderBillno+"-"+botpID);
        logger.info("工单生成入库单:"+orderBillno+"-"+botpID);

        Long orderID = orderIDSet.iterator().next();
        //需要下推的单据
        List<ListSelectedRow> needPushRows = new ArrayList<ListSelectedRow>(16);
        // The map stays empty when no parameter list is given; it is read only in the later loop,
        // which also needs a non-empty list.
        Map<String,Long> materialMap = new HashMap<String,Long>(16);
        //2、是否传入了信息
        if(!isEmptyList(paramList)) {
            // Order entries are keyed by material id, as the lookup with materalID below shows,
            // and each value carries the "entryid" used to select the row.
            Map<Long, Map<String,Object>> orderEntryMap = this.getOrderEntryData(orderID);

            //需要执行多行数据下推
            Set<String> materialNumberSet = new HashSet<String>(paramList.size());

            //检查传入的物料和数量
            for(int i=0;i<paramList.size();i++) {
                Map<String,Object> listMap = paramList.get(i);
                String materialNumber = getMaterialNumber(listMap);
                // Only an exact empty string counts as a blank material here.
                if ("".equals(materialNumber)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料[%1$s]不允许为空!",
                            "MftOrderCreateManuInBusiness_04", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100004";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                BigDecimal compQty = getInQty(listMap);
                // Quantities of zero or below are rejected; for example, 0 or -1 returns
                // pom.100005.
                if (compQty.compareTo(ZERO) <= 0) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料[%1$s]的完工入库数量[%2$s]小于等于0.",
                            "MftOrderCreateManuInBusiness_05", "mmc-pom-business", new Object[0]), materialNumber, compQty);
                    String errorCode = "pom.100005";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                materialNumberSet.add(materialNumber);
            }
            //检查物料是否重复
            if (materialNumberSet.size() != paramList.size()) {
                String errorString = ResManager.loadKDString("传入的物料可能存在重复项，请查证!",
                        "MftOrderCreateManuInBusiness_06", "mmc-pom-business", new Object[0]);
                String errorCode = "pom.100006";
                return genReturnMap(errorString, Boolean.FALSE, errorCode);
            }

            materialMap = this.getMaterialID(materialNumberSet);

            //判断下推请求的物料编码是否都存在
            for(String materialNumber:materialNumberSet) {
                //为空--说明系统中无此物料
                Long materalID = materialMap.get(materialNumber);
                // A null or zero id both mean the material number is unknown.
                if(materalID==null||materalID.equals(0L)) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s]在系统中不存在!",
                            "MftOrderCreateManuInBusiness_07", "mmc-pom-business", new Object[0]), materialNumber);
                    String errorCode = "pom.100007";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }
                //判断下推请求的物料编码在工单中是存在的
                Map<String,Object> orderdataMap = orderEntryMap.get(materalID);
                if(orderdataMap==null) {
                    String errorString = String.format(ResManager.loadKDString("传入的物料编码[%1$s]在工单[%2$s]的分录中不存在!",
                            "MftOrderCreateManuInBusiness_08", "mmc-pom-business", new Object[0]), materialNumber,orderBillno);
                    String errorCode = "pom.100008";
                    return genReturnMap(errorString, Boolean.FALSE, errorCode);
                }

                // The entry id is used directly when it is a Long; otherwise it is parsed from its
                // string form.
                Long entryID = orderdataMap.get("entryid") instanceof Long?(Long)orderdataMap.get("entryid"):Long.parseLong(orderdataMap.get("entryid").toString());

                // Each requested material selects exactly its own treeentryentity row of the
                // order.
                ListSelectedRow srcBil = new ListSelectedRow(orderID);
                srcBil.setEntryEntityKey("treeentryentity");
                srcBil.setEntryPrimaryKeyValue(entryID);
                needPushRows.add(srcBil);

            }
        }else {
            // With no entry key set, the whole order is pushed, and the conversion rule decides
            // which entries become receipt rows.
            ListSelectedRow srcBil = new ListSelectedRow(orderID);
            needPushRows.add(srcBil);
        }
        if(needPushRows.isEmpty()) {
            return genReturnMap("no push datas", Boolean.TRUE, "0");
        }
        //下推完工入库单
        PushArgs pushArgs = genPushArgs("pom_mftorder", "im_mdc_mftmanuinbill", botpID);
        pushArgs.setSelectedRows(needPushRows);
        final ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
        String targetBillNoStr = "";
        // Unlike the input checks, a failed push is thrown as KDBizException instead of being
        // returned as a map.
        if(!pushResult.isSuccess()) {
            logger.info("工单生成完工入库单失败:"+getErrByRes(pushResult));
            throw new KDBizException(new ErrorCode("createManuInBill", getErrByRes(pushResult)));
        }else {
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,targetMainType);

            // A push can succeed yet produce no bill, and this is reported with the order number
            // as a hint to check the conversion rule.
            if(targetBillObjs.isEmpty()) {
                String errorString = String.format(ResManager.loadKDString("完工入库单未生成，请检查生产工单-完工入库单的转换规则！[%1$s]",
                        "MftOrderCreateManuInBusiness_13", "mmc-pom-business", new Object[0]), orderBillno);
                throw new KDBizException(new ErrorCode("createManuInBill", errorString));
            }

            if (!isEmptyList(paramList)) {//传有数据，肯定与生产工单物料是对应上了，才下推的
            	for(int i=0;i<paramList.size();i++) {
            		Map<String,Object> listMap = paramList.get(i);
            		String materialNumber = getMaterialNumber(listMap);
            		Long materalID = materialMap.get(materialNumber);

            		// Requested materials are validated against the order, but the conversion may
            		// still drop an entry, which is caught just below.
            		DynamicObject manuInEntryDy = getManuInEntry(targetBillObjs,materalID);

            		if(manuInEntryDy ==null) {
            			String errorString = String.format(ResManager.loadKDString("生成的完工入库单不存在物料：[%1$s]",
            					"MftOrderCreateManuInBusiness_10", "mmc-pom-business", new Object[0]), materialNumber);
            			throw new KDBizException(new ErrorCode("createManuInBill", errorString));
            		}

            		BigDecimal compQty = getInQty(listMap);
            		BigDecimal inQty = manuInEntryDy.getBigDecimal("qty");

            		// The requested quantity may not exceed what the conversion produced. With 10
            		// generated, a request of 12 throws, a request of 6 lowers the row to 6, and a
            		// request of 10 leaves it unchanged.
            		if(inQty.compareTo(compQty)<0) {
            			String errorString = String.format(ResManager.loadKDString("生成的完工入库单的物料：[%1$s],可入库数[%2$s]小于本次待入库数[%3$s]",
            					"MftOrderCreateManuInBusiness_11", "mmc-pom-business", new Object[0]), materialNumber,inQty,compQty);
            			throw new KDBizException(new ErrorCode("createManuInBill", errorString));
            		}
            		if (inQty.compareTo(compQty) > 0) {
            			// All three quantities are first set to the requested amount. When the
            			// unit, base unit and material are all present, baseqty and receivalqty
            			// are then recomputed with UnitConvertHelper.calculateNewQty from the base
            			// unit, entry unit and material master.
            			manuInEntryDy.set("qty", compQty);
            			manuInEntryDy.set("baseqty", compQty);
            			manuInEntryDy.set("receivalqty", compQty);
            			DynamicObject baseunit = manuInEntryDy.getDynamicObject("baseunit");
            			DynamicObject material = manuInEntryDy.getDynamicObject("material");
            			DynamicObject unit = manuInEntryDy.getDynamicObject("unit");
            			if (unit != null && baseunit != null && material != null) {
            				DynamicObject masterid = material.getDynamicObject("masterid");
            				StringBuilder errMsg = new StringBuilder();
            				BigDecimal baseqty = UnitConvertHelper.calculateNewQty(compQty,
            						(Long) baseunit.getPkValue(),
            						(Long) unit.getPkValue(),
            						(Long) masterid.getPkValue(),
            						errMsg);
            				manuInEntryDy.set("baseqty", baseqty);
            				manuInEntryDy.set("receivalqty", baseqty);
            			}
            		}

            		DynamicObject warehouse = getWarehouse(listMap);

            		// The old location is cleared when the warehouse changes, so that a location
            		// from the converted warehouse is not kept. A location given in the row is
            		// then set after the warehouse for that reason.
            		if (warehouse != null) {
            			manuInEntryDy.set("warehouse", warehouse);
            			manuInEntryDy.set("location",null);
            		}

            		DynamicObject location = getLocation(listMap);
            		if (location!= null) {
            			manuInEntryDy.set("location", location);
            		}

            	}
            }

            OperateOption create = OperateOption.create();
            create.setVariableValue("ignorewarn", "true");
            create.setVariableValue("ignoreinteraction", "true");
            // Warnings and interactions are skipped during the save, and all generated bills are
            // saved in one call.
            OperationResult saveOperate = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill",
                    targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]),
                    create);
            // A failed save is thrown with the operation's error details, and no bills are deleted
            // here.
            if (!saveOperate.isSuccess()) {
            	throw new KDBizException(new ErrorCode("createManuInBill", String.format(ResManager.loadKDString("操作失败,保存完工入库单出现异常：%1$s",
									"MftOrderCreateManuInBusiness_12", "mmc-pom-business", new Object[0]),
							getErrDetail(saveOperate))));
            }
            // On success the generated bill numbers are returned as the message of the result map,
            // with code "0".
            targetBillNoStr = getTargetBillNoString(targetBillObjs);
        }
        return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
    }

    /**
     * Scans the billentry rows of every generated bill in order and returns the first row whose
     * material master id equals materalID, or null when none matches. Each row must have a
     * material with a masterid set, or the lookup fails.
     */
    private DynamicObject getManuInEntry(List<DynamicObject> targetBillObjs,Long materalID) {
        for (DynamicObject targetBillObj:targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");

            for(int i=0;i<coll.size();i++) {
                DynamicObject dy = coll.get(i);
                Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
                if(entryMaterialID.equals(materalID))
                    return dy;
            }
        }
        return null;
    }
}
