/*
 * Pins down how FmtUtil formats values: date reformatting that returns unparsable text unchanged,
 * padding that never truncates, thousands separators, and amounts written in Chinese characters.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FmtUtilTest {

	@Test
	void timeParse() {
		assertEquals("02/01/2026", FmtUtil.timeParse("2026-01-02", "yyyy-MM-dd", "dd/MM/yyyy"));
		assertEquals("soon", FmtUtil.timeParse("soon", "yyyy-MM-dd", "dd/MM/yyyy"));
	}

	@Test
	void leftPad() {
		assertEquals("007", FmtUtil.leftPad("7", 3, '0'));
		assertEquals("1234", FmtUtil.leftPad("1234", 3, '0'));
	}

	@Test
	void commaFmt() {
		assertEquals("1,234.50", FmtUtil.commaFmt("1234.5", 2));
		// A value that rounds to zero at 2 places prints as a dash.
		assertEquals("-", FmtUtil.commaFmt("-0.001", 2));
	}

	@Test
	void toYuan() {
		// The input counts in hundredths, so 123456 becomes 1,234.56.
		assertEquals("1,234.56", FmtUtil.toYuan("123456", null));
		assertEquals("", FmtUtil.toYuan("abc", ""));
	}

	@Test
	void toRmb() {
		assertEquals("壹拾贰元叁角肆分", FmtUtil.toRmb("1234"));
		assertEquals("壹佰万零壹元整", FmtUtil.toRmb(100000100L));
		assertEquals("负伍分", FmtUtil.toRmb(-5L));
		assertEquals("壹万亿元整", FmtUtil.toRmb(100000000000000L));
		assertEquals("玖亿贰仟贰佰叁拾叁万柒仟贰佰零叁亿陆仟捌佰伍拾肆万柒仟柒佰伍拾捌元零柒分", FmtUtil.toRmb(Long.MAX_VALUE));
		// Text that is not a whole number gives an empty string.
		assertEquals("", FmtUtil.toRmb("1.5"));
	}
}
