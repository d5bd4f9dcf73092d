package cn.ps1.aolai.entity;

/**
 * Param Entity
 *
 */
public class Param {

	// Table
    public static final String TABLE = "PARAM";
    
    // Base
    public static final String BB = "paramBb";
    
    // Key
    public static final String KEY = "paramKey";
    
    // Value
    public static final String VAL = "paramVal";
    
    // Note
    public static final String NOTE = "paramNote";
    
    // Edit
    public static final String EDIT = "paramEdit";
    
    // Tag
    public static final String TAG = "paramTag";
    
    // Type
    public static final String TYPE = "paramType";
    
    // UTime
    public static final String TIME = "paramTime";
}
