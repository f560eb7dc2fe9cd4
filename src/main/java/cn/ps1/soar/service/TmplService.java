/*
 * Lists and updates form templates in FF_TMPL, scoped to the signed-in user's company.
 */
package cn.ps1.soar.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.UtilsService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TmplService {
	@Autowired
    private AolaiService aolai;
	
	@Autowired
    private UtilsService utils;
	
	@Autowired
	private HttpServletRequest req;
	
	/****
	 * @title get tmpl lists by tmplMode
	 */
	public Object getTmplList(){
		//comp tmplMode
		Map<String, Object> where=utils.jsonParams(req);
		// tmplComp is overwritten with the user's company, so the list never reaches another
		// company's templates.
		utils.setUserComp(req, where, "tmplComp");
		//tmplTitle,tmplUpdate
		return utils.success(getTmplList(where));
	}
	
	/***
	 * @title get tmpl list by where without tmplContent
	 */
	List<Map<String, String>> getTmplList(Map<String, Object> where){
		String[] args={null,"FF_TMPL","","0"};
		return aolai.findAll(where, null, args);
	}
	
	/***
	 * @title setTmpl
	 */
	public Map<String, String> setTmpl(){
		// tmplComp and tmplOpUid come from the session; the condition is built after tmplComp is
		// overwritten, so any company it uses is the user's own.
		Map<String, Object> data=utils.jsonParams(req);
		Map<String, String> user=utils.userSelf(req);
		//admin force set forms
		data.put("tmplComp", user.get("userComp"));
		Map<String, Object> cond=utils.sameNo(data,"tmpl");
		data.put("tmplOpUid", user.get("userId"));
		return aolai.update(null, "FF_TMPL", data,cond);
	}
}
