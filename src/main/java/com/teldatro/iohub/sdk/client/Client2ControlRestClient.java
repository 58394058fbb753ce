package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.RenderTaskModel;
import com.teldatro.iohub.sdk.model.TaskLockRequest;
import com.teldatro.iohub.sdk.model.TaskLockResponse;
import com.teldatro.iohub.sdk.model.TaskLogRequest;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobStartRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.outstream.RenderJobStartRequest;
import com.teldatro.kernel.shared.JSONAccessor;

import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Calls iohub-control over HTTP: each request is posted as JSON to
 * {@code http://<ip>:<port>/iohub-control/...} of the control node, and the JSON answer is read into the response model.
 * The address is asked of the control node on every call, so a refreshed address is used at once.
 */
public class Client2ControlRestClient implements Client2ControlTransport {

    private final ControlNode controlNode;

    private final RestTemplate restTemplate;

    public Client2ControlRestClient(ControlNode controlNode) {
        this.controlNode = controlNode;
        final SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setReadTimeout(45000);
        factory.setConnectTimeout(15000);
        this.restTemplate = new RestTemplate(factory);
        this.restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }

    @Override
    public TaskLockResponse lockClient(TaskLockRequest taskLockRequest) {
        return post("/iohub-control/jobClient/lock", taskLockRequest, TaskLockResponse.class);
    }

    @Override
    public void taskLog(TaskLogRequest taskLogRequest) {
        post("/iohub-control/jobClient/taskLog", taskLogRequest, null);
    }

    @Override
    public ReadJobAssignWorkResponse assignWorkReadJob(ReadJobAssignWorkRequest readJobAssignWorkRequest) {
        return post("/iohub-control/readJob/assignWork", readJobAssignWorkRequest, ReadJobAssignWorkResponse.class);
    }

    @Override
    public TaskModel startReadJob(ReadJobStartRequest readJobStartRequest) {
        return post("/iohub-control/readJob/start", readJobStartRequest, TaskModel.class);
    }

    @Override
    public RenderTaskModel startRenderJob(RenderJobStartRequest renderJobStartRequest) {
        return post("/iohub-control/renderJob/start", renderJobStartRequest, RenderTaskModel.class);
    }

    @Override
    public RenderJobAssignWorkResponse assignWorkRenderJob(RenderJobAssignWorkRequest renderJobAssignWorkRequest) {
        return post("/iohub-control/renderJob/assignWork", renderJobAssignWorkRequest, RenderJobAssignWorkResponse.class);
    }

    /**
     * Posts the request as JSON to the path on the control node; reads the answer into responseType, or ignores it
     * when responseType is null. An empty answer gives null.
     */
    protected <T> T post(String path, Object request, Class<T> responseType) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        final HttpEntity<String> entity = new HttpEntity<>(JSONAccessor.impl().format(request), headers);
        final String body = restTemplate.postForObject(
                "http://" + controlNode.ip() + ":" + controlNode.port() + path, entity, String.class);
        if (responseType == null || body == null || body.isEmpty()) {
            return null;
        }
        return JSONAccessor.impl().read(body, responseType);
    }
}
