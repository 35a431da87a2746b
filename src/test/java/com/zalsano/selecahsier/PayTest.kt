/*
 * Drives the cashier app's pay flow end to end under Robolectric. Till logs a cashier in, waits
 * until goods and promotions are stored, and picks member or non-member on the guide screen. It
 * then scans goods into the cart and opens the pay screen. PayTest then pays by code or face,
 * reads the result screen and checks the printed receipt bytes. The activity-scoped
 * SettleViewModel is the shared state: its settleData and payResultData hold the order number that
 * links the screen to server.payments, the request log and the local_order table. The helpers poll
 * with waitUntil, so each step waits for the view or data it needs before the next step acts.
 */
package com.zalsano.selecahsier

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.zalsano.general.model.ReceiptBean
import com.zalsano.general.model.response.ReqsBaseBean
import com.zalsano.general.room.DBHelper
import com.zalsano.general.weidget.TitleContentView
import com.zalsano.selecahsier.activity.MainActivity
import com.zalsano.selecahsier.net.RequestManager
import com.zalsano.selecahsier.view.adapter.CartAdapter
import com.zalsano.selecahsier.view.fragment.CartFragment
import com.zalsano.selecahsier.view.fragment.GuideFragment
import com.zalsano.selecahsier.view.fragment.PayFragment
import com.zalsano.selecahsier.view.fragment.PayResultFragment
import com.zalsano.selecahsier.viewmodel.PayViewModel
import com.zalsano.selecahsier.viewmodel.SettingViewModel
import com.zalsano.selecahsier.viewmodel.SettleViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import java.nio.charset.Charset

/** The pay screens' shared steps: the app started as a cashier, shopping, scanning and settling. */
abstract class Till : AppTest() {
    /**
     * Goods barcodes and the 18-digit pay codes the tests scan.
     */
    companion object {
        const val WATER = "6901234500011"
        const val MILK = "6901234500110"
        const val COLA = "6901234500028"
        const val WAITING = "134567890123456789"
        const val WECHAT = "134567890123456700"
        const val ALIPAY = "284567890123456789"
    }

    fun screen(sc: ActivityScenario<MainActivity>): Fragment? {
        var f: Fragment? = null
        // onActivity runs the block on the main thread and returns once it has run, so f is set
        // before it is read.
        sc.onActivity { f = it.supportFragmentManager.findFragmentById(R.id.container) }
        return f
    }

    /**
     * Reified so that the is-check can test the fragment type. It also waits for the fragment's
     * view, so callers can look up widgets straight away.
     */
    inline fun <reified T : Fragment> shown(sc: ActivityScenario<MainActivity>): T {
        waitUntil { screen(sc).let { it is T && it.view != null } }
        return screen(sc) as T
    }

    fun settleVm(sc: ActivityScenario<MainActivity>): SettleViewModel {
        var vm: SettleViewModel? = null
        // Scoped to MainActivity, so repeated calls return the same instance while the activity
        // lives.
        sc.onActivity { vm = ViewModelProvider(it)[SettleViewModel::class.java] }
        return vm!!
    }

    /**
     * requireViewById throws when the id is missing, so a wrong screen fails at once instead of
     * yielding null.
     */
    fun <T : View> Fragment.v(id: Int): T = requireView().requireViewById(id)

    /**
     * Counts cart lines from the adapter's data, not from the rows on screen.
     */
    fun CartFragment.lines() = (v<RecyclerView>(R.id.cartRv).adapter as CartAdapter).data.size

    /**
     * The pay screen is a child fragment of the cart. The cast fails if anything else fills that
     * container.
     */
    fun CartFragment.pay() = childFragmentManager.findFragmentById(R.id.payTypeContainer) as PayFragment

