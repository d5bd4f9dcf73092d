/*
 * Formats dates, padded strings and numbers for display, including comma-grouped amounts and
 * Chinese uppercase currency text built from a count of fen. String inputs go through toNumeric,
 * which turns anything that does not match the plain decimal pattern into 0. The double overloads
 * build a DecimalFormat pattern with the requested number of decimals. Zero results are detected
 * on the formatted text by isZero, so callers can show a default instead.
 */
package cn.ps1.aolai.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FmtUtil {
	
	private static Logger LOG = LoggerFactory.getLogger(FmtUtil.class);
	/** 0-格式化 */
	private static final String NIL="0.00"; 
	private static final String RMB="#,##0.00";
	
	/**
	 * Any parse failure is logged, and the input string is returned unchanged.
	 */
	public static String timeParse(String str, String srcPattern, String destPattern){
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat(srcPattern).parse(str)); 
			return timeParse(cal, destPattern);
		} catch (Exception e) {
			LOG.error("timeParse...{}", str);
		}
		return str;
	}
	
	public static String timeParse(Calendar cal, String pattern){
		pattern = pattern==null? "yyyy-MM-dd HH:mm:ss" : pattern;
		return new SimpleDateFormat(pattern).format(cal.getTime()); 
	}
	
	/**
	 * Prepends chr num times; a num of zero or less leaves str as it is, and null becomes "".
	 */
	public static String indent(String str, int num, char chr){
		str = str==null? "" : str;
		while(num-- >0)
			str = chr+str;
		return str;
	}	
	
	public static String leftPad(String str, int size, char chr){
		// The pad count is the shortfall, so ("7", 3, '0') pads 2 and gives "007"; a string
		// already at or over size comes back unchanged.
		return indent(str, str==null? size : size-str.length(), chr);
	}

	public static String commaFmt(String str, int prec){
		return commaFmt(toNumeric(str), prec);
	}
	
	public static String commaFmt(String str, int prec, String def){
		return commaFmt(toNumeric(str), prec, def);
	}
	
	public static String commaFmt(double num, int prec){
		return commaFmt(num, prec, "-");
	}
	
	/**
	 * Example: (1234.5, 2) formats with "#,##0.00" to "1,234.50". Zero formats to "0.00", which
	 * isZero accepts, so def is returned.
	 */
	public static String commaFmt(double num, int prec, String def){
		String str = parse(num, "#,##0", prec);
		return isZero(str) ? def : str;
	}
	
	public static String parse(String str, int prec){
		return parse(toNumeric(str), prec);
	}
	
	public static String parse(double num, int prec){
		return parse(num, "#0", prec);
	}
	
	private static String parse(double num, String pattern, int prec){
		// The dot is added only when decimals are wanted, so prec 0 keeps "#0" and gives a whole
		// number.
		pattern = prec>0 ? pattern+"." : pattern;
		while(prec-- >0)
			pattern += "0";
		return parse(num, pattern);
	}
	
	private static String parse(double num, String pattern){
		return new DecimalFormat(pattern).format(num);
	}
	
	public static String ifZero(String str, String def){
		return (str==null || isZero(str))? def : str;
	}
	
	public static boolean isZero(Object obj ) {
		// Matches text such as "0", "-0" or "0.00"; a null object becomes "null" and does not
		// match.
		return Pattern.matches("(-?0)(\\.0+)?", String.valueOf(obj));
	}
	
	private static double toNumeric(String str){
		try {
			// Text with a plus sign, grouping commas or an exponent fails isNumeric and yields 0.
			return isNumeric(str) ? Double.parseDouble(str) : 0;
		} catch (Exception e) {
			LOG.error("toNumeric...{}", str);
		}
		return 0;
	}
	
	/**
	 * 以元为单位
	 * @param str
	 * @param replace 替换0.00的默认值,如空字符串''
	 * @return
	 */
	public static String toYuan(String str, String replace){
		// Input is in fen, so "12345" becomes 123.45 and formats as "123.45".
		str = parse(toNumeric(str)/100, RMB);
		if(replace!=null && NIL.equals(str)) {
			str = replace;
		}
		return str;
	}

	/**
	 * 将大写小写转为大写货币
	 * @param money
	 * @return
	 */
	public static String toRmb(String money) {
		try {
			// Non-integer text yields "", and so do digit strings too long for a long, which fail
			// parsing.
			return isInteger(money)? toRmb(Long.parseLong(money)) : "";
		} catch (NumberFormatException e) {
			LOG.error("toRmb...{}", money);
		}
		return "";
	}

	/**
	 * 将大写小写转为大写货币
	 * @param num 金额：单位：（分）从个位开始4+4+4++
	 * @return
	 */
	public static String toRmb(long num) {
		String[] digit = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
		String[][] units = { { "分", "角", "元", "万", "亿", "万", "亿" },
				{ "", "拾", "佰", "仟" } };
		String s = "", head = (num < 0) ? "负" : "";
		num = Math.abs(num);

		// Only the fen and jiao digits are taken here; at i 2 the loop breaks and the grouped loop
		// below carries on from the same num.
		for (int i = 0; i < units[0].length && num > 0; i++) {
			if (i < 2)
				s = digit[(int) (num % 10)] + units[0][i] + s;
			else
				break;
			num /= 10;
		}

		// Each pass takes up to four digits (units, 拾, 佰, 仟) and then appends the group unit 元, 万,
		// 亿, 万 or 亿.
		for (int i = 2; i < units[0].length && num > 0; i++) {
			String p = "";
			for (int k = 0; k < units[1].length && num > 0; k++) {
				p = digit[(int) (num % 10)] + units[1][k] + p;
				num /= 10;
			}
			// Trailing zero digits of a group are stripped, and a group of all zeros becomes a
			// single 零 before its unit.
			p = p.replaceAll("(零.)*零$", "").replaceAll("^$", "零");
			s = p + units[0][i] + s;
		}
		// Zeros just before 元 or 亿 are removed, and runs of zero-plus-unit collapse into one 零.
		s = s.replaceAll("(零.)*?零([元亿])", "$2").replaceAll("(零.)+", "零");
		// Worked example: 100 fen gives "壹元零角零分" before cleanup. The zero run collapses to "壹元零",
		// and the trailing 零 becomes 整, giving "壹元整". Negative input is prefixed with 负.
		return head + s.replaceAll("零$", "整");
	}
	
	public static boolean isInteger(String str){
		return str!=null && Pattern.matches("-?\\d+", str);
	}
	
	public static boolean isNumeric(String str){
		return str!=null && Pattern.matches("(-?\\d+)(\\.\\d+)?", str);
	}
	
}
