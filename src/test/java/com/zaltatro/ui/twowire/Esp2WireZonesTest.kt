/*
 * Robolectric tests of the two-wire zone screens, built with Compose. setUp starts hosts, stores a
 * controller with six named stations and registers a callback that collects each Compose view
 * root. Most tests add two-wire devices to the sip of hosts.controller and open the zone list
 * through the home card and the dashboard button. Child screens (edit, swap) are built by hand
 * from the intent the list started, and their results are handed back with receiveResult. The
 * screen field is switched at each step so that lookups search only that activity's windows. await
 * idles the looper and lays out the roots until a condition holds or 60 s pass.
 */
package com.zaltatro.ui.twowire

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.zaltatro.ControllerCalls
import com.zaltatro.R
import com.zaltatro.ui.ControllerHomepageDetailActivityNewer
import com.zaltatro.ui.MainActivity
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import com.zaltatro.rainbirdlib.controllerType.ControllerType
import com.zaltatro.rainbirdlib.model.AddressedZone
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DeviceStatusType
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DiscoveryDeviceType
import com.zaltatro.standin.ControllerSip
import com.zaltatro.standin.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * The ESP-2WIRE zone jobs (list, filter and sort; scan; rename; swap) through the app's Compose
 * screens, reached from the home list's card and the dashboard's zones button, against the stand-in
 * ESP-2WIRE controller this test starts on this machine. The screen is read and clicked through
 * its semantics tree.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Config(qualifiers = "w411dp-h1000dp")
class Esp2WireZonesTest {

    /**
     * Started in setUp, disconnected in tearDown.
     */
    private lateinit var hosts: StandIns
    /**
     * Replaced after the stations are created by the record ControllerManager returns, so it
     * includes them.
     */
    private lateinit var controller: RBController
    /**
     * Every Compose root created during the test, added by the callback set in setUp. Roots are
     * never removed, so readers keep only those still attached.
     */
    private val roots = ArrayList<ViewRootForTest>()
    /** the activity whose windows (its own, its dialogs and sheets) the test reads and clicks */
    private var screen: Activity? = null
    /**
     * Stations 1 to 6 in this order; several tests compare the list on screen with it, order
     * included.
     */
    private val names = listOf("Roses", "Lawn", "Hedge", "Beds", "Trees", "Drip")

