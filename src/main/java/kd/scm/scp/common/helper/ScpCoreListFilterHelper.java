/*
 * Builds the check-list filters by reusing the purchase-order salesperson filter of
 * ScpBillOfBizPersonFilter.
 */
package kd.scm.scp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

/**
 * 供应商协同列表的公共过滤条件
 */
public final class ScpCoreListFilterHelper {

    private ScpCoreListFilterHelper() {
    }

    /**
     * 对账单的业务员过滤，规则同采购订单：当前用户分配了业务员时，只取这些业务员（bizperson）的单据；
     * 未分配时不限定
     *
     * @param filters 已有的过滤条件，不会被修改
     * @return 新增的过滤条件，不限定时为空
     */
    public static List<QFilter> setCheckListFilter(List<QFilter> filters) {
        // Copies orderFilter's result into a new list, so adding to the returned list never
        // touches the list orderFilter built.
        return new ArrayList<>(ScpBillOfBizPersonFilter.orderFilter());
    }
}
