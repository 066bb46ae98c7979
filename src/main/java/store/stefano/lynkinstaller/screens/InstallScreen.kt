/*
 * Draws the installer's single window as a stateless composable: every value it shows and every
 * action it triggers arrives as a parameter, so the caller owns host, port, status and log and
 * must pass new values back in after each callback. Edits in the two text fields go straight to
 * onHostChange and onPortChange with no local copy, so a field only changes once the caller
 * recomposes with the new string. While busy is true, both fields and every button are disabled,
 * which keeps a second action from starting while one runs; Sign out also needs authenticated.
 */
package store.stefano.lynkinstaller.screens

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InstallScreen(
    host: String,
    port: String,
    status: String,
    logText: String,
    busy: Boolean,
    authenticated: Boolean,
    onHostChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    onDiscover: () -> Unit,
    onConnect: () -> Unit,
    onInstall: () -> Unit,
    onUninstall: () -> Unit,
    onSignOut: () -> Unit,
) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // Only the log box below takes weight(1f) in this column, so it fills whatever height
            // the two rows and the status line leave.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = host,
                        onValueChange = onHostChange,
                        label = { Text("Vehicle IP") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = port,
                        onValueChange = onPortChange,
                        label = { Text("Port") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.width(120.dp),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onDiscover, enabled = !busy) { Text("Find vehicle") }
                    Button(onClick = onConnect, enabled = !busy) { Text("Connect") }
                    Button(onClick = onInstall, enabled = !busy) { Text("Install LynkStore") }
                    OutlinedButton(onClick = onUninstall, enabled = !busy) { Text("Uninstall") }
                    // The weighted spacer takes the free width and pushes Sign out to the right
                    // end of the row.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onSignOut, enabled = !busy && authenticated) { Text("Sign out") }
                }
                Text(status, fontWeight = FontWeight.Bold)
                // One remembered state is shared by the text's verticalScroll and the scrollbar
                // adapter, so both always show the same position.
                val scroll = rememberScrollState()
                // The newest log line stays in view.
                LaunchedEffect(logText) { scroll.scrollTo(scroll.maxValue) }
                // The outline uses onSurface at 30% alpha, so it follows the theme's colours.
                Box(Modifier.fillMaxWidth().weight(1f).border(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.3f))) {
                    Text(
                        logText,
                        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(8.dp),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                    )
                    // Box stacks its children, so the scrollbar is drawn over the right edge of
                    // the log text rather than beside it.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(scroll),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    )
                }
            }
        }
    }
}
