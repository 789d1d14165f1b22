/*
 * Renders an area-code search row above a list of available numbers, each with a Buy button, and
 * keeps all of its state in MutableState objects owned by the caller. Search and purchase requests
 * are handed to the caller's callbacks, which report back through a Result that writes into
 * available, error and actionBusy. actionBusy is set before each request and cleared in its
 * callback, so every button stays disabled while any request is in flight.
 */
package com.evlerio.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evlerio.softphone.data.AvailableNumber
import com.evlerio.softphone.data.PhoneNumber

/**
 * Reading each state's value during composition makes this content recompose whenever the caller
 * or a callback changes it.
 */
@Composable
internal fun OrgAdminScreenContent(
    onSearchNumbers: (String, (Result<List<AvailableNumber>>) -> Unit) -> Unit,
    areaCode: MutableState<String>,
    actionBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    available: MutableState<List<AvailableNumber>>,
    onPurchaseNumber: (String, String?, (Result<PhoneNumber>) -> Unit) -> Unit,
    onReload: () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedTextField(
            value = areaCode.value,
            // Only digits, at most three of them
            onValueChange = { areaCode.value = it.filter { c -> c.isDigit() }.take(3) },
            modifier = Modifier.weight(1f),
            label = { Text("Area code") },
            singleLine = true
        )
        Button(
            onClick = {
                actionBusy.value = true
                error.value = null
                onSearchNumbers(areaCode.value) { result ->
                    result.onSuccess { available.value = it }
                    // On failure the previous results stay in available, and only the message is
                    // shown.
                    result.onFailure { error.value = it.message ?: "Number search failed" }
                    // This runs after either branch, so the buttons are enabled again once the
                    // callback is invoked.
                    actionBusy.value = false
                }
            },
            enabled = areaCode.value.length == 3 && !actionBusy.value
        ) {
            Text("Search")
        }
    }
    available.value.forEach { number ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(number.e164, fontWeight = FontWeight.SemiBold)
                // With locality null and region "CA" this shows "CA"; when both are null the
                // joined text is empty and "Available" is shown.
                Text(
                    listOfNotNull(number.locality, number.region).joinToString(", ").ifBlank { "Available" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            TextButton(
                onClick = {
                    actionBusy.value = true
                    onPurchaseNumber(number.e164, null) { result ->
                        result.onSuccess {
                            // Removes every entry with the bought e164 before the caller's reload
                            // runs.
                            available.value = available.value.filterNot { it.e164 == number.e164 }
                            onReload()
                        }
                        // The error is not cleared when a purchase starts, so an earlier message
                        // stays visible until it is replaced.
                        result.onFailure { error.value = it.message ?: "Purchase failed" }
                        actionBusy.value = false
                    }
                },
                enabled = !actionBusy.value
            ) {
                Text("Buy")
            }
        }
    }
}
