package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.proto.ModuleUri;
import com.teldatro.iohub.sdk.model.proto.Watermark;
import com.teldatro.iohub.sdk.model.proto.response.Office2PdfCallbackModel;
import com.teldatro.iohub.sdk.model.proto.response.TaskModel;
import com.teldatro.iohub.sdk.model.proto.response.ThumbnailCallbackModel;
import com.teldatro.iohub.sdk.model.proto.response.VideoCodecCallbackModel;
import com.teldatro.module.shared.BaseResult;

import java.util.Map;

/**
 * Entry points for file-processing tasks. Office, thumbnail and video tasks each pair a *Sync
 * method that returns a TaskModel with a *Get method that reads a callback model by callback id.
 */
public interface IOTaskService {

    /**
     * create watermark task job
     * @param moduleUri module uri
     * @param localFilePath content of source file tempPath
     * @param watermarkModel watermark model
     * @return task result
     */
    BaseResult<?> watermarkSync(ModuleUri moduleUri, String localFilePath,
                                Watermark.WatermarkModel watermarkModel);


    
    /**
     * create watermark task job
     * @param localFilePath the local file
     * @param targetPath remote saved file path
     * @param appName the app's name
     * @param appKey the appName's key
     * @param appKey2 the appName's key-2
     * @return task result
     */
    BaseResult<?> watermarkSync(ModuleUri moduleUri,
                                final String localFilePath,
                                final String targetPath,
                                final String appName,
                                final String appKey,
                                final String appKey2);
    
    /**
     * Copy image watermark without specifying watermark method
     * @param tenantId tenantId
     * @param userId userId
     * @param sourceFilePath sourceFilePath
     * @param targetFilePath targetFilePath
     * @param appName appName
     * @param appKey appKey
     * @return BaseResult
     */
    BaseResult<?> watermarkSync(final ModuleUri moduleUri,
                                Integer tenantId,
                                Integer userId,
                                String sourceFilePath,
                                String targetFilePath,
                                String appName,
                                String appKey);
    
    /**
     * Copy image watermark without specifying watermark method
     * @param tenantId tenantId
     * @param userId userId
     * @param sourceFilePath sourceFilePath
     * @param targetFilePath targetFilePath
     * @param appName appName
     * @param appKey appKey
     * @param taskParams taskParams
     * @return BaseResult
     */
    BaseResult<?> watermarkSync(final ModuleUri moduleUri,
                                Integer tenantId,
                                Integer userId,
                                String sourceFilePath,
                                String targetFilePath,
                                String appName,
                                String appKey,
                                Map<String, Object> taskParams);
    
    /**
     * create office-to-pdf task job.
     * @param tenantId tenant id
     * @param userId user id
     * @param localFilePath local file path
     * @param targetPath remote target file path
     * @param taskParams task's extra params
     * @param bizKey business key
     * @return BaseResult
     */
    BaseResult<TaskModel> office2PdfSync(final Integer tenantId,
                                         final Integer userId,
                                         final String localFilePath,
                                         final String targetPath,
                                         final Map<String, Object> taskParams,
                                         String bizKey);
    
    /**
     * get callback result
     * @param callbackId callback id
     * @return callback model
     */
    BaseResult<Office2PdfCallbackModel> office2PdfGet(Long callbackId);
    
    
    /**
     * Creates a thumbnail task. It takes the same parameters as office2PdfSync: tenant, user,
     * local source file, remote target path, extra task params and a business key.
     */
    BaseResult<TaskModel> thumbnailSync(final Integer tenantId,
                                        final Integer userId,
                                        final String localFilePath,
                                        final String targetPath,
                                        final Map<String, Object> taskParams,
                                        String bizKey);
    
    /**
     * Reads the thumbnail callback result for the given callback id.
     */
    BaseResult<ThumbnailCallbackModel> thumbnailGet(Long callbackId);
    
    /**
     * Thumbnail variant that returns a plain String instead of a TaskModel. Unlike thumbnailSync,
     * it takes no business key.
     */
    BaseResult<String> thumbnailGetNoFlow(final Integer tenantId,
                                          final Integer userId,
                                          final String localFilePath,
                                          final String filePath,
                                          Map<String, Object> extraParams);
    
    /**
     * Creates a video codec task. Its parameters follow office2PdfSync.
     */
    BaseResult<TaskModel> videoCodecSync(final Integer tenantId,
                                         final Integer userId,
                                         final String localFilePath,
                                         final String targetPath,
                                         final Map<String, Object> taskParams,
                                         String bizKey);
    
    /**
     * Reads the video codec callback result for the given callback id.
     */
    BaseResult<VideoCodecCallbackModel> videoCodecGet(Long callbackId);
}
