package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Aolai Service
 *
 */
@Service
public class AolaiService extends GmetaService {

	private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);
	
	/**
	 * Meta List
	 * @param req
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> getMetaList(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		Object table = params.get("table");
		if(table == null) {
			throw new FailedException();
		}
		return utils.success(getTableMeta(table));
	}
	
	/**
	 * Add MetaItem
	 * @param req
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> setMetaItem(HttpServletRequest req) {
		Map<String, Object> params = utils.jsonParams(req);
		String[] metaKeys = {
				"field","alias","name","type",
				"null","i18n","pkey","width",
				"default","sort","table"};
		// All eleven meta keys must be present before the GMETA row is added.
		utils.checkParams(params, metaKeys);
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = addRecord(null, "GMETA", dto, params, true);
		return eraseMetaDto(result);
	}
	
	/**
	 * Delete MetaItem
	 * @param req
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> delMetaItem(HttpServletRequest req) {

		Map<String, Object> params = utils.jsonParams(req);
		// A missing "where" becomes the text "null" here, before json2Map parses it.
		String whr = String.valueOf(params.get("where"));
		Map<String, Object> cond = utils.json2Map(whr);
		// An empty condition is refused before delete is called.
		if(cond.isEmpty()){ 
			throw new FailedException(); 
		}
		
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = delete(null, "GMETA",dto, cond, null);
		return eraseMetaDto(result);
	}
	
	/**
	 * Delete MetaItems
	 * @param req
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> delMetaItems(HttpServletRequest req) {

		Map<String, Object> params = utils.jsonParams(req);
		
		String whr = String.valueOf(params.get("where"));
		List<Map<String, Object>> list = utils.json2List(whr);
		// An empty list is refused before batchDelete is called.
		if(list.size()==0){ 
			throw new FailedException(); 
		}
		
		Map<String, String> dto = getMetaDto();
		Map<String, String> result = batchDelete(null, "GMETA", dto, list, null);
		return eraseMetaDto(result);
	}
	
	/**
	 * Get field list
	 * @param req
	 * @return {@link List<Map<String,String>>}
	 */
	public List<Map<String, String>> getFieldList(HttpServletRequest req) {

		Map<String, Object> params = utils.jsonParams(req);
		return getFieldList(params.get("base"), utils.getRequestURI(req));
	}
	
	/**
	 * Add FieldInfo
	 * @param req
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> setFieldItem(HttpServletRequest req) {

		Map<String, Object> params = utils.jsonParams(req);
		// Every FIELD meta alias flagged "null" must be present in the request.
		utils.checkParams(params, getMetaKeys("FIELD", "null"));
		Object base = params.get("base");
		Map<String, String> result = addRecord(base, "FIELD", params, true);
		return eraseMetaDto(result, base);
	}
	
	/**
	 * Add FieldInfo
	 * @param req
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> setFieldItems(HttpServletRequest req) {

		Map<String, Object> params = utils.jsonParams(req);
		// Only the presence of "table" is required. Its value is replaced by "FIELD", and dupl is
		// set to "true".
		if(params.containsKey("table")) {

			Map<String, String> items = utils.obj2Map(params);
			items.put("table", "FIELD");
			items.put("dupl", "true");

			Map<String, String> result = batchAdd(items);
			return eraseMetaDto(result, params.get("base"));
		}

		throw new FailedException();
	}
	
	/**
	 * Delete FieldInfo
	 * @param req
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> delFieldInfo(HttpServletRequest req) {

		Map<String, Object> params = utils.jsonParams(req);

		Object obj = params.get("where");
		// Checked before String.valueOf, which would turn a missing value into the text "null".
		if(utils.isEmpty(obj)) {
			throw new FailedException();
		}

		String whr = String.valueOf(obj);
		List<Map<String, Object>> list = utils.json2List(whr);
		Object base = params.get("base");
		Map<String, String> result = batchDelete(base, "FIELD", list);
		return eraseMetaDto(result);
	}

	private <T> Map<String, T> eraseMetaDto(Map<String, T> result) {
		return eraseMetaDto(result, "");
	}

	private <T> Map<String, T> eraseMetaDto(Map<String, T> result, Object base) {
		// The cache is cleared only when the write reported status "1". With custom columns only
		// that base's entries are cleared; otherwise every meta entry is cleared.
		if("1".equals(result.get("status"))) {
			eraseMetaDto(ConfUtil.isCustomCols()? base: "");
		}
		return result;
	}

	private void eraseMetaDto(Object rk) {
		// Deletes every cache key starting with "m." plus rk. An empty rk clears all of them.
		redis.delKeys("m."+rk+"*");
	}

	/**
	 * Query list
	 * @param base
	 * @param tables
	 * @param alias
	 * @param params
	 * @param sort
	 * @param limit
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables,
			String alias, Map<String, Object> params, Map<String, String> sort, String limit) {
		return queryList(base, tables, alias, params, sort, "left", limit);
	}
	
	/**
	 * Query list
	 * @param base
	 * @param tables
	 * @param alias
	 * @param params
	 * @param sort
	 * @param join
	 * @param limit
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables,
			String alias, Map<String, Object> params, Map<String, String> sort, String join, String limit) {
		
		base = base==null? params.get("base"): base;
		Map<String, String> dto = getMetaDto(base, alias);

		String[] table = joinTables(base, dto, tables, join);
		// When there are no joinable tables, the result is an empty page with total 0 and no query
		// runs.
		if(table==null) {
			return splitPage(0, new ArrayList<>());
		}

		Map<String, String> args = new HashMap<>();
		args.put("table", table[1]);
		args.put("alias", alias);
		args.put("limit", limit);

		params = setArgsAndCond(args, dto, params, sort);
		// Isolation is added after setArgsAndCond, keyed on table[0].
		setDataIsolation(params, base, table[0]);
		// Count and list use the same args and cond, so total and items describe the same match.
		int total = dao.countRows(args, params);
		LOG.debug("> total...{}", total);

		List<Map<String, String>> list = dao.findList(args, params);
		return splitPage(total, list);
	}

	/**
	 * Split page
	 * @param total
	 * @param list
	 * @return {@link Map<String,Object>}
	 */
	private Map<String, Object> splitPage(int total, List<Map<String, String>> list) {

		Map<String, Object> result = new HashMap<>();
		result.put("total", total);
		result.put("items", list);
		return result;
	}

	/**
	 * Query list
	 * @param params
	 * @param where
	 * @param sort
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(Map<String, String> params, Map<String, Object> where, Map<String, String> sort) {

		String table = params.get("table");
		Map<String, String> dto = getDto(table);
		Object base = params.get("base");
		// Where's base is used only when params carries none and where is not null.
		base = base==null && where!=null? where.get("base"): base;
		where = setArgsAndCond(params, dto, where, sort);
		// The dto and the isolation use the logical name. Only the statement gets the name from
		// getTable.
		params.put("table", getTable(base, table));
		setDataIsolation(where, base, table);
		
		int total = dao.countRows(params, where);
		List<Map<String, String>> list = dao.findList(params, where);
		return splitPage(total, list);
	}

	/**
	 * Query list
	 * @param params
	 * @param where = {keys} ||  null
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(Map<String, String> params, Map<String, Object> where) {
		return queryList(params, where, null);
	}

	/**
	 * Query list
	 * @param base
	 * @param table
	 * @param alias
	 * @param where
	 * @param sort
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(Object base,
    		String table, String alias, Map<String, Object> where,
    		Map<String, String> sort) {

		// Where must be non-null whenever base is. A base already in where wins over the argument.
		if(base!=null && !where.containsKey("base")) {
			where.put("base", base);
		}
		// Base goes in through where, so the first slot stays null.
		String[] args = {null, table, alias};
		return queryAll(where, sort, args);
	}

	/**
	 * Query list
	 * @param base
	 * @param table
	 * @param alias
	 * @param where
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(Object base, String table, String alias, Map<String, Object> where) {
		return queryList(base, table, alias, where, null);
	}

	/**
	 * Query list
	 * @param table
	 * @param alias
	 * @param where
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(String table, String alias, Map<String, Object> where) {
		return queryList(null, table, alias, where, null);
	}

	/**
	 * Query list
	 * @param table
	 * @param where
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryList(String table, Map<String, Object> where) {
		return queryList(table, null, where);
	}

	/**
	 * Some query
	 * @param where
	 * @param sort
	 * @param params
	 * @return {@link Map<String,Object>}
	 */
	public Map<String, Object> queryAll(
			Map<String, Object> where,
			Map<String, String> sort, String[] params) {

		Map<String, String> args = convertArgs(params);
		// Null args from convertArgs give an empty page without querying.
		if(args == null) {
			return splitPage(0, new ArrayList<>());
		}

		return queryList(args, where, sort);
	}

	/**
	 * SELECT list
	 * @param base
	 * @param tables
	 * @param alias
	 * @param params
	 * @param sort
	 * @return {@link List<Map<String,T>>}
	 */
	public <T> List<Map<String, T>> findAll(Object base, Map<String, Map<String, String>> tables,
			String alias, Map<String, Object> params, Map<String, String> sort) {
		return findAll(base, tables, alias, params, sort, "left");
	}
	
	/**
	 * SELECT list without limit
	 * @param base
	 * @param tables
	 * @param alias
	 * @param params
	 * @param sort
	 * @param join
	 * @return {@link List<Map<String,T>>}
	 */
	public <T> List<Map<String, T>> findAll(Object base, Map<String, Map<String, String>> tables,
			String alias, Map<String, Object> params, Map<String, String> sort,
			String join) {
		// Limit "0" asks for every row.
		return findList(base, tables, alias, params, sort, join, "0");
	}
	
	/**
	 * Add meta data
	 * @param data
	 * @param dupl
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> addMeta(Map<String, Object> data, boolean dupl) {
		return addRecord(null, "GMETA", getMetaDto(), data, dupl);
	}

	/**
	 * Delete meta data
	 * @param list
	 * @return {@link Map<String,String>}
	 */
	public Map<String, String> delMeta(List<Map<String, Object>> list) {
		return batchDelete(null, "GMETA", getMetaDto(), list, null);
	}
	
	/**
	 * Get meta DTO
	 * @return {@link Map<String,String>}
	 */
	private Map<String, String> getMetaDto() {

		Map<String, String> map = new HashMap<>();
		// The table entry goes into a fresh map, leaving the map from getDto untouched.
		map.putAll(getDto(META));
		map.put("table", "META_TABLE");
		return map;
	}

	/**
	 * Get meta keys
	 * @param table
	 * @param key
	 * @return String[]
	 */
	private String[] getMetaKeys(String table, String key) {
		// Collects the aliases of meta rows whose flag column key is "1". With "null" these are
		// the NOT NULL fields, which setFieldItem then requires. Duplicates collapse and order is
		// not kept.
		List<Map<String, String>> list = getTableMeta(table);

		Set<String> keySet = new HashSet<>();
		for(Map<String, String> item: list) {
			if("1".equals(item.get(key))) {
				keySet.add(item.get("alias"));
			}
		}
		
		return keySet.toArray(new String[keySet.size()]);
	}
	
	/**
	 * 測試表存在不存在
	 * @param base
	 * @param table
	 * @return boolean
	 */
	public boolean tableExists(Object base, String table) {
		 // True when showTables returns at least one name for the physical table.
		 return dao.showTables(getTable(base, table)).size() >0;
	}

	/**
	 * Get table list
	 * @return {@link List<String>}
	 */
	public List<String> getMetaTable() {
		return dao.getMetaTable(getTable(null, "GMETA"));
	}

	/**
	 * Get columns or column
	 * @param base
	 * @param table
	 * @param field
	 * @return
	 */
	public List<Map<String, String>> getColumns(Object base, String table, String field) {
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("field", field);
		return dao.showColumns(map);
	}
	
	/**
	 * DROP TABLE
	 * @param base
	 * @param table
	 * @return Map<String, String>
	 */
	public Map<String, String> dropTable(Object base, String table) {

		// Only letters, digits and underscores pass, since the name becomes part of the DDL.
		if(!utils.isMatch(table, "\\w+")) { throw new FailedException(); }

		dao.drop(getTable(base, table));

		// Dropping a table clears every cached meta entry, whatever the base.
		eraseMetaDto("");
		return utils.success();
	}
	
	/**
	 * CREATE TABLE
	 * @param base
	 * @param table
	 * @return Map<String, String>
	 */
	public Map<String, String> createTable(Object base, String table) {

		// This is the same name check as dropTable, made before the name is built into CREATE
		// TABLE.
		if(!utils.isMatch(table, "\\w+")) { throw new FailedException(); }

		Map<String, String> map = new HashMap<String, String>();
		map.put("table", getTable(base, table));
		map.put("fields", getMetaSql(table));

		dao.create(map);

		LOG.debug("> createTable...{}", map);
		return utils.success();
	}

	/**
	 * Get Meta SQL
	 * @param table
	 * @return
	 */
	private String getMetaSql(String table) {

		// Builds the column list for CREATE TABLE from the table's meta rows. An i18n row becomes
		// one column per locale. With locales zh and en, field name gives name_zh and name_en,
		// each with the same type, NOT NULL and DEFAULT.
		List<Map<String, String>> meta = getTableMeta(table);
		String[] lang = ConfUtil.locales();
		String notNULL = " NOT NULL";
		String deFault = " DEFAULT ";
		String sql = "";
		String pkey = "";

		// for data isolation
		if(ConfUtil.dataIsolation()) {
			// With data isolation, the tenant column comes first and also opens the primary key,
			// so every key includes it.
			sql = (pkey = tenantKey(table)) + " VARCHAR(32),";
		}

		for(int i=0; i<meta.size(); i++) {
			if(i>0) {
				sql += ",";
			}
			Map<String, String> map = meta.get(i);
			if("1".equals(map.get("i18n"))) {
				for(int j=0; j<lang.length; j++){
					if(j>0) {
						sql += ",";
					}
					String field = map.get("field")+"_"+lang[j];
					sql += String.join(" ", field, map.get("type"));
					// A "null" flag of "1" adds NOT NULL, so the flag asks for the constraint.
					if("1".equals(map.get("null"))) {
						sql += notNULL;
					}
					// Each locale column of an i18n key field joins the primary key.
					if("1".equals(map.get("pkey"))) {
						if(pkey.length() > 0) {
							pkey += ",";
						}
						pkey += field;
					}
					// Every meta row needs a non-null default. An empty one adds no DEFAULT
					// clause.
					if(map.get("default").length() > 0) {
						sql += deFault+map.get("default");
					}
				}
			}
			else {
				String field = map.get("field");
				sql += String.join(" ", field, map.get("type"));
				if("1".equals(map.get("null"))) {
					sql += notNULL;
				}
				if("1".equals(map.get("pkey"))) {
					if(pkey.length() > 0) {
						pkey += ",";
					}
					pkey += field;
				}
				if(map.get("default").length() > 0) {
					sql += deFault+map.get("default");
				}
			}
		}
		
		// A table with no key fields and no isolation gets no PRIMARY KEY clause.
		if(pkey.length()>0) {
			sql += ",PRIMARY KEY ("+pkey+")";
		}
		return sql;
	}
	
	/**
	 * addTreeNode
	 * @param item
	 * @param keys
	 * @param tierW
	 * @return Map<String, String>
	 */
	public Map<String, String> addTreeNode(Map<String, Object> item, String[] keys, int tierW) {

		// Keys holds field names by position: 0 table, 1 condition key, 2 node id, 3 parent id, 4
		// leaf flag, 5 level, 6 a value copied to the parent, and 7 an optional base.
		String[] newKeys = {keys[1],keys[1],"i18n"};
		Map<String, Object> cond = utils.sameIf(item, 0, newKeys);
		Map<String, String> sort = new HashMap<>();
		sort.put(keys[2], "ASC");
		
		String base = keys.length>7? keys[7]:null;
		String[] args = {base, keys[0], null, "0"};
		List<Map<String, String>> list = findAll(cond, sort, args);
		
		// Limit is 10 to the power tierW. With tierW 2 it is 100, so the insert is refused once 99
		// matching rows exist. A tierW above 9 overflows int.
		int w = tierW, limit = 1;
		while(w-->0) {
			limit *= 10;
		}
		if(list.size() == limit-1) {
			throw new FailedException("overCounts");
		}
		
		Object pid = item.get(keys[3]);
		String itemId = utils.newLeafId(pid, list, keys[2], tierW);
		
		//  add node
        item.put(keys[2], itemId);		// ID
		item.put(keys[4], "1");    // ISL
		// Level is the id length divided by tierW. An id "0102" with tierW 2 gives level 2.
		item.put(keys[5], itemId.length()/tierW); // LEVL = id.length/tierW
		
		try{
			Map<String, String> result = addRecord(base, keys[0], item, true);
            if(!utils.isSuccess(result)) {
            	throw new RuntimeException();
            }
		}
		catch (Exception e){
			LOG.error("addTreeNode...{}", item);
			throw new RuntimeException();
		}

		// A parent id of "0" marks a root node, which has no parent row to update.
		if("0".equals(pid)) {
			return utils.success();
		}
		
		Map<String, Object> fields = new HashMap<>();
		fields.put(keys[4], "0");
		fields.put(keys[6], item.get(keys[6]));

		// Only a parent still flagged "1" matches. So the parent is updated once, when it gets its
		// first child, and later children leave it alone.
		Map<String, Object> parentCond = new HashMap<>();
		parentCond.put(keys[1], item.get(keys[1]));
		parentCond.put(keys[2], pid);
		parentCond.put(keys[4], "1");

		update(base, keys[0], fields, parentCond);
		return utils.success();
	}
	
}
