/*
 * Builds a small in-memory sheet with a header row, two data rows, a tiny number and a formula
 * cell with a cached result. It then checks that XlsxUtil writes the sheet to a file or a stream
 * and reads it back, and that removing a row works.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Cell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class XlsxUtilTest {

	/**
	 * Row 0 is the header, so readExcel turns rows 1 and 2 into maps keyed by name and qty. The
	 * extra cells in column 2 have no header and stay out of those maps.
	 */
	static XlsxUtil sheet() {
		XlsxUtil xlsx = new XlsxUtil();
		xlsx.newWorkbook();
		String[][] cells = {{"name", "qty"}, {"a", "1"}, {"b", "2"}};
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				xlsx.setCellValue(i, j, cells[i][j]);
			}
		}
		xlsx.getRow(2).createCell(2).setCellValue(1.5E-5);
		Cell formula = xlsx.getRow(1).createCell(2);
		formula.setCellFormula("\"a\"&\"b\"");
		formula.setCellValue("ab");
		return xlsx;
	}

	@Test
	void writeAndRead(@TempDir Path dir) {
		String file = new File(dir.toFile(), "t.xlsx").getPath();
		sheet().writeExcel(file);
		XlsxUtil xlsx = new XlsxUtil(file);
		assertEquals("[{qty=1, name=a}, {qty=2, name=b}]", xlsx.readExcel().toString());
		// The tiny double reads back as plain decimal text, not in scientific notation.
		assertEquals("0.000015", xlsx.getCellValue(2, 2));
		// The formula cell reads as its cached text, ab.
		assertEquals("ab", xlsx.getCellValue(1, 2));
	}

	@Test
	void readUpload() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sheet().writeExcel(out);
		assertEquals(2, XlsxUtil.readExcel(new MockMultipartFile("f", out.toByteArray())).size());
		// Bytes that are not a workbook give an empty list rather than an exception.
		assertEquals(0, XlsxUtil.readExcel(new MockMultipartFile("f", "not a workbook".getBytes())).size());
	}

	@Test
	void removeRow() {
		XlsxUtil xlsx = sheet();
		// Removing row 1 leaves only row b under the header.
		xlsx.removeExcelRow(1, 1);
		assertEquals("[{qty=2, name=b}]", xlsx.readExcel().toString());
	}
}
