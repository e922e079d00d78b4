package com.talreto.videoindirici

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talreto.videoindirici.ui.theme.borderGray
import com.talreto.videoindirici.ui.theme.primaryGreen
import com.talreto.videoindirici.ui.theme.primaryGreenDark
import com.talreto.videoindirici.ui.theme.primaryGreenLight
import com.talreto.videoindirici.ui.theme.surfaceWhite
import com.talreto.videoindirici.ui.theme.textPrimary

/**
 * Shows one option per entry of qualities. The selection lives in the caller's state, so picking
 * an option writes it back there. An empty list leaves the row blank. A value matching no entry
 * leaves every option unselected.
 */
@Composable
fun LazyItemScope.QualityCard(qualities: List<String>, selectedQuality: MutableState<String>) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = surfaceWhite), border = BorderStroke(1.dp, borderGray)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("İndirme Kalitesi & Formatı", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (q in qualities) {
                    // Comparison is by string value, so duplicate entries would both highlight
                    // together.
                    val isSel = selectedQuality.value == q
                    // Equal weights split the row width evenly after the 8dp gaps. Clipping comes
                    // before background and clickable, so the fill and the ripple keep the rounded
                    // corners. The click handler is remembered per option text.
                    Box(modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSel) primaryGreen else primaryGreenLight)
                        .border(1.dp, if (isSel) primaryGreenDark else borderGray, RoundedCornerShape(8.dp))
                        .clickable(onClick = remember(q) { { selectedQuality.value = q } })
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        // White text is used only on the selected fill.
                        Text(text = q, color = if (isSel) Color.White else primaryGreenDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
