/*
 * Runs the app's startup screen: it checks for an update and, only if allowed to proceed, loads
 * resources, identifies and signs in the device, fetches current data, prepares the roulette
 * player and opens MainActivity. Two coroutines in lifecycleScope run side by side, one mirroring
 * network instability onto an icon and one driving the startup sequence. Status and progress text
 * arrive through callbacks that switch to the main dispatcher before touching views. The steps in
 * afterUpdate run strictly in order, each awaiting the previous one.
 */
package com.alrovo.animalitos

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.alrovo.animalitos.config.Configuration
import com.alrovo.animalitos.controllers.CurrentDataStore
import com.alrovo.animalitos.controllers.ResourceManager
import com.alrovo.animalitos.controllers.RoulettePlayerHolder
import com.alrovo.animalitos.controllers.Updater
import com.alrovo.animalitos.http.HTTP
import com.alrovo.animalitos.http.NetworkStatus
import com.alrovo.animalitos.http.retryOnNetwork
import com.alrovo.animalitos.models.User
import com.alrovo.animalitos.utils.DeviceIdentification
import com.alrovo.animalitos.utils.setAppLocale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashScreen : AppCompatActivity() {

    /**
     * Assigned in onCreate before either coroutine is launched, so every callback that writes to
     * them finds them initialized.
     */
    lateinit var statusTextView: TextView
    lateinit var progressTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash_screen)

        statusTextView = findViewById(R.id.status)
        progressTextView = findViewById(R.id.progress)

        // Edge-to-edge drawing puts content under the system bars, so the root view is padded by
        // their insets to keep the status text visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        lifecycleScope.launch {
            // Collection lasts as long as lifecycleScope, so the icon keeps tracking instability
            // until this activity is destroyed.
            NetworkStatus.unstable.collect { isUnstable ->
                runOnUiThread {
                    val icon = findViewById<ImageView>(R.id.network_status_icon)
                    icon.visibility = if (isUnstable) View.VISIBLE else View.GONE
                }
            }
        }

        lifecycleScope.launch {
            try {
                // A false result stops startup here; the screen then keeps showing whatever status
                // text the updater last set.
                val proceed = Updater.checkAndUpdate(
                    context = this@SplashScreen,
                    onStatus = { text -> withContext(Dispatchers.Main) { statusTextView.text = text } },
                    onProgress = { text -> withContext(Dispatchers.Main) { progressTextView.text = text } }
                )

                if (proceed) {
                    afterUpdate()
                }
            } catch (e: Throwable) {
                Log.e("Splash", "Startup failed", e)
            }
        }
    }

    private suspend fun loadResources(): Boolean {
        statusTextView.text = getString(R.string.res_loading)
        return ResourceManager.ensureResources(
            context = this,
            onStatus = { text -> withContext(Dispatchers.Main) { statusTextView.text = text } },
            onProgress = { text -> withContext(Dispatchers.Main) { progressTextView.text = text } },
            params = ResourceManager.CheckParams(
                packageName = packageName,
                currentVersionCode = BuildConfig.VERSION_CODE,
                deviceId = DeviceIdentification.getMacLikeId(applicationContext)
            )
        )
    }

    private suspend fun identifyDevice(): User {
        statusTextView.text = getString(R.string.device_identification)
        val macId = DeviceIdentification.getMacLikeId(applicationContext)
        val config = retryOnNetwork(this) {
            HTTP.getConfig(macId)
        }

        // The language tags are compared ignoring case, so "es" against "ES" does not recreate,
        // while "en" against "es" does; recreate() destroys this instance, cancelling
        // lifecycleScope, and onCreate runs again under the new locale.
        config?.gameOptions?.let {
            val currentLang = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            setAppLocale(it.lang)
            if (!currentLang.equals(it.lang, true)) {
                runOnUiThread { recreate() }
            }
            Configuration.options = it
        }

        // A null config or a config without a user both fall back to defaultUser.
        Configuration.user = config?.user ?: Configuration.defaultUser
        return config?.user ?: Configuration.defaultUser
    }

    private suspend fun authorizeDevice() {
        val user = identifyDevice()
        statusTextView.text = getString(R.string.auth)

        // A failed sign-in is only printed, and startup continues to fetchData regardless.
        try {
            retryOnNetwork(this) {
                HTTP.signIn(user)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun fetchData() {
        statusTextView.text = getString(R.string.fetch_data)
        val current = HTTP.safeFetchCurrentData(this)
        CurrentDataStore.data = current
    }

    private suspend fun initializePlayer() {
        // When no data was fetched, "0" is passed as the result.
        val result = CurrentDataStore.data?.result ?: "0"
        RoulettePlayerHolder.init(this, result)
    }

    private suspend fun afterUpdate() {
        // Resource failure ends the sequence before any network identification happens.
        if (!loadResources()) return

        authorizeDevice()
        fetchData()

        statusTextView.text = getString(R.string.start_app)
        initializePlayer()

        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
    }
}
