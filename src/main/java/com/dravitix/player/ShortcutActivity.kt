package com.dravitix.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Trampoline for the launcher entry aliases: starts MainActivity with the section
 *  to open, derived from the alias class name. */
class ShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cls = intent?.component?.className ?: ""
        // An unrecognised alias passes an empty section.
        val open = when {
            cls.endsWith(".TvEntry") -> "tv"
            cls.endsWith(".RadioEntry") -> "radio"
            cls.endsWith(".WebEntry") -> "web"
            else -> ""
        }
        startActivity(Intent(this, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN, open)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Finishing keeps this trampoline out of the back stack.
        finish()
    }
}
