/*
 * Maps eight POST endpoints one to one onto the same-named AolaiService methods. Each handler gets
 * the raw request so it can read the JSON body itself, and returns a status map or a list that
 * Spring writes out as JSON.
 */
package cn.ps1.aolai.web;

import cn.ps1.aolai.service.AolaiService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Routes the requests to the handlers of AolaiService
 *
 */
@RestController
public class AolaiController {

	/**
	 * Package-private field injection; every handler shares this one service bean.
	 */
	@Autowired
	AolaiService aolai;

	@PostMapping("/getMetaList")
	public Map<String, Object> getMetaList(HttpServletRequest req) {
		// A FailedException thrown inside the service comes back as HTTP 400 with its key as the
		// message, which the tests check.
		return aolai.getMetaList(req);
	}

	@PostMapping("/setMetaItem")
	public Map<String, String> setMetaItem(HttpServletRequest req) {
		return aolai.setMetaItem(req);
	}

	@PostMapping("/delMetaItem")
	public Map<String, String> delMetaItem(HttpServletRequest req) {
		return aolai.delMetaItem(req);
	}

	@PostMapping("/delMetaItems")
	public Map<String, String> delMetaItems(HttpServletRequest req) {
		return aolai.delMetaItems(req);
	}

	@PostMapping("/getFieldList")
	public List<Map<String, String>> getFieldList(HttpServletRequest req) {
		return aolai.getFieldList(req);
	}

	@PostMapping("/setFieldItem")
	public Map<String, String> setFieldItem(HttpServletRequest req) {
		return aolai.setFieldItem(req);
	}

	@PostMapping("/setFieldItems")
	public Map<String, String> setFieldItems(HttpServletRequest req) {
		return aolai.setFieldItems(req);
	}

	@PostMapping("/delFieldInfo")
	public Map<String, String> delFieldInfo(HttpServletRequest req) {
		return aolai.delFieldInfo(req);
	}
}
