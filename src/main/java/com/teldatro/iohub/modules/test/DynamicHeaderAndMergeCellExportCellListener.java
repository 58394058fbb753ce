/*
 * Excel export listener that keeps the default row and cell handling and then makes every exported
 * data cell wrap its text and be centered, so rows can grow to fit. onRow and onCell each call the
 * parent method first, then add their own changes on top. The wrapped, centered style is built
 * once per header cell path and stored in the segment cache, so cells in the same column share one
 * style object.
 */
package com.teldatro.iohub.modules.test;

import com.teldatro.iohub.modules.proto.JobFileIO;
import com.teldatro.iohub.modules.proto.SegmentCache;
import com.teldatro.iohub.modules.proto.outstream.DefaultCellFeatureExcelExportListener;
import com.teldatro.iohub.sdk.model.proto.Segment;

import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.stereotype.Component;

@Component
public class DynamicHeaderAndMergeCellExportCellListener extends DefaultCellFeatureExcelExportListener {

	@Override
	public void onRow(Row row, Sheet sheet, Workbook workbook, Map<String, Object> rowMap,
			Map<String, Object> segmentMeta, JobFileIO jobFileIO, SegmentCache segmentCache) {
		super.onRow(row, sheet, workbook, rowMap, segmentMeta, jobFileIO, segmentCache);
		// 自适应行高
		row.setHeight((short) -1);
	}

	@Override
	public void onCell(Cell cell, Row row, Sheet sheet, Workbook workbook, Segment.Header.Cell defCell,
			Object cellValue, Map<String, Object> rowMap, Map<String, Object> segmentMeta, JobFileIO jobFileIO,
			SegmentCache segmentCache) {
		super.onCell(cell, row, sheet, workbook, defCell, cellValue, rowMap, segmentMeta, jobFileIO, segmentCache);
		// 自适应行高, 当内容自动换行时才能达到此效果
		CellStyle cellStyle = (CellStyle) segmentCache
				.putIfAbsentAndGet("custom_font_feature_" + defCell.path(), new Function<String, CellStyle>() {

					@Override
					public CellStyle apply(String key) {
						CellStyle cellStyle = workbook.createCellStyle();
						// Cloning the style the parent onCell left on this cell keeps its
						// formatting, and using a new style object avoids changing other cells
						// that share the old one.
						cellStyle.cloneStyleFrom(cell.getCellStyle());

						cellStyle.setWrapText(true);
						cellStyle.setAlignment(HorizontalAlignment.CENTER);
						cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

						return cellStyle;
					}
				}).value();

		// This runs after super.onCell, so the wrapped, centered style replaces whatever style the
		// parent set.
		cell.setCellStyle(cellStyle);
	}

}
