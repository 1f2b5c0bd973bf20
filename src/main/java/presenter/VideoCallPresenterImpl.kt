/*
 * Each request runs on the one executor shared by all instances, so requests go out one at a time
 * and in order. A request posts the body as JSON to baseUrl plus path, reads the whole reply and
 * hands it to the callback through the main looper. A failure is only logged under the tag, and
 * the view hears nothing.
 */
package presenter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import model.CallParams
import model.SessionStatusModel
import model.SessionStatusUpdate
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Posts JSON to the clinic backend off the main thread and hands each answer to the view on it. */
class VideoCallPresenterImpl(private val view: VideoCallView, private val baseUrl: String?) : VideoCallPresenter {
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun checkSessionStatus(sessionStatusModel: SessionStatusModel?) {
        post("SessionStatus", sessionStatusModel) {
            view.onSessionStatus(gson.fromJson(it, SessionStatusUpdate::class.java))
        }
    }

    override fun startCall(callParams: CallParams) {
        post("CallStatus", callParams) { view.onCallChanged() }
    }

    private fun post(path: String, body: Any?, onAnswer: (String) -> Unit) {
        executor.execute {
            try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                // For an HTTP error status, inputStream throws, so such replies are logged too.
                val answer = connection.inputStream.bufferedReader().use { it.readText() }
                mainHandler.post { onAnswer(answer) }
            } catch (e: Exception) {
                Log.e(TAG, "$path failed: $e")
            }
        }
    }

    companion object {
        private const val TAG = "VideoCallPresenter"
        private val executor = Executors.newSingleThreadExecutor()
    }
}
