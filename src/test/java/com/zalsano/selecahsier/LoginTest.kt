/*
 * Exercises LoginActivity against the local server. It covers a login that starts MainActivity and
 * is remembered for the next launch, the local input checks, a password error returned by the
 * server, and the request for permissions when storage is refused. started polls the activity's
 * shadow until it records a started intent, since the login finishes off the main thread and posts
 * back.
 */
package com.zalsano.selecahsier

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ActivityScenario
import com.zalsano.general.utils.Constants
import com.zalsano.selecahsier.activity.LoginActivity
import com.zalsano.selecahsier.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    private fun started(scenario: ActivityScenario<LoginActivity>): Intent? {
        var next: Intent? = null
        // onActivity runs on the main thread on each poll, and next stays null until the activity
        // has started another one.
        waitUntil { scenario.onActivity { next = shadowOf(it).nextStartedActivity }; next != null }
        return next
    }

    @Test
    fun loginOpensMainAndTheNextStartLogsInByItself() {
        ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.requireViewById<EditText>(R.id.merchantNoEt).setText("100001")
                it.requireViewById<EditText>(R.id.loginUserEt).setText("cashier")
                it.requireViewById<EditText>(R.id.loginPwdEt).setText("123456")
                it.requireViewById<Button>(R.id.loginBtn).performClick()
            }
            assertEquals(MainActivity::class.java.name, started(scenario)?.component?.className)
        }
        // The account is saved in MMKV, and the device id becomes the alias in the jpush
        // preferences.
        assertEquals("cashier", kv.decodeString("login_account"))
        assertEquals(Constants.deviceUniqueId, app.getSharedPreferences("jpush", 0).getString("alias", null))
        // A second launch starts MainActivity with no input and fills in the saved user name.
        ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
            assertEquals(MainActivity::class.java.name, started(scenario)?.component?.className)
            scenario.onActivity { assertEquals("cashier", it.requireViewById<EditText>(R.id.loginUserEt).text.toString()) }
        }
    }

    @Test
    fun emptyFieldsWarnAndWrongPasswordShowsTheServerError() {
        ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.requireViewById<EditText>(R.id.loginUserEt).setText("cashier")
                it.requireViewById<EditText>(R.id.loginPwdEt).setText("123456")
                it.requireViewById<Button>(R.id.loginBtn).performClick()
                // The toast is read straight after the click, so these checks run synchronously
                // inside the click.
                assertEquals(it.getString(R.string.merchant_no_tip), ShadowToast.getTextOfLatestToast())
                // The merchant number is still empty here, yet the toast changes to
                // incomplete_login_info. The blank user name is therefore checked before the
                // merchant number.
                it.requireViewById<EditText>(R.id.loginUserEt).setText(" ")
                it.requireViewById<Button>(R.id.loginBtn).performClick()
                assertEquals(it.getString(R.string.incomplete_login_info), ShadowToast.getTextOfLatestToast())
                it.requireViewById<EditText>(R.id.merchantNoEt).setText("100001")
                it.requireViewById<EditText>(R.id.loginUserEt).setText("cashier")
                it.requireViewById<EditText>(R.id.loginPwdEt).setText("000000")
                it.requireViewById<Button>(R.id.loginBtn).performClick()
            }
            // The wrong password passes the local checks, so the test waits for a toast containing
            // 密码 from the server's reply, then checks that no activity was started.
            waitUntil { ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("密码") }
            scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }
        }
    }

    @Test
    fun aPermissionRefusedForGoodEndsTheAsking() {
        // Denied before launch, so the activity has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        var act: LoginActivity? = null
        ActivityScenario.launch(LoginActivity::class.java).onActivity { act = it }
        waitUntil { shadowOf(act).lastRequestedPermission != null }
        val asked = shadowOf(act).lastRequestedPermission
        // Android answers: phone state granted, storage refused and no longer asked (it would answer at once, forever).
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Delivers the result the way the framework does, through result dispatch with the
        // requestPermissions prefix. Every requested permission is answered as denied.
        shadowOf(act).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.authorization_tip) }
        // The same request object is still the last one, so after the refusal the activity showed
        // only the authorization_tip toast and asked nothing more.
        assertSame(asked, shadowOf(act).lastRequestedPermission)
    }
}
