/*
 * Shows a full-screen offline message with an image, a title, a description and a retry button.
 * The caller owns the retry action and the isRetrying flag, and this screen only renders them.
 */
package com.example.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R

@Composable
fun NoInternetScreen(onRetry: () -> Unit, isRetrying: Boolean) {
    // spacedBy with CenterVertically puts 16dp between the children and centres the whole group
    // vertically inside the padded area.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription lets accessibility services skip the image as decoration.
        Image(painterResource(R.drawable.livetrack), contentDescription = null, modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.no_internet_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.no_internet_desc), textAlign = TextAlign.Center)
        // Disabled while retrying, so a second tap can't start another retry.
        Button(onClick = onRetry, enabled = !isRetrying) {
            // The label changes with isRetrying, so the loading text is shown for as long as the
            // button is disabled.
            Text(stringResource(if (isRetrying) R.string.loading else R.string.retry_button))
        }
    }
}
