/*
 * Runs the app as an interactive text phone under Robolectric, for a person at a terminal rather
 * than for assertions. A reader thread feeds stdin lines into a queue. Each pass of the main loop
 * takes at most one command, advances the main looper by 50 ms, starts any service or activity the
 * app asked for and prints the screen if its text changed. Activities form a back stack whose top
 * receives the commands, and views are addressed by their resource entry names. The loop ends on
 * quit, at the end of input, or once back has finished the last activity.
 */
package us.cylarex.plucker

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/**
 * The phone's part for the README's start command, not a test: Robolectric creates PluckerApp,
 * this launches the manifest's launcher activity, starts the services and activities that the app
 * asks Android for, keeps the main looper running, prints the screen whenever it changes and takes
 * what a finger does from stdin: tap ID, type ID TEXT, pick ID N, back, quit.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The back stack of running activities; the last one is on screen.
     */
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val services = mutableListOf<ServiceController<out Service>>()
    /**
     * The last printed screen, kept so an unchanged screen is not printed again.
     */
    private var shown = ""

    @Test
    fun run() {
        val commands = LinkedBlockingQueue<String>()
        // Reading stdin blocks, so it runs on a daemon thread, and the end of input is turned into
        // quit.
        thread(isDaemon = true) {
            generateSequence { readlnOrNull() }.forEach { commands.put(it) }
            commands.put("quit")
        }
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (activities.isNotEmpty()) {
            // poll waits at most 50 ms, so the looper keeps running while no command arrives.
            val line = commands.poll(50, TimeUnit.MILLISECONDS)?.trim()
            if (line == "quit") break
            // A failing command prints its message instead of ending the session.
            if (line != null) runCatching { command(line) }.onFailure { println("? ${it.message}") }
            // idleFor moves the looper clock forward by 50 ms, so delayed posts due by then run as
            // well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            startWhatTheAppAsksFor()
            if (activities.isNotEmpty()) show()
        }
        services.forEach { it.destroy() }
        activities.forEach { it.pause().stop().destroy() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        // The covered activity is paused and stopped but kept, so back can resume it later.
        activities.lastOrNull()?.pause()?.stop()
        // The class is taken from the intent's component, so only explicit intents can be
        // launched.
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activities.addLast(Robolectric.buildActivity(type, intent).setup())
    }

    @Suppress("UNCHECKED_CAST")
    private fun startWhatTheAppAsksFor() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // Each service gets the next start id, counting from 1.
            services += Robolectric.buildService(type, intent).create().startCommand(0, services.size + 1)
        }
        generateSequence { shadow.nextStartedActivity }.forEach { intent ->
            if (intent.component?.packageName == app.packageName) launch(intent)
            else println("Android would now open: $intent")
        }
    }

    private fun command(line: String) {
        // limit = 3 keeps the rest of a type command, spaces included, as the text to enter.
        val words = line.split(" ", limit = 3)
        when (words[0]) {
            "tap" -> find(words[1]).performClick()
            "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "pick" -> (find(words[1]) as Spinner).setSelection(words[2].toInt())
            "back" -> back()
            "" -> {}
            else -> println("? tap ID | type ID TEXT | pick ID N | back | quit")
        }
    }

    private fun back() {
        // An open dialog takes back first and is cancelled instead of the activity.
        openDialog()?.let { it.cancel(); return }
        val top = activities.last()
        top.get().onBackPressed()
        // Idling lets the work posted by onBackPressed, such as a finish, run before isFinishing
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        if (top.get().isFinishing) {
            top.pause().stop().destroy()
            activities.removeLast()
            // The activity underneath was paused and stopped by launch, so it is resumed here.
            activities.lastOrNull()?.resume()
        }
    }

    /**
     * getLatestDialog can return one already closed, so only a dialog that is still showing
     * counts.
     */
    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Views without an id, or with an id that is not a resource, get no name and can't be
     * addressed.
     */
    private fun name(view: View): String? =
        if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /**
     * The dialog is searched before the activity, so a view of the same name in the dialog wins.
     */
    private fun find(name: String): View =
        listOfNotNull(openDialog()?.window?.decorView, activities.last().get().window.decorView)
            .firstNotNullOfOrNull { find(it, name) } ?: error("no view $name on the screen")

    /**
     * Searches depth first, returning the first matching view in child order.
     */
    private fun find(view: View, name: String): View? =
        if (name(view) == name) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), name) } }

    private fun show() {
        val top = activities.last().get()
        val lines = mutableListOf("==== ${top.javaClass.simpleName} ====")
        describe(top.window.decorView, lines)
        openDialog()?.let { lines += "---- dialog ----"; describe(it.window!!.decorView, lines) }
        // Each service's last foreground notification text is included, so a changed notification
        // also reprints the screen.
        services.mapNotNull { shadowOf(it.get()).lastForegroundNotification }
            .forEach { lines += "notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        val screen = lines.joinToString("\n")
        if (screen != shown) println(screen)
        shown = screen
    }

    private fun describe(view: View, lines: MutableList<String>) {
        // Returns before recursing, so hidden views and all their children are skipped.
        if (!view.isShown) return
        val name = name(view)
        val background = view.background
        when {
            view is Spinner -> lines += "$name: ${view.selectedItem}"
            view is TextView -> if (name != null || view.text.isNotEmpty()) lines += "${name ?: "text"}: ${view.text}"
            // A named view with a solid fill prints the verdict color resource it matches, if any,
            // followed by its hex RGB.
            name != null && background is GradientDrawable -> background.color?.defaultColor?.let { color ->
                val named = listOf(R.color.verdict_good, R.color.verdict_warn, R.color.verdict_pull, R.color.verdict_sleeping)
                    .firstOrNull { app.getColor(it) == color }?.let { app.resources.getResourceEntryName(it) }
                // Masking with 0xFFFFFF drops the alpha, so 0xFF123456 prints as #123456.
                lines += "$name: ${named ?: ""} #%06X".format(color and 0xFFFFFF)
            }
        }
        // A spinner's children are not walked, because its selection is already printed.
        if (view is ViewGroup && view !is Spinner) for (i in 0 until view.childCount) describe(view.getChildAt(i), lines)
    }
}
