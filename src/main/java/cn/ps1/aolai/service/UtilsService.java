/*
 * Gathers request and data helpers that the services share. They read a JSON body into a map,
 * build status maps where "1" means success, and check required parameters, throwing
 * FailedException with a key such as invalidParams_default. They convert between JSON text and
 * maps or lists through one shared Jackson mapper. JSON parsing never throws and falls back to a
 * new empty LinkedHashMap or ArrayList. The rest are small emptiness, pattern, date and quoting
 * checks, plus newLeafId, which derives tree ids from a parent id and a zero-padded counter.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.FmtUtil;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Utils Service
 *
 */
@Service
public class UtilsService {

	/**
	 * Shared by every call and only used to read and write values. It is never configured after it
	 * is built.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The JSON object in the request body
	 * @param req
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		try {
			// A blank or unparsable body already becomes an empty map inside json2Map, so the
			// catch is reached mainly when reading the stream fails.
			return json2Map(StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Reaches the client as HTTP 400 with the message "invalidParams".
			throw new FailedException();
		}
	}

	public String getRequestURI(HttpServletRequest req) {
		// Strips the context path; for example, URI "/app/getX" with context "/app" gives "/getX".
		return req.getRequestURI().substring(req.getContextPath().length());
	}

	public Map<String, String> success() {
		return result(true);
	}

	public Map<String, Object> success(Object data) {
		Map<String, Object> map = new HashMap<>(success());
		map.put("data", data);
		return map;
	}

	public Map<String, String> result(boolean ok) {
		Map<String, String> map = new HashMap<>();
		// The status is text, "1" or "0", which is what isSuccess and the tests compare against.
		map.put("status", ok ? "1" : "0");
		return map;
	}

	public boolean isSuccess(Map<String, ?> result) {
		return "1".equals(result.get("status"));
	}

	public void checkParams(Map<String, Object> params, String[] keys) {
		for (String key : keys) {
			if (params.get(key) == null) {
				// A missing "default" key throws with the message "invalidParams_default". A key
				// present with a null value fails too, while an empty string passes.
				throw new FailedException(String.join("_", "invalidParams", key));
			}
		}
	}

	public boolean availParams(Map<String, Object> map, String[] keys) {
		if (map == null) return false;
		for (String key : keys) {
			// Unlike checkParams, an empty string, map, collection or array also counts as missing
			// here, and a null map fails at once.
			if (isEmpty(map.get(key))) return false;
		}
		return true;
	}

	public int getInt(Map<String, Object> map, String key) {
		// A missing key becomes the text "null", and parseInt then throws NumberFormatException.
		return Integer.parseInt(String.valueOf(map.get(key)));
	}

	/**
	 * Blank, broken or "null" text gives an empty map
	 */
	public <T> Map<String, T> json2Map(String str) {
		return readJson(str, new TypeReference<LinkedHashMap<String, T>>() {}, new LinkedHashMap<>());
	}

	public <T> List<Map<String, T>> json2List(String str) {
		return readJson(str, new TypeReference<ArrayList<Map<String, T>>>() {}, new ArrayList<>());
	}

	private <V> V readJson(String str, TypeReference<? extends V> type, V none) {
		try {
			V val = MAPPER.readValue(str, type);
			// Jackson yields null for the JSON literal null, so the text "null" also maps to the
			// empty default.
			return val == null ? none : val;
		} catch (Exception e) {
			// Any parse error is swallowed and the caller's empty default is returned; each call
			// passes a new mutable collection as that default.
			return none;
		}
	}

	public String obj2Str(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Every value as text, non-text values as JSON
	 */
	public Map<String, String> obj2Map(Map<String, Object> params) {
		Map<String, String> map = new HashMap<>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			Object val = e.getValue();
			// Strings pass through unchanged and null stays null. Any other value is serialized,
			// so the number 5 becomes "5" and a list becomes JSON array text.
			map.put(e.getKey(), val == null || val instanceof String ? (String) val : obj2Str(val));
		}
		return map;
	}

	public boolean isEmpty(Object obj) {
		if (obj == null) return true;
		if (obj instanceof String) return ((String) obj).isEmpty();
		if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
		if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
		// Any other object that is not an array, such as a number, is never empty.
		return obj.getClass().isArray() && Array.getLength(obj) == 0;
	}

	public boolean isMatch(String str, String regex) {
		return str != null && str.matches(regex);
	}

	public boolean isInteger(String str) {
		return FmtUtil.isInteger(str);
	}

	public boolean isNumeric(String str) {
		return FmtUtil.isNumeric(str);
	}

	public boolean isDatetime(String str, String pattern) {
		SimpleDateFormat fmt = new SimpleDateFormat(pattern);
		// Strict parsing rejects out-of-range fields such as month 13.
		fmt.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		// The whole string must be consumed. For example, "2024-01-01x" with pattern yyyy-MM-dd
		// fails even though its prefix parses.
		return str != null && fmt.parse(str, pos) != null && pos.getIndex() == str.length();
	}

	public String sqlVal(Object val) {
		// Doubles single quotes and wraps the result, so O'Neil becomes 'O''Neil' and null becomes
		// 'null'.
		return quote(String.valueOf(val).replace("'", "''"), "'");
	}

	public String quote(String str, String q) {
		return q + str + q;
	}

	public boolean findIn(String[] arr, String str) {
		return Arrays.asList(arr).contains(str);
	}

	public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Map<String, String> item : list) {
			// A later item with a duplicate key overwrites the earlier value but keeps the first
			// insertion position.
			map.put(item.get(key), item.get(val));
		}
		return map;
	}

	public String join(Object[] arr) {
		return join(arr, "");
	}

	public String join(Object[] arr, String sep) {
		StringJoiner jt = new StringJoiner(sep);
		for (Object obj : arr) {
			jt.add(String.valueOf(obj));
		}
		return jt.toString();
	}

	/**
	 * A new condition that carries "base" and "i18n" over
	 */
	public Map<String, Object> newCond(Map<String, Object> params) {
		return sameIf(params, 0, new String[] {"base", "i18n"});
	}

	/**
	 * A new map with the item's values under keys[from..]
	 */
	public Map<String, Object> sameIf(Map<String, Object> item, int from, String[] keys) {
		Map<String, Object> map = new HashMap<>();
		for (int i = from; i < keys.length; i++) {
			// Keys absent from item are still put, with null values.
			map.put(keys[i], item.get(keys[i]));
		}
		return map;
	}

	/**
	 * The next child id under pid: pid ("" for the root "0") and the first free number of tierW digits
	 */
	public String newLeafId(Object pid, List<Map<String, String>> nodes, String idKey, int tierW) {
		// The parent "0" stands for the root, so first-tier ids carry no prefix.
		String prefix = "0".equals(pid) ? "" : String.valueOf(pid);
		Set<String> ids = new HashSet<>();
		for (Map<String, String> node : nodes) {
			// Ids of every node in the list are collected, not only children of pid; the prefix
			// keeps other branches from matching.
			ids.add(node.get(idKey));
		}
		String id;
		int n = 0;
		do {
			// Counts up from 1 until an id is free. With ids 01, 0101 and 03 and tierW 2, the root
			// gives 02 and pid 01 gives 0102. leftPad does not truncate, so a counter wider than
			// tierW yields a longer id.
			id = prefix + FmtUtil.leftPad(String.valueOf(++n), tierW, '0');
		} while (ids.contains(id));
		return id;
	}
}
