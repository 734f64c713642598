package com.xq63.app

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closing animates, so it runs in a coroutine of [scope]. */
fun closeDrawer(scope: CoroutineScope, drawer: DrawerState) {
    scope.launch { drawer.close() }
}
