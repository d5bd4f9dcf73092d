/*
 * Declares the MyBatis mapper through which the services reach the database; each argument is
 * bound under its @Param name for the mapped statements. Several methods pair a settings map named
 * map with a condition map named cond.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * Gmeta Dao
 *
 */
@Repository
public interface AolaiDao {
	
	/**
	 * AolaiService.createTable passes the table name under "table" and the column and primary-key
	 * definitions under "fields".
	 */
	public void create(Map<String,String> map);

	public void drop(@Param("table") String table);

	public void alter(Map<String,String> map);
	
	public List<Map<String,String>> query(@Param("sqlStr") String sqlStr);
	
	public int addOne(@Param("map") Map<String,String> map, @Param("data") Map<String,Object> data);
	
	public int batchAdd(@Param("map") Map<String,String> map, @Param("data") Map<String,Object> data, @Param("list") List<Map<String,Object>> list);
	
	public int delete(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);

	public int update(@Param("map") Map<String,String> map, @Param("values") Map<String,?> values, @Param("cond") Map<String,Object> cond);

	/**
	 * AolaiService calls countRows first with the same args and cond, so the total and these items
	 * reflect one filter.
	 */
	public <T> List<Map<String, T>> findList(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond );

	public Map<String, String> findOne(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
	public int countRows(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);

	public List<String> getMetaTable(@Param("gmeta") String gmeta);
	
	/**
	 * tableExists treats any non-empty result as the table existing.
	 */
	public List<String> showTables(@Param("table") String table);

	/**
	 * getColumns supplies "table" and "field" keys in this unannotated map.
	 */
	public List<Map<String, String>> showColumns(Map<String,String> params);

	public List<Map<String, String>> getMeta(@Param("map") Map<String,String> map, @Param("cond") String[] cond);

	public List<Map<String, String>> getMenuRole(Map<String,Object> params);

	public List<Map<String, String>> getActionRole(Map<String,Object> params);

	public String getMValue(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);

	public List<Map<String, String>> groupCount(@Param("table") String table, @Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
}
