/*
 * Builds the VMI dashboard rows: newinitImInventory loads the inventory rows and zeroes every
 * QTY_FIELDS column, then each doDeal method fills columns of the same rows in place. Minimum and
 * maximum come from source-list entries, in-transit and notice quantities are summed from order
 * and receipt-notice entries, and every join uses the key createorg|supplier|material. The steps
 * depend on each other: doDealQtyFiled and doDealReqQty read maxqty, and doDealStatus reads
 * avbqty, orderqty, inqty and minqty, so doDealMinMaxQty must run first and doDealStatus last.
 */
package kd.scm.scp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * VMI 看板：逐行计算 VMI 库存（pur_iminventory：createorg、supplier、material、qty 库存数量、
 * lockqty 锁定数量）的补货数据。最小、最大库存取自货源清单 pur_conmatreial 的分录
 * （material、entryusestatus、minqty、maxqty），在途数量取自已审核采购订单 scp_order 的分录，
 * 通知数量取自收货通知单 pm_receiptnotice 的分录，均按组织、供应商、物料对应。
 */
public final class ScpVMIPanelServiceHelper {

    /**
     * Every row gets these columns set to zero at load, so later steps can read them as numbers
     * even when no source entry, order or notice matches the row.
     */
    private static final String[] QTY_FIELDS = {"minqty", "maxqty", "avbqty", "supqty", "reqqty", "orderqty", "inqty"};

    private ScpVMIPanelServiceHelper() {
    }

    /**
     * 看板公共过滤条件：只取启用的库存行
     */
    public static QFilter getInitCommonQfilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 初始化 VMI 库存行
     *
     * @param invFilter 看板公共过滤条件
     * @param isAll 为 true 时不按 materialIds 限定物料
     * @param materialIds 物料id
     * @param orgIds 有权限的组织id
     * @param commonFilter 供应商、组织、状态等限定，库存行同样遵循
     * @return 每个库存行一行，数量字段初始为 0
     */
    public static DynamicObjectCollection newinitImInventory(QFilter invFilter, boolean isAll, Set<Long> materialIds,
            List<Long> orgIds, QFilter commonFilter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(invFilter);
        filters.add(commonFilter);
        // Limits rows to the permitted organisations; when isAll is true the material filter is
        // skipped, so materialIds is never read and may be null.
        filters.add(new QFilter("createorg", "in", orgIds));
        if (!isAll) {
            filters.add(new QFilter("material", "in", materialIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pur_iminventory",
                "id,createorg,supplier,material,qty,lockqty", filters.toArray(new QFilter[0]));
        // The zeroed columns are not among the queried fields; they are set on the returned rows,
        // which the doDeal methods then change in place.
        for (DynamicObject row : rows) {
            for (String field : QTY_FIELDS) {
                row.set(field, BigDecimal.ZERO);
            }
        }
        return rows;
    }

    /**
     * 最小、最大库存：取同组织、同供应商已审核（status 为 C）且启用（enable 为 "1"）的货源清单中
     * 该物料的分录，与 ScpStagingListService.getVMITodoInfos 查物料时的限定相同
     *
     * @param isAll 为 false 时只取使用状态为 "1" 的分录
     */
    public static void doDealMinMaxQty(DynamicObjectCollection rows, boolean isAll) {
        // Each result row is one source-list entry carrying its header's createorg and supplier,
        // so it can be keyed like an inventory row.
        DynamicObjectCollection entries = QueryServiceHelper.query("pur_conmatreial",
                "createorg,supplier,entryentity.material material,entryentity.entryusestatus entryusestatus,"
                        + "entryentity.minqty minqty,entryentity.maxqty maxqty",
                new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        Map<String, DynamicObject> limits = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // With isAll true every entry counts; otherwise only entries whose entryusestatus is
            // "1".
            if (isAll || "1".equals(entry.getString("entryusestatus"))) {
                // putIfAbsent keeps the first entry in query order when several share the same
                // organisation, supplier and material.
                limits.putIfAbsent(key(entry), entry);
            }
        }
        for (DynamicObject row : rows) {
            DynamicObject limit = limits.get(key(row));
            // Rows with no matching entry keep the 0 minimum and maximum set by
            // newinitImInventory.
            if (limit != null) {
                row.set("minqty", limit.getBigDecimal("minqty"));
                row.set("maxqty", limit.getBigDecimal("maxqty"));
            }
        }
    }

    /**
     * 可用数量 = 库存数量 - 锁定数量；可供应数量 = 最大库存 - 可用数量，不小于 0
     */
    public static void doDealQtyFiled(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            // Example: qty 50, lockqty 10, maxqty 100 give avbqty 40 and supqty 60; with avbqty
            // 120 the difference is -20 and max clips supqty to 0.
            BigDecimal avbqty = row.getBigDecimal("qty").subtract(row.getBigDecimal("lockqty"));
            row.set("avbqty", avbqty);
            row.set("supqty", row.getBigDecimal("maxqty").subtract(avbqty).max(BigDecimal.ZERO));
        }
    }

    /**
     * 超发数量：库存数量超出最大库存的部分；按当前库存计算，不受日期限定
     */
    public static void doDealReqQty(DynamicObjectCollection rows, Date beginDate, Date endDate) {
        for (DynamicObject row : rows) {
            // Example: qty 130 with maxqty 100 gives reqqty 30; qty 80 gives 0.
            row.set("reqqty", row.getBigDecimal("qty").subtract(row.getBigDecimal("maxqty")).max(BigDecimal.ZERO));
        }
    }

    /**
     * 在途数量：已审核采购订单分录未收货的数量（数量 - 累计收货数量）
     *
     * @param beginDate 订单日期起，null 不限
     * @param endDate 订单日期止，null 不限
     */
    public static void doDealOrderQty(DynamicObjectCollection rows, Date beginDate, Date endDate) {
        // The order's org is aliased to createorg so key() builds the same key as for inventory
        // rows; only orders in billstatus C are read.
        DynamicObjectCollection entries = QueryServiceHelper.query("scp_order",
                "org createorg,supplier,materialentry.material material,materialentry.qty qty,"
                        + "materialentry.sumreceiptqty receiptqty",
                dateFilters(new QFilter("billstatus", "=", "C"), beginDate, endDate));
        Map<String, BigDecimal> sums = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // Each entry's open quantity is clipped at zero before summing: entries 10 - 4 = 6 and
            // 5 - 0 = 5 give 11, while an over-received entry (10 - 12) adds 0 rather than -2.
            BigDecimal open = entry.getBigDecimal("qty").subtract(entry.getBigDecimal("receiptqty"));
            sums.merge(key(entry), open.max(BigDecimal.ZERO), BigDecimal::add);
        }
        // Rows without any matching order get 0.
        rows.forEach(row -> row.set("orderqty", sums.getOrDefault(key(row), BigDecimal.ZERO)));
    }

