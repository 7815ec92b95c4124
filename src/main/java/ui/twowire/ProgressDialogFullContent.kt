/*
 * Draws the long-wait progress dialog body: a white rounded square whose side grows with the
 * message, holding a spinner strip, a 62dp gap, the centred bold message and a 16dp bottom gap.
 * The fixed parts take 32 + 62 + 16 = 110dp, leaving 18dp plus one dp per character for the
 * message.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the zone screen's progress dialog (ProgressDialogHandler) for long waits: a spinner
 * and the centred text in a box that grows with the text.
 */
internal class ProgressDialogFullContent(private val text: String) {
    @Composable
    operator fun invoke() {
        // One dp per character on top of 128dp: 20 characters give 148dp, and an empty text gives
        // 128dp like the compact box.
        val side = 128.dp + text.length.dp
        // size sets width and height alike, so longer text makes the square both wider and taller.
        Box(
            Modifier
                .size(side)
                .background(Color.White, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // A 32dp strip with the spinner centred, not pinned to the top as in the compact
                // variant.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        Modifier.size(64.dp),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
                Spacer(Modifier.height(62.dp))
                // The column centres this box horizontally, and TextAlign.Center then centres each
                // wrapped line inside it.
                Box(Modifier, contentAlignment = Alignment.Center) {
                    Text(
                        text,
                        Modifier.padding(4.dp),
                        textAlign = TextAlign.Center,
                        style = TextStyle(color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    )
                }
                // With 20 characters, 148dp minus the fixed 110dp leaves 38dp for the padded
                // message.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