    /** Enters [code] in the pay screen's code field as the scanner does. */
    fun CartFragment.scanPay(code: String) = pay().v<EditText>(R.id.codePayEt).run {
        setText(code)
        // The Done action runs the field's editor-action handler, which is where the entered code
        // is taken.
        onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** The saved order [no]: payFinish and the order JSON. */
    fun savedOrder(no: String): Pair<Boolean, String>? = runBlocking(Dispatchers.IO) {
        // Runs off the main thread. Returns null when the order was never saved; otherwise
        // payFinish as a Boolean (1 means true) and the stored JSON.
        DBHelper.getDB().query("SELECT payFinish, orderDetail FROM local_order WHERE orderNo = ?", arrayOf(no)).use {
            if (it.moveToFirst()) (it.getInt(0) == 1) to it.getString(1) else null
        }
    }

    /**
     * Attaches a printer, logs [user] in and starts MainActivity; once goods and promotions are in, shops (as [member]
     * by the keypad if given), scans [codes] and settles. Returns the scenario, the cart and the printer reader.
     */
    fun toPay(user: String, vararg codes: String, member: String? = null): Triple<ActivityScenario<MainActivity>, CartFragment, () -> ByteArray> {
        // The printer is attached before the activity starts, so prints from this run reach the
        // returned reader.
        val printed = attachPrinter()
        login(user)
        val sc = ActivityScenario.launch(MainActivity::class.java)
        val (store, merchant) = kv.decodeString("storeId") to kv.decodeString("merchantId")
        // Waits for WATER's goods row and for a promotion valid now, whatever codes are scanned,
        // so pricing data is in place before shopping.
        waitUntil {
            runBlocking(Dispatchers.IO) {
                DBHelper.getDB().goodsDao().getGoodsByKey(WATER, store, merchant).isNotEmpty() &&
                    DBHelper.getDB().activitiesDao().getActivityByGoodsTimeAndUser(System.currentTimeMillis()).isNotEmpty()
            }
        }
        val guide = shown<GuideFragment>(sc)
        // A non-member goes straight to the cart. A member goes through the login dialog, filled
        // with the number in member.
        if (member == null) guide.v<View>(R.id.nonMemberBtn).performClick() else {
            guide.v<View>(R.id.memberBtn).performClick()
            // The dialog is a child fragment found by its tag, and its view must exist before its
            // fields are set.
            waitUntil { guide.childFragmentManager.findFragmentByTag("会员登录")?.view != null }
            val dialog = guide.childFragmentManager.findFragmentByTag("会员登录")!!
            dialog.v<EditText>(R.id.memberAccountEt).setText(member)
            dialog.v<View>(R.id.confirmBtn).performClick()
        }
        val cart = shown<CartFragment>(sc)
        codes.forEachIndexed { i, code ->
            cart.v<EditText>(R.id.scanGoodsEt).apply { setText(code) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
            // The wait is for i + 1 lines, so each code has to make a new line before the next
            // code is scanned.
            waitUntil { cart.lines() == i + 1 }
        }
        cart.v<Button>(R.id.settleBtn).performClick()
        // The pay type is set by the radio group's first (throttled) emission.
        waitUntil { cart.childFragmentManager.findFragmentById(R.id.payTypeContainer)?.view != null && settleVm(sc).settleData.value?.payType != null }
        return Triple(sc, cart, printed)
    }
}

class PayTest : Till() {

    @Test
    fun payScreenShowsTheAmountsClosesBackToTheCartAndGivesUpAfter90Seconds() {
        val (sc, cart) = toPay("cashier", MILK)
        with(cart.pay()) {
            // MILK costs ￥6.00 with ￥1.20 off, so the amount to pay is 6.00 - 1.20 = 4.80.
            assertEquals("4.80", v<TextView>(R.id.moneyTv).text.toString())
            assertEquals("共1件商品", v<TextView>(R.id.totalNumTv).text.toString())
            assertEquals("￥6.00", v<TextView>(R.id.totalAmountTv).text.toString())
            assertEquals("优惠：￥1.20", v<TextView>(R.id.disAmountTv).text.toString())
            assertEquals("90秒后关闭", v<TextView>(R.id.shutDownTv).text.toString())
            v<Button>(R.id.closeBtn).performClick()
        }
        // Closing shows up as the pay container going GONE while the cart keeps its line.
        waitUntil { cart.v<View>(R.id.payTypeContainer).visibility == View.GONE }
        repeat(92) { idleFor(1) } // the closed pay screen's countdown gives nothing up
        // After 92 seconds the screen is still the cart with its one line, so the closed screen's
        // countdown reset nothing.
        assertTrue(screen(sc) is CartFragment)
        assertEquals(1, cart.lines())
        cart.v<Button>(R.id.settleBtn).performClick()
        // Settling again shows the pay screen with a fresh countdown.
        waitUntil { cart.pay().view != null && cart.v<View>(R.id.payTypeContainer).visibility == View.VISIBLE }
        repeat(90) { idleFor(1) } // one tick a step (the shadow clock drifts a little per frame)
        // After 90 one-second steps the label reads 0 seconds but the cart is still shown. The
        // next second moves to the guide.
        assertEquals("0秒后关闭", cart.pay().v<TextView>(R.id.shutDownTv).text.toString())
        assertTrue(screen(sc) is CartFragment)
        idleFor(1)
        shown<GuideFragment>(sc).v<View>(R.id.nonMemberBtn).performClick()
        // The cart reached from the guide after the timeout is empty, so giving up cleared the
        // goods.
        assertEquals(0, shown<CartFragment>(sc).lines())
        sc.close()
    }

    @Test
    fun payByCodeOnTheOldAndTheNewChannelSavesThePaidOrderAndShowsTheResult() {
        // Runs the same flow once per cashier: cashier pays on the old channel and cashier2 on the
        // new one, as the newChannel check asserts.
        for ((user, code) in listOf("cashier" to WAITING, "cashier2" to ALIPAY)) {
            val (sc, cart) = toPay(user, WATER, COLA, MILK)
            val asked = server.requests.size
            // Clears the toast log so the wait below sees only this scan's toast.
            ShadowToast.reset()
            // Too short on the old channel; a code of no known wallet on the new one (its error path).
            cart.scanPay(if (user == "cashier") "13456789" else "3" + "1".repeat(17))
            // A bad code only raises the toast; the valid code is then scanned on the same pay
            // screen.
            waitUntil { ShadowToast.getTextOfLatestToast() == "请扫描正确的付款码" }
            cart.scanPay(code)
            // The old channel saves the order as unpaid first. The wait catches that row before it
            // turns paid.
            if (user == "cashier") waitUntil { savedOrder(settleVm(sc).settleData.value!!.orderNo)?.first == false }
            shown<PayResultFragment>(sc)
            val no = settleVm(sc).payResultData.value!!.orderNo
            assertEquals(user == "cashier2", server.payments[no]!!.newChannel)
            assertEquals(9.79, server.payments[no]!!.amount, 0.0) // 979 cents on the old channel
            val sent = server.requests.drop(asked)
            // Only the old channel polls its status endpoint, twice; the new channel sends no
            // status query.
            assertEquals(if (user == "cashier") 2 else 0, sent.count { it.endsWith("/fuiou/query/V_0.0.2") })
            // Exactly one pay request goes out, to whichever pay endpoint the channel uses.
            assertEquals(1, sent.count { it.endsWith("/fuiou/pay/V0.0.2") || it.endsWith("/V2/micropay") })
            assertEquals(true, savedOrder(no)?.first)
            sc.close()
        }
    }

    @Test
    fun facePayGetsAuthInfoByChannelAndPaysToTheResult() {
        // Each channel fetches face auth info from its own endpoint, and each is asserted to be
        // called exactly once.
        for ((user, auth) in listOf("cashier" to "/order/getAuthInfo/V0.0.1", "cashier2" to "/product/pay/V1/face")) {
            val (sc, cart) = toPay(user, MILK)
            val asked = server.requests.size
            // Picking face pay starts the payment without any code being scanned.
            cart.pay().v<RadioButton>(R.id.facePayBtn).performClick()
            val result = shown<PayResultFragment>(sc)
            val no = settleVm(sc).payResultData.value!!.orderNo
            assertEquals(1, server.requests.drop(asked).count { it.endsWith(auth) })
            assertEquals(user == "cashier2", server.payments[no]!!.newChannel)
            assertEquals(true, savedOrder(no)?.first)
            // Leaving the result: without printing again, or by its 5 s countdown.
            if (user == "cashier") result.v<Button>(R.id.noPrintBtn).performClick() else repeat(5) { idleFor(1) }
            // Both ways of leaving end on the guide screen.
            shown<GuideFragment>(sc)
            sc.close()
        }
    }

    @Test
    fun resultShowsMemberAndTotalsPrintsTheReceiptAndPrintsAgainWithTheSettings() {
        // Member 13800000001 logs in through the keypad dialog before the water is scanned, and
        // printed reads the receipt bytes.
        val (sc, cart, printed) = toPay("cashier", WATER, member = "13800000001")
        cart.scanPay(WECHAT)
        val result = shown<PayResultFragment>(sc)
        val no = settleVm(sc).payResultData.value!!.orderNo
        // The member's name appears on the result screen. Water at ￥2.00 with ￥0.20 off leaves
        // ￥1.80 paid.
        assertEquals("张三", result.v<TitleContentView>(R.id.memberItem).content)
        assertEquals(View.VISIBLE, result.v<View>(R.id.memberItem).visibility)
        assertEquals("￥2.00", result.v<TitleContentView>(R.id.totalAmountItem).content)
        assertEquals("￥0.20", result.v<TitleContentView>(R.id.disAmountItem).content)
        assertEquals("已付 (共1件):", result.v<TitleContentView>(R.id.paymentAmountItem).title)
        assertEquals("￥1.80", result.v<TitleContentView>(R.id.paymentAmountItem).content)
        // The done button counts down in its own label.
        assertEquals("完成(4秒)", result.v<Button>(R.id.backBtn).text.toString())
        val gbk = Charset.forName("GBK")
        // Reads the receipt bytes as GBK text.
        val receipt = String(printed(), gbk)
        // At the default width the split line is 32 dashes.
        listOf("示例超市", "门  店: 一号店", "单  号: $no", "收银员: C001", "矿泉水", "-".repeat(32) + "\n")
            .forEach { assertTrue(it, it in receipt) }
        listOf("合计 +2\\.00", "实收 +1\\.80", "支付方式 +扫码支付").forEach { assertTrue(it, Regex(it).containsMatchIn(receipt)) }
        // 33 dashes would mean the wide paper. The original price and the {B barcode mark are
        // absent until the settings below turn them on.
        assertFalse("-".repeat(33) in receipt || "原价" in receipt || "{B" in receipt)
        // These settings apply to the reprint: original price, barcode, and ReceiptBean(1, 1),
        // which SettingTest ties to 48 columns.
        kv.encode("print_ori_price", true)
        kv.encode("print_barcode", true)
        kv.encode("print_copies", 1)
        kv.encode("receipt", ReceiptBean(1, 1))
        result.v<Button>(R.id.printBtn).performClick()
        // One tap yields two printouts, read one after the other. Each holds the original price,
        // the {B mark with the order number and the 48-dash line.
        repeat(2) {
            val copy = String(printed(), gbk)
            listOf("原价 2.00", "{B$no", "-".repeat(48) + "\n").forEach { assertTrue(it, it in copy) }
        }
        shown<GuideFragment>(sc)
        // After the screen returns to the guide, the order is expected to reach
        // server.syncedOrders.
        waitUntil { server.syncedOrders.containsKey(no) }
        shown<GuideFragment>(sc).v<View>(R.id.nonMemberBtn).performClick()
        // A new shopper starts with an empty cart.
        assertEquals(0, shown<CartFragment>(sc).lines())
        sc.close()
    }

    @Test
    fun scanCodeSavedReceiptAndRequestRunWithoutAScreen() {
        var code: String? = null
        PayViewModel().openScanCode { code = it }
        waitUntil { code != null }
        // The code handed to the callback must be 13 followed by 16 digits.
        assertTrue(code!!, code!!.matches(Regex("13\\d{16}")))
        // Saving and then reading the receipt setting round-trips it through receiptData.
        SettingViewModel().apply {
            saveReceipt(ReceiptBean(1, 1))
            getReceipt()
            assertEquals(ReceiptBean(1, 1), receiptData.value)
        }
        // No network here (utilcode's check fails), so the call is not sent.
        @Suppress("UNCHECKED_CAST")
        val call = RequestManager.getInstance().apiStore.downFile("/api/android/billOrder/activity") as Call<ReqsBaseBean<Any?>>
        // Records each callback in the order it fires.
        val seen = mutableListOf<String>()
        runBlocking {
            // The before callback gets show true and online false and returns true. Neither
            // success nor error follows, only complete.
            RequestManager.getInstance().request("活动", call, true, { seen += "success" }, { _, c -> seen += "error $c" },
                { show, online -> seen += "before $show $online"; true }, { seen += "complete" })
        }
        assertEquals(listOf("before true false", "complete"), seen)
        // The call itself was never executed.
        assertFalse(call.isExecuted)
    }
}
