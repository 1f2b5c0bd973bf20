/*
 * Holds the one status int. Gson fills it by field name from the backend's reply, so {"status":2}
 * gives 2 and a reply without status leaves 0. Parcelling writes just that int.
 */
package model

import android.os.Parcel
import android.os.Parcelable

/** The backend's answer to a session status check. */
class SessionStatusUpdate(private val status: Int) : Parcelable {
    fun getStatus() = status

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(status)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SessionStatusUpdate> {
            override fun createFromParcel(parcel: Parcel) = SessionStatusUpdate(parcel.readInt())

            override fun newArray(size: Int) = arrayOfNulls<SessionStatusUpdate>(size)
        }
    }
}
