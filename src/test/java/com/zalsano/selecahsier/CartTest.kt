/*
 * Drives the cart screen through its real views and asserts on the text a shopper would see. Each
 * test calls openCart first, which logs in, launches MainActivity, waits for the water goods and
 * exactly four active promotions to be stored, and then presses the non-member button. The other
 * helpers scan codes, press keypad keys in dialogs, read rendered lines and totals, and poll until
 * the expected text appears. Lines are read by measuring and laying out the RecyclerView by hand,
 * since no window draws it.
 */
package com.zalsano.selecahsier

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import com.zalsano.general.room.DBHelper
import com.zalsano.selecahsier.activity.MainActivity
import com.zalsano.selecahsier.view.adapter.CartAdapter
import com.zalsano.selecahsier.view.fragment.CartFragment
import com.zalsano.selecahsier.view.fragment.GuideFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Scanning, searching, editing, pricing and member login on the cart screen, reached as a shopper does: main screen after login, goods downloaded, guide button. */
class CartTest : AppTest() {
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var act: MainActivity
    /**
     * Looked up on every use, because leaving and re-entering the cart puts a new CartFragment in
     * the container.
     */
    private val cart get() = act.supportFragmentManager.findFragmentById(R.id.container) as CartFragment
    /**
     * Index i holds the key for digit i, so type can map a character c to keys[c - '0'].
     */
    private val keys = listOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6,
        R.id.key7, R.id.key8, R.id.key9)

    /**
     * Closes the activity after each test. Every test must have called openCart, which is what
     * sets scenario.
     */
    @After
    fun close() = scenario.close()

    private fun openCart() {
        login()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { act = it }
        val db = DBHelper.getDB()
        // Runs the database queries on the IO dispatcher on each poll. The cart tests price
        // against these rows, so they must exist before the guide button is pressed.
        waitUntil {
            runBlocking(Dispatchers.IO) {
                db.goodsDao().getGoodsByKey(WATER, kv.decodeString("storeId"), kv.decodeString("merchantId")).isNotEmpty() &&
                    db.activitiesDao().getActivityByGoodsTimeAndUser(System.currentTimeMillis()).size == 4
            }
        }
        act.requireViewById<View>(R.id.nonMemberBtn).performClick()
        // The click only schedules the fragment change, so the wait lets the transaction commit
        // and the fragment resume.
        waitUntil { (act.supportFragmentManager.findFragmentById(R.id.container) as? CartFragment)?.isResumed == true }
    }

    private fun view(id: Int): View = cart.requireView().requireViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun scan(code: String) {
        val et = view(R.id.scanGoodsEt) as EditText
        et.setText(code)
        // Sends the done action as the keyboard would; that action is what submits the code.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** The cart lines as shown: "name amount total", newest first. */
    private fun lines(): List<String> {
        val rv = view(R.id.cartRv) as RecyclerView
        // Measuring and laying out at 480 by 2000 pixels makes the RecyclerView bind its rows.
        // Rows that would fall below 2000 pixels are not bound and so are not read.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        // Only children that have a nameTv count as cart lines.
        return rv.children.filter { it.findViewById<View>(R.id.nameTv) != null }
            .map { "${it.text(R.id.nameTv)} ${it.text(R.id.amountTv)} ${it.text(R.id.totalTv)}" }.toList()
    }

    /** Waits until [actual] gives [expected]; on timeout fails showing what it gives. */
    private fun <T> waitFor(expected: T, actual: () -> T) =
        runCatching { waitUntil { actual() == expected } }.onFailure { assertEquals(expected, actual()) }

    /**
     * Called with no arguments, it waits for an empty cart.
     */
    private fun waitLines(vararg expected: String) = waitFor(expected.toList()) { lines() }

    private fun clickInLine(id: Int) {
        // lines() is called first to lay the list out, so child 0, the newest line, exists and can
        // be clicked.
        lines()
        (view(R.id.cartRv) as RecyclerView).getChildAt(0).requireViewById<View>(id).performClick()
    }

    private fun dialog(tag: String): DialogFragment {
        var d: DialogFragment? = null
        // Waits until a fragment with this tag is added and has created its view. The cast means a
        // fragment with that tag must be a DialogFragment.
        waitUntil { d = cart.childFragmentManager.findFragmentByTag(tag) as DialogFragment?; d?.view != null }
        return d!!
    }

    /**
     * Presses one keypad key per character. A character other than a digit would index outside
     * keys.
     */
    private fun type(d: DialogFragment, digits: String) =
        digits.forEach { d.requireView().requireViewById<View>(keys[it - '0']).performClick() }

    private fun waitToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) v.children.flatMap { texts(it) }.toList() else listOfNotNull((v as? TextView)?.text?.toString())

    private fun memberLogin(phone: String) {
        view(R.id.memberBtn).performClick()
        val d = dialog("会员登录")
        type(d, phone)
        d.requireView().requireViewById<View>(R.id.confirmBtn).performClick()
        // Waits until the dialog is no longer added before the test goes on.
        waitUntil { !d.isAdded }
    }

    private fun authorize(code: String) {
        val d = dialog("店长登录")
        d.requireView().requireViewById<EditText>(R.id.managerPwdEt).setText(code)
        // Presses the child whose text is 确定. first fails if there is none, and every child is
        // cast to Button.
        d.requireView().requireViewById<ViewGroup>(R.id.buttonGroup).children.first { (it as Button).text == "确定" }.performClick()
    }

    /** The cart's own count/discount/total (item rows have a totalTv too, so read them through the binding). */
    private fun totals() = cart.mViewBinding.run { listOf(totalTv.text, disAmountTv.text, totalMoneyTv.text).map { it.toString() } }

    @Test
    fun scannedGoodsGoIntoTheCartAndBadCodesAreRefused() {
        openCart()
        scan(WATER)
        waitLines("矿泉水 1 2.00")
        scan("6901234500035")
        waitLines("可乐 1 2.99", "矿泉水 1 2.00")
        scan("6901234500066")
        waitLines("T恤(红色 M) 1 59.00", "可乐 1 2.99", "矿泉水 1 2.00")
        // Its spec has a member price (55), so the member price is open.
        assertEquals(true, ((view(R.id.cartRv) as RecyclerView).adapter as CartAdapter).data[0].openVipPrice)
        // The expected amount 1.5 and total 19.20 come from how the app reads this code and the
        // goods data on the server, not from a scan count.
        scan("2100023015000")
        waitLines("苹果 1.5 19.20", "T恤(红色 M) 1 59.00", "可乐 1 2.99", "矿泉水 1 2.00")
        // Scanning a code already in the cart raises that line's amount from 1 to 2, and the line
        // keeps its place instead of moving to the top.
        scan(WATER)
        waitLines("苹果 1.5 19.20", "T恤(红色 M) 1 59.00", "可乐 1 2.99", "矿泉水 2 4.00")
        // Each refused code only raises a toast. The size check at the end confirms that none of
        // them added a line.
        scan("6901234500080")
        waitToast("此商品已停售")
        scan("6901234500097")
        waitToast("此商品已淘汰")
        scan("6901234500103")
        waitToast("0元商品不允许销售")
        scan("6909999999999")
        // An unknown code opens a dialog rather than a toast, so the test walks the dialog's view
        // tree looking for the no_search_goods text.
        waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && act.getString(R.string.no_search_goods) in texts(it.window!!.decorView) } == true }
        assertEquals(4, lines().size)
    }

    @Test
    fun barcodeDialogKeypadFindsGoodsAndWarnsWhenEmpty() {
        openCart()
        view(R.id.barcodeSearchBtn).performClick()
        val d = dialog("条码搜索")
        val confirm = d.requireView().requireViewById<View>(R.id.confirmBtn)
        confirm.performClick()
        assertEquals(act.getString(R.string.enter_barcode), ShadowToast.getTextOfLatestToast())
        // Types fourteen digits and then deletes one, so the field should hold the thirteen-digit
        // MILK code.
        type(d, "69012345001109")
        d.requireView().requireViewById<View>(R.id.keyDel).performClick()
        assertEquals(MILK, d.requireView().requireViewById<EditText>(R.id.barcodeEt).text.toString())
        confirm.performClick()
        waitLines("牛奶 1 4.80")
        waitUntil { !d.isAdded }
    }

    @Test
    fun plusIsFreeWhileMinusAndDeleteNeedTheManagerCode() {
        openCart()
        scan(WATER)
        waitLines("矿泉水 1 2.00")
        clickInLine(R.id.addBtn)
        waitLines("矿泉水 2 4.00")
        // Plus opens no authorization dialog.
        assertNull(cart.childFragmentManager.findFragmentByTag("店长登录"))
        clickInLine(R.id.minusBtn)
        // A wrong code leaves the amount at 2 and shows the error toast. The dialog is then found
        // again by its tag for the right code.
        authorize("000000")
        waitToast("授权码错误")
        assertEquals(listOf("矿泉水 2 4.00"), lines())
        authorize("888888")
        waitLines("矿泉水 1 2.00")
        waitUntil { cart.childFragmentManager.findFragmentByTag("店长登录") == null }
        clickInLine(R.id.delBtn)
        // Delete changes nothing until it is authorized.
        assertEquals(listOf("矿泉水 1 2.00"), lines())
        authorize("888888")
        waitLines()
    }

    @Test
    fun cartShowsCountDiscountAndTotalWithPromotionsAndMember() {
        openCart()
        // Each scan waits for the lines to change before the next one, so repeated codes raise a
        // line's amount in turn rather than racing each other.
        listOf(WATER, WATER, WATER, COLA, MILK, "6901234500066", "6901234500066").forEach {
            val before = lines()
            scan(it)
            waitUntil { lines() != before }
        }
        assertEquals(listOf("T恤(红色 M) 2 108.00", "牛奶 1 4.80", "可乐 1 2.99", "矿泉水 3 5.40"), lines())
        // 121.19 is the sum of the line totals, 108.00 + 4.80 + 2.99 + 5.40, and 共7件 counts units
        // as 2 + 1 + 1 + 3.
        waitFor(listOf("共7件", "优惠：￥12.31", "121.19")) { totals() }
        memberLogin("13800000001")
        // Member prices take 1.80 off: the T-shirt line drops from 108.00 to 106.20, the total
        // from 121.19 to 119.39, and the discount rises from 12.31 to 14.11.
        waitFor(listOf("共7件", "优惠：￥14.11", "119.39")) { totals() }
        assertEquals("T恤(红色 M) 2 106.20", lines()[0])
    }

    @Test
    fun memberLogsInAndOutOnTheCartAndCancelReturnsToTheGuide() {
        openCart()
        scan(WATER)
        // The cart total is shown without padding, as 2.0, unlike the line totals, which show
        // 2.00.
        waitUntil { text(R.id.totalMoneyTv) == "2.0" }
        memberLogin("13800000001")
        waitUntil { text(R.id.memberBtn) == "张三" && text(R.id.totalMoneyTv) == "1.8" }
        view(R.id.memberBtn).performClick()
        // Clicking the member button while a member is logged in logs them out, and the total
        // returns to 2.0.
        waitUntil { text(R.id.memberBtn) == "会员登录" && text(R.id.totalMoneyTv) == "2.0" }
        memberLogin("13800000001")
        // Cancel follows a fresh member login. The checks after re-entering the cart show that
        // both the lines and the member were cleared.
        view(R.id.cancelPayBtn).performClick()
        waitUntil { act.supportFragmentManager.findFragmentById(R.id.container) is GuideFragment }
        act.requireViewById<View>(R.id.nonMemberBtn).performClick()
        waitUntil { (act.supportFragmentManager.findFragmentById(R.id.container) as? CartFragment)?.isResumed == true }
        assertEquals(listOf<String>(), lines())
        assertEquals("会员登录", text(R.id.memberBtn))
    }

    companion object {
        const val WATER = "6901234500011"
        const val COLA = "6901234500028"
        const val MILK = "6901234500110"
    }
}
