/*
 * Plain JVM checks of the panel rules: how ExtensionPanelLayoutState clamps its values, how
 * ExtensionPanelLayouts merges, round-trips and leniently reads JSON, how host commands change a
 * layout controller directly and through AndroidClientHostBridge, and how component records and
 * manifests become panel descriptors and states. The chrome helper reduces a layout to its opened,
 * collapsed and docked flags, or null when there is none, so assertions compare only those.
 * Component fixtures take "Name <id>" as their display name, which is the fallback title panels
 * without a displayName receive.
 */
package com.obtabex.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the panels job rests on: layouts, host commands and panel states. */
class PanelRulesTest {
    /**
     * Builds a layout for component "c"; x and w become offsetX and width, the values the
     * assertions below read back.
     */
    private fun layout(id: String, opened: Boolean, collapsed: Boolean, docked: Boolean = false, x: Double = 0.0, w: Double = 380.0) =
        ExtensionPanelLayoutState("c", id, opened, collapsed, docked, x, 0.0, w, 320.0)
    private fun chrome(s: ExtensionPanelLayoutState?) = s?.let { listOf(it.opened, it.collapsed, it.docked) }
    private fun component(id: String, loaded: Boolean = true, missing: Boolean = false, state: String = "LOADED") =
        ComponentRecord(id, "Name $id", "1", "", state, true, loaded, missing, false, ComponentPermissionSummary(false, "", "", 0, emptyMap()))

    @Test
    fun layoutStateClampsAndLayoutsRoundTripAndReadLooseJson() {
        // A closed panel comes back collapsed, and its width of 1000 is capped at 720 while
        // offsetX 5 is kept.
        val closed = layout("p", opened = false, collapsed = false, x = 5.0, w = 1000.0)
        assertEquals(listOf(true, 720.0, 5.0), listOf(closed.collapsed, closed.width, closed.offsetX))
        // A docked panel has offsetX forced to 0, and its NaN width falls back to the default 380.
        val docked = layout("p", opened = true, collapsed = false, docked = true, x = 50.0, w = Double.NaN)
        assertEquals(listOf(0.0, 380.0), listOf(docked.offsetX, docked.width))
        // A width of 100 is raised to the minimum of 280.
        assertEquals(280.0, layout("p", true, false, w = 100.0).width, 0.0)

        val layouts = ExtensionPanelLayouts.empty().withPanel("c", "p", docked).withPanel("c", "q", closed)
        // A blank panel id changes nothing, and assertSame checks that the very same instance is
        // returned.
        assertSame(layouts, layouts.withPanel("c", " ", docked))
        // The round trip keeps the "component/panel" keys in insertion order.
        val back = ExtensionPanelLayouts.fromJson(layouts.toJson())
        assertEquals(listOf("c/p", "c/q"), back.panels.keys.toList())
        assertEquals(chrome(docked), chrome(back.layoutFor("c", "p")))

        // A bare map, keys split at the first '/', real booleans and finite numbers only.
        val loose = ExtensionPanelLayouts.fromJson(
            """{"schema":"x","editor/outline":{"opened":true,"collapsed":false,"width":"wide"},"/o":{},"notes":{"docked":"true"},"bad":1}"""
        )
        // A key with nothing before its first '/' is taken whole as both component and panel id,
        // just like the bare key "notes"; the "schema" and "bad" entries give no panel.
        assertEquals(listOf("editor/outline", "/o//o", "notes/notes"), loose.panels.keys.toList())
        assertEquals(listOf(true, false, false), chrome(loose.layoutFor("editor", "outline")))
        // "wide" is not a finite number, so the width falls back to 380.
        assertEquals(380.0, loose.layoutFor("editor", "outline")!!.width, 0.0)
        // "true" written as a string is not a real boolean, so docked reads false.
        assertEquals(false, loose.layoutFor("notes")!!.docked)
        // A panel saved without a component id is found under any component.
        assertEquals("notes", loose.layoutFor("other", "notes")!!.panelId)
        // Malformed JSON produces empty layouts instead of throwing.
        assertTrue(ExtensionPanelLayouts.fromJson("{not json").isEmpty())
    }

    @Test
    fun hostCommandsChangeTheLayoutAndPersistOrAreIgnored() {
        // Holds the JSON of every layout the controller hands to onPersist, so its size counts the
        // commands that saved.
        val persisted = mutableListOf<String>()
        val controller = ExtensionPanelLayoutController(onPersist = { persisted += it.toJson() })
        // Sends one host command for panel "p" of component "c" and returns the resulting flags,
        // or null when the command is rejected.
        fun apply(type: String, panelId: String = "p", docked: Boolean? = null) =
            chrome(applyPanelHostCommand(controller, "c", JSONObject().put("type", type).put("panelId", panelId).apply { docked?.let { put("docked", it) } }))
        assertEquals(listOf(true, false, false), apply("host.panel.opened"))
        assertEquals(listOf(true, true, false), apply("host.panel.collapsed"))
        assertEquals(listOf(true, false, false), apply("host.panel.expanded"))
        assertEquals(listOf(true, false, true), apply("host.panel.docked"))
        assertEquals(listOf(true, false, false), apply("host.panel.docked", docked = false))
        assertEquals(5, persisted.size)
        // "focused" returns the unchanged layout without saving, so after "closed" the count has
        // grown by only one, from 5 to 6.
        assertEquals(listOf(true, false, false), apply("host.panel.focused"))
        assertEquals(listOf(false, true, false), apply("host.panel.closed"))
        assertEquals(6, persisted.size)
        // An unknown command type and a blank panel id both return null and save nothing.
        assertNull(apply("host.panel.moved"))
        assertNull(apply("host.panel.opened", panelId = " "))
        assertEquals(6, persisted.size)
        // The last saved JSON equals the controller's current layouts, so every save carries the
        // full state.
        assertEquals(controller.layouts().toJson(), persisted.last())
    }

