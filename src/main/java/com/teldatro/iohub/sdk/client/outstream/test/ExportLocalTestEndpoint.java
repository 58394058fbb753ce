/*
 * Spring REST endpoint that runs an export job locally and has a work node render the result.
 * submit first asks the work node to start a task for the URI, then finds the JobOutTaskFlow bean
 * for the same URI and resolves a Session. It runs the flow into an OutStore, then ships the
 * output to the work node and requests rendering. With an NFS store, each segment file and the
 * store's file-IO file are pushed with paths moved from dataPath to the worker's workPath, then a
 * commit request renders them. With an in-memory store, the segments go in one push request and a
 * commit request follows.
 */
package com.teldatro.iohub.sdk.client.outstream.test;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.Client2WorkRestClient;
import com.teldatro.iohub.sdk.client.ClientNodeProvider;
import com.teldatro.iohub.sdk.client.IOHubClientActive;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.client.outstream.JobOutTaskFlow;
import com.teldatro.iohub.sdk.client.outstream.JobOutTaskFlowProvider;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.outstream.ExportPushCommitRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataResponse;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;
import com.teldatro.iohub.sdk.model.proto.internal.InMemoryOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.NFSOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.NFSSegmentModel;
import com.teldatro.iohub.sdk.model.proto.internal.RemarkImpl;
import com.teldatro.iohub.sdk.model.proto.internal.RowTransLogConfig;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.iohub.sdk.model.proto.internal.TitleImpl;
import com.teldatro.iohub.sdk.model.test.ExportRenderResponse;
import com.teldatro.iohub.sdk.model.test.ExportStartResponse;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.rbac.ClientInfo;
import com.teldatro.module.shared.spring.rbac.SessionImpl;
import com.teldatro.module.shared.spring.rbac.UserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@IOHubClientActive
@RestController("com.teldatro.iohub.sdk.client.outstream.test.ExportLocalTestEndpoint")
@RequestMapping("/feign/iohub-job/processing/only-test/export")
public class ExportLocalTestEndpoint {

    private static final Logger log = LoggerFactory.getLogger(ExportLocalTestEndpoint.class);

    /**
     * These four values are read once in the constructor from Config, with built-in defaults, and
     * stay fixed for the bean's lifetime.
     */
    final String workIp;
    final int workPort;
    final int maxRowCountInMemory;
    final String dataPath;

    @Autowired
    private Client2ControlTransport client2ControlTransport;

    @Autowired
    private IOHubClientConfig ioHubClientConfig;

    /**
     * Used by submit to resolve the JobOutTaskFlow bean for a URI.
     */
    @Autowired
    private JobOutTaskFlowProvider jobOutTaskFlowProvider;

    @Autowired
    private ClientNodeProvider clientNodeProvider;

    public ExportLocalTestEndpoint() {
        this.workIp = Config.ConfigPriority.option()
                .getString("iohub.client.io.work.ip", "203.0.113.20");
        this.workPort = Config.ConfigPriority.option()
                .getInt("iohub.client.io.work.port", 13950);
        this.maxRowCountInMemory = Config.ConfigPriority.option()
                .getInt("iohub.client.io.work.maxRowCountInMemory", 100_000);

        // The default is user.home/iohub/client, made absolute and normalized, with backslashes
        // turned into '/'. On Windows, C:\Users\a\iohub\client becomes C:/Users/a/iohub/client,
        // which matches the '/'-joined store path built from it below and the string replace of
        // dataPath by workPath.
        this.dataPath = Config.ConfigPriority.option()
                .getString("IOHUB_TEST_DATA_PATH",
                        Paths.get(System.getProperty("user.home"), "iohub", "client").toAbsolutePath().normalize().toString().replace('\\', '/')
                );
    }

