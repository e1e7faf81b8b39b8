package com.dalvelio.gps

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import java.util.concurrent.Executors

/**
 * O coração do app: mantém o GPS enviando a localização para o servidor mesmo com a tela
 * apagada e grava a trilha do pedal.
 */
class GpsService : Service() {

    companion object {
        const val INICIAR = "iniciar"
        const val PARAR = "parar"
        const val PEDAL_INICIAR = "pedal_iniciar"
        const val PEDAL_ENCERRAR = "pedal_encerrar"
        const val ENVIAR_PENDENTES = "enviar_pendentes"

        private const val CANAL = "dalvelio_gps"
        private const val NOTIF_ID = 42

        /** Referência viva, para evitar startForegroundService quando o serviço já roda. */
        @Volatile var instancia: GpsService? = null
            private set

        /** Entrega um comando ao serviço. Se ele já está aberto, executa direto, sem nova
         *  chamada de startForegroundService. */
        fun comando(c: Context, acao: String) {
            // The existing instance runs the command directly on the caller's thread. The return
            // leaves comando, so no start intent is sent.
            instancia?.let { it.executar(acao); return }
            // With no running service, PARAR is dropped instead of starting a foreground service
            // just to stop it.
            if (acao == PARAR) return // sem serviço não há o que parar
            ContextCompat.startForegroundService(c, Intent(c, GpsService::class.java).setAction(acao))
        }
    }

    private lateinit var fused: FusedLocationProviderClient
    private val handler = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private var wake: PowerManager.WakeLock? = null
    private var emPrimeiroPlano = false

    // Estado do mapa em tempo real
    private var ultimo: Location? = null

