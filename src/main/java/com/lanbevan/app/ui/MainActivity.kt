/*
 * Hosts four tab fragments in one container, keeping all of them attached and switching by show
 * and hide, so each keeps its state. onCreate first sends users without consent to the consent
 * screen. It then creates the fragments or finds them again by tag, and passes the launch intent
 * to handle. handle reads the tab, autostart and import extras, switches tabs through select, and
 * asks the record or notes fragment to act. It removes each action extra after use, so handling
 * the same intent again does not repeat the action.
 */
package com.lanbevan.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityMainBinding
import com.lanbevan.app.quick.QuickNotify

// 底部四 tab：会议记录为主屏。Intent 可要求自动开始录音或打开导入。
class MainActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OPEN_IMPORT = "open_import"
        const val EXTRA_AUTOSTART = "autostart"
    }

    private lateinit var b: ActivityMainBinding
    private lateinit var meet: MeetFragment
    private lateinit var record: RecordFragment
    private lateinit var notes: NotesFragment
    private lateinit var me: MeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without consent the activity forwards its extras and finishes before inflating, so b and
        // the fragments are never set.
        if (!Prefs(this).consented) {
            startActivity(Intent(this, ConsentActivity::class.java).putExtras(intent?.extras ?: Bundle()))
            finish(); return
        }
        Insets.edgeToEdge(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.nav)
        b.sub.text = "v1.0.3 · 内测版"

        val fm = supportFragmentManager
        // On a fresh start all four fragments are added with only meet visible, and commitNow
        // attaches them before handle calls into them. After recreation the fragment manager has
        // restored them, so they are found by the same tags.
        if (savedInstanceState == null) {
            meet = MeetFragment(); record = RecordFragment()
            notes = NotesFragment(); me = MeFragment()
            fm.beginTransaction()
                .add(R.id.fragments, meet, "meet")
                .add(R.id.fragments, record, "record").hide(record)
                .add(R.id.fragments, notes, "notes").hide(notes)
                .add(R.id.fragments, me, "me").hide(me)
                .commitNow()
        } else {
            meet = fm.findFragmentByTag("meet") as MeetFragment
            record = fm.findFragmentByTag("record") as RecordFragment
            notes = fm.findFragmentByTag("notes") as NotesFragment
            me = fm.findFragmentByTag("me") as MeFragment
        }
        b.nav.setOnItemSelectedListener { show(it.itemId); true }
        // This is read before handle, because handle removes the extra.
        val autostart = intent.getBooleanExtra(EXTRA_AUTOSTART, false)
        handle(intent)

        // 首次（未登录且未跳过）→ 先到登录界面
        val p = Prefs(this)
        // The login gate opens only on a fresh start, for users who have neither registered nor
        // skipped login, and not when recording was requested.
        if (savedInstanceState == null && !p.registered && !p.loginSkipped
            && !autostart) {
            startActivity(Intent(this, AuthActivity::class.java).putExtra("gate", true))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent)
        // If onCreate left early for consent, b was never set, so the intent is not handled.
        if (::b.isInitialized) handle(intent)
    }

    override fun onResume() { super.onResume(); QuickNotify.refresh(this) }

    private fun handle(intent: Intent) {
        intent.getStringExtra(Notifications.EXTRA_TAB)?.let {
            when (it) {
                Notifications.TAB_MEET -> select(R.id.tab_meet)
                Notifications.TAB_RECORD -> select(R.id.tab_record)
                Notifications.TAB_NOTES -> select(R.id.tab_notes)
            }
        }
        if (intent.getBooleanExtra(EXTRA_AUTOSTART, false)) {
            intent.removeExtra(EXTRA_AUTOSTART)
            select(R.id.tab_record)
            record.requestStart()
        }
        if (intent.hasExtra(EXTRA_OPEN_IMPORT)) {
            intent.removeExtra(EXTRA_OPEN_IMPORT)
            select(R.id.tab_notes)
            notes.requestPicker()
        }
    }

    /** 切换底部 tab */
    fun select(tabId: Int) { if (b.nav.selectedItemId != tabId) b.nav.selectedItemId = tabId else show(tabId) }

    private fun show(id: Int) {
        val ft = supportFragmentManager.beginTransaction()
        // Only the fragment matching id is shown. An id outside these four hides all of them.
        listOf<Pair<Int, Fragment>>(R.id.tab_meet to meet, R.id.tab_record to record,
               R.id.tab_notes to notes, R.id.tab_me to me).forEach { (tid, f) ->
            if (tid == id) ft.show(f) else ft.hide(f)
        }
        // commit runs later, unlike the commitNow in onCreate.
        ft.commit()
    }
}
