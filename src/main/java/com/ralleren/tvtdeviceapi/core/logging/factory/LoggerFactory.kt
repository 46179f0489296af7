package com.ralleren.tvtdeviceapi.core.logging.factory

import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Factory class responsible for creating and managing Logger instances.
 * Provides methods to register and retrieve loggers based on tags or classes.
 */
object LoggerFactory {

    /**
     * Volatile so a factory set by init on one thread is seen by getLogger on other threads.
     */
    @Volatile
    private var defaultLoggerFactory: ((String) -> Logger)? = null

    /**
     * One cached Logger per tag, so a later init never replaces loggers already created.
     */
    private val loggers = ConcurrentHashMap<String, Logger>()

    /**
     * Initializes the factory with a default Logger creation function.
     *
     * @param factory A lambda function that takes a tag and returns a Logger instance.
     */
    @JvmStatic
    fun init(factory: (String) -> Logger) {
        defaultLoggerFactory = factory
    }

    /**
     * Retrieves a Logger instance for the specified class.
     *
     * @param clazz The class for which to retrieve the logger.
     * @return A Logger instance associated with the class's simple name.
     */
    @JvmStatic
    fun getLogger(clazz: Class<*>): Logger = getLogger(clazz.simpleName)

    /**
     * Retrieves a Logger instance for the specified tag.
     * If no logger exists for the tag, creates a new one using the default factory.
     *
     * @param tag The tag to identify the logger.
     * @return A Logger instance associated with the provided tag.
     * @throws IllegalStateException if the factory is not initialized and no logger is found.
     */
    @JvmStatic
    fun getLogger(tag: String): Logger {
        // Runs the factory at most once per tag; if it throws, nothing is cached and the next call
        // tries again.
        return loggers.computeIfAbsent(tag) {
            defaultLoggerFactory?.invoke(it)
                ?: throw IllegalStateException("LoggerFactory not initialized. Call LoggerFactory.init() first.")
        }
    }

    /**
     * Registers a custom Logger instance with a specific tag.
     *
     * @param tag The tag to associate the logger with.
     * @param logger The Logger instance to register.
     */
    @JvmStatic
    fun registerLogger(tag: String, logger: Logger) {
        // Replaces any logger already cached or registered under this tag.
        loggers[tag] = logger
    }

    /**
     * Registers a custom Logger instance for the specified class.
     *
     * @param clazz The class whose simple name is used as the tag.
     * @param logger The Logger instance to register.
     */
    @JvmStatic
    fun registerLogger(clazz: Class<*>, logger: Logger) {
        // Shares keys with string tags, so getLogger with the same simple name returns this
        // logger; same-named classes in different packages share one entry.
        loggers[clazz.simpleName] = logger
    }
}
