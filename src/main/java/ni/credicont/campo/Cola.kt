package ni.credicont.campo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Almacenamiento local con dos cosas: preferencias simples (URL, token, sesión)
 * y archivos JSON que guardan el PAQUETE del promotor y la cola de trabajo
 * pendiente (registros creados sin conexión que aún no se han sincronizado).
 */
class Cola(context: Context) {

    private val prefs = context.getSharedPreferences("credicont", Context.MODE_PRIVATE)
    private val archivo = File(context.filesDir, "cola.json")
    private val paqueteArchivo = File(context.filesDir, "paquete.json")

    // ----- Sesión -----
    var url: String
        get() = prefs.getString("url", "") ?: ""
        set(v) = prefs.edit().putString("url", v.trim().trimEnd('/')).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var nombre: String
        get() = prefs.getString("nombre", "") ?: ""
        set(v) = prefs.edit().putString("nombre", v).apply()

    /**
     * Only the session is cleared. The URL, the queue and the package file remain.
     */
    fun cerrarSesion() {
        token = ""
        nombre = ""
    }

    // ----- Paquete (lo último recibido del servidor) -----
    fun paquete(): JSONObject = if (paqueteArchivo.exists()) {
        try { JSONObject(paqueteArchivo.readText()) } catch (e: Exception) { JSONObject() }
    } else JSONObject()

    fun guardarPaquete(json: JSONObject) = paqueteArchivo.writeText(json.toString())

    // ----- Cola: [{id, tipo, payload}, ...] -----
    fun pendientes(): JSONArray = if (archivo.exists()) {
        // An unreadable file is kept aside as cola.json.danado; the queue starts empty.
        try { JSONArray(archivo.readText()) } catch (e: Exception) { archivo.renameTo(File("$archivo.danado")); JSONArray() }
    } else JSONArray()

    fun agregar(tipo: String, payload: JSONObject): String {
        val id = UUID.randomUUID().toString()
        // The queue id is also written into the caller's payload as offline_uuid, so the server
        // can answer with offlineUuid and aplicarRespuesta can match it.
        payload.put("offline_uuid", id)
        val item = JSONObject().put("id", id).put("tipo", tipo).put("payload", payload)
        val lista = pendientes()
        lista.put(item)
        archivo.writeText(lista.toString())
        return id
    }

    /**
     * Quita de la cola los ítems que el servidor confirmó OK y deja el resto.
     * Devuelve cuántos quedaron con error.
     */
    fun aplicarRespuesta(res: JSONObject): Int {
        val ok = HashSet<String>()
        var errores = 0
        for (tipo in listOf("clientes", "solicitudes", "visitas", "promesas")) {
            val arr = res.optJSONArray(tipo) ?: continue
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                val uuid = r.optString("offlineUuid")
                // A failure counts as an error only when it carries a uuid. Results without one
                // are ignored and never remove anything.
                if (r.optBoolean("ok")) { if (uuid.isNotEmpty()) ok.add(uuid) } else if (uuid.isNotEmpty()) errores++
            }
        }
        val queda = JSONArray()
        val lista = pendientes()
        for (i in 0 until lista.length()) {
            val item = lista.getJSONObject(i)
            // Items the server did not confirm stay queued, including failed ones and ones it
            // never answered.
            if (!ok.contains(item.getString("id"))) queda.put(item)
        }
        archivo.writeText(queda.toString())
        return errores
    }

    /** Arma el cuerpo del payload de sync a partir de la cola pendiente. */
    fun cuerpoSync(): JSONObject {
        val body = JSONObject()
        val grupos = mapOf(
            "cliente" to "clientes",
            "solicitud" to "solicitudes",
            "visita" to "visitas",
            "promesa" to "promesas"
        )
        // All four groups are always present, even as empty arrays.
        for ((_, v) in grupos) body.put(v, JSONArray())
        val lista = pendientes()
        for (i in 0 until lista.length()) {
            val item = lista.getJSONObject(i)
            // Items whose tipo is not one of the four keys are never sent, and so are never
            // confirmed or removed.
            val grupo = grupos[item.getString("tipo")] ?: continue
            body.getJSONArray(grupo).put(item.getJSONObject("payload"))
        }
        return body
    }
}
