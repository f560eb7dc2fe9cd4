/*
 * Tests the workflow task routes on the departments, job, rank and five employees that TaskSetup
 * creates before each test. Each test builds flows with flow or seq, starts or saves tasks as the
 * sponsor, and acts as approvers. It checks the task's state through info, its work rows through
 * works, and messages through the captured gateway output. Work rows read as "node/employee digit"
 * mapped to workState, so "0101/1" with state "0" is node 0101 waiting on employee 1.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

class TaskTest extends TaskSetup {

    @Test
    void bizFlowsAndModesAreWhatTheSponsorMayStart() throws Exception {
        flow();
        flow();
        // The two flow() calls add businesses bizNo01 and bizNo02. This call limits bizNo02 to
        // holders of the job, which the sponsor lacks and BOSS holds.
        ok("setBiz", "admin", Map.of("bizNo", "bizNo02", "bizFlowNo", "flowNo02", "bizJobs", Map.of(job, "1"), "bizState", "1"));
        assertEquals(Map.of("bizNo01", "flowNo01"), ok("getBizFlows", SPON, "{}"));
        assertEquals(Map.of("bizNo01", "flowNo01", "bizNo02", "flowNo02"), ok("getBizFlows", BOSS, "{}"));
        // getBizModes agrees with getBizFlows, giving the sponsor only the mode of flowNo01.
        List<Map<String, String>> modes = ok("getBizModes", SPON, "{}");
        assertEquals(1, modes.size());
        assertEquals("flowNo01", modes.get(0).get("bizFlowNo"));
        // scope and job must hold in the same post: the sponsor's second post holds the job, not the scope
        ok("setBiz", "admin", Map.of("bizNo", "bizNo01", "bizFlowNo", "flowNo01", "bizJobs", Map.of(job, "1"),
                "bizScope", Map.of("deptType", "2"), "bizState", "1"));
        ok("addOrgn", "admin", Map.of("orgnDept", "02", "orgnEmpId", ids.get(SPON), "orgnJobs", Map.of(job, "1")));
        assertEquals(Map.of("bizNo02", "flowNo02"), ok("getBizFlows", SPON, "{}"));
        // MATE, whose single post in 0101 has both type 2 and the job, keeps both businesses.
        assertEquals(Map.of("bizNo01", "flowNo01", "bizNo02", "flowNo02"), ok("getBizFlows", MATE, "{}"));
    }

    @Test
    void flowPreviewListsEachApprovalNodesCandidates() throws Exception {
        // FAR, who holds the job in 02, is no candidate under "all", but is one under deptLevel
        // "1", since 02 is a top department like 01.
        String flow = flow(n("01", "1", "0", null), n("0101", "0", "0", List.of(job("all", "1"))),
                n("0102", "0", "0", List.of(job("sameDept", "1"))), n("0103", "0", "0", List.of(job("deptLevel", "1"))),
                n("0104", "0", "0", List.of(job("deptType", "2"))), n("0105", "0", "0", List.of(who(THIRD))));
        Map<String, Object> body = Map.of("taskFlowNo", flow, "taskEmpId", ids.get(SPON), "taskDept", "0101");
        Map<String, List<String>> got = new TreeMap<>();
        for (Map<String, Object> node : this.<List<Map<String, Object>>>ok("flowPreview", SPON, body)) {
            // The cast is unchecked. Candidates are sorted by uid so the comparison does not
            // depend on their order.
            List<Map<String, String>> list = (List<Map<String, String>>) node.get("candidates");
            got.put((String) node.get("nodeNo"), list.stream().map(e -> e.get("empUid")).sorted().toList());
        }
        assertEquals(Map.of("0101", List.of(BOSS, MATE), "0102", List.of(MATE), "0103", List.of(BOSS, FAR),
                "0104", List.of(MATE), "0105", List.of(THIRD)), got);
        // Without taskEmpId and taskDept the preview is refused.
        assertEquals("invalidParams", fail("flowPreview", SPON, Map.of("taskFlowNo", flow)));
    }

    @Test
    void saveTaskKeepsADraftAndDelTaskRemovesOnlyDraftsOrCancelled() throws Exception {
        String flow = seq();
        // saveTask returns the draft's id. Its state is 0 and the form comes back as JSON text.
        String draft = ok("saveTask", SPON, task(flow, Map.of("amount", 5)));
        assertEquals("0", info(draft).get("taskState"));
        assertEquals("{\"amount\": 5}", info(draft).get("taskFormData"));
        String running = start(flow, Map.of());
        // A running task cannot be deleted, nor can THIRD delete the sponsor's draft.
        assertEquals("invalidParams", fail("delTask", SPON, tid(running)));
        assertEquals("invalidParams", fail("delTask", THIRD, tid(draft)));
        ok("delTask", SPON, tid(draft));
        // A deleted draft is gone, so reading it is refused.
        assertEquals("invalidParams", fail("getTaskInfo", SPON, tid(draft)));
        ok("cancelTask", SPON, tid(running));
        // After cancelling, deletion succeeds and also removes the task's work rows.
        ok("delTask", SPON, tid(running));
        assertEquals(Map.of(), works(running));
    }

    @Test
    void tasksStartedAtOnceOnTwoFlowsEachGetTheirFlowsApprover() throws Exception {
        String[] flows = {flow(n("01", "1", "0", null), n("0101", "0", "0", List.of(who(BOSS)))),
            flow(n("01", "1", "0", null), n("0101", "0", "0", List.of(who(FAR))))};
        // Thirty starts alternate between the two flows on ten threads. Even indices use the flow
        // approved by BOSS (1) and odd ones the flow approved by FAR (5), so any wrong approver on
        // a concurrently started task shows up.
        ExecutorService pool = Executors.newFixedThreadPool(10);
        List<Future<String>> started = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            String flow = flows[i % 2];
            started.add(pool.submit(() -> start(flow, Map.of())));
        }
        // shutdown lets the submitted starts finish. Future.get below waits for each one and
        // rethrows a failed start as ExecutionException.
        pool.shutdown();
        for (int i = 0; i < 30; i++) {
            assertEquals(Map.of(i % 2 == 0 ? "0101/1" : "0101/5", "0"), works(started.get(i).get()));
        }
    }

    @Test
    void newWorkTaskPicksTheFirstApproverAndTellsThem(CapturedOutput out) throws Exception {
        String flow = seq();
        String id = start(flow, Map.of());
        // At the start only the first approval node of the sequential root gets a work row; 0102
        // has none yet.
        assertEquals(Map.of("0101/1", "0"), works(id));
        assertEquals("1", info(id).get("taskState"));
        assertEquals("0101", info(id).get("taskNodeNo"));
        // The gateway message to BOSS names the task, and told finds it in the captured output.
        assertTrue(told(out, BOSS, "\"taskId\": \"" + id + "\""));
        Map<String, Object> body = task(flow, Map.of());
        body.remove("taskEmpId");
        // submitTask without taskEmpId is refused as invalid, and with an id that matches no
        // employee as denyAccess.
        assertEquals("invalidParams", fail("submitTask", SPON, body));
        body.put("taskEmpId", "nobody");
        assertEquals("denyAccess", fail("submitTask", SPON, body));
    }

    @Test
    void severalCandidatesAreAnsweredForAChoiceOrTakenFromChoseApprovers() throws Exception {
        String flow = flow(n("01", "1", "0", null), n("0101", "0", "1", List.of(job("all", "1"))));
        // With nodeIssue "1" and two holders of the job, newWorkTask answers the nodes with their
        // candidates rather than a task id.
        List<Map<String, Object>> nodes = ok("newWorkTask", SPON, task(flow, Map.of()));
        List<Map<String, String>> cands = (List<Map<String, String>>) nodes.get(0).get("candidates");
        assertEquals(List.of(BOSS, MATE), cands.stream().map(e -> e.get("empUid")).sorted().toList());
        Map<String, Object> body = task(flow, Map.of());
        body.put("candidates", List.of(Map.of("nodeNo", "0101", "empId", ids.get(THIRD))));
        // A choice that names THIRD, who is not a candidate, under empId rather than approvers is
        // refused.
        assertEquals("invalidParams", fail("newWorkTask", SPON, body));
        body.put("candidates", List.of(Map.of("nodeNo", "0101", "approvers", List.of(ids.get(BOSS), ids.get(MATE)))));
        // Naming both candidates as approvers gives each of them a pending work row on 0101.
        assertEquals(Map.of("0101/1", "0", "0101/4", "0"), works(ok("newWorkTask", SPON, body)));

        String draft = ok("saveTask", SPON, task(flow, Map.of()));
        // The choice stored for the draft through choseApprovers is used when newWorkTask then
        // starts the draft by its taskId, so only BOSS gets a row and the draft turns to state 1.
        ok("choseApprovers", SPON, Map.of("items",
                List.of(Map.of("choseTaskId", draft, "choseNodeNo", "0101", "choseEmpId", ids.get(BOSS)))));
        ok("newWorkTask", SPON, Map.of("taskId", draft, "taskEmpId", ids.get(SPON), "taskDept", "0101", "taskFlowNo", flow));
        assertEquals(Map.of("0101/1", "0"), works(draft));
        assertEquals("1", info(draft).get("taskState"));
    }

    @Test
    void taskListsNoticesAndInfo() throws Exception {
        String flow = seq();
        String id = start(flow, Map.of());
        String today = LocalDate.now().toString();
        assertEquals(List.of(id), list(BOSS, Map.of("workState", "0"), "workTaskId"));
        // BOSS approves 0101 and copies MATE, so the task leaves BOSS's pending list, reaches
        // THIRD at 0102, and shows up in MATE's inform lists below.
        ok("approveNode", BOSS, Map.of("taskId", id, "workNodeNo", "0101",
                "informSb", List.of(Map.of("empId", ids.get(MATE), "empUid", MATE))));
        assertEquals(List.of(), list(BOSS, Map.of("workState", "0"), "workTaskId"));
        assertEquals(List.of(id), list(THIRD, Map.of("workState", "0"), "workTaskId"));
        // done, in a date range
        assertEquals(List.of(id), list(BOSS, Map.of("workState", "2", "startDate", today, "endDate", today), "workTaskId"));
        // Done work is filtered by date: today's range holds the approval, while a range in 2000
        // holds nothing.
        assertEquals(List.of(), list(BOSS, Map.of("workState", "2", "startDate", "2000-01-01", "endDate", "2000-01-31"), "workTaskId"));
        // mine, by state, with paging
        String draft = ok("saveTask", SPON, task(flow, Map.of()));
        assertEquals(List.of(id), list(SPON, Map.of("taskState", "1", "endDate", today), "taskId"));
        assertEquals(List.of(id), list(SPON, Map.of("taskState", "0"), "taskId"));
        // Page 2 of size 1 over the running task and the draft: total counts 2 and items holds one
        // row.
        Map<String, Object> page = ok("getTaskList", SPON, Map.of("taskState", "all", "pageSize", 1, "pageNo", 2));
        assertEquals(2, page.get("total"));
        assertEquals(1, ((List<?>) page.get("items")).size());
        // getTaskList is refused when the body has no state filter.
        assertEquals("invalidParams", fail("getTaskList", SPON, "{}"));
        // copied to me
        Map<String, Object> body = Map.of("taskState", "1", "taskInform", "1");
        Map<String, List<Map<String, String>>> informed = ok("getInformTasks", MATE, body);
        assertEquals(List.of(id), informed.get("items").stream().map(t -> t.get("taskId")).toList());
        List<Map<String, String>> notes = ok("getInformList", MATE, Map.of("informEmpUid", MATE));
        assertEquals(List.of(id), notes.stream().map(t -> t.get("informTaskId")).toList());
        // Copying someone sets taskInform to 1 on the task, while the draft saved earlier stays in
        // state 0.
        assertEquals("1", info(id).get("taskInform"));
        assertEquals("0", info(draft).get("taskState"));
    }

    /**
     * Returns column key of the rows getTaskList answers to uid for the filters in body.
     */
    private List<String> list(String uid, Map<String, Object> body, String key) throws Exception {
        Map<String, List<Map<String, String>>> page = ok("getTaskList", uid, body);
        return page.get("items").stream().map(t -> t.get(key)).toList();
    }

    @Test
    void cancelAndUndo() throws Exception {
        String flow = seq();
        String id = start(flow, Map.of());
        // Only the sponsor may cancel. Cancelling sets the task and its open work row to state 5.
        assertEquals("invalidParams", fail("cancelTask", THIRD, tid(id)));
        ok("cancelTask", SPON, tid(id));
        assertEquals("5", info(id).get("taskState"));
        assertEquals(Map.of("0101/1", "5"), works(id));
        // the sponsor takes back a task nobody acted on
        id = start(flow, Map.of());
        assertEquals("invalidParams", fail("undoTask", THIRD, tid(id)));
        assertEquals(Map.of("0101/1", "0"), works(id));
        // Undo by the sponsor before any approver acted returns the task to state 0 and removes
        // its work rows.
        ok("undoTask", SPON, tid(id));
        assertEquals("0", info(id).get("taskState"));
        assertEquals(Map.of(), works(id));
        // an approver takes back an approval until the next approver acted
        id = start(flow, Map.of());
        approve(BOSS, id, "0101");
        // BOSS's undo reopens his row at state 0, so he can approve again.
        ok("undoTask", BOSS, work(id, "0101"));
        assertEquals(Map.of("0101/1", "0"), works(id));
        approve(BOSS, id, "0101");
        approve(THIRD, id, "0102");
        // Once THIRD has acted on 0102, neither BOSS nor the sponsor can take the task back, and
        // both rows stay approved at state 2.
        assertEquals("lostChance", fail("undoTask", BOSS, work(id, "0101")));
        assertEquals("lostChance", fail("undoTask", SPON, tid(id)));
        assertEquals(new HashMap<>(Map.of("0101/1", "2", "0102/3", "2")), works(id));
    }
}
