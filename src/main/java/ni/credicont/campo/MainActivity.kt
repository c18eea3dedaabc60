/*
 * Builds a single vertical form in code and connects its buttons to a local queue (`Cola`) and to
 * network calls (`Red`). Login and sync run on a background thread through `enSegundoPlano`. That
 * helper turns any exception into its message and then refreshes the status text on the UI thread.
 * Saving only parses the typed JSON and queues it locally. `mostrar` rebuilds the status from
 * `cola` every time, so `cola` must exist before any view or handler calls it.
 */
package ni.credicont.campo

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.widget.*
import org.json.JSONObject

/** Pantalla única: une la Cola local con las llamadas de Red. */
class MainActivity : Activity() {

    private lateinit var cola: Cola
    private lateinit var estado: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cola = Cola(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // These helpers add each view to `col` in call order; `MainActivityTest` finds views by
        // that position, so reordering these calls breaks it.
        fun imagen(id: Int) = col.addView(ImageView(this).apply { setImageResource(id) })
        fun campo(pista: String) = EditText(this).apply { hint = pista; col.addView(this) }
        fun boton(texto: String, accion: () -> Unit) =
            col.addView(Button(this).apply { text = texto; setOnClickListener { accion() } })

        imagen(R.drawable.ic_marca)
        // Added right after the first image, so the status view is the column's second child.
        estado = TextView(this).apply { col.addView(this) }
        // Pre-filled with the URL that `Cola` kept, which survives logout.
        val url = campo("URL del servidor").apply { setText(cola.url) }
        val usuario = campo("Usuario")
        val password = campo("Contraseña")
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        boton("Entrar") { entrar(url.text.toString(), usuario.text.toString(), password.text.toString()) }
        val tipo = Spinner(this).apply { col.addView(this) }
        tipo.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            listOf("cliente", "solicitud", "visita", "promesa"))
        val datos = campo("Datos (JSON)")
        // The cast holds because the adapter is built only from String items.
        boton("Guardar") { guardar(tipo.selectedItem as String, datos.text.toString()) }
        boton("Sincronizar") { sincronizar() }
        boton("Cerrar sesión") { cola.cerrarSesion(); mostrar("Sesión cerrada") }
        imagen(R.drawable.logo_iacgtech)
        setContentView(ScrollView(this).apply { addView(col) })
        mostrar("")
    }

    private fun mostrar(mensaje: String) {
        val paquete = cola.paquete()
        // Adds one line for each package key whose value is a JSON array, for example
        // {"clientes":[x]} gives "clientes: 1"; keys holding other values are skipped.
        val listas = paquete.keys().asSequence().mapNotNull { k -> paquete.optJSONArray(k)?.let { "$k: ${it.length()}" } }
        val sesion = if (cola.nombre.isEmpty()) "Sin sesión" else "Sesión: ${cola.nombre}"
        // The order is session line, pending count, package lists, then the message; an empty
        // message still adds a final line break.
        estado.text = (listOf(sesion, "Pendientes: ${cola.pendientes().length()}") + listas + mensaje).joinToString("\n")
    }

    /**
     * Views may only be touched on the UI thread, so the result or exception text is posted back
     * through `runOnUiThread`.
     */
    private fun enSegundoPlano(trabajo: () -> String) = Thread {
        val texto = try { trabajo() } catch (e: Exception) { e.message ?: e.toString() }
        runOnUiThread { mostrar(texto) }
    }.start()

    private fun descargarPaquete() = cola.guardarPaquete(Red.paquete(cola.url, cola.token))

    private fun entrar(url: String, usuario: String, password: String) {
        // Stored before the thread starts so that both `login` and `descargarPaquete` read the
        // same URL.
        cola.url = url
        enSegundoPlano {
            val res = Red.login(cola.url, usuario, password)
            // `optString` yields an empty string for a missing key, and `mostrar` then shows "Sin
            // sesión".
            cola.token = res.optString("token")
            cola.nombre = res.optString("nombre")
            // If login or download throws, "Paquete descargado" is not shown; the exception
            // message is shown instead.
            descargarPaquete()
            "Paquete descargado"
        }
    }

    private fun guardar(tipo: String, datos: String) {
        // Text that is not a JSON object returns early and leaves the queue unchanged; `return
        // mostrar(...)` type-checks because both return Unit.
        val payload = try { JSONObject(datos) } catch (e: Exception) { return mostrar("Los datos no son un objeto JSON") }
        cola.agregar(tipo, payload)
        mostrar("Guardado en la cola")
    }

    private fun sincronizar() = enSegundoPlano {
        // The value returned by `aplicarRespuesta` is shown as the error count; the package is
        // downloaded again afterwards so the list counts reflect the server.
        val errores = cola.aplicarRespuesta(Red.sync(cola.url, cola.token, cola.cuerpoSync()))
        descargarPaquete()
        "Sincronizado. Con error: $errores"
    }
}
