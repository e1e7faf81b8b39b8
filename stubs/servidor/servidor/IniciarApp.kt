// The start of the app on this machine, in place of a phone and its system: starts the stub server
// (ServidorStub) and points the app at it, then does the host's part under Robolectric. It opens the
// launcher LoginActivity, types a seeded rider's e-mail and password and taps Entrar, opens the
// screen the app asks for, starts the GpsService that the map asks for, feeds GPS positions to
// Android's location provider, taps the avatar and the menu's blocks, and saves a screenshot of each
// screen in target/telas/. Run it with: mvn test -Dtest=IniciarApp
package servidor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalvelio.gps.GpsService
import com.dalvelio.gps.LoginActivity
import com.dalvelio.gps.MainActivity
import com.dalvelio.gps.R
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the screens on the main thread and waits through esperar, which idles the main looper
 * every 20 ms until its condition holds and throws IllegalStateException after 15 seconds. foto
 * idles once more, then draws the view into an ARGB bitmap of the view's current size and writes
 * it as a PNG. The server base goes into both system properties before the login screen is built.
 * The menu loop reopens the dialog when it is no longer showing, then clicks the i-th child of the
 * grid's first row.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class IniciarApp {
    private val app = RuntimeEnvironment.getApplication()
    private val pasta = File("target/telas").apply { mkdirs() }

    @Test
    fun iniciar() {
        val servidor = ServidorStub()
        System.setProperty("dalvelio.api", servidor.base)
        System.setProperty("dalvelio.rota", servidor.base)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        esperar { login.findViewById<TextView>(R.id.txtSlogan).text != "Dalvelio GPS" }
        login.findViewById<EditText>(R.id.edtEmail).setText("ana@dalvelio.example")
        login.findViewById<EditText>(R.id.edtSenha).setText("pedal123")
        foto(login.window.decorView, "1-login")
        login.findViewById<View>(R.id.btnEntrar).performClick()
        var proxima: Intent? = null
        esperar { shadowOf(login).nextStartedActivity?.also { proxima = it } != null }

        val mapa = Robolectric.buildActivity(MainActivity::class.java, proxima).setup().get()
        val servico = Robolectric.buildService(GpsService::class.java, shadowOf(app).nextStartedService).create()
        servico.startCommand(0, 1)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -17.6912; longitude = -42.5118; accuracy = 8f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        esperar { mapa.findViewById<TextView>(R.id.txtStatus).text.contains("no mapa") }
        println("Mapa: " + mapa.findViewById<TextView>(R.id.txtStatus).text.toString().replace("\n", " / "))
        foto(mapa.window.decorView, "2-mapa")

        mapa.findViewById<View>(R.id.imgAvatar).performClick()
        val menu = ShadowDialog.getLatestDialog()
        esperar { menu.isShowing }
        foto(menu.window!!.decorView, "3-menu")
        for ((i, nome) in listOf("4-status", "5-carteirinha", "6-perfil").withIndex()) {
            if (!menu.isShowing) mapa.findViewById<View>(R.id.imgAvatar).performClick()
            (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.menuGrade).getChildAt(0) as ViewGroup).getChildAt(i).performClick()
            val tela = shadowOf(mapa).nextStartedActivity
            val sub: Activity = Robolectric.buildActivity(Class.forName(tela.component!!.className) as Class<Activity>, tela).setup().get()
            esperar { sub.findViewById<View>(R.id.carregando).visibility == View.GONE }
            shadowOf(Looper.getMainLooper()).idle()
            foto(sub.window.decorView, nome)
        }
        println("Telas salvas em " + pasta.absolutePath + ": " + pasta.list()!!.sorted())
        servico.destroy()
        servidor.parar()
    }

    private fun esperar(cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < fim) { "a tela não chegou ao estado esperado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun foto(v: View, nome: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(pasta, "$nome.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
