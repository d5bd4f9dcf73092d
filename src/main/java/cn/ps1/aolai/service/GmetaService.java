/*
 * Builds SQL fragments from per-table metadata and passes them to AolaiDao to add, delete, update,
 * count and query rows. Rows of the GMETA table become a "dto" map keyed by field alias, with
 * companion keys alias+"!t" (type), alias+"!p" (primary-key flag) and alias+"!i" (language flag),
 * cached in Redis. Each public overload funnels into one worker that resolves the physical table
 * through getTable, turns caller keys into column expressions through setCondition or
 * setFieldData, checks values against the declared type, adds the tenant column when data
 * isolation is on, and calls the DAO. Reads also build a "column as alias" select list, an ORDER
 * BY and limit/offset arguments.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.entity.Param;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * This class is to access the database by Meta-Data
 *
 */
@Service
public abstract class GmetaService {
  private static Logger LOG = LoggerFactory.getLogger(GmetaService.class);
  //table constants
  final static String META = "GMETA", META_SORT = "META_SORT", TENANT = "TENANT";
  /**
   * SQL empty-string literal, used in place of a column when a language column has no language to
   * pick or an alias has no column.
   */
  final static String NUL = "''";
  /**
   * Finds the first run of digits in a declared type, e.g. 500 in VARCHAR(500), which
   * validationRules treats as a maximum length.
   */
  final static Pattern P_DIGIT = Pattern.compile("\\d+");
  /**
   * Detects condition keys that hold a {alias} placeholder, which setCondition expands as an
   * expression template instead of a plain column.
   */
  final static Pattern P_QUOTE = Pattern.compile("\\{ *\\w+ *\\}");
  /**
   * Matches an empty or "V" placeholder; when present, the value is spliced into the key text, so
   * setCondition stores the entry's value as null.
   */
  final static Pattern P_PLACE = Pattern.compile("\\{ *V* *\\}");
  /**
   * Accepts a token shaped like ,'$.a.b') as a JSON-path argument tail inside a condition
   * expression.
   */
  final static Pattern P_JSON = Pattern.compile("^,'\\$(\\.\\w+)+'\\)$");
  final static String TYPE = "type", PKEY = "pkey", DUPL = "dupl";
  /**
   * The first three are suffixes appended to an alias inside a dto to find its primary-key flag,
   * language flag and declared type.
   */
  final static String M_PKEY="!p", M_I18N="!i", M_TYPE="!t", NULL = "null", LEFT = "left", DEFT="default";
  final static String WHERE = "where", _S = "_", _W = "\\w+", CAST = "CAST(",R_PAREN = "')";

  @Autowired
  AolaiDao dao;
  @Autowired
  RedisService redis;
  @Autowired
  UtilsService utils;
  @Autowired
  private ApplicationContext appCtx;

  /**
   * Maps logical metadata names to GMETA columns; fieldAsAlias turns it into "META_X as name"
   * pairs, so getDto(List) can read each metadata row by these logical names.
   */
  static Map<String, String> gmeta;

  static {
    gmeta = new HashMap<>();
    gmeta.put("field", "META_FIELD");
    gmeta.put("alias", "META_ALIAS");
    gmeta.put("name", "META_NAME");
    gmeta.put(TYPE, "META_TYPE");
    gmeta.put(NULL, "META_NULL");
    gmeta.put("i18n", "META_I18N");
    gmeta.put(PKEY, "META_PKEY");
    gmeta.put("width", "META_WIDTH");
    gmeta.put(DEFT, "META_DEFAULT");
    gmeta.put("sort", META_SORT);
  }

  /**
   * PostgreSQL is detected by the presence of a bean named dsPostgres; this switches table
   * qualification, CAST targets and date formatting throughout.
   */
  boolean isPostgres() {
    return appCtx.containsBean("dsPostgres");
  }

  /**
   * Called after setCondition, so the tenant column bypasses alias lookup and type validation and
   * is not counted by the emptiness checks done earlier.
   */
  void setDataIsolation(Map<String, Object> cond, Object base, String table){
    if(ConfUtil.dataIsolation()){
      cond.put(tenantKey(table), base);
    }
  }

  /**
   * For example "USER" gives "USER_TENANT".
   */
  String tenantKey(String table){
    return table+_S+TENANT;
  }

  /**
   * Base falls back to data's "base" entry. setFieldData converts alias keys to columns and throws
   * when none match; the tenant column is added only after that conversion because setFieldData
   * keeps only keys known to the dto. Success means addOne reported more than zero rows.
   */
  Map<String, String> addRecord(Object base, String table, Map<String, String> dto, Map<String, Object> data, boolean dupl) {
    base = base==null ? data.get("base") : base;
    data = setFieldData(dto, data, true);
    setDataIsolation(data, base, table);
    Map<String,String> map = duplCheck(base,table,dto,dupl);
    LOG.debug("addRecord...{}",data);
    return utils.result( dao.addOne(map,data)>0 );
  }

  /**
   * Always sets "table" to the physical name; "dupl" is added only when duplicate handling is
   * requested.
   */
  private Map<String,String> duplCheck(Object base,String table,Map<String, String> dto,boolean dupl){
    Map<String,String> map=new HashMap<>();
    map.put("table", getTable(base, table));
    if(dupl){
      map.put(DUPL, getDuplPks(table,dto));
    }
    return map;
  }

  /**
   * Only PostgreSQL gets a conflict-column list; other databases get an empty string. With
   * isolation the tenant column is placed first.
   */
  private String getDuplPks(String table,Map<String, String> dto){
    if(isPostgres()){
      String pk = ConfUtil.dataIsolation()? tenantKey(table) : "";
      return getMetaPks(dto, pk);
    }
    return "";
  }

  /**
   * Collects columns whose alias+"!p" flag is "1", after an optional leading column. Example: pk
   * "USER_TENANT", dto {id:USER_ID, id!p:"1", name:USER_NAME, name!p:"0"} gives
   * "USER_TENANT,USER_ID". orderBy also uses this as its default order.
   */
  private String getMetaPks(Map<String, String> dto,String pk){
    StringJoiner jt=new StringJoiner(",");
    if(pk.length()>0){
      jt.add(pk);
    }
    for(Map.Entry<String,String> e : dto.entrySet()){
      if(e.getKey().contains(M_PKEY) && "1".equals(e.getValue())){
        jt.add(dto.get(e.getKey().split("!")[0]));
      }
    }
    return jt.toString();
  }

