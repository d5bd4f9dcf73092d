/*
 * Runs AolaiService end to end against the default database and Redis, starting from the TDEMO
 * table that JobsTest rebuilds before each test. The cases cover the meta data endpoints over
 * HTTP, paged queries, a copy of the table under another base, role and menu lookups with a joined
 * query, parameters, tree ids and per-base data isolation. Rows and settings a test adds are
 * undone in finally blocks, and conf edits the shared ConfUtil properties, so a test that fails
 * midway does not leak state into the next.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/**
 * The jobs on MariaDB and Redis
 */
class AolaiServiceTest extends JobsTest {

	@Test
	void metaHandlers() {
		// Seeds a cached entry for TDEMO so the test can see that writing meta data clears it.
		redis.set("m." + DEMO, "{}", 60);
		Map<String, Object> item = map("table", DEMO, "field", "DEMO_NOTE", "alias", "demoNote", "name", "Note",
				"type", "VARCHAR(20)", "null", "0", "i18n", "0", "pkey", "0", "width", "100", "default", "", "sort", "9");
		assertEquals("1", postMap("/setMetaItem", item).get("status"));
		// setMetaItem must have removed the cached m.TDEMO key.
		assertNull(redis.get("m." + DEMO));
		List<Map<String, Object>> metas = (List<Map<String, Object>>) postMap("/getMetaList", map("table", DEMO)).get("data");
		// Four columns from setUp plus DEMO_NOTE; the new item, with sort 9, appears fifth.
		assertEquals(5, metas.size());
		assertEquals(Arrays.asList("DEMO_NOTE", "demoNote", "VARCHAR(20)"), Arrays.asList(metas.get(4).get("field"),
				metas.get(4).get("alias"), metas.get(4).get("type")));

		String where = utils.obj2Str(map("table", DEMO, "field", "DEMO_NOTE"));
		// delMetaItem takes its where clause as JSON text: a single object here, and a list for
		// delMetaItems below.
		assertEquals("1", postMap("/delMetaItem", map("where", where)).get("status"));
		where = utils.obj2Str(Arrays.asList(map("table", DEMO, "field", "DEMO_QTY"), map("table", DEMO, "field", "DEMO_KIND")));
		assertEquals("1", postMap("/delMetaItems", map("where", where)).get("status"));
		// Three of the five meta rows are gone, leaving DEMO_ID and DEMO_NAME.
		assertEquals(2, aolai.getTableMeta(DEMO).size());

		ResponseEntity<String> res = post("/getMetaList", map());
		// An empty body has no table, so the service throws FailedException and Spring answers
		// 400.
		assertEquals(400, res.getStatusCodeValue());
		assertEquals("invalidParams", utils.json2Map(res.getBody()).get("message"));
		item.put("field", "DEMO_A_NAME_LONGER_THAN_ITS_COLUMN");
		// A field name this long is refused, and the message names the failing key.
		assertEquals("invalidParams_field", postMap("/setMetaItem", item).get("message"));
		item.remove("default");
		// Without default the check names that key; the empty default used before counted as
		// present.
		assertEquals("invalidParams_default", postMap("/setMetaItem", item).get("message"));
	}

	@Test
	void queryList() {
		addDemo("d1", "1", "a");
		addDemo("d2", "2", "b");
		addDemo("d3", "3", "b");
		// Page 2 of size 1 among the two kind b rows: total counts both, while items holds only
		// the second row, d3.
		Map<String, Object> page = aolai.queryList(DEMO, map("demoKind", "b", "pageNo", "2", "pageSize", "1"));
		assertEquals(2, page.get("total"));
		List<Map<String, String>> items = (List<Map<String, String>>) page.get("items");
		assertEquals(1, items.size());
		assertEquals("d3", items.get(0).get("demoId"));

		// Creates a copy of TDEMO under base b1; the finally block drops it even if an assertion
		// fails.
		aolai.createTable("b1", DEMO);
		try {
			aolai.addRecord("b1", DEMO, map("demoId", "e1", "demoQty", "1", "demoKind", "b"));
			// The base-aware overload sees only the row added under b1, not d1 to d3 of the
			// default table.
			page = aolai.queryList("b1", DEMO, null, map("demoKind", "b"), null);
			assertEquals(1, page.get("total"));
			assertEquals("e1", ((List<Map<String, String>>) page.get("items")).get(0).get("demoId"));
		} finally {
			aolai.dropTable("b1", DEMO);
		}
	}

