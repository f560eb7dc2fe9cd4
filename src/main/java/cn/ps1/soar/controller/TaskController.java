/*
 * Exposes task listing, detail, deletion, cancellation, withdrawal and approver choice as POST
 * endpoints under /w that return UTF-8 JSON. Every handler forwards with no arguments to
 * TaskService and returns its result unchanged, so the request parsing and the list contents live
 * in that service.
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.TaskService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 任务控制器
 */
@RestController
@RequestMapping(value = "/w", produces = "application/json;charset=UTF-8")
public class TaskController {

    /**
     * The only dependency here. Every endpoint calls one TaskService method whose name matches the
     * endpoint, except choseApprovers.
     */
    @Autowired
    private TaskService taskSvc;

    /**
     * 获取任务列表
     *
     * @return 任务列表
     */
    @PostMapping(path = "/getTaskList")
    public Object getTaskList() {
        return taskSvc.getTaskList();
    }

    /**
     * 获取传阅和抄送任务列表
     *
     * @return 任务列表
     */
    @PostMapping(path = "/getInformTasks")
    public Object getInformTasks() {
        // Lists only circulated and copied tasks. getInformList and getTaskList are separate
        // queries, so a task view may need more than one call.
        return taskSvc.getInformTasks();
    }

    /**
     * 获取通知列表
     *
     * @return 任务列表
     */
    @PostMapping(path = "/getInformList")
    public Object getInformList() {
        return taskSvc.getInformList();
    }

    /**
     * 获取任务详情
     *
     * @return 任务详情
     */
    @PostMapping(path = "/getTaskInfo")
    public Object getTaskInfo() {
        return taskSvc.getTaskInfo();
    }

    /**
     * 删除任务
     *
     * @return 任务列表
     */
    @PostMapping(path = "/delTask")
    public Object delTask() {
        return taskSvc.delTask();
    }

    /**
     * 作废任务
     *
     * @return 任务列表
     */
    @PostMapping(path = "/cancelTask")
    public Object cancelTask() {
        // Cancelling, deleting and withdrawing are three separate service calls. This controller
        // does not decide which one applies to a task.
        return taskSvc.cancelTask();
    }

    /**
     * 撤回任务
     *
     * @return 任务列表
     */
    @PostMapping(path = "/undoTask")
    public Object undoTask() {
        return taskSvc.undoTask();
    }

    /**
     * 获取节点审批列表
     *
     * @return 节点审批列表
     */
    @PostMapping(path = "/getWorkNodes")
    public Object getWorkNodes() {
        return taskSvc.getWorkNodes();
    }

    /**
     * 保存节点审批人员
     *
     * @return 节点审批列表
     */
    @PostMapping(path = "/choseApprovers")
    public Object choseApprovers() {
        // The public path is /choseApprovers but the service method is saveApprovers. Keep the
        // path string as it is, since clients call it.
        return taskSvc.saveApprovers();
    }
}
