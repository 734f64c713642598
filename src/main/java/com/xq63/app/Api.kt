package com.xq63.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Api(internal val baseUrl: String = "https://api.server.example") {

    private suspend fun post(path: String, body: JSONObject?, token: String?): ApiResult<JSONObject> =
        request("POST", path, body, token)

    private suspend fun request(method: String, path: String, body: JSONObject?, token: String?): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 15000
                // Lectura: hasta 5 min.
                conn.readTimeout = 300000
                conn.setRequestProperty("content-type", "application/json; charset=utf-8")
                if (token != null) conn.setRequestProperty("authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val status = conn.responseCode
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: "{}"
                val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                if (status in 200..299) ApiResult.Ok(json)
                else ApiResult.Err(json.optString("error", "error"))
            } catch (e: Exception) {
                ApiResult.Err("network")
            }
        }

    private fun parseReply(v: JSONObject): Reply {
        val sources = mutableListOf<Source>()
        v.optJSONArray("sources")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                val url = s.optString("url")
                if (url.startsWith("https://")) sources.add(Source(s.optString("title", url), url))
            }
        }
        // Ficheros generados en la respuesta; los que no se pueden leer se descartan.
        val files = mutableListOf<FileSpec>()
        v.optJSONArray("files")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                FileSpec.fromJson(f)?.let { files.add(it) }
            }
        }
        // Imágenes generadas: solo se aceptan valores de más de 100 caracteres.
        val images = mutableListOf<String>()
        v.optJSONArray("images")?.let { arr ->
            for (i in 0 until arr.length()) {
                val u = arr.optJSONObject(i)?.optString("b64") ?: ""
                if (u.length > 100) images.add(u)
            }
        }
        // Resumen de la conversación, opcional: texto no vacío ≤6.000 car. y covers>0.
        // Campo ausente o no válido → null.
        val summary = v.optJSONObject("summary")?.let { s ->
            val text = s.optString("text"); val covers = s.optInt("covers", -1)
            if (text.isNotBlank() && text.length <= ChatSummary.MAX_CHARS && covers > 0) ChatSummary(text, covers) else null
        }
        return Reply(
            v.optString("reply", ""),
            sources,
            files,
            images,
            summary,
            v.optBoolean("cut"),
            v.optBoolean("imagesLost"),
        )
    }

    // ── Reanudación de chats por rid ──────────────────────────────────────────

    /** POST JSON síncrono con timeouts cortos; la conexión se cierra siempre. */
    fun quickPost(path: String, body: JSONObject, token: String): ApiResult<JSONObject> {
        var conn: HttpURLConnection? = null
        return try {
            val c = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            conn = c
            c.requestMethod = "POST"; c.connectTimeout = 10000; c.readTimeout = 20000
            c.setRequestProperty("content-type", "application/json; charset=utf-8")
            c.setRequestProperty("authorization", "Bearer $token")
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = c.responseCode
            val text = (if (status in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            if (status in 200..299) ApiResult.Ok(json) else ApiResult.Err(json.optString("error", "error"))
        } catch (e: Exception) {
            ApiResult.Err("network")
        } finally {
            conn?.disconnect()
        }
    }

    /** Consulta el resultado de un chat por rid cada 3 s hasta: ready, dos "gone"
     *  seguidos (red) o agotar [maxMs] (red). */
    private suspend fun resume(rid: String, token: String, stop: StopHandle?, maxMs: Long): ApiResult<JSONObject> =
        withContext(Dispatchers.IO) {
            val deadline = System.currentTimeMillis() + maxMs
            var gone410 = 0
            while (System.currentTimeMillis() < deadline) {
                if (stop?.stopped == true) return@withContext ApiResult.Err("stopped")
                val r = quickPost("/v1/chat/result", JSONObject().put("rid", rid), token)
                when (r) {
                    is ApiResult.Ok -> {
                        val status = r.value.optString("status")
                        if (status == "ready") {
                            val event = r.value.optJSONObject("event") ?: return@withContext ApiResult.Err("network")
                            return@withContext if (event.optString("type") == "done") ApiResult.Ok(event)
                            else ApiResult.Err(event.optString("error", "service_unavailable"))
                        }
                        if (status == "gone") {
                            if (++gone410 >= 2) return@withContext ApiResult.Err("network")
                        } else gone410 = 0
                    }
                    is ApiResult.Err -> if (r.code == "unauthorized") return@withContext r
                    // otros errores: se reintenta en el siguiente ciclo.
                }
                delay(3000)
            }
            ApiResult.Err("network")
        }

    suspend fun redeem(code: String, lang: Lang): ApiResult<Redeemed> {
        val body = JSONObject().put("code", code).put("lang", lang.code)
        return when (val r = post("/v1/redeem", body, null)) {
            is ApiResult.Ok -> ApiResult.Ok(Redeemed(r.value.getString("token"),
                r.value.optBoolean("consent", false), memberOf(r.value)))
            is ApiResult.Err -> ApiResult.Err(r.code)
        }
    }

    /** Estado de miembro del token, según el servidor. */
    suspend fun member(token: String): ApiResult<String?> =
        when (val r = request("GET", "/v1/member", null, token)) {
            is ApiResult.Ok -> ApiResult.Ok(memberOf(r.value))
            is ApiResult.Err -> ApiResult.Err(r.code)
        }

    /** Actualizar el consentimiento del token. Devuelve el consentimiento que
     *  acepta el servidor (o el pedido, si no lo indica). */
    suspend fun setConsent(token: String, consent: Boolean): ApiResult<Boolean> =
        when (val r = post("/v1/consent", JSONObject().put("consent", consent), token)) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.optBoolean("consent", consent))
            is ApiResult.Err -> ApiResult.Err(r.code)
        }

    /** Enviar un texto de feedback. */
    suspend fun feedback(token: String, lang: Lang, text: String): ApiResult<Unit> =
        when (val r = post("/v1/feedback", JSONObject().put("text", text).put("lang", lang.code), token)) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.Err -> ApiResult.Err(r.code)
        }

    /** Enviar una valoración. */
    suspend fun rate(token: String, lang: Lang, rating: Int): ApiResult<Unit> =
        when (val r = post("/v1/rate", JSONObject().put("rating", rating).put("lang", lang.code), token)) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.Err -> ApiResult.Err(r.code)
        }

    /** Un intento del stream SSE contra /v1/chat. Emite status/delta/reset en vivo y
     *  devuelve el evento terminal (done/error) si llegó, o network/network_early si
     *  el stream se interrumpió. */
    private suspend fun streamChat(
        body: JSONObject, token: String, stop: StopHandle?,
        onEvent: suspend (StreamEvent) -> Unit,
    ): ApiResult<JSONObject> = withContext(Dispatchers.IO) {
        var connected = false
        try {
            if (stop?.stopped == true) return@withContext ApiResult.Err("stopped")
            val conn = URL(baseUrl.trimEnd('/') + "/v1/chat").openConnection() as HttpURLConnection
            stop?.conn = conn
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 300000
            conn.setRequestProperty("content-type", "application/json; charset=utf-8")
            conn.setRequestProperty("authorization", "Bearer $token")
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

            val status = conn.responseCode
            connected = true
            if (status !in 200..299) {
                val t = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                val e = try { JSONObject(t) } catch (e: Exception) { JSONObject() }
                return@withContext ApiResult.Err(e.optString("error", "error"))
            }
            // Si la respuesta no es SSE, se lee entera como JSON.
            val ctype = conn.contentType ?: ""
            if (!ctype.contains("event-stream")) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                return@withContext ApiResult.Ok(JSONObject(text))
            }

            var result: ApiResult<JSONObject> = ApiResult.Err("network") // sin evento terminal
            conn.inputStream.bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break            // EOF: el servidor cerró
                    if (!line.startsWith("data:")) continue          // solo líneas data:
                    val ev = try { JSONObject(line.substring(5).trim()) } catch (e: Exception) { null }
                        ?: continue // línea rota: se ignora
                    when (ev.optString("type")) {
                        "status" -> withContext(Dispatchers.Main) { onEvent(StreamEvent.Status(ev.optString("what"))) }
                        "delta" -> withContext(Dispatchers.Main) { onEvent(StreamEvent.Delta(ev.optString("text"))) }
                        "done" -> {
                            result = ApiResult.Ok(ev)
                            break
                        }
                        // Respuesta terminal de error enviada por el servidor.
                        "error" -> {
                            result = ApiResult.Err(ev.optString("error", "service_unavailable"))
                            break
                        }
                        // Avisar a la UI para vaciar lo acumulado; el stream sigue.
                        "reset" -> withContext(Dispatchers.Main) { onEvent(StreamEvent.Reset) }
                    }
                }
            }
            // Si paró el usuario, un error se reporta como stopped; un done se conserva.
            if (stop?.stopped == true && result is ApiResult.Err) ApiResult.Err("stopped") else result
        } catch (e: Exception) {
            if (stop?.stopped == true) ApiResult.Err("stopped")
            // Si no llegó a conectar: network_early; si conectó y se cortó: network.
            else if (connected) ApiResult.Err("network") else ApiResult.Err("network_early")
        }
    }

    suspend fun chat(
        token: String, lang: Lang, all: List<Msg>,
        tier: String = "light", stop: StopHandle? = null,
        summary: ChatSummary? = null,
        onEvent: suspend (StreamEvent) -> Unit = {},
    ): ApiResult<Reply> {
        // Ventana a enviar: resumen (si lo hay) + el tramo de mensajes que decide planSend.
        val plan = planSend(all, summary)
        val msgs = plan.window
        // Adjuntos (imágenes y documentos) solo en el último mensaje user con adjuntos,
        // y solo si está entre los 6 últimos mensajes de la ventana.
        val sendAttachIdx = msgs.indexOfLast { it.role == "user" && it.attachments.isNotEmpty() }
            .let { if (it >= 0 && msgs.size - it <= 6) it else -1 }
        val arr = JSONArray()
        msgs.forEachIndexed { i, m ->
            val o = JSONObject().put("role", m.role).put("content", m.content)
            if (i == sendAttachIdx) {
                val imgs = JSONArray(); val docs = JSONArray()
                m.attachments.forEach { att ->
                    att.images.forEach { imgs.put(it) }
                    att.text?.let { docs.put(JSONObject().put("name", att.name).put("text", it)) }
                }
                if (imgs.length() > 0) o.put("images", imgs)
                if (docs.length() > 0) o.put("docs", docs)
            }
            arr.put(o)
        }
        // Identificador de esta petición: viaja en el cuerpo para recuperar el
        // resultado si la conexión muere.
        val rid = newRequestId()
        val body = JSONObject().put("messages", arr).put("lang", lang.code).put("tier", tier)
            .put("stream", true).put("rid", rid)
        plan.summary?.let { body.put("summary", it.text) }
        // Al parar: avisar al backend por /v1/chat/stop y /v1/chat/result.
        stop?.onStop = {
            quickPost("/v1/chat/stop", JSONObject().put("rid", rid), token)
            quickPost("/v1/chat/result", JSONObject().put("rid", rid).put("ack", true), token)
        }
        // Primer intento por streaming. Si la red se corta, se reanuda por rid:
        // 12 s si no llegó a conectar (network_early); 3,5 min si se cortó después,
        // avisando antes a la UI con "reconnect".
        var result: ApiResult<JSONObject> = streamChat(body, token, stop, onEvent)
        // Si el usuario paró, no hay reanudación.
        if (result is ApiResult.Err) {
            val code = result.code
            if ((code == "network" || code == "network_early") && stop?.stopped != true) {
                val early = code == "network_early"
                if (!early) withContext(Dispatchers.Main) { onEvent(StreamEvent.Status("reconnect")) }
                result = resume(rid, token, stop, maxMs = if (early) 12_000L else 210_000L)
            }
        }
        return when (result) {
            is ApiResult.Ok -> {
                // Confirmar recepción al servidor en segundo plano
                Thread { runCatching { quickPost("/v1/chat/result", JSONObject().put("rid", rid).put("ack", true), token) } }.start()
                // El count del resumen se desplaza por el inicio de la ventana.
                val r = parseReply(result.value)
                ApiResult.Ok(r.copy(summary = r.summary?.let { ChatSummary(it.text, plan.start + it.count) }))
            }
            is ApiResult.Err -> ApiResult.Err(result.code)
        }
    }

}
