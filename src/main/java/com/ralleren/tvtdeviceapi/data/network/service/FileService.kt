package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.ChunkedUploadResponseDto
import com.ralleren.tvtdeviceapi.data.network.dto.FileInfoDto
import com.ralleren.tvtdeviceapi.data.network.dto.Response
import com.ralleren.tvtdeviceapi.data.network.dto.SaveBase64FileRequestDto
import com.ralleren.tvtdeviceapi.data.network.dto.SaveFileRequestDto
import com.ralleren.tvtdeviceapi.data.network.dto.UploadResponseDto
import com.ralleren.tvtdeviceapi.domain.util.DownloadPathFormatter

import java.io.File

import kotlin.jvm.JvmStatic

/**
 * Service for the file endpoints
 */
object FileService {

    /**
     * Base url path : api/File
     */
    private const val FILE_BASE_PATH = "api/File"

    /**
     * Unlike the constants below, these four are not prefixed with FILE_BASE_PATH and reach
     * ApiClient exactly as written, so the relative name is the whole endpoint string passed in.
     */
    private const val DOWNLOAD_ENDPOINT = "download"
    private const val INFO_ENDPOINT = "info"
    private const val UPLOAD_ENDPOINT = "upload"
    private const val UPLOAD_CHUNKED_ENDPOINT = "upload-chunked"
    /**
     * Concatenating two const values is still a compile-time constant, so these full paths stay
     * const.
     */
    private const val GET_FILE_SIZE_ENDPOINT = FILE_BASE_PATH + "/getFileSize"
    private const val SAVE_FILE_ENDPOINT = FILE_BASE_PATH + "/saveFile"
    private const val COMPUTE_MD5_ENDPOINT = FILE_BASE_PATH + "/computeMD5"
    private const val GET_XML_DIRECTORY_ENDPOINT = FILE_BASE_PATH + "/getXmlDirectory"
    private const val IMPORTANT_MAIL_ENDPOINT = FILE_BASE_PATH + "/importantMail"
    private const val SAVE_BASE64_FILE_ENDPOINT = FILE_BASE_PATH + "/saveBase64File"
    private const val SAVE_LOG_FILE_ENDPOINT = FILE_BASE_PATH + "/saveLogFile"
    private const val SAVE_IMAGE_ENDPOINT = FILE_BASE_PATH + "/saveImage"
    private const val LOAD_FILE_ENDPOINT = FILE_BASE_PATH + "/loadFile"

    /**
     * Save a log file
     *
     * @param deviceId Device ID
     * @param fileNumber Log file number
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun saveLogFile(deviceId: Int, fileNumber: Int): RxFlow<Response> =
        ApiClient.post<Response>(SAVE_LOG_FILE_ENDPOINT, mapOf("deviceId" to deviceId.toString(), "fileNumber" to fileNumber.toString()))

    /**
     * api/File/saveImage - Save base64 data as an image
     *
     * @param base64Data Base64 encoded image data
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun saveImage(base64Data: String): RxFlow<Response> =
        ApiClient.post<Response, String>(SAVE_IMAGE_ENDPOINT, body = base64Data)

    /**
     * Load a file
     *
     * @param path File path
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun loadFile(path: String): RxFlow<Response> =
        ApiClient.post<Response>(LOAD_FILE_ENDPOINT, mapOf("path" to path))

    /**
     * Save a file
     *
     * @param request Request body
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun saveFile(request: SaveFileRequestDto): RxFlow<Response> =
        ApiClient.post<Response, SaveFileRequestDto>(SAVE_FILE_ENDPOINT, body = request)

    /**
     * Compute MD5 checksum of a file
     *
     * @param filename File name
     * @param sessionId Optional. Session ID
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun computeMD5(filename: String, sessionId: Int = 0): RxFlow<Response> =
        ApiClient.post<Response>(COMPUTE_MD5_ENDPOINT, mapOf("filename" to filename, "sessionId" to sessionId.toString()))

    /**
     * Get file size
     *
     * @param filename File name
     * @param sessionId Optional. Session ID
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun getFileSize(filename: String, sessionId: Int = 0): RxFlow<Response> =
        ApiClient.post<Response>(GET_FILE_SIZE_ENDPOINT, mapOf("filename" to filename, "sessionId" to sessionId.toString()))

    /**
     * Get XML directory
     *
     * @param path Path to directory/file
     * @param type Type, defaults to 1
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun getXmlDirectory(path: String, type: Int = 1): RxFlow<Response> =
        ApiClient.post<Response>(GET_XML_DIRECTORY_ENDPOINT, mapOf("path" to path, "type" to type.toString()))

    /**
     * Important mail
     *
     * @param filename Filename
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun importantMail(filename: String): RxFlow<Response> =
        ApiClient.post<Response>(IMPORTANT_MAIL_ENDPOINT, mapOf("filename" to filename))

    /**
     * api/File/saveBase64File - Save base64 data as a file
     *
     * @param request Request body
     * @return A Flow containing the server response message
     */
    @JvmStatic
    fun saveBase64File(request: SaveBase64FileRequestDto): RxFlow<Response> =
        ApiClient.post<Response, SaveBase64FileRequestDto>(SAVE_BASE64_FILE_ENDPOINT, body = request)

