/*
 * Stand-in for the shared supply-chain library: reads joint replies. showcallBackMessage reports
 * (logs) the reply's value under the key; cleanAutoRecBillno clears materialentry.autorecbillno
 * on the sales-out bills (scp_saloutstock) where it holds a bill number that the reply lists
 * under the key.
 */
package kd.scm.sccore.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;

public final class MultiDataHandleResultAnalysisUtils {

    private static final Log log = LogFactory.getLog(MultiDataHandleResultAnalysisUtils.class);

    private MultiDataHandleResultAnalysisUtils() {
    }

    public static void showcallBackMessage(MultiDataHandleResult result, String key) {
        log.info("{}: {}", key, value(result, key));
    }

    public static void cleanAutoRecBillno(MultiDataHandleResult result, String key) {
        Object value = value(result, key);
        List<String> billNos = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(billNo -> billNos.add(String.valueOf(billNo)));
        } else if (value != null) {
            billNos.add(String.valueOf(value));
        }
        if (billNos.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_saloutstock", "id,materialentry.autorecbillno",
                new QFilter("materialentry.autorecbillno", "in", billNos).toArray());
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("materialentry").stream()
                    .filter(row -> billNos.contains(row.getString("autorecbillno")))
                    .forEach(row -> row.set("autorecbillno", ""));
        }
        SaveServiceHelper.save(bills);
    }

    private static Object value(MultiDataHandleResult result, String key) {
        Object reply = result.getMessage() == null ? null : JSON.parse(result.getMessage());
        return reply instanceof Map ? ((Map<?, ?>) reply).get(key) : null;
    }
}
