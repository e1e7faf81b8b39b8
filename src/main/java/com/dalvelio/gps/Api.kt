/*
 * Wraps the app server's endpoints and a public bike router behind one shared OkHttp client.
 * Server calls go through post, postLista or get, which build the request on BASE and add the
 * token to both Authorization and X-Token before passing it to executar. executar turns the JSON
 * reply into a JSONObject or throws ApiErro. rotaBike skips executar and returns null when it gets
 * no route. Every call uses execute(), so it blocks the calling thread until the reply or a
 * timeout.
 */
package com.dalvelio.gps

import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** Chamadas à API. Todo erro do servidor vira [ApiErro] com a mensagem
 *  dele. */
object Api {
    /**
     * This is a getter, so the system property is read on each access and a value set at runtime
     * applies to later requests.
     */
    val BASE: String get() = System.getProperty("dalvelio.api", "https://pedal-app.example")

    /**
     * The 90 s write timeout limits how long a request body may take to send, such as the GPX
     * upload in enviarPedal.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * sair and descartar copy the server's flags of the same names and default to false when a
     * call fails on the client side.
     */
    class ApiErro(msg: String, val sair: Boolean = false, val descartar: Boolean = false) : Exception(msg)

    /** qualquer status HTTP: lê o corpo e espera JSON com "ok"; o que vier
     *  fora do formato vira mensagem genérica. */
    private fun executar(req: Request): JSONObject {
        // use closes the response even when ApiErro is thrown inside.
        http.newCall(req).execute().use { resp ->
            val texto = resp.body?.string() ?: ""
            // A body that is not a JSON object, including an empty one, ends here with the HTTP
            // code in the message.
            val obj = try { JSONObject(texto) } catch (e: Exception) {
                throw ApiErro("Resposta inválida do servidor (código ${resp.code}).")
            }
            // The HTTP status is ignored: a 500 with "ok": true is returned, and a 200 without
            // "ok" throws.
            if (obj.optBoolean("ok")) return obj
            throw ApiErro(
                obj.optString("erro", "Erro no servidor."),
                sair = obj.optBoolean("sair"),
                descartar = obj.optBoolean("descartar")
            )
        }
    }

    private fun post(caminho: String, token: String?, campos: Map<String, String>): JSONObject {
        val form = FormBody.Builder()
        // A Map cannot repeat a key, so use postLista when the same field must be sent more than
        // once.
        campos.forEach { (k, v) -> form.add(k, v) }
        val req = Request.Builder().url(BASE + caminho).post(form.build())
        // The headers are added only for a non-empty token, so a null or "" token sends the
        // request without authentication.
        if (!token.isNullOrEmpty()) req.header("Authorization", "Bearer $token")
            .header("X-Token", token)
        return executar(req.build())
    }

    /** token no header (Bearer + X-Token). */
    private fun postLista(caminho: String, token: String, campos: List<Pair<String, String>>): JSONObject {
        val form = FormBody.Builder()
        campos.forEach { (k, v) -> form.add(k, v) }
        val req = Request.Builder().url(BASE + caminho).post(form.build())
            .header("Authorization", "Bearer $token")
            .header("X-Token", token)
        return executar(req.build())
    }

    private fun get(caminho: String, token: String?): JSONObject {
        val req = Request.Builder().url(BASE + caminho).get()
        if (!token.isNullOrEmpty()) req.header("Authorization", "Bearer $token")
            .header("X-Token", token)
        return executar(req.build())
    }

    // ── endpoints ──────────────────────────────────────────────────────────

    fun config(): JSONObject = get("/api/config.php", null)

    fun versao(): JSONObject = get("/api/versao.php", null)

    fun perfil(token: String): JSONObject = get("/api/perfil.php", token)

    fun salvarPerfil(token: String, campos: List<Pair<String, String>>): JSONObject =
        postLista("/api/perfil.php", token, campos)

    fun rotas(token: String): JSONObject = get("/api/rotas.php", token)

    fun rota(token: String, id: Int): JSONObject = get("/api/rotas.php?id=$id", token)

    class Rota(val pontos: List<DoubleArray>, val metros: Double, val segundos: Double)

    /** rota de bicicleta pelo roteador público; null se não vier rota. */
    fun rotaBike(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Rota? {
        // The coordinates are written longitude first, for example (-23.5, -46.6) to (-23.6,
        // -46.7) gives "-46.6,-23.5;-46.7,-23.6". overview=full and geojson request the whole path
        // as GeoJSON.
        val url = System.getProperty("dalvelio.rota", "https://routing.openstreetmap.de/routed-bike") + "/route/v1/driving/" +
            "$lng1,$lat1;$lng2,$lat2?overview=full&geometries=geojson"
        val req = Request.Builder().url(url)
            .header("User-Agent", "DalvelioGPS/1.0 (pedal-app.example)")
            .get().build()
        // A non-2xx reply or an empty body returns null.
        val corpo = http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
        if (corpo.isNullOrEmpty()) return null
        // Malformed JSON, or a route without geometry, throws a JSONException here and not an
        // ApiErro.
        val json = JSONObject(corpo)
        val rotas = json.optJSONArray("routes")
        if (rotas == null || rotas.length() == 0) return null
        // Only the first route is used.
        val rota = rotas.getJSONObject(0)
        val coords = rota.getJSONObject("geometry").getJSONArray("coordinates")
        val pontos = ArrayList<DoubleArray>(coords.length())
        for (k in 0 until coords.length()) {
            val c = coords.getJSONArray(k)
            pontos.add(doubleArrayOf(c.getDouble(1), c.getDouble(0)))  // GeoJSON é [lng,lat] → [lat,lng]
        }
        // A missing distance or duration becomes 0.0.
        return Rota(pontos, rota.optDouble("distance", 0.0), rota.optDouble("duration", 0.0))
    }

    fun login(email: String, senha: String, aparelho: String): JSONObject =
        post("/api/login.php", null, mapOf(
            "email" to email, "senha" to senha, "aparelho" to aparelho))

    fun sync(token: String, campos: Map<String, String>): JSONObject =
        post("/api/sync.php", token, campos)

    fun sos(token: String, acao: String, lat: Double?, lng: Double?): JSONObject {
        val c = mutableMapOf("acao" to acao)
        // The position is sent only when both coordinates are present, so the server gets both or
        // neither.
        if (lat != null && lng != null) { c["lat"] = lat.toString(); c["lng"] = lng.toString() }
        return post("/api/sos.php", token, c)
    }

    fun sair(token: String): JSONObject = post("/api/sair.php", token, emptyMap())

    /** envio do pedal: o GPX vai em multipart. */
    fun enviarPedal(token: String, arquivo: java.io.File): JSONObject {
        // The file goes in the part "gpx" and keeps its own file name.
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("gpx", arquivo.name,
                arquivo.asRequestBody("application/gpx+xml".toMediaType()))
            .build()
        val req = Request.Builder().url("$BASE/api/pedal.php").post(body)
            .header("Authorization", "Bearer $token").header("X-Token", token)
            .build()
        return executar(req)
    }
}
