/*
 * Reads the whole scp_extfieldmap configuration into an ordered map from receipt field to
 * sales-out field; the class holds no state.
 */
package kd.scm.scp.business;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发货单扩展字段同步配置
 */
public final class ScpSalOutStockBillHelper {

    /**
     * 扩展字段同步配置：每行一个收货单字段（receiptkey）与发货单字段（saloutkey）
     */
    public static final String EXT_FIELD_MAP = "scp_extfieldmap";

    private ScpSalOutStockBillHelper() {
    }

    /**
     * 获取发货单扩展字段同步映射
     *
     * @return {收货单扩展字段: 发货单扩展字段}，未配置时为空
     */
    public static Map<String, String> assembleAutoExtEntryPro() {
        // LinkedHashMap keeps the query's row order; if two rows share a receiptkey, the later
        // row's saloutkey replaces the earlier one.
        Map<String, String> extEntryPro = new LinkedHashMap<>(16);
        // The 1=1 filter takes every configuration row.
        DynamicObjectCollection rows = QueryServiceHelper.query(EXT_FIELD_MAP, "receiptkey,saloutkey",
                new QFilter[]{QFilter.of("1=1")});
        for (DynamicObject row : rows) {
            extEntryPro.put(row.getString("receiptkey"), row.getString("saloutkey"));
        }
        return extEntryPro;
    }
}