    @Before
    fun setUp() {
        // The same password, "secret", is given to hosts and used by the app.
        hosts = ControllerCalls.startWhenFree("ESP_2WIRE", "secret")
        // the controller as setup left it: stick, password, six named zones; the EULA accepted
        controller = ControllerCalls.storeController(hosts, ControllerType.ESP_2WIRE, "92118")
        // Station numbers start at 1, so the name at index i becomes station i + 1: "Lawn" is
        // station 2.
        names.forEachIndexed { i, name -> ControllerManager.getInstance().createStationForController(controller, i + 1, name) }
        controller = ControllerManager.getInstance().getController(controller.id)!!
        // Set before any activity is built; a root created earlier would never reach roots.
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    @After
    fun tearDown() {
        // The callback is a static, so it is cleared to keep later tests from adding roots to this
        // instance's list.
        ViewRootForTest.onViewCreatedCallback = null
        ControllerCalls.disconnect(hosts)
    }

    @Test
    fun opensTheZoneListThenFiltersAndSortsIt() {
        devices(status = mapOf(3 to 1))                 // zone 3 is lost
        val list = openZoneList()
        // Without filter or sort, names appear in station order.
        await { zoneNames() == names }

        click(tag = "buttonFilter")
        click(tag = "filter1")                          // hide lost zones
        // "Hedge" is station 3, the zone marked lost, so the filter leaves Roses, Lawn, Beds,
        // Trees and Drip.
        await { zoneNames() == names - "Hedge" }

        click(tag = "buttonSort")
        click(text = "Name")
        // Ascending by name gives Beds, Drip, Lawn, Roses, Trees; the second tap expects the
        // reverse.
        await { zoneNames() == (names - "Hedge").sorted() }
        click(text = "Name")                           // again: the other way round
        await { zoneNames() == (names - "Hedge").sorted().reversed() }
        list.finish()
    }

    @Test
    fun scansFor2WireDevicesAndShowsTheirAddresses() {
        openZoneList()
        // No devices were added, so the list loads empty. loadedEmpty also requires the zoneList
        // node, which tells a loaded empty list apart from one not yet composed.
        await { loadedEmpty() }
        click(tag = "buttonScanOptions")
        click(text = "Scan all")
        click(text = string(R.string.yes))             // the system has a master valve
        // After the scan, the master valve row shows "-" as its address and zones 1 to 6 show
        // addresses equal to their numbers.
        await { zoneAddresses() == listOf("MV" to "-", "1" to "1", "2" to "2", "3" to "3", "4" to "4", "5" to "5", "6" to "6") }
        assertEquals(2, hosts.controller.sip.discoveryStatus)
    }

    @Test
    fun renamesAZoneAndTheNameStays() {
        devices()
        val list = openZoneList()
        await { zoneNames() == names }
        click(tag = "buttonMore", index = 2)           // zone 2 (the master valve is first)
        click(text = string(R.string.editZone))
        // The edit screen is started for a result; the intent is taken from the list's shadow and
        // the activity is built by hand.
        val editIntent = shadowOf(list).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(Esp2WireZonesEditActivity::class.java, editIntent.intent).setup().get()
        // From here, lookups search only the edit screen's windows.
        screen = edit
        idle()
        // The name field is the first node with a SetText action; text is set through that action,
        // with no keyboard involved.
        node { it.config.getOrNull(SemanticsActions.SetText) != null }!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Front lawn"))
        idle()
        // Picks the second clickable node that has no text and no test tag; the assertion after it
        // checks that this click closes the edit screen.
        click(index = 1, where = { it.config.getOrNull(SemanticsActions.OnClick) != null && textOf(it).isEmpty() && tagOf(it) == null })
        assertTrue(edit.isFinishing)
        val result = shadowOf(edit)
        // The result is passed back by hand, with the original request intent, so the list can
        // refresh.
        shadowOf(list).receiveResult(editIntent.intent, result.resultCode, result.resultIntent)
        screen = list
        // Only Lawn changes, to "Front lawn"; the other names and their order stay.
        await { zoneNames() == names.map { if (it == "Lawn") "Front lawn" else it } }

        // A new edit screen built from the same intent must show the saved name, and the stored
        // station must hold it.
        val again = Robolectric.buildActivity(Esp2WireZonesEditActivity::class.java, editIntent.intent).setup().get()
        screen = again
        idle()
        assertTrue(textOf(node { it.config.getOrNull(SemanticsActions.SetText) != null }!!).contains("Front lawn"))
        assertEquals("Front lawn", ControllerManager.getInstance().getController(controller.id)!!.getStationWithNumber(2).name)
        again.finish()
    }

    @Test
    fun aZonePhotoPickedFromTheGalleryIsKept() {
        devices()
        val list = openZoneList()
        await { zoneNames() == names }
        click(tag = "buttonMore", index = 2)           // zone 2 (the master valve is first)
        click(text = string(R.string.editZone))
        val edit = Robolectric.buildActivity(Esp2WireZonesEditActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        screen = edit
        idle()
        // the phone's gallery hands back a picture
        val gallery = ResolveInfo()
        gallery.activityInfo = ActivityInfo()
        gallery.activityInfo.packageName = "com.android.gallery3d"
        gallery.activityInfo.name = "com.android.gallery3d.app.GalleryActivity"
        // Registers a gallery for the pick intent, so the intent resolves under Robolectric's
        // package manager when the picker is opened.
        shadowOf(edit.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery)
        click(tag = "showImageSelector")
        click(tag = "rowTapGallery")
        val pick = shadowOf(edit).nextStartedActivityForResult
        val photo = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream()
        // An 8 by 8 PNG is written to memory and registered as the content of the photo's URI, so
        // reading that URI returns real image bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        shadowOf(edit.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        // Hands the picked URI back to the edit screen as an OK result, as the gallery would.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        idle()
        click(index = 1, where = { it.config.getOrNull(SemanticsActions.OnClick) != null && textOf(it).isEmpty() && tagOf(it) == null })
        val imageName = ControllerManager.getInstance().getController(controller.id)!!.getStationWithNumber(2).imageName
        // The station must have an image name, and a file of that name must exist in the app's
        // private files directory.
        assertTrue(!imageName.isNullOrEmpty() && edit.getFileStreamPath(imageName).exists())
    }

    @Test
    fun renamesAZoneAfterTheEditScreenIsRecreated() {
        devices()
        val list = openZoneList()
        await { zoneNames() == names }
        click(tag = "buttonMore", index = 2)           // zone 2 (the master valve is first)
        click(text = string(R.string.editZone))
        // recreate() destroys and rebuilds the edit screen after setup; renaming must still work
        // on the new instance. The old root is detached, so lookups skip it.
        val edit = Robolectric.buildActivity(Esp2WireZonesEditActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().recreate().get()
        screen = edit
        idle()
        node { it.config.getOrNull(SemanticsActions.SetText) != null }!!.config[SemanticsActions.SetText].action!!(AnnotatedString("Front lawn"))
        idle()
        click(index = 1, where = { it.config.getOrNull(SemanticsActions.OnClick) != null && textOf(it).isEmpty() && tagOf(it) == null })
        assertEquals("Front lawn", ControllerManager.getInstance().getController(controller.id)!!.getStationWithNumber(2).name)
    }

    @Test
    fun swapsTwoZonesAddressesAndSavesThem() {
        devices()
        val list = openZoneList()
        await { zoneNames() == names }
        click(tag = "buttonMore", index = 1)           // zone 1 (the master valve is first)
        click(text = string(R.string.swapAddress))
        // The swap screen is started for a result from the list, like the edit screen.
        val swapIntent = shadowOf(list).nextStartedActivityForResult
        val swap = Robolectric.buildActivity(Esp2WireZonesSwapAddressActivity::class.java, swapIntent.intent).setup().get()
        screen = swap
        idle()
        click(text = "Lawn")                           // swap with zone 2
        click(text = string(R.string.swap))
        click(tag = "buttonSwapConfirm")
        // Confirming the swap closes the swap screen.
        assertTrue(swap.isFinishing)
        val result = shadowOf(swap)
        shadowOf(list).receiveResult(swapIntent.intent, result.resultCode, result.resultIntent)
        screen = list
        // Zone 1 now shows address 2 and zone 2 shows address 1; zone 3 stays at 3, as the check
        // after the save shows.
        await { zoneAddresses().take(3) == listOf("MV" to "-", "1" to "2", "2" to "1") }

        click(tag = "buttonSave2WireSettings")
        // Saving closes the list, and only then are the controller's addresses read.
        await { list.isFinishing }
        // the stand-in's station addresses (CDT 0x56, index = zone - 1)
        assertEquals(2, address(0))
        // Index 1 is zone 2: it now holds address 1, and zone 3 at index 2 keeps address 3.
        assertEquals(1, address(1))
        assertEquals(3, address(2))
    }

    @Test
    fun confirmingASwapWithNoZoneChosenSwapsNothing() {
        devices()
        val list = openZoneList()
        await { zoneNames() == names }
        click(tag = "buttonMore", index = 1)           // zone 1 (the master valve is first)
        click(text = string(R.string.swapAddress))
        val swapIntent = shadowOf(list).nextStartedActivityForResult
        val swap = Robolectric.buildActivity(Esp2WireZonesSwapAddressActivity::class.java, swapIntent.intent).setup().get()
        screen = swap
        idle()
        click(text = string(R.string.swap))            // no zone chosen to swap with
        click(tag = "buttonSwapConfirm")
        val result = shadowOf(swap)
        shadowOf(list).receiveResult(swapIntent.intent, result.resultCode, result.resultIntent)
        screen = list
        // The expected state equals the starting state, so a single idle is enough to let the
        // result be processed.
        idle()
        assertEquals(listOf("MV" to "-", "1" to "1", "2" to "2"), zoneAddresses().take(3))
    }

    @Test
    fun swapScreenTakesTheZoneWithExactlyThatStation() {
        // Station numbers "2" and "12" both contain "2". Only an exact match on station 2 puts
        // Lawn first and Orchard among the choices.
        val zones = arrayListOf(
            AddressedZone(DiscoveryDeviceType.DISCOVERY_DEVICE_STATION, "2", "Lawn", "2", DeviceStatusType.DEVICE_STATUS_EXISTING),
            AddressedZone(DiscoveryDeviceType.DISCOVERY_DEVICE_STATION, "12", "Orchard", "12", DeviceStatusType.DEVICE_STATUS_EXISTING))
        // The swap screen is opened straight from an intent with its extras, without the list, so
        // the zones it gets are exactly these two.
        val intent = Intent(ZaltaTroApplication.getContext(), Esp2WireZonesSwapAddressActivity::class.java)
            .putExtra("ControllerID_Extra", controller.id)
            .putExtra("StationExtra", 2)
            .putParcelableArrayListExtra("esp2wirezonesactivity.EXTRA_LIST_OF_ZONE_ADDRESSES", zones)
        screen = Robolectric.buildActivity(Esp2WireZonesSwapAddressActivity::class.java, intent).setup().get()
        idle()
        // the cards, top to bottom: the current zone, then the zones it may swap with
        val cards = allNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } }.filter { it.size == 3 }
        assertEquals(listOf(listOf("2", "Lawn", "2"), listOf("12", "Orchard", "12")), cards)
    }

    // ---- the app's way in ---------------------------------------------------------------------

    /** the launcher, a tap on the controller's card (the app loads it and opens the dashboard), then the dashboard's zones button */
    private fun openZoneList(): Activity {
        // Launches the home screen and lets it finish its first layout before the card is tapped.
        val home = ControllerCalls.launchHome().get()
        idle()
        ControllerCalls.tapCard(home)
        val dashboard = next(home)
        assertTrue(dashboard is ControllerHomepageDetailActivityNewer)
        // The dashboard loads the controller first; the zones button is awaited until it is
        // enabled before it is clicked.
        await { dashboard.findViewById<View>(R.id.addStationButton)?.isEnabled == true }
        dashboard.findViewById<View>(R.id.addStationButton)!!.performClick()
        val activity = next(dashboard)
        assertTrue(activity is Esp2WireZonesActivity)
        // Lookups are limited to the zone list's windows before it is returned.
        screen = activity
        idle()
        return activity
    }

    /** the activity the given one starts next, created as the system would */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): Activity {
        var started: Intent? = null
        // Polls until from has started an activity and captures its intent. Reading
        // nextStartedActivity removes that intent from the shadow's queue.
        await { shadowOf(from).nextStartedActivity?.also { started = it } != null }
        // The class is taken from the intent's component name, so any started activity can be
        // built; the cast is unchecked.
        val type = Class.forName(started!!.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, started).setup().get()
    }

