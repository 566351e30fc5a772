package kd.scm.scp.mservice;

import java.util.Map;

/**
 * 发货单生成、删除收货单的微服务，其他应用经 scm/scp/IPurSalOutStockToReceive 调用。
 * 每个方法返回含 "succed" 与 "message" 的结果。
 */
public interface IPurSalOutStockToReceive {

    /**
     * 采购订单分录按发货信息下推收货单，并把收货单号写回发货单分录
     */
    Map<String, Object> salOutStockToReceive(Map<String, Object> paramMap);

    /**
     * 发货单删除收货单
     */
    Map<String, Object> salOutStockDeleteReceive(Map<String, Object> paramMap);

    /**
     * 收货单删除后清空发货单分录的收货单号
     */
    Map<String, Object> receiptDeleteWriteBackSalOutStock(Map<String, Object> paramMap);
}
