package model

/** A change of a call's status, posted to the backend. */
class CallParams(
    val callStatus: Int,
    val sessionStatus: Int?,
    val sessionKey: String?,
    val token: String?,
    val callType: Int?
)
