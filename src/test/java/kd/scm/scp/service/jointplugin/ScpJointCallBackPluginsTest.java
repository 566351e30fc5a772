/*
 * Drives three joint plug-ins whose call-backs read the remote reply. Each test first seeds bills
 * with store and registers a reply on DispatchServiceHelper for the service address. It then runs
 * the plug-in's execute for one bill id. Afterwards it either reads the parameters the plug-in
 * sent through onlyCall, or expects the KDBizException or KDException that a failed reply raises.
 * The module-consumption and sales-out cases share builders that seed, register the reply and run
 * in one step, so each test names only the reply it varies.
 */
package kd.scm.scp.service.jointplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.scm.scp.ScpTestSupport;

/**
 * The joint plug-ins whose call-backs read the reply: chasing plans, module consumption and
 * module deliveries.
 */
class ScpJointCallBackPluginsTest extends ScpTestSupport {

    /**
     * Service addresses the plug-ins dispatch to; registerReply and onlyCall are keyed by these
     * same strings, so each test must use the constant of the plug-in it runs.
     */
    private static final String CHASE = "scmc.pm.PurChaseService.supUpdateChase";

    private static final String DELETE_OM = "mmc.om.OmForSrmService.deleteOmBill";

    private static final String DELETE_DELIVERY = "scm.pur.IBillGenericService.unAuditAndDeleteBill";

    /**
     * Plan 501 has two rows of order PO-1. Only the first has suppliercfmstatus B and the full set
     * of source ids. The confirm test reads the first sent row and expects exactly those ids and
     * the promised quantity.
     */
    private static void chasingPlan() {
        store("{'scp_chasing_plan': [{'id': 501, 'billno': 'CP-1', 'materialentry': [{'srcbillno': 'PO-1', 'srcbillid': '101',"
                + " 'srcbillentryid': '1011', 'poentryid': '3011', 'promiseqty': 5, 'suppliercfmstatus': 'B', 'purcfmstatus': 'A'},"
                + " {'srcbillno': 'PO-1', 'suppliercfmstatus': 'A'}]}]}");
    }

    @Test
    void chasingPlanConfirmSendsTheSupplierConfirmedRows() {
        chasingPlan();
        DispatchServiceHelper.registerReply(CHASE, JSON.parse("{'success': true}"));
        new ScpChasingPlanConfirmFoCosmicStdPlugin().execute("scp_chasing_plan", new Long[] {501L}, null, null);
        // The call's first argument is a map whose 'list' holds the rows. In a row, srcbillno,
        // srcbillid and srcbillentryid become billno, billid and billentryid, poentryid 3011
        // becomes orderbillentryid, and promiseqty 5 becomes suparrivalqty.
        Map<?, ?> row = (Map<?, ?>) ((List<?>) ((Map<?, ?>) onlyCall(CHASE)[0]).get("list")).get(0);
        assertEquals("PO-1 101 1011 3011 5", row.get("billno") + " " + row.get("billid") + " " + row.get("billentryid")
                + " " + row.get("orderbillentryid") + " " + row.get("suparrivalqty"));
    }

    @Test
    void aFailedChasingPlanReplyThrowsItsMessage() {
        chasingPlan();
        // success false makes the plug-in throw, and the reply's message becomes the exception
        // message unchanged.
        DispatchServiceHelper.registerReply(CHASE, JSON.parse("{'success': false, 'message': 'order closed'}"));
        KDBizException error = assertThrows(KDBizException.class,
                () -> new ScpChasingPlanConfirmFoCosmicStdPlugin().execute("scp_chasing_plan", new Long[] {501L}, null, null));
        assertEquals("order closed", error.getMessage());
    }

    /** Real bill ids are long numbers, as the reply's successBillIds are read as Longs. */
    private static String moduleConsume(String reply) {
        // Seeds consumption 801 with one downstream link to om_mftorder. It then registers the
        // given reply, runs the un-audit plug-in and returns the link's downstreambillno
        // afterwards, so callers can tell whether the link was cleared.
        store("{'pur_moduleconsume': [{'id': 801, 'materialentry': [{'subentryentity': [{'downstreambilltype': 'om_mftorder',"
                + " 'downstreambillid': '1200000000901', 'downstreambillno': 'OM-901'}]}]}]}");
        DispatchServiceHelper.registerReply(DELETE_OM, JSON.parse(reply));
        new ScpModuleConsumeUnAuditForSelfPlugin().execute("pur_moduleconsume", new Long[] {801L}, null, null);
        return MemoryStore.find("pur_moduleconsume", 801L).getDynamicObjectCollection("materialentry").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("downstreambillno");
    }

