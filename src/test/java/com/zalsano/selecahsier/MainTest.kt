/*
 * Checks app start-up, the downloads made when the main screen opens, and the sync of locally
 * saved orders, mostly by reading the database and what the server recorded. rows runs raw SQL and
 * returns the first column of every row as text. order writes an unsynced local order for the
 * logged-in merchant, so sync tests control which orders carry payments, which belong to another
 * store and which the server refuses.
 */
package com.zalsano.selecahsier

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.zalsano.general.base.CatchHandler
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.PayBean
import com.zalsano.general.model.request.SettleReq
import com.zalsano.general.room.DBHelper
import com.zalsano.general.room.LocalOrderBean
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.activity.MainActivity
import com.zalsano.selecahsier.repository.MainRepository
import com.zalsano.selecahsier.server.PushService
import com.zalsano.selecahsier.view.fragment.GuideFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {

    private fun rows(sql: String): List<String> = runBlocking(Dispatchers.IO) {
        // List(c.count) moves the cursor once per element, so element i is the first column of row
        // i. use closes the cursor afterwards.
        DBHelper.getDB().openHelper.readableDatabase.query(sql).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
    }

    /** Saves an unsynced local order of the logged-in merchant ([store] defaults to the saved one). */
    private fun order(pays: List<PayBean>, store: String? = kv.decodeString("storeId"), detail: String? = null): String {
        val no = Constants.geneOrderNo("T")
        // The detail is the JSON of a SettleReq holding the given payments, unless raw detail text
        // is passed in.
        val bean = LocalOrderBean(no, detail ?: Gson().toJson(SettleReq(no, payOrderList = pays)),
            kv.decodeString("merchantId"), store, false, true, System.currentTimeMillis())
        runBlocking(Dispatchers.IO) { DBHelper.getDB().orderDao().insert(bean) }
        return no
    }

    @Test
    fun appStartSetsTheCrashHandlerTheKeyValueStoreAndTheDatabase() {
        assertTrue(app is MyApp)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CatchHandler)
        kv.encode("probe", 7)
        assertEquals(7, kv.decodeInt("probe"))
        assertEquals("javs_retail_db", DBHelper.getDB().openHelper.databaseName)
        // A fresh app starts with an empty goods table.
        assertEquals(listOf("0"), rows("SELECT count(*) FROM goods"))
    }

    @Test
    fun mainStartLoadsGoodsAndPromotionsWithTheUpdatingToastUnlessOffline() {
        login()
        // In offline-sales mode the heartbeat still goes out, but no request naming goods or
        // activity is sent and no dialog shows.
        kv.encode("offLines_sales", true)
        var beats = server.heartbeats
        // Counts taken before launch, so only requests from this launch are checked.
        var asked = server.requests.size
        ActivityScenario.launch(MainActivity::class.java).use {
            waitUntil { server.heartbeats > beats }
            assertTrue(ShadowDialog.getShownDialogs().isEmpty())
            assertTrue(server.requests.drop(asked).none { "goods" in it || "activity" in it })
        }
        kv.encode("offLines_sales", false)
        beats = server.heartbeats
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val toast = ShadowDialog.getLatestDialog()
            assertEquals(app.getString(R.string.updating), toast.requireViewById<TextView>(R.id.tipText).text.toString())
            waitUntil { !toast.isShowing }
            // Ids come back as text and are ordered as text, which still gives 1 to 8 because each
            // id is a single digit.
            assertEquals((1..8).map { "$it" }, rows("SELECT id FROM goods ORDER BY id"))
            val merchant = kv.decodeString("merchantId")
            val store = kv.decodeString("storeId")
            runBlocking(Dispatchers.IO) {
                val goods = DBHelper.getDB().goodsDao()
                assertEquals("可乐", goods.getGoodsByKey("6901234500042", store, merchant).single().goodsName)
                assertEquals("T恤", goods.getSpecGoodsByKey("6901234500073", store, merchant)?.goodsName)
            }
            // Waits for all four activities and for a heartbeat sent after this launch before
            // checking them.
            waitUntil { rows("SELECT count(*) FROM activities") == listOf("4") && server.heartbeats > beats }
            val now = System.currentTimeMillis()
            val active = runBlocking(Dispatchers.IO) { DBHelper.getDB().activitiesDao().getActivityByGoodsTimeAndUser(now) }
            assertEquals(listOf(10, 20, 30, 40), active.map { it.activityType })
            assertEquals(Constants.deviceUniqueId, server.lastSn)
            scenario.onActivity { assertTrue(it.supportFragmentManager.findFragmentById(R.id.container) is GuideFragment) }
        }
    }

    @Test
    fun syncSendsThePaidOrdersOfTheStoreAndKeepsTheListedAndTheUnsent() {
        login()
        // Only this order both carries a payment and belongs to the current store.
        val paid = order(listOf(PayBean(orderType = 1, payType = 10, amount = 2.0, outTradeNo = "F1")))
        val unpaid = order(emptyList())
        val otherStore = order(listOf(PayBean(amount = 1.0)), store = "999")
        assertEquals(Result.Success(true), runBlocking { MainRepository(Dispatchers.IO).syncOrder() })
        // Only the paid order of this store reaches the server.
        assertEquals(listOf(true, false, false), listOf(paid, unpaid, otherStore).map { server.syncedOrders.containsKey(it) })
        // All three rows remain after a successful sync, the sent order included.
        assertEquals(listOf(paid, unpaid, otherStore).sorted(), rows("SELECT orderNo FROM local_order").sorted())
    }

    @Test
    fun aFailedSyncKeepsEveryLocalOrder() {
        login()
        // The server refuses an order that has no order number, which fails the whole sync.
        val refused = order(emptyList(), detail = """{"orderNo":null,"payOrderList":[{"amount":1.0}]}""")
        val unpaid = order(emptyList())
        val asked = server.requests.size
        // The sync still sent its request before failing, and both local orders stay in the table.
        assertTrue(runBlocking { MainRepository(Dispatchers.IO).syncOrder() } is Result.Error)
        assertTrue("POST /api/android/order/sync/V0.0.1" in server.requests.drop(asked))
        assertEquals(listOf(refused, unpaid).sorted(), rows("SELECT orderNo FROM local_order").sorted())
    }

    @Test
    fun pushServiceIsDeclared() {
        // Resolves the action within the app's own package, so exactly one service, PushService,
        // must answer it.
        val push = Intent("cn.jiguang.user.service.action").setPackage(app.packageName)
        assertEquals(listOf(PushService::class.java.name), app.packageManager.queryIntentServices(push, 0).map { it.serviceInfo.name })
    }
}
