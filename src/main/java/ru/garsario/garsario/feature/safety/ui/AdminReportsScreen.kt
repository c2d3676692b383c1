package ru.garsario.garsario.feature.safety.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garsario.garsario.feature.safety.data.AdminReport
import ru.garsario.garsario.feature.safety.data.ReportAction

@Composable
fun AdminReportsScreen() {
    // The initializer runs only when this owner has no instance yet, so recomposition reuses the
    // same view model.
    val vm: AdminReportsViewModel = viewModel(initializer = AdminReportsViewModelCreator)
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Жалоба и действие, ожидающие подтверждения.
    var confirm by remember { mutableStateOf<Pair<AdminReport, ReportAction>?>(null) }

    // The Unit key collects once per composition, and showSnackbar suspends, so messages show one
    // after another.
    LaunchedEffect(Unit) { vm.message.collect { snackbar.showSnackbar(it) } }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        LazyColumn(contentPadding = padding) {
            // Items are keyed by report id. While any report is busy, canAct is false on every
            // card, not just the busy one.
            items(state.items, key = { it.id }) { r ->
                ReportCard(
                    report = r,
                    isBusy = state.busyId == r.id,
                    canAct = state.busyId == null,
                    onAction = { confirm = r to it },
                )
            }
        }
    }
}
