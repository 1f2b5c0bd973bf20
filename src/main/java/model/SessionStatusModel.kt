/*
 * Parcelable form of the call's ids, patient name and recording flag; writeToParcel and CREATOR
 * must keep the same field order. The nullable ints go through writeValue and readValue so that
 * null survives the trip. The flag travels as one byte, 1 or 0. status and callType are not
 * written, so they are null on both sides.
 */
package model

import android.os.Parcel
import android.os.Parcelable

/**
 * The call as Flutter opened it. status and callType have no argument to come from and stay unset.
 */
class SessionStatusModel(
    val vcId: Int?,
    val sessionKey: String?,
    val generalId: String?,
    val doctorId: Int?,
    val patientName: String?,
    private val isRecording: Boolean
) : Parcelable {
    val status: Int? = null
    val callType: Int? = null

    fun isRecordingEnabled() = isRecording

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(vcId)
        parcel.writeString(sessionKey)
        parcel.writeString(generalId)
        parcel.writeValue(doctorId)
        parcel.writeString(patientName)
        parcel.writeByte(if (isRecording) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SessionStatusModel> {
            override fun createFromParcel(parcel: Parcel) = SessionStatusModel(
                parcel.readValue(null) as Int?, parcel.readString(), parcel.readString(),
                parcel.readValue(null) as Int?, parcel.readString(), parcel.readByte() == 1.toByte()
            )

            override fun newArray(size: Int) = arrayOfNulls<SessionStatusModel>(size)
        }
    }
}