	@Test
	void roles() throws Exception {
		aolai.addRecord("PAGE", map("pageId", "tp1", "pageApp", "tapp", "pageRoute", "/r1", "pageName", "Page 1", "i18n", "en"));
		aolai.addRecord("PAGE", map("pageId", "tp2", "pageApp", "tapp", "pageRoute", "/r2", "pageName", "Page 2", "i18n", "en"));
		// Two ROLE rows for page tp1, with actions 1 and 2, and one row for tp2 with action 4.
		aolai.batchAdd("ROLE", Arrays.asList(map("roleComp", "tc", "roleDuty", "td", "rolePage", "tp1", "roleAction", "1"),
				map("roleComp", "tc", "roleDuty", "td", "rolePage", "tp1", "roleAction", "2"),
				map("roleComp", "tc", "roleDuty", "td", "rolePage", "tp2", "roleAction", "4")));
		aolai.addRecord("ACTION", map("actApp", "tapp", "actComp", "tc", "actDuty", "td", "actUri", "/getX", "actState", "1"));
		// Registers a join column list under the key tJoin for the length of the test.
		conf("tJoin", "pageId,pageRoute,rolePage,roleAction");
		try {
			Map<String, String> user = new HashMap<>();
			user.put("userComp", "tc");
			// userDuty is JSON mapping each app code to a duty, here tapp to td.
			user.put("userDuty", "{\"tapp\":\"td\"}");
			Map<String, Object> params = aolai.getRoleParams(map("appCode", "tapp", "i18n", "en"), user);
			List<Map<String, String>> menu = aolai.getMenuRole(params);
			assertEquals(2, menu.size());
			// Rows for the same page are merged, so actions 1 and 2 on tp1 combine into 3.
			assertEquals(Arrays.asList("tp1", "/r1", "Page 1", "3"), Arrays.asList(menu.get(0).get("pageId"),
					menu.get(0).get("pageRoute"), menu.get(0).get("pageName"), menu.get(0).get("roleAction")));
			assertEquals("4", menu.get(1).get("roleAction"));
			// The role lookup also caches allowed URIs as a hash under app.comp.duty, with the
			// action state as each value.
			assertEquals("1", redis.hmget("tapp.tc.td").get("/getX"));

			Map<String, Map<String, String>> tables = new LinkedHashMap<>();
			tables.put("PAGE", null);
			tables.put("ROLE", new HashMap<>());
			tables.get("ROLE").put("rolePage", "pageId");
			// Joins PAGE to ROLE on rolePage = pageId with the columns named by tJoin. tp1 has two
			// ROLE rows, so two joined rows result.
			Map<String, Object> rows = aolai.queryList(null, tables, "tJoin", map("pageId", "tp1"), null, null);
			assertEquals(2, rows.get("total"));
			assertEquals("tp1", ((List<Map<String, String>>) rows.get("items")).get(1).get("rolePage"));
		} finally {
			conf("tJoin", null);
			aolai.delete("ROLE", map("roleComp", "tc"));
			aolai.batchDelete("PAGE", Arrays.asList(map("pageId", "tp1"), map("pageId", "tp2")));
			aolai.delete("ACTION", map("actComp", "tc"));
		}
	}

