/*
 * Exposes business and flow-mode configuration as POST endpoints under /w that return UTF-8 JSON.
 * Each handler forwards straight to a service and passes no arguments. Business and mode
 * operations go to BizService, while node listing and saving go to FlowService. The controller
 * holds no state and does no checks, so the request input and the result shape are decided inside
 * those services.
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.BizService;
import cn.ps1.soar.service.FlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务流程配置控制器
 */
@RestController
@RequestMapping(value = "/w", produces = "application/json;charset=UTF-8")
public class BizController {
    /**
     * Serves every business and mode endpoint here. Only the two node endpoints at the end use
     * flowSvc instead.
     */
    @Autowired
    private BizService bizSvc;

    /**
     * Spring injects this only for the node endpoints, so a change to how flow nodes are loaded or
     * saved belongs in FlowService rather than here.
     */
    @Autowired
    private FlowService flowSvc;

    /**
     * 获取业务列表
     *
     * @return 业务列表
     */
    @PostMapping(path = "/getBizList")
    public Object getBizList() {
        // The service result is returned unchanged. The controller adds no wrapper, so clients see
        // whatever structure getBizList builds.
        return bizSvc.getBizList();
    }

    /**
     * 新增一个业务
     *
     * @return 新增后的业务列表
     */
    @PostMapping(path = "/addBiz")
    public Object addBiz() {
        return bizSvc.addBiz();
    }

    /**
     * 修改业务
     *
     * @return 修改后的业务列表
     */
    @PostMapping(path = "/setBiz")
    public Object setBiz() {
        return bizSvc.setBiz();
    }

    /**
     * 删除业务
     *
     * @return 删除后的业务列表
     */
    @PostMapping(path = "/delBiz")
    public Object delBiz() {
        return bizSvc.delBiz();
    }

    /**
     * 获取流程列表
     *
     * @return 流程列表
     */
    @PostMapping(path = "/getModeList")
    public Object getModeList() {
        return bizSvc.getModeList();
    }

    /**
     * 新增流程
     *
     * @return 新增后的流程列表
     */
    @PostMapping(path = "/addMode")
    public Object addMode() {
        return bizSvc.addMode();
    }

    /**
     * 移动流程位置
     *
     * @return 移动后的流程列表
     */
    @PostMapping(path = "/moveMode")
    public Object moveMode() {
        return bizSvc.moveMode();
    }

    /**
     * 删除流程
     *
     * @return 删除后的流程列表
     */
    @PostMapping(path = "/delMode")
    public Object delMode() {
        return bizSvc.delMode();
    }

    /**
     * 修改流程
     *
     * @return 流程列表
     */
    @PostMapping(path = "/setMode")
    public Object setMode() {
        return bizSvc.setMode();
    }

    /**
     * 启用、禁用流程
     *
     * @return 流程列表
     */
    @PostMapping(path = "/setModeState")
    public Object setModeState() {
        return bizSvc.setModeState();
    }

    /**
     * 设置流程继承
     *
     * @return 成功或提示
     */
    @PostMapping(path = "/setInheritMode")
    public Object setInheritMode() {
        // Unlike the mode edits above, which answer with the mode list, this answers with a
        // success flag or a message, as decided by the service.
        return bizSvc.setInheritMode();
    }

    /**
     * 获取流程节点
     *
     * @return 节点列表
     */
    @PostMapping(path = "/getNodeList")
    public Object getNodeList() {
        // The path /w is shared with the other controllers, so any new path added here must not
        // equal one mapped elsewhere under /w, or Spring rejects the duplicate mapping at startup.
        return flowSvc.getNodeList();
    }

    /**
     * 保存流程节点
     *
     * @return 成功或提示
     */
    @PostMapping(path = "/saveNodes")
    public Object saveNodes() {
        return flowSvc.saveNodes();
    }
}
