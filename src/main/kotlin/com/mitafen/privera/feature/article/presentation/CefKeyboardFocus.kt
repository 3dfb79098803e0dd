package com.mitafen.privera.feature.article.presentation

import java.awt.AWTEvent
import java.awt.Component
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/**
 * On macOS, hands native keyboard focus back to the AWT window when a mouse
 * press lands outside the embedded CEF browser.
 *
 * A global AWT mouse listener watches for presses on components that are not
 * inside an `org.cef.` component; for such a press the window's content view
 * is made the native first responder through the JDK's internal macOS classes,
 * looked up by reflection. Any failure there is ignored.
 */
internal object CefKeyboardFocus {
    private var installed = false

    fun install() {
        // The listener is global and never removed, so it must be added only once.
        if (installed) return
        val osName = System.getProperty("os.name") ?: return
        // On other systems, installed stays false and each call only re-reads the property.
        if (!osName.startsWith("Mac")) return
        installed = true

        Toolkit.getDefaultToolkit().addAWTEventListener(
            { event ->
                val mouseEvent = event as? MouseEvent ?: return@addAWTEventListener
                // Only presses count; releases, clicks and moves do not refocus.
                if (mouseEvent.id != MouseEvent.MOUSE_PRESSED) return@addAWTEventListener
                val source = mouseEvent.source as? Component ?: return@addAWTEventListener
                // Presses inside the browser keep native focus with CEF.
                if (isInsideCef(source)) return@addAWTEventListener
                val window = SwingUtilities.getWindowAncestor(source) ?: return@addAWTEventListener
                makeAwtFirstResponder(window)
            },
            AWTEvent.MOUSE_EVENT_MASK,
        )
    }

    /**
     * Checks the component itself, then each parent up to the root.
     */
    private fun isInsideCef(component: Component): Boolean =
        generateSequence(component) { it.parent as? Component }
            .any { it.javaClass.name.startsWith("org.cef.") }

    private fun makeAwtFirstResponder(window: Window) {
        // Any missing class, method or access failure is swallowed; focus is then left as it was.
        runCatching {
            val accessor = Class.forName("sun.awt.AWTAccessor").getMethod("getComponentAccessor").invoke(null)
            val componentAccessorClass = Class.forName("sun.awt.AWTAccessor\$ComponentAccessor")
            // A null at any step ends the call without changing focus.
            val peer = componentAccessorClass.getMethod("getPeer", Component::class.java).invoke(accessor, window) ?: return
            val platformWindow = peer.javaClass.getMethod("getPlatformWindow").invoke(peer) ?: return
            val contentView = platformWindow.javaClass.getMethod("getContentView").invoke(platformWindow) ?: return
            val windowPtr = nativePointer(platformWindow)
            val viewPtr = nativePointer(contentView)
            // A zero pointer means there is no native object to pass on.
            if (windowPtr == 0L || viewPtr == 0L) return
            val cWrapper = Class.forName("sun.lwawt.macosx.CWrapper\$NSWindow")
            val makeFirstResponder = cWrapper.getDeclaredMethod(
                "makeFirstResponder",
                java.lang.Long.TYPE,
                java.lang.Long.TYPE,
            ).apply { isAccessible = true }
            makeFirstResponder.invoke(null, windowPtr, viewPtr)
        }
    }

    private fun nativePointer(resource: Any): Long {
        val field = Class.forName("sun.lwawt.macosx.CFRetainedResource").getDeclaredField("ptr").apply { isAccessible = true }
        return field.getLong(resource)
    }
}
