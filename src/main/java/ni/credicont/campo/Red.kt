/*
 * Red sends JSON requests to the server using only HttpURLConnection. login posts credentials
 * without a token, while paquete (GET) and sync (POST) send a bearer token. Every call opens its
 * connection through abrir and reads the reply through leer, which turns any non-2xx status into
 * an HttpError.
 */
package ni.credicont.campo

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.io.OutputStreamWriter

/** Cliente HTTP muy simple (sin librerías externas) contra el servidor. */
object Red {

    class HttpError(message: String) : Exception(message)

    fun login(base: String, usuario: String, password: String): JSONObject {
        val body = JSONObject().put("usuario", usuario).put("password", password)
        return post("$base/auth/login", null, body)
    }

    fun paquete(base: String, token: String): JSONObject =
        get("$base/campo/paquete", token)

    fun sync(base: String, token: String, body: JSONObject): JSONObject =
        post("$base/campo/sync", token, body)

    private fun get(url: String, token: String?): JSONObject {
        val con = abrir(url, "GET", token)
        return leer(con)
    }

    private fun post(url: String, token: String?, body: JSONObject): JSONObject {
        val con = abrir(url, "POST", token)
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The body must be written before leer reads responseCode, because the output stream can
        // no longer be written once the response is read.
        OutputStreamWriter(con.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        return leer(con)
    }

    private fun abrir(url: String, method: String, token: String?): HttpURLConnection {
        val con = URL(url).openConnection() as HttpURLConnection
        con.requestMethod = method
        con.connectTimeout = 20000
        con.readTimeout = 30000
        con.setRequestProperty("Accept", "application/json")
        // A null or blank token, as login passes, sends no Authorization header.
        if (!token.isNullOrBlank()) con.setRequestProperty("Authorization", "Bearer $token")
        return con
    }

    private fun leer(con: HttpURLConnection): JSONObject {
        val codigo = con.responseCode
        // errorStream may be null, and then texto falls back to an empty string.
        val stream = if (codigo in 200..299) con.inputStream else con.errorStream
        val texto = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (codigo !in 200..299) {
            // For example, a 404 whose body has an "error" field throws that text, while a
            // non-JSON body throws "Error 404".
            val msg = try { JSONObject(texto).optString("error", "Error $codigo") } catch (e: Exception) { "Error $codigo" }
            throw HttpError(msg)
        }
        // An empty 2xx body gives an empty JSONObject, and non-blank text that is not JSON throws
        // JSONException.
        return if (texto.isBlank()) JSONObject() else JSONObject(texto)
    }
}
