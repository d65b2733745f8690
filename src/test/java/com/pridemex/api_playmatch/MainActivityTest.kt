/*
 * Drives MainActivity under Robolectric against one local port chosen for the whole class. Some
 * tests start a Python stub server backed by a temporary accounts file, one holds the port with a
 * socket that never answers, and one leaves it closed. Helpers fill the two password fields, tap
 * save, and poll the latest toast while draining the main looper, since Retrofit delivers its
 * callbacks there.
 */
package com.pridemex.api_playmatch

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var stub: Process? = null

    @After
    fun stopStub() { stub?.destroy() }

    private fun startStub(): File {
        val accounts = File.createTempFile("accounts", ".json").apply { writeText("""{"ana@example.com": "vieja"}""") }
        stub = ProcessBuilder("python3", "stubs/api.py", accounts.path, "$port").start()
        // Waits for the stub's first line of output before any request is sent.
        stub!!.inputStream.bufferedReader().readLine()
        return accounts
    }

    private fun launch(correo: String = "ana@example.com"): MainActivity {
        // Set before launch because RetrofitClient reads it when first building its client; the
        // port is fixed for the class, so a client cached by an earlier test still points here.
        System.setProperty("api.url", "http://127.0.0.1:$port/")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("correo", correo)
        lateinit var activity: MainActivity
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity = it }
        return activity
    }

    private fun save(pass1: String, pass2: String) {
        // fields[0] and fields[1] are the two password inputs.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(pass1)
        fields[1].performTextReplacement(pass2)
        rule.onNodeWithText("Guardar contraseña").performClick()
    }

    /**
     * Each poll runs queued main-thread work so that response callbacks fire, giving up after 10
     * seconds.
     */
    private fun awaitToast(matches: (String) -> Boolean) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast()?.let(matches) == true
    }

    @Test
    fun showsTheAddress() {
        launch()
        rule.onNodeWithText("ana@example.com", substring = true).assertIsDisplayed()
    }

    @Test
    fun emptyOrDifferentPasswordsAreNotSent() {
        // a server that takes the connection and never answers keeps a sent request loading
        ServerSocket(port).use {
            launch()
            save("nueva1", "")
            assertEquals("Completa todos los campos", ShadowToast.getTextOfLatestToast())
            save("nueva1", "nueva2")
            assertEquals("Las contraseñas no coinciden", ShadowToast.getTextOfLatestToast())
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
        }
    }

    @Test
    fun eachEyeShowsAndHidesItsOwnField() {
        launch()
        val fields = rule.onAllNodes(hasSetTextAction())
        // Eye toggles are clickable nodes inside a text field, indexed in the same order as the
        // fields.
        val eyes = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasSetTextAction()))
        fields[0].performTextReplacement("abc")
        fields[1].performTextReplacement("abc")
        for (i in 0..1) {
            eyes[i].performClick()
            fields[i].assert(hasText("abc"))
            // Three hidden characters show as three bullets, and the other field must stay masked.
            fields[1 - i].assert(hasText("•••"))
            eyes[i].performClick()
            fields[i].assert(hasText("•••"))
        }
    }

    @Test
    fun backFinishes() {
        val activity = launch()
        rule.onNodeWithText("← Volver al login").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savesTheNewPassword() {
        val accounts = startStub()
        val activity = launch()
        save("nueva1", "nueva1")
        awaitToast { it == "Contraseña actualizada" }
        assertTrue(activity.isFinishing)
        // The stub rewrites the accounts file as indented JSON with the new password.
        assertEquals("{\n  \"ana@example.com\": \"nueva1\"\n}", accounts.readText())
    }

    @Test
    fun unknownAddressShowsTheServersMessage() {
        startStub()
        val activity = launch("nadie@example.com")
        save("nueva1", "nueva1")
        awaitToast { it == "El correo no está registrado" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun noServerShowsAnError() {
        // Nothing listens on the port here, so the call fails and the screen shows an error toast.
        launch()
        save("nueva1", "nueva1")
        awaitToast { it.startsWith("Error:") }
    }

    companion object {
        /**
         * A free port is found by binding port 0 and closing the socket, then shared by every
         * test.
         */
        val port = ServerSocket(0).use { it.localPort }
    }
}
