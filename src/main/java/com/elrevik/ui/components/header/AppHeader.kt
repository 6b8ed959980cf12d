package com.elrevik.ui.components.header

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Header de la aplicación con logo, título y menú de usuario
 * 
 * @param savedMonitorId ID del monitor guardado (si existe)
 * @param showUserMenu Si debe mostrar el menú de usuario
 * @param onUserMenuToggle Callback para alternar el menú de usuario (no se usa en este header)
 * @param onDismissMenu Callback para cerrar el menú
 * @param onNavigateToNetworkConfig Callback para navegar a configuración de red
 * @param onNavigateToAdminPanel Callback para navegar al panel administrativo
 * @param onRequestSettings Callback para solicitar acceso a configuración
 * @param onRequestReboot Callback para solicitar reinicio del sistema
 * @param modifier Modificador de Compose
 */
@Composable
fun AppHeader(
    savedMonitorId: String?,
    deviceLocation: String? = null,
    showUserMenu: Boolean,
    onUserMenuToggle: () -> Unit,
    onDismissMenu: () -> Unit,
    onNavigateToNetworkConfig: () -> Unit,
    onNavigateToAdminPanel: () -> Unit,
    onRequestSettings: () -> Unit,  // Callback para solicitar acceso a settings
    onRequestReboot: () -> Unit,    // Callback para solicitar acceso a reboot
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color(0xFF0097A7)
) {
    // Read once here and shared by the logo and the menu, so both use the same context.
    val context = LocalContext.current
    
    // SpaceBetween keeps the logo at the start and the title block at the end, whatever the title
    // length.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo (izquierda)
        AppLogo(context = context)
        
        // Título de la aplicación (derecha)
        // Si hay ubicación (deviceLocation no vacío), mostrar en formato "ElreVik de [Grupo/Ubicación]"
        Box(contentAlignment = Alignment.TopStart) {
            // Null, empty and whitespace-only locations all fall back to the bare name; for
            // example, "  " shows "ElreVik" and "Lobby" shows "ElreVik de Lobby".
            Text(
                text = if (deviceLocation.isNullOrBlank()) "ElreVik" else "ElreVik de $deviceLocation",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            
            // Menú desplegable de usuario
            UserMenuDropdown(
                expanded = showUserMenu,
                savedMonitorId = savedMonitorId,
                onDismiss = onDismissMenu,
                onNavigateToNetworkConfig = onNavigateToNetworkConfig,
                onNavigateToAdminPanel = onNavigateToAdminPanel,
                onRequestSettings = onRequestSettings,
                onRequestReboot = onRequestReboot,
                context = context
            )
        }
    }
}

/**
 * Logo de la app (imagen o texto fallback)
 */
@Composable
private fun AppLogo(context: Context, modifier: Modifier = Modifier) {
    // Resolved by name at runtime and remembered per context, so the lookup is not repeated on
    // every recomposition.
    val drawableId = remember(context) {
        try {
            // getIdentifier returns 0 when no drawable with this name exists in the package.
            context.resources.getIdentifier("logo_monitor_bw", "drawable", context.packageName)
        } catch (e: Exception) {
            // Any lookup failure is treated like a missing resource, so the text fallback is shown
            // instead.
            0
        }
    }
    
    // 0 is never a valid resource id, so painterResource is only reached with an id that was
    // found.
    if (drawableId != 0) {
        // Mostrar imagen si existe
        Image(
            painter = painterResource(id = drawableId),
            contentDescription = "ExampleCorp Logo",
            modifier = modifier
                .height(40.dp)
                .width(180.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        // Fallback: mostrar el nombre en texto
        Text(
            text = "ExampleCorp",
            modifier = modifier,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
