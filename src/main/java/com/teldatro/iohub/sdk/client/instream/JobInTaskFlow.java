/*
 * Defines the contract an import task follows: an implementation turns the raw parameter string
 * and session into a typed request body, then receives a DataRowStream whose subscribe pushes each
 * DataRow together with an ImportContext used to reply per row. The default preview copies each
 * segment's source header into the row's PreviewWriter, tags every row with the client node id and
 * replies with a rotating result. ImportConf carries the typed request body and the predefined
 * import settings to the stream's consumer. paramType recovers T by reflection from the
 * implementing class's declared interface.
 */
package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.proto.ImportPreDefConf;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.vclient.ClientNode;
import com.teldatro.module.shared.Session;
import lombok.Data;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description 任务执行过程
 **/
@SuppressWarnings("unchecked")
public interface JobInTaskFlow<T extends RequestParamBody> {

    /**
     * 准备
     */
    default void prepared() {
        // 不用准备什么
    }


    /**
     * 任务请求参数体
     */
    T requestParamBody(String requestParam, Session session) throws NoPrivilegeException;

    /**
     * 该任务对应的 导入任务 信息提供者
     */
    default ImportTaskInfoProvider importTaskInfoProvider(T requestParamBody, Session session) {
        // Returning null means the task supplies no name for the import; implementations override
        // this to provide one.
        return null;
    }

    /**
     * 数据行预览
     */
    default void preparePreview(final DataRowStream<T> dataRowStream) {
        // 默认实现
        preparePreview0(dataRowStream);
    }

    /**
     * Kept static so an implementation that overrides preparePreview can still call the default
     * behaviour explicitly.
     */
    static <T extends RequestParamBody> void preparePreview0(final DataRowStream<T> dataRowStream) {
        LimitLogger limitLogger = dataRowStream.limitLogger();
        // Logs the stream's segment count and total row count before any row is read, through the
        // stream's own limit logger.
        limitLogger.log("default preparePreview >> " + dataRowStream.segmentCount() + ", " + dataRowStream.rowCount());
        Session session = dataRowStream.session();

        ImportConf<T> importConf = dataRowStream.importConf();
        // Assumes session() is non-null, since getGroupId is called on it directly; the request
        // body is rendered as JSON for the log.
        limitLogger.log("default preparePreview params & session > " + session.getGroupId() + ":" + session.getUserId()
                + " , strategy: " + importConf.importPreDefConf().dataExistStrategy()
                + " , params: " + JSONAccessor.impl().format(importConf.requestParam()));

        // The lambda below can only capture effectively final locals, so the running row count
        // lives in a mutable holder shared by every callback invocation.
        final AtomicInteger count = new AtomicInteger();

        // Each row pushed by the stream goes through this callback once, receiving its own
        // ImportContext for the reply.
        dataRowStream.subscribe((dataRow, importContext) -> {
            PreviewWriter previewWriter = dataRow.preview();
            // The source header is copied only while the preview has none, so later rows reuse the
            // header set up by the first row.
            if (!previewWriter.headerExists()) {
                // 预览头
                Segment.Header previewHeader = previewWriter.header();
                // 源头
                Segment.Header sourceHeader = dataRow.header();
                previewHeader.cloneFrom(sourceHeader);
            }

            // 额外增加一个列 preview node，存储当前客户端节点的 UUID
            Segment.Header previewHeader = previewWriter.header();
            // Runs for every row, after any clone above, so the preview header always declares the
            // extra key that the data map receives below.
            previewHeader.upset(null, "_preview_node_", path -> 30, path -> "_preview_node_");
            Map<String, Object> data = dataRow.data();
            // Written into the map returned by data(); with DataRowImpl that is the row's own
            // field, so the row itself carries the extra key afterwards.
            data.put("_preview_node_", ClientNode.UUID_STR);

            previewWriter.preview(data);
            // 默认的
            int n = count.incrementAndGet();
            // The modulo-3 test is checked first, so n=3 gives EXISTS, n=5 gives FAIL, n=15 gives
            // EXISTS rather than FAIL, and n=1, 2 or 4 give SUCCESS.
            if (n % 3 == 0) {
                // The single-row reply goes through the ImportContext defaults, ending up as
                // replyWithSegment on segment 0 with the same from and to row.
                importContext.reply(dataRow.rowNum(), "exists?:" + dataRow.rowNum(), Result.EXISTS);
            } else if (n % 5 == 0) {
                importContext.reply(dataRow.rowNum(), "error?:" + dataRow.rowNum(), Result.FAIL);
            } else {
                importContext.reply(dataRow.rowNum(), "success?:" + dataRow.rowNum(), Result.SUCCESS);
            }

        });
    }




    /**
     * The real import work; implementations subscribe to the stream and reply through
     * ImportContext in the same way the preview does.
     */
    void execute(DataRowStream<T> dataRowStream);

    default void close() {
        // 不用处理
    }