    /**
     * Maps to /feign/iohub-job/processing/only-test/export/submit, and accepts any HTTP method
     * because no method is given.
     */
    @RequestMapping("/submit")
    public BaseResult<?> submit(@RequestBody ExportTaskVo exportTaskVo,
                                @RequestHeader(value = "nfs", required = false) boolean nfs,
                                @RequestHeader(value = "ovo-authorization", required = false) String token
    ) {

        nfs = true;

        String uri = exportTaskVo.getUri();

        log.info("uri: " + JSONAccessor.impl().format(uri));

        // http client

        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // A fresh RestTemplate is built per call with a 45 s read timeout and a 15 s connect
        // timeout. The UTF-8 string converter is put at index 0 so it is tried before the default
        // String converter.
        requestFactory.setReadTimeout(45_000);
        requestFactory.setConnectTimeout(15_000);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));

        // Describes the work node from configuration. File transfers use the same port as REST,
        // under the iohub-work servlet path.
        AppNode appNode = new AppNode();
        appNode.setIp(workIp);
        appNode.setPort(workPort);
        appNode.setFileChannelPort(workPort);
        appNode.setServletPath("iohub-work");

        Client2WorkRestClient client2WorkRestClient = new Client2WorkRestClient(appNode, restTemplate);

        // start
        ExportStartResponse exportStartResponse = client2WorkRestClient.startOnlyForTest(uri);

        // taskId, jobMeta and workPath are read before the success check. workPath is the
        // worker-side root that replaces dataPath in pushed file paths.
        long taskId = exportStartResponse.getTaskId();
        JobMeta jobMeta = exportStartResponse.getJobMeta();

        String workPath = exportStartResponse.getWorkPath();

        log.info("taskId: " + JSONAccessor.impl().format(exportStartResponse));

        // A failed start is returned as an error carrying the start response. No flow or store
        // exists yet, so nothing needs closing.
        if (!exportStartResponse.isSuccess()) {
            return BaseResult.error(exportStartResponse, "URI NOT CONFIGURED???: " + uri);
        }

        JobOutTaskFlow<RequestParamBody> jobOutTaskFlow = jobOutTaskFlowProvider.find(uri);

        if (jobOutTaskFlow == null) {
            return BaseResult.error(null, "cannot find spring bean: " + uri);
        }

        // prepared() is called before the flow is used. From here on, the session-failure return
        // and the finally block below both close the flow.
        jobOutTaskFlow.prepared();

        // The session comes from the current context when present. Otherwise a given token is
        // parsed by the work node. With no token at all, a synthetic test user is made, with
        // Integer.MIN_VALUE as user id, no group and the China locale. A token that parses to null
        // ends in the error below.
        Session si = Session.getOrCreate().get();

        if (si == null && Util.isNotEmpty(token)) {
            si = client2WorkRestClient.parseSessionOnlyForTest(token);
        } else if (si == null && Util.isEmpty(token)) {
            SessionImpl session = new SessionImpl();

            UserInfo userInfo = new  UserInfo();
            userInfo.setUserName("test");
            userInfo.setUserId(Integer.MIN_VALUE);
            userInfo.setGroupId(null);
            session.setUserInfo(userInfo);

            ClientInfo clientInfo = new ClientInfo();
            clientInfo.setLocale(Locale.CHINA);
            session.setClientInfo(clientInfo);

            si = session;
        }

        if (si == null) {
            log.error("cannot parse session , invalid token ???");
            jobOutTaskFlow.close();
            return BaseResult.error(null, "cannot parse session , invalid token ???: " + token);
        }

        // The parameter map is serialized to JSON, or passed as null when it is empty.
        RequestParamBody requestParamBody = jobOutTaskFlow.requestParamBody(Util.isEmpty(exportTaskVo.getParamMap()) ? null : JSONAccessor.impl().format(exportTaskVo.getParamMap()), si);

        JobOutTaskFlow.ExportTaskInfoProvider exportTaskInfoProvider = jobOutTaskFlow.exportTaskInfoProvider(requestParamBody, si);

        log.info(" export record , name: " + (exportTaskInfoProvider == null ? null : exportTaskInfoProvider.name()));

        OutStore outStore;

        if (nfs) {
            RowTransLogConfig rowTransLogConfig = new RowTransLogConfig();

            // A non-positive region row count from the job metadata falls back to 1000: 0 gives
            // 1000, while 500 stays 500.
            int regionRowCount = jobMeta.getRegionRowCount() > 0 ? jobMeta.getRegionRowCount() : 1000;

            rowTransLogConfig.setRegionRowCount(regionRowCount);

            rowTransLogConfig.setCompressed(jobMeta.isCompressed());

            // Each run writes into its own directory, dataPath/client-<client
            // UUID>/local-test/<unique part>. Because every segment URL then begins with dataPath,
            // it can later be rewritten to the worker path.
            outStore = new NFSOutStore(dataPath + "/client-" + ClientNode.UUID_STR + "/local-test/" + Util.uniqueFirstPart(), 1, rowTransLogConfig,
                    jobMeta.isClientDataCut(), jobMeta.getMaxRowCountPerSegmentAtClientDataCut()
            );

            ((NFSOutStore) outStore).setLimitLogger(new LimitLogger() {
                @Override
                public void log(String content) {
                    ExportLocalTestEndpoint.log.info(content);
                }
            });

        } else {
            outStore = new InMemoryOutStore(Math.min(1, 10), maxRowCountInMemory);

            ((InMemoryOutStore) outStore).setLimitLogger(new LimitLogger() {
                @Override
                public void log(String content) {
                    ExportLocalTestEndpoint.log.info(content);
                }
            });

        }

        // The flow writes into the store and the store is committed only if execute succeeds. The
        // store and the flow are closed on both success and failure, and any exception is logged
        // and rethrown unchecked.
        try {
            jobOutTaskFlow.execute(requestParamBody, outStore);

            outStore.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw Util.convert2RuntimeException(e);
        } finally {
            outStore.close();

            jobOutTaskFlow.close();
        }

        log.info("execute completed , then we collect all data???");

        // Segment descriptors are read after the store is closed and drive both push paths below.
        List<Segment.SD> sdList = outStore.sdList();

        if (outStore instanceof NFSOutStore) { // NFS

            List<NFSSegmentModel> nfsSegmentModelList = new ArrayList<>();

            // Each descriptor becomes an NFSSegmentModel holding its name, URL, meta and row
            // count, plus the segment's remark, title, header, group and feature. The casts expect
            // the segment to return the Impl types.
            for (Segment.SD sd : sdList) {
                NFSSegmentModel nfsSegmentModel = new NFSSegmentModel();

                nfsSegmentModel.setName(sd.getName());
                nfsSegmentModel.setUrl(sd.getUrl());
                nfsSegmentModel.setMeta(sd.getMeta());
                nfsSegmentModel.setRowCount(sd.getRowCount());

                Segment segment = outStore.segment(sd);

                nfsSegmentModel.setRemark((RemarkImpl) segment.remark());

                nfsSegmentModel.setTitle((TitleImpl) segment.title());

                nfsSegmentModel.setHeader((HeaderImpl) segment.header());

                nfsSegmentModel.setGroup(segment.group());

                nfsSegmentModel.setFeature(segment.feature());

                nfsSegmentModelList.add(nfsSegmentModel);

                // Non-empty meta is logged, and empty meta is replaced with an empty map before
                // the model is sent.
                if (Util.isNotEmpty(nfsSegmentModel.getMeta())) {
                    Util.logLink(nfsSegmentModel.getName() + ":meta > " + JSONAccessor.impl().format(nfsSegmentModel.getMeta())).log(log::info);
                }

                if (Util.isEmpty(nfsSegmentModel.getMeta())) {
                    nfsSegmentModel.setMeta(new HashMap<>());
                }
            }

            // push each segment file
            for (NFSSegmentModel nfsSegmentModel : nfsSegmentModelList) {
                // The local File keeps the original URL, while the model gets the worker path.
                // With dataPath /home/u/iohub/client and workPath /data/work,
                // /home/u/iohub/client/client-X/local-test/Y/s1 becomes
                // /data/work/client-X/local-test/Y/s1. String.replace rewrites every occurrence,
                // not only the prefix.
                String url = nfsSegmentModel.getUrl();

                String workRenderUrl = url.replace(dataPath, workPath);

                nfsSegmentModel.setUrl(workRenderUrl);

                File file = new File(url);

                boolean pushed = client2WorkRestClient.pushFileWithoutNfs(file, workRenderUrl, taskId);

                // One failed push aborts the request. Files already pushed stay on the worker.
                if (!pushed) {
                    throw new IllegalStateException("cannot push file to worker node , network error???: " + url);
                }
            }

            // push meta file
            String fileIOUrl = ((NFSOutStore) outStore).getFileIOUrl();

            String workRenderFileIOUrl = fileIOUrl.replace(dataPath, workPath);

            File file = new File(fileIOUrl);

            boolean pushed = client2WorkRestClient.pushFileWithoutNfs(file, workRenderFileIOUrl, taskId);

            if (!pushed) {
                throw new IllegalStateException("cannot push file to worker node , network error???: " + fileIOUrl);
            }

            // The commit request carries the worker-side segment models, the group map, the
            // feature and the worker file-IO path. The app and node fields are set to null
            // explicitly.
            ExportPushCommitRequest exportPushCommitRequest = new ExportPushCommitRequest();

            exportPushCommitRequest.setFileName(((NFSOutStore) outStore).getFileName());
            exportPushCommitRequest.setNfsSegmentModelList(nfsSegmentModelList);
            exportPushCommitRequest.setTaskId(taskId);

            exportPushCommitRequest.setApp(null);
            exportPushCommitRequest.setNode(null);
            exportPushCommitRequest.setWorkApp(null);
            exportPushCommitRequest.setWorkNode(null);

            exportPushCommitRequest.setGroupMap(((NFSOutStore) outStore).getGroupMap());
            exportPushCommitRequest.setFeature(((NFSOutStore) outStore).getFeature());

            exportPushCommitRequest.setFileIOUrl(workRenderFileIOUrl);

            log.info(JSONAccessor.impl().format(exportPushCommitRequest));

            // The same commit JSON is also saved as a local .nfs file under the store path, and
            // that file's path is logged.
            String localFile = write2LocalFile(((NFSOutStore) outStore).getPath(), JSONAccessor.impl().format(exportPushCommitRequest));
            log.info("local commit meta file: " + localFile);

            // Rendering runs on the work node. A null response is turned into an
            // IllegalStateException, and a non-null one is returned as success.
            ExportRenderResponse exportRenderResponse = client2WorkRestClient.renderOnlyForTest(exportPushCommitRequest);

            log.info("exportRenderResponse: " + JSONAccessor.impl().format(exportRenderResponse));

            if (exportRenderResponse != null) {
                log.info("file > " + exportRenderResponse.getUrl());
            }

            if (exportRenderResponse == null) {
                throw new IllegalStateException("cannot render excel, file url is null");
            }

            return BaseResult.success(exportRenderResponse);
        }

        // In-memory path: every segment is cast to SegmentImpl and sent whole in one push request.
        List<SegmentImpl> list = new ArrayList<>();
        for (Segment.SD sd : sdList) {
            Segment segment = outStore.segment(sd);

            list.add((SegmentImpl) segment);
        }

        // push

        ExportPushDataRequest exportPushDataRequest = new ExportPushDataRequest();
        exportPushDataRequest.setSegmentList(list);
        exportPushDataRequest.setTaskId(taskId);

        exportPushDataRequest.setApp(null);
        exportPushDataRequest.setNode(null);
        exportPushDataRequest.setWorkApp(null);
        exportPushDataRequest.setWorkNode(null);

        ExportPushDataResponse exportPushDataResponse = client2WorkRestClient.pushOnlyForTest(exportPushDataRequest);

        log.info("exportPushDataResponse: " + JSONAccessor.impl().format(exportPushDataResponse));

        // Commit and render run only when the push response is non-null and successful. Otherwise
        // the request ends with the IllegalStateException below.
        if (exportPushDataResponse != null && exportPushDataResponse.isSuccess()) {
            // commit
            ExportPushCommitRequest exportPushCommitRequest = new ExportPushCommitRequest();
            exportPushCommitRequest.setFileName(((InMemoryOutStore) outStore).getFileName());
            exportPushCommitRequest.setTaskId(taskId);

            exportPushCommitRequest.setApp(null);
            exportPushCommitRequest.setNode(null);
            exportPushCommitRequest.setWorkApp(null);
            exportPushCommitRequest.setWorkNode(null);

            exportPushCommitRequest.setGroupMap(((InMemoryOutStore) outStore).getGroupMap());
            exportPushCommitRequest.setFeature(((InMemoryOutStore) outStore).getFeature());

            ExportRenderResponse exportRenderResponse = client2WorkRestClient.renderOnlyForTest(exportPushCommitRequest);

            log.info("exportRenderResponse: " + JSONAccessor.impl().format(exportRenderResponse));

            if (exportRenderResponse != null) {
                log.info("file > " + exportRenderResponse.getUrl());
            }

            if (exportRenderResponse == null) {
                throw new IllegalStateException("cannot render excel, file url is null");
            }

            return BaseResult.success(exportRenderResponse);
        }

        throw new IllegalStateException("error, push data");
    }

    /**
     * Writes nfsMeta as UTF-8 to path/export-<unique part>.nfs through Util.writeAtomic and
     * returns that path. An IOException is rethrown unchecked.
     */
    private String write2LocalFile(String path, String nfsMeta) {
        String filePath = path + "/export-" + Util.uniqueFirstPart() + ".nfs";

        log.info("to write data to disk: " + filePath);

        try {
            Util.writeAtomic(new File(filePath), Util.utf8(nfsMeta));
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }

        log.info("write data to disk (" + filePath + "), cost time ");

        return filePath;
    }

}
