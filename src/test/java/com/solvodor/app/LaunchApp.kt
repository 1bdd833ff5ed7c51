package com.solvodor.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Starts the app under Robolectric and prints what the screen shows (not run by surefire). */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private fun findRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun dump(node: SemanticsNode, depth: Int = 0) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        if (text != null) println("  ".repeat(depth) + text.replace("\n", " "))
        node.children.forEach { dump(it, depth + 1) }
    }

    @Test fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        findRoot(activity.window.decorView)?.let { dump(it.semanticsOwner.unmergedRootSemanticsNode) }
    }
}
