/*
 * Manages custom form records for the calling user's company, with input taken from the JSON body
 * of the injected request. A new form gets a fresh eight-character number, and each of its rows is
 * stored in FF_FORM with its list position. An edit either deletes the old rows or, if a task
 * already refers to the form through its mode, points FF_MODE at a new number and keeps the old
 * rows; the rows are then inserted again. Deletion is refused while a task refers to the form.
 * Form-part calls rename their parameters with FlowUtil and hand them to ZeroService's enum
 * methods.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.soar.utils.FlowUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CFormService {

	private static Logger log = LoggerFactory.getLogger(CFormService.class);
	
	@Autowired
	private AolaiService aolai;
	
	@Autowired
	private UtilsService utils;
	
	@Autowired
	private ZeroService zeroSvc;

	@Autowired
	private HttpServletRequest req;
	
	/**
	 * 添加自定义表单
	 * 
	 * @return
	 */
	public Map<String, String> saveCustomForm() {
		
		// Throws before anything is written if the request has no rows, so no empty form is
		// created.
		List<Map<String, Object>> rows = getFormData();
		
		Map<String, String> user = utils.userSelf(req);
		String compId = user.get("userComp");
		// One number is shared by every row of the new form.
		String formNo = Digest.uuid8();

		return saveCustomForm(compId, formNo, rows);
	}
	
	/**
	 * 获取自定义表单数据
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getFormData() {
		Map<String, Object> data = utils.jsonParams(req);
		List<Map<String, Object>> rows = utils.obj2List(data.get("list"));
		// An empty list is rejected here, so both save and edit stop before touching the database.
		if (rows.isEmpty()) {
			throw new FailedException();
		}
		return rows;
	}
	
	/**
	 * 保存表单设置
	 * 
	 * @param compId
	 * @param formNo
	 * @param rows
	 * @return
	 */
	private Map<String, String> saveCustomForm(String compId, String formNo, List<Map<String, Object>> rows) {
		
		// The required row keys come from the "customForm" setting, split on commas or semicolons;
		// for example, "a,b;c" gives three keys.
		String[] keys = ConfUtil.getValid("customForm").split(",|;");
		
		int rowIdx = 0;
		for (Map<String, Object> row : rows) {
				
			// Set before the check, so a required formNo key is always met. On an edit this
			// replaces any number the client sent.
			row.put("formNo", formNo);
			if (!utils.availParams(row, keys)) {
				throw new FailedException();
			}
			row.put("formComp", compId);
			// Rows are numbered 0, 1, 2… in list order. getCustomForm sorts on this value, and
			// getCustomFormList keeps only index 0.
			row.put("formIdx", rowIdx++);
		}

		// On success the insert result is replaced by a success carrying formNo; a failure map is
		// returned unchanged.
		Map<String, String> result = aolai.batchAdd(null, "FF_FORM", rows, null, false);
		if (utils.isSuccess(result)) {
			return utils.success(formNo);
		}
		return result;
	}
	
	/**
	 * 判断表单是否在其他模式中被使用
	 * 
	 * @param formNo
	 * @param compId
	 * @return
	 */
	private boolean isFormUsed(Object formNo, String compId) {

		Map<String, Object> taskWhere = new HashMap<>();

		// Matches tasks whose taskMode JSON holds this form number in modeFormNo.
		taskWhere.put(utils.jsonExt("taskMode", "modeFormNo"), formNo);
		taskWhere.put("taskComp", compId);

		return aolai.exists("FF_TASK", taskWhere);
	}
	
	/**
	 * 修改表单，更新或创建新表单
	 * 
	 * @param rows
	 * @param compId
	 * @return
	 */
	private String updateForm(List<Map<String, Object>> rows, String compId) {
		
		// The first row's number identifies the form being edited.
		String formNo = (String) rows.get(0).get("formNo");

		Map<String, String> result = null;

		if (isFormUsed(formNo, compId)) {

			// 创建新表单
			
			Map<String, Object> cond = new HashMap<>();
			cond.put("modeFormNo", formNo);
			cond.put("modeComp", compId);
			
			// Existing tasks keep the old FF_FORM rows, and the mode is pointed at this new
			// number. The same number is returned and used for the re-insert.
			formNo = Digest.uuid8(); // 更新模式自定义表单编号
			
			Map<String, Object> data = new HashMap<>();
			data.put("modeFormNo", formNo);
			
			result = aolai.update("FF_MODE", data, cond);
		
		} else {

			// 更新
			
			Map<String, Object> cond = new HashMap<>();
			cond.put("formNo", formNo);
			cond.put("formComp", compId);

			// The old rows are removed, so inserting them again under the same number does not
			// duplicate them.
			result = aolai.delete("FF_FORM", cond);
		}

		// Throwing here makes setCustomForm's transaction roll back.
		if (utils.isFailed(result)) {
			throw new FailedException();
		}
		return formNo;
	}
	
	/**
	 * 修改自定义表单
	 * 
	 * @return
	 */
	@Transactional(rollbackFor = Throwable.class)
	public Map<String, String> setCustomForm() {
		
		List<Map<String, Object>> rows = getFormData();
		
		Map<String, String> user = utils.userSelf(req);
		String compId = user.get("userComp");

		// Must run before saving: it decides whether the rows are reinserted under the old number
		// or a new one.
		String formNo = updateForm(rows, compId);

		return saveCustomForm(compId, formNo, rows);
	}

	/**
	 * 删除自定义表单
	 * 
	 * @return
	 */
	public Map<String, String> delCustomForm() {
		
		Map<String, Object> params = utils.jsonParams(req);
		
		Map<String, String> user = utils.userSelf(req);
		String compId = user.get("userComp");
		
		String formNo = (String) params.get("formNo");
		
		Map<String, Object> where = new HashMap<>();
		where.put("taskComp", compId);
		where.put(utils.jsonExt("taskMode", "modeFormNo"), formNo);
		// A form still referenced by a task is refused with "cantRemove" instead of being deleted.
		if(aolai.exists(null, "FF_TASK", where)) {
			return utils.failed("cantRemove");
		}
		
		where = utils.sameNo(params, "form");
		where.put("formComp", compId);
		// The delete is limited to the caller's company.
		return aolai.delete(null, "FF_FORM", where);
	}

	/**
	 * 查询某个自定义模式表单列表
	 * 
	 * @return
	 */
	public Map<String, Object> getCustomForm() {

		Map<String, Object> params = utils.jsonParams(req);
		utils.setUserComp(req, params, "formComp");
		log.debug("-> getCustomForm...{}", params);
		
		Map<String, String> order = new HashMap<>();
		order.put("formIdx", "ASC");

		String[] args = {null, "FF_FORM", "getCustomForm", "0"};
		return utils.success(aolai.findAll(params, order, args));
	}

	/**
	 * 查询自定义表单列表(每组第一个表单)
	 * 
	 * @return
	 */
	public Map<String, Object> getCustomFormList() {
		
		// Only forms with state "1" are listed, one row per form (index 0), newest first.
		Map<String, Object> where = new HashMap<>();
		utils.setUserComp(req, where, "formComp");
		where.put("formState", "1");
		where.put("formIdx", 0);
		
		Map<String, String> order = new HashMap<>();
		order.put("formCreate", "DESC");
		
		String[] args = {null, "FF_FORM", "getCustomFormList","0"};
		return utils.success(aolai.findAll(where, order, args));
	}

	/**
	 * 保存表单枚举字段
	 * 
	 * @return
	 */
	public Map<String, String> saveFormPart() {
		Map<String, Object> data = utils.jsonParams(req);

		// 转参
		data = FlowUtil.putParams(data, "addFormPart", "addEnumInfo");
		// The company scope is added after the parameters are renamed for the enum service.
		utils.setUserComp(req, data, "enumComp");
		return zeroSvc.addEnumInfo(data);
	}

	/**
	 * 查询表单枚举字段
	 * 
	 * @return
	 */
	public Object getFormPart() {
		Map<String, Object> where = utils.jsonParams(req);

		// 转参
		where = FlowUtil.putParams(where, "getFormPart", "getEnumType");
		utils.setUserComp(req, where, "enumComp");
		Map<String, String> result = zeroSvc.getEnumInfo(where);

		// A result carrying "status" is passed back as it is. Otherwise its keys are renamed back
		// to form-part names and wrapped as a success.
		if (result.containsKey("status")) {
			return result;
		}
		result = FlowUtil.putParams(result, "addEnumInfo", "addFormPart");
		return utils.success(result);
	}

	/**
	 * 删除自定义表单枚举字段
	 * 
	 * @return
	 */
	public Map<String, String> delFormPart() {
		Map<String, Object> where = utils.jsonParams(req);

		// 转参
		where = FlowUtil.putParams(where, "delFormPart", "delEnumInfo");
		// Removal is limited to the caller's company.
		utils.setUserComp(req, where, "enumComp");
		return zeroSvc.delEnumInfo(where);
	}
}
