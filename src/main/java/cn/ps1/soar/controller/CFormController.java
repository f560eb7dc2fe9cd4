/*
 * Exposes custom-form, form-part and template operations as POST endpoints under /w that return
 * UTF-8 JSON. Form and part requests go to CFormService and template requests go to TmplService.
 * No handler takes arguments, so whatever the services need from the request is read by them, not
 * passed from here.
 */
package cn.ps1.soar.controller;

import cn.ps1.soar.service.CFormService;
import cn.ps1.soar.service.TmplService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务表单控制器类
 */
@RestController
@RequestMapping(value = "/w", produces = "application/json;charset=UTF-8")
public class CFormController {
    /**
     * Serves every form and form-part endpoint. The two template endpoints at the end use tmplSvc
     * instead.
     */
    @Autowired
    private CFormService cformSvc;

    /**
     * Used only by getTmplList and setTmpl. Keeping templates in their own service lets template
     * edits change without touching form saving.
     */
    @Autowired
    private TmplService tmplSvc;

    /**
     * 保存表单配置
     *
     * @return 表单列表
     */
    @PostMapping(path = "/saveCustomForm")
    public Object saveCustomForm() {
        // Saving a form and setting a form are separate service calls, so any rule that must hold
        // for both has to be kept in each of them.
        return cformSvc.saveCustomForm();
    }

    /**
     * 设置表单
     *
     * @return 表单列表
     */
    @PostMapping(path = "/setCustomForm")
    public Object setCustomForm() {
        return cformSvc.setCustomForm();
    }

    /**
     * 删除表单
     *
     * @return 成功或错误提示
     */
    @PostMapping(path = "/delCustomForm")
    public Object delCustomForm() {
        return cformSvc.delCustomForm();
    }

    /**
     * 获取表单配置
     *
     * @return 表单列表
     */
    @PostMapping(path = "/getCustomForm")
    public Object getCustomForm() {
        return cformSvc.getCustomForm();
    }

    /**
     * 获取表单列表
     *
     * @return 表单列表
     */
    @PostMapping(path = "/getCustomFormList")
    public Object getCustomFormList() {
        return cformSvc.getCustomFormList();
    }

    /**
     * 保存表单片段
     *
     * @return 表列表信息
     */
    @PostMapping(path = "/saveFormPart")
    public Object saveFormPart() {
        // The service result goes out as is. Per the Javadoc this returns table information rather
        // than the part list, so clients must not assume saveFormPart and getFormPart share a
        // shape.
        return cformSvc.saveFormPart();
    }

    /**
     * 获取表单片段
     *
     * @return 片段列表
     */
    @PostMapping(path = "/getFormPart")
    public Object getFormPart() {
        return cformSvc.getFormPart();
    }

    /**
     * 删除表单片段
     *
     * @return 片段列表
     */
    @PostMapping(path = "/delFormPart")
    public Object delFormPart() {
        return cformSvc.delFormPart();
    }

    /**
     * 获取模板列表
     *
     * @return 模板列表
     */
    @PostMapping(path = "/getTmplList")
    public Object getTmplList() {
        // Each path here must be unique across all controllers mapped to /w, because Spring
        // refuses duplicate POST mappings when the context starts.
        return tmplSvc.getTmplList();
    }

    /**
     * 修改模板
     *
     * @return 成功或提示
     */
    @PostMapping(path = "/setTmpl")
    public Object setTmpl() {
        return tmplSvc.setTmpl();
    }
}
