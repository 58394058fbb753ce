/*
 * Header export listener that applies a header cell's font settings to the exported header. onCell
 * only hands its arguments to the parent. onFontFeature returns early when the font feature is
 * turned off. Otherwise it builds a new font from the bold, underline, strikeout, italic and color
 * settings. It then sets that font on a copy of the cell's current style, so only the font
 * changes.
 */
package com.teldatro.iohub.modules.test;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.modules.proto.outstream.DefaultHeaderFeatureExcelExportListener;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Util;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Component;

@Component
public class DynamicHeaderAndMergeCellExportHeaderListener extends DefaultHeaderFeatureExcelExportListener {

	@Override
	public void onCell(int firstRow, int lastRow, int firstCol, int lastCol, Sheet sheet, Workbook workbook,
			Segment.Header.Cell defCell, Map<String, Object> segmentMeta, JobFileIO jobFileIO,
			SegmentCache segmentCache) {
		super.onCell(firstRow, lastRow, firstCol, lastCol, sheet, workbook, defCell, segmentMeta, jobFileIO,
				segmentCache);
	}

	protected void onFontFeature(int firstRow, int lastRow, int firstCol, int lastCol, Sheet sheet, Workbook workbook,
			Segment.Header.Cell defCell, Map<String, Object> segmentMeta, JobFileIO jobFileIO,
			SegmentCache segmentCache) {
		boolean fontEnabled = defCell.feature().isFontFeatureEnabled();

		// Returning here leaves the cell's existing style untouched.
		if (!fontEnabled) {
			return;
		}

		// Only the first cell of the range, at firstRow and firstCol, gets the font style.
		Cell cell = sheet.getRow(firstRow).getCell(firstCol);

		// 创建字体对象
		Font font = workbook.createFont();

		// 应用字符特征
		if (Util.compare2(defCell.feature().isBold(), true) == 0) {
			font.setBold(true); // 设置粗体
		}

		if (Util.compare2(defCell.feature().isUnderline(), true) == 0) {
			font.setUnderline(Font.U_SINGLE); // 设置下划线
		}

		if (Util.compare2(defCell.feature().isStrikeout(), true) == 0) {
			font.setStrikeout(true); // 设置删除线
		}

		if (Util.compare2(defCell.feature().isItalic(), true) == 0) {
			font.setItalic(true); // 设置斜体
		}

		if (Util.isNotEmpty(defCell.feature().getColor())) {
			// The color name is upper-cased to match an IndexedColors constant, so "red" becomes
			// RED. An unknown name makes valueOf throw IllegalArgumentException.
			font.setColor(IndexedColors.valueOf(defCell.feature().getColor().toUpperCase()).getIndex()); // 设置字体颜色
		}

		// 应用文字样式
		CellStyle fontStyle = workbook.createCellStyle();
		// Copying the current style keeps its borders, fill and alignment, and the font is the
		// only thing replaced. A new style object is used so other cells that share the old style
		// are not changed.
		fontStyle.cloneStyleFrom(cell.getCellStyle());

		fontStyle.setFont(font);
		cell.setCellStyle(fontStyle);
	}

}
