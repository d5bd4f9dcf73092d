/*
 * Holds the database and Redis checks that every database must pass; each concrete subclass runs
 * them on a random-port server under its own profile. Before each test it drops TDEMO, rebuilds it
 * from four meta rows and clears the cached meta keys. After each test it drops the table again
 * and removes the stored field settings. Helpers build ordered maps from key-value pairs, post
 * JSON through TestRestTemplate, and change settings inside the properties ConfUtil loaded, using
 * reflection.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The jobs that both databases run, on a table TDEMO made from its meta data
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
abstract class JobsTest {

	static final String DEMO = "TDEMO";

	@Autowired
	AolaiService aolai;
	@Autowired
	RedisService redis;
	@Autowired
	UtilsService utils;
	@Autowired
	TestRestTemplate http;

	@BeforeEach
	void setUp() {
		// Drops any table and meta rows left by a failed earlier run before adding fresh ones.
		dropMeta(DEMO);
		// The three flags after the type are notNull, i18n and pkey: DEMO_NAME is the one
		// translated column and DEMO_ID the key.
		meta(DEMO, "DEMO_ID", "demoId", "VARCHAR(8)", "1", "0", "1", 1);
		meta(DEMO, "DEMO_NAME", "demoName", "VARCHAR(16)", "0", "1", "0", 2);
		meta(DEMO, "DEMO_QTY", "demoQty", "INTEGER", "0", "0", "0", 3);
		meta(DEMO, "DEMO_KIND", "demoKind", "TEXT", "0", "0", "0", 4);
		// Clears every cached meta key under the m. prefix, the same as dropMeta does.
		redis.delKeys("m.*");
		// tableJobs finds five columns after this, one more than the four meta rows.
		aolai.createTable(null, DEMO);
	}

	@AfterEach
	void tearDown() {
		dropMeta(DEMO);
		// Removes the FIELD rows that fieldHandlers stores under the /getFieldList URI.
		aolai.batchDelete("FIELD", Arrays.asList(map("fieldUri", "/getFieldList")));
	}

	void meta(String table, String field, String alias, String type, String notNull, String i18n, String pkey,
			int sort) {
		// Every column gets its alias as its name, width 80 and an empty default.
		aolai.addMeta(map("table", table, "field", field, "alias", alias, "name", alias, "type", type, "null",
				notNull, "i18n", i18n, "pkey", pkey, "width", "80", "default", "", "sort", sort), true);
	}

	void dropMeta(String table) {
		// Drops the table, then its meta rows, then the cached meta keys.
		aolai.dropTable(null, table);
		aolai.delMeta(Arrays.asList(map("table", table)));
		redis.delKeys("m.*");
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			// Arguments must alternate key and value. An odd count throws
			// ArrayIndexOutOfBoundsException and a non-string key throws ClassCastException.
			// LinkedHashMap keeps the given order.
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** how a test turns a setting of conf.properties on or off */
	static void conf(String key, String val) throws Exception {
		// Reaches the private static CONF, so a change is seen at once by every ConfUtil getter in
		// this JVM; callers restore the value in finally.
		Field f = ConfUtil.class.getDeclaredField("CONF");
		f.setAccessible(true);
		Properties conf = (Properties) f.get(null);
		// A null value removes the key, which getParam then reads as an empty string.
		if (val == null) conf.remove(key); else conf.setProperty(key, val);
	}

	ResponseEntity<String> post(String uri, Map<String, Object> body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The body goes out as JSON text with a JSON content type. An error status comes back as a
		// response rather than an exception.
		return http.postForEntity(uri, new HttpEntity<>(utils.obj2Str(body), headers), String.class);
	}

	Map<String, Object> postMap(String uri, Map<String, Object> body) {
		// Error bodies parse too, so callers read status or message from the same map.
		return utils.json2Map(post(uri, body).getBody());
	}

	void addDemo(String id, String qty, String kind) {
		assertEquals("1", aolai.addRecord(DEMO, map("demoId", id, "demoQty", qty, "demoKind", kind)).get("status"));
	}

	@Test
	void tableJobs() {
		assertTrue(aolai.tableExists(null, DEMO));
		// Naming DEMO_QTY narrows the column list to that one column.
		assertEquals(5, aolai.getColumns(null, DEMO, null).size());
		assertEquals(1, aolai.getColumns(null, DEMO, "DEMO_QTY").size());
		// The base is a prefix ending in a dot: public. on PostgreSQL, test. otherwise.
		String base = aolai.isPostgres() ? "public." : "test.";
		assertTrue(aolai.tableExists(base, DEMO));
		assertEquals(5, aolai.getColumns(base, DEMO, null).size());
		assertTrue(aolai.getMetaTable().contains(DEMO));
		aolai.dropTable(null, DEMO);
		assertFalse(aolai.tableExists(null, DEMO));
		// A table name containing a semicolon is refused with FailedException.
		assertThrows(FailedException.class, () -> aolai.createTable(null, "T;DROP"));
	}

	@Test
	void recordJobs() {
		addDemo("d1", "3", "a");
		// A second plain insert of d1 fails on the primary key.
		assertThrows(DuplicateKeyException.class, () -> addDemo("d1", "4", "a"));
		// With the trailing true, adding d1 again updates it and stores demoName per language;
		// demoQty 5 replaces 3.
		aolai.addRecord(DEMO, map("demoId", "d1", "demoQty", "5", "demoName", "苹果", "i18n", "zh"), true);
		aolai.addRecord(DEMO, map("demoId", "d1", "demoName", "Apple", "i18n", "en"), true);
		assertEquals("苹果", aolai.findOne(DEMO, map("demoId", "d1", "i18n", "zh")).get("demoName"));
		Map<String, String> d1 = aolai.findOne(DEMO, map("demoId", "d1", "i18n", "en"));
		// Each language reads its own name, while the other columns keep the latest values.
		assertEquals(Arrays.asList("Apple", "5", "a"), Arrays.asList(d1.get("demoName"), d1.get("demoQty"), d1.get("demoKind")));
		// A missing row yields a map with status "0" rather than null.
		assertEquals("0", aolai.findOne(DEMO, map("demoId", "none")).get("status"));

		aolai.batchAdd(DEMO, Arrays.asList(map("demoId", "d2", "demoQty", "12", "demoKind", "b"),
				map("demoId", "d3", "demoQty", "1", "demoKind", "b")));
		Map<String, String> asc = new LinkedHashMap<>();
		asc.put("demoQty", "ASC");
		// asc orders by demoQty ascending, so d3 with 1 comes before d2 with 12.
		List<Map<String, String>> list = aolai.findList(null, DEMO, null, map("{demoKind} like", "b%"), asc);
		assertEquals("d3", list.get(0).get("demoId"));
		assertEquals("d2", list.get(1).get("demoId"));
		// A misspelled alias inside the braces is rejected.
		assertThrows(FailedException.class, () -> aolai.findList(null, DEMO, null, map("{demoKnd} like", "b%"), asc));
		// With an empty condition over three rows, this call returns a single row.
		assertEquals(1, aolai.findAll(map(), asc, new String[] {null, DEMO, null, "1"}).size());
		assertTrue(aolai.exists(DEMO, map("demoId", "d2")));
		assertEquals(2, aolai.count(DEMO, map("demoKind", "b")));

		assertEquals("1", aolai.update(DEMO, map("demoQty", "8"), map("demoId", "d2")).get("status"));
		List<Map<String, String>> groups = aolai.groupCount(null, DEMO, new String[] {"demoKind"}, map("demoQty", "8"));
		// Counts rows per demoKind where demoQty is 8. Only d2 matches, so there is one group, b,
		// with a count of "1" as text.
		assertEquals(Arrays.asList(map("demoKind", "b", "count", "1")), groups);

		asc.put("demoQty", "sideways");
		// An unknown sort direction is refused.
		assertThrows(FailedException.class, () -> aolai.findList(null, DEMO, null, map(), asc));
		// toolongid has nine characters, more than the VARCHAR(8) of DEMO_ID, and is refused with
		// FailedException.
		assertThrows(FailedException.class, () -> addDemo("toolongid", "1", "a"));

		assertEquals("1", aolai.delete(DEMO, map("demoId", "d1")).get("status"));
		aolai.batchDelete(DEMO, Arrays.asList(map("demoId", "d2"), map("demoId", "d3")));
		// count with an empty condition covers the whole table.
		assertEquals(0, aolai.count(DEMO, map()));
	}

	@Test
	void aggregates() {
		// The result is the maximum plus one: 1 on an empty table, 13 once the maximum is 12.
		assertEquals(1, aolai.getMaxCode(null, DEMO, "demoQty"));
		addDemo("d1", "12", "a");
		addDemo("d2", "3", "b");
		assertEquals(13, aolai.getMaxCode(null, DEMO, "demoQty"));
		// The minimum demoQty among kind a rows, returned as text.
		assertEquals("12", aolai.getMinValue(null, DEMO, "demoQty", map("demoKind", "a")));
		// 12 + 3, returned as text.
		assertEquals("15", aolai.sumTotal(null, DEMO, "demoQty"));
	}

	@Test
	void fieldHandlers() {
		// Stores field settings under the /getFieldList URI; setFieldItems then adds demoQty and
		// rewrites demoId's sort to 3.
		assertEquals("1", postMap("/setFieldItem", map("fieldUri", "/getFieldList", "fieldAlias", "demoId", "fieldSort", "2")).get("status"));
		assertEquals("1", postMap("/setFieldItems", map("table", "FIELD", "items", Arrays.asList(
				map("fieldUri", "/getFieldList", "fieldAlias", "demoQty", "fieldSort", "1"),
				map("fieldUri", "/getFieldList", "fieldAlias", "demoId", "fieldSort", "3")))).get("status"));
		List<Map<String, String>> fields = utils.json2List(post("/getFieldList", map()).getBody());
		// getFieldList reads the settings for its own URI: demoQty comes first, and demoId holds
		// the rewritten sort 3.
		assertEquals("demoQty", fields.get(0).get("fieldAlias"));
		assertEquals("3", fields.get(1).get("fieldSort"));

		ResponseEntity<String> res = post("/setFieldItem", map("fieldUri", "/getFieldList"));
		assertEquals(400, res.getStatusCodeValue());
		// Without fieldAlias the request fails with 400, and the message names the missing key.
		assertEquals("invalidParams_fieldAlias", utils.json2Map(res.getBody()).get("message"));

		String where = utils.obj2Str(Arrays.asList(map("fieldUri", "/getFieldList")));
		assertEquals("1", postMap("/delFieldInfo", map("where", where)).get("status"));
		// Once the rows are deleted the list is empty, not an error.
		assertEquals("[]", post("/getFieldList", map()).getBody());
	}
}
