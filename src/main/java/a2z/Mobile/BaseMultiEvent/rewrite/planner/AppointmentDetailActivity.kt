/*
 * Hosts the appointment form: sets up the service locator, adds the form fragment once, and closes
 * on the Up arrow.
 */
package a2z.Mobile.BaseMultiEvent.rewrite.planner

import a2z.Mobile.BaseMultiEvent.utils.ServiceLocator
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/** The launcher: hosts the appointment form, with its intent extras as the form's arguments. */
class AppointmentDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, which may recreate saved fragments whose view model reads
        // the locator.
        ServiceLocator.init(this)
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(android.R.id.content, AppointmentDetailFragment().apply { arguments = intent.extras }).commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
