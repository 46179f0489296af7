package com.ralleren.storage.integration

import androidx.core.content.FileProvider

/**
 * FileProvider spécifique pour l'échange de fichiers de configuration
 * entre TVSlide et les applications externes.
 */
class ConfigFileProvider : FileProvider()
