/*
 * Lists the five reportable statuses and makes them Parcelable by writing the constant's name.
 * CREATOR reads the name back through valueOf.
 */
package com.ralleren.launcher

import android.os.Parcel
import android.os.Parcelable

/**
 * Enum representing the different monitoring statuses that can be reported.
 */
enum class MonitoringStatus : Parcelable {
    FOREGROUND,
    BACKGROUND,
    SHOULD_PAUSE_MONITORING,
    EXTINCTION,
    WILL_UPDATE;
    
    override fun describeContents(): Int = 0
    
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }
    
    class Creator : Parcelable.Creator<MonitoringStatus> {
        override fun createFromParcel(parcel: Parcel): MonitoringStatus {
            // The read throws if the string is null or matches no constant, for instance when the
            // sender and receiver use different constant names.
            return valueOf(parcel.readString()!!)
        }
        
        override fun newArray(size: Int): Array<MonitoringStatus?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MonitoringStatus> = Creator()
    }
}
