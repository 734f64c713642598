/*
 * Opens the drawer, suspending until DrawerState.open() returns.
 */
package com.xq63.app

import androidx.compose.material3.DrawerState

class OpenDrawerAction(private val drawer: DrawerState) {
    suspend operator fun invoke() {
        drawer.open()
    }
}
