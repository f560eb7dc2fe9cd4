package cn.ps1.soar.controller;

import cn.ps1.soar.service.EventEmitter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 事件执行控制器
 */
@RestController
@RequestMapping(value = "/w", produces = "application/json;charset=UTF-8")
public class EventController {

    /**
     * Handlers bind no request parameters and return the service result unchanged. Paths share
     * "/w" with the other controllers and must stay unique across them.
     */
    @Autowired
    private EventEmitter emitSvc;

    /**
     * 保存任务
     *
     * @return 任务列表　
     */
    @PostMapping(path = "/saveTask")
    public Object saveTask() {
        return emitSvc.saveTask();
    }

    /**
     * 新建任务并提交
     * <p>
     * 返回 FlowEngine 流程引擎
     *
     * @return 任务列表或上级节点
     */
    @PostMapping(path = "/newWorkTask")
    public Object newWorkTask() {
        return emitSvc.newWorkTask();
    }

    /**
     * 保存任务并提交
     * <p>
     * 返回 FlowEngine 流程引擎
     *
     * @return 任务列表或上级节点
     */
    @PostMapping(path = "/submitTask")
    public Object submitTask() {
        // This is an alias route: /submitTask runs the same newWorkTask call as /newWorkTask, so
        // both URLs behave alike and change together.
        return emitSvc.newWorkTask();
    }

    /**
     * 提交节点
     * <p>
     * 返回 FlowEngine 流程引擎
     *
     * @return 任务列表或上级节点
     */
    @PostMapping(path = "/approveNode")
    public Object approveNode() {
        return emitSvc.approveNode();
    }

    /**
     * 提交节点
     * <p>
     * 返回 FlowEngine 流程引擎
     *
     * @return 任务列表或上级节点
     */
    @PostMapping(path = "/submitNode")
    public Object submitNode() {
        // This is an alias route: /submitNode runs the same approveNode call as /approveNode.
        return emitSvc.approveNode();
    }

    /**
     * 拒绝节点
     * <p>
     * 返回 FlowEngine 流程引擎
     *
     * @return 任务列表或上级节点
     */
    @PostMapping(path = "/rejectNode")
    public Object rejectNode() {
        return emitSvc.rejectNode();
    }

    /**
     * 节点探针
     *
     * @return 节点探针记录
     */
    @PostMapping(path = "/probeNode")
    public Object probeNode() {
        return emitSvc.probeNode();
    }

    /**
     * 前驱节点
     *
     * @return 任务审批节点
     */
    @PostMapping(path = "/frontNode")
    public Object frontNode() {
        return emitSvc.frontNode();
    }

    /**
     * 返回、返签前驱节点
     *
     * @return 任务审批节点
     */
    @PostMapping(path = "/behindNode")
    public Object behindNode() {
        return emitSvc.behindNode();
    }

    /**
     * 任务放弃，作废
     *
     * @return 任务列表
     */
    @PostMapping(path = "/forgoNode")
    public Object forgoNode() {
        return emitSvc.forgoNode();
    }

    /**
     * 获取可选流程列表
     *
     * @return 流程列表
     */
    @PostMapping(path = "/getBizFlows")
    public Object getBizFlows() {
        return emitSvc.getBizFlows();
    }

    /**
     * 获取可选流程列表
     *
     * @return 流程列表
     */
    @PostMapping(path = "/getBizModes")
    public Object getBizModes() {
        // getBizFlows and getBizModes share a description but call different service methods.
        return emitSvc.getBizModes();
    }

    /**
     * 预览审批人员
     *
     * @return 任务审批节点
     */
    @PostMapping(path = "/flowPreview")
    public Object flowPreview() {
        return emitSvc.flowPreview();
    }


}
