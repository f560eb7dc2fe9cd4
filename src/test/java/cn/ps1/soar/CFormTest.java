/*
 * Exercises the custom form routes, the form parts kept in FF_ENUM and the template routes, as
 * user u1 of the company CFormTest. rows and list read form data back as compact strings, so each
 * check is a single string comparison.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CFormTest extends ApiTest {

    /**
     * The indexes are kept in the returned order, so "0,1,2" also checks the ordering.
     */
    private String rows(String formNo) throws Exception {
        List<Map<String, String>> list = ok("getCustomForm", "u1", "{\"formNo\":\"" + formNo + "\"}");
        return list.stream().map(r -> r.get("formIdx")).collect(Collectors.joining(","));
    }

    /**
     * Entries are sorted so that the listing order does not affect the comparison.
     */
    private String list() throws Exception {
        List<Map<String, String>> list = ok("getCustomFormList", "u1", "{}");
        return list.stream().map(r -> r.get("formComp") + ":" + r.get("formNo")).sorted().collect(Collectors.joining(","));
    }

    /** Forms: saved under a new number, read in order, listed once, changed in place or moved, removed. */
    @Test
    void customForms() throws Exception {
        // The formNo "x" sent by the client is ignored; a new number is issued, and the three
        // items get indexes 0, 1 and 2.
        String f1 = ok("saveCustomForm", "u1", "{\"list\":[{\"formNo\":\"x\"},{},{}]}");
        String f2 = ok("saveCustomForm", "u1", "{\"list\":[{}]}");
        // A row of another company checks that the list holds only the caller's forms. The finally
        // block removes it, because the cleanup only deletes rows of this test's company.
        jdbc.update("INSERT INTO FF_FORM (formComp, formNo, formIdx) VALUES ('CFormTestX', 'f', 0)");
        assertNotEquals("x", f1);
        assertEquals("0,1,2", rows(f1));
        try {
            assertEquals(Stream.of(comp() + ":" + f1, comp() + ":" + f2).sorted().collect(Collectors.joining(",")), list());
        } finally {
            jdbc.update("DELETE FROM FF_FORM WHERE formComp = 'CFormTestX'");
        }
        // An empty list of items is refused.
        assertEquals("invalidParams", fail("saveCustomForm", "u1", "{\"list\":[]}"));

        // unused: rewritten under the same number
        assertEquals(f1, ok("setCustomForm", "u1", "{\"list\":[{\"formNo\":\"" + f1 + "\"},{}]}"));
        // The rewrite replaced the three rows with two under the same number.
        assertEquals("0,1", rows(f1));

        // used by a task: the mode moves to a new number, the old rows stay and can't be removed
        ok("addMode", "u1", "{\"modeName\":\"A\",\"modePid\":\"0\"}");
        // The mode and a task snapshot both point at f1, so f1 now counts as in use.
        jdbc.update("UPDATE FF_MODE SET modeFormNo = ? WHERE modeComp = ?", f1, comp());
        jdbc.update("INSERT INTO FF_TASK (taskId, taskComp, taskMode) VALUES ('t1', ?, ?)", comp(),
                "{\"modeId\": \"01\", \"modeFormNo\": \"" + f1 + "\"}");
        // Changing an in-use form issues a new number f3 and moves the mode to it, while f1 keeps
        // its two rows.
        String f3 = ok("setCustomForm", "u1", "{\"list\":[{\"formNo\":\"" + f1 + "\"}]}");
        assertNotEquals(f1, f3);
        List<Map<String, String>> modes = ok("getModeList", "u1", "{}");
        assertEquals(f3, modes.get(0).get("modeFormNo"));
        assertEquals("0", rows(f3));
        assertEquals("0,1", rows(f1));
        // f1 cannot be removed while the task names it, but f3 can, after which it has no rows.
        assertEquals("cantRemove", fail("delCustomForm", "u1", "{\"formNo\":\"" + f1 + "\"}"));
        ok("delCustomForm", "u1", "{\"formNo\":\"" + f3 + "\"}");
        assertEquals("", rows(f3));
        jdbc.update("DELETE FROM FF_TASK WHERE taskComp = ?", comp());
        // Once the task is gone, f1 can be removed, and only f2 is listed.
        ok("delCustomForm", "u1", "{\"formNo\":\"" + f1 + "\"}");
        assertEquals(comp() + ":" + f2, list());
    }

    /** Form parts are kept as enumerations, their keys renamed both ways. */
    @Test
    void formParts() throws Exception {
        // partKey and partVal are stored as enumKey and enumVal, as the direct read below shows.
        ok("saveFormPart", "u1", "{\"partKey\":\"color\",\"partVal\":\"red\",\"enumNote\":\"n\"}");
        // The row is read straight from the table, with its values turned into strings.
        Map<String, String> stored = jdbc.queryForMap("SELECT enumKey, enumVal, enumNote FROM FF_ENUM WHERE enumComp = ?",
                comp()).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> (String) e.getValue()));
        assertEquals(Map.of("enumKey", "color", "enumVal", "red", "enumNote", "n"), stored);
        // On the way out the keys are renamed back, so enumKey is absent.
        Map<String, String> part = ok("getFormPart", "u1", "{\"partKey\":\"color\",\"partVal\":\"red\"}");
        assertEquals("color red n null", part.get("partKey") + " " + part.get("partVal") + " " + part.get("enumNote")
                + " " + part.get("enumKey"));
        // A part without a value is refused.
        assertEquals("invalidParams", fail("saveFormPart", "u1", "{\"partKey\":\"color\"}"));
        ok("delFormPart", "u1", "{\"partKey\":\"color\",\"partVal\":\"red\"}");
        assertEquals("noData", fail("getFormPart", "u1", "{\"partKey\":\"color\",\"partVal\":\"red\"}"));
    }

    /** Templates: changed and listed. */
    @Test
    void templates() throws Exception {
        jdbc.update("INSERT INTO FF_TMPL (tmplComp, tmplNo, tmplModelId) VALUES (?, 't1', 'm1'), (?, 't2', 'm1')",
                comp(), comp());
        // Only t1 is changed; an unknown template number answers noData.
        ok("setTmpl", "u1", "{\"tmplNo\":\"t1\",\"tmplModelId\":\"m2\"}");
        assertEquals("noData", fail("setTmpl", "u1", "{\"tmplNo\":\"t9\",\"tmplModelId\":\"m2\"}"));
        List<Map<String, String>> list = ok("getTmplList", "u1", "{}");
        // The change records u1 as the operator of t1, while the untouched t2 has none.
        assertEquals("t1:m2:u1,t2:m1:null", list.stream().map(t -> t.get("tmplNo") + ":" + t.get("tmplModelId") + ":"
                + t.get("tmplOpUid")).sorted().collect(Collectors.joining(",")));
        list = ok("getTmplList", "u1", "{\"tmplNo\":\"t2\"}");
        assertEquals(1, list.size());
    }
}
