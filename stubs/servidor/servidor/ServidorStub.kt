// Stand-in for the group's web API server (Api.BASE) and for the public bike router
// (Api.rotaBike), neither of which can be reached here. A small working server on a loopback port,
// with its own data read from dados.json: logins and tokens, positions sent by sync, SOS, profiles,
// rides uploaded as GPX, the 60-day rule worked out from the rides, and the group's routes. The
// router part answers the straight line between the two points at bike speed. Photos and the logo
// are plain one-colour placeholder images. The tests and IniciarApp point the app at it through the
// system properties dalvelio.api and dalvelio.rota.
package servidor

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ServidorStub {
    /** the server's own data; the board changes it on the site, a test may change it here. */
    val dados = JSONObject(javaClass.getResource("/dados.json")!!.readText())
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${http.address.port}"
    private val usuarios = objetos(dados.getJSONArray("usuarios"))
    private val tokens = HashMap<String, JSONObject>()
    private val posicoes = HashMap<Int, JSONObject>()
    private val socorros = LinkedHashMap<Int, JSONObject>()
    private var proximoSos = 1
    private val br = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    private val campos = listOf("nome", "telefone", "data_nascimento", "tipo_sanguineo", "em_nome", "em_par",
        "em_fone", "alergias", "condicoes_outras", "medicamentos", "plano_saude", "plano_numero", "obs_medicas")

    private class Erro(val json: JSONObject) : Exception()

    init {
        val agora = System.currentTimeMillis()
        for (u in usuarios) {
            u.optJSONObject("posicao")?.let { posicoes[id(u)] = JSONObject(it.toString()).put("em", agora - it.optLong("ha_seg") * 1000) }
            val pedais = u.optJSONArray("pedais") ?: JSONArray().also { u.put("pedais", it) }
            for (i in 0 until pedais.length()) pedais.getJSONObject(i).let { it.put("data", LocalDate.now().minusDays(it.optLong("dias_atras")).toString()) }
        }
        http.createContext("/") { t -> synchronized(this) { atender(t) } }
        http.start()
    }

    fun parar() = http.stop(0)

    private fun atender(t: HttpExchange) {
        val caminho = t.requestURI.path
        val corpo = t.requestBody.readBytes()
        try {
            when {
                caminho == "/logo.png" -> imagem(t, Color(0xF2B01E))
                caminho.startsWith("/fotos/") -> imagem(t, Color.getHSBColor(caminho.filter { it.isDigit() }.toInt() * 0.23f, 0.6f, 0.8f))
                caminho.startsWith("/route/v1/driving/") -> responder(t, rotaBike(caminho.substringAfterLast('/')))
                else -> responder(t, api(t, caminho, corpo))
            }
        } catch (e: Erro) {
            responder(t, e.json)
        }
    }

    private fun api(t: HttpExchange, caminho: String, corpo: ByteArray): JSONObject {
        val form = if (t.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded"))
            pares(String(corpo)) else emptyList()
        fun campo(n: String) = form.firstOrNull { it.first == n }?.second
        val grupo = dados.getJSONObject("grupo")
        return when (caminho) {
            "/api/config.php" -> ok().put("grupo", JSONObject(grupo.toString()).put("logo", "$base/logo.png"))
            "/api/versao.php" -> JSONObject(dados.getJSONObject("versao").toString()).put("ok", true).put("url", "$base/app.apk")
            "/api/login.php" -> {
                val u = usuarios.firstOrNull { it.optString("email").equals(campo("email")?.trim(), true) }
                if (u == null || u.optString("senha") != campo("senha")) throw Erro(falha("E-mail ou senha incorretos."))
                val token = UUID.randomUUID().toString()
                tokens[token] = u
                ok().put("token", token).put("usuario", JSONObject().put("id", id(u)).put("nome", u.optString("nome")))
            }
            "/api/perfil.php" -> if (t.requestMethod == "POST") salvarPerfil(usuario(t), form) else perfil(usuario(t))
            "/api/rotas.php" -> {
                usuario(t)
                val id = pares(t.requestURI.rawQuery.orEmpty()).firstOrNull { it.first == "id" }?.second?.toIntOrNull()
                val rotas = objetos(dados.getJSONArray("rotas"))
                if (id == null) ok().put("rotas", JSONArray(rotas.map {
                    JSONObject().put("id", it.getInt("id")).put("nome", it.getString("nome")).put("km", metros(pontos(it.getJSONArray("pontos"))) / 1000)
                        .put("nivel", it.optString("nivel")).put("favorita", it.optBoolean("favorita"))
                }))
                else rotas.firstOrNull { it.getInt("id") == id }?.let { ok().put("rota", JSONObject().put("nome", it.getString("nome")).put("pontos", it.getJSONArray("pontos"))) }
                    ?: throw Erro(falha("Rota não encontrada."))
            }
            "/api/sync.php" -> sync(usuario(t), ::campo)
            "/api/sos.php" -> sos(usuario(t), campo("acao"), campo("lat")?.toDoubleOrNull(), campo("lng")?.toDoubleOrNull())
            "/api/sair.php" -> {
                posicoes.remove(id(usuario(t)))
                tokens.remove(token(t))
                ok()
            }
            "/api/pedal.php" -> pedal(usuario(t), gpx(t, corpo))
            else -> throw Erro(falha("Endereço desconhecido: $caminho"))
        }
    }

    private fun sync(u: JSONObject, campo: (String) -> String?): JSONObject {
        val eu = id(u)
        val agora = System.currentTimeMillis()
        if (campo("sair_do_mapa") == "1") {
            posicoes.remove(eu)
            return ok()
        }
        val lat = campo("lat")?.toDoubleOrNull()
        val lng = campo("lng")?.toDoubleOrNull()
        if (lat != null && lng != null) posicoes[eu] = JSONObject().put("lat", lat).put("lng", lng)
            .put("vel_kmh", (campo("vel")?.toDoubleOrNull() ?: 0.0) * 3.6).put("pedalando", campo("pedalando") == "1")
            .put("bateria", campo("bateria")?.toIntOrNull() ?: -1).put("em", agora)
        val membros = JSONArray()
        for ((uid, p) in posicoes) {
            val haSeg = (agora - p.getLong("em")) / 1000
            if (haSeg > 600) continue
            val m = usuarios.first { id(it) == uid }
            membros.put(JSONObject().put("id", uid).put("nome", m.optString("nome")).put("iniciais", iniciais(m.optString("nome")))
                .put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")).put("vel_kmh", p.optDouble("vel_kmh", 0.0))
                .put("pedalando", p.optBoolean("pedalando")).put("eu", uid == eu).put("ha_seg", haSeg)
                .put("bateria", p.optInt("bateria", -1)).put("foto", foto(m)))
        }
        val sos = JSONArray(socorros.values.map { s ->
            val m = usuarios.first { id(it) == s.getInt("usuario_id") }
            JSONObject(s.toString()).put("nome", m.optString("nome")).put("ha_seg", (agora - s.getLong("em")) / 1000)
                .put("eu", id(m) == eu).put("contato", m.optString("em_nome")).put("contato_fone", m.optString("em_fone"))
        })
        val r = ok().put("membros", membros).put("sos", sos).put("eu", JSONObject().put("status", situacao(u).first))
        dados.optJSONObject("aviso")?.let { r.put("aviso", it) }
        return r
    }

    private fun sos(u: JSONObject, acao: String?, lat: Double?, lng: Double?): JSONObject = when (acao) {
        "abrir" -> {
            val s = socorros.getOrPut(id(u)) { JSONObject().put("id", proximoSos++).put("usuario_id", id(u)).put("em", System.currentTimeMillis()) }
            val p = posicoes[id(u)]
            s.put("lat", lat ?: p?.getDouble("lat")).put("lng", lng ?: p?.getDouble("lng"))
            ok().put("msg", "SOS enviado. O grupo está vendo onde você está.")
        }
        "resolver" -> {
            socorros.remove(id(u))
            ok().put("msg", "SOS encerrado. Que bom que está tudo bem.")
        }
        else -> throw Erro(falha("Ação de SOS desconhecida."))
    }

    private fun perfil(u: JSONObject): JSONObject {
        val (status, regra) = situacao(u)
        val usuario = JSONObject().put("condicoes", u.optJSONArray("condicoes") ?: JSONArray()).put("status", status).put("foto", foto(u))
        for (c in campos) usuario.put(c, u.optString(c))
        val condicoes = lista(u.optJSONArray("condicoes")) + u.optString("condicoes_outras")
        val carteirinha = JSONObject().put("liberada", status == "ativo").put("numero", u.optString("numero"))
            .put("nome", u.optString("nome")).put("desde", data(u.optString("desde"))).put("sangue", u.optString("tipo_sanguineo"))
            .put("alergias", u.optString("alergias")).put("problemas", condicoes.filter { it.isNotBlank() }.joinToString(", "))
            .put("plano", listOf(u.optString("plano_saude"), u.optString("plano_numero")).filter { it.isNotBlank() }.joinToString(" nº "))
            .put("nascimento", data(u.optString("data_nascimento")))
        if (u.optBoolean("qr")) {
            val m = Encoder.encode("$base/emergencia.php?n=${u.optString("numero")}", ErrorCorrectionLevel.M).matrix
            carteirinha.put("qr", JSONArray((0 until m.height).map { y -> (0 until m.width).joinToString("") { x -> m.get(x, y).toString() } }))
        }
        val pedais = objetos(u.getJSONArray("pedais")).sortedByDescending { it.getString("data") }
        return ok().put("usuario", usuario).put("condicoes_lista", dados.getJSONArray("condicoes"))
            .put("grupo", JSONObject().put("nome", dados.getJSONObject("grupo").optString("nome")).put("logo", "$base/logo.png")
                .put("whatsapp", dados.getJSONObject("grupo").optString("whatsapp")))
            .put("carteirinha", carteirinha).put("regra", regra)
            .put("pedais", JSONArray(pedais.map { JSONObject(it.toString()).put("data", data(it.getString("data"))) }))
    }

    private fun salvarPerfil(u: JSONObject, form: List<Pair<String, String>>): JSONObject {
        if (form.firstOrNull { it.first == "nome" }?.second.isNullOrBlank()) throw Erro(falha("Informe o nome."))
        for ((k, v) in form) if (k in campos) u.put(k, v)
        u.put("condicoes", JSONArray(form.filter { it.first == "condicoes[]" }.map { it.second }))
        return ok().put("msg", "Perfil salvo.")
    }

    /** the 60-day rule: active while the last validated ride is at most `limite` days old, or while
     *  the board released the rider; pending before the first validated ride. */
    private fun situacao(u: JSONObject): Pair<String, JSONObject> {
        val limite = dados.optInt("limite", 60)
        val ultima = objetos(u.getJSONArray("pedais")).filter { it.optString("status") == "validada" }
            .maxOfOrNull { LocalDate.parse(it.getString("data")) }
        val liberado = u.optLong("liberado_dias").takeIf { it > 0 }?.let { LocalDate.now().plusDays(it) }
        val faltam = ultima?.let { limite - ChronoUnit.DAYS.between(it, LocalDate.now()).toInt() }
        val status = when {
            liberado != null -> "ativo"
            faltam == null -> "pendente"
            faltam >= 0 -> "ativo"
            else -> "inativo"
        }
        return status to JSONObject().put("limite", limite).put("faltam", maxOf(faltam ?: 0, 0))
            .put("ultima", ultima?.format(br) ?: "").put("liberado_ate", liberado?.format(br) ?: "")
    }

    private fun pedal(u: JSONObject, gpx: String): JSONObject {
        val trkpts = Regex("""<trkpt lat="([^"]+)" lon="([^"]+)">.*?<time>([^<]+)</time>""").findAll(gpx).toList()
        val km = metros(trkpts.map { doubleArrayOf(it.groupValues[1].toDouble(), it.groupValues[2].toDouble()) }) / 1000
        if (trkpts.size < 10 || km < dados.optDouble("minimo_km", 0.5))
            throw Erro(falha(String.format(Locale("pt", "BR"), "Pedal curto demais para contar (%.2f km).", km)).put("descartar", true))
        val inicio = Instant.parse(trkpts.first().groupValues[3])
        val min = ChronoUnit.MINUTES.between(inicio, Instant.parse(trkpts.last().groupValues[3]))
        u.getJSONArray("pedais").put(JSONObject().put("titulo", "Pedal de " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM")))
            .put("data", LocalDate.now().toString()).put("km", km).put("min", min).put("status", "enviada").put("obs", ""))
        return ok().put("msg", String.format(Locale("pt", "BR"), "Pedal recebido: %.1f km em %d min. Agora a diretoria valida.", km, min))
    }

    /** the part "gpx" of a multipart/form-data body. */
    private fun gpx(t: HttpExchange, corpo: ByteArray): String {
        val limite = t.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val parte = String(corpo).split("--$limite").firstOrNull { it.contains("name=\"gpx\"") }
            ?: throw Erro(falha("Envie o arquivo gpx."))
        return parte.substringAfter("\r\n\r\n").removeSuffix("\r\n")
    }

    /** router stand-in: "lng1,lat1;lng2,lat2" gives the straight line at 15 km/h. */
    private fun rotaBike(coords: String): JSONObject {
        // Only the path is read, so query options that a real OSRM server honours, such as the
        // geometry format, are ignored. Only the first two coordinate pairs are used, while OSRM
        // accepts more waypoints.
        val (a, b) = coords.split(";").map { p -> p.split(",").map { it.toDouble() } }
        val m = metros(listOf(doubleArrayOf(a[1], a[0]), doubleArrayOf(b[1], b[0])))
        // A real OSRM reply follows the road network and also carries legs and a waypoints list.
        // Here the geometry is always a GeoJSON line through just the two given points, with no
        // legs or waypoints.
        return JSONObject().put("code", "Ok").put("routes", JSONArray().put(JSONObject()
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", JSONArray().put(JSONArray(a)).put(JSONArray(b))))
            .put("distance", m).put("duration", m / (15 / 3.6))))
    }

    private fun usuario(t: HttpExchange) = tokens[token(t)]
        ?: throw Erro(falha("Sua sessão terminou. Entre de novo.").put("sair", true))

    private fun token(t: HttpExchange) = t.requestHeaders.getFirst("X-Token")
        ?: t.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun id(u: JSONObject) = u.getInt("id")
    private fun foto(u: JSONObject) = if (u.optBoolean("foto")) "$base/fotos/${id(u)}.png" else ""
    private fun iniciais(nome: String) = nome.split(" ").filter { it.isNotEmpty() }.let { p -> p.first().take(1) + (if (p.size > 1) p.last().take(1) else "") }.uppercase()
    private fun data(iso: String) = runCatching { LocalDate.parse(iso).format(br) }.getOrDefault("")
    private fun objetos(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun lista(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }
    private fun pontos(a: JSONArray) = (0 until a.length()).map { doubleArrayOf(a.getJSONArray(it).getDouble(0), a.getJSONArray(it).getDouble(1)) }
    private fun ok() = JSONObject().put("ok", true)
    private fun falha(msg: String) = JSONObject().put("ok", false).put("erro", msg)

    private fun pares(texto: String) = texto.split("&").filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    /** haversine length of a path of [lat, lng] points, in metres. */
    private fun metros(pts: List<DoubleArray>) = pts.zipWithNext { a, b ->
        val (f1, f2) = Math.toRadians(a[0]) to Math.toRadians(b[0])
        val h = sin((f2 - f1) / 2).pow(2) + cos(f1) * cos(f2) * sin(Math.toRadians(b[1] - a[1]) / 2).pow(2)
        2 * 6_371_000 * asin(sqrt(h))
    }.sum()

    private fun imagem(t: HttpExchange, cor: Color) {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = cor; fillRect(0, 0, 64, 64); dispose() }
        val saida = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        enviar(t, "image/png", saida)
    }

    private fun responder(t: HttpExchange, json: JSONObject) = enviar(t, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun enviar(t: HttpExchange, tipo: String, bytes: ByteArray) {
        t.responseHeaders.add("Content-Type", tipo)
        t.sendResponseHeaders(200, bytes.size.toLong())
        t.responseBody.use { it.write(bytes) }
    }
}
