/*
 * Checks UtilsService on its own, without Spring: the ids newLeafId derives, and the empty
 * collections json2Map and json2List fall back to.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules of UtilsService that the services rest on
 */
class UtilsServiceTest {

	UtilsService utils = new UtilsService();

	@Test
	void newLeafId() {
		List<Map<String, String>> nodes = Arrays.asList(Collections.singletonMap("id", "01"),
				Collections.singletonMap("id", "0101"), Collections.singletonMap("id", "03"));
		assertEquals("02", utils.newLeafId("0", nodes, "id", 2));
		assertEquals("0102", utils.newLeafId("01", nodes, "id", 2));
		// No child exists under 03 yet, so the first id with three digits, 03001, is taken.
		assertEquals("03001", utils.newLeafId("03", nodes, "id", 3));
	}

	@Test
	void json2Map() {
		Map<String, Object> map = utils.json2Map("null");
		assertTrue(map.isEmpty());
		// The fallback map is mutable.
		map.put("i18n", "en");
		assertTrue(utils.json2Map("{broken").isEmpty());
		// String.valueOf of a null object is the text "null", which parses to the empty default.
		assertTrue(utils.json2List(String.valueOf((Object) null)).isEmpty());
	}
}
