/*
 * Holds the settings of one read or export job as a Lombok @Data bean, so every field gets a
 * getter, a setter, equals, hashCode and toString. It is also typed as a ReadJob.ReadDef, and the
 * five prefix-free accessors near the end return the header, sheet and data-start values held in
 * the same fields. clone gives a copy whose three string lists are fresh ArrayLists, so editing a
 * list on the copy leaves the source's list unchanged.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.client.instream.ReadJob;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.OnlyTest;
import com.teldatro.kernel.shared.OnlyUI;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Data
public class JobMeta implements Model, ReadJob.ReadDef {

    private String name;
    private boolean nfs;
    private int segmentCount;
    private int moduleType;
    private int taskType;
    private String fileName;
    private String uri;
    private String clientApp;
    private String workApp;
    private String customRenderBeanClass;
    private boolean sxssf;
    private boolean xls;
    private String excelRowListenerBeanClass;
    private String excelHeaderListenerBeanClass;
    private String customExcelReadBeanClass;
    private int skipColumnCount;
    private String onlyForTestFile;
    private String sheetIndexList;
    private int headerFromIndex;
    private int headerToIndex;
    private String headerMaxColumnIndexList;
    private int dataStartRowIndex;
    private int regionRowCount;
    private int waitRenderTimeMinute;
    private int rowAccessWindowSize;
    private boolean validateHeader;
    private List<String> featurePreSet;
    private boolean limitDuplicateExport;
    private boolean skipValidateMergedRegions;
    private boolean compressed;
    private boolean dataAtLeaf;
    private boolean importTaskFlag;
    /**
     * Defaults to 10000 until a setter changes it, and so does maxClientLogCount on the next line.
     */
    private int maxRowCountInMemory = 10000;
    private int maxClientLogCount = 10000;
    private boolean webRendered;
    private boolean image2Pdf;
    private List<String> colorPreSet;
    private String renderVersion;
    private boolean picOnImport;
    private int waitReadExcelTimeMinute;
    private boolean cellValueAsString;
    private String excelImportCellListener;
    private List<String> cellDataConvertPreSet;
    private boolean watermark;
    private boolean clientDataCut;
    private int maxRowCountPerSegmentAtClientDataCut;
    private boolean directTransferWithoutNfs;
    private String desc;
    private String vodTemplateId;
    @OnlyUI
    private boolean persist2File;
    private boolean preview;
    private String immProject;
    /**
     * 合并包: 媒体文件限制最大700M
     */
    private int mediaFileMaxTotalByteSize = 734003200;
    /**
     * 总限制大小
     */
    private long maxTotalByteSize = 1073741824L;
    /**
     * 提供给draw模块下载的文件限制大小 300M
     */
    private long drawableFileMaxTotalByteSize = 314572800L;
    @OnlyTest
    private boolean templateGetFromTempStorage;
    /**
     * 等待用户预览确认, 默认等待最长时间
     */
    private long previewUserConfirmWaitTimeSec = TimeUnit.MINUTES.toSeconds(15L);

    /**
     * 是否限制并发
     */
    private boolean limitConcurrency = true;

    /**
     * Reads through the Lombok getter, while the four accessors below read their fields directly;
     * both paths return the same value.
     */
    public String sheetIndexList() {
        return getSheetIndexList();
    }

    public int headerFromIndex() {
        return headerFromIndex;
    }

    public int headerToIndex() {
        return headerToIndex;
    }

    public String headerMaxColumnIndexList() {
        return headerMaxColumnIndexList;
    }

    public int dataStartRowIndex() {
        return dataStartRowIndex;
    }

    /**
     * 区域校验失败时是否上传错误数据
     */
    private boolean uploadErrorDataAtRegionCheckFailed;

    /**
     * Gets its result by copying first and then detaching shared state: super.clone copies each
     * field as it stands, so the three List fields would still point at the source's lists until
     * they are replaced below.
     */
    @Override
    public JobMeta clone() throws CloneNotSupportedException {

        // The cast holds because Object.clone returns an object of the same runtime class.
        JobMeta clone = (JobMeta) super.clone();

        // Null stays null, since new ArrayList<>(null) would throw a NullPointerException. The
        // elements are Strings, which are immutable, so copying only the list is enough to
        // separate the two objects.
        List<String> cloneFeaturePreSet = clone.getFeaturePreSet();
        if (cloneFeaturePreSet != null) {
            clone.setFeaturePreSet(new ArrayList<>(cloneFeaturePreSet));
        }

        List<String> cloneColorPreSet = clone.getColorPreSet();
        if (cloneColorPreSet != null) {
            clone.setColorPreSet(new ArrayList<>(cloneColorPreSet));
        }

        List<String> cloneCellDataConvertPreSet = clone.getCellDataConvertPreSet();
        if (cloneCellDataConvertPreSet != null) {
            clone.setCellDataConvertPreSet(new ArrayList<>(cloneCellDataConvertPreSet));
        }

        // Lists that were empty come back as new empty ArrayLists rather than the original
        // instances.
        return clone;
    }
}
