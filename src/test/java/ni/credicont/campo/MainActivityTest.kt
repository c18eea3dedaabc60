/*
 * Drives `MainActivity` under Robolectric against a Python stub server that is launched for each
 * test instance on a free port. Views are located by their position in the scrolled column, so the
 * tests depend on the order used in `onCreate`. Background work is awaited by idling the main
 * looper and polling the status text.
 */
package ni.credicont.campo

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Binds an ephemeral socket, reads its port and closes it, so the stub can bind that port
     * next.
     */
    private val puerto = ServerSocket(0).use { it.localPort }
    private val url = "http://127.0.0.1:$puerto"
    /**
     * JUnit creates one instance per test, so each test starts its own server, and `detener`
     * destroys it.
     */
    private val servidor = ProcessBuilder("python3", "stubs/servidor.py", "$puerto").inheritIO().start()
    private lateinit var act: MainActivity

    @Before fun iniciar() {
        // Retries up to 100 times at 50 ms intervals, about 5 s, until the server accepts a
        // connection; it carries on even if none succeeds.
        for (i in 0 until 100) try { Socket("127.0.0.1", puerto).close(); break } catch (e: Exception) { Thread.sleep(50) }
        act = Robolectric.setupActivity(MainActivity::class.java)
    }

    @After fun detener() = servidor.destroy()

    /**
     * The path is content view, then `ScrollView`, then the `LinearLayout` built in `onCreate`.
     */
    private fun vistas() = ((act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
        .getChildAt(0) as ViewGroup).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
    private fun campo(i: Int) = vistas().filterIsInstance<EditText>()[i]
    private fun pulsar(texto: String) = vistas().filterIsInstance<Button>().first { it.text == texto }.performClick()
    /**
     * Index 1 because the brand image is child 0.
     */
    private fun estado() = (vistas()[1] as TextView).text.toString()

    private fun esperar(texto: String) {
        // Idling runs the posted `runOnUiThread` callbacks; the loop gives up after 200 tries of
        // 50 ms, about 10 s, and fails with the last status text.
        for (i in 0 until 200) { shadowOf(getMainLooper()).idle(); if (texto in estado()) return; Thread.sleep(50) }
        fail(estado())
    }

    private fun entrar(usuario: String, password: String, espera: String) {
        campo(0).setText(url); campo(1).setText(usuario); campo(2).setText(password)
        pulsar("Entrar")
        esperar(espera)
    }

    private fun guardar(tipo: Int, datos: String) {
        vistas().filterIsInstance<Spinner>()[0].setSelection(tipo)
        // Text field index 3 is the data field, after URL, user and password.
        campo(3).setText(datos)
        pulsar("Guardar")
    }

    @Test fun inicio() {
        assertEquals(R.style.Theme_Credicont, act.themeResId)
        assertEquals(listOf(R.drawable.ic_marca, R.drawable.logo_iacgtech),
            vistas().filterIsInstance<ImageView>().map { shadowOf(it.drawable).createdFromResId })
    }

    @Test fun entrar() {
        entrar("ana", "mala", "incorrectos")
        entrar("ana", "ana123", "Sesión: Ana Lopez\nPendientes: 0\nclientes: 1")
    }

    @Test fun guardar() {
        guardar(0, """{"nombre":"Rosa"}""")
        // The non-JSON save is rejected, so the pending count stays at 1.
        guardar(0, "no es json")
        assertTrue("Pendientes: 1" in estado() && "JSON" in estado())
    }

    @Test fun sincronizar() {
        entrar("luis", "luis123", "clientes: 1")
        guardar(0, """{"nombre":"Rosa"}""")
        // Spinner index 2 is "visita". After sync one item stays pending and one error is
        // reported.
        guardar(2, """{"cliente":"otro"}""")
        pulsar("Sincronizar")
        esperar("Pendientes: 1\nclientes: 2")
        assertTrue("Con error: 1" in estado())
    }

    @Test fun cerrarSesion() {
        entrar("ana", "ana123", "clientes: 1")
        guardar(1, """{"cliente":"c-ana-1"}""")
        pulsar("Cerrar sesión")
        // Checked without waiting because logout runs synchronously on the UI thread.
        assertTrue("Sin sesión\nPendientes: 1\nclientes: 1" in estado())
        // A fresh `Cola` still reads the URL, so logout keeps it.
        assertEquals(url, Cola(act).url)
    }
}
