/*
 * Walks the settings screen of a logged-in till. It opens SettingFragment through MainViewModel,
 * checks the device id and app version, and switches the receipt paper between 80 and 58 mm,
 * printing a split line to see the width each time. It then goes back, reopens the screen and logs
 * out. The paper setting and the merchant id are read back through kv, and both must be gone once
 * logout has finished the activity.
 */
package com.zalsano.selecahsier

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.zalsano.general.model.PrinterBean
import com.zalsano.general.model.ReceiptBean
import com.zalsano.general.utils.Constants
import com.zalsano.general.utils.printer.Printer
import com.zalsano.selecahsier.activity.MainActivity
import com.zalsano.selecahsier.view.fragment.GuideFragment
import com.zalsano.selecahsier.view.fragment.SettingFragment
import com.zalsano.selecahsier.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SettingTest : AppTest() {

    @Test
    fun settingsShowTheDeviceSetThePaperWidthGoBackAndLogOut() {
        login()
        val printed = attachPrinter()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
            fun screen(): Fragment? {
                var f: Fragment? = null
                scenario.onActivity { f = it.supportFragmentManager.findFragmentById(R.id.container) }
                return f
            }
            fun click(id: Int) = scenario.onActivity { it.requireViewById<View>(id).performClick() }
            fun open() {
                // Fragment status 4 brings up SettingFragment, as the wait below checks.
                scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].setFragmentStatus(4) }
                waitUntil { screen() is SettingFragment }
            }
            open()
            // Keeps the activity so the test can watch it finish after logout.
            var activity: MainActivity? = null
            scenario.onActivity {
                activity = it
                assertEquals(Constants.deviceUniqueId, it.requireViewById<TextView>(R.id.deviceSn).text.toString())
                val version = it.packageManager.getPackageInfo(it.packageName, 0).versionName
                assertEquals(version, it.requireViewById<TextView>(R.id.softVersionTv).text.toString())
            }
            // The 80 mm button saves ReceiptBean(1, 1) and prints 48 columns; the 58 mm button
            // saves ReceiptBean(1, 0) and prints 32.
            for ((button, spec, columns) in listOf(Triple(R.id.width80Rb, 1, 48), Triple(R.id.width58Rb, 0, 32))) {
                click(button)
                assertEquals(ReceiptBean(1, spec), kv.decodeParcelable("receipt", ReceiptBean::class.java))
                Printer.print(listOf(PrinterBean("print_split_line")))
                val bytes = printed()
                // The dashes sit between 2 leading and 6 trailing bytes of the printout.
                assertEquals("-".repeat(columns) + "\n", String(bytes, 2, bytes.size - 8))
            }
            click(R.id.backBtn)
            waitUntil { screen() is GuideFragment }
            open()
            click(R.id.logoutBtn)
            val confirm = ShadowDialog.getLatestDialog()
            // The confirm dialog shows while the merchant id is still stored.
            assertTrue(confirm.isShowing && kv.decodeString("merchantId") != null)
            val found = ArrayList<View>()
            confirm.window!!.decorView.findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT)
            // single fails unless exactly one Button reads 确定.
            found.filterIsInstance<Button>().single().performClick()
            waitUntil { activity!!.isFinishing }
        }
        // Logging out clears the merchant id and the paper setting.
        assertNull(kv.decodeString("merchantId"))
        assertNull(kv.decodeParcelable("receipt", ReceiptBean::class.java))
    }
}