    /**
     * 通知数量：收货通知单分录的数量
     *
     * @param beginDate 单据日期起，null 不限
     * @param endDate 单据日期止，null 不限
     */
    public static void doDealInQty(DynamicObjectCollection rows, Date beginDate, Date endDate) {
        // No status filter applies here; 1=1 serves as the base filter that dateFilters can add
        // the date bounds to.
        DynamicObjectCollection entries = QueryServiceHelper.query("pm_receiptnotice",
                "org createorg,supplier,billentry.material material,billentry.qty qty",
                dateFilters(QFilter.of("1=1"), beginDate, endDate));
        Map<String, BigDecimal> sums = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            // Notice quantities are summed as they are, without clipping.
            sums.merge(key(entry), entry.getBigDecimal("qty"), BigDecimal::add);
        }
        rows.forEach(row -> row.set("inqty", sums.getOrDefault(key(row), BigDecimal.ZERO)));
    }

    /**
     * 状态：可用数量 + 在途数量 + 通知数量低于最小库存时为 A（需补货），否则为 B
     */
    public static void doDealStatus(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            // Example: avbqty 5 + orderqty 3 + inqty 0 = 8, below minqty 10, gives A; a total of
            // exactly 10 gives B because the test is strictly less than.
            BigDecimal coming = row.getBigDecimal("avbqty").add(row.getBigDecimal("orderqty")).add(row.getBigDecimal("inqty"));
            row.set("status", coming.compareTo(row.getBigDecimal("minqty")) < 0 ? "A" : "B");
        }
    }

    /**
     * Adds the bounds to the filter passed in, so that filter itself is changed; both bounds are
     * inclusive and a null bound adds nothing.
     */
    private static QFilter[] dateFilters(QFilter filter, Date beginDate, Date endDate) {
        if (beginDate != null) {
            filter.and(new QFilter("billdate", ">=", beginDate));
        }
        if (endDate != null) {
            filter.and(new QFilter("billdate", "<=", endDate));
        }
        return filter.toArray();
    }

    private static String key(DynamicObject row) {
        // Example: organisation 1, supplier 2, material 3 give "1|2|3"; the separator keeps 1|23|4
        // and 12|3|4 apart.
        return row.getString("createorg") + "|" + row.getString("supplier") + "|" + row.getString("material");
    }
}
