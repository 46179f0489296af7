package com.ralleren.storage.api

import android.net.Uri

/**
 * 存储服务接口
 * 
 * 统一管理 APP 配置文件的读写、迁移、导入导出等操作
 */
interface StorageService {
    /**
     * 读取配置文件内容
     * @return StorageResult.Ok(content) 读取成功，StorageResult.Err(reason) 读取失败
     */
    fun readConfig(): StorageResult<String>
    
    /**
     * 写入配置文件
     * @param text 要写入的配置内容
     * @return StorageResult.Ok 写入成功，StorageResult.Err(reason) 写入失败
     */
    fun writeConfig(text: String): StorageResult<Unit>
    
    /**
     * 检查配置文件是否存在
     * @return true=配置文件存在, false=不存在
     */
    fun configExists(): Boolean
    
    /**
     * 获取配置文件路径提示信息
     * @return 用于 UI 显示的路径描述字符串
     */
    fun configLocationHint(): String
    
    /**
     * 尝试从旧版绝对路径迁移配置
     * @return StorageResult<Unit> 迁移成功返回 Ok，失败返回 Err(原因)
     */
    fun migrateLegacyIfNeeded(): StorageResult<Unit>
    
    /**
     * 创建默认配置文件
     * @param defaultContent 默认配置内容
     * @return StorageResult.Ok 创建成功，StorageResult.Err(reason) 创建失败
     */
    fun createDefaultConfigIfNeeded(defaultContent: String = ""): StorageResult<Unit>
    
    /**
     * 从外部 URI 导入配置
     * 
     * @param uri 来源 URI
     * @return StorageResult.Ok 操作成功，StorageResult.Err(reason) 操作失败
     */
    fun importConfigFrom(uri: Uri): StorageResult<Unit>
    
    /**
     * 导出内部配置到外部 URI
     * 
     * @param uri 目标 URI
     * @return StorageResult.Ok 操作成功，StorageResult.Err(reason) 操作失败
     */
    fun exportConfigTo(uri: Uri): StorageResult<Unit>
}
