/*
 * Copies the session's intent extras into the activity-scoped TorvenorViewModel, mounts a
 * NavHostFragment for the requested graph, and then waits for a fragment result under either of
 * two keys. The first result ends the activity, and its bundle becomes the result intent, so the
 * fragments decide both the result code and the extras. Toolbar clicks are broadcast only within
 * the app's own package, together with the page's current state.
 */
package `in`.torvenor.sdk.gateway

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.esign.R
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import java.io.Serializable

/**
 * Runs one KYC or eSign flow for a session (Torvenor, TorvenorWorkflowSession, TorvenorOkycSession):
 * hosts the navigation graph the session names and finishes with the flow's result, the result
 * code being its "response_code" and the extras the bundle the flow published.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class TorvenorActivity : AppCompatActivity() {

    /**
     * Activity-scoped, so the fragments of the graph get this same instance and read the values
     * set below.
     */
    private val torvenorViewModel: TorvenorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_torvenor)
        torvenorViewModel.apply {
            // The cast is non-null, so a launch without a "config" extra fails here, before
            // anything is shown.
            config = intent.getSerializableExtra("config") as TorvenorConfig
            navigationGraph = intent.getIntExtra("navigation_graph", 0)
            identifier = intent.getStringExtra("customer_identifier") ?: ""
            documentId = intent.getStringExtra("document_id") ?: ""
            tokenId = intent.getStringExtra("token_id")
            additionalData = intent.getSerializableExtra("additional_data") as HashMap<String, String>?
            intent.getStringExtra("aar_version")?.let { aarVersion = it }
        }
        // Both keys lead to the same finish, so a flow may publish its result under either one.
        for (key in listOf("torvenor_result", "offline_ekyc_result")) {
            supportFragmentManager.setFragmentResultListener(key, this) { _, bundle -> finishWith(bundle) }
        }
        // This runs only on first creation; after recreation the fragment manager restores the
        // existing host, and adding another would stack a second graph.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(torvenorViewModel.navigationGraph)
            supportFragmentManager.beginTransaction()
                .replace(R.id.torvenor_nav_host, host)
                .setPrimaryNavigationFragment(host)
                .commit()
        }
    }

    private fun finishWith(bundle: Bundle) {
        val data = Intent().putExtras(bundle)
        // A flow that names no document gets the one the activity was started with.
        if (!bundle.containsKey("document_id")) data.putExtra("document_id", torvenorViewModel.documentId)
        // A bundle without "response_code" yields 0, which equals RESULT_CANCELED.
        setResult(bundle.getInt("response_code"), data)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.torvenor_menu, menu)
        return true
    }

    /** Tells the session which toolbar item was clicked; close also asks to cancel the flow. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val click = when (item.itemId) {
            R.id.torvenor_faq -> "faq"
            R.id.torvenor_close -> "close"
            else -> return super.onOptionsItemSelected(item)
        }
        // The currentState extra is null until the page has reported a state.
        sendBroadcast(
            Intent("toolbar_item_click").setPackage(packageName)
                .putExtra("itemClick", click)
                .putExtra("currentState", torvenorViewModel.currentState.get() as Serializable?)
        )
        // Close goes through the back dispatcher, so the flow's own back callback, such as a
        // cancel confirmation, decides what happens next.
        if (click == "close") onBackPressedDispatcher.onBackPressed()
        return true
    }
}
