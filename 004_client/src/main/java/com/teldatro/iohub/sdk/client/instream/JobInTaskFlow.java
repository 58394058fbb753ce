package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.proto.ImportPreDefConf;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import com.teldatro.module.shared.Session;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public interface JobInTaskFlow<T extends RequestParamBody> {

    /**
     * 在excel导入的作业流程准备完成并给页面提示语后调用。
     */
    default void prepared() {
    }

    /**
     * 获取请求参数, 请求参数的别的信息也会一并被解析。
     *
     */
    T requestParamBody(String userId, Session session) throws NoPrivilegeException;

    /**
     * Returning null is the default. Callers must accept a flow with no task info provider.
     */
    default ImportTaskInfoProvider importTaskInfoProvider(T requestParamBody, Session session) {
        return null;
    }

    /**
     * 执行导入的核心逻辑。
     *
     */
    void execute(JobInTaskFlow.DataRowStream<T> dataRowStream);

    /**
     * 导入环节结束后调用此方法, 方便程序执行资源释放动作。
     */
    default void close() {}

    /**
     * Resolves T from the first interface the runtime class declares. The implementing class must
     * list JobInTaskFlow<X> first, with X a concrete class, not a type variable or parameterized
     * type.
     */
    default Class<T> paramType() {
        Type superClass = getClass().getGenericInterfaces()[0];
        // A raw first interface carries no type argument, so T cannot be recovered and the call
        // fails instead of guessing.
        if (superClass instanceof Class) {
            throw new IllegalArgumentException("Internal error: TypeReference constructed without actual type information");
        }
        return (Class<T>)
                ((ParameterizedType) getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
    }



    interface ImportTaskInfoProvider {
        String name();
    }

    interface DataRowStream<T extends RequestParamBody> {
        DataRowStream<T> reset();
        void subscribe(DataRowListener dataRowListener);
        int segmentCount();
        long rowCount();
        long rowCount(int segment);
        Session session();
        JobInTaskFlow.ImportConf<T> importConf();
        void mark(StreamProcessResult result, String mark);
        LimitLogger limitLogger();
    }

    interface DataRowListener {
        void onRow(DataRow data, ImportContext importContext);
        default void onHeader(int segment, Segment.Header header, ImportContext importContext) {}
    }

    enum StreamProcessResult {
        SUCCESS, FAIL
    }

    interface DataRow {
        /**
         * 获取当前行所属的分段序号, 从0开始
         */
        int segment();

        /**
         * 获取当前行在 segment() 所属分段中的排序。注意: 从【0】开始。
         */
        int rowNum();

        Map<String, Object> data();

        Segment.Header.Cell header(String path);

    }

    interface HeaderLookup {
        Segment.Header.Cell lookup(String path);
    }

    class DataRowImpl implements DataRow {
        private int segment;
        private int rowNum;
        Map<String, Object> data;
        /**
         * The lookup is transient and left out of equals and hashCode, so two rows with the same
         * segment, rowNum and data are equal whatever lookup they hold.
         */
        private transient HeaderLookup headerLookup;

        /**
         * 当前行所在分段
         */
        public int segment() {
            return segment;
        }

        /**
         * 获取当前行在 segment 所属分段中的排序。注意: 从【0】开始。
         */
        public int rowNum() {
            return rowNum;
        }

        /**
         * 获取数据键值对
         */
        public Map<String, Object> data() {
            return data;
        }

        /**
         * The header lookup must be set before this is called.
         */
        public Segment.Header.Cell header(String path) {
            return headerLookup.lookup(path);
        }


        public int getSegment() {
            return this.segment;
        }

        public int getRowNum() {
            return this.rowNum;
        }

        public Map<String, Object> getData() {
            return this.data;
        }

        public HeaderLookup getHeaderLookup() {
            return this.headerLookup;
        }

        public void setSegment(final int segment) {
            this.segment = segment;
        }

        public void setRowNum(final int rowNum) {
            this.rowNum = rowNum;
        }

        public void setData(final Map<String, Object> data) {
            this.data = data;
        }

        public void setHeaderLookup(final HeaderLookup headerLookup) {
            this.headerLookup = headerLookup;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof DataRowImpl)) return false;
            final DataRowImpl other = (DataRowImpl) o;
            // Asking the other side too keeps equals symmetric when a subclass narrows canEqual.
            if (!other.canEqual((java.lang.Object) this)) return false;
            if (this.getSegment() != other.getSegment()) return false;
            if (this.getRowNum() != other.getRowNum()) return false;
            final java.lang.Object this$data = this.getData();
            final java.lang.Object other$data = other.getData();
            if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
            return true;
        }

        protected boolean canEqual(final java.lang.Object other) {
            return other instanceof DataRowImpl;
        }

        /**
         * Mixes segment, rowNum and data in that order. For segment 1, rowNum 2 and null data:
         * ((1*59+1)*59+2)*59+43 = 209021.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getSegment();
            result = result * PRIME + this.getRowNum();
            final java.lang.Object $data = this.getData();
            // A null data map adds the constant 43, so it still hashes consistently with equals,
            // which treats two null maps as equal.
            result = result * PRIME + ($data == null ? 43 : $data.hashCode());
            return result;
        }

        public String toString() {
            return "JobInTaskFlow.DataRowImpl(segment=" + this.getSegment() + ", rowNum=" + this.getRowNum() + ", data=" + this.getData() + ", headerLookup=" + this.getHeaderLookup() + ")";
        }
    }

    interface ImportContext {
        void cancel();

        /**
         * Replies without a segment are always reported against segment 0.
         */
        default void reply(int startRowNum, int endRowNum, String msg, Result result) {
            replyWithSegment(0, startRowNum, endRowNum, msg, result);
        };
        /**
         * A single-row reply is a range whose start and end are the same row.
         */
        default void reply(int rowNum, String msg, Result result) {
            reply(rowNum, rowNum, msg, result);
        };
        /**
         * Same single-row range, but for an explicit segment.
         */
        default void replyWithSegment(int segment, int rowNum, String msg, Result result) {
            replyWithSegment(segment, rowNum, rowNum, msg, result);
        }

        void replyWithSegment(int segment, int startRowNum, int endRowNum, String msg, Result result);
        
    }

    enum Result {
        SUCCESS, FAIL, EXISTS
    }

    interface RuntimeStat {
        void rowCountAdd(int num);

        /**
         * @return 已处理行数
         */
        int rowCount();

        void currentSegment(String segmentName);

        /**
         * @return 当前分段
         */
        String currentSegment();

        boolean cancelled();

        void cancel();

    }

    /**
     * 导入配置
     */
    interface ImportConf<T extends RequestParamBody> extends Model {
        /**
         * @return 导入请求参数
         */
        T requestParam();

        ImportPreDefConf importPreDefConf();
    }

}
