package com.ralleren.storage.api

/**
 * 集中管理存储路径配置
 */
data class StoragePaths(
    /** 内部存储目录名称 */
    val internalDirName: String = "config",
    
    /** 配置文件名 */
    val configFileName: String = "TVSlide.ini",
    
    /** 旧版绝对路径（用于迁移） */
    val legacyAbsolutePath: String = "/sdcard/TVSlide.ini",
    
    /** 公开目录 bootstrap 文件夹名 */
    val publicBootstrapFolder: String = "TVSlide",
    
    /** 旧版路径变体列表 */
    val legacyAlternativePaths: List<String> = listOf(
        "/storage/emulated/0/TVSlide.ini",
        "/mnt/sdcard/TVSlide.ini"
    )
) {
    /**
     * 获取所有可能的旧版路径
     */
    fun getAllLegacyPaths(): List<String> = listOf(legacyAbsolutePath) + legacyAlternativePaths
}
