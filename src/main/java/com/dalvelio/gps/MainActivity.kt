/*
 * Runs the main map screen on an osmdroid map. It shows the user's own position, the other group
 * members, open SOS alerts, a dashed or solid line to a selected member, and an optional group
 * route. Shared values are read from Estado. The collectors started in onCreate run only while the
 * screen is at least STARTED, and the public mostrar* methods redraw the map from the values they
 * receive. User actions go out through GpsService.comando or coroutines on lifecycleScope. Line
 * overlays go in at index 0 so they stay under the markers. Downloaded photos and built icons are
 * cached in maps, and each cached photo triggers a full redraw when it arrives.
 */
package com.dalvelio.gps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Every view is bound in onCreate, so any method that touches the lateinit views must run after
 * the login check there has passed.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mapa: MapView
    private lateinit var txtStatus: TextView
    private lateinit var faixaSos: TextView
    private lateinit var faixaAviso: TextView
    private lateinit var painelSel: View
    private lateinit var txtSelNome: TextView
    private lateinit var txtSelInfo: TextView
    private lateinit var painelPedal: View
    private lateinit var txtTempo: TextView
    private lateinit var txtKm: TextView
    private lateinit var txtVel: TextView
    private lateinit var btnPedal: MaterialButton
    private lateinit var btnSos: MaterialButton
    private lateinit var btnLista: MaterialButton
    /**
     * Created on the first GPS fix and reused after that, so there is never more than one "Você"
     * marker.
     */
    private var meuMarcador: Marker? = null
    /**
     * Becomes true on the first fix, so the hard zoom and recentre happen only once per activity
     * instance.
     */
    private var centralizou = false
    /**
     * True while the camera follows the user. The first drag sets it false, and the aim button
     * sets it true again.
     */
    private var seguindo = true

    // O mapa segue o usuário até ele arrastar. Arrastar solta a câmera;
    // o botão de mira volta a seguir.
    private lateinit var btnCentro: MaterialButton
    /**
     * Other members' markers, keyed by member id. mostrarMembros adds and removes entries so the
     * map matches the latest list.
     */
    private val marcadores = HashMap<Int, Marker>()
    /**
     * Keyed by the SOS id (Sos.id), not the user id, so each open alert has its own marker.
     */
    private val marcadoresSos = HashMap<Int, Marker>()
    /**
     * Member id whose panel is open, or null when no panel is shown. Most selection code returns
     * early when it is null.
     */
    private var selecionado: Int? = null
    private val fotos = HashMap<String, Bitmap>()       // imagens baixadas por URL
    /**
     * URLs already queued for download, so a photo is never requested twice. A URL stays here even
     * if its download returned null.
     */
    private val baixando = HashSet<String>()
    /**
     * Built marker drawables, keyed by a string that changes whenever the look should change, so
     * identical icons are not rebuilt on each update.
     */
    private val icones = HashMap<String, Drawable>()    // ícones cacheados por chave de estilo
    /**
     * Empty until the member list includes an entry with eu set. An empty URL makes foto() return
     * null, which falls back to the default icon.
     */
    private var minhaFotoUrl = ""                     // foto do próprio usuário
    /**
     * SOS ids that have already made the phone vibrate during this activity's life. It is never
     * cleared, so each alert vibrates at most once.
     */
    private val sosAvisados = HashSet<Int>()
    private lateinit var imgSelFoto: ImageView
    private lateinit var txtSelVel: TextView
    private lateinit var txtSelVelRot: TextView
    private lateinit var txtSelRota: TextView
    /**
     * Last route returned for the current selection. It is cleared when the selection changes, so
     * a route to the wrong person is never drawn.
     */
    private var rotaSel: Api.Rota? = null
    // Marca de onde para onde e quando a rota até o selecionado foi pedida,
    // para não pedir de novo sem necessidade.
    private var rotaBuscando = false
    /**
     * Both ends of the last route request, as [lat, lng]. Comparing against them decides whether a
     * new request is needed.
     */
    private var rotaPedidaDe: DoubleArray? = null
    private var rotaPedidaPara: DoubleArray? = null
    /**
     * Wall-clock time in ms of the last route request, used for the 30 s freshness check.
     */
    private var rotaPedidaEm = 0L
    // Rota do grupo desenhada no mapa.
    private var rotaLinha: Polyline? = null
    /**
     * Start and end markers of the group route, kept so limparRota can take them off the map.
     */
    private val rotaMarcas = ArrayList<Marker>()
    /**
     * Non-null exactly while a group route is drawn. It adds a "Rota:" line to the status and a
     * "stop following" entry to the menu.
     */
    private var rotaNome: String? = null
    /**
     * Single polyline to the selected member. It is reused between updates and removed on
     * deselect.
     */
    private var linha: Polyline? = null
    /**
     * pt-BR locale used for every number and time format here, so decimals print with a comma
     * (1500 m becomes "1,5 km").
     */
    val br = Locale("pt", "BR")

    /**
     * Makes the battery dialog show at most once per activity instance before a pedal starts.
     */
    private var avisouBateria = false
    /**
     * Id of the last notice that vibrated. Any different id vibrates once, and since it starts at
     * 0, a notice with id 0 never vibrates.
     */
    private var avisoVisto = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved token the screen goes straight to login. Calling finish() inside onCreate
        // skips onStart, onResume and onPause, so the unbound views and map are never touched.
        if (Prefs.token(this).isEmpty()) { irLogin(); return }

        // osmdroid's configuration is loaded before setContentView inflates the MapView, so the
        // map starts with these settings.
        val cfg = Configuration.getInstance()
        cfg.load(applicationContext, getSharedPreferences("osmdroid", MODE_PRIVATE))
        // The tile servers get the package name as the HTTP user agent.
        cfg.userAgentValue = packageName
        // Tile files and osmdroid data are kept under the app cache dir, so the system may clear
        // them.
        cfg.osmdroidBasePath = File(cacheDir, "osmdroid")
        cfg.osmdroidTileCache = File(cacheDir, "osmdroid/tiles")

        setContentView(R.layout.activity_main)
        mapa = findViewById(R.id.mapa)
        txtStatus = findViewById(R.id.txtStatus)
        faixaSos = findViewById(R.id.faixaSos)
        faixaAviso = findViewById(R.id.faixaAviso)
        painelSel = findViewById(R.id.painelSel)
        txtSelNome = findViewById(R.id.txtSelNome)
        txtSelInfo = findViewById(R.id.txtSelInfo)
        painelPedal = findViewById(R.id.painelPedal)
        txtTempo = findViewById(R.id.txtTempo)
        txtKm = findViewById(R.id.txtKm)
        txtVel = findViewById(R.id.txtVel)
        btnPedal = findViewById(R.id.btnPedal)
        btnSos = findViewById(R.id.btnSos)
        btnLista = findViewById(R.id.btnLista)

        mapa.setTileSource(TileSourceFactory.MAPNIK)
        mapa.setMultiTouchControls(true)
        // Built-in zoom buttons are hidden, so zoom only changes by pinch or by code.
        mapa.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        mapa.controller.setZoom(14.0)
        // Centro inicial fixo; a câmera vai para o usuário na primeira
        // posição do GPS.
        mapa.controller.setCenter(GeoPoint(-17.69, -42.51))

        btnCentro = findViewById(R.id.btnCentro)
        imgSelFoto = findViewById(R.id.imgSelFoto)
        txtSelVel = findViewById(R.id.txtSelVel)
        txtSelVelRot = findViewById(R.id.txtSelVelRot)
        txtSelRota = findViewById(R.id.txtSelRota)
        btnCentro.setOnClickListener {
            val l = Estado.local.value
            // Until the first fix there is nothing to centre on, so the follow mode stays
            // unchanged.
            if (l == null) { Toast.makeText(this, "Ainda procurando o sinal do GPS…", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            seguindo = true
            mapa.controller.animateTo(GeoPoint(l.latitude, l.longitude))
            // 16.5 is the same zoom used for the first automatic centring in mostrarEu.
            mapa.controller.setZoom(16.5)
            Toast.makeText(this, "Seguindo você no mapa", Toast.LENGTH_SHORT).show()
            pintarMira()
        }
        // Arrastar o mapa solta a câmera.
        mapa.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_MOVE && seguindo) {
                // Only ACTION_MOVE releases the camera, so a plain tap on a marker keeps following
                // on.
                seguindo = false
                pintarMira()
            }
            // Returning false lets the map still handle the gesture itself, so the drag pans
            // normally.
            false
        }
        // Paints the aim icon once at startup to match the initial seguindo value of true.
        pintarMira()

        // The avatar opens the menu. It is drawn at 44 dp right away, using initials until a photo
        // is cached.
        imgAvatar = findViewById<ImageView>(R.id.imgAvatar).apply { setOnClickListener { menu() } }
        atualizarAvatar()
        findViewById<MaterialButton>(R.id.btnSelFechar).setOnClickListener { desselecionar() }
        findViewById<MaterialButton>(R.id.btnSelRota).setOnClickListener { rotaAteSelecionado() }
        btnLista.setOnClickListener { listaDalvelio() }
        btnPedal.setOnClickListener { alternarPedal() }
        btnSos.setOnClickListener { botaoSos() }

        // Escuta o Estado enquanto a tela está visível.
        lifecycleScope.launch {
            // iniciarColetas runs each time the activity reaches STARTED and is cancelled when it
            // drops below, so nothing updates views while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) { iniciarColetas(this@MainActivity) }
        }
    }

    /**
     * Permissions are checked on every start, so a permission granted in system settings starts
     * the service on return.
     */
    override fun onStart() { super.onStart(); verificarPermissoes() }

    override fun onResume() {
        super.onResume()
        // The osmdroid MapView has to be told about resume and pause to manage its tile loading.
        mapa.onResume()
        // Versão obrigatória já conhecida: o aviso volta na hora.
        // Senão, verifica de novo depois de 1,5 s.
        val pendente = Atualizacao.disponivel.value
        // Only a mandatory update known in memory is shown at once. Otherwise a fresh check runs
        // 1.5 s later, and the delay is cancelled if the activity is destroyed first.
        if (pendente != null && pendente.obrigatoria) {
            Atualizacao.mostrar(this, pendente)
        } else {
            lifecycleScope.launch {
                kotlinx.coroutines.delay(1500)
                Atualizacao.verificar(this@MainActivity)
            }
        }
    }

    /**
     * The map is paused before super.onPause, the reverse of the order used in onResume.
     */
    override fun onPause() { mapa.onPause(); super.onPause() }

    /**
     * Registered as a field initializer, because ActivityResult launchers must be registered
     * before the activity is STARTED.
     */
    private val pedirPermissao = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true || r[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // The third check covers a request that asked only for notifications: the result map
            // then lacks the location keys, but location is already granted. A notification
            // refusal alone still starts the service.
            GpsService.comando(this, GpsService.INICIAR)
        else
            AlertDialog.Builder(this)
                .setTitle("Localização necessária")
                .setMessage("Sem a permissão de localização o app não consegue mostrar você no mapa nem gravar o pedal.")
                .setPositiveButton("Tentar de novo") { _, _ -> verificarPermissoes() }
                .setNegativeButton("Agora não", null).show()
    }

    private fun verificarPermissoes() {
        val permissoes = ArrayList<String>()
        // Fine and coarse are requested together, so the user can choose approximate location. The
        // callback accepts either one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissoes.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissoes.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions it is
        // never asked for.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            permissoes.add(Manifest.permission.POST_NOTIFICATIONS)
        // With nothing missing, the service is started directly without any dialog.
        if (permissoes.isEmpty()) GpsService.comando(this, GpsService.INICIAR)
        else pedirPermissao.launch(permissoes.toTypedArray())
    }

    // Marcador do próprio usuário; centraliza na primeira posição e depois
    // segue enquanto a câmera não foi solta.
    fun mostrarEu(l: Location) {
        // Called on every fix. It creates the marker on the first call and afterwards only moves
        // it and refreshes its icon.
        val ponto = GeoPoint(l.latitude, l.longitude)
        var m = meuMarcador
        if (m == null) {
            m = Marker(mapa)
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            m.title = "Você"
            mapa.overlays.add(m)
            meuMarcador = m
        }
        m.position = ponto
        // The icon is set on every call, so a photo that arrives later replaces the default dot.
        // iconeEu caches it, so this costs no new build.
        m.icon = iconeEu()
        // The first fix jumps straight there without animation. Later fixes animate only while
        // following, so a user who dragged away is not pulled back.
        if (!centralizou) {
            centralizou = true
            mapa.controller.setZoom(16.5)
            mapa.controller.setCenter(ponto)
        } else if (seguindo) {
            mapa.controller.animateTo(ponto)
        }
        // The distance and line to the selected member depend on the user's own position, so they
        // are recomputed on each fix.
        if (selecionado != null) atualizarSelecionado()
        atualizarStatus()
        mapa.invalidate()
    }

    // -------- apresentação --------

    // Foto por URL: baixa em segundo plano na 1ª vez e redesenha assim que
    // a imagem chega.
    private val ancoras = HashMap<String, Float>()   // fração vertical da âncora das etiquetas de velocidade, por chave de cache
    /**
     * Returns the cached bitmap, or null while it is missing. In that case, callers draw initials
     * or a default icon until the redraw below replaces them.
     */
    private fun foto(url: String): Bitmap? {
        if (url.isEmpty()) return null
        fotos[url]?.let { return it }
        // HashSet.add returns false for a URL already queued, so only the first caller starts a
        // download.
        if (baixando.add(url)) lifecycleScope.launch {
            // Decoding runs on the IO dispatcher. The coroutine then resumes on the main thread,
            // so the caches and views below are touched only from the UI thread.
            val b = withContext(Dispatchers.IO) { carregarFoto(url) }
            if (b != null) {
                // Once cached, the avatar, member markers and own marker are redrawn, and their
                // calls to foto() now get the bitmap. A null result caches nothing.
                fotos[url] = b
                atualizarAvatar()
                mostrarMembros(Estado.membros.value)
                Estado.local.value?.let { mostrarEu(it) }
            }
        }
        return null
    }

    /**
     * Readings under 3 km/h count as stopped, so GPS jitter while standing still does not show a
     * speed tag (2.9 km/h reads "PARADO").
     */
    private fun emMovimento(mb: Membro) = mb.velKmh >= 3.0

    // Devolve o ícone de um bikeiro e a âncora vertical, cacheados por chave
    // de estilo. Etiqueta de velocidade só aparece com movimento.
    private fun iconeMembro(mb: Membro, cor: Int): Pair<Drawable, Float> {
        // A null bitmap makes the icon fall back to initials, and the key then holds the initials
        // instead of the URL.
        val bmp = foto(mb.foto)
        // Speed is rounded to whole km/h and forced to 0 when stopped. A stopped member's key then
        // never changes with the speed noise.
        val kmh = if (emMovimento(mb)) Math.round(mb.velKmh).toInt() else 0
        // Example key: member 7 with a photo, moving at 12.4 km/h, gives "7|<color>|<url>|12". A
        // new speed, color or photo builds a new icon.
        val chave = "${mb.id}|$cor|${if (bmp != null) mb.foto else mb.iniciais}|$kmh"
        // On a cache miss the pin is built, a "N km/h" tag is added when moving, and the drawable
        // is stored.
        return (icones[chave] ?: run {
            val base = if (bmp != null) Icones.pinoFoto(this, bmp, cor) else Icones.pino(this, mb.iniciais, cor)
            val item = if (kmh > 0) Icones.comEtiqueta(this, base, "$kmh km/h", cor)
                       else Pair(base, 0.5f)
            // Only tagged icons store an anchor. Untagged ones fall back to 0.5, the vertical
            // centre, when the pair is returned.
            if (kmh > 0) ancoras[chave] = item.second
            item.first.also { icones[chave] = it }
        }) to (ancoras[chave] ?: 0.5f)
    }

    private fun iconeEu(): Drawable {
        val bmp = foto(minhaFotoUrl)
        // Without a photo, one shared "eu" icon is cached and reused.
        if (bmp == null) return icones["eu"] ?: Icones.eu(this).also { icones["eu"] = it }
        // The key includes the URL, so a new profile photo builds a new icon instead of reusing
        // the old one.
        val chave = "eu|$minhaFotoUrl"
        return icones[chave] ?: Icones.pinoFoto(this, bmp, Color.parseColor("#1E6FD9"), 40)
            .also { icones[chave] = it }
    }

    // Cor do marcador: laterita = SOS, morro = gravando pedal, âmbar = os demais.
    private fun corMembro(mb: Membro, sosIds: Set<Int>): Int = when {
        // Checks run in order, so a member with an open SOS shows the SOS color even while
        // recording a pedal.
        mb.id in sosIds -> ContextCompat.getColor(this, R.color.laterita)
        mb.pedalando -> ContextCompat.getColor(this, R.color.morro)
        else -> Color.parseColor("#C98200")
    }

    // Reconcilia os marcadores de bikeiro com a lista do grupo: atualiza os
    // existentes, cria os novos e remove os que saíram.
    fun mostrarMembros(lista: List<Membro>) {
        // Set of user ids with an open SOS, used to color their member markers.
        val sosIds = Estado.sos.value.map { it.usuarioId }.toSet()
        val vistos = HashSet<Int>()
        for (mb in lista) {
            // The user's own entry gets no member marker, since mostrarEu draws it. Only a changed
            // photo URL is taken from it, and that refreshes the avatar and own marker.
            if (mb.eu) {
                if (mb.foto != minhaFotoUrl) { minhaFotoUrl = mb.foto; atualizarAvatar(); Estado.local.value?.let { mostrarEu(it) } }
                continue
            }
            vistos.add(mb.id)
            var m = marcadores[mb.id]
            if (m == null) {
                m = Marker(mapa)
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Returning true marks the tap as handled by this listener.
                m.setOnMarkerClickListener { _, _ ->
                    selecionar(mb.id)
                    true
                }   // tocar no bikeiro abre o painel de seleção
                mapa.overlays.add(m)
                marcadores[mb.id] = m
            }
            m.position = GeoPoint(mb.lat, mb.lng)
            val (icone, ancora) = iconeMembro(mb, corMembro(mb, sosIds))
            m.icon = icone
            m.setAnchor(Marker.ANCHOR_CENTER, ancora)   // âncora vertical conforme o ícone (com ou sem etiqueta)
            m.title = mb.nome
        }
        // The keys are first copied into a filtered list, so removing entries from the map during
        // forEach is allowed.
        marcadores.keys.filter { it !in vistos }.forEach { mapa.overlays.remove(marcadores[it]); marcadores.remove(it) }
        if (selecionado != null) atualizarSelecionado()
        // The list button shows how many other members were in this update, not counting the user.
        btnLista.text = vistos.size.toString()
        atualizarStatus()
        mapa.invalidate()
    }

    /**
     * Builds two lines (plus a third while a group route is drawn) from the current Estado values,
     * so it can be called after any change.
     */
    fun atualizarStatus() {
        val membros = Estado.membros.value
        val outros = membros.count { !it.eu }
        var base = when {
            Estado.local.value == null -> "Procurando GPS…"
            outros == 0 -> "Só você no mapa agora"
            outros == 1 -> "1 bikeiro no mapa"
            else -> "$outros dalvelio no mapa"
        }
        if (!Estado.conectado.value) base += " (sem internet)"
        val pedal = if (Estado.pedal.value.ativo) "● Gravando pedal" else "Só localização, não está gravando"
        val rotaInfo = rotaNome?.let { "\nRota: $it" } ?: ""
        txtStatus.text = "$base\n$pedal$rotaInfo"
    }

    // -------- seleção --------

    private fun selecionar(uid: Int) {
        // Pessoa nova selecionada: descarta o percurso antigo até que o novo
        // chegue. Mesma pessoa reconfirmada não deixa o mapa piscar.
        if (selecionado != uid) {
            // Reselecting the same member keeps the current route, so the line does not briefly
            // switch back to the dashed straight line.
            rotaSel = null
            rotaPedidaDe = null
            rotaPedidaPara = null
        }
        // The panel is filled before the camera moves, so it shows data at once even if the member
        // has no position in the current list.
        selecionado = uid
        painelSel.visibility = View.VISIBLE
        atualizarSelecionado()
        // Centraliza a câmera na pessoa tocada.
        Estado.membros.value.firstOrNull { it.id == uid }?.let {
            mapa.controller.animateTo(GeoPoint(it.lat, it.lng))
        }
    }

    /**
     * Clearing the request ends as well means the next selection always asks for a fresh route.
     */
    private fun desselecionar() {
        selecionado = null
        rotaSel = null
        rotaPedidaDe = null
        rotaPedidaPara = null
        painelSel.visibility = View.GONE
        linha?.let { mapa.overlays.remove(it) }
        linha = null
        mapa.invalidate()
    }

    private fun direcao(graus: Float): String {
        val pontos = arrayOf("norte", "nordeste", "leste", "sudeste", "sul", "sudoeste", "oeste", "noroeste")
        // Normalizes the bearing to 0..360, then shifts it by half a 45° sector and divides. For
        // example, -30° becomes 330°, then 352.5/45 = 7 gives "noroeste", and 350° gives 372.5/45
        // = 8, then 8 % 8 = 0 gives "norte".
        return pontos[((((graus % 360 + 360) % 360) + 22.5f) / 45f).toInt() % 8]
    }

    /**
     * Under 1000 m the meters are truncated, so 999.6 shows "999 m". From 1000 m on, one decimal
     * km is shown in pt-BR, so 1500 shows "1,5 km".
     */
    private fun distanciaTexto(m: Float) =
        if (m < 1000) "${m.toInt()} m" else String.format(br, "%.1f km", m / 1000f)

    /**
     * Blue means the camera is following. The neutral ink color means it has been released by a
     * drag.
     */
    private fun pintarMira() {
        btnCentro.iconTint = ColorStateList.valueOf(
            if (seguindo) Color.parseColor("#1E6FD9")
            else ContextCompat.getColor(this, R.color.tinta)
        )
    }

    /** Atualiza o painel e a linha até o bikeiro selecionado; chamado a cada
     *  atualização dos membros e da própria posição. Linha sólida azul quando
     *  há caminho calculado, tracejada laterita quando ainda é uma reta. */
    private fun atualizarSelecionado() {
        // Does nothing when no one is selected, so callers can call it without checking first.
        val uid = selecionado ?: return
        val alvo = Estado.membros.value.firstOrNull { it.id == uid }
        // The panel stays open with a notice when the member leaves the list. Without a target the
        // line is neither redrawn nor removed.
        if (alvo == null) {
            txtSelInfo.text = "Saiu do mapa (fechou o app ou ficou sem sinal)."
            txtSelVel.text = ""
            txtSelVelRot.text = ""
            return
        }
        txtSelNome.text = alvo.nome
        val bmp = foto(alvo.foto)
        // corMembro gets an empty SOS set here, so the panel's large pin shows only recording or
        // default colors, never the SOS color.
        imgSelFoto.setImageDrawable(
            if (bmp != null) Icones.pinoFoto(this, bmp, corMembro(alvo, emptySet()), 54)
            else Icones.pino(this, alvo.iniciais, corMembro(alvo, emptySet()), 54)
        )
        if (emMovimento(alvo)) {
            txtSelVel.text = Math.round(alvo.velKmh).toString()
            txtSelVelRot.text = "KM/H"
            txtSelVel.setTextColor(ContextCompat.getColor(this, R.color.morro_esc))
        } else {
            txtSelVel.text = "—"
            txtSelVelRot.text = "PARADO"
            txtSelVel.setTextColor(ContextCompat.getColor(this, R.color.tinta2))
        }
        val partes = ArrayList<String>()
        partes.add(if (alvo.pedalando) "gravando pedal" else if (emMovimento(alvo)) "em movimento" else "parado")
        // haSeg is seconds since the member's last update. Under 60 it shows "agora", and 150
        // shows "há 2 min" by integer division.
        partes.add(if (alvo.haSeg < 60) "agora" else "há ${alvo.haSeg / 60} min")
        // Battery is shown only for values from 0 to 100, so any value outside that range is left
        // out of the panel.
        if (alvo.bateria in 0..100) partes.add("bateria ${alvo.bateria}%")
        txtSelInfo.text = partes.joinToString(" · ")

        val meu = Estado.local.value
        if (meu == null) {
            txtSelRota.text = "Esperando o seu GPS para calcular o caminho."
            return
        }
        val res = FloatArray(2)
        // res[0] is the straight-line distance in meters and res[1] the initial bearing in
        // degrees, which are used in the text below.
        Location.distanceBetween(meu.latitude, meu.longitude, alvo.lat, alvo.lng, res)

        // Pede rota nova quando um dos pontos andou mais de 40 m desde o
        // último pedido ou quando ele tem mais de 30 s, e não há outro pedido
        // em andamento.
        val medida = rotaSel
        val de = rotaPedidaDe
        val para = rotaPedidaPara
        // A request counts as current only while both ends are within 40 m of where they were
        // asked for. For example, the user moved 25 m but the target moved 50 m, so it is not
        // current.
        val pedidoAtual = de != null && para != null &&
            dist(de, doubleArrayOf(meu.latitude, meu.longitude)) <= 40f &&
            dist(para, doubleArrayOf(alvo.lat, alvo.lng)) <= 40f
        // The request after a route arrives finds the same ends and a new timestamp, so updating
        // from its own result does not start another request.
        val pedidoRecente = pedidoAtual &&
            System.currentTimeMillis() - rotaPedidaEm <= 30_000L
        // Only one request runs at a time. A newer target waits until the running request clears
        // rotaBuscando and a later update calls this again.
        if (!pedidoRecente && !rotaBuscando) {
            buscarRota(uid,
                doubleArrayOf(meu.latitude, meu.longitude),
                doubleArrayOf(alvo.lat, alvo.lng))
        }

        // Note added to the straight-line text while a request is running.
        val pedidaMas = if (rotaBuscando) "  ·  calculando o caminho…" else ""
        // A route needs at least two points to be drawn. Otherwise, and while none has arrived,
        // the dashed straight line is shown.
        if (medida != null && medida.pontos.size > 1) {
            desenharLinha(medida.pontos.map { GeoPoint(it[0], it[1]) }, tracejada = false)
            // The minutes are rounded and shown as at least 1, so a 20 s trip reads "~1 min".
            val min = maxOf(1, Math.round(medida.segundos / 60.0).toInt())
            txtSelRota.text = "${distanciaTexto(medida.metros.toFloat())} pelo caminho  ·  ~$min min de bike"
        } else {
            desenharLinha(listOf(GeoPoint(meu.latitude, meu.longitude), GeoPoint(alvo.lat, alvo.lng)), tracejada = true)
            txtSelRota.text = "${distanciaTexto(res[0])} em linha reta, a ${direcao(res[1])}$pedidaMas"
        }
        mapa.invalidate()
    }

    private fun dist(a: DoubleArray, b: DoubleArray): Float {
        val r = FloatArray(1)
        Location.distanceBetween(a[0], a[1], b[0], b[1], r)
        return r[0]
    }

    /**
     * Marks a request as running and records its ends and time before launching it, so calls
     * during the fetch see it as current.
     */
    private fun buscarRota(uid: Int, de: DoubleArray, para: DoubleArray) {
        rotaBuscando = true
        rotaPedidaEm = System.currentTimeMillis()
        rotaPedidaDe = de
        rotaPedidaPara = para
        lifecycleScope.launch {
            // The route fetch runs on IO. A null result leaves rotaSel null, so the dashed
            // straight line stays.
            val rota = withContext(Dispatchers.IO) { buscarRotaBike(de, para) }
            rotaBuscando = false
            // A result for someone who is no longer selected is dropped, but rotaBuscando was
            // already cleared, so a new request can start.
            if (selecionado != uid) return@launch
            rotaSel = rota
            atualizarSelecionado()
        }
    }

    private fun desenharLinha(pts: List<GeoPoint>, tracejada: Boolean) {
        var p = linha
        // The polyline is created once and then only restyled and given new points, so switching
        // between dashed and solid adds no new overlay.
        if (p == null) {
            p = Polyline(mapa)
            // A linha fica sempre embaixo da bolinha azul e dos marcadores
            // dos outros: posição 0 é a primeira camada, abaixo de tudo.
            mapa.overlays.add(0, p)
            linha = p
        }
        p.outlinePaint.color = if (tracejada) ContextCompat.getColor(this, R.color.laterita)
                               else Color.parseColor("#1E6FD9")
        p.outlinePaint.strokeWidth = if (tracejada) 6f else 11f
        p.outlinePaint.strokeCap = Paint.Cap.ROUND
        // 18 px dashes with 14 px gaps, starting at phase 0. The path effect is cleared to null
        // for the solid route.
        p.outlinePaint.pathEffect = if (tracejada) DashPathEffect(floatArrayOf(18f, 14f), 0f) else null
        p.setPoints(pts)
    }

    // A navegação passo a passo fica com o Google Maps instalado; sem ele,
    // cai no geo: genérico.
    private fun rotaAteSelecionado() {
        // With nothing selected, no member id matches null, so nothing opens.
        val alvo = Estado.membros.value.firstOrNull { it.id == selecionado } ?: return
        abrirNavegacao(alvo.lat, alvo.lng, alvo.nome)
    }

    private fun abrirNavegacao(lat: Double, lng: Double, nome: String) {
        // Marca que o app vai abrir outro app.
        Visibilidade.externo = true
        // The google.navigation URI opens Google Maps turn-by-turn, and mode=b asks for bicycling.
        val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng&mode=b"))
        try { startActivity(nav) }
        catch (e: Exception) {
            // The fallback geo: URI puts a pin at the point with the URL-encoded name as its
            // label. If no app handles either URI, a dialog says so.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(nome)})"))) }
            catch (e2: Exception) { aviso("Nenhum app de mapa encontrado no celular.") }
        }
    }

    private fun listaDalvelio() {
        val meu = Estado.local.value
        // Without a fix every distance is -1, and the dialog then leaves the distance out.
        val lista = Estado.membros.value.filter { !it.eu }.map { mb ->
            val d = if (meu != null) {
                val r = FloatArray(1)
                Location.distanceBetween(meu.latitude, meu.longitude, mb.lat, mb.lng, r)
                r[0]
            } else -1f
            mb to d
        }.sortedWith(ListaDalvelioComparator())
        // Only other members are listed. With none, a dialog explains instead of opening an empty
        // list.
        if (lista.isEmpty()) { aviso("Nenhum outro bikeiro com o app aberto agora."); return }
        val nomes = lista.map { (mb, d) ->
            val km = if (d >= 0) " (${distanciaTexto(d)})" else ""
            val mov = if (mb.pedalando) ", pedalando" else ""
            mb.nome + km + mov
        }
        AlertDialog.Builder(this).setTitle("Dalvelio no mapa")
            .setItems(nomes.toTypedArray()) { _, i -> selecionar(lista[i].first.id) }
            .setNegativeButton("Fechar", null).show()
    }

    // -------- pedal --------

    fun mostrarPedal(p: Pedal) {
        // Active pedals show the live panel and a white "stop" button. Inactive ones hide the
        // panel and show the "sol" colored "start" button.
        if (p.ativo) {
            painelPedal.visibility = View.VISIBLE
            // Time is measured from p.inicio to the current clock. For example, 3725 s formats as
            // "1:02:05".
            val seg = (System.currentTimeMillis() - p.inicio) / 1000
            txtTempo.text = String.format(br, "%d:%02d:%02d", seg / 3600, (seg % 3600) / 60, seg % 60)
            txtKm.text = String.format(br, "%.2f km", p.metros / 1000.0)
            txtVel.text = String.format(br, "%.0f km/h", p.velKmh)
            btnPedal.text = "Encerrar pedal"
            btnPedal.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            btnPedal.setTextColor(ContextCompat.getColor(this, R.color.tinta))
            btnPedal.setIconResource(R.drawable.ic_stop)
            btnPedal.iconTint = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.laterita))
        } else {
            painelPedal.visibility = View.GONE
            btnPedal.text = "Iniciar pedal"
            btnPedal.backgroundTintList = ContextCompat.getColorStateList(this, R.color.sol)
            btnPedal.setTextColor(ContextCompat.getColor(this, R.color.tinta))
            btnPedal.setIconResource(R.drawable.ic_play)
            btnPedal.iconTint = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.tinta))
        }
    }

    // Faixa de aviso da diretoria: some quando não há aviso ativo.
    // Vibra na 1ª vez que cada aviso novo aparece.
    fun mostrarAviso(a: Pair<Int, String>?) {
        // a is a pair of notice id and text. A null value hides the banner.
        if (a == null) { faixaAviso.visibility = View.GONE; return }
        faixaAviso.text = "📢 Aviso da diretoria: ${a.second}"
        faixaAviso.visibility = View.VISIBLE
        // Changes to the text alone never vibrate; only a new id does.
        if (a.first != avisoVisto) { avisoVisto = a.first; vibrar() }
    }

    // Pedal ainda ativo ao voltar ao app: pergunta se continua ou encerra.
    fun perguntarPedalRetomado() {
        val ped = Estado.pedal.value
        // Asks nothing if no pedal is running, or if the activity is closing and a dialog could
        // not be shown.
        if (!ped.ativo || isFinishing) return
        val hora = SimpleDateFormat("HH:mm", br).format(Date(ped.inicio))
        val km = String.format(br, "%.1f km", ped.metros / 1000.0)
        // Not cancelable, so the user must pick one. "Continuar gravando" just closes the dialog
        // and leaves the pedal running.
        AlertDialog.Builder(this)
            .setTitle("Pedal em andamento")
            .setMessage("Você tem um pedal gravando desde $hora ($km). Quer continuar gravando ou encerrar e salvar?")
            .setPositiveButton("Continuar gravando", null)
            .setNegativeButton("Encerrar e salvar") { _, _ -> GpsService.comando(this, GpsService.PEDAL_ENCERRAR) }
            .setCancelable(false)
            .show()
    }

    private fun alternarPedal() {
        val ped = Estado.pedal.value
        // A running pedal is only stopped after confirmation. Starting a pedal needs no
        // confirmation.
        if (ped.ativo) {
            AlertDialog.Builder(this)
                .setTitle("Encerrar pedal?")
                .setMessage("O pedal vai ser salvo no site e contar como atividade para a regra dos 60 dias.")
                .setPositiveButton("Encerrar e salvar") { _, _ -> GpsService.comando(this, GpsService.PEDAL_ENCERRAR) }
                .setNegativeButton("Continuar pedalando", null).show()
        } else {
            // Sem a bateria liberada, avisa uma vez antes de iniciar.
            val iniciar = PedalIniciar {
                // Recording is started even without a fix. The toast only warns that it waits for
                // the signal.
                if (Estado.local.value == null)
                    Toast.makeText(this, "Procurando o GPS: o pedal começa a gravar assim que o sinal chegar.", Toast.LENGTH_LONG).show()
                GpsService.comando(this, GpsService.PEDAL_INICIAR)
            }
            // Without the battery exemption, and only the first time in this activity, the battery
            // dialog is shown and given the start action. Otherwise the pedal starts at once.
            if (!Bateria.liberado(this) && !avisouBateria) { avisouBateria = true; Bateria.dialogo(this, iniciar) }
            else iniciar()
        }
    }

    // -------- SOS --------

    private fun botaoSos() {
        // An SOS of the user's own makes the button close it with "resolver". Otherwise it opens
        // one with "abrir".
        if (Estado.sos.value.any { it.eu }) {
            AlertDialog.Builder(this)
                .setTitle("Encerrar SOS?")
                .setMessage("Avise o grupo que você está bem.")
                .setPositiveButton("Estou bem, encerrar") { _, _ -> enviarSos("resolver") }
                .setNegativeButton("Manter SOS", null).show()
        } else {
            AlertDialog.Builder(this)
                .setTitle("Pedir ajuda?")
                .setMessage("O alerta com a sua localização vai primeiro para os dalvelio mais perto e para a diretoria. Se ninguém estiver perto, ou se ninguém atender em 5 minutos, vai para todo o grupo.")
                .setPositiveButton("Enviar SOS") { _, _ -> enviarSos("abrir") }
                .setNegativeButton("Cancelar", null).show()
        }
    }

    // SOS de um toque: vai a ação com a localização atual.
    private fun enviarSos(acao: String) {
        // The token and location are taken at tap time. The location may be null when there is no
        // fix yet.
        val token = Prefs.token(this)
        val l = Estado.local.value
        lifecycleScope.launch { enviarSosCompleto(token, acao, l) }
    }

    fun mostrarSos(lista: List<Sos>) {
        // The user's own SOS only changes the button label. It gets no map marker.
        val eu = lista.any { it.eu }
        btnSos.text = if (eu) "Estou bem  ·  encerrar SOS" else "SOS  ·  pedir ajuda"

        val outros = lista.filter { !it.eu }
        val vistos = HashSet<Int>()
        for (s in outros) {
            vistos.add(s.id)
            // SOS markers use a fixed red "SOS" pin, built once per marker. Later calls only move
            // and rename them.
            var m = marcadoresSos[s.id]
            if (m == null) {
                m = Marker(mapa)
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                m.icon = Icones.pino(this, "SOS", ContextCompat.getColor(this, R.color.laterita), 48)
                mapa.overlays.add(m)
                marcadoresSos[s.id] = m
            }
            m.position = GeoPoint(s.lat, s.lng)
            m.title = "SOS: ${s.nome}"
            // Vibrates only when this SOS id is seen for the first time.
            if (sosAvisados.add(s.id)) vibrar()
        }
        // SOS markers whose alert left the list are removed, using the same copy-then-remove
        // pattern as the member markers.
        marcadoresSos.keys.filter { it !in vistos }.forEach { mapa.overlays.remove(marcadoresSos[it]); marcadoresSos.remove(it) }

        if (outros.isNotEmpty()) {
            // The banner shows only the first open SOS from others. Tapping it opens the options
            // for that same SOS.
            val s = outros.first()
            val quando = if (s.haSeg < 60) "agora" else "há ${s.haSeg / 60} min"
            faixaSos.text = "SOS: ${s.nome} pediu ajuda $quando. Toque para ver."
            faixaSos.visibility = View.VISIBLE
            faixaSos.setOnClickListener { opcoesSos(s) }
        } else faixaSos.visibility = View.GONE
        mapa.invalidate()
    }

    private fun opcoesSos(s: Sos) {
        mapa.controller.animateTo(GeoPoint(s.lat, s.lng))
        mapa.controller.setZoom(17.0)
        // The dialog position maps to an action: 0 is navigate, 1 is the 192 call, and 2 exists
        // only when the SOS has an emergency phone number.
        val acoes = arrayListOf("Ir até ${s.nome}", "Ligar 192 (SAMU)")
        // Uses the contact's name if set, or a generic label.
        if (s.contatoFone.isNotBlank()) acoes.add("Ligar para ${s.contato.ifBlank { "o contato de urgência" }}")
        AlertDialog.Builder(this).setTitle("SOS: ${s.nome}")
            .setItems(acoes.toTypedArray()) { _, i ->
                when (i) {
                    0 -> abrirNavegacao(s.lat, s.lng, s.nome)
                    // ACTION_DIAL only fills in the dialer, so the user still presses call.
                    1 -> { Visibilidade.externo = true; startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:192"))) }
                    // Only digits and '+' are kept, so "(31) 9999-0000" dials "3199990000".
                    2 -> { Visibilidade.externo = true; startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + s.contatoFone.filter { it.isDigit() || it == '+' }))) }
                }
            }.setNegativeButton("Fechar", null).show()
    }

    private fun vibrar() {
        val vib = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= 26)
            // Pattern in ms: 0 wait, then 500 on, 250 off, 500 on, 250 off, 800 on. The -1 means
            // it plays once without repeating.
            vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 250, 500, 250, 800), -1))
        else @Suppress("DEPRECATION") vib.vibrate(longArrayOf(0, 500, 250, 500, 250, 800), -1)
    }

    // -------- menu do bikeiro --------

    private fun avatarBitmap(tamanhoDp: Int): Drawable {
        // A photo is framed in ink color. Without one, the saved name's initials are drawn on dark
        // green.
        val bmp = foto(minhaFotoUrl)
        return if (bmp != null) Icones.pinoFoto(this, bmp, ContextCompat.getColor(this, R.color.tinta), tamanhoDp)
        else Icones.pino(this, iniciaisDe(Prefs.nome(this)), ContextCompat.getColor(this, R.color.morro_esc), tamanhoDp)
    }

    private fun iniciaisDe(nome: String): String {
        // Splits on any run of whitespace after trimming. For example, "  Ana Maria Souza " gives
        // "AS", a single "ana" gives "A", and an empty name gives "?".
        val p = nome.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (p.isEmpty()) return "?"
        return ((p.first().take(1) + if (p.size > 1) p.last().take(1) else "")).uppercase(br)
    }

    /**
     * Nullable so atualizarAvatar does nothing if a photo arrives before onCreate has bound the
     * view.
     */
    private var imgAvatar: ImageView? = null
    private fun atualizarAvatar() { imgAvatar?.setImageDrawable(avatarBitmap(44)) }

    // Folha de menu: topo com avatar grande + nome, grade de blocos com
    // ícone numa bolha + rótulo abaixo, e "Sair da conta" numa linha avulsa
    // no fim.
    private fun menu() {
        val dlg = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.folha_menu, null)
        // After setContentView the content has a parent container inside the sheet. That
        // container's background is cleared so the layout's own shape shows.
        dlg.setContentView(v)
        (v.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)

        v.findViewById<ImageView>(R.id.menuFoto).setImageDrawable(avatarBitmap(58))
        v.findViewById<TextView>(R.id.menuNome).text = Prefs.nome(this)
        val status = v.findViewById<TextView>(R.id.menuStatus)
        // Unknown or empty status values fall through to the group's name in neutral ink.
        when (Estado.meuStatus.value) {
            "inativo" -> {
                status.text = "● Inativo: grave um pedal"
                status.setTextColor(ContextCompat.getColor(this, R.color.laterita))
            }
            "pendente" -> {
                status.text = "● Aguardando o primeiro pedal"
                status.setTextColor(Color.parseColor("#9A5B00"))
            }
            "ativo" -> {
                status.text = "● Cadastro ativo"
                status.setTextColor(ContextCompat.getColor(this, R.color.morro_esc))
            }
            else -> {
                status.text = "Dalvelio Capelinha"
                status.setTextColor(ContextCompat.getColor(this, R.color.tinta2))
            }
        }

        // Faixa de aviso: versão nova tem prioridade sobre o pedal pendente,
        // que por sua vez sobrepõe o "rota ativa".
        val aviso = v.findViewById<TextView>(R.id.menuAviso)
        // Only one notice is shown: an update if known, else unsent pedals, else the active group
        // route. With none, the notice keeps its layout visibility.
        val pend = PedalStore.pendentes(this).size
        val nova = Atualizacao.disponivel.value
        if (nova != null) {
            aviso.visibility = View.VISIBLE
            aviso.text = "Nova versão ${nova.versao} disponível: toque para atualizar"
            aviso.setCompoundDrawablesRelativeWithIntrinsicBounds(icone(R.drawable.ic_enviar, R.color.morro_esc), null, null, null)
            aviso.setOnClickListener { dlg.dismiss(); Atualizacao.mostrar(this, nova) }
        } else if (pend > 0) {
            aviso.visibility = View.VISIBLE
            aviso.text = if (pend == 1) "Enviar 1 pedal guardado no celular" else "Enviar $pend pedais guardados no celular"
            aviso.setCompoundDrawablesRelativeWithIntrinsicBounds(icone(R.drawable.ic_enviar, R.color.morro_esc), null, null, null)
            aviso.setOnClickListener { dlg.dismiss(); GpsService.comando(this, GpsService.ENVIAR_PENDENTES) }
        } else if (rotaNome != null) {
            aviso.visibility = View.VISIBLE
            aviso.text = "Parar de seguir: $rotaNome"
            aviso.setCompoundDrawablesRelativeWithIntrinsicBounds(icone(R.drawable.ic_fechar, R.color.laterita), null, null, null)
            aviso.setOnClickListener { dlg.dismiss(); limparRota() }
        }

        // Each entry holds an icon, a label and an action. MenuAcao wraps each action with the
        // dialog.
        val itens = listOf(
            Triple(R.drawable.ic_status, "Meu status\ne pedais") { startActivity(Intent(this, StatusActivity::class.java)) },
            Triple(R.drawable.ic_cartao, "Carteirinha") { startActivity(Intent(this, CarteirinhaActivity::class.java)) },
            Triple(R.drawable.ic_perfil, "Meu perfil") { startActivity(Intent(this, PerfilActivity::class.java)) },
            Triple(R.drawable.ic_rota, "Rotas do\ngrupo") { escolherRota() },
            Triple(R.drawable.ic_bateria, "Tela desligada\ne bateria") { Bateria.dialogo(this) },
            Triple(R.drawable.ic_site, "Abrir o site") { Telas.abrirSite(this, "/painel/dashboard.php") },
            Triple(R.drawable.ic_enviar, "Versão ${Atualizacao.minhaVersao(this)}") { lifecycleScope.launch { verificarAtualizacao(this@MainActivity) } }
        )
        val grade = v.findViewById<LinearLayout>(R.id.menuGrade)
        var linhaAtual: LinearLayout? = null
        // Starts a new horizontal row every third item, so 7 items give rows of 3, 3 and 1.
        itens.forEachIndexed { i, (ic, rotulo, acao) ->
            if (i % 3 == 0) {
                linhaAtual = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                grade.addView(linhaAtual)
            }
            // linhaAtual is a captured var, so it is read with ?. although the first item always
            // creates it.
            linhaAtual?.addView(bloco(ic, rotulo, MenuAcao(dlg, acao)))
        }
        if (itens.size % 3 != 0) {
            // Fills the last row with weight-1 spacers so lone blocks keep a third of the width.
            // For 7 items, (3 - 1) % 3 = 2 spacers are added.
            repeat((3 - itens.size % 3) % 3) {
                linhaAtual?.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            }
        }

        val sair = v.findViewById<TextView>(R.id.menuSair)
        sair.setCompoundDrawablesRelativeWithIntrinsicBounds(icone(R.drawable.ic_sair, R.color.laterita), null, null, null)
        sair.setOnClickListener { dlg.dismiss(); sairDaConta() }

        dlg.show()
    }

    /**
     * Converts dp to pixels for this screen. The result is truncated, so 6 dp at density 2.75
     * gives 16 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * mutate() gives this drawable its own state, so the tint does not change other drawables
     * loaded from the same resource.
     */
    private fun icone(res: Int, cor: Int) = ContextCompat.getDrawable(this, res)?.mutate()?.apply {
        setTint(ContextCompat.getColor(this@MainActivity, cor))
    }

    private fun bloco(ic: Int, rotulo: String, acao: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.bg_bloco)
        setPadding(dp(6), dp(16), dp(6), dp(14))
        isClickable = true
        isFocusable = true
        foreground = ContextCompat.getDrawable(this@MainActivity, android.R.drawable.list_selector_background)
        // The whole block handles the tap, not just the icon or label.
        setOnClickListener { acao() }

        addView(ImageView(this@MainActivity).apply {
            setImageDrawable(icone(ic, R.color.morro_esc))
            setBackgroundResource(R.drawable.bg_circulo)
            setPadding(dp(11), dp(11), dp(11), dp(11))
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(TextView(this@MainActivity).apply {
            text = rotulo
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.tinta))
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        })
        // Zero width with weight 1 makes the three blocks, or spacers, in a row share its width
        // equally.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            setMargins(dp(6), dp(6), dp(6), dp(6))
        }
    }

    // -------- rotas do grupo --------

    private fun escolherRota() {
        // The token is read on the main thread before the coroutine starts.
        val token = Prefs.token(this)
        lifecycleScope.launch { buscarRotasDoGrupo(token) }
    }

    /**
     * Public entry point that loads one group route by id with the saved token.
     */
    fun carregarRota(id: Int) {
        val token = Prefs.token(this)
        lifecycleScope.launch { carregarRotaCompleta(token, id) }
    }

    /**
     * Always clears the previous route first, so only one group route is on the map at a time.
     */
    fun desenharRota(nome: String, pts: List<GeoPoint>) {
        limparRota()
        // With fewer than two points nothing is drawn, and rotaNome stays null from limparRota.
        if (pts.size < 2) return
        // A linha da rota fica embaixo dos marcadores (posição 0).
        val p = Polyline(mapa)
        p.outlinePaint.color = Color.parseColor("#1E6FD9")
        p.outlinePaint.strokeWidth = 12f
        p.setPoints(pts)
        // Added at index 0, so the route sits below the selected-member line and all markers.
        mapa.overlays.add(0, p)
        rotaLinha = p
        // Marcadores de início e fim da rota.
        val ini = Marker(mapa).apply {
            position = pts.first()
            icon = Icones.pino(this@MainActivity, "I", ContextCompat.getColor(this@MainActivity, R.color.morro_esc), 30)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = "Início: $nome"
        }
        val fim = Marker(mapa).apply {
            position = pts.last()
            icon = Icones.pino(this@MainActivity, "F", ContextCompat.getColor(this@MainActivity, R.color.tinta), 30)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            title = "Fim: $nome"
        }
        mapa.overlays.add(ini); mapa.overlays.add(fim)
        // Kept in rotaMarcas so limparRota can take both pins off again.
        rotaMarcas.add(ini); rotaMarcas.add(fim)
        rotaNome = nome
        // Posted so it runs after the map has been laid out, since fitting the box needs the view
        // size. The 90 px border keeps the ends off the edges.
        mapa.post { mapa.zoomToBoundingBox(BoundingBox.fromGeoPoints(pts), true, 90) }
        atualizarStatus(); mapa.invalidate()
    }

    /**
     * Safe to call with no route drawn. It also refreshes the status so the "Rota:" line
     * disappears.
     */
    private fun limparRota() {
        rotaLinha?.let { mapa.overlays.remove(it) }; rotaLinha = null
        rotaMarcas.forEach { mapa.overlays.remove(it) }; rotaMarcas.clear()
        rotaNome = null
        atualizarStatus(); mapa.invalidate()
    }

    private fun sairDaConta() {
        // Logging out is refused while a pedal is recording.
        if (Estado.pedal.value.ativo) {
            aviso("Encerre o pedal antes de sair da conta."); return
        }
        val token = Prefs.token(this)
        // The GPS service is stopped before the logout call, so no more positions are sent with
        // the old token.
        GpsService.comando(this, GpsService.PARAR)
        lifecycleScope.launch {
            // The saved session is cleared only after the server call returns, and then the login
            // screen opens.
            withContext(Dispatchers.IO) { sairDaContaResult(token) }
            Prefs.sair(this@MainActivity)
            irLogin()
        }
    }

    // -------- login e alertas --------

    fun irLogin() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login cannot return to the
        // map.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    fun aviso(msg: String) {
        // Skips the dialog when the activity is finishing, so none is shown on a closing window.
        if (isFinishing) return
        AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show()
    }
}