    /** the stand-in's 2-wire field: a master valve, then zones 1-6 at addresses 1-6 */
    private fun devices(status: Map<Int, Int> = emptyMap()) {
        // Rows are added to the sip's two-wire device list: one row starting with 1 for the master
        // valve, then one row starting with 2 per zone.
        val field = hosts.controller.sip.twoWireDevices
        field.add(intArrayOf(1, 0, 0, 0))
        // A zone's fourth value comes from status, or 0 if absent. With status {3: 1}, zone 3
        // becomes [2, 2, 3, 1].
        for (zone in 1..6) field.add(intArrayOf(2, zone - 1, zone, status[zone] ?: 0))
    }

    private fun address(index: Int): Int {
        // cdtGet is called through reflection with accessibility switched on, so the call works
        // whatever its declared visibility.
        val get = ControllerSip::class.java.getDeclaredMethod("cdtGet", Int::class.java, Int::class.java, Int::class.java, Int::class.java)
        get.isAccessible = true
        return get.invoke(hosts.controller.sip, 0x56, index, 0, 0) as Int
    }

    // ---- the screen ---------------------------------------------------------------------------

    private fun string(id: Int) = ZaltaTroApplication.getContext().getString(id)

    /**
     * Collects nodes depth first, each parent before its children, which gives the order that
     * index in click counts in.
     */
    private fun allNodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach { walk(it) } }
        // Only attached roots count. If screen is set, only roots whose context leads to that
        // activity count as well.
        roots.filter { it.view.isAttachedToWindow && (screen == null || activityOf(it.view.context) == screen) }.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    /**
     * Follows ContextWrapper base contexts down to an Activity; gives null if none is found.
     */
    private fun activityOf(context: Context?): Activity? = when (context) {
        is Activity -> context
        is android.content.ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }

    /**
     * Returns the first match in tree order, or null.
     */
    private fun node(where: (SemanticsNode) -> Boolean): SemanticsNode? = allNodes().firstOrNull(where)

    /**
     * Joins the node's Text entries with ", " and adds its editable text, so a text field's
     * current value is included.
     */
    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: "") +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    private fun tagOf(n: SemanticsNode): String? = n.config.getOrNull(SemanticsProperties.TestTag)

    /**
     * The tag, text and where filters all apply together. index chooses among the matches in tree
     * order, and the click waits until that many matches exist.
     */
    private fun click(tag: String? = null, text: String? = null, index: Int = 0, where: ((SemanticsNode) -> Boolean)? = null) {
        var target: SemanticsNode? = null
        await {
            val found = allNodes().filter { n ->
                (where == null || where(n)) && (tag == null || tagOf(n) == tag) && (text == null || n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true)
            }
            target = found.getOrNull(index)
            target != null
        }
        var n: SemanticsNode? = target
        // Walks up from the match to the nearest node with an OnClick action, so a text inside a
        // clickable card clicks the card. If no ancestor has one, n is null and the next line
        // throws.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val toggle = target!!.config.getOrNull(SemanticsActions.OnClick) ?: n!!.config[SemanticsActions.OnClick]
        toggle.action!!()
        // Lets the click's effects run and recomposes before the next lookup.
        idle()
    }

    /** the zone list's cards, top to bottom: name, and (label, address) */
    private fun cards(tag: String) = allNodes().filter { tagOf(it) == tag }.map { textOf(it) }

    /**
     * Drops entries that are only "-", so the result can be compared with the six zone names
     * alone.
     */
    private fun zoneNames() = cards("textZoneName").filter { it != "-" }

    /**
     * Pairs each row's label with its address in order; zip stops at the shorter list.
     */
    private fun zoneAddresses() = cards("textStationOrMV").zip(cards("textZoneAddress"))

    /**
     * True only once the zoneList node exists and no zone name is shown.
     */
    private fun loadedEmpty(): Boolean = node { tagOf(it) == "zoneList" } != null && cards("textZoneName").isEmpty()

    /** runs what is due on the main looper (10 ms on), then lays out the Compose roots as ui-test does */
    private fun idle() {
        // Advances the looper clock 10 ms, so work posted with a short delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // Lays out each attached root, then idles again to run anything the layout posted.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** runs the main looper until the condition holds, 60 s at most */
    private fun await(condition: () -> Boolean) {
        // The deadline uses wall-clock time, since the looper clock moves only through idle.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            idle()
            if (condition()) return
            // On timeout, the failure message lists every visible node as tag:text.
            assertTrue("timed out; the screen shows " + allNodes().map { tagOf(it) + ":" + textOf(it) }, System.currentTimeMillis() < deadline)
            // The short sleep leaves time for work on other threads between rounds.
            Thread.sleep(10)
        }
    }
}
