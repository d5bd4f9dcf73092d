/*
 * Wraps one Apache POI workbook and its first sheet, loaded from a file path or a stream, and
 * reads rows as maps from header name to cell text, or writes the workbook out. Any load failure
 * is logged and replaced by a new empty XSSF workbook with one sheet, so later calls still have a
 * sheet to work on. Reading pairs a header map with getDataByRow; by default getFirstRowTitle
 * builds that map from row 0. Every cell passes through getCellValue to become a string. Row
 * helpers shift, copy and remove rows together with their merged regions on the same sheet.
 */
package cn.ps1.aolai.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class XlsxUtil {
	private static Logger LOG = LoggerFactory.getLogger(XlsxUtil.class);
	/**
	 * Set only by the path constructor; for the other constructors getFile returns null.
	 */
	private String xFile;
	private Workbook  workbook;
	private Sheet sheet;
	
	/**
	 * Leaves workbook and sheet null, so initWorkbook or newWorkbook must run before any sheet
	 * method.
	 */
	public XlsxUtil(){}
	
	public XlsxUtil(String xFile){
		this.xFile = xFile;
		initWorkbook();
	}
	
	public XlsxUtil(InputStream inp){
		initWorkbook(inp);
	}

	public void initWorkbook(){
		InputStream inp = null;
		try{
			// The file stream opened here is closed in finally whether loading succeeded or fell
			// back to a new workbook.
			inp = new FileInputStream(xFile);
			initWorkbook(inp);
		} catch (Exception  e) {
			LOG.error("initWorkbook...{}", e.getMessage());
			newWorkbook();
		}finally{
			close(inp);
		}    
	}
	
	public void initWorkbook(InputStream inp){
		try {
			if(!inp.markSupported())
                inp = new PushbackInputStream(inp, 8);
			// Only the sheet at index 0 is used, and this method leaves the stream open for its
			// caller to close.
			initSheet(WorkbookFactory.create(inp), 0);
		} catch (Exception e) {
			LOG.error("initWorkbook...{}", e.getMessage());
			newWorkbook();
		}
	}
	
	public void newWorkbook(){
		workbook = new XSSFWorkbook();
		sheet = workbook.createSheet();
	}
	
	private void initSheet(Workbook workbook, int index){
		this.workbook = workbook;
		sheet = workbook.getSheetAt(index);
	}
	
	public synchronized List<Map<String,String>> readExcel(){
		return getDataByRow(1, getFirstRowTitle());
	}
	
	public synchronized List<Map<String,String>> readExcel(int startRow, Map<String,Integer> header){
		return getDataByRow(startRow, header);
	}
	
	public synchronized List<Map<String,String>> readExcel(String file,  int startRow, Map<String,Integer> header){
		// Reads through a separate instance built on file, so this instance's own workbook and
		// sheet are untouched.
		XlsxUtil xlsx = new XlsxUtil(file);
		return xlsx.getDataByRow(startRow, header);
	}
	
	public synchronized void writeExcel(String file){
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			writeExcel(out);
			out.flush();
		} catch (Exception e) {
			LOG.error("writeExcel....{}", file);
			// After logging, the failure is rethrown unchecked with the file path as its message.
			throw new IllegalStateException(file, e);
		}finally{
			close(out);
		}
	}
	
	public synchronized void writeExcel(OutputStream out) throws IOException{
		workbook.write(out);
	}
	
	/**
	 * Load or read errors are logged and give an empty list; the upload stream is closed either
	 * way.
	 */
	public static List<Map<String, String>> readExcel(MultipartFile file){
		List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
		InputStream inp = null;
		try {
			inp = file.getInputStream();
		    XlsxUtil xlsx = new XlsxUtil(inp);
		    dataList = xlsx.getDataByRow();
        } catch (Exception e) {
        	LOG.error("readExcel...{}", e.getMessage());
        }finally{
        	close(inp);
        }
		return dataList;
	}
	
	/**
	 * @param file
	 * @param startRow 读取开始行数
	 * @param header 表头
	 * @return
	 */
	public static List<Map<String, String>> readExcel(MultipartFile file, int startRow, Map<String,Integer> header){
		List<Map<String, String>> dataList = new ArrayList<Map<String,String>>();
		InputStream inp = null;
		try {
			inp = file.getInputStream();
		    XlsxUtil xlsx = new XlsxUtil(inp);
		    dataList = xlsx.getDataByRow(startRow, header);
        } catch (Exception e) {
        	LOG.error("readExcel...{}", e.getMessage());
        }finally{
        	close(inp);
        }
		return dataList;
	}
	
	public static void close(Closeable closeable){
		try {
			if(closeable != null)
				closeable.close();
		} catch (Exception e) {
			LOG.error("close...{}", e.getMessage());
		}
	}
	
	//移动行
	public void shiftRows(int startRow, int endRow, int rows){
		sheet.shiftRows(startRow, endRow, rows, true, false);
	}

	//添加行
	public void cloneBlankRow(int curRow, int oriRow){
		Row insertRow = sheet.createRow(curRow);
		Row originRow = sheet.getRow(oriRow);
		// Only height and row style are copied, not cells, so the new row is blank; oriRow must
		// already exist in the sheet.
		insertRow.setHeight(originRow.getHeight());
		CellStyle rowStyle = originRow.getRowStyle();
		if(rowStyle != null){
			insertRow.setRowStyle(rowStyle);
		}
		//复制合并行
		cloneMergedRegion(curRow, oriRow);
	}
	
	//合并行规则
	public void cloneMergedRegion(int curRow, int oriRow){
		for(int i=0; i<sheet.getNumMergedRegions(); i++){
			CellRangeAddress region = sheet.getMergedRegion(i);
			// Only regions that start on oriRow are copied. For example, a region over rows 3-4
			// and columns 0-2, copied from oriRow 3 to curRow 7, becomes rows 7-8 and columns 0-2.
			if(region.getFirstRow() == oriRow){
				int rows = region.getLastRow() - oriRow;
				CellRangeAddress newRegion = new CellRangeAddress(curRow, 
						curRow + rows, 
						region.getFirstColumn(), 
						region.getLastColumn());
				sheet.addMergedRegion(newRegion);
			}
		}
	}
	
	//移除多行
	public void removeExcelRow(int curRow, int rows){
		int endRow = curRow + rows;
		//清除合并行
		for(int i = sheet.getNumMergedRegions() - 1; i >= 0; i--){
			CellRangeAddress region = sheet.getMergedRegion(i);
			if(region.getFirstRow() >= curRow && region.getFirstRow()<endRow){
				sheet.removeMergedRegion(i);
			}
		}
		//移除单元格数据
		sheet.shiftRows(endRow, sheet.getLastRowNum()+1, -rows, true, false);
	}
	
	//默认第一行（从0开始）为表头
	public List<Map<String,String>> getDataByRow(){
		return getDataByRow(1, getFirstRowTitle());
	}
	
	/**
	 * @param startRow 读取开始行数
	 * @param header 表头
	 * @return
	 */
	public List<Map<String,String>> getDataByRow(int startRow, Map<String,Integer> header){
		//保存每行数据
		List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
		// With no header there are no columns to read, so an empty list is returned.
		if(header == null || header.isEmpty())
			return dataList;
		//遍历所有行
		for(int i=startRow; i<=sheet.getLastRowNum(); i++){
			//获取对应行数据
			Row row = sheet.getRow(i);
			// Reading stops at the first missing row, so rows after a gap are not returned.
			if(row == null) break;
			//保存表头所有列
			Map<String,String> rowMap = new HashMap<String,String>();
			for(Map.Entry<String, Integer> e : header.entrySet()){
				// Entries with an empty name are skipped, and missing cells are stored as "".
				if("".equals(e.getKey())) continue;
				Cell cell = row.getCell(e.getValue());
				rowMap.put(e.getKey(), getCellValue(cell));
			}
			dataList.add(rowMap);
		}
		return dataList;
	}
	
	public Map<String,Integer> getFirstRowTitle(){
		Map<String,Integer> header = new HashMap<String, Integer>();
		//取第一行数据为表头
		Row row = sheet.getRow(0);
		//最多读取前255列
		if (row != null) {
			// Cells 0 to 254 are scanned; a title repeated in several columns keeps the index of
			// the last one.
			for (int i=0;i<255;i++){
				String colKey = getCellValue(row.getCell(i));
				if(colKey != null && colKey.length()>0)
					header.put(colKey, i);
			}
		}
		return header;
	}
	
	public String getCellValue(Cell cell){
		if(cell == null)
			return "";
		CellType type = cell.getCellType();
		// A formula whose cached result is not a number is read as that result.
		if(type == CellType.FORMULA && cell.getCachedFormulaResultType() != CellType.NUMERIC)
			type = cell.getCachedFormulaResultType();
		// A formula with a numeric cached result keeps type FORMULA and is read below as a plain
		// number, without date formatting.
		switch (type) {
			case STRING:
				return cell.getStringCellValue();
			case NUMERIC:
				double d = cell.getNumericCellValue();
				if(DateUtil.isCellDateFormatted(cell)){
					Date date = DateUtil.getJavaDate(d);
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
				}else{
					//避免科学计数法输出
					return decimal2Text(d);
				}
			case FORMULA:
				return decimal2Text(cell.getNumericCellValue());
			case BOOLEAN:
				return String.valueOf(cell.getBooleanCellValue());
			// Blank, error and any other types read as "".
			default:
				return "";
		}
	}
	
	private String decimal2Text(double d) {
		String text = NumberToTextConverter.toText(d);
		if(text.indexOf('E')>0) {
			// 转化科学计数法为普通计数法
			String[] ss = text.split("E");
			String[] parts = ss[0].split("\\.");
			int len = parts.length > 1 ? parts[1].length() : 0; //小数位数
			// Example: "1.5E-5" gives len 1 and n 5, and the negative exponent makes len 6, so the
			// plain text is "0.000015". For "1.23E+20", len is 2 minus 20, so the whole number is
			// returned.
			int n = Math.abs(Integer.parseInt(ss[1])); //整数位数
			boolean isMinus = ss[1].indexOf('-')==0;
			len = isMinus ? len+n : len-n;
			BigDecimal bd = new BigDecimal(text);
			// A non-positive len means the value is whole, so it is returned as a whole number.
			if (len > 0) {
				bd.setScale(len, BigDecimal.ROUND_HALF_UP);
				return bd.toPlainString();
			} else {
				return bd.toBigInteger().toString();
			}
		} else {
			// Without an exponent, a trailing dot and zeros are dropped, so "3.0" becomes "3".
			return text.replaceAll("\\.0+$", "");
		}
	}

	public String getCellValue(int rowNo, int colNo){
		Row row = sheet.getRow(rowNo);
		if(row==null)
			return "";
		Cell cell = row.getCell(colNo);
		return getCellValue(cell);
	}
	
	public void setCellValue(int rowNo, int colNo, String value){
		Row row = sheet.getRow(rowNo);
		if(row == null)
			row = sheet.createRow(rowNo);
		
		Cell cell = row.getCell(colNo);
		if(cell == null)
			cell = row.createCell(colNo);
		
		// Missing rows and cells are created first, and the value is always stored as text,
		// replacing any earlier content.
		cell.setCellValue(value);
	}
	
	public float[] getColWidth(int maxColNum){
		float[] widths = new float[maxColNum];
		for(int j=0;j<maxColNum;j++){
			widths[j] = sheet.getColumnWidthInPixels(j);
		}
		return widths;
	}
	
	public int getMaxRowNum(){
		// This is the zero-based index of the last row, not a row count.
		return sheet.getLastRowNum();
	}
	
	public int getMaxColNum(int rowNum){
		int  maxColNum = 0;
		// Scans rows 0 to rowNum-1 and skips missing rows. getLastCellNum is one past the last
		// cell index, so the result works as a column count.
		for(int i=0;i<rowNum;i++){
			Row row = sheet.getRow(i);
			if(row==null)
				continue;
			int colNum = row.getLastCellNum();
			if(colNum>maxColNum)
				maxColNum=colNum;
		}
		return maxColNum;
	}
	
	public Workbook getWorkbook(){
		return workbook;
	}
	
	public Sheet getSheet(){
		return sheet;
	}
	
	public Row getRow(int i){
		return sheet.getRow(i);
	}
	
	public String getFile(){
		return this.xFile;
	}
	
}
