/*
 * Draws the short-wait progress dialog body: a white 128dp square with 8dp rounded corners
 * holding, top to bottom, a spinner strip, a gap, the bold message and a bottom gap. The square
 * ignores text length, so 48 + 18 + 16 = 82dp are fixed and 46dp remain for the padded message.
 */
package ui.twowire

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the zone screen's progress dialog (ProgressDialogHandler): a spinner and the text in
 * a fixed 128dp box, for short waits.
 */
internal class ProgressDialogCompactContent(private val text: String) {
    @Composable
    operator fun invoke() {
        // The side is fixed at 128dp whatever the text length, unlike the full variant.
        Box(
            Modifier
                .size(128.dp)
                .background(Color.White, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Fills the box, so the children stack from its top edge.
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // TopCenter pins the spinner to the top middle of this 48dp strip.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(32.dp),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // Spinner colours follow the theme, while the box and text use fixed white and
                    // black.
                    CircularProgressIndicator(
                        Modifier.size(64.dp),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
                Spacer(Modifier.height(18.dp))
                // Bold 16sp black message, centred horizontally.
                Text(
                    text,
                    Modifier
                        .padding(4.dp)
                        .align(Alignment.CenterHorizontally),
                    style = TextStyle(color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                )
                // Last part of the fixed 82dp the message cannot use.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