    @Test
    fun theBridgeEmitsAnEventForEachHostCommandOnlyWithAController() {
        val controller = ExtensionPanelLayoutController()
        // Every bridge has an empty base URL and no optional collaborators; the two bridges differ
        // only in whether they get the layout controller.
        fun bridge(c: ExtensionPanelLayoutController?) = AndroidClientHostBridge(okhttp3.OkHttpClient(), "", false, java.util.concurrent.ConcurrentHashMap(), null, null, panelLayoutController = c)
        val events = mutableListOf<JSONObject>()
        val withController = bridge(controller).apply { onEvent { events += it } }
        fun send(type: String, docked: Boolean? = null) = withController.applyPanelHostCommand("c", panelHostCommandEvent("p", type, docked))
        send("host.panel.opened")
        send("host.panel.collapsed")
        send("host.panel.focused")
        send("host.panel.docked", true)
        assertNull(send("host.panel.unknown"))
        // "opened" and "collapsed" each emit a visibility event (visible true, then false),
        // "focused" emits focus and "docked" emits layout; the unknown type returns null and emits
        // nothing.
        assertEquals(listOf("visibility", "visibility", "focus", "layout"), events.map { it.getString("phase") })
        assertEquals(listOf(true, false), listOf(events[0].getBoolean("visible"), events[1].getBoolean("visible")))
        assertEquals(true, events[3].getJSONObject("layout").getBoolean("docked"))
        // The bridge writes through to the controller it was given.
        assertEquals(true, controller.layoutFor("c", "p").docked)

        val none = bridge(null).apply { onEvent { events += it } }
        assertNull(none.applyPanelHostCommand("c", panelHostCommandEvent("p", "host.panel.opened")))
        // Without a controller the command returns null, and the shared event list keeps its four
        // earlier events.
        assertEquals(4, events.size)
    }

    @Test
    fun manifestsGivePanelsWhoseStatesFollowTheConnectionAndTheComponent() {
        val manifests = mapOf(
            "two" to JSONObject("""{"panels":[{"panelId":" a ","displayName":"Panel A"},{"panelId":""},"x",{"panelId":"b"}]}"""),
            "gone" to null,
        )
        val descriptors = mobilePanelDescriptorsFromComponents(
            listOf(component("two"), component("gone", missing = true), component(""), component("idle", loaded = false)),
            manifests,
        )
        // Components without manifest panels get one panel named by the component id and titled
        // with the component's name, while the component with an empty id yields nothing.
        assertEquals(listOf("a" to "Panel A", "b" to "Name two", "gone" to "Name gone", "idle" to "Name idle"), descriptors.map { it.panelId to it.title })
        fun states(connected: Boolean, online: Boolean, runtime: Map<String, ExtensionPanelRuntimeState> = emptyMap()) =
            mobilePanelStates(descriptors, ExtensionPanelLayouts.empty(), connected, online, runtime).map { it.stateCode to it.message }
        // Connected and online: manifest panels without runtime content are "empty", a missing
        // package is "error" and a component that is not loaded is "unavailable".
        assertEquals(
            listOf("empty" to "No panel content", "empty" to "No panel content", "error" to "Panel package missing", "unavailable" to "Component not loaded"),
            states(connected = true, online = true),
        )
        // When disconnected, panels switch to code "offline" with "No connection", but the missing
        // package keeps its own message; take(3).drop(1) checks only the second and third states.
        assertEquals(listOf("offline" to "No connection", "offline" to "Panel package missing"), states(false, true).take(3).drop(1))
        // Connected but with the base offline, the message becomes "Base offline".
        assertEquals("offline" to "Base offline", states(true, false).first())
        val mounted = ExtensionPanelRuntimeState("a", "mounted", "ready", null, emptyList(), panelStandardState("mounted", "ready"))
        // A mounted runtime state for "a" wins even when disconnected and offline, showing its own
        // status and message.
        assertEquals("mounted" to "ready", states(false, false, mapOf("a" to mounted)).first())
        // Closed panels of components not loaded stay out of the launcher.
        assertEquals(listOf(true, true, true, false), mobilePanelStates(descriptors, ExtensionPanelLayouts.empty(), true, true).map { it.launcherVisible })
    }
}
