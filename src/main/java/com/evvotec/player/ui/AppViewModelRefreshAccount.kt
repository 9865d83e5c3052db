/*
 * Syncs the account through the backend, handing over the stored last error report.
 */
package com.evvotec.player.ui

import com.evvotec.player.data.Account

suspend fun AppViewModel.syncAccount(): Account = backend.sync(http, prefs.lastError)