    /**
     * Download file
     *
     * @param fileName File path to download
     * @param output Output file where the download will be saved
     * @param noCache Disable caching for this request
     */
    @JvmStatic
    fun download(fileName: String, output: File, noCache: Boolean = false): RxFlow<Unit> {
        val params = buildMap {
            // The download path goes through DownloadPathFormatter before it is sent, while info
            // sends its fileName unchanged, so the same path string can reach the two endpoints in
            // different forms.
            put("fileName", DownloadPathFormatter.formatPath(fileName))
            // The nocache key is only present when noCache is true; a false value leaves it out
            // entirely rather than sending "false".
            if (noCache) put("nocache", "true")
        }

        // The result carries no payload; the downloaded content goes to output instead.
        return ApiClient.download(
            endpoint = DOWNLOAD_ENDPOINT,
            queryParams = params,
            output = output
        )
    }

    /**
     * Gets file information
     *
     * @param fileName Path to the file
     * @return A Flow containing the file information
     */
    @JvmStatic
    fun info(fileName: String): RxFlow<FileInfoDto> {
        // fileName is sent as given, without the DownloadPathFormatter step that download applies.
        val params = mapOf("fileName" to fileName)
        return ApiClient.get<FileInfoDto>(INFO_ENDPOINT, params)
    }

    /**
     * Uploads a file
     *
     * @param targetPath Target directory path
     * @param overwrite Whether to overwrite existing file
     * @param formData The file to upload
     * @return A Flow containing the upload response
     */
    @JvmStatic
    fun upload(targetPath: String, overwrite: Boolean = false, formData: Any): RxFlow<UploadResponseDto> {
        // overwrite is always sent, as "true" or "false", unlike the optional nocache flag in
        // download.
        val params = mapOf(
            "targetPath" to targetPath,
            "overwrite" to overwrite.toString()
        )
        // Query parameters and the form body are passed separately; formData is typed Any, so the
        // compiler does not check what kind of body it is.
        return ApiClient.post<UploadResponseDto, Any>(UPLOAD_ENDPOINT, queryParams = params, body = formData)
    }

    /**
     * Uploads a file in chunks
     *
     * @param fileName File name
     * @param identifier Unique upload identifier
     * @param chunkIndex Chunk index
     * @param totalChunks Total number of chunks
     * @param totalSize Total file size
     * @param targetPath Target directory path
     * @param overwrite Whether to overwrite existing file
     * @param chunkData The chunk data to upload
     * @return A Flow containing the chunked upload response
     */
    @JvmStatic
    fun uploadChunked(
        fileName: String,
        identifier: String,
        chunkIndex: Int,
        totalChunks: Int,
        totalSize: Long,
        targetPath: String,
        overwrite: Boolean = false,
        chunkData: Any
    ): RxFlow<ChunkedUploadResponseDto> {
        // Every value is turned into a string, so chunkIndex 3 of totalChunks 10 for totalSize
        // 5242880 goes out as "3", "10" and "5242880". Nothing here checks that chunkIndex is
        // below totalChunks or that any count is positive.
        val params = mapOf(
            "fileName" to fileName,
            "identifier" to identifier,
            "chunkIndex" to chunkIndex.toString(),
            "totalChunks" to totalChunks.toString(),
            "totalSize" to totalSize.toString(),
            "targetPath" to targetPath,
            "overwrite" to overwrite.toString()
        )
        return ApiClient.post<ChunkedUploadResponseDto, Any>(UPLOAD_CHUNKED_ENDPOINT, queryParams = params, body = chunkData)
    }

}
