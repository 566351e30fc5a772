/*
 * Tests ScpReplenishReqService pushing replenishment requests to purchase orders and deleting
 * those orders again. REQUEST seeds request 11 in order status B with one entry of qty 5 already
 * carrying PO-21; the push test adds a conversion rule and attachments, and the delete tests add
 * orders and botp_link rows that tie each request to its order.
 */
package kd.scm.scp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.scm.scp.ScpTestSupport;

class ScpReplenishReqServiceTest extends ScpTestSupport {

    private static final String REQUEST = "'pur_replenishreq': [{'id': 11, 'orderstatus': 'B', 'org': {'id': 1},"
            + " 'entryentity': [{'id': 111, 'qty': 5, 'ordernum': 'PO-21'}]}]";

    /**
     * Both selectedRowList and idList name request 11.
     */
    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("selectedRowList", Collections.singletonList(new ListSelectedRow(11L)));
        params.put("idList", Arrays.asList(11L));
        return params;
    }

    @Test
    void pushesRequestsToSavedOrdersAndReplacesTheirAttachments() {
        // The rule converts entryentity to billentry; new.pdf hangs on scp_replenishreq and
        // old.pdf on pur_replenishreq, so the test can see which attachments survive.
        store("{" + REQUEST + ", 'botp_rule': [{'number': 'R1', 'source': 'pur_replenishreq', 'target': 'pm_purorderbill',"
                + " 'sourceentry': 'entryentity', 'targetentry': 'billentry'}],"
                + " 'bos_attachment': [{'entity': 'scp_replenishreq', 'billid': 11, 'panel': 'attachmentpanel', 'name': 'new.pdf'},"
                + " {'entity': 'pur_replenishreq', 'billid': 11, 'panel': 'attachmentpanel', 'name': 'old.pdf'}]}");

        new ScpReplenishReqService().replenishReqToPmOrder(params());

        // One order is created whose entry keeps source bill 11 and the request's qty 5.
        assertEquals("[pm_purorderbill{srcbillid=11, qty=5}]", rows("pm_purorderbill", "billentry.srcbillid srcbillid,billentry.qty qty").toString());
        // The pur_replenishreq attachments are replaced: old.pdf is gone and new.pdf from
        // scp_replenishreq is now listed there.
        assertEquals("[bos_attachment{name=new.pdf}]", QueryServiceHelper.query("bos_attachment", "name",
                new QFilter("entity", "=", "pur_replenishreq").toArray()).toString());
        // The push records a link from request 11 to exactly one pm_purorderbill.
        assertEquals(1, MemoryStore.targets("pur_replenishreq", 11L).get("pm_purorderbill").size());
    }

    @Test
    void aFailedPushThrows() {
        // Without a conversion rule the push fails with KDBizException.
        store("{" + REQUEST + "}");
        assertThrows(KDBizException.class, () -> new ScpReplenishReqService().replenishReqToPmOrder(params()));
    }

    @Test
    void deletesTheSavedOrdersAndResetsTheirRequestsOnly() {
        store("{" + REQUEST + ", 'pm_purorderbill': [{'id': 21, 'billstatus': 'A', 'billentry': [{'id': 211, 'srcbillid': 11}]}],"
                + " 'botp_link': [{'sourceentity': 'pur_replenishreq', 'sourceid': 11, 'targetentity': 'pm_purorderbill', 'targetid': 21}]}");
        // This second store call adds to the first: request 12 is linked to order 22 in billstatus
        // C, next to request 11 and its saved order 21.
        store("{'pur_replenishreq': [{'id': 12, 'orderstatus': 'B', 'entryentity': [{'id': 121, 'ordernum': 'PO-22'}]}],"
                + " 'pm_purorderbill': [{'id': 22, 'billstatus': 'C', 'billentry': [{'id': 221, 'srcbillid': 12}]}],"
                + " 'botp_link': [{'sourceentity': 'pur_replenishreq', 'sourceid': 12, 'targetentity': 'pm_purorderbill', 'targetid': 22}]}");

        // A null message means the call reports no failure even though order 22, being in status
        // C, is neither deleted nor reset.
        Map<String, Object> result = new ScpReplenishReqService().replenishReqDeletePmOrder(Collections.singletonMap("idList", Arrays.asList(11L, 12L)));

        assertNull(result.get("message"));
        assertNull(MemoryStore.find("pm_purorderbill", 21L));
        DynamicObject request = MemoryStore.find("pur_replenishreq", 11L);
        assertEquals("A", request.getString("orderstatus"));
        // Request 11 goes back to status A and its entry loses the order number.
        assertNull(request.getDynamicObjectCollection("entryentity").get(0).get("ordernum"));
        DynamicObject auditedOrdersRequest = MemoryStore.find("pur_replenishreq", 12L);
        // Request 12 keeps status B and PO-22 because its order was not deleted.
        assertEquals("B PO-22", auditedOrdersRequest.getString("orderstatus") + " "
                + auditedOrdersRequest.getDynamicObjectCollection("entryentity").get(0).getString("ordernum"));
    }

    @Test
    void aRefusedDeleteLeavesTheRequestsAndGivesTheMessage() {
        // Order 21 also has a downstream link to receipt 31, which makes the delete refuse.
        store("{" + REQUEST + ", 'pm_purorderbill': [{'id': 21, 'billstatus': 'A', 'billentry': [{'id': 211, 'srcbillid': 11}]}],"
                + " 'botp_link': [{'sourceentity': 'pur_replenishreq', 'sourceid': 11, 'targetentity': 'pm_purorderbill', 'targetid': 21},"
                + " {'sourceentity': 'pm_purorderbill', 'sourceid': 21, 'targetentity': 'im_purreceivebill', 'targetid': 31}]}");

        Map<String, Object> result = new ScpReplenishReqService().replenishReqDeletePmOrder(params());

        // The refusal comes back as a message mentioning the downstream link rather than an
        // exception, and request 11 stays in status B.
        assertTrue(result.get("message").toString().contains("downstream"));
        assertEquals("B", MemoryStore.find("pur_replenishreq", 11L).getString("orderstatus"));
    }
}
