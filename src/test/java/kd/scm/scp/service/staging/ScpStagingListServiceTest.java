/*
 * Checks the to-do lists that ScpStagingListService builds for a supplier user: VMI rows below
 * their minimum, orders to confirm or send, chasing plans, and checks. Every test seeds user 7 as
 * business partner 77 with org 1 permitted. Bill headers built from HEAD are in status C, org 1
 * and supplier 61 of partner 77, and are dated relative to today. Each result is compared as the
 * toString of the returned map or id list.
 */
package kd.scm.scp.service.staging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.scm.scp.ScpTestSupport;

class ScpStagingListServiceTest extends ScpTestSupport {

    /** User 7 is partner 77 and may see org 1. */
    private static final String USER = "'bos_bizpartneruser': [{'user': 7, 'bizpartner': 77}], 'perm_userorg': [{'user': 7, 'org': 1}]";

    /**
     * HEAD ends inside an open quote for billdate, so callers append a yyyy-MM-dd date and then
     * the closing quote.
     */
    private static final String HEAD = "'billstatus': 'C', 'org': {'id': 1}, 'supplier': {'id': 61, 'bizpartner': 77}, 'billdate': '";

    /**
     * Formats today minus the given days as yyyy-MM-dd. For example, daysAgo(80) falls inside the
     * three-month window and daysAgo(100) falls outside it.
     */
    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    void listsVmiRowsBelowTheirMinimumCountingStockOrdersAndNotices() {
        String supplier = "'createorg': {'id': 1}, 'supplier': {'id': 61, 'bizpartner': 77}, 'status': 'C', 'enable': true";
        // The first consignment list is the same supplier with enable false, and its minimum of 1
        // for material 501 goes unused. The enabled list sets a minimum of 10 for both 501 and
        // 502.
        store("{" + USER + ", 'pur_conmatreial': [{" + supplier.replace("true", "false") + ", 'entryentity': ["
                + "{'material': 501, 'entryusestatus': '1', 'minqty': 1, 'maxqty': 50}]}, {" + supplier + ", 'entryentity': ["
                + "{'material': 501, 'entryusestatus': '1', 'minqty': 10, 'maxqty': 50},"
                + "{'material': 502, 'entryusestatus': '1', 'minqty': 10, 'maxqty': 50}]}],"
                + " 'pur_iminventory': [{'id': 701, " + supplier + ", 'material': 501, 'qty': 5, 'lockqty': 1},"
                + " {'id': 702, " + supplier + ", 'material': 502, 'qty': 5, 'lockqty': 1}],"
                + " 'scp_order': [{'billstatus': 'C', 'org': 1, 'supplier': 61,"
                + " 'materialentry': [{'material': 502, 'qty': 6, 'sumreceiptqty': 2}]}],"
                + " 'pm_receiptnotice': [{'org': 1, 'supplier': 61, 'billentry': [{'material': 502, 'qty': 2}]}]}");

        // Material 501: stock 5 less lock 1 is 4, below 10, so 701 is listed. Material 502 also
        // counts 6-2=4 still to receive on order and 2 on a notice: 4+4+2=10, not below 10, so 702
        // is not listed.
        assertEquals("{ids=[701]}", new ScpStagingListService().getVMITodoInfos().toString());
    }

    @Test
    void listsOrdersToConfirmAndOrdersToSend() {
        store("{" + USER + ", 'scp_order': [{'id': 401, " + HEAD + today() + "', 'cfmstatus': 'A',"
                + " 'materialentry': [{'rowlogstatus': 'C', 'entrystatus': 'A'}]},"
                + " {'id': 402, " + HEAD + today() + "', 'cfmstatus': 'B', 'materialentry': [{'rowlogstatus': ' ', 'entrystatus': 'A'}]}]}");

        // 401 is unconfirmed (cfmstatus A) and is listed only under unConfirm. 402 is confirmed
        // and its entry's rowlogstatus is blank, so it is listed under unSend.
        assertEquals("{unSend=[402], unConfirm=[401]}", new ScpStagingListService().getOrderTodoInfos().toString());
    }

    @Test
    void listsOnlyBillsOfTheLastThreeMonths() {
        store("{" + USER + ", 'scp_order': [{'id': 401, " + HEAD + daysAgo(80) + "', 'cfmstatus': 'A'},"
                + " {'id': 402, " + HEAD + daysAgo(100) + "', 'cfmstatus': 'A'}]}");

        // 80 days back is inside the window and 100 days back is not.
        assertEquals("[401]", new ScpStagingListService().getOrderTodoInfos().get("unConfirm").toString());
    }

    @Test
    void withoutAnyPermittedOrgNoOrderIsListed() {
        // User 7 has no perm_userorg row, so the list is empty even though the order matches
        // otherwise.
        store("{'bos_bizpartneruser': [{'user': 7, 'bizpartner': 77}], 'scp_order': [{'id': 401, " + HEAD + today() + "', 'cfmstatus': 'A'}]}");

        assertEquals("[]", new ScpStagingListService().getOrderTodoInfos().get("unConfirm").toString());
    }

    @Test
    void listsOnlyTheOrdersOfTheBusinessPersonsAssignedToTheUser() {
        // Once the user has a scp_userbizperson row, only orders whose bizperson is assigned to
        // the user (81) are listed.
        store("{" + USER + ", 'scp_userbizperson': [{'user': 7, 'bizperson': 81}], 'scp_order': ["
                + "{'id': 401, " + HEAD + today() + "', 'cfmstatus': 'A', 'bizperson': {'id': 81}},"
                + "{'id': 402, " + HEAD + today() + "', 'cfmstatus': 'A', 'bizperson': {'id': 82}}]}");

        assertEquals("[401]", new ScpStagingListService().getOrderTodoInfos().get("unConfirm").toString());
    }

    @Test
    void listsChasingPlansTheSupplierHasNotConfirmedOrThePurchaserRejected() {
        store("{" + USER + ", 'scp_chasing_plan': [{'id': 501, " + HEAD + today() + "', 'materialentry': [{'suppliercfmstatus': 'B', 'purcfmstatus': 'C'}]},"
                + " {'id': 502, " + HEAD + today() + "', 'materialentry': [{'suppliercfmstatus': 'B', 'purcfmstatus': 'B'}]}]}");

        // Plan 501 is listed because the purchaser's status is C. Plan 502, confirmed on both
        // sides with B, is not.
        assertEquals("{unConfirm=[501]}", new ScpStagingListService().getChasingPlanTodoInfos().toString());
    }

    @Test
    void listsChecksToConfirmAndChecksToInvoice() {
        store("{" + USER + ", 'scp_check': [{'id': 601, " + HEAD + today() + "', 'origin': '2', 'cfmstatus': 'A'},"
                + " {'id': 602, " + HEAD + today() + "', 'origin': '1', 'cfmstatus': 'B', 'invstatus': 'A'},"
                + " {'id': 603, " + HEAD + today() + "', 'origin': '1', 'cfmstatus': 'A'}]}");

        // Check 601 (origin 2, cfmstatus A) is to confirm, and 602 (origin 1, confirmed, invstatus
        // A) is to invoice. 603 (origin 1, unconfirmed) is in neither list. unInvioce is the key
        // exactly as the service returns it.
        assertEquals("{unInvioce=[602], unConfirm=[601]}", new ScpStagingListService().getCheckTodoInfos().toString());
    }
}