	@Test
	void params() {
		aolai.addRecord("PARAM", map("paramBb", "00", "paramKey", "tkey", "paramVal", "v1"));
		try {
			// setParam reads its key under kmbb while the stored row uses paramBb; the value v1 is
			// replaced by v2.
			assertEquals("1", aolai.setParam(map("kmbb", "00", "paramKey", "tkey", "paramVal", "v2")).get("status"));
			assertEquals("v2", aolai.getParam(map(), "tkey"));
			// A column alias in braces followed by an operator forms a condition, here paramKey
			// like 'tk%'.
			List<Map<String, String>> list = aolai.getParams(map("paramBb", "00", "{paramKey} like", "tk%"));
			assertEquals(1, list.size());
			// paramTime comes back as text of the form yyyy-MM-dd HH:mm:ss.
			assertTrue(list.get(0).get("paramTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		} finally {
			aolai.delete("PARAM", map("paramKey", "tkey"));
		}
	}

	@Test
	void addTreeNode() {
		String tree = "TTREE";
		meta(tree, "TREE_COMP", "treeComp", "VARCHAR(8)", "1", "0", "1", 1);
		meta(tree, "TREE_ID", "treeId", "VARCHAR(16)", "1", "0", "1", 2);
		meta(tree, "TREE_PID", "treePid", "VARCHAR(16)", "0", "0", "0", 3);
		meta(tree, "TREE_LEAF", "treeLeaf", "VARCHAR(1)", "0", "0", "0", 4);
		meta(tree, "TREE_LEVL", "treeLevl", "INTEGER", "0", "0", "0", 5);
		meta(tree, "TREE_USER", "treeUser", "VARCHAR(8)", "0", "0", "0", 6);
		aolai.createTable(null, tree);
		try {
			String[] keys = {tree, "treeComp", "treeId", "treePid", "treeLeaf", "treeLevl", "treeUser"};
			// keys lists the table and then the columns the service fills, in a fixed order; 2 is
			// the number of digits per tier.
			aolai.addTreeNode(map("treeComp", "c1", "treePid", "0", "treeUser", "u1"), keys, 2);
			aolai.addTreeNode(map("treeComp", "c1", "treePid", "01", "treeUser", "u2"), keys, 2);
			aolai.addTreeNode(map("treeComp", "c1", "treePid", "0", "treeUser", "u3"), keys, 2);
			List<Map<String, String>> nodes = aolai.findList(tree, map("treeComp", "c1"));
			// Node 01 starts as a leaf. Adding 0101 under it sets 01's leaf to 0 and its user to
			// u2, and 0101 sits at level 2. The third add under the root takes the next free id,
			// 02.
			assertEquals("[01 0 1 u2, 0101 1 2 u2, 02 1 1 u3]", nodes.stream().map(n -> String.join(" ",
					n.get("treeId"), n.get("treeLeaf"), n.get("treeLevl"), n.get("treeUser"))).toList().toString());
		} finally {
			dropMeta(tree);
		}
	}

	@Test
	void dataIsolation() throws Exception {
		String iso = "TISO";
		meta(iso, "ISO_ID", "isoId", "VARCHAR(8)", "1", "0", "1", 1);
		meta(iso, "ISO_VAL", "isoVal", "VARCHAR(8)", "0", "0", "0", 2);
		conf("dataIsolation", "true");
		try {
			aolai.createTable(null, iso);
			// With isolation on, the same key x can be stored twice, once per base.
			aolai.addRecord("b1", iso, map("isoId", "x", "isoVal", "one"));
			aolai.addRecord("b2", iso, map("isoId", "x", "isoVal", "two"));
			List<Map<String, String>> list = aolai.findList("b2", iso, null, map());
			// Reading under b2 sees only its own row.
			assertEquals(1, list.size());
			assertEquals("two", list.get(0).get("isoVal"));
		} finally {
			conf("dataIsolation", "false");
			dropMeta(iso);
		}
	}

	@Test
	void missingHash() {
		// A hash that does not exist reads as null, not as an empty map.
		assertNull(redis.hmget("m.none"));
	}
}
