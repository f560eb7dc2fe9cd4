/*
 * Runs approval tasks through the engine routes, using TaskSetup's people, flows and helpers to
 * start tasks, approve nodes and read work records and notices. works maps keys that begin with a
 * node number to a state. In these checks, "0" means waiting, "2" approved, "3" passed over and
 * "4" rejected. The CapturedOutput parameter lets told and messages check which person was sent
 * which notice.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.system.CapturedOutput;

class EngineTest extends TaskSetup {

    @Test
    void approveNodeMovesOnAndTheLastEndsTheTask(CapturedOutput out) throws Exception {
        // THIRD is not an approver of 0101, so only BOSS can act there.
        String id = start(seq(), Map.of());
        assertEquals("denyAccess", fail("approveNode", THIRD, work(id, "0101")));
        approve(BOSS, id, "0101");
        // After BOSS approves, 0101 reads "2" and the task moves on to 0102 for THIRD, who is
        // notified.
        assertEquals(Map.of("0101/1", "2", "0102/3", "0"), works(id));
        assertEquals("0102", info(id).get("taskNodeNo"));
        assertTrue(told(out, THIRD, "n0102"));
        // Submitting the last node completes the task, and the sponsor receives state "2".
        ok("submitNode", THIRD, work(id, "0102"));
        assertEquals("2", info(id).get("taskState"));
        assertTrue(told(out, SPON, "\"taskState\": \"2\""));
    }

    @Test
    void oneOfManyTakesTheFirstBranchWhoseConditionHolds() throws Exception {
        // Node 0101 has style "2" and picks the child of the first condition that holds. An amount
        // of 5000 passes "> 1000" and opens 010101; 500 fails it and opens 010102.
        Map<String, Object> rules = Map.of("joint", ",", "event", List.of("{amount} > 1000", "{amount} > 100"));
        String flow = flow(n("01", "1", "0", null), n("0101", "2", "0", rules),
                n("010101", "0", "0", List.of(who(BOSS))), n("010102", "0", "0", List.of(who(THIRD))));
        assertEquals(Map.of("010101/1", "0"), works(start(flow, Map.of("amount", 5000))));
        String id = start(flow, Map.of("amount", 500));
        assertEquals(Map.of("010102/3", "0"), works(id));
        // With 50, no condition holds, so the task cannot start.
        assertEquals("isLostWay", fail("newWorkTask", SPON, task(flow, Map.of("amount", 50))));
        approve(THIRD, id, "010102");
        assertEquals("2", info(id).get("taskState"));
    }

    @Test
    void parallelWaitsForAllChildrenCountersignForAllApprovers() throws Exception {
        // 0101 is a parallel node with two children. 0102 has two approvers marked "3", and 0103
        // has two approvers with no mark.
        String flow = flow(n("01", "1", "0", null), n("0101", "3", "0", null),
                n("010101", "0", "0", List.of(who(BOSS))), n("010102", "0", "0", List.of(who(THIRD))),
                n("0102", "0", "3", List.of(who(BOSS), who(THIRD))), n("0103", "0", "0", List.of(who(BOSS), who(MATE))));
        String id = start(flow, Map.of());
        // Both parallel children open at once.
        assertEquals(Map.of("010101/1", "0", "010102/3", "0"), works(id));
        approve(THIRD, id, "010102");
        // After one child is approved, the parent waits; 0102 opens only after BOSS approves the
        // other child.
        assertEquals(Map.of("010101/1", "0", "010102/3", "2"), works(id));
        approve(BOSS, id, "010101");
        assertEquals("0", works(id).get("0102/1"));
        assertEquals("0", works(id).get("0102/3"));
        approve(BOSS, id, "0102");
        // With one of its two approvers done, 0102 stays open and 0103 is not created yet.
        assertEquals("0", works(id).get("0102/3"));
        assertEquals(null, works(id).get("0103/1"));
        approve(THIRD, id, "0102");
        // The second approval of 0102 opens 0103.
        assertEquals("0", works(id).get("0103/1"));
        // one of several approvers of a plain node is enough; the others lose their turn
        approve(MATE, id, "0103");
        // MATE's approval closes 0103, and BOSS's record there reads "3".
        assertEquals("3", works(id).get("0103/1"));
        assertEquals("2", info(id).get("taskState"));
        // a parallel top node ends the task once its last child is approved
        String top = flow(n("01", "3", "0", null), n("0101", "0", "0", List.of(who(BOSS))),
                n("0102", "0", "0", List.of(who(THIRD))));
        String one = start(top, Map.of());
        approve(BOSS, one, "0101");
        approve(THIRD, one, "0102");
        // Approving both children of the parallel top completes the task.
        assertEquals("2", info(one).get("taskState"));
    }

    @Test
    void rejectNodeEndsTheTaskAndSkipsPendingParallelNodes(CapturedOutput out) throws Exception {
        String flow = flow(n("01", "1", "0", null), n("0101", "3", "0", null),
                n("010101", "0", "0", List.of(who(BOSS))), n("010102", "0", "0", List.of(who(THIRD))));
        String id = start(flow, Map.of());
        // MATE is not an approver of 010101, so the rejection is refused.
        assertEquals("denyAccess", fail("rejectNode", MATE, work(id, "010101")));
        ok("rejectNode", BOSS, work(id, "010101"));
        assertEquals("4", info(id).get("taskState"));
        // The rejected record reads "4", its pending parallel sibling reads "3", and the sponsor
        // receives state "4".
        assertEquals(Map.of("010101/1", "4", "010102/3", "3"), works(id));
        assertTrue(told(out, SPON, "\"taskState\": \"4\""));
    }

    @Test
    void handoversPassTheNodeOn(CapturedOutput out) throws Exception {
        String id = start(seq(), Map.of());
        approve(BOSS, id, "0101");
        // probe: an earlier approver is asked again and hands back
        ok("probeNode", THIRD, Map.of("taskId", id, "workNodeNo", "0102", "choseNodeNo", "0101"));
        assertEquals(Map.of("0101/1", "0", "0101/1/1", "2", "0102/3", "1"), works(id));
        approve(BOSS, id, "0101");
        assertEquals("0", works(id).get("0102/3"));
        // front: asked forward, comes back; never to oneself
        assertEquals("invalidParams", fail("frontNode", THIRD, hand(id, THIRD)));
        ok("frontNode", THIRD, hand(id, MATE));
        // MATE is notified once and gets a waiting record, and THIRD's record reads "1" until MATE
        // approves.
        assertEquals(1, messages(out, MATE, id));
        assertEquals("1", works(id).get("0102/3"));
        assertEquals("0", works(id).get("0102/4"));
        approve(MATE, id, "0102");
        assertEquals("0", works(id).get("0102/3"));
        // behind: handed on for good
        ok("behindNode", THIRD, hand(id, FAR));
        // THIRD's record closes as "2", and FAR receives a waiting record.
        assertEquals("2", works(id).get("0102/3"));
        assertEquals("0", works(id).get("0102/5"));
        // forgo: given up to another
        long boss = messages(out, BOSS, id);
        ok("forgoNode", FAR, hand(id, BOSS));
        assertEquals(boss + 1, messages(out, BOSS, id));
        // FAR's record reads "3" after giving up the node, and BOSS's approval completes the task.
        assertEquals("3", works(id).get("0102/5"));
        approve(BOSS, id, "0102");
        assertEquals("2", info(id).get("taskState"));
    }

    /**
     * The employee field is TaskSetup's id of the target person, looked up by user; every handover
     * here acts on node 0102.
     */
    private Map<String, Object> hand(String taskId, String uid) {
        return Map.of("taskId", taskId, "workNodeNo", "0102", "employee", ids.get(uid));
    }
}
