/*
 * Drives the organisation routes for departments, employees, posts, jobs and ranks through
 * ApiTest's ok and fail, mostly as the caller "admin". It checks the rows the list routes return
 * and the error codes of refused calls. The helpers build on one another: list unwraps a result
 * that is either a bare row list or a page map holding "items", col picks one column from it, and
 * row picks one row by a key. jobNo and emp create fixtures through the routes. A few steps read
 * or delete FF_ORGN and FF_EMPLOYEE rows directly through jdbc, limited to the company comp()
 * names, to reach states the routes alone do not produce.
 */
package cn.ps1.soar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.ps1.aolai.utils.Digest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrgnTest extends ApiTest {

    /**
     * Mobile numbers of the two employees the tests create. E1 and E2 are those numbers parsed as
     * long and Base62-encoded by Digest, and the tests pass them as the empId that addEmployee
     * gave each one.
     */
    static final String M1 = "13800000010", M2 = "13800000011";
    static final String E1 = Digest.enBase62(Long.parseLong(M1)), E2 = Digest.enBase62(Long.parseLong(M2));

    /** The rows of a list route. */
    @SuppressWarnings("unchecked")
    List<Map<String, String>> list(String route, String user, Object body) throws Exception {
        Object res = ok(route, user, body);
        // Paged routes answer a map whose "items" holds the rows, while plain list routes answer
        // the rows themselves. The cast is unchecked, so a wrong row type only shows when a row is
        // read.
        return (List<Map<String, String>>) (res instanceof Map ? ((Map<?, ?>) res).get("items") : res);
    }

    /** The values of key in the rows of a list route, in order. */
    List<String> col(String route, String user, String key, Object body) throws Exception {
        // A row without the key contributes null, which Stream.toList accepts, so a missing column
        // shows up as null in the compared list.
        return list(route, user, body).stream().map(r -> r.get(key)).toList();
    }

    List<String> col(String route, String key, Object body) throws Exception {
        return col(route, "admin", key, body);
    }

    Map<String, String> row(String route, String key, String val) throws Exception {
        // Takes the first matching row of the unfiltered list. val.equals tolerates rows that lack
        // the key, and orElseThrow fails the test with NoSuchElementException when no row matches.
        return list(route, "admin", "{}").stream().filter(r -> val.equals(r.get(key))).findFirst().orElseThrow();
    }

    String orgn(String col) {
        // col is pasted into the SQL, so it must be a column name of FF_ORGN. queryForObject fails
        // unless E1 has exactly one post in the company.
        return jdbc.queryForObject("SELECT " + col + " FROM FF_ORGN WHERE orgnComp = ? AND orgnEmpId = ?", String.class, comp(), E1);
    }

    String jobNo(String name) throws Exception {
        ok("addJob", "admin", Map.of("jobName", name));
        // addJob's answer is not used; the number is looked up by name instead, which works
        // because addJob refuses a name already taken.
        return row("getJobList", "jobName", name).get("jobNo");
    }

    void emp(String mobi, String dept, Object jobs) throws Exception {
        // Every employee is named "n" plus the mobile number, so tests can predict names from the
        // number. jobs maps job numbers to "1".
        ok("addEmployee", "admin", Map.of("empName", "n" + mobi, "empMobi", mobi, "empDept", dept, "empJobs", jobs));
    }

    @Test
    void departmentsAsTreeWithCounts() throws Exception {
        // Top departments get two-digit ids in order of creation, and a child gets its parent's id
        // plus two digits, so A1 under 01 becomes 0101. deptPid "0" behaves like no parent.
        assertEquals("01", ok("addDivn", "admin", "{\"deptName\":\"A\"}"));
        assertEquals("02", ok("addDivn", "admin", "{\"deptName\":\"B\",\"deptPid\":\"0\"}"));
        assertEquals("0101", ok("addDivn", "admin", "{\"deptName\":\"A1\",\"deptPid\":\"01\"}"));
        assertEquals("0102", ok("addDivn", "admin", "{\"deptName\":\"A2\",\"deptPid\":\"01\"}"));
        // A name already used under the same parent is refused.
        assertEquals("duplicateName", fail("addDivn", "admin", "{\"deptName\":\"A\",\"deptPid\":\"0\"}"));
        emp(M1, "0101", Map.of());
        // Rows come in tree order, each department followed by its children, so 02 follows 0102.
        // deptLevel is the depth: 1 for two digits and 2 for four.
        assertEquals(List.of("01", "0101", "0102", "02"), col("getDivnList", "deptId", "{}"));
        assertEquals(List.of("1", "2", "2", "1"), col("getDivnList", "deptLevel", "{}"));
        // 01 has children and so is no leaf. deptCount is 1 only for 0101, where M1 sits, so
        // counts are not summed up into 01.
        assertEquals(List.of("0", "1", "1", "1"), col("getDivnList", "deptLeaf", "{}"));
        assertEquals(List.of("0", "1", "0", "0"), col("getDivnList", "deptCount", "{}"));
        // Filtering by a parent yields the parent itself followed by its children.
        assertEquals(List.of("01", "0101", "0102"), col("getDivnList", "deptId", "{\"deptPid\":\"01\"}"));
        ok("delEmployee", "admin", Map.of("empId", E1));
        // Removing M1 clears the count even though the employee row stays with empState 0, so only
        // active employees are counted.
        assertEquals(List.of("0", "0", "0", "0"), col("getDivnList", "deptCount", "{}"));

        // Renaming keeps the id. The new name A3 is free, while renaming to the sibling's name A1
        // is refused right after.
        ok("setDivn", "admin", "{\"deptId\":\"0102\",\"deptPid\":\"01\",\"deptName\":\"A3\"}");
        assertEquals(List.of("A", "A1", "A3"), col("getDivnList", "deptName", "{\"deptPid\":\"01\"}"));
        assertEquals("duplicateName", fail("setDivn", "admin", "{\"deptId\":\"0102\",\"deptPid\":\"01\",\"deptName\":\"A1\"}"));
    }

    @Test
    void delDivnRefusedWhileInUse() throws Exception {
        ok("addDivn", "admin", "{\"deptName\":\"A\"}");
        ok("addDivn", "admin", "{\"deptName\":\"A1\",\"deptPid\":\"01\"}");
        ok("addDivn", "admin", "{\"deptName\":\"B\"}");
        emp(M1, "0101", Map.of());
        // 01 is refused because 0101 lies under it, and 0101 because M1 works there.
        assertEquals("cantRemove", fail("delDivn", "admin", "{\"deptId\":\"01\"}"));
        assertEquals("cantRemove", fail("delDivn", "admin", "{\"deptId\":\"0101\"}"));
        jdbc.update("DELETE FROM FF_ORGN WHERE orgnComp = ?", comp());
        // With every post of the company deleted, the employee row's department alone still blocks
        // removal.
        assertEquals("cantRemove", fail("delDivn", "admin", "{\"deptId\":\"0101\"}"));
        ok("addOrgn", "admin", Map.of("orgnDept", "02", "orgnEmpId", E1));
        // E1's department is 0101, so here the post added in 02 is what blocks removal.
        assertEquals("cantRemove", fail("delDivn", "admin", "{\"deptId\":\"02\"}"));
        jdbc.update("DELETE FROM FF_EMPLOYEE WHERE empComp = ?", comp());
        // Once no employee row refers to it, 0101 can be removed, leaving 01 and 02.
        ok("delDivn", "admin", "{\"deptId\":\"0101\"}");
        assertEquals(List.of("01", "02"), col("getDivnList", "deptId", "{}"));
    }

    @Test
    void employeesAddChangeRemove() throws Exception {
        // R1 is marked "1". addEmployee sends no rank, yet empRank later reads 01, the id of this
        // rank.
        ok("addRank", "admin", "{\"rankName\":\"R1\",\"rankMark\":\"1\"}");
        ok("addDivn", "admin", "{\"deptName\":\"A\"}");
        String j1 = jobNo("J1"), j2 = jobNo("J2");
        emp(M1, "01", Map.of(j1, "1"));
        emp(M2, "01", Map.of());
        // A mobile number that is too short is refused with mobileRules.
        assertEquals("mobileRules", fail("addEmployee", "admin", "{\"empName\":\"x\",\"empMobi\":\"1380000\"}"));
        // A second employee with M1's number is refused, even under another uid.
        assertEquals("dataDuplicate_empMobi", fail("addEmployee", "admin", Map.of("empUid", "u", "empMobi", M1)));
        Map<String, String> e = row("getEmpList", "empId", E1);
        // empUid equals the mobile number, and FF_ORGN keeps the post's jobs as JSON text with a
        // space after the colon.
        assertEquals(List.of(M1, "01", "J1", "{\"" + j1 + "\": \"1\"}"), List.of(e.get("empUid"), e.get("empRank"),
                e.get("orgnJobNames"), orgn("orgnJobs")));

        // The jobs given here replace J1 rather than adding to it. Agent and secretary are named
        // by mobile number, and the list resolves them to names.
        ok("setEmployee", "admin", Map.of("empId", E1, "empDept", "01", "empJobs", Map.of(j2, "1"), "empAgent", M2, "empSecty", M2));
        e = row("getEmpList", "empId", E1);
        assertEquals(List.of("J2", "n" + M2, "n" + M2), List.of(e.get("orgnJobNames"), e.get("empAgentName"), e.get("empSectyName")));
        Map<String, String> info = ok("getEmpInfo", "admin", Map.of("empId", E1));
        assertEquals(List.of("n" + M1, M2, M2), List.of(info.get("empName"), info.get("empAgent"), info.get("empSecty")));

        // Removal is soft: the employee row and its post stay, with empState and orgnState set to
        // 0, and an empState "1" filter leaves only M2.
        ok("delEmployee", "admin", Map.of("empId", E1));
        assertEquals("0", row("getEmpList", "empId", E1).get("empState"));
        assertEquals("0", orgn("orgnState"));
        assertEquals(List.of("n" + M2), col("getEmpList", "empName", "{\"empState\":\"1\"}"));
    }

    @Test
    void employeesOfDeptInDeptByJob() throws Exception {
        ok("addDivn", "admin", "{\"deptName\":\"A\"}");
        ok("addDivn", "admin", "{\"deptName\":\"A1\",\"deptPid\":\"01\"}");
        String j1 = jobNo("J1");
        emp(M1, "01", Map.of());
        emp(M2, "0101", Map.of(j1, "1"));
        ok("setEmployee", "admin", Map.of("empId", E2, "empSecty", M1));
        // Only employees whose department is exactly 01 are returned, so M2 in 0101 is not.
        assertEquals(List.of("n" + M1), col("getEmpOfDept", "empName", "{\"orgnDept\":\"01\"}"));
        assertEquals(List.of("n" + M2), col("getEmpByJob", "empName", Map.of("orgnJob", j1)));
        // the caller sees himself and those whose secretary he is
        assertEquals(List.of("n" + M1), col("getEmpInDept", M1, "empName", "{\"orgnDept\":\"01\"}"));
        // include "1" widens the department to those below it, which brings in M2 from 0101,
        // listed before M1.
        assertEquals(List.of("n" + M2, "n" + M1), col("getEmpInDept", M1, "empName", "{\"orgnDept\":\"01\",\"include\":\"1\"}"));
        // M2 works outside 01 and is nobody's secretary, so he sees nobody.
        assertEquals(List.of(), col("getEmpInDept", M2, "empName", "{\"orgnDept\":\"01\"}"));

        // A second post for M1 in 0101 with j1 makes getEmpByJob return both employees. jobCount
        // counts the posts holding the job, so it reads 2 until delOrgn removes that post.
        ok("addOrgn", "admin", Map.of("orgnDept", "0101", "orgnEmpId", E1, "orgnJobs", Map.of(j1, "1")));
        assertEquals(List.of("n" + M1, "n" + M2), col("getEmpByJob", "empName", Map.of("orgnJob", j1)));
        assertEquals("2", row("getJobList", "jobNo", j1).get("jobCount"));
        ok("delOrgn", "admin", Map.of("orgnDept", "0101", "orgnEmpId", E1));
        assertEquals("1", row("getJobList", "jobNo", j1).get("jobCount"));
    }

    @Test
    void jobsWithCounts() throws Exception {
        String j1 = jobNo("J1"), j2 = jobNo("J2");
        assertEquals("duplicateName", fail("addJob", "admin", "{\"jobName\":\"J1\"}"));
        emp(M1, "01", Map.of(j1, "1"));
        assertEquals(List.of("1", "0"), List.of(row("getJobList", "jobNo", j1).get("jobCount"), row("getJobList", "jobNo", j2).get("jobCount")));
        assertEquals("duplicateName", fail("setJob", "admin", Map.of("jobNo", j2, "jobName", "J1")));
        ok("setJob", "admin", Map.of("jobNo", j2, "jobName", "J3"));
        // The jobName filter matches part of a name, so "3" finds J3.
        assertEquals(List.of("J3"), col("getJobList", "jobName", "{\"jobName\":\"3\"}"));
        // without its key, a change or removal touches no row
        assertEquals("noData", fail("setJob", "admin", "{\"jobName\":\"Z\"}"));
        assertEquals("noData", fail("delJob", "admin", "{}"));
        // The list is sorted here because the test does not rely on its order.
        assertEquals(List.of("J1", "J3"), col("getJobList", "jobName", "{}").stream().sorted().toList());
        // j1 is held by M1 and cannot be removed; j2 is free.
        assertEquals("cantRemove", fail("delJob", "admin", Map.of("jobNo", j1)));
        ok("delJob", "admin", Map.of("jobNo", j2));
        assertEquals(List.of(j1), col("getJobList", "jobNo", "{}"));
    }

    @Test
    void ranksWithOneDefault() throws Exception {
        ok("addRank", "admin", "{\"rankName\":\"R1\",\"rankMark\":\"1\"}");
        ok("addRank", "admin", "{\"rankName\":\"R2\",\"rankMark\":\"1\"}");
        assertEquals("duplicateName", fail("addRank", "admin", "{\"rankName\":\"R1\"}"));
        emp(M1, "01", Map.of());
        // Adding R2, also marked "1", clears R1's mark, so only R2 is marked.
        assertEquals(List.of("0", "1"), col("getRankList", "rankMark", "{}"));
        // The new employee took R2, the marked rank. A rank nobody holds shows an empty count
        // rather than 0.
        assertEquals(List.of("", "1"), col("getRankList", "rankCount", "{}"));
        assertEquals("duplicateName", fail("setRank", "admin", "{\"rankId\":\"01\",\"rankName\":\"R2\"}"));
        // Marking R1 through setRank moves the mark back to it. M1 keeps rank 02, which is why 02
        // cannot be removed but 01 can.
        ok("setRank", "admin", "{\"rankId\":\"01\",\"rankName\":\"R0\",\"rankMark\":\"1\"}");
        assertEquals(List.of("1", "0"), col("getRankList", "rankMark", "{}"));
        assertEquals("cantRemove", fail("delRank", "admin", "{\"rankId\":\"02\"}"));
        ok("delRank", "admin", "{\"rankId\":\"01\"}");
        assertEquals(List.of("R2"), col("getRankList", "rankName", "{}"));
    }
}