    // Estado do pedal em gravação
    private var gravando = false
    private var inicio = 0L
    private var metros = 0.0
    private var ultimoPonto: Location? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            r.locations.forEach { novoLocal(it) }
        }
    }

    /** Envia a posição ao servidor de tempos em tempos. */
    private val loopSync = object : Runnable {
        override fun run() {
            sincronizar()
            handler.postDelayed(this, if (gravando) 15_000L else 12_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instancia = this // cedo, antes de qualquer comando chegar de outra tela
        fused = LocationServices.getFusedLocationProviderClient(this)
        criarCanal()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start goes through here. After the first success, emPrimeiroPlano makes this a
        // no-op.
        if (!garantirPrimeiroPlano()) {
            // Android barrou a entrada no foreground: melhor encerrar do que travar o app inteiro.
            stopSelf()
            return START_NOT_STICKY
        }
        // A null intent, as on a sticky restart, is treated as INICIAR, which is the path that can
        // resume or close an interrupted ride.
        executar(intent?.action ?: INICIAR)
        return START_STICKY
    }

    /** Executa um comando recebido pelo serviço. */
    fun executar(acao: String) {
        if (acao != PARAR) segurarCpu(true)
        when (acao) {
            PEDAL_INICIAR -> iniciarPedal()
            PEDAL_ENCERRAR -> encerrarPedal()
            ENVIAR_PENDENTES -> enviarPendentes()
            // While recording, PARAR does not return. It falls through, re-requesting location and
            // restarting the sync loop, so a ride ends only through PEDAL_ENCERRAR.
            PARAR -> if (!gravando) { pararTudo(); return }
            else -> {
                // A ride is resumed only if a start time was persisted and the store still holds a
                // current track. 12 h is 43,200,000 ms.
                if (!gravando && Prefs.pedalInicio(this) > 0 && PedalStore.existeAtual(this)) {
                    if (System.currentTimeMillis() - Prefs.pedalInicio(this) > 12 * 60 * 60 * 1000L) {
                        encerrarEsquecido() // aberto há mais de 12 h
                    } else {
                        retomarPedal()
                        Estado.pedalRetomado.value = true
                    }
                }
                if (PedalStore.pendentes(this).isNotEmpty()) enviarPendentes()
            }
        }
        pedirLocalizacao()
        // Removing first keeps repeated commands from stacking parallel sync loops.
        handler.removeCallbacks(loopSync)
        handler.post(loopSync)
    }

    /**
     * While recording, closing from Recents leaves the service running so the ride keeps
     * recording.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Se o usuário fechou o app pelas Recentes enquanto o mapa estava ligado (sem pedal),
        // encerra tudo e avisa o servidor para o grupo não ficar vendo uma pessoa "fantasma".
        if (!gravando) pararTudo()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        fused.removeLocationUpdates(callback)
        handler.removeCallbacks(loopSync)
        segurarCpu(false)
        io.shutdown() // queued syncs and uploads still finish; the idle worker then ends
        instancia = null
        super.onDestroy()
    }

    /** Entra em primeiro plano (necessário para poder ler o GPS com a tela apagada).
     *  Devolve false se o Android recusar, em vez de derrubar o processo. */
    private fun garantirPrimeiroPlano(): Boolean {
        if (emPrimeiroPlano) return true
        return try {
            // Em Android 10+ precisa declarar o tipo "localização" para poder ler o GPS em segundo plano.
            val tipo = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            ServiceCompat.startForeground(this, NOTIF_ID, notificacao(), tipo)
            emPrimeiroPlano = true
            true
        } catch (e: Exception) {
            false // ex: ForegroundServiceStartNotAllowed
        }
    }

    private fun pedirLocalizacao() {
        val fino = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (fino != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
        ) return // sem permissão de localização
        // Removing first makes the new interval replace the old request instead of adding to it.
        fused.removeLocationUpdates(callback)
        // A cada 3 s durante o pedal (traçado bom); a cada 10 s com o mapa aberto (poupa bateria).
        val intervalo = if (gravando) 3_000L else 10_000L
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalo)
            .setMinUpdateIntervalMillis(intervalo / 2)
            .setMaxUpdateDelayMillis(intervalo)
            .setWaitForAccurateLocation(false)
            .build()
        fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
    }

    private fun novoLocal(l: Location) {
        ultimo = l
        Estado.local.value = l
        if (!gravando) return
        // Fixes worse than 35 m are not stored, but they still update the live position, the ride
        // state and the notification below.
        if (l.accuracy <= 35f) { // ponto com precisão ruim estraga o traçado e a distância
            val prev = ultimoPonto
            // The first point after a start or resume is always stored but adds no distance, so
            // the gap from before a resume is never counted.
            if (prev == null || l.distanceTo(prev) >= 3f) { // pontos grudados não inflam a distância
                if (prev != null) {
                    val seg = l.distanceTo(prev)
                    val dt = (l.time - prev.time) / 1000.0
                    // 25 m/s is about 90 km/h. For example, 30 m in 3 s (10 m/s) is counted, but
                    // 120 m in 3 s (40 m/s) is not. A point whose timestamp is not later than the
                    // previous one adds nothing. In both cases the point is still stored and
                    // becomes the new ultimoPonto.
                    if (dt > 0 && seg / dt < 25.0) metros += seg // teto de ~90 km/h: descarta "saltos" do GPS
                }
                ultimoPonto = l
                PedalStore.adicionar(this, l.latitude, l.longitude, if (l.hasAltitude()) l.altitude else 0.0, l.time)
            }
        }
        // Speed is in m/s, and 3.6 converts it to km/h. For example, 5 m/s is 18 km/h. When the
        // fix has no speed, 0 is shown.
        Estado.pedal.value = Pedal(true, inicio, metros, if (l.hasSpeed()) l.speed * 3.6 else 0.0)
        atualizarNotificacao()
    }

    /**
     * Returns -1 when the capacity cannot be read. That value is sent as is.
     */
    private fun bateria(): Int = try {
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    } catch (e: Exception) {
        -1
    }

    /** Manda a localização atual ao servidor e atualiza o mapa na tela. */
    private fun sincronizar() {
        // The wakelock times out after 10 h. Each sync tick, every 12–15 s, re-acquires it if it
        // has lapsed.
        segurarCpu(true) // readquire o wakelock se ele tiver expirado
        val token = Prefs.token(this)
        if (token.isEmpty()) return
        val p = HashMap<String, String>()
        val l = ultimo
        // The position is sent only if the fix is under 120 s old. Otherwise the map is empty, but
        // the sync still runs to refresh members, SOS and notices.
        if (l != null && System.currentTimeMillis() - l.time < 120_000L) {
            p["lat"] = l.latitude.toString()
            p["lng"] = l.longitude.toString()
            p["vel"] = (if (l.hasSpeed()) l.speed else 0f).toString()
            p["rumo"] = (if (l.hasBearing()) l.bearing else 0f).toString()
            p["precisao"] = l.accuracy.toString()
            p["bateria"] = bateria().toString()
            p["pedalando"] = if (gravando) "1" else "0"
        }
        // The single-thread executor runs syncs and uploads one at a time, in the order they were
        // queued.
        io.execute {
            try {
                val r = Api.sync(token, p)
                Estado.membros.value = Estado.lerMembros(r.optJSONArray("membros"))
                Estado.sos.value = Estado.lerSos(r.optJSONArray("sos"))
                r.optJSONObject("eu")?.let { Estado.meuStatus.value = it.optString("status") }
                val aviso = r.optJSONObject("aviso")
                Estado.aviso.value = if (aviso != null) Pair(aviso.optInt("id"), aviso.optString("texto")) else null
                Estado.conectado.value = true
            } catch (e: Api.ApiErro) {
                if (e.sair) {
                    Prefs.sair(this)
                    Estado.sair.value = true
                    // This is posted to the main looper, where the location callback and the sync
                    // loop also run. The recording check happens when the post executes.
                    handler.post { if (!gravando) pararTudo() }
                }
            } catch (e: Exception) {
                Estado.conectado.value = false
            }
        }
    }

    /** Mantém a CPU acordada enquanto o serviço trabalha, com limite de 10 h por aquisição.
     *  A cada sincronização o wakelock é readquirido se tiver expirado. */
    private fun segurarCpu(sim: Boolean) {
        if (sim) {
            if (wake == null) {
                wake = (getSystemService(POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalvelio:pedal")
            }
            // acquire runs only when the lock is not held, so the 10 h timeout is never stacked on
            // a held lock.
            if (wake?.isHeld != true) wake?.acquire(10 * 60 * 60 * 1000L) // 10 h, com folga
        } else if (wake?.isHeld == true) {
            wake?.release()
        }
    }

    private fun iniciarPedal() {
        if (gravando) return
        gravando = true
        inicio = System.currentTimeMillis()
        // Distance and the last point are reset, so a new ride never inherits the previous track.
        metros = 0.0
        ultimoPonto = null
        PedalStore.iniciar(this)
        Prefs.setPedalInicio(this, inicio) // sobrevive ao processo ser morto com o celular no bolso
        segurarCpu(true)
        Estado.pedal.value = Pedal(true, inicio, 0.0, 0.0)
        atualizarNotificacao()
    }

    /** Um pedal aberto há mais de 12 h é tratado como esquecido pelo usuário: encerra o que
     *  foi gravado até ali e envia. */
    private fun encerrarEsquecido() {
        // The start time is cleared before closing, so a later command will not try to resume or
        // close this ride again.
        Prefs.setPedalInicio(this, 0L)
        if (PedalStore.encerrar(this) != null) {
            Estado.mensagem.value = "Um pedal antigo tinha ficado aberto. Ele foi encerrado e enviado com o que foi gravado."
            enviarPendentes()
        }
    }

    /** Retoma um pedal interrompido no meio (processo morto pelo Android): continua a mesma
     *  trilha, somando a distância já gravada até aquele ponto. */
    private fun retomarPedal() {
        gravando = true
        inicio = Prefs.pedalInicio(this)
        // Distance resumes from what the store has already recorded. ultimoPonto is null, so the
        // next fix starts a new segment.
        metros = PedalStore.distanciaAtual(this)
        ultimoPonto = null
        segurarCpu(true)
        Estado.pedal.value = Pedal(true, inicio, metros, 0.0)
        atualizarNotificacao()
    }

    /** Encerra o pedal em gravação e o envia se houver pontos suficientes. */
    private fun encerrarPedal() {
        if (!gravando) return
        gravando = false
        // The start time is cleared before closing, so a restart never resumes a ride that was
        // ended.
        Prefs.setPedalInicio(this, 0L)
        Estado.pedal.value = Pedal()
        if (PedalStore.encerrar(this) == null) {
            Estado.mensagem.value = "Pedal muito curto: não havia pontos de GPS suficientes para salvar."
        } else {
            enviarPendentes()
        }
        atualizarNotificacao()
    }

    /** Envia em ordem; para no primeiro erro e tenta depois. Um arquivo só é excluído depois
     *  do aceite pelo servidor, ou quando ele o recusa de vez. */
    private fun enviarPendentes() {
        val token = Prefs.token(this)
        if (token.isEmpty()) return
        io.execute {
            // Files are sent in list order. The first error that is not a discard stops the loop,
            // and later files wait for the next call.
            for (arq in PedalStore.pendentes(this)) {
                try {
                    val r = Api.enviarPedal(token, arq)
                    // The file is deleted only after enviarPedal returns without throwing.
                    arq.delete() // aceito pelo servidor
                    Estado.mensagem.value = r.optString("msg", "Pedal enviado.")
                } catch (e: Api.ApiErro) {
                    if (e.descartar) {
                        // O servidor recusou o pedal. Remove a pendência para não reenviar sempre.
                        arq.delete()
                        Estado.mensagem.value = e.message
                    } else {
                        Estado.mensagem.value = "Não foi possível enviar o pedal: ${e.message}"
                        return@execute
                    }
                } catch (e: Exception) {
                    Estado.mensagem.value = "Sem internet agora. O pedal ficou guardado no celular e será enviado quando voltar o sinal."
                    return@execute
                }
            }
        }
    }

    private fun pararTudo() {
        segurarCpu(false)
        fused.removeLocationUpdates(callback)
        handler.removeCallbacks(loopSync)
        // Avisa o servidor na hora para o usuário sair do mapa do grupo.
        val token = Prefs.token(this)
        if (token.isNotEmpty()) {
            io.execute {
                try {
                    Api.sync(token, mapOf("sair_do_mapa" to "1"))
                } catch (_: Exception) {
                    // Melhor esforço: sem sinal na hora, o aviso é ignorado.
                }
            }
        }
        // The notification is removed before stopSelf. onDestroy then drops updates, the loop and
        // the wakelock.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        emPrimeiroPlano = false
        stopSelf()
    }

    private fun criarCanal() {
        if (Build.VERSION.SDK_INT >= 26) {
            val c = NotificationChannel(CANAL, "Localização do Dalvelio GPS", NotificationManager.IMPORTANCE_LOW)
            c.description = "Aviso de que o app está usando o GPS"
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(c)
        }
    }

    private fun notificacao(): Notification {
        // Request codes 0 and 1 keep the activity and service PendingIntents separate.
        val abrir = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val titulo = if (gravando) "Pedal em andamento" else "Dalvelio GPS"
        val texto = if (gravando) {
            // Minutes are truncated. The pt-BR locale uses a decimal comma, so 12,345 m after 47
            // min reads "12,3 km em 47 min".
            val min = (System.currentTimeMillis() - inicio) / 60_000
            String.format(Locale("pt", "BR"), "%.1f km em %d min. Sua localização está visível para o grupo.", metros / 1000.0, min)
        } else {
            "Sua localização está visível para o grupo, mesmo com a tela apagada. Toque em Parar para sair do mapa."
        }
        val b = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(abrir)
        // The Stop action is only added outside a ride, which matches PARAR being ignored while
        // recording.
        if (!gravando) { // no pedal a parada passa pelo encerramento, para não perder a gravação
            val parar = PendingIntent.getService(
                this, 1,
                Intent(this, GpsService::class.java).setAction(PARAR),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            b.addAction(R.drawable.ic_fechar, "Parar", parar)
        }
        return b.build()
    }

    private fun atualizarNotificacao() {
        // Before the foreground start there is no notification to replace. A SecurityException
        // from notify is ignored so location handling continues.
        if (!emPrimeiroPlano) return
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notificacao())
        } catch (_: SecurityException) {
        }
    }
}
