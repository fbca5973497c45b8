package com.fenlarel.byeolil.mobile

import androidx.compose.runtime.Composable

@Composable
fun ListenSection(api: Api, parent: String) {
}
