/*
 * Loads conf.properties from the classpath root once, when the class is first used, and exposes
 * its settings through static getters. A missing key reads as an empty string. That makes every
 * boolean switch default to false and makes locales() return an array holding one empty string.
 */
package cn.ps1.aolai.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from conf.properties
 *
 */
public class ConfUtil {

	// the words that a condition expression may hold
	public static final String[] SQL_EXPR = {
			"=", "<>", "!=", ">", ">=", "<", "<=",
			"like", "not", "in", "is", "null", "between", "and", "or", "(", ")",
			"json_extract(", "json_value("};

	private static final Properties CONF = new Properties();

	static {
		try (InputStream inp = ConfUtil.class.getResourceAsStream("/conf.properties")) {
			CONF.load(inp);
		} catch (Exception e) {
			// A missing file leaves inp null so load throws, and the class then fails to
			// initialise.
			throw new IllegalStateException("conf.properties", e);
		}
	}

	public static String getParam(String key) {
		return CONF.getProperty(key, "");
	}

	private static boolean isTrue(String key) {
		return Boolean.parseBoolean(getParam(key));
	}

	public static boolean isCustomCols() {
		return isTrue("customCols");
	}

	public static boolean dataIsolation() {
		return isTrue("dataIsolation");
	}

	public static boolean avoidRules() {
		return isTrue("avoidRules");
	}

	public static String[] locales() {
		return getParam("locales").split(",");
	}

	public static String limitRows() {
		return getParam("limitRows");
	}

	public static String baseMain() {
		return getParam("baseMain");
	}
}
