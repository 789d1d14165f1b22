/*
 * Shows a form for creating or editing an IVR flow, followed by a list of existing flows. The
 * caller owns every form value as a MutableState, so the caller can read or reset them and they
 * outlive this composable. The button calls the create callback while no flow id is held and the
 * update callback otherwise. Both callbacks get one shared result handler. Tapping Edit on a row
 * fills the form and sets the flow id, which switches the button to update mode.
 */
package com.evlerio.softphone.ui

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evlerio.softphone.data.IvrFlow
import com.evlerio.softphone.data.MobileAdmin

@Composable
internal fun OrgAdminContent(
      admin: MobileAdmin,
      onCreateIvr: (String, String, String, String, (Result<IvrFlow>) -> Unit) -> Unit,
      onUpdateIvr: (String, String, String, String, String, (Result<IvrFlow>) -> Unit) -> Unit,
      flowNameState: MutableState<String>,
      flowPromptState: MutableState<String>,
      selectedUserIdState: MutableState<String>,
      selectedQueueIdState: MutableState<String>,
      actionBusyState: MutableState<Boolean>,
      flowIdState: MutableState<String?>,
      errorState: MutableState<String?>,
      reload: () -> Unit,
) {
   // Delegating with `by` makes each assignment below write straight into the caller's state.
   var flowName by flowNameState
   var flowPrompt by flowPromptState
   var selectedUserId by selectedUserIdState
   var selectedQueueId by selectedQueueIdState
   var actionBusy by actionBusyState
   var flowId by flowIdState
   var error by errorState

   OutlinedTextField(value = flowName, onValueChange = { flowName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Flow name") }, singleLine = true)
   OutlinedTextField(value = flowPrompt, onValueChange = { flowPrompt = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Prompt") }, minLines = 2)
   // Each option pairs an id with a label, and a member without a name is labelled by email.
   AdminPicker("Press 1 routes to", admin.members.map { it.id to (it.name ?: it.email) }, selectedUserId) { selectedUserId = it }
   AdminPicker("Press 2 routes to", admin.queues.map { it.id to it.name }, selectedQueueId) { selectedQueueId = it }
   // Setting actionBusy before the call disables the button until the handler runs, so the
   // callbacks must always invoke the handler or the button stays disabled.
   Button(
      onClick = {
         actionBusy = true
         val handlers = { result: Result<IvrFlow> ->
            result.getOrNull()?.let {
               // Keeping the returned id means the next press updates this flow rather than
               // creating another.
               flowId = it.id
               reload()
            }
            result.exceptionOrNull()?.let {
               // The error is only set on failure and is not cleared by a later success here.
               error = it.message ?: "IVR save failed"
            }
            actionBusy = false
         }
         if (flowId == null) {
            onCreateIvr(flowName, flowPrompt, selectedUserId, selectedQueueId, handlers)
         } else {
            // flowId was checked just above, but a delegated var can't be smart-cast, so the elvis
            // only satisfies the type.
            onUpdateIvr(flowId ?: "", flowName, flowPrompt, selectedUserId, selectedQueueId, handlers)
         }
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = flowName.isNotBlank() && !actionBusy,
   ) { Text(if (flowId == null) "Create IVR" else "Save IVR") }
   admin.flows.forEach { flow ->
      Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
         Column(modifier = Modifier.weight(1f)) {
            Text(flow.name, fontWeight = FontWeight.SemiBold)
            // A blank prompt shows placeholder text instead of an empty line.
            Text(flow.prompt.ifBlank { "No prompt configured" }, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
         }
         // Loads the flow into the form, keeping current values where the flow has none
         TextButton(onClick = {
            flowId = flow.id
            flowName = flow.name
            flowPrompt = flow.prompt.ifBlank { flowPrompt }
            selectedUserId = flow.option1UserId ?: selectedUserId
            selectedQueueId = flow.option2QueueId ?: selectedQueueId
         }) { Text("Edit") }
      }
   }
}
