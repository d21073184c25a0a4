package com.lanbevan.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs

/** 首次启动的隐私说明：同意后才进主界面，不同意就关掉。 */
class ConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent)
        findViewById<View>(R.id.btnAgree).setOnClickListener {
            Prefs(this).consented = true
            // 带上原来的 extras：自动开录、打开导入在同意后照样生效。
            startActivity(Intent(this, MainActivity::class.java).putExtras(intent?.extras ?: Bundle()))
            finish()
        }
        findViewById<View>(R.id.btnDisagree).setOnClickListener { finish() }
    }
}
