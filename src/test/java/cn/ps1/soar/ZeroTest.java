/*
 * Tests the enumeration routes and the testBy route that answers its parameters. A nested class,
 * working for company comp1, syncs employees and departments from the directory.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class ZeroTest extends ApiTest {

    /**
     * Values stay untyped because rows may hold numbers as well as strings.
     */
    List<?> col(String route, String key, Object body) throws Exception {
        Object res = ok(route, "admin", body);
        res = res instanceof Map ? ((Map<?, ?>) res).get("items") : res;
        return ((List<?>) res).stream().map(r -> ((Map<?, ?>) r).get(key)).toList();
    }

    @Test
    void enumerations() throws Exception {
        ok("addEnumInfo", "admin", "{\"enumKey\":\"color\",\"enumVal\":\"red\"}");
        ok("addEnumInfo", "admin", "{\"enumKey\":\"color\",\"enumVal\":\"blue\",\"enumTag\":\"b\"}");
        ok("addEnumInfo", "admin", "{\"enumKey\":\"size\",\"enumVal\":\"L\"}");
        // enumKey is required when adding.
        assertEquals("invalidParams", fail("addEnumInfo", "admin", "{\"enumVal\":\"green\"}"));
        // Values of one key come back as blue before red, not in the order they were added.
        assertEquals(List.of("blue", "red"), col("getEnumType", "enumVal", "{\"enumKey\":\"color\"}"));
        assertEquals("invalidParams", fail("getEnumType", "admin", "{}"));
        assertEquals(List.of("color", "color", "size"), col("getEnumList", "enumKey", "{}"));
        Map<String, String> one = ok("getEnumInfo", "admin", "{\"enumKey\":\"color\",\"enumVal\":\"blue\"}");
        assertEquals("b", one.get("enumTag"));
        // A key and value pair that does not exist answers noData.
        assertEquals("noData", fail("getEnumInfo", "admin", "{\"enumKey\":\"color\",\"enumVal\":\"green\"}"));

        // Deleting needs enumVal as well, so only one value is removed, not the whole key.
        assertEquals("invalidParams", fail("delEnumInfo", "admin", "{\"enumKey\":\"color\"}"));
        ok("delEnumInfo", "admin", "{\"enumKey\":\"color\",\"enumVal\":\"red\"}");
        assertEquals(List.of("blue"), col("getEnumType", "enumVal", "{\"enumKey\":\"color\"}"));
    }

    @Test
    void testByAnswersTheParameters() throws Exception {
        // JSON types survive the round trip: 1 comes back as a number and "x" as text.
        assertEquals(Map.of("a", 1, "b", "x"), ok("testBy", "admin", "{\"a\":1,\"b\":\"x\"}"));
    }

    /** The directory (stubs/directory.json) serves companies comp1 and comp2. */
    @Nested
    class Directory extends ApiTest {

        @Override
        protected String comp() {
            // Switches this nested class to comp1, one of the companies the directory serves.
            return "comp1";
        }

        @Test
        void syncUsersAndDepts() throws Exception {
            // Both syncs answer "3", matching the three employees and three departments listed
            // below.
            assertEquals("3", ok("syncUsers", "admin", "{}"));
            assertEquals("3", ok("syncDepts", "admin", "{}"));
            List<Map<String, Object>> emps = ((Map<String, List<Map<String, Object>>>) ok("getEmpList", "admin", "{}")).get("items");
            assertEquals(List.of("张三", "李四", "王五"), emps.stream().map(e -> e.get("empName")).toList());
            // Each synced employee carries his department's name. The departments form a tree of
            // 01 with children 0101 and 0102, with one employee in each.
            assertEquals(List.of("总部", "财务部", "人事部"), emps.stream().map(e -> e.get("deptName")).toList());
            List<Map<String, Object>> depts = ok("getDivnList", "admin", "{}");
            assertEquals(List.of("01", "0101", "0102"), depts.stream().map(d -> d.get("deptId")).toList());
            assertEquals(List.of("1", "2", "2"), depts.stream().map(d -> d.get("deptLevel")).toList());
            assertEquals(List.of("0", "1", "1"), depts.stream().map(d -> d.get("deptLeaf")).toList());
            assertEquals(List.of("1", "1", "1"), depts.stream().map(d -> d.get("deptCount")).toList());
        }
    }
}
