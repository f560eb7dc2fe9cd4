/*
 * Exposes organisation, department, employee, job and rank maintenance as POST endpoints under /w
 * that return UTF-8 JSON. Every handler forwards with no arguments to OrgnService, which reads its
 * own input. Most add, change and delete calls answer with the refreshed list of that kind, so a
 * client can redraw after one call. The department endpoints use Divn in their URLs but Dept in
 * their Java and service names.
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.OrgnService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组织架构业务控制器
 */
@RestController
@RequestMapping(value = "/w", produces = "application/json;charset=UTF-8")
public class OrgnController {

    /**
     * The single dependency of this controller: all twenty endpoints delegate to it and nothing
     * else is shared between them.
     */
    @Autowired
    private OrgnService orgnSvc;

    /**
     * 获取部门人员信息
     *
     * @return 人员列表
     */
    @PostMapping(path = "/getEmpOfDept")
    public Object getEmpOfDept() {
        // Covers only the given department, while getEmpInDept also walks its sub-departments.
        // Choose between them by whether nested staff should be included.
        return orgnSvc.getEmpOfDept();
    }

    /**
     * 获取部门及下级部门人员信息
     *
     * @return 人员列表
     */
    @PostMapping(path = "/getEmpInDept")
    public Object getEmpInDept() {
        return orgnSvc.getEmpInDept();
    }

    /**
     * 根据岗位获取从业人员
     *
     * @return 人员列表
     */
    @PostMapping(path = "/getEmpByJob")
    public Object getEmpByJob() {
        // This looks staff up by job, not by department, so it can return people from several
        // departments at once.
        return orgnSvc.getEmpByJob();
    }

    /**
     * 添加组织
     *
     * @return 组织列表
     */
    @PostMapping(path = "/addOrgn")
    public Object addOrgn() {
        return orgnSvc.addOrgn();
    }

    /**
     * 删除组织
     *
     * @return 组织列表
     */
    @PostMapping(path = "/delOrgn")
    public Object delOrgn() {
        return orgnSvc.delOrgn();
    }

    /**
     * 获取部门列表
     *
     * @return 部门列表
     */
    @PostMapping(path = "/getDivnList")
    public Object getDeptList() {
        // The URL segment says Divn while the method and the service call say Dept. Clients depend
        // only on the path, so renaming the Java method changes nothing outside, but editing the
        // path string breaks callers.
        return orgnSvc.getDeptList();
    }

    /**
     * 添加部门
     *
     * @return 部门列表
     */
    @PostMapping(path = "/addDivn")
    public Object addDept() {
        // Same pairing as above: the client posts to /addDivn and the service method is addDept.
        return orgnSvc.addDept();
    }

    /**
     * 修改部门
     *
     * @return 部门列表
     */
    @PostMapping(path = "/setDivn")
    public Object setDept() {
        // The path /setDivn reaches setDept, so when you search the code for this endpoint, search
        // by the path and not by the method name.
        return orgnSvc.setDept();
    }

    /**
     * 删除部门
     *
     * @return 部门列表
     */
    @PostMapping(path = "/delDivn")
    public Object delDept() {
        // Deleting through /delDivn calls delDept. Whether employees in that department block the
        // delete is decided in the service.
        return orgnSvc.delDept();
    }

    /**
     * 获取从业人员列表
     *
     * @return 人员列表
     */
    @PostMapping(path = "/getEmpList")
    public Object getEmpList() {
        return orgnSvc.getEmpList();
    }

    /**
     * 获取从业人员信息
     *
     * @return 人员信息
     */
    @PostMapping(path = "/getEmpInfo")
    public Object getEmpInfo() {
        // Returns a single employee record rather than a list, unlike the other employee endpoints
        // here.
        return orgnSvc.getEmpInfo();
    }

    /**
     * 添加从业人员
     *
     * @return 人员列表
     */
    @PostMapping(path = "/addEmployee")
    public Object addEmployee() {
        return orgnSvc.addEmployee();
    }

    /**
     * 修改从业人员
     *
     * @return 人员列表
     */
    @PostMapping(path = "/setEmployee")
    public Object setEmployee() {
        return orgnSvc.setEmployee();
    }

    /**
     * 删除从业人员
     *
     * @return 人员列表
     */
    @PostMapping(path = "/delEmployee")
    public Object delEmployee() {
        return orgnSvc.delEmployee();
    }

    /**
     * 获取岗位列表
     *
     * @return 岗位列表
     */
    @PostMapping(path = "/getJobList")
    public Object getJobList() {
        return orgnSvc.getJobList();
    }

    /**
     * 添加岗位
     *
     * @return 岗位列表
     */
    @PostMapping(path = "/addJob")
    public Object addJob() {
        return orgnSvc.addJob();
    }

    /**
     * 修改岗位
     *
     * @return 岗位列表
     */
    @PostMapping(path = "/setJob")
    public Object setJob() {
        return orgnSvc.setJob();
    }

    /**
     * 删除岗位
     *
     * @return 岗位列表
     */
    @PostMapping(path = "/delJob")
    public Object delJob() {
        return orgnSvc.delJob();
    }

    /**
     * 获取职级列表
     *
     * @return 职级列表
     */
    @PostMapping(path = "/getRankList")
    public Object getRankList() {
        // Ranks are kept apart from jobs, each with its own get, add, set and delete set of
        // endpoints.
        return orgnSvc.getRankList();
    }

    /**
     * 添加职级
     *
     * @return 职级列表
     */
    @PostMapping(path = "/addRank")
    public Object addRank() {
        return orgnSvc.addRank();
    }

    /**
     * 修改职级
     *
     * @return 职级列表
     */
    @PostMapping(path = "/setRank")
    public Object setRank() {
        return orgnSvc.setRank();
    }

    /**
     * 删除职级
     *
     * @return 职级列表
     */
    @PostMapping(path = "/delRank")
    public Object delRank() {
        return orgnSvc.delRank();
    }
}
