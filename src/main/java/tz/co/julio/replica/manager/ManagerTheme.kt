package tz.co.julio.replica.manager

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's theme: the appearance choice through managerUsesDark and managerColors, and the font choice through managerTypography. */
@Composable
fun ManagerTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = managerColors(managerUsesDark(ManagerAppearance.current, isSystemInDarkTheme())),
    typography = managerTypography(),
    content = content,
)
