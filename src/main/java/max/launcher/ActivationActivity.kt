/*
 * Shows a six-character activation code taken from the device's Android ID and asks a server once
 * per second whether that code is active. onCreate works out the code and starts a
 * self-rescheduling Handler loop on the main thread. Each tick runs checkStatus, which does a
 * blocking GET on a new background thread, reads a JSON status and expiration date, then posts the
 * outcome back to the UI thread. Only an active, unexpired status stops the loop and opens
 * MainActivity. Blocked, pending, expired and failed checks just update the message while polling
 * goes on.
 */
package max.launcher

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class ActivationActivity : AppCompatActivity() {

    private lateinit var txtCode: TextView
    private lateinit var txtDeviceId: TextView
    private lateinit var txtMsg: TextView
    private var code: String = ""
    
    private val handler = Handler(Looper.getMainLooper())
    private val checkInterval: Long = 1000 // Hardcoded interval of 1 second

    /**
     * The next tick is scheduled right after checkStatus returns, which is as soon as its thread
     * is started, so ticks do not wait for the previous request to finish.
     */
    private val checkStatusRunnable = object : Runnable {
        override fun run() {
            checkStatus()
            handler.postDelayed(this, checkInterval)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        txtCode     = findViewById(R.id.txtCode)
        txtDeviceId = findViewById(R.id.txtDeviceId)
        txtMsg      = findViewById(R.id.txtMsg)

        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Keeps the last six characters, e.g. "1a2b3c4d5e6f7a8b" gives "6F7A8B". Padding only
        // matters for an ID shorter than six, e.g. "abc" becomes "000ABC".
        code = androidId.takeLast(6).padStart(6, '0').uppercase()
        txtCode.text = code
        
        // Splits the ID into pairs, e.g. "1a2b3c" becomes "1a:2b:3c". An odd-length ID leaves a
        // single character at the end.
        val formattedId = androidId.chunked(2).joinToString(":")
        txtDeviceId.text = "ID do Dispositivo: $formattedId"

        handler.post(checkStatusRunnable) // Inicia o polling a cada 1 segundo
    }

    private fun checkStatus() {
        thread {
            try {
                // The base address comes from the "activation.server" system property when it is
                // set. The code is appended to the query as is.
                val url = URL(System.getProperty("activation.server", "https://activation.example") + "/api/check_activation.php?code=$code")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.connect()
                
                // disconnect sits in finally so the connection is released even when reading
                // fails. An error status makes inputStream throw, which ends in the catch below.
                val response = try {
                    conn.inputStream.bufferedReader().readText().trim()
                } finally {
                    conn.disconnect()
                }

                val json = JSONObject(response)
                // A missing status counts as "pending" and falls to the else branch.
                val status = json.optString("status", "pending")
                val expirationDateStr = json.optString("expiration_date", "")
                // Parsed here, inside the try, so an unparsable date throws into the catch and
                // shows the error message instead of activating.
                val expirationDate = if (status == "active" && expirationDateStr.isNotEmpty()) {
                    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expirationDateStr)
                } else null

                runOnUiThread {
                    when {
                        status == "active" -> {
                            // Verifica se a data de expiração já passou
                            if (expirationDateStr.isNotEmpty()) {
                                val today = Date()
                                
                                // The parsed date is midnight at the start of the listed day, so
                                // that day itself already counts as expired. Returning here leaves
                                // polling running.
                                if (expirationDate != null && today.after(expirationDate)) {
                                    txtMsg.text = "Seu acesso expirou em $expirationDateStr."
                                    txtMsg.visibility = View.VISIBLE
                                    return@runOnUiThread
                                }
                            }

                            // Ativado: para o polling e abre a tela principal (uma vez só)
                            if (isFinishing) return@runOnUiThread
                            handler.removeCallbacks(checkStatusRunnable)
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }
                        status == "blocked" -> {
                            txtMsg.text       = "O código $code está bloqueado. Contate o suporte."
                            txtMsg.visibility = View.VISIBLE
                        }
                        else -> {
                            txtMsg.text       = "Aguardando ativação...\nCódigo: $code"
                            txtMsg.visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches network errors, a body that is not JSON and a bad date. The loop keeps
                // retrying.
                runOnUiThread {
                    txtMsg.text       = "Erro ao verificar ativação. Tente novamente."
                    txtMsg.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(checkStatusRunnable)
    }
}
