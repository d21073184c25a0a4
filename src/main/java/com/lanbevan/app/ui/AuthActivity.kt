package com.lanbevan.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanbevan.app.R
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.net.ApiException
import kotlin.concurrent.thread

/** 登录：用户名 + 密码换服务器的 token，成功就关掉。首次启动（extra `gate`）可以跳过。 */
class AuthActivity : AppCompatActivity() {

    private val ui = Handler(Looper.getMainLooper())

    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var btnLogin: Button
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        btnLogin = findViewById(R.id.btnLogin)
        error = findViewById(R.id.error)

        username.setText(Prefs(this).username)
        btnLogin.setOnClickListener { login() }

        val skip = findViewById<View>(R.id.btnSkip)
        skip.visibility = if (intent.getBooleanExtra("gate", false)) View.VISIBLE else View.GONE
        skip.setOnClickListener {
            Prefs(this).loginSkipped = true
            finish()
        }
    }

    private fun login() {
        val user = username.text?.toString()?.trim().orEmpty()
        val pass = password.text?.toString().orEmpty()
        // 空着就不连服务器。
        if (user.isEmpty() || pass.isEmpty()) { showError("请输入用户名和密码"); return }
        showError("")
        btnLogin.isEnabled = false
        btnLogin.text = "正在登录…"
        val appCtx = applicationContext
        thread(name = "login") {
            val msg = try {
                Account.login(appCtx, user, pass)
                null
            } catch (e: ApiException) {
                if (e.code == 401) "用户名或密码不对"
                else e.message?.takeIf { it.isNotBlank() } ?: "登录没成功（HTTP ${e.code}）"
            } catch (e: Exception) {
                // 断网、服务器地址填错（连不上或地址本身不合法）都算连不上。
                "连不上服务器，检查网络或「我的」里的服务器地址"
            }
            ui.post {
                if (isDestroyed) return@post
                if (msg == null) { finish(); return@post }
                btnLogin.isEnabled = true
                btnLogin.text = "登录"
                showError(msg)
            }
        }
    }

    private fun showError(msg: String) {
        error.text = msg
        error.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
    }
}
