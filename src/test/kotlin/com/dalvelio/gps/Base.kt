/*
 * Shared Robolectric harness for the app's tests. Before each test it starts a fresh ServidorStub
 * and points the "dalvelio.api" and "dalvelio.rota" properties at it. It also grants the
 * permissions and resets the global state objects. After each test it closes every screen it
 * opened, destroys the service and stops the stub. A typical test calls abrirMapa, which logs in,
 * starts MainActivity and GpsService, feeds one GPS fix and waits for a sync. The test then moves
 * time with posicao, sincronizar and esperar, and reads the UI through the view and dialog helpers
 * below.
 */
package com.dalvelio.gps

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVibrator
import servidor.ServidorStub

/** Each test: a fresh stub server that the app points at, location permission granted, and the
 *  host's part (starting the activities and the service that the app asks for). */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    val app = RuntimeEnvironment.getApplication()!!
    lateinit var servidor: ServidorStub
    /**
     * Null until iniciarServico first runs, then kept, so later start commands reach the same
     * service instance.
     */
    var servico: ServiceController<GpsService>? = null
    lateinit var controle: ActivityController<MainActivity>
    /**
     * Wall-clock start of the test; fix times are offsets from it, and stored rides in PedalTest
     * are dated relative to it.
     */
    val t0 = System.currentTimeMillis()

    @Before
    fun subir() {
        servidor = ServidorStub()
        // Tests replace these properties with a closed local port to simulate having no internet,
        // and set them back to servidor.base afterwards.
        System.setProperty("dalvelio.api", servidor.base)
        System.setProperty("dalvelio.rota", servidor.base)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // the app's state lives in objects, which outlive one test in the same class loader
        Estado.local.value = null; Estado.membros.value = emptyList(); Estado.sos.value = emptyList()
        Estado.pedal.value = Pedal(); Estado.conectado.value = true; Estado.aviso.value = null; Estado.sair.value = false
        // Reset here because EntrarTest expects the visible-screen count to be exactly 1 after
        // opening a single screen.
        Atualizacao.disponivel.value = null; Visibilidade.visiveis = 0
        ShadowVibrator.reset()
    }

    /** screens opened by this test; closed after it, so that none keeps collecting the app's state. */
    private val abertas = ArrayList<ActivityController<*>>()

    @After
    fun descer() {
        abertas.forEach { it.close() }
        // Null when the test never started the service.
        servico?.destroy()
        servidor.parar()
    }

    /** a stored login, as LoginActivity leaves it. */
    fun entrar(email: String = "ana@dalvelio.example", senha: String = "pedal123"): String {
        // Logs in against the stub and stores the token, id and name, so screens opened afterwards
        // find a session.
        val u = Api.login(email, senha, "teste")
        Prefs.salvarLogin(app, u.getString("token"), u.getJSONObject("usuario").getInt("id"), u.getJSONObject("usuario").getString("nome"))
        return u.getString("token")
    }

    /** the map with the service it starts; the first position then a sync. */
    fun abrirMapa(lat: Double = -17.6912, lng: Double = -42.5118): MainActivity {
        entrar()
        // setup() takes the activity through create, start and resume, and adding it to abertas
        // makes sure descer closes it.
        controle = Robolectric.buildActivity(MainActivity::class.java).setup().also { abertas += it }
        val a = controle.get()
        iniciarServico()
        // Passing a non-finite latitude, such as Double.NaN, skips the first fix so the map opens
        // with no position.
        if (lat.isFinite()) posicao(lat, lng)
        sincronizar(a)
        return a
    }

    /**
     * By default it takes the next service start the app asked for; passing another intent, such
     * as the notification's stop action, delivers that intent instead.
     */
    fun iniciarServico(intent: Intent? = shadowOf(app).nextStartedService) {
        if (servico == null) servico = Robolectric.buildService(GpsService::class.java, intent).create()
        // Every call runs onStartCommand again on the same instance, with flags 0 and start id 1.
        servico!!.withIntent(intent).startCommand(0, 1)
    }

    /** a GPS fix; the provider passes on at most one fix per interval that GpsService asks for. */
    fun posicao(lat: Double, lng: Double, seg: Long = 0, precisao: Float = 8f) {
        // Moving the main looper 5 s forward first lets the provider's interval pass, so this fix
        // is not dropped for coming too soon after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            // The fix time is t0 plus seg seconds; for example, seg = 10 gives t0 + 10 000 ms.
            it.latitude = lat; it.longitude = lng; it.accuracy = precisao; it.time = t0 + seg * 1000
            // Set to the current elapsed time so the fix reads as fresh.
            it.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        ocioso()
    }

    /** the next sync of the service's loop, and its answer on the map. */
    fun sincronizar(a: MainActivity) {
        val antes = a.texto(R.id.txtStatus)
        // Sixteen seconds of main-looper time is meant to carry the service's loop into its next
        // sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // A change in the status text marks the answer's arrival; runCatching swallows the
        // timeout, so a sync that leaves the text unchanged still returns after 3 s.
        runCatching { esperar(3_000) { a.texto(R.id.txtStatus) != antes } }
        Thread.sleep(50) // the rest of the same answer (SOS, notice) is set right after the riders
        ocioso()
    }

    fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Real time is used, not looper time, because the app's network work runs on other threads;
     * between checks it runs pending main-looper tasks and sleeps 10 ms, and once ms have passed
     * check throws IllegalStateException.
     */
    fun esperar(ms: Long = 10_000, cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            ocioso()
            Thread.sleep(10)
        }
    }

    fun <T : Activity> abrir(c: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(c, intent).setup().also { abertas += it }.get()

    fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idling after the click runs the work posted by the handlers before the test asserts
     * anything.
     */
    fun Activity.tocar(id: Int) { findViewById<View>(id).performClick(); ocioso() }
    fun Activity.proxima(): Intent? = shadowOf(this).nextStartedActivity

    fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    fun mensagem() = dialogo().findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun botao(qual: Int) { dialogo().getButton(qual).performClick(); ocioso() }
    /**
     * The labels are the adapter items' toString values, in display order.
     */
    fun itens() = dialogo().listView.let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it).toString() } }
    /**
     * Taps row i the way a list click does, with no view and item id 0.
     */
    fun item(i: Int) { dialogo().listView.let { it.performItemClick(null, i, 0) }; ocioso() }

    /** waits for a dialog whose message holds the text. */
    fun esperarMensagem(trecho: String) = esperar { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains(trecho) == true }

    /** the menu sheet, and its grid's blocks in order. */
    fun menu(a: MainActivity): Dialog { a.tocar(R.id.imgAvatar); return ShadowDialog.getLatestDialog() }
    /**
     * The grid holds rows, and each row's LinearLayout children are the blocks; flattening them
     * row by row makes index i count across the whole grid in child order.
     */
    fun blocos(m: Dialog) = m.findViewById<ViewGroup>(R.id.menuGrade).let { g -> (0 until g.childCount).flatMap { (g.getChildAt(it) as ViewGroup).children.filterIsInstance<LinearLayout>() } }
    fun bloco(a: MainActivity, i: Int) { blocos(menu(a))[i].performClick(); ocioso() }
    fun titulo() = dialogo().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * Collects, depth first, the text of every TextView under v.
     */
    fun textos(v: View): List<String> = if (v is ViewGroup) v.children.flatMap { textos(it) }.toList() else listOfNotNull((v as? TextView)?.text?.toString())

    /** starts a ride from the map's button, past the battery dialog. */
    fun iniciarPedal(a: MainActivity) {
        a.tocar(R.id.btnPedal)
        // The dialog is closed only if one is showing, so the same helper works whether or not the
        // start shows it.
        if (ShadowDialog.getLatestDialog()?.isShowing == true) { ShadowDialog.getLatestDialog().dismiss(); ocioso() }
    }

    /** a straight track south, a point every [passo] degrees (0.0009, about 100 m) and 10 s. */
    fun pedalar(de: Int, ate: Int, passo: Double = 0.0009) { for (i in de until ate) posicao(-17.6912 - i * passo, -42.5118, seg = i * 10L) }

    fun MainActivity.marcadores() = findViewById<org.osmdroid.views.MapView>(R.id.mapa).overlays.filterIsInstance<Marker>().map { it.title }
}
