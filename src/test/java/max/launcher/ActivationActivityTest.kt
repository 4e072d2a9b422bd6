/*
 * Runs ActivationActivity under Robolectric against a local HTTP server whose JSON answer each
 * test can swap at any time. Each test seeds the Android ID, builds the activity, then pumps the
 * main looper until the message matches what that answer should produce.
 */
package max.launcher

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    /**
     * Port 0 lets the system pick a free port, which is read back when the address is published.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Volatile because the server thread reads it while tests change it.
     */
    @Volatile private var answer = """{"status":"pending"}"""

    @Before fun startServer() {
        server.createContext("/api/check_activation.php") {
            val body = answer.toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        System.setProperty("activation.server", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stopServer() = server.stop(0)

    private fun start(androidId: String = "a1b2c3d4e5f6"): ActivationActivity {
        // Set before building, since the code and device ID shown are derived from it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, androidId)
        return Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
    }

    private fun text(activity: ActivationActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // Lets the polling thread answer and its update reach the screen.
    private fun awaitMsg(activity: ActivationActivity, expected: String) {
        // At most 500 rounds of about 10 ms, roughly five seconds, before the final assert reports
        // the mismatch.
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (text(activity, R.id.txtMsg) == expected) break
            Thread.sleep(10)
        }
        assertEquals(expected, text(activity, R.id.txtMsg))
    }

    /**
     * For a1b2c3d4e5f6 the code is the last six characters upper-cased, D4E5F6, and the ID is
     * split into colon-separated pairs. 9f1 is zero-padded to 0009F1 and splits as 9f:1.
     */
    @Test fun showsCodeAndDeviceId() {
        var activity = start()
        assertEquals("D4E5F6", text(activity, R.id.txtCode))
        assertEquals("ID do Dispositivo: a1:b2:c3:d4:e5:f6", text(activity, R.id.txtDeviceId))
        activity = start("9f1")
        assertEquals("0009F1", text(activity, R.id.txtCode))
        assertEquals("ID do Dispositivo: 9f:1", text(activity, R.id.txtDeviceId))
    }

    @Test fun pollsEverySecond() {
        val activity = start()
        awaitMsg(activity, "Aguardando ativação...\nCódigo: D4E5F6")
        answer = """{"status":"blocked"}"""
        // Advancing the looper one second triggers the next poll, which picks up the blocked
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMsg(activity, "O código D4E5F6 está bloqueado. Contate o suporte.")
    }

    @Test fun pastExpirationShowsMessageAndStays() {
        answer = """{"status":"active","expiration_date":"2020-01-31"}"""
        val activity = start()
        awaitMsg(activity, "Seu acesso expirou em 2020-01-31.")
        // Expiry leaves the activity open rather than finishing it.
        assertFalse(activity.isFinishing)
    }

    @Test fun badAnswersShowError() {
        // A date not in year-month-day form and a non-JSON body both give the same error.
        for (body in listOf("""{"status":"active","expiration_date":"31/12/2099"}""", "not json")) {
            answer = body
            awaitMsg(start(), "Erro ao verificar ativação. Tente novamente.")
        }
    }
}
