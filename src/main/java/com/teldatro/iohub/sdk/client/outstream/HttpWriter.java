/*
 * Sends an export store that is already filled to the worker that will render it, then commits the
 * task there. The commit request is built first with the task and both nodes, and it is completed
 * after the data moves. For an NFSOutStore, each segment's file is pushed and described as an
 * NFSSegmentModel, then the store's file-IO file is pushed. For any other store, each segment goes
 * in its own data request. A failed push throws IllegalStateException and stops the rest, so the
 * commit is only sent once all data has arrived.
 */
package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.client.Client2WorkTransport;
import com.teldatro.iohub.sdk.client.JobLog;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.outstream.ExportPushCommitRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataResponse;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;
import com.teldatro.iohub.sdk.model.proto.internal.InMemoryOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.NFSOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.NFSSegmentModel;
import com.teldatro.iohub.sdk.model.proto.internal.RemarkImpl;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.iohub.sdk.model.proto.internal.TitleImpl;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a finished store to the worker over HTTP, then commits. Memory store: one data push per
 * segment. NFS store: each segment file and the store's meta file pushed to the worker (checked by
 * SHA-256), then the commit names them. Any refusal of the worker throws.
 */
public class HttpWriter implements Writer {

    private static final Logger log = LoggerFactory.getLogger(HttpWriter.class);

    /**
     * Carries every request to the one worker it was built for.
     */
    private final Client2WorkTransport client2WorkTransport;

    public HttpWriter(Client2WorkTransport client2WorkTransport) {
        this.client2WorkTransport = client2WorkTransport;
    }

    @Override
    public void writeAndCommit(List<Segment.SD> sdList, OutStore outStore, long taskId, ClientNode clientNode,
                               AppNode workAppNode, JobLog jobLog, JobMeta jobMeta) {
        // Filled before the branch because both store kinds share these fields; the NFS branch
        // adds only its model list and file url.
        ExportPushCommitRequest exportPushCommitRequest = new ExportPushCommitRequest();
        exportPushCommitRequest.setTaskId(taskId);
        exportPushCommitRequest.setApp(clientNode.app());
        exportPushCommitRequest.setNode(clientNode.node());
        exportPushCommitRequest.setWorkApp(workAppNode.getApp());
        exportPushCommitRequest.setWorkNode(workAppNode.getNode());

        if (outStore instanceof NFSOutStore nfsOutStore) {
            List<NFSSegmentModel> nfsSegmentModelList = new ArrayList<>(sdList.size());
            for (Segment.SD sd : sdList) {
                // The remark, title and header are cast to their internal types below, so the
                // store must hand back those implementations.
                Segment segment = outStore.segment(sd);
                NFSSegmentModel nfsSegmentModel = new NFSSegmentModel();
                nfsSegmentModel.setName(sd.getName());
                nfsSegmentModel.setUrl(sd.getUrl());
                // When Util.isEmpty reports the meta empty, a fresh HashMap is sent in its place.
                nfsSegmentModel.setMeta(Util.isEmpty(sd.getMeta()) ? new HashMap<>() : sd.getMeta());
                nfsSegmentModel.setRowCount(sd.getRowCount());
                nfsSegmentModel.setRemark((RemarkImpl) segment.remark());
                nfsSegmentModel.setTitle((TitleImpl) segment.title());
                nfsSegmentModel.setHeader((HeaderImpl) segment.header());
                nfsSegmentModel.setGroup(segment.group());
                nfsSegmentModel.setFeature(segment.feature());
                nfsSegmentModelList.add(nfsSegmentModel);
                // The file is pushed inside the loop, so a failure on the third segment throws
                // with two files already on the worker and no commit sent.
                pushFile(sd.getUrl(), taskId, jobLog);
            }
            // The store's own file goes after all segment files, and its url is also set on the
            // commit so the worker can find it.
            pushFile(nfsOutStore.getFileIOUrl(), taskId, jobLog);
            exportPushCommitRequest.setNfsSegmentModelList(nfsSegmentModelList);
            exportPushCommitRequest.setFileIOUrl(nfsOutStore.getFileIOUrl());
        } else {
            for (Segment.SD sd : sdList) {
                ExportPushDataRequest exportPushDataRequest = new ExportPushDataRequest();
                exportPushDataRequest.setTaskId(taskId);
                exportPushDataRequest.setApp(clientNode.app());
                exportPushDataRequest.setNode(clientNode.node());
                exportPushDataRequest.setWorkApp(workAppNode.getApp());
                exportPushDataRequest.setWorkNode(workAppNode.getNode());
                exportPushDataRequest.setJobMeta(jobMeta);
                // Each request holds exactly one segment, and the cast needs the store to return
                // SegmentImpl.
                SegmentImpl segment = (SegmentImpl) outStore.segment(sd);
                exportPushDataRequest.setSegmentList(List.of(segment));
                ExportPushDataResponse exportPushDataResponse = client2WorkTransport.pushData(exportPushDataRequest);
                // A null response counts as a refusal, just like an explicit failure.
                if (exportPushDataResponse == null || !exportPushDataResponse.isSuccess()) {
                    throw new IllegalStateException("cannot push segment to worker: " + sd.getGroup() + ":" + sd.getName());
                }
                // Written to both the class logger and the task's job log, with the segment's row
                // count.
                Util.logLink("pushed segment " + sd.getGroup() + ":" + sd.getName() + ", rows: " + segment.size()).log(log::info).log(jobLog::log);
            }
        }
        // Both branches reach this cast, so whatever store is passed must be an InMemoryOutStore;
        // otherwise the commit fails with ClassCastException after the data pushes.
        InMemoryOutStore store = (InMemoryOutStore) outStore;
        exportPushCommitRequest.setFileName(store.getFileName());
        exportPushCommitRequest.setGroupMap(store.getGroupMap());
        exportPushCommitRequest.setFeature(store.getFeature());

        ExportPushDataResponse exportPushCommitResponse = client2WorkTransport.pushCommit(exportPushCommitRequest);
        // Logged before the check, so a refused or missing commit response also shows in both
        // logs.
        Util.logLink("commit to worker: " + JSONAccessor.impl().format(exportPushCommitResponse)).log(log::info).log(jobLog::log);
        if (exportPushCommitResponse == null || !exportPushCommitResponse.isSuccess()) {
            throw new IllegalStateException("worker refused the commit of task: " + taskId);
        }
    }

    private void pushFile(String url, long taskId, JobLog jobLog) {
        // The url serves both as the local file path to read and as the path the worker stores it
        // under, so the file lands at the same path there.
        if (!client2WorkTransport.pushFileWithoutNfs(new File(url), url, taskId)) {
            throw new IllegalStateException("cannot push file to worker node , network error???: " + url);
        }
        Util.logLink("pushed file " + url).log(log::info).log(jobLog::log);
    }
}
