package com.teldatro.iohub.control.sdk;

import com.teldatro.module.shared.BaseResult;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Feign client found by the service name iohub-control. Every mapping repeats the /iohub-control
 * prefix, so a change to that service's path means editing each mapping. All calls are POST with
 * arguments sent as query parameters, and replies come wrapped in BaseResult.
 */
@FeignClient("iohub-control")
public interface IOHubApi {

    /**
     * 重试导出任务
     * @param taskId 任务ID
     * @return 结果
     */
    @PostMapping("/iohub-control/export/retryExportTask")
    BaseResult<Long> retryExportTask(@RequestParam("taskId")Integer taskId);

    /**
     * 是否存在该任务
     * @param moduleType 模块类型
     * @param taskType 任务类型
     * @return 是否存在
     */
    @PostMapping("/iohub-control/export/exists")
    BaseResult<Boolean> exists(@RequestParam("moduleType")Integer moduleType, @RequestParam("taskType")Integer taskType);

    /**
     * 判断导出任务是否被拒绝
     * @param moduleType 模块类型
     * @param taskType 任务类型
     * @return 结果
     */
    @PostMapping("/iohub-control/export/checkIfReject")
    BaseResult<Boolean> checkIfReject(@RequestParam("moduleType")Integer moduleType, @RequestParam("taskType")Integer taskType);

    /**
     * 判断导入任务是否被拒绝
     * @param moduleType 模块类型
     * @param taskType 任务类型
     * @return 结果
     */
    @PostMapping("/iohub-control/import/checkIfReject")
    BaseResult<Boolean> checkImportIfReject(@RequestParam("moduleType")Integer moduleType, @RequestParam("taskType")Integer taskType);
}
