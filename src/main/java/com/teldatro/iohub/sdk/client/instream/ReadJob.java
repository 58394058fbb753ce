/*
 * Describes reading a local file into a DataRowStream asynchronously: a caller builds a ReadDef
 * naming which sheets, header rows, header column limits and first data row to use, passes it to
 * read or readExcel, and gets a ReadFuture. The future can be waited on with or without a timeout,
 * cancelled, or given a ReadListener that receives the finished stream or the error.
 */
package com.teldatro.iohub.sdk.client.instream;

import lombok.Data;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface ReadJob {
    /**
     * read
     *
     * @see #read(String, ReadDef) excel
     */
    ReadFuture readExcel(String filepath, ReadDef readDef);


    /**
     * read in IO Stream of any types
     *
     * @param filepath at local pc
     * @param readDef  define read action
     * @return dataRowStream
     */
    ReadFuture read(String filepath, ReadDef readDef);

    interface ReadDef {

        /**
         * 获取分段索引列表
         *
         * @return 索引列表 (eg: 1,2,3,4,5,6,7)
         */
        String sheetIndexList();

        /**
         * 获取头部起始索引
         *
         * @return 头部起始索引
         */

        int headerFromIndex();

        /**
         * 获取头部结束索引
         *
         * @return 头部结束索引
         */
        int headerToIndex();

        /**
         * 获取头部最大列索引列表
         *
         * @return 头部列索引 (eg: 1,2,3,4,5,6,7)
         */
        String headerMaxColumnIndexList();

        /**
         * 数据开始段的索引
         *
         * @return 数据开始段
         */
        int dataStartRowIndex();

        /**
         * ReadDefBuilder
         */
        static ReadDefBuilder builder() {
            // Each call starts a fresh builder with its own ReadDef instance.
            return new ReadDefBuilder();
        }


        final class ReadDefBuilder {

            /**
             * The builder holds a single instance and build() hands out that same object, so
             * setters called after build also change the ReadDef already returned, and two build()
             * calls return the same object.
             */
            private final ReadDefImpl readDef = new ReadDefImpl();

            public ReadDefBuilder() {
            }

            public ReadDefBuilder sheetIndexList(String sheetIndexList) {
                readDef.setSheetIndexList(sheetIndexList);
                return this;
            }

            public ReadDefBuilder headerFromIndex(int headerFromIndex) {
                readDef.setHeaderFromIndex(headerFromIndex);
                return this;
            }

            public ReadDefBuilder headerToIndex(int headerToIndex) {
                readDef.setHeaderToIndex(headerToIndex);
                return this;
            }

            public ReadDefBuilder headerMaxColumnIndexList(String headerMaxColumnIndexList) {
                readDef.setHeaderMaxColumnIndexList(headerMaxColumnIndexList);
                return this;
            }

            public ReadDefBuilder dataStartRowIndex(int dataStartRowIndex) {
                readDef.setDataStartRowIndex(dataStartRowIndex);
                return this;
            }

            public ReadDef build() {
                return readDef;
            }

            /**
             * Lombok's generated getters are named getX, so the explicit accessors below are what
             * satisfy ReadDef; unset int fields stay 0 and unset strings stay null.
             */
            @Data
            private class ReadDefImpl implements ReadDef {
                // sheet list info
                String sheetIndexList;
                // header info. not necessary
                int headerFromIndex;
                int headerToIndex;
                String headerMaxColumnIndexList;
                // data read info
                int dataStartRowIndex;

                @Override
                public String sheetIndexList() {
                    return sheetIndexList;
                }

                @Override
                public int headerFromIndex() {
                    return headerFromIndex;
                }

                @Override
                public int headerToIndex() {
                    return headerToIndex;
                }

                @Override
                public String headerMaxColumnIndexList() {
                    return headerMaxColumnIndexList;
                }

                @Override
                public int dataStartRowIndex() {
                    return dataStartRowIndex;
                }
            }
        }
    }

    /**
     * 读取 回调
     */
    interface ReadListener {

        /**
         * 读取完触发事件
         *
         * @param stream 流
         * @param error  异常
         */
        void onRead(JobInTaskFlow.DataRowStream<?> stream, Throwable error);
    }

    /**
     * 读文件关联的有状态 Future
     */
    interface ReadFuture {


        /**
         * The declared exceptions follow java.util.concurrent.Future.get, so a failed read
         * surfaces as ExecutionException and a cancelled one as CancellationException.
         */
        JobInTaskFlow.DataRowStream<?> get() throws InterruptedException, CancellationException, ExecutionException;

        /**
         * Like get(), but gives up with TimeoutException once the given wait has elapsed without a
         * result.
         */
        JobInTaskFlow.DataRowStream<?> get(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException, CancellationException, ExecutionException;

        /**
         * 是否已取消
         */
        boolean cancelled();


        /**
         * 取消 读 操作
         */
        void cancel();


        /**
         * 设置读取完成的回调
         */
        void setReadListener(ReadListener readListener);

    }
}
