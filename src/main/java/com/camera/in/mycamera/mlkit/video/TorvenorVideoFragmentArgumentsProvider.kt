/*
 * Supplies the fragment's arguments bundle to NavArgsLazy, throwing IllegalStateException when the
 * fragment has none.
 */
package com.camera.`in`.mycamera.mlkit.video

import android.os.Bundle
import androidx.fragment.app.Fragment

class TorvenorVideoFragmentArgumentsProvider(private val fragment: Fragment) : () -> Bundle {
    override fun invoke(): Bundle {
        return fragment.arguments ?: throw IllegalStateException("Fragment $fragment has null arguments")
    }
}
