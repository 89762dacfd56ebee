/*
 * Keeps composable lambdas for the question UI as properties of one object, so each lambda is
 * created once when the object initializes and every caller gets the same instance. Text comes
 * from I18n.strings by key, and colors come from the Material theme or seafoam.
 */
package io.apis.ai.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.apis.ai.i18n.I18n
import io.apis.ai.ui.seafoam

internal object QuestionUISingletons {
    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list item, for
     * example between options.
     */
    internal val optionDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
    }

    internal val answerLabel: @Composable () -> Unit = {
        Text(text = I18n.strings["question.yourAnswer"], style = MaterialTheme.typography.bodyMedium)
    }

    internal val recommendedBadge: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the star as decorative, and the text beside it
            // carries the meaning.
            Icon(Icons.Filled.Star, null, Modifier.size(11.dp), tint = seafoam)
            Spacer(Modifier.width(3.dp))
            Text(text = I18n.strings["question.recommended"], color = seafoam, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        }
    }
}
