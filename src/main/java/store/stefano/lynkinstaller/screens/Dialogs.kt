/*
 * Three Material alert dialogs that keep only their own text-field state and report the user's
 * choice through callbacks; the caller decides when each is shown and what its input means. Field
 * contents are remembered inside each dialog, so they start empty each time the caller removes the
 * dialog from composition and shows it again.
 */
package store.stefano.lynkinstaller.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Sign-in with the cloud account. It cannot be dismissed: the program needs an account. */
@Composable
fun LoginDialog(busy: Boolean, error: String?, onLogin: (String, String) -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Sign in") },
        text = {
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields and the button are disabled while busy, so the input cannot change
                // during a sign-in that is still running.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text("Username") },
                    singleLine = true,
                    enabled = !busy,
                )
                // PasswordVisualTransformation only masks what is displayed; the plain text still
                // goes to onLogin.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                )
                error?.let { Text(it, color = MaterialTheme.colors.error) }
            }
        },
        confirmButton = {
            Button(onClick = { onLogin(username, password) }, enabled = !busy) { Text("Sign in") }
        },
    )
}

/** Asks for the VIN when the car does not give it. */
@Composable
fun VinDialog(error: String?, onConfirm: (String) -> Unit, onCancel: () -> Unit) {
    // The raw text goes to onConfirm as typed, untrimmed; parsing it and setting the error are
    // left to the caller.
    var vin by remember { mutableStateOf("") }
    // A click outside the dialog or the escape key counts as cancel, so the install that is
    // waiting ends too.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Vehicle VIN") },
        text = {
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("The vehicle did not report its VIN. Enter the 17-character VIN.")
                OutlinedTextField(
                    value = vin,
                    onValueChange = { vin = it },
                    label = { Text("VIN") },
                    singleLine = true,
                )
                // The error stays shown until the caller clears it; typing alone does not remove
                // it.
                error?.let { Text(it, color = MaterialTheme.colors.error) }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(vin) }) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/**
 * Asks before an uninstall; the dialog itself removes nothing.
 */
@Composable
fun ConfirmUninstallDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing and Cancel both call onDismiss; only the Uninstall button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Uninstall LynkStore") },
        text = { Text("Remove LynkStore from the vehicle for the driver and the passenger user?") },
        confirmButton = { Button(onClick = onConfirm) { Text("Uninstall") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