    @Test
    void moduleConsumeUnAuditDeletesTheOmBillsAndClearsTheLinks() {
        // On success the bill number comes back as a single space, not as an empty string. The
        // sent map groups the ids under their downstream bill type, here one om_mftorder id.
        assertEquals(" ", moduleConsume("{'om_mftorder': {'isSuccess': true, 'successBillIds': [1200000000901]}}"));
        assertJson("{'om_mftorder': [1200000000901]}", onlyCall(DELETE_OM)[0]);
    }

    @Test
    void moduleConsumeUnAuditSendsTheIdsOfEachDownstreamTypeUnderThatType() {
        // Two links of different downstream types. The sent parameter has one key per type, each
        // with its own id list, even though the reply names only om_mftorder.
        store("{'pur_moduleconsume': [{'id': 801, 'materialentry': [{'subentryentity': [{'downstreambilltype': 'om_mftorder',"
                + " 'downstreambillid': '1200000000901'}, {'downstreambilltype': 'om_mftstock', 'downstreambillid': '1200000000902'}]}]}]}");
        DispatchServiceHelper.registerReply(DELETE_OM, JSON.parse("{'om_mftorder': {'isSuccess': true, 'successBillIds': [1200000000901]}}"));
        new ScpModuleConsumeUnAuditForSelfPlugin().execute("pur_moduleconsume", new Long[] {801L}, null, null);
        assertJson("{'om_mftorder': [1200000000901], 'om_mftstock': [1200000000902]}", onlyCall(DELETE_OM)[0]);
    }

    @Test
    void aFailedModuleConsumeReplyThrowsItsErrorsAndKeepsTheLinks() {
        // errorMsg maps an id to a message, and that message becomes the exception message. The
        // assertion after it shows the stored link still reads OM-901.
        KDBizException error = assertThrows(KDBizException.class,
                () -> moduleConsume("{'om_mftorder': {'isSuccess': false, 'errorMsg': {'901': 'OM-901 is audited'}}}"));
        assertEquals("OM-901 is audited", error.getMessage());
        assertEquals("OM-901", MemoryStore.find("pur_moduleconsume", 801L).getDynamicObjectCollection("materialentry").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("downstreambillno"));
    }

    private static void salOutWithDelivery(String reply) {
        // Sales-out 201 has one row with mftdirect true and one without. botp_link ties it to
        // module delivery 1201, which is the id the delete call must carry.
        store("{'pur_saloutstock': [{'id': 201, 'materialentry': [{'id': 2011, 'mftdirect': true}, {'id': 2012}]}],"
                + " 'botp_link': [{'sourceentity': 'pur_saloutstock', 'sourceid': 201, 'targetentity': 'pur_moduledelivery', 'targetid': 1201}]}");
        DispatchServiceHelper.registerReply(DELETE_DELIVERY, JSON.parse(reply));
        new ScpSalOutUnAuditDeleteModuleDeliveryForSelfPlugin().execute("pur_saloutstock", new Long[] {201L}, null, null);
    }

    @Test
    void salOutUnAuditDeletesTheLinkedModuleDeliveries() {
        salOutWithDelivery("{'success': true}");
        // The parameter names the target entity and the linked ids found through botp_link.
        assertJson("{'ids': [1201], 'entityName': 'pur_moduledelivery'}", onlyCall(DELETE_DELIVERY)[0]);
    }

    @Test
    void aFailedModuleDeliveryReplyThrowsSrmErrorCode005() {
        // A failed reply here raises KDException, not KDBizException, with error code
        // SRMERRORCODE005 and the reply's message.
        KDException error = assertThrows(KDException.class, () -> salOutWithDelivery("{'success': false, 'message': 'in use'}"));
        assertEquals("SRMERRORCODE005 in use", error.getErrorCode().getCode() + " " + error.getMessage());
    }
}