    /**
     * 根据泛型获取实际的 class 类型
     */
    default Class<T> paramType() {
        // Only the first interface the runtime class declares directly is examined; a class that
        // declares none makes this array empty, and indexing it throws
        // ArrayIndexOutOfBoundsException.
        Type genericInterface = getClass().getGenericInterfaces()[0];
        // A raw implementation such as implements JobInTaskFlow with no type argument yields a
        // plain Class here, so there is no argument to read.
        if (genericInterface instanceof Class) {
            throw new IllegalArgumentException(
                    "Internal error: TypeReference constructed without actual type information"
            );
        }
        // For a class declaring implements JobInTaskFlow<UserParam> this returns UserParam.class;
        // a type argument that is itself a type variable or a parameterized type fails the cast to
        // Class.
        return (Class<T>) (((ParameterizedType) getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0]);
    }

    /**
     * Lombok generates the setters used to fill these fields; the header lookup and preview writer
     * are transient, so the generated equals and hashCode leave them out.
     */
    @Data
    class DataRowImpl implements DataRow {
        /**
         * 数据分割段
         */
        private int segment;
        /**
         * 该数据段中的第几行，相对于它所在数据段
         */
        private int rowNum;
        /**
         * key 是列用于取值，别名用作展示
         */
        Map<String, Object> data;

        /**
         * 头行的映射封装
         */
        private transient HeaderLookup headerLookup;
        /**
         * 预览对象
         */
        private transient PreviewWriter previewWriter;

        /**
         * 预览rowId
         */
        private String previewRowId;


        /**
         * @see DataRow#segment()
         */
        @Override
        public int segment() {
            return this.segment;
        }


        /**
         * @see DataRow#rowNum()
         */
        @Override
        public int rowNum() {
            return this.rowNum;
        }

        /**
         * @see DataRow#data()
         */
        @Override
        public Map<String, Object> data() {
            return this.data;
        }

        /**
         * @see DataRow#header(String)
         */
        @Override
        public Segment.Header.Cell header(String path) {
            // Every header lookup delegates to headerLookup, which must be set before these
            // methods are called.
            return this.headerLookup.lookup(path);
        }

        /**
         * @see DataRow#header()
         */
        @Override
        public Segment.Header header() {
            return this.headerLookup.header();
        }

        /**
         * @see DataRow#preview()
         */
        @Override
        public PreviewWriter preview() {
            return this.previewWriter;
        }

        /**
         * @see DataRow#previewRowId()
         */
        @Override
        public String previewRowId() {
            return this.previewRowId;
        }

        /**
         * @see DataRow#header(int)
         */
        @Override
        public Segment.Header.Cell header(int index) {
            return headerLookup.lookup(index);
        }

        /**
         * @see DataRow#dataKey(int)
         */
        @Override
        public String dataKey(int headerIndex) {
            // Maps a template column index to the cell's property, which is the key to use against
            // data(); for example dataKey(2) gives the property of header cell 2.
            Segment.Header.Cell cell = headerLookup.lookup(headerIndex);
            return cell.property();
        }

    }

    /**
     * 导入预览行
     *
     * @see DataRow#preview()
     */
    interface PreviewWriter {
        /**
         * 预览头是否存在
         */
        boolean headerExists();

        /**
         * 预览头
         */
        Segment.Header header();

        /**
         * 预览行
         *
         * @param data 预览包
         */
        void preview(Map<String, Object> data);

        /**
         * 预览行
         *
         * @param model 预览实体
         */
        void preview(Model model);
    }

    /**
     * 真实行数据的头封装，数据会根据表头列位置对应提供
     *
     * @see DataRow#header(String)
     * @see DataRow#header(int)
     */
    interface HeaderLookup {
        /**
         * 按列标识查找表头单元格
         *
         * @param datakey 列标识
         * @return Segment.Header.Cell
         */
        Segment.Header.Cell lookup(String datakey);


        /**
         * @return Segment.Header origin-header
         */
        Segment.Header header();

        /**
         * @param index 列索引
         * @return Segment.Header.Cell
         */
        Segment.Header.Cell lookup(int index);

    }

    /**
     * 真实数据 行封装
     */
    interface DataRow {

        /**
         * 获取该行所在的 数据段分区索引
         *
         * @return int index
         */
        int segment();

        /**
         * 获取该行在数据段中行坐标的索引值
         */
        int rowNum();

        /**
         * key 是列用于取值，别名用作展示
         */
        Map<String, Object> data();

        /**
         * 获取相关 cell
         *
         * @param datakey 列标识
         * @return Segment.Header.Cell
         */
        Segment.Header.Cell header(String datakey);

        /**
         * 获取头
         */
        Segment.Header header();

        /**
         * 预览写
         */
        PreviewWriter preview();

        /**
         * preview rowId
         */
        String previewRowId();

        /**
         * get data header by index， 模板中列的索引
         */
        Segment.Header.Cell header(int headerIndex);

        /**
         * 获取数据项的key 值，用于从 data() 中取值
         */
        String dataKey(int headerIndex);
    }

