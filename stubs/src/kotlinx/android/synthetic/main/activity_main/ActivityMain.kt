// Stand-in for the Kotlin Android Extensions synthetic view properties of layout activity_main,
// which the compiler plugin would generate; here each is looked up by its id in R.id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.dalromex.lotenetlauncher.R

/**
 * These views are looked up on each read; the plugin's version caches them.
 */
val Activity.appNameTxt: TextView get() = findViewById<TextView>(R.id.appNameTxt)!!
val Activity.buttonLotenet: Button get() = findViewById<Button>(R.id.buttonLotenet)!!
val Activity.progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar)!!
