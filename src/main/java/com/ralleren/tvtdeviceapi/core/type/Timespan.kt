package com.ralleren.tvtdeviceapi.core.type

import java.util.concurrent.TimeUnit

/**
 * Holds a signed millisecond count, so negative durations are allowed. Fractional amounts are
 * truncated by toLong before conversion: seconds(1.9) gives 1000 ms. The to* getters truncate too:
 * 1999 ms gives toSeconds() 1.
 */
class Timespan
private constructor(
    val durationMs: Long
) {
    // A null amount yields zero. TimeUnit.toMillis saturates at Long.MAX_VALUE or Long.MIN_VALUE
    // instead of wrapping, as with days(Long.MAX_VALUE); millis() does no conversion.
    companion object {
        /**
         * Returns a timespan from any unit
         */
        @JvmStatic
        fun of(duration: Number?, unit: TimeUnit): Timespan =
            Timespan(unit.toMillis((duration ?: 0).toLong()))

        /**
         * Returns a timespan from an amount of milliseconds
         */
        @JvmStatic
        fun millis(milliseconds: Number?): Timespan =
            Timespan((milliseconds ?: 0).toLong())

        /**
         * Returns a timespan from an amount of seconds
         */
        @JvmStatic
        fun seconds(seconds: Number?): Timespan =
            Timespan(TimeUnit.SECONDS.toMillis((seconds ?: 0).toLong()))

        /**
         * Returns a timespan from an amount of minutes
         */
        @JvmStatic
        fun minutes(minutes: Number?): Timespan =
            Timespan(TimeUnit.MINUTES.toMillis((minutes ?: 0).toLong()))

        /**
         * Returns a timespan from an amount of hours
         */
        @JvmStatic
        fun hours(hours: Number?): Timespan =
            Timespan(TimeUnit.HOURS.toMillis((hours ?: 0).toLong()))

        /**
         * Returns a timespan from an amount of days
         */
        @JvmStatic
        fun days(days: Number?): Timespan =
            Timespan(TimeUnit.DAYS.toMillis((days ?: 0).toLong()))

        /**
         * Returns a timespan of 0
         */
        @JvmStatic
        fun zero(): Timespan =
            Timespan(0)
    }

    /**
     * Returns if the current timespan is longer than the given timespan
     */
    fun isLongerThan(other: Timespan): Boolean =
        this.durationMs > other.durationMs

    /**
     * Returns if the current timespan is shorter than the given timespan
     */
    fun isShorterThan(other: Timespan): Boolean =
        this.durationMs < other.durationMs

    /**
     * Returns the timespan converted to another unit
     */
    fun toUnit(unit: TimeUnit): Long =
        unit.convert(durationMs, TimeUnit.MILLISECONDS)

    /**
     * Returns the timespan in milliseconds
     */
    fun toMillis(): Long =
        durationMs

    /**
     * Returns the timespan in seconds
     */
    fun toSeconds(): Long =
        TimeUnit.MILLISECONDS.toSeconds(durationMs)

    /**
     * Returns the timespan in minutes
     */
    fun toMinutes(): Long =
        TimeUnit.MILLISECONDS.toMinutes(durationMs)

    /**
     * Returns the timespan in hours
     */
    fun toHours(): Long =
        TimeUnit.MILLISECONDS.toHours(durationMs)

    /**
     * Returns the timespan in days
     */
    fun toDays(): Long =
        TimeUnit.MILLISECONDS.toDays(durationMs)

    // Equal when the millisecond counts match, whatever unit built them: seconds(60) equals
    // minutes(1).
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Timespan) return false
        return this.durationMs == other.durationMs
    }

    // Uses the same field as equals, so the two stay consistent.
    override fun hashCode(): Int {
        return this.durationMs.hashCode()
    }

    override fun toString(): String {
        return "Timespan($durationMs ms)"
    }
}