    /**
     * 真实数据 行封装回调
     */
    interface DataRowListener {
        /**
         * 事件触发
         *
         * @param dataRow  数据行
         * @param response 响应用户
         */
        void onRow(DataRow dataRow, ImportContext response);

        /**
         * 默认的表头事件
         *
         * @param segment 所属段
         * @param header  表头信息
         */
        default void onHeader(int segment, Segment.Header header, ImportContext response) {

        }
    }

    /**
     * 响应上下文
     */
    interface ImportContext {
        /**
         * 导入回复
         *
         * @param row  行
         * @param desc 返回的描述信息
         * @param rs   结果
         */
        default void reply(int row, String desc, Result rs) {
            // Widens a single row to the range row..row, so reply(7, "ok", SUCCESS) becomes
            // reply(7, 7, "ok", SUCCESS).
            reply(row, row, desc, rs);
        }

        /**
         * Callers that do not name a segment are always reported against segment 0.
         */
        default void reply(int fromRow, int toRow, String desc, Result rs) {
            replyWithSegment(0, fromRow, toRow, desc, rs);
        }

        /**
         * Segmented single-row reply; replyWithSegment(2, 7, ...) becomes replyWithSegment(2, 7,
         * 7, ...), so implementations only need the five-argument form.
         */
        default void replyWithSegment(int segment, int row, String desc, Result rs) {
            replyWithSegment(segment, row, row, desc, rs);
        }

        /**
         * 在分段的情况下，某行拥有的操作结果
         *
         * @param segment  段
         * @param fromRow 开始行
         * @param toRow   结束行
         * @param desc    详细描述
         * @param rs      结果
         */
        void replyWithSegment(int segment, int fromRow, int toRow, String desc, Result rs);

        /**
         * 取消继续读取数据
         */
        void cancel();
    }



    /**
     * 数据流
     */
    interface DataRowStream<T extends RequestParamBody> {


        /**
         * 重启 读取数据
         */
        DataRowStream<T> reset();

        /**
         * 订阅，推送数据行
         *
         * @param dataRowListener 参数及额外的行数据处理
         */
        void subscribe(DataRowListener dataRowListener);


        /**
         * 上传后保存的段数量
         */
        int segmentCount();

        /**
         * 上传后保存的总行数
         */
        long rowCount();


        /**
         * 获取某段的 行数
         *
         * @param segment 段
         */
        long rowCount(int segment);


        /**
         * Session session
         */
        Session session();


        /**
         * 导入数据限制 & 预览统一导入配置 & 导入处理参数
         */
        ImportConf<T> importConf();


        /**
         * 标记
         */
        void mark(StreamProcessResult streamProcessResult, String message);


        /**
         * 导入过程 记录的限制日志
         */
        LimitLogger limitLogger();

        /**
         * check util
         */
        default CellCheck cellCheck() {
            // A new checker is created on each call; streams may override this to supply their
            // own.
            return new CellCheck() {
                @Override
                public boolean isEmbeddedImage(String stringValue) {
                    // The match is a case-sensitive prefix test, so a lowercase formula such as
                    // =dispimg( is not treated as an image, and a null value throws
                    // NullPointerException.
                    return stringValue.startsWith("=DISPIMG(");
                }
            };
        }


        /**
         * 内部使用，看情况看是否外部操作
         *
         * @return jobTaskId
         */
        Long jobTaskId();
    }

    /**
     * 导入配置
     */
    interface ImportConf<T extends RequestParamBody> extends Model {

        /**
         * 获取上传参数
         */
        T requestParam();

        /**
         * 导入过程预定义配置
         */
        ImportPreDefConf importPreDefConf();

    }

    /**
     * 流处理结果
     */
    enum StreamProcessResult {
        /**
         * 成功
         */
        SUCCESS,
        /**
         * 失败
         */
        FAIL
    }

    /**
     * 导入状态结果
     */
    enum Result {
        /**
         * 成功
         */
        SUCCESS,
        /**
         * 失败
         */
        FAIL,
        /**
         * 已存在，非失败
         */
        EXISTS
    }

    /**
     * 单元格校验
     */
    interface CellCheck {
        /**
         * 是否是嵌入的图片
         *
         * @param stringValue a text at the cell.
         */
        boolean isEmbeddedImage(String stringValue);
    }

    /**
     * 流运行 统计状态
     */
    interface RuntimeStat {
        /**
         * 累加 rowCount
         */
        void rowCountAdd(int rowCount);

        /**
         * Getter
         */
        int rowCount();

        /**
         * 修改当前的段
         */
        void currentSegment(String currentSegment);

        /**
         * Getter
         */
        String currentSegment();

        /**
         * 是否取消
         */
        boolean cancelled();

        /**
         * 取消当前的流处理
         */
        void cancel();

    }

    /**
     * 任务信息提供者
     */
    interface ImportTaskInfoProvider {
        /**
         * 显示名称 & 上传的文件名
         */
        String name();
    }
}
