/*
 * Exposes enum maintenance, user and department synchronisation and a test call as POST endpoints
 * under /w that return UTF-8 JSON. Each handler forwards with no arguments to ZeroService and
 * returns its result unchanged.
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.ZeroService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 枚举参数
 */
@RestController
@RequestMapping(value = "/w", produces = "application/json;charset=UTF-8")
public class ZeroController {

    /**
     * All eight endpoints delegate to this one service, which reads its own input.
     */
    @Autowired
    private ZeroService zeroSvc;

    /**
     * 添加枚举信息
     *
     * @return 枚举列表
     */
    @PostMapping(path = "/addEnumInfo")
    public Object addEnumInfo() {
        return zeroSvc.addEnumInfo();
    }

    /**
     * 删除枚举信息
     *
     * @return 枚举列表
     */
    @PostMapping(path = "/delEnumInfo")
    public Object delEnumInfo() {
        return zeroSvc.delEnumInfo();
    }

    /**
     * 获取枚举类型
     *
     * @return 枚举类型
     */
    @PostMapping(path = "/getEnumType")
    public Object getEnumType() {
        // Returns the enum types, while getEnumList and getEnumInfo return entries, so callers can
        // fetch the types first and then the entries.
        return zeroSvc.getEnumType();
    }

    /**
     * 获取枚举列表
     *
     * @return 枚举列表
     */
    @PostMapping(path = "/getEnumList")
    public Object getEnumList() {
        return zeroSvc.getEnumList();
    }

    /**
     * 获取枚举信息
     *
     * @return 枚举信息
     */
    @PostMapping(path = "/getEnumInfo")
    public Object getEnumInfo() {
        return zeroSvc.getEnumInfo();
    }

    /**
     * 同步用户信息
     *
     * @return 成功或错误信息
     */
    @PostMapping(path = "/syncUsers")
    public Object syncUsers() {
        // Answers with success or an error message rather than a list. Any error is produced by
        // the service, not turned into an HTTP error here.
        return zeroSvc.syncUsers();
    }

    /**
     * 同步部门信息
     *
     * @return 成功或错误信息
     */
    @PostMapping(path = "/syncDepts")
    public Object syncDepts() {
        // Syncs departments apart from users, so clients wanting both must post to both paths.
        return zeroSvc.syncDepts();
    }

    /**
     * 测试
     *
     * @return 对象
     */
    @PostMapping(path = "/testBy")
    public Object testBy() {
        // Any client can post to this like the rest, and it returns whatever object testBy gives
        // back.
        return zeroSvc.testBy();
    }
}
