/*
 * Checks how both pay channels handle payments: what the cashier sees and sends while a code
 * payment waits, and what SettleRepository and FacePayRepository return for payments that are
 * paid, polled, lost, never finished or rejected. The screen test drives MainActivity through
 * Till's toPay. It reads Robolectric's latest dialog by walking its view tree. The repository
 * tests call the repositories directly. Each test notes server.requests.size before acting and
 * counts only the requests sent after that, so the setup's own calls are left out.
 */
package com.zalsano.selecahsier

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalsano.general.model.Result
import com.zalsano.general.model.request.DianPayNewReq
import com.zalsano.general.model.request.DianPayReq
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.model.request.WxPayAuthReq
import com.zalsano.selecahsier.repository.FacePayRepository
import com.zalsano.selecahsier.repository.SettleRepository
import com.zalsano.selecahsier.view.fragment.PayResultFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * Uses Till's toPay and the goods and pay codes in its companion.
 */
class PayRulesTest : Till() {

    /** The visible texts and buttons of the latest dialog while it shows. */
    private fun dialogViews(): List<View> {
        // Returns nothing when no dialog has been shown or the latest one is closed, so shows() is
        // false and tap() keeps waiting.
        val d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        // Collects a view and, for a ViewGroup, all its descendants depth first. Buttons pass the
        // TextView filter below because Button extends TextView.
        fun all(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(d.window!!.decorView).filter { it is TextView && it.visibility == View.VISIBLE }
    }

    /**
     * The cast cannot fail because dialogViews keeps only TextViews. The match is on the whole
     * text, not on part of it.
     */
    private fun shows(text: String) = dialogViews().any { (it as TextView).text.toString() == text }

    private fun tap(text: String) {
        // Waits for the text first so the click does not race the dialog appearing. first throws
        // if the text shows only on a view that is not a Button.
        waitUntil { shows(text) }
        dialogViews().first { it is Button && it.text.toString() == text }.performClick()
    }

    @Test
    fun cancelledPayOffersToContinueQueryingAndBooksTheOrderOnceTheServerListsIt() {
        // cashier2 is the user whose payments go on the new channel, as PayTest's newChannel check
        // asserts; the water is settled and the pay screen is open.
        val (sc, cart) = toPay("cashier2", WATER)
        val asked = server.requests.size
        cart.scanPay(WAITING)
        // Takes the order number from the settle data; the wait ends once the server holds that
        // order as waiting.
        waitUntil { settleVm(sc).settleData.value!!.orderNo.let { server.payments[it]?.waiting == true } }
        val no = settleVm(sc).settleData.value!!.orderNo
        // Closing the pay screen while the payment still waits is what brings up the
        // continue-querying question.
        ShadowDialog.getLatestDialog().requireViewById<Button>(R.id.closeBtn).performClick()
        waitUntil { shows("暂未查询到支付结果，是否继续查询") }
        tap("继续查询")
        // Lets the query started by the tap run before the dialog is checked again. The first
        // round still finds the payment waiting.
        idleFor(4)
        waitUntil { shows("暂未查询到支付结果") }
        server.payments[no]!!.waiting = false // the payer has entered the password
        tap("继续查询")
        idleFor(4)
        shown<PayResultFragment>(sc)
        val sent = server.requests.drop(asked)
        // Both taps query the order list. The channel's own status endpoint gets no request at
        // all.
        assertEquals(2, sent.count { it.endsWith("/prPayRecord/sass/order/list") })
        assertEquals(0, sent.count { it.endsWith("/V1/query/pay") })
        // payFinish is true, and the stored order JSON carries the trade number with the N prefix
        // that new-channel answers use.
        assertEquals(true, savedOrder(no)?.first)
        assertTrue(savedOrder(no)!!.second.contains("\"outTradeNo\":\"N$no\""))
        sc.close()
    }

    @Test
    fun payStatusIsPaidAtOncePaidAfterPollingOrAnErrorWhenTheQueryFails() {
        // Runs on the real IO dispatcher, so the delays between polls take real time.
        val repo = SettleRepository(Dispatchers.IO)
        val (now, polled, lost) = List(3) { Constants.geneOrderNo("BS") }
        val asked = server.requests.size
        runBlocking(Dispatchers.IO) {
            // The three pays run concurrently so that the loop below can remove the lost payment
            // while its pay call is still polling.
            val a = async { repo.dianPay(DianPayReq("200", WECHAT, now, "WECHAT")) }
            val b = async { repo.dianPayNew(DianPayNewReq(WAITING, "CH20001", polled, 2.0, "10")) }
            val c = async { repo.dianPay(DianPayReq("200", WAITING, lost, "WECHAT")) }
            // The server loses the waiting payment before its status is asked.
            while (server.payments.remove(lost) == null) delay(10)
            // Old-channel answers put F before the order number; new-channel answers put N.
            assertEquals("F$now", (a.await() as Result.Success).data.reserved_mchnt_order_no)
            assertEquals("N$polled", (b.await() as Result.Success).data.reserved_mchnt_order_no)
            // The lost payment ends in an error rather than a success once its status query finds
            // no order.
            val e = (c.await() as Result.Error).exception
            assertEquals(1006 to "订单不存在", e.code to e.errMsg)
        }
        val sent = server.requests.drop(asked)
        // Across all three pays, the old channel's status endpoint is asked once and the new
        // channel's twice.
        assertEquals(1 to 2, sent.count { it.endsWith("/fuiou/query/V_0.0.2") } to sent.count { it.endsWith("/V1/query/pay") })
    }

    @Test
    fun statusQueriesHandTheOrderToTheCashierAfterTenTries() = runTest {
        // The test dispatcher shares runTest's scheduler, so the delays between status queries
        // pass in virtual time and the repeated tries finish at once.
        val repo = SettleRepository(StandardTestDispatcher(testScheduler))
        val (busy, paying) = List(2) { Constants.geneOrderNo("BS") }
        val asked = server.requests.size
        // The payer never finishes: the old channel's query keeps answering "busy" (9999), the new one's "paying".
        listOf(repo.dianPay(DianPayReq("200", "134567890123456702", busy, "WECHAT")),
            repo.dianPayNew(DianPayNewReq("134567890123456701", "CH20001", paying, 2.0, "10"))).forEach {
            // Both channels give up with 1012 instead of returning a success or the 1006 of a
            // failed query.
            assertEquals(1012, (it as Result.Error).exception.code)
        }
        val sent = server.requests.drop(asked)
        // Before giving up, the old channel sends 11 status queries and the new channel sends 10.
        assertEquals(11 to 10, sent.count { it.endsWith("/fuiou/query/V_0.0.2") } to sent.count { it.endsWith("/V1/query/pay") })
    }

    @Test
    fun serverErrorsBecome1006WithTheServerMessage() = runBlocking {
        val settle = SettleRepository(Dispatchers.IO)
        val face = FacePayRepository(Dispatchers.IO)
        // An empty raw face-data string, sent to both face auth endpoints.
        val noRaw = WxPayAuthReq(Constants.deviceUniqueId, "")
        listOf(
            settle.dianPay(DianPayReq("200", "1234567890abcdefgh", Constants.geneOrderNo("BS"), "WECHAT")) to "付款码无效",
            settle.dianPayNew(DianPayNewReq(ALIPAY, "CH99999", Constants.geneOrderNo("BS"), 2.0, "20")) to "通道号错误",
            face.getWxAuthInfo(noRaw) to "刷脸数据为空",
            face.getNewWxAuthInfo(noRaw) to "刷脸数据为空"
        ).forEach { (r, msg) ->
            val e = (r as Result.Error).exception
            // Every rejection, whichever repository or channel it comes from, arrives as code 1006
            // carrying the server's own message.
            assertEquals(1006 to msg, e.code to e.errMsg)
        }
    }
}
