/*
 * Drives the mode, business and flow-node routes as user u1 of the company BizTest. The helpers
 * read lists through the routes, and task inserts a task row directly so that the in-use checks
 * can be exercised. Each test builds its own tree, because ApiTest removes the company's rows
 * before and after every test.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BizTest extends ApiTest {

    /**
     * The body is passed on as the list filter.
     */
    private List<Map<String, String>> modes(String body) throws Exception {
        return ok("getModeList", "u1", body);
    }

    /**
     * Searches the unfiltered list, so a disabled mode returns null here, because the default list
     * leaves state "0" out.
     */
    private Map<String, String> mode(String id) throws Exception {
        return modes("{}").stream().filter(m -> id.equals(m.get("modeId"))).findFirst().orElse(null);
    }

    /**
     * Sorting makes the comparison independent of the route's order; for example, ["0102", "01"]
     * gives "01,0102".
     */
    private String ids(List<Map<String, String>> rows, String key) {
        return rows.stream().map(r -> r.get(key)).sorted().collect(Collectors.joining(","));
    }

    private List<Map<String, String>> bizs(String body) throws Exception {
        return ok("getBizList", "u1", body);
    }

    /**
     * Every call uses taskId t1, so each test deletes this row before inserting another. The mode
     * id is embedded in the taskMode JSON, which is where the removal checks look for it.
     */
    private void task(String flowNo, String modeId) {
        jdbc.update("INSERT INTO FF_TASK (taskId, taskComp, taskFlowNo, taskMode) VALUES ('t1', ?, ?, ?)", comp(),
                flowNo, "{\"modeId\": \"" + modeId + "\"}");
    }

    /** A tree of modes: codes, the top's business, the parent's settings, names, moves, tags. */
    @Test
    void modeTree() throws Exception {
        // Single quotes are turned into double quotes to form JSON. The two tops receive codes 01
        // and 02, and children of 01 receive 0101, 0102 and so on.
        ok("addMode", "u1", "{'modeName':'A','modePid':'0','modeType':'0','modeTag':'ta'}".replace('\'', '"'));
        ok("addMode", "u1", "{\"modeName\":\"B\",\"modePid\":\"0\",\"modeTag\":\"tb\"}");
        ok("addMode", "u1", "{\"modeName\":\"A1\",\"modePid\":\"01\"}");
        ok("addMode", "u1", "{\"modeName\":\"A2\",\"modePid\":\"01\"}");
        // A name already used under the same parent is refused.
        assertEquals("duplicateName", fail("addMode", "u1", "{\"modeName\":\"A2\",\"modePid\":\"01\"}"));
        Map<String, String> top = mode("01");
        // A top mode gets business, form and template numbers derived from its code, and tier 1.
        assertEquals("bizNo01 formNo01 tmplNo01 1",
                top.get("modeBizNo") + " " + top.get("modeFormNo") + " " + top.get("modeTmplNo") + " " + top.get("modeTier"));
        // Each top creates one business row; two tops give two rows, and children added with no
        // flags add none.
        assertEquals("bizNo01:flowNo01,bizNo02:flowNo02", bizs("{}").stream()
                .map(b -> b.get("bizNo") + ":" + b.get("bizFlowNo")).sorted().collect(Collectors.joining(",")));
        Map<String, String> child = mode("0102");
        // The child takes its parent's tag and business number, one tier deeper.
        assertEquals("01 ta bizNo01 2", child.get("modePid") + " " + child.get("modeTag") + " "
                + child.get("modeBizNo") + " " + child.get("modeTier"));
        // The name filter is a substring match, so "A" finds A, A1 and A2, while "A1" finds only
        // 0101.
        assertEquals("01,0101,0102", ids(modes("{\"modeName\":\"A\"}"), "modeId"));
        assertEquals("0101", ids(modes("{\"modeName\":\"A1\"}"), "modeId"));

        // setMode: a taken name is refused; a new tag reaches the whole family
        assertEquals("duplicateName", fail("setMode", "u1", "{\"modeId\":\"0101\",\"modePid\":\"01\",\"modeName\":\"A2\"}"));
        ok("setMode", "u1", "{\"modeId\":\"01\",\"modePid\":\"0\",\"modeName\":\"C\",\"modeTag\":\"tc\"}");
        assertEquals("C tc tc", mode("01").get("modeName") + " " + mode("01").get("modeTag") + " " + mode("0102").get("modeTag"));

        // moveMode: a new code under the new parent, with its tag; a name taken there is refused
        ok("moveMode", "u1", "{\"modeId\":\"0102\",\"modePid\":\"02\"}");
        // Moved under 02, which had no children, mode 0102 becomes 0201 and takes B's tag tb.
        Map<String, String> moved = mode("0201");
        assertEquals("A2 02 tb", moved.get("modeName") + " " + moved.get("modePid") + " " + moved.get("modeTag"));
        // A1 now also exists under 02, so moving the other A1 there is refused.
        ok("addMode", "u1", "{\"modeName\":\"A1\",\"modePid\":\"02\"}");
        assertEquals("duplicateName", fail("moveMode", "u1", "{\"modeId\":\"0101\",\"modePid\":\"02\"}"));

        // a child added without flags inherits: removing it keeps the parent's business, form and template
        jdbc.update("INSERT INTO FF_TMPL (tmplComp, tmplNo) VALUES (?, 'tmplNo01')", comp());
        // A form and a template row exist for the parent's numbers before the child is removed.
        jdbc.update("INSERT INTO FF_FORM (formComp, formNo, formIdx) VALUES (?, 'formNo01', 0)", comp());
        // The removed child inherited everything, so the one business, one form and one template
        // row of the parent remain: 1 + 1 + 1 = 3.
        ok("delMode", "u1", "{\"modeId\":\"0101\"}");
        assertEquals(3, jdbc.queryForObject("SELECT (SELECT COUNT(*) FROM FF_BIZ WHERE bizComp = ? AND bizNo = 'bizNo01')"
                + " + (SELECT COUNT(*) FROM FF_FORM WHERE formComp = ?) + (SELECT COUNT(*) FROM FF_TMPL WHERE tmplComp = ?)",
                Integer.class, comp(), comp(), comp()));

        // moveMode takes the family along: codes, parents, tiers and tag; inherited numbers follow
        ok("addMode", "u1", "{\"modeName\":\"A3\",\"modePid\":\"0201\"}");
        // 01 has no children by now, so 02 becomes 0101, its children 0201 and 0202 become 010101
        // and 010102, and A3 (020101) becomes 01010101.
        ok("moveMode", "u1", "{\"modeId\":\"02\",\"modePid\":\"01\"}");
        assertEquals("01,0101,010101,01010101,010102", ids(modes("{}"), "modeId"));
        // The sorted parents are 0 for 01, 01 for 0101, 0101 twice for its two children, and
        // 010101 for the deepest mode.
        assertEquals("0,01,0101,0101,010101", ids(modes("{}"), "modePid"));
        // The deepest mode is now at tier 4 and has the new top's tag tc. Its business number is
        // still B's bizNo02, inherited through B.
        assertEquals("4 tc bizNo02", mode("01010101").get("modeTier") + " " + mode("01010101").get("modeTag") + " "
                + mode("01010101").get("modeBizNo"));
        // Moved straight under 01, next to B (0101), A2 becomes 0102, and A3 becomes 010201 with
        // tier 3. A3 now inherits bizNo01 from the new line of parents.
        ok("moveMode", "u1", "{\"modeId\":\"010101\",\"modePid\":\"01\"}");
        Map<String, String> grand = mode("010201");
        assertEquals("0102 3 bizNo01", grand.get("modePid") + " " + grand.get("modeTier") + " " + grand.get("modeBizNo"));
    }

    /** Disabling a family, enabling under an enabled parent; removal refused with children or a task. */
    @Test
    void modeStateAndRemoval() throws Exception {
        ok("addMode", "u1", "{\"modeName\":\"A\",\"modePid\":\"0\",\"modeType\":\"0\"}");
        // With modeInFlow "1" the child uses its parent's business, so only the top owns a
        // business row.
        ok("addMode", "u1", "{\"modeName\":\"A1\",\"modePid\":\"01\",\"modeInFlow\":\"1\"}");
        // Disabling the top disables its whole family: the default list becomes empty, and the
        // state "0" filter returns both modes.
        ok("setModeState", "u1", "{\"modeId\":\"01\",\"modePid\":\"0\",\"modeState\":\"0\"}");
        assertTrue(modes("{}").isEmpty());
        assertEquals("01,0101", ids(modes("{\"modeState\":\"0\"}"), "modeId"));
        // A child cannot be enabled while its parent is disabled.
        assertEquals("cantUpdate", fail("setModeState", "u1", "{\"modeId\":\"0101\",\"modePid\":\"01\",\"modeState\":\"1\"}"));
        // A boolean true is accepted as the enabled state, after which the child can be enabled
        // too.
        ok("setModeState", "u1", "{\"modeId\":\"01\",\"modePid\":\"0\",\"modeState\":true}");
        ok("setModeState", "u1", "{\"modeId\":\"0101\",\"modePid\":\"01\",\"modeState\":\"1\"}");
        assertEquals("01,0101", ids(modes("{\"modeState\":\"1\"}"), "modeId"));

        // A mode with children cannot be removed.
        assertEquals("cantRemove", fail("delMode", "u1", "{\"modeId\":\"01\"}"));
        // A task whose mode JSON names 0101 blocks the removal of 0101 until the task row is
        // deleted.
        task("x", "0101");
        assertEquals("cantRemove", fail("delMode", "u1", "{\"modeId\":\"0101\"}"));
        jdbc.update("DELETE FROM FF_TASK WHERE taskComp = ?", comp());
        ok("delMode", "u1", "{\"modeId\":\"0101\"}");
        // Removing the inheriting child leaves the top's single business; removing the top then
        // removes that business as well.
        assertEquals(1, bizs("{}").size());
        ok("delMode", "u1", "{\"modeId\":\"01\"}");
        assertTrue(modes("{}").isEmpty());
        assertTrue(bizs("{}").isEmpty());
    }

    /** Leaving the parent's form, business and template clones them; returning drops the clones. */
    @Test
    void inheritMode() throws Exception {
        ok("addMode", "u1", "{\"modeName\":\"A\",\"modePid\":\"0\",\"modeType\":\"0\"}");
        // All three inherit flags are set, so the child starts with the parent's form, business
        // and template numbers.
        ok("addMode", "u1", "{'modeName':'A1','modePid':'01','modeInForm':'1','modeInFlow':'1','modeInTmpl':'1'}"
                .replace('\'', '"'));
        jdbc.update("INSERT INTO FF_TMPL (tmplComp, tmplNo, tmplModelId) VALUES (?, 'tmplNo01', 'm')", comp());
        // Two form rows make the clone count meaningful: the clone must also have 2 rows.
        jdbc.update("INSERT INTO FF_FORM (formComp, formNo, formIdx) VALUES (?, 'formNo01', 0), (?, 'formNo01', 1)",
                comp(), comp());
        // Each entry gives the flag suffix, the mode field holding the number, the table, and the
        // column prefix of that table.
        String[][] kinds = {{"Form", "modeFormNo", "FF_FORM", "form"}, {"Flow", "modeBizNo", "FF_BIZ", "biz"},
            {"Tmpl", "modeTmplNo", "FF_TMPL", "tmpl"}};
        for (String[] k : kinds) {
            String parentNo = mode("01").get(k[1]);
            String body = "{\"modeId\":\"0101\",\"modePid\":\"01\",\"modeIn" + k[0] + "\":\"%s\",\"" + k[1] + "\":\"%s\"}";
            // Flag "0" gives the child its own number and copies the parent's rows under it, so
            // both counts are equal.
            ok("setInheritMode", "u1", String.format(body, "0", parentNo));
            String own = mode("0101").get(k[1]);
            assertNotEquals(parentNo, own);
            String count = "SELECT COUNT(*) FROM " + k[2] + " WHERE " + k[3] + "Comp = ? AND " + k[3] + "No = ?";
            assertEquals(jdbc.queryForObject(count, Integer.class, comp(), parentNo),
                    jdbc.queryForObject(count, Integer.class, comp(), own), k[2]);
            assertEquals("0", mode("0101").get("modeIn" + k[0]));
            // Flag "1" together with the child's own number brings back the parent's number and
            // deletes the copied rows.
            ok("setInheritMode", "u1", String.format(body, "1", own));
            assertEquals(parentNo, mode("0101").get(k[1]));
            assertEquals(0, jdbc.queryForObject(count, Integer.class, comp(), own), k[2]);
        }
        // Mode 0109 does not exist, so the change is refused.
        assertEquals("cantInherit", fail("setInheritMode", "u1",
                "{\"modeId\":\"0109\",\"modePid\":\"01\",\"modeInFlow\":\"1\",\"modeBizNo\":\"bizNo01\"}"));
    }

    /** Businesses: levels, flow numbers, duplicate rules, filters, change and removal. */
    @Test
    void businesses() throws Exception {
        String rule = "{\"bizNo\":\"b1\",\"bizJobs\":{\"j1\":\"1\"},\"bizScope\":{\"deptType\":\"2\"}";
        // The second business with the same bizNo gets level 2 and a different flow number.
        ok("addBiz", "u1", rule + "}");
        ok("addBiz", "u1", "{\"bizNo\":\"b1\",\"bizJobs\":{\"all\":\"1\"},\"bizScope\":{\"deptType\":\"3\"}}");
        List<Map<String, String>> list = bizs("{\"bizNo\":\"b1\"}");
        assertEquals("1,2", ids(list, "bizLevel"));
        assertNotEquals(list.get(0).get("bizFlowNo"), list.get(1).get("bizFlowNo"));
        // Same jobs and scope at level 1 as the first business: refused.
        assertEquals("dataDuplicate", fail("addBiz", "u1", rule + ",\"bizLevel\":1}"));
        String flow1 = list.stream().filter(b -> "1".equals(b.get("bizLevel"))).findFirst().get().get("bizFlowNo");
        // The jobs filter also matches the "all" entry, so j1 finds both levels and j7 finds only
        // level 2.
        assertEquals("1,2", ids(bizs("{\"bizJobs\":{\"j1\":\"1\"}}"), "bizLevel"));
        assertEquals("2", ids(bizs("{\"bizJobs\":{\"j7\":\"1\"}}"), "bizLevel"));
        // The scope filter matches only the business with deptType 2.
        assertEquals("1", ids(bizs("{\"bizScope\":{\"deptType\":\"2\"}}"), "bizLevel"));

        // This prefix moves the level-1 business to level 2, keeping its flow number.
        String set = "{\"bizNo\":\"b1\",\"bizFlowNo\":\"" + flow1 + "\",\"bizState\":\"1\",\"bizLevel\":2,";
        // Jobs {all:1} at level 2 are already held by the second business, so the change is
        // refused.
        assertEquals("dataDuplicate", fail("setBiz", "u1", set + "\"bizJobs\":{\"all\":\"1\"}}"));
        ok("setBiz", "u1", set + "\"bizJobs\":{\"j9\":\"1\"}}");
        Map<String, String> b1 = bizs("{\"bizScope\":{\"deptType\":\"2\"}}").get(0);
        // The flow number is kept, and the jobs come back as JSON text with a space after the
        // colon.
        assertEquals(flow1 + " 2 {\"j9\": \"1\"}", b1.get("bizFlowNo") + " " + b1.get("bizLevel") + " " + b1.get("bizJobs"));

        ok("saveNodes", "u1", "{\"nodeFlowNo\":\"" + flow1 + "\",\"nodeItems\":[{\"nodeNo\":\"01\",\"nodeParent\":\"0\",\"nodeStyle\":\"1\"}]}");
        String del = "{\"bizNo\":\"b1\",\"bizFlowNo\":\"" + flow1 + "\"}";
        // A task running on flow1 blocks removal of that business.
        task(flow1, "01");
        assertEquals("cantRemove", fail("delBiz", "u1", del));
        jdbc.update("DELETE FROM FF_TASK WHERE taskComp = ?", comp());
        ok("delBiz", "u1", del);
        // Only the other b1 business, at level 2, is left.
        assertEquals("2", ids(bizs("{}"), "bizLevel"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM FF_NODE WHERE nodeComp = ?", Integer.class, comp()));
    }

    /** Flow nodes: saved and read in order, a bad code refused, the default flow, refused once a task started. */
    @Test
    void flowNodes() throws Exception {
        // Root 01 has style "1", and its two children have style "0" with one job rule each.
        String nodes = "{'nodeFlowNo':'f1','nodeItems':[{'nodeNo':'01','nodeParent':'0','nodeStyle':'1','nodeName':'r'},"
                + "{'nodeNo':'0101','nodeParent':'01','nodeStyle':'0','nodeRules':[{'nodeJob':'j1'}]},"
                + "{'nodeNo':'0102','nodeParent':'01','nodeStyle':'0','nodeRules':[{'nodeJob':'j2'}]}]}";
        ok("saveNodes", "u1", nodes.replace('\'', '"'));
        // Nodes come back in node-number order, with tiers 1 and 2 and the rules returned as JSON
        // text.
        List<Map<String, String>> list = ok("getNodeList", "u1", "{\"nodeFlowNo\":\"f1\"}");
        assertEquals("01,0101,0102", list.stream().map(n -> n.get("nodeNo")).collect(Collectors.joining(",")));
        assertEquals("1 2 [{\"nodeJob\": \"j2\"}]", list.get(0).get("nodeTier") + " " + list.get(2).get("nodeTier")
                + " " + list.get(2).get("nodeRules"));
        // The code "010" does not fill whole levels, so the save is refused, and the three saved
        // nodes stay as they were.
        assertEquals("invalidParams", fail("saveNodes", "u1", nodes.replace("0102", "010").replace('\'', '"')));
        assertEquals(3, ((List<?>) ok("getNodeList", "u1", "{\"nodeFlowNo\":\"f1\"}")).size());

        // A flow with no saved nodes returns default nodes 01 and 0101, stamped with the caller's
        // company and the requested flow number.
        list = ok("getNodeList", "u1", "{\"nodeFlowNo\":\"f2\"}");
        assertEquals("01,0101", list.stream().map(n -> n.get("nodeNo")).collect(Collectors.joining(",")));
        assertEquals(comp() + " f2", list.get(1).get("nodeComp") + " " + list.get(1).get("nodeFlowNo"));

        // Once a task runs on f1, its nodes can no longer be saved.
        task("f1", "01");
        assertEquals("cantUpdate", fail("saveNodes", "u1", nodes.replace('\'', '"')));
    }
}
