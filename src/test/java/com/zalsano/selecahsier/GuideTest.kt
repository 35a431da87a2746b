/*
 * Checks the guide screen shown after login: the non-member route to the cart with its tip sound,
 * the member keypad dialog, and the hidden tap sequence that opens settings. start logs in,
 * launches MainActivity and waits until no dialog is showing, so each test begins on a settled
 * screen. screen and click reach into the activity through onActivity, and each test closes its
 * scenario through use.
 */
package com.zalsano.selecahsier

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ActivityScenario
import com.zalsano.general.utils.SoundUtil
import com.zalsano.selecahsier.activity.MainActivity
import com.zalsano.selecahsier.view.fragment.CartFragment
import com.zalsano.selecahsier.view.fragment.GuideFragment
import com.zalsano.selecahsier.view.fragment.SettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class GuideTest : AppTest() {

    private fun start(): ActivityScenario<MainActivity> {
        login()
        return ActivityScenario.launch(MainActivity::class.java).also { waitUntil { ShadowDialog.getShownDialogs().none { d -> d.isShowing } } }
    }

    private fun ActivityScenario<MainActivity>.screen(): Fragment? {
        var f: Fragment? = null
        onActivity { f = it.supportFragmentManager.findFragmentById(R.id.container) }
        return f
    }

    private fun ActivityScenario<MainActivity>.click(id: Int) = onActivity { it.requireViewById<View>(id).performClick() }

    @Test
    fun nonMemberGoesToTheCartWithTheTipSound() {
        start().use { scenario ->
            val sound = shadowOf(SoundUtil.pool)
            sound.clearPlayed()
            scenario.click(R.id.nonMemberBtn)
            // Reports the tip sound as loaded to the pool, as a real pool would once loading
            // finished. The assertion then checks that the sound was played.
            sound.notifyResourceLoaded(R.raw.scan_goods_tip, true)
            waitUntil { scenario.screen() is CartFragment }
            assertTrue(sound.wasResourcePlayed(R.raw.scan_goods_tip))
        }
    }

    @Test
    fun memberKeypadWarnsOnEmptyReportsUnknownPhonesAndLogsAMemberIn() {
        start().use { scenario ->
            scenario.click(R.id.memberBtn)
            var dialog: View? = null
            waitUntil { dialog = scenario.screen()?.childFragmentManager?.findFragmentByTag("会员登录")?.view; dialog != null }
            val keys = listOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
            fun enter(phone: String) {
                // Clears the field first, so each phone number is typed into an empty field.
                dialog!!.requireViewById<View>(R.id.clearBtn).performClick()
                phone.forEach { dialog!!.requireViewById<View>(keys[it - '0']).performClick() }
                dialog!!.requireViewById<View>(R.id.confirmBtn).performClick()
            }
            enter("")
            assertEquals(app.getString(R.string.enter_vip_tip), ShadowToast.getTextOfLatestToast())
            enter("13900000000")
            // Waits for the literal toast text, then checks that the no_member_found string
            // resource gives the same text.
            waitUntil { ShadowToast.showedToast("未查询到会员") }
            assertTrue(ShadowToast.showedToast(app.getString(R.string.no_member_found)))
            enter("13800000001")
            waitUntil { scenario.screen() is CartFragment }
            scenario.onActivity { assertEquals("张三", it.requireViewById<TextView>(R.id.memberBtn).text.toString()) }
        }
    }

    @Test
    fun nineQuickTapsOnTheHiddenButtonOpenSettingsButEightDoNot() {
        start().use { scenario ->
            repeat(8) { scenario.click(R.id.logoutBtn) }
            // Eight taps must not open settings. Sleeping past the debounce lets any pending
            // emission fire, and idle then runs whatever it posted to the main thread.
            Thread.sleep(900) // the 600 ms debounce runs on Rx's real clock
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(scenario.screen() is GuideFragment)
            // Nine taps in a row do open settings.
            repeat(9) { scenario.click(R.id.logoutBtn) }
            waitUntil { scenario.screen() is SettingFragment }
        }
    }
}
