/*
 * Checks `Cola` and `Red` rules directly, without the screen: handling of sync responses, the
 * shape of the sync body, recovery from an unreadable queue file, and HTTP errors and empty
 * bodies.
 */
package ni.credicont.campo

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    private val cola = Cola(getApplication())

    @Test fun aplicarRespuestaIgnoraSinUuidYGuardaLoNoRespondido() {
        val a = cola.agregar("cliente", JSONObject())
        val b = cola.agregar("visita", JSONObject())
        // The entry without `offlineUuid` is ignored, and the answered entry leaves the queue, so
        // the count is 0 and only b remains pending.
        assertEquals(0, cola.aplicarRespuesta(JSONObject("""{"clientes":[{"offlineUuid":"$a","ok":true},{"ok":false}]}""")))
        assertEquals("[$b]", cola.pendientes().let { p -> (0 until p.length()).map { p.getJSONObject(it).getString("id") } }.toString())
    }

    @Test fun cuerpoSyncSinTipoDesconocidoYConLosCuatroGrupos() {
        cola.agregar("otro", JSONObject())
        // The unknown type "otro" is dropped, yet all four groups appear even when they are empty.
        assertEquals("""{"clientes":[],"solicitudes":[],"visitas":[],"promesas":[]}""", cola.cuerpoSync().toString())
    }

    @Test fun colaIlegibleSeGuardaAparte() {
        // The unparseable content is moved to `cola.json.danado` when the next item is added.
        File(getApplication().filesDir, "cola.json").writeText("{roto")
        cola.agregar("cliente", JSONObject())
        assertEquals("{roto", File(getApplication().filesDir, "cola.json.danado").readText())
    }

    @Test fun redErrorSinJsonYCuerpoVacio() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The login path answers 500 and every other path answers 204; a length of -1 means no
        // response body is sent.
        http.createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/auth/login") 500 else 204, -1); it.close() }
        http.start()
        val base = "http://127.0.0.1:${http.address.port}"
        assertEquals("Error 500", assertThrows(Red.HttpError::class.java) { Red.login(base, "a", "b") }.message)
        // An empty response body gives a package with no keys.
        assertEquals(0, Red.paquete(base, "t").length())
        http.stop(0)
    }
}