  public Map<String, String> addRecord(Object base, String table, Map<String, Object> data, boolean dupl) {
    // Loads the table's dto from the Redis cache or GMETA before delegating.
    return addRecord(base, table, getDto(table), data, dupl);
  }

  public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl) {
    return addRecord(null, table, data, dupl);
  }

  public Map<String, String> addRecord(String table, Map<String, Object> data) {
    return  addRecord(null, table, data, false);
  }

  public Map<String, String> addRecord(Object base, String table, Map<String, Object> data) {
    return  addRecord(base, table, data, false);
  }

  /**
   * An empty list throws. The first item is the template: it gets "i18n" set to lang (modifying
   * the caller's map), and setFieldData with withValues false maps each column to its alias,
   * telling the DAO which item key feeds which column. Every entry of every item is validated;
   * keys without a type entry pass without error. With isolation the template maps the tenant
   * column to the key "TENANT" and each item receives "TENANT"=base, so the tenant is read per row
   * like any other field.
   */
  private Map<String, String> batchAdd(Object base, String table, Map<String, String> dto,
                              List<Map<String, Object>> list, Object lang, boolean dupl) {
    if (list.size() == 0) throw new FailedException();
    Map<String, Object> data = list.get(0);
    base=base==null ? data.get("base") : base;
    data.put("i18n", lang);
    data = setFieldData(dto, data, false);
    if(ConfUtil.dataIsolation()){
      data.put(tenantKey(table), "TENANT");
    }
    for (Map<String, Object> item : list) {
      for (Map.Entry<String, Object> e : item.entrySet()) {
        validationRules(dto, e);
      }
      if(ConfUtil.dataIsolation()){
        item.put("TENANT", base);
      }
    }
    Map<String,String> map = duplCheck(base,table,dto,dupl);
    LOG.debug("batchAdd...{}",map);
    return utils.result(dao.batchAdd(map, data, list) > 0);
  }

  public Map<String, String> batchAdd(Object base, String table, List<Map<String, Object>> items, Object lang, boolean dupl) {
    return batchAdd(base, table, getDto(table), items, lang, dupl);
  }

  public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Map<String, Object> map, boolean dupl) {
    // Base and language are both taken from the options map.
    return batchAdd(map.get("base"), table, items, i18n(map), dupl);
  }

  public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Map<String, Object> map) {
    return batchAdd(table,items, map,false);
  }

  public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Object lang, boolean dupl) {
    return batchAdd(null, table, items, lang, dupl);
  }

  public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Object lang) {
    return batchAdd(null, table, items, lang, false);
  }

  public Map<String, String> batchAdd(String table, List<Map<String, Object>> items) {
    // A raw empty map means no base and no language, so language columns receive no suffix.
    return batchAdd(table, items, new HashMap());
  }

  public Map<String, String> batchAdd(Map<String, String> map) {
    // "items" is a JSON list; the mere presence of a "dupl" key, whatever its value, enables
    // duplicate handling.
    List<Map<String, Object>> list = utils.json2List(map.get("items"));
    boolean dupl = map.containsKey(DUPL);
    return batchAdd(getBase(map), getTable(map), list, i18n(map), dupl);
  }

  /**
   * setCondition drops null values and unknown keys; an empty result throws, so a delete
   * restricted only by the tenant column is never issued.
   */
  Map<String, String> delete(Object base, String table, Map<String, String> dto, Map<String, Object> cond, Object joint) {
    cond = setCondition(dto, cond, joint);
    if (cond.isEmpty()) throw new FailedException();
    base = base==null ? cond.get("base") : base;
    Map<String, String> map=new HashMap<>();
    map.put("table", getTable(base, table));
    setDataIsolation(cond,base,table);
    return utils.result( dao.delete(map, cond) > 0 );
  }

  /**
   * A non-null joint replaces "=" for every condition, e.g. "like" yields keys such as "USER_NAME
   * like".
   */
  public Map<String, String> delete(Object base, String table, Map<String, Object> cond, Object joint) {
    return delete(base, table, getDto(table), cond, joint);
  }

  public Map<String, String> delete(String table, Map<String, Object> cond, Object joint) {
    return delete(null, table, cond, joint);
  }

  public Map<String, String> delete(String table, Map<String, Object> cond) {
    return delete(null, table, cond,null);
  }

  public Map<String, String> delete(Object base, String table, Map<String, Object> cond) {
    return delete(base, table, cond,null);
  }

  public Map<String, String> delete(Map<String, String> params) {
    // The "where" entry is parsed from JSON into the condition map.
    Map<String, Object> cond = utils.json2Map(params.get(WHERE));
    return delete(getBase(params), getTable(params), cond);
  }

  /**
   * Each list item is an independent condition deleted separately; items that reduce to no
   * condition are skipped, not rejected. The result is true when the summed row count is above
   * zero.
   */
  Map<String, String> batchDelete(Object base, String table, Map<String, String> dto, List<Map<String, Object>> list, String joint) {
    Map<String, String> map=new HashMap<>();
    map.put("table", getTable(base, table));
    int count = 0;
    for (int i = 0; i < list.size(); i++) {
      Map<String, Object> cond = setCondition(dto, list.get(i), joint);
      if (!cond.isEmpty()) {
        setDataIsolation(cond,base,table);
        count += dao.delete(map, cond);
      }
    }
    return utils.result(count > 0);
  }

  public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list) {
    return batchDelete(base, table, getDto(table), list, null);
  }

  public Map<String, String> batchDelete(Object base, String table, Object cond) {
    // The condition object is rendered as text and parsed as a JSON list of condition maps.
    String whr = String.valueOf(cond);
    return batchDelete(base, table, utils.json2List(whr));
  }

  public Map<String, String> batchDelete(String table, List<Map<String, Object>> list) {
    return batchDelete(null, table, list);
  }

  public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list, String joint) {
    return batchDelete(base, table, getDto(table), list, joint);
  }

  public Map<String, String> batchDelete(String table, Object cond) {
    return batchDelete(null, table, cond);
  }

  public Map<String, String> batchDelete(Map<String, Object> params) {
    // A null request yields a failed result instead of an exception; a missing "table" becomes the
    // text "null".
    if(params==null) return utils.result(false);
    String table =  String.valueOf(params.get("table"));
    return batchDelete(params.get("base"), table, params.get(WHERE));
  }

  /**
   * Both maps go through setCondition, so field keys also end in "=" (joint null). Either map
   * being empty after conversion throws, which blocks unrestricted updates and empty SET lists.
   */
  private Map<String, String> update(Object base, String table, Map<String, String> dto, Map<String, ?> fields, Map<String, Object> cond, Object joint) {
    cond = setCondition(dto, cond, joint);
    fields = setCondition(dto, fields,null);
    if (cond.isEmpty() || fields.isEmpty()) throw new FailedException();
    base = base==null ? cond.get("base") : base;
    Map<String, String> map = new HashMap<>();
    map.put("table", getTable(base, table));
    setDataIsolation(cond,base,table);
    return utils.result(dao.update(map, fields, cond) > 0);
  }

  public Map<String, String> update(Object base, String table, Map<String, ?> fields, Map<String, Object> cond, Object joint) {
    return update(base, table, getDto(table), fields, cond, joint);
  }

  public Map<String, String> update(Object base, String table, Map<String, ?> fields, Map<String, Object> cond) {
    return update(base, table, fields, cond, null);
  }

  public Map<String, String> update(String table, Map<String, ?> fields, Map<String, Object> cond, Object joint) {
    return update(null, table, fields, cond, joint);
  }

  public Map<String, String> update(String table, Map<String, ?> fields, Map<String, Object> cond) {
    return update(null, table, fields, cond,null);
  }

  public Map<String, String> update(Map<String, String> map, Object lang) {
    Map<String, Object> fields = utils.json2Map(map.get("fields"));
    Map<String, Object> cond = utils.json2Map(map.get(WHERE));
    // The language goes into both maps so language columns resolve to their suffixed form in the
    // SET part and the condition alike.
    fields.put("i18n", lang);
    cond.put("i18n", lang);
    return update(getBase(map), getTable(map), fields, cond);
  }

  public <T> List<Map<String, String>> findList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> cond, Map<String, String> sort, String limit) {
    // Defaults the join type to "left".
    return findList(base, tables, uriKey, cond, sort, LEFT, limit);
  }

  /**
   * The dto comes from the uriKey field list, not from any one table. joinTables returns null when
   * tables is null or no entry is the main table, giving an empty list. The "alias" argument
   * starts as uriKey and setArgsAndCond replaces it with the select list; isolation is keyed on
   * the main table's logical name.
   */
  public <T> List<Map<String, T>> findList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> cond, Map<String, String> sort, String left, String limit) {
    base = base==null ? cond.get("base") : base;
    Map<String, String> dto=getMetaDto(base,uriKey);
    String[] table = joinTables(base, dto, tables, left);
    if(table==null) return new ArrayList<>();
    Map<String, String> args = new HashMap<>();
    args.put("table", table[1]);
    args.put("alias", uriKey);
    args.put("limit", limit);
    cond=setArgsAndCond(args,dto,cond, sort);
    setDataIsolation(cond,base,table[0]);
    return dao.findList(args, cond);
  }

  /**
   * The main table is the entry whose join condition is empty; each other entry adds "[left] join
   * T on [T_TENANT=base and] a=b and ...". A value that is a dto alias becomes a column; a plain
   * word goes through sqlVal; anything else becomes ''. Example without isolation: {USER:{},
   * DEPT:{deptCode:"userDept"}} gives {"USER", "USER left join DEPT on DEPT_CODE=USER_DEPT"}. If
   * several entries have empty conditions, the last one iterated is the main table.
   */
  String[] joinTables(Object base, Map<String, String> dto, Map<String, Map<String, String>> tables, String left) {
    if(tables==null) return null;
    String table = null, mainTable = null, mainKey = null;
    StringJoiner jt = new StringJoiner(" ", " ", "");
    for (String key : tables.keySet()) {
      Map<String, String> cond = tables.get(key);
      table = getTable(base, key);
      if (utils.isEmpty(cond)) {//cond is null(the main table)
        mainTable = table;
        mainKey = key;
        continue;
      }
      if (!utils.isEmpty(left)) jt.add(left);
      jt.add("join").add(table).add("on");
      if (ConfUtil.dataIsolation()) {
        jt.add(tenantKey(key) + "=" + utils.sqlVal(base));
      }
      int n = 0;
      for (Map.Entry<String, String> e : cond.entrySet()) {
        String val = e.getValue();
        if(val==null) continue;
        // "and" precedes even the first pair when isolation has already written the tenant
        // equality.
        if (n++ > 0 || ConfUtil.dataIsolation()) jt.add("and");
        if (dto.containsKey(val))
          val = i18n(dto, val,null);
        else
          val = utils.isMatch(val, _W) ? utils.sqlVal(val) : NUL;//table2 field or constant
        jt.add(i18n(dto, e.getKey(),null) + "=" + val);
      }
    }
    return mainKey==null ? null : new String[]{mainKey,mainTable + jt.toString()};
  }

  /**
   * With pageNo and pageSize the offset is (pageNo-1)*pageSize, e.g. page 3 of 20 gives floor 40,
   * limit 20. Otherwise a non-integer limit takes the configured default and "0" removes the limit
   * entirely.
   */
  private void setLimitRows(Map<String, String> args, Map<String, Object> cond) {
    String[] keys = new String[]{"pageNo", "pageSize"};
    if (utils.availParams(cond, keys)) {
      int pNo = utils.getInt(cond, keys[0]);
      int pSize = utils.getInt(cond, keys[1]);
      args.put("floor", String.valueOf((pNo - 1) * pSize));
      args.put("limit", String.valueOf(pSize));
      return;
    }
    String limit = args.get("limit");
    if (!utils.isInteger(limit)) {
      args.put("limit", ConfUtil.limitRows());
    } else if ("0".equals(limit)) {
      args.remove("limit");
    }
  }

  /**
   * Order matters: "alias" is read as the uriKey before being overwritten with the select list.
   * The language comes from the condition's "i18n" entry and the operator from the "joint"
   * argument.
   */
  Map<String,Object > setArgsAndCond(Map<String,String> args,Map<String, String> dto,Map<String,Object> cond,Map<String, String> sort){
    Object lang = i18n(cond);
    args.put("alias", setAlias(dto,args.get("alias"),lang));
    args.put("order",orderBy(dto, sort,lang));
    setLimitRows(args, cond);
    return setCondition(dto, cond,args.get("joint"));
  }

  public <T> List<Map<String, T>> findList(Map<String, String> args, Map<String, Object> cond, Map<String, String> sort) {
    // args "table" starts as the logical name and is replaced with the physical one; base comes
    // from args, else from the condition.
    String table=getTable(args);
    Map<String, String> dto = getDto(table);
    Object base = getBase(args);
    base = base==null ? cond.get("base") : base;
    args.put("table", getTable(base, table));
    cond=setArgsAndCond(args, dto, cond, sort);
    setDataIsolation(cond,base,table);
    return dao.findList(args, cond);
  }

  public <T> List<Map<String, T>> findList(Map<String, String> args, Map<String, Object> cond) {
    return findList(args, cond, null);
  }

  public <T> List<Map<String, T>> findList(Object base, String table, String uriKey, Map<String, Object> cond, Map<String,String>sort) {
    // Passes no limit, so setLimitRows applies the configured default row cap.
    String db = base==null ? null : String.valueOf(base);
    return findAll(cond,sort,new String[]{db, table, uriKey});
  }

  public <T> List<Map<String, T>> findAll(Object base, String table, String uriKey, Map<String, Object> cond, Map<String,String>sort) {
    String db = base==null ? null : String.valueOf(base);
    // The limit "0" makes setLimitRows drop the limit, returning every matching row.
    String[]args={db, table, uriKey, "0"};
    return findAll(cond,sort,args);
  }

  public <T> List<Map<String, T>> findList(Object base, String table, String uriKey, Map<String, Object> cond) {
    return findList(base,table,uriKey,cond,null);
  }

  public <T> List<Map<String, T>> findAll(Object base, String table, String uriKey, Map<String, Object> cond) {
    return findAll(base,table,uriKey,cond,null);
  }

  public <T> List<Map<String, T>> findList(String table,String uriKey, Map<String, Object> cond) {
    return findList(null,table,uriKey,cond,null);
  }

  public <T> List<Map<String, T>> findAll(String table,String uriKey, Map<String, Object> cond) {
    return findAll(null,table,uriKey,cond,null);
  }

  public <T> List<Map<String, T>> findList(String table, Map<String, Object> cond) {
    return findList(table,null,cond);
  }

  public <T> List<Map<String, T>> findAll(String table, Map<String, Object> cond) {
    return findAll(table,null, cond);
  }

  /**
   * Values are assigned by position to base, table, alias and limit; extras are ignored and fewer
   * than two give null, which findAll turns into an empty list.
   */
  Map<String,String> convertArgs(String[] params){
    if(params==null||params.length<2) return null;
    String[]keys={"base","table","alias","limit"};
    Map<String,String> args=new HashMap<>();
    for(int i=0;i<params.length&&i<keys.length;i++){
      args.put( keys[i], params[i]);
    }
    return args;
  }

  public <T> List<Map<String, T>> findAll(Map<String, Object> cond, Map<String,String>sort, String[] params) {
    Map<String,String> args= convertArgs(params);
    return args==null ? new ArrayList<>() : findList(args,cond,sort);
  }

  /**
   * An empty DAO result is replaced by a failed result map rather than returned as null or empty.
   */
  private Map<String, String> findOne(Object base, String table, Map<String, String> dto, Map<String, Object> cond, String uriKey) {
    base = base==null ? cond.get("base") : base;

    Map<String,String> map=new HashMap<>();
    map.put("table", getTable(base, table));
    map.put("alias", setAlias(dto, uriKey, i18n(cond)));
    cond = setCondition(dto, cond,null);
    setDataIsolation(cond,base,table);
    map = dao.findOne(map, cond);
    return utils.isEmpty(map) ? utils.result(false) : map;
  }

  public Map<String, String> findOne(Object base, String table, Map<String, Object> cond, String uriKey) {
    return findOne(base, table, getDto(table), cond, uriKey);
  }

  public Map<String, String> findOne(Object base, String table, Map<String, Object> cond) {
    return findOne(base, table,cond,null);
  }

  public Map<String, String> findOne(String table, Map<String, Object> cond, String uriKey) {
    return findOne(null,table,cond,uriKey);
  }

  public Map<String, String> findOne(String table, Map<String, Object> cond) {
    return findOne(null, table,cond,null);
  }

  public Map<String, String> findOne(Map<String, String> map, String uriKey) {
    Map<String, Object> cond = utils.json2Map(map.get(WHERE));
    return findOne(getBase(map), getTable(map), cond,uriKey);
  }

  public Map<String, String> findOne(Map<String, String> map) {
    return findOne(map, null);
  }

  /**
   * True when countRows finds at least one matching row; an empty condition counts the whole
   * table.
   */
  private boolean exists(Object base, String table, Map<String, String>dto, Map<String, Object> cond, Object joint) {
    base = base==null ? cond.get("base") : base;
    Map<String,String> map=new HashMap<>();
    map.put("table", getTable(base, table));
    cond = setCondition(dto, cond, joint);
    setDataIsolation(cond,base,table);
    return  dao.countRows(map, cond) > 0;
  }

  public boolean exists(Object base, String table, Map<String, Object> cond, Object joint) {
    return exists(base, table, getDto(table), cond, joint);
  }

  public boolean exists(Object base, String table, Map<String, Object> cond) {
    return exists(base, table, cond, null);
  }

  public boolean exists(String table, Map<String, Object> cond, Object joint) {
    return exists(null, table, cond, joint);
  }

  public boolean exists(String table, Map<String, Object> cond) {
    return exists(null, table, cond,null);
  }

  public boolean exists(Map<String, String> map) {
    Map<String, Object> cond = utils.json2Map(map.get(WHERE));
    return exists(getBase(map), getTable(map), cond);
  }

  public int count(String table, Map<String, Object> cond) {
    return count(null, table, cond, null);
  }

  public int count(Object base, String table, Map<String, Object> cond) {
    return count(base, table, cond, null);
  }

  public int count(Object base, String table, Map<String, Object> cond, String joint) {
    base = base==null ? cond.get("base") : base;
    Map<String, String> args=new HashMap<>();
    args.put("table", getTable(base, table));
    cond = setCondition(getDto(table), cond, joint);
    setDataIsolation(cond,base,table);
    return dao.countRows(args, cond);
  }

  /**
   * Builds actUri to actState pairs and caches them in Redis under "appCode.compId.dutyId" only
   * when non-empty. It overwrites the map's "alias" entry.
   */
  private Map<String, String> cacheActionRole(Map<String, Object> map) {
    map.put("alias", setAlias("ACTION",null));
    List<Map<String, String>> list = dao.getActionRole(map);
    Map<String, String> actMap = utils.list2Map(list, "actUri", "actState");
    if (!actMap.isEmpty()) {
      Object[] keys = {map.get("appCode"), map.get("compId"), map.get("dutyId")};
      String key = utils.join(keys, ".");
      redis.setActionRole(key, actMap);
      LOG.debug("cacheActionRole...{}", actMap);
    }
    return actMap;
  }

  /**
   * Action roles are cached first because both DAO calls read "alias" from the same map, which is
   * then overwritten with the menu select list. The returned list is collapsed in place by
   * mergeMenuRole.
   */
  public List<Map<String, String>> getMenuRole(Map<String, Object> params) {//allRoles,compId,dutyId,appCode
    if (utils.isEmpty(params)) return new ArrayList<>();
    cacheActionRole(params);
    params.put("alias", getAlias("getMenuRole",i18n(params)));
    List<Map<String, String>> list = dao.getMenuRole(params);
    mergeMenuRole(list);
    return list;
  }

  /**
   * appCode and dutyId are added only when the user's userDuty JSON has an entry for that appCode;
   * compId is set whenever appCode is present.
   */
  public Map<String, Object> getRoleParams(Map<String, Object> params, Map<String, String> user) {
    Map<String, Object> map = utils.newCond(params);
    Object appCode = params.get("appCode");
    if (appCode != null) {
      map.put("compId", user.get("userComp"));
      Map<String, String> uDuty = utils.json2Map(user.get("userDuty"));
      if (uDuty.containsKey(appCode)) {
        map.put("dutyId", uDuty.get(appCode));
        map.put("appCode", appCode);
      }
    }
    return map;
  }

  /**
   * Walks from the end, OR-ing roleAction of adjacent rows with the same pageId into the earlier
   * row and removing the later one, so rows must arrive grouped by page. Example [p1:1, p1:2,
   * p2:4]: i=2 records route2→4; i=1 merges to p1:3 and records route1→3; the list becomes [p1:3,
   * p2:4]. An empty list yields an empty map; a non-integer roleAction throws.
   */
  private Map<String, String> mergeMenuRole(List<Map<String, String>> list) {
    String[] keys = {"pageId", "pageRoute", "roleAction"};
    if (list.size() == 1) {
      return utils.list2Map(list, keys[1], keys[2]);
    }
    Map<String, String> menu = new HashMap<>();
    Map<String, String> tmp0, tmp1;
    int ra;
    String page0, page1;
    for (int i = list.size() - 1; i > 0; i--) {
      tmp0 = list.get(i);
      tmp1 = list.get(i - 1);
      page0 = tmp0.get(keys[0]);
      page1 = tmp1.get(keys[0]);
      ra = Integer.valueOf(tmp0.get(keys[2]));
      // merge the role actions of the same page into one row
      if (page1.equals(page0)) {
        ra = Integer.valueOf(tmp1.get(keys[2])) | ra;
        tmp1.put(keys[2], String.valueOf(ra));
        list.remove(i);
      } else {
        menu.put(tmp0.get(keys[1]), tmp0.get(keys[2]));
      }
      if (i == 1) {
        menu.put(tmp1.get(keys[1]), tmp1.get(keys[2]));
      }
    }
    return menu;
  }

  public Map<String, String> setParam(Map<String, Object> params) { // paramKey,paramVal,kmbb
    // The whole request is passed as the field map; setCondition keeps only keys that belong to
    // the parameter table.
    Map<String, Object> cond = utils.newCond(params);
    cond.put(Param.BB, params.get("kmbb"));
    cond.put(Param.KEY, params.get(Param.KEY));
    return update(params.get("base"), Param.TABLE, params, cond);
  }

  /**
   * kmbb defaults to "00"; an empty uriKey selects every field of the table.
   */
  private String getParam(Object base,Object kmbb, Object key) {
    Map<String, Object> cond = new HashMap<>();
    cond.put(Param.KEY, key);
    cond.put(Param.BB, kmbb == null ? "00" : kmbb);
    return findOne(base,Param.TABLE, cond,"").get(Param.VAL);
  }

  public String getParam(Map<String, ?> cond, Object key) {
    return getParam(getBase(cond),cond.get("kmbb"), key);
  }

  public List<Map<String, String>> getParams(Map<String, Object> cond){
    // An empty uriKey selects every field and the configured default row limit applies.
    return findList(getBase(cond),Param.TABLE, "", cond);
  }

  /**
   * For a language field the column gains "_"+lang, e.g. NAME with "en" becomes NAME_en, or ''
   * without a language. Other known aliases return their column; unknown ones return null.
   */
  private String i18n(Map<String,String> dto,String key,Object lang){
    String field = dto.get(key);
    if (dto.containsKey(key + M_I18N)) {
      return utils.isEmpty(lang) ? NUL : field+_S+lang;
    }
    return field;
  }

  private <T> Object i18n(Map<String, T> params){
    return params==null ? null : params.get("i18n");
  }

  /**
   * With no sort the primary-key columns give the order. Only aliases known to the dto are kept;
   * e.g. {name:"desc"} gives "USER_NAME desc".
   */
  private String orderBy(Map<String, String> dto, Map<String, String> sort,Object lang) {
    if (utils.isEmpty(sort)) return getMetaPks(dto,"");
    StringJoiner jt = new StringJoiner(",");
    for (Map.Entry<String, String> e : sort.entrySet()) {
      if (dto.containsKey(e.getKey())) {
        String key = i18n(dto, e.getKey(),lang);
        String val = e.getValue();
        jt.add(utils.isEmpty(val) ? key : key + " " + sortOrder(val));
      }
    }
    return jt.toString();
  }

  /**
   * Each space-separated word must be asc, desc, nulls, first or last in any case, e.g. "desc
   * nulls last"; anything else throws. The original text is returned unchanged.
   */
  private String sortOrder(String val) {
    for (String str : val.trim().split(" +")) {
      if (str.length() > 0 && !str.matches("(?i)asc|desc|nulls|first|last")) {
        LOG.error("invalid sort...{}", str);
        throw new FailedException();
      }
    }
    return val;
  }

  /**
   * convert condition to where stmt
   *
   * @param dto table data transmit object
   * @param map condition or data map
   * @param joint comparison operator, "=" when null
   * @return condition map
   */
  private <T> Map<String,T> setCondition(Map<String, String> dto, Map<String,T> map,Object joint) {
    // LinkedHashMap keeps the caller's order. Null values are dropped; known aliases are validated
    // and become "COL=" or "COL joint"; keys holding {alias} are expanded by getFieldKey; all
    // other keys, such as "base" or "i18n", are ignored.
    Map<String,T> cond=new LinkedHashMap<>();
    if (map==null) return cond;
    Object lang = i18n(map);
    for(Map.Entry<String,T> e : map.entrySet()) {
      T val=e.getValue();
      if(val==null) continue;
      String key = e.getKey();
      if (dto.containsKey(key)) {
        validationRules(dto,e);
        key = i18n(dto,key,lang);
        key+=(joint==null ? "=" : " "+joint);
        cond.put(key,val);
      }else if(P_QUOTE.matcher(key).find()){
        boolean noneVar= P_PLACE.matcher(key).find();
        key = getFieldKey(dto, key, val,lang);
        if(key!=null) {
          cond.put(key, noneVar ? null : val);
        }
      }
    }
    LOG.debug("setCondition...{}", utils.obj2Str(cond));
    return cond;
  }

  /**
   * The empty value array means only alias placeholders are allowed; an empty or V placeholder
   * throws.
   */
  public String getWhere(Map<String, String> dto, String expr,Object lang){
    return getFieldKey(dto, expr, new String[]{},lang);
  }

  /**
   * Splits on "{"; the text before the first placeholder must pass isValidExpr. Each later piece
   * "x}rest" becomes a column for a known alias (rest kept if valid), or the next string from the
   * value array for an empty or V placeholder, in order; anything else throws. A non-array value
   * leaves no substitutes. Returns null only when there is no placeholder.
   */
  private <T> String getFieldKey(Map<String, String> dto, String expr, T valArr, Object lang) {
    String[] arr = expr.split("\\{ *");
    int v=0;
    String[] vArr = valArr.getClass().isArray() ? (String[]) valArr : new String[]{};
    if (arr.length > 1 && isValidExpr(arr[0])) {
      for (int i = 1; i < arr.length; i++) {
        String[] key = arr[i].split(" *\\}");
        if (key.length==0 && vArr.length>v) {
          arr[i]=vArr[v++];
        } else if (key.length>0 && dto.containsKey(key[0])) {
          arr[i] = i18n(dto, key[0], lang);
          if(key.length>1 && isValidExpr(key[1]))
            arr[i]+=key[1];
        } else if(key.length>0 && vArr.length>v && ("".equals(key[0]) || "V".equals(key[0]))){
          arr[i]=vArr[v++]+(key.length>1 ? key[1] : "");
        } else {
          throw new FailedException();
        }
      }
      return utils.join(arr);
    }
    return null;
  }

  /**
   * Every space-separated token must be listed in ConfUtil.SQL_EXPR, compared in lower case, or be
   * a JSON-path tail; otherwise it throws, so this never returns false.
   */
  private boolean isValidExpr(String expr){
    if(expr.length()>0){
      String[]arr=expr.split(" +");
      for(String str:arr) {
        if (str.length() == 0 || utils.findIn(ConfUtil.SQL_EXPR, str.toLowerCase())
                || P_JSON.matcher(str).find()) {

        } else {
          LOG.error("invalid expr...{}", str);
          throw new FailedException();
        }
      }
    }
    return true;
  }

  /**
   * entry:key=meta.field,value=data value
   * @param mList data transmit object
   * @param dList data map
   * @param withValues true to put the field values, false to put the field aliases
   * @return field data map
   */
  private Map<String, Object> setFieldData(Map<String, String> mList, Map<String, Object> dList, boolean withValues) {
    // Null input or no matching alias throws. With values, an entry whose validation returns false
    // (no type entry) falls to the else branch and stores the alias name; without values every
    // column maps to its alias.
    if (dList != null) {
      Map<String, Object> data = new HashMap<>();
      Object lang = i18n(dList);
      for (Map.Entry<String, Object> e : dList.entrySet()) {
        if (mList.containsKey(e.getKey())) {
          String key = i18n(mList, e.getKey(),lang);
          if (withValues && validationRules(mList, e)) {
              data.put(key, e.getValue());
          } else {
            data.put(key, e.getKey());
          }
        }
      }
      if (!data.isEmpty()) return data;
    }
    throw new FailedException();
  }

  /**
   * validation field value before any oprations
   * @param dto data transmit object
   * @param e key=field alias or field name,value=field value
   * @return true for validated
   */
  private boolean validationRules(Map<String,String> dto,Map.Entry<String, ?>e){
    // A configured bypass accepts everything; a missing type returns false. Types with digits
    // enforce a length, e.g. DECIMAL(10,2) allows 10 characters. Otherwise INT needs an integer, J
    // accepts any, DATETIME/TIMESTAMP need "yyyy-MM-dd HH:mm:ss", types with L need a number, the
    // rest accept any. Failure throws "invalidParams_"+key.
    if(ConfUtil.avoidRules()) return true;
    String type=dto.get(e.getKey()+M_TYPE);
    if(type==null) return false;
    String str=String.valueOf(e.getValue());//STRING or VARCHAR(500) or INTEGER
    Matcher matcher=P_DIGIT.matcher(type);
    if(matcher.find()) {
      if (Integer.parseInt(matcher.group()) >= str.length()) return true;
    } else {
      if (type.contains("INT")){
        if(utils.isInteger(str)) return true;
      } else if (type.contains("J")){ return true;//JSON
      } else  if(type.contains("DATETIME") || type.contains("TIMESTAMP")){
        if(utils.isDatetime(str,"yyyy-MM-dd HH:mm:ss")) return true;
      } else  if(!type.contains("L")) {//("LONG")
        return true;
      } else if (utils.isNumeric(str)) return true;
    }
    throw new FailedException(String.join("_","invalidParams",e.getKey()));
  }

  public String setAlias(String table, Object lang) {
    return setAlias(table,null,lang);
  }

  public String setAlias(String table, String uriKey, Object lang) {
    return setAlias(getDto(table), uriKey,lang);
  }

  /**
   * With custom columns or no uriKey every field is selected; otherwise the configured comma- or
   * semicolon-separated alias list is used, falling back to every field when it is empty.
   */
  private String setAlias(Map<String, String> dto, String uriKey, Object lang) {
    if (ConfUtil.isCustomCols() || utils.isEmpty(uriKey))
      return fieldAsAlias(dto,lang);
    String val=ConfUtil.getParam(uriKey);
    if(val.length()==0)
      return fieldAsAlias(dto,lang);
    return fieldAsAlias(dto,val.split(",|;"),lang);
  }

  /**
   * An alias missing from the dto still yields an entry, selecting '' under that name.
   */
  private String fieldAsAlias(Map<String,String> dto,String[]arr,Object lang){
    StringJoiner jt=new StringJoiner(",");
    for(String key:arr){
      jt.add(fieldAsAlias(dto,key,lang));
    }
    return jt.toString();
  }

  private String fieldAsAlias(Map<String,String> dto,Object lang){
    StringJoiner jt=new StringJoiner(",");
    // Skips companion keys containing "!", so only real aliases are selected.
    for(String key: dto.keySet()){
      if(!key.contains("!"))
        jt.add(fieldAsAlias(dto,key,lang));
    }
    return jt.toString();
  }

  /**
   * Types starting with I, J, S, B or D (such as INTEGER, JSON or DATETIME) or containing IN are
   * cast to text; TIME types are formatted, with fractions when longer than nine characters, e.g.
   * TIMESTAMP(3). The language suffix applies only when neither branch matched.
   */
  private String fieldAsAlias(Map<String, String> dto,String key, Object lang) {
    String field = dto.get(key);
    String type=dto.get(key + M_TYPE);
    String keyStr=utils.quote(key,"\"");
    if (type != null) {
      if (type.matches("[IJSBD].+")||type.contains("IN")) {
        if (isPostgres()){
          field=CAST+field+" as TEXT)";
        } else {
          field=CAST+field+" as CHAR)";
        }
      }else if(type.matches("TIME.*")){
        if (isPostgres()) {
          field = "to_char(" + field + ",'yyyy-MM-dd hh24:mi:ss" + (type.length() > 9 ? ".ms" : "") + R_PAREN;
        }else {
          field = "DATE_FORMAT(" + field + ",'%Y-%m-%d %T" + (type.length() > 9 ? ".%f" : "") + R_PAREN;
        }
      }else if(dto.containsKey(key+M_I18N)) {
        field = utils.isEmpty(lang) ? NUL : field + _S + lang;
      }
    } else if (field == null) {
      field = NUL;
    }
    return String.join(" ", field, "as", keyStr);
  }


  public String getAlias(String uriKey, Object lang) {
    return getAlias(null, uriKey, lang);
  }

  private String getAlias(Object base, String uriKey, Object lang) {
    // Uses no base, so the uriKey field list is looked up outside any custom-column scope.
    return fieldAsAlias(getMetaDto(base,uriKey),lang);
  }

  public String getField(String table, Object lang){
    return fieldAsAlias(getDto(table),lang);
  }

  /**
   * Maps each requested alias known to the table to its column; a null array gives an empty map.
   */
  private Map<String, String> getFields(String table, String[] keyArr, Object lang) {
    Map<String, String> map = new HashMap<>();
    if (keyArr != null) {
      Map<String, String> dto = getDto(table);
      for (String key : keyArr) {
        if (dto.containsKey(key))
          map.put(key, i18n(dto,key,lang));
      }
    }
    return map;
  }

  /**
   * get table dto from redis or the database
   *
   * @param table tableName
   * @return dto
   */
  Map<String, String> getDto(String table) {
    String rk = "m."+table;
    String dtoStr= redis.get(rk);
    if (dtoStr==null) {
      dtoStr = utils.obj2Str(getDto(getTableMeta(table)));
      redis.set(rk,dtoStr,7200);
    }
    return utils.json2Map(dtoStr);
  }

  /**
   * Cached as a Redis hash under "m."+uriKey, prefixed by base when columns are customised, with
   * 36000 as the expiry. A miss builds it from the FIELD rows or the configured alias list.
   */
  Map<String,String> getMetaDto(Object base,String uriKey){
    boolean isCustom=ConfUtil.isCustomCols();
    String rk = "m."+(isCustom ? base : "")+uriKey;
    Map<String, String> dto = redis.hmget(rk);
    if (dto==null) {
      List<Map<String, String>> metaList;
      if (isCustom){
        metaList = getMeta(getFieldList(base,uriKey));
        dto = getDto(metaList);
      }else{
        metaList = getMeta(uriKey);
        dto = getDto(metaList);
      }
      redis.hmset(rk,dto,36000);
    }
    return dto;
  }

  /**
   * Reads FIELD rows for this uriKey in ascending fieldSort order; a null uriKey selects every
   * column.
   */
  public List<Map<String, String>> getFieldList(Object base, String uriKey){
    Map<String,Object> cond=new HashMap<>();
    cond.put("fieldUri", uriKey);
    Map<String,String> sort=new HashMap<>();
    sort.put("fieldSort", "ASC");
    return findList(base, "FIELD", null, cond, sort);
  }

  /**
   * Each metadata row adds the column, type and key flag, plus the language flag only when it is
   * "1". Example {alias:name, field:USER_NAME, type:VARCHAR(50), pkey:0, i18n:1} adds name,
   * name!t, name!p and name!i. No rows throws, so an unknown table or uriKey fails.
   */
  private Map<String, String> getDto(List<Map<String, String>> metaList) {
    Map<String, String> dto = new LinkedHashMap<>();
    Map<String,String> meta;
    for (int i = 0; i < metaList.size(); i++) {
      meta = metaList.get(i);
      String alias = meta.get("alias");//field,alias,name,type,null,i18n
      dto.put(alias, meta.get("field"));
      dto.put(alias + M_TYPE, meta.get(TYPE));
      dto.put(alias+M_PKEY, meta.get(PKEY));
      if("1".equals( meta.get("i18n"))) {
        dto.put(alias + M_I18N, meta.get("i18n"));
      }
    }
    if(dto.isEmpty()){
      throw new FailedException();
    }
    return dto;
  }

  public List<Map<String, String>> getMeta(String uriKey) {
    String val = ConfUtil.getParam(uriKey);
    // An empty configured list passes null aliases to dao.getMeta.
    String[] keys=val.length()==0 ? null : val.split(",|;");
    return getMeta(keys);
  }

  private List<Map<String,String>> getMeta(List<Map<String,String>> fieldList){
    String[] keys=new String[fieldList.size()];
    for(int i=0;i<fieldList.size();i++){
      keys[i]=fieldList.get(i).get("fieldAlias");
    }
    return getMeta(keys);
  }

  /**
   * get metaList from the meta table
   * @param keys meta aliases
   * @return metaList
   */
  private List<Map<String, String>> getMeta(String[] keys) {
    Map<String, String> map = new HashMap<>();
    // GMETA is resolved with no base, so it is never given a tenant or base prefix.
    map.put("table", getTable(null,META));
    map.put("alias", fieldAsAlias(gmeta, null));
    return dao.getMeta(map, keys);
  }


  public List<Map<String, String>> getMetaList(String table) {
    return getTableMeta(table);
  }

  /**
   * get table metaList from the meta table
   *
   * @param table tableName
   * @return metaList
   */
  public List<Map<String, String>> getTableMeta(Object table) {
    Map<String, String> map = new HashMap<>();
    map.put("table", getTable(null,META));
    map.put("alias", fieldAsAlias(gmeta, null));
    map.put("order", META_SORT);
    Map<String, Object> cond = new HashMap<>();
    // The key carries "=" by hand to match the format setCondition would produce.
    cond.put("META_TABLE=", table);
    return dao.findList(map, cond);
  }

  /**
   * On PostgreSQL without isolation the base is prefixed; a base ending in "." acts as a schema,
   * e.g. "s1."+"USER" gives "s1.USER", otherwise the main schema qualifies the result, e.g.
   * "<main>.t1USER". Other databases return the plain table under isolation, else base+table.
   */
  public String getTable(Object base, String table) {
    if(isPostgres()) {
      if (base != null && !ConfUtil.dataIsolation()){
        table = base + table;
        String db = String.valueOf(base);
        if (db.charAt(db.length() - 1) == '.') {
          return table;
        }
      }
      String[] keys={ConfUtil.baseMain(),table};
      return String.join(".", keys);
    }
    if(ConfUtil.dataIsolation()) return table;
    return base==null ? table : base + table;
  }

  private String getTable(Map<String, String> params) {
    return params.get("table");
  }

  private <T> Object getBase(Map<String,T> params){
    return params.get("base");
  }

  public int getMaxCode(Object base, String table, String field) {
    return getMaxCode(base, table, field,null);
  }

  public int getMaxCode(Object base, String table, String field,Map<String,Object> cond) {
    String mv = getMaxValue(base, table, field,cond);
    // Returns 1 when there is no maximum; a non-integer maximum makes parseInt throw.
    return mv == null ? 1 : Integer.parseInt(mv) + 1;
  }

  public String getMaxValue(Object base, String table, String field) {
    return getMaxValue(base, table, field,null);
  }

  public String getMaxValue(Object base, String table, String field,Map<String,Object> cond) {
    return getMValue(base,table,field,cond,"MAX(");
  }

  public String getMinValue(Object base, String table, String field){
    return getMinValue(base,table,field,null);
  }

  public String getMinValue(Object base, String table, String field,Map<String,Object> cond){
    return getMValue(base,table,field,cond,"MIN(");
  }

  public String sumTotal(Object base, String table, String field,Map<String,Object> cond){
    return getMValue(base,table,field,cond,"SUM(");
  }

  public String sumTotal(Object base, String table, String field){
    return sumTotal(base,table,field,null);
  }

  /**
   * The aggregate is cast to text or char, e.g. "CAST(MAX(USER_NO) AS TEXT)", so every database
   * returns a string. A null condition becomes an empty map.
   */
  private String getMValue(Object base, String table, String field,Map<String,Object> cond,String func){
    Map<String, String> dto = getDto(table);
    Map<String, String> map = new HashMap<>();
    map.put("table", getTable(base,table));
    map.put("field", CAST+func+dto.get(field) + (isPostgres() ? ") AS TEXT)" : ") AS CHAR)"));
    cond = setCondition(dto, cond,null);
    setDataIsolation(cond,base,table);
    return dao.getMValue(map, cond);
  }

  public List<Map<String, String>> groupCount(Object base, String table, String[] keys, Map<String, Object> cond){
    Map<String, String> dto = getDto(table);
    // With no language given, language columns among the grouped keys become ''.
    Map<String, String> map = getFields(table, keys, null);
    cond=setCondition(dto, cond,null);
    setDataIsolation(cond,base,table);
    return dao.groupCount(getTable(base, table), map, cond);
  }

}
