/*
 * Drives the app's single full-screen view. It keeps a monitor ID in private shared preferences
 * and shows a setup form until one is saved; after that it shows the main layout. Two effects
 * start the MQTT foreground service and poll connectivity every 2 s, and they open the network
 * dialog whenever the device is offline. The main layout is a sidebar with a central panel when
 * both Internet and MQTT report connected, and a "no connection" card with a user menu otherwise.
 * Alarm toasts and modal dialogs sit on top, driven by state shared with MainActivity and by a
 * prefsVersion counter that forces preferences to be re-read.
 */
package com.elrevik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.lightColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.elrevik.app.MainActivity
import com.elrevik.app.R
import com.elrevik.app.models.AlarmToast
import com.elrevik.app.mqtt.MqttService
import com.elrevik.app.ui.components.alarms.ToastContainer
import com.elrevik.app.ui.components.dialogs.AccountConfigDialog
import com.elrevik.app.ui.components.dialogs.AdminPanelDialog
import com.elrevik.app.ui.components.dialogs.ExitPasswordDialog
import com.elrevik.app.ui.components.dialogs.HistoryDialog
import com.elrevik.app.ui.components.dialogs.NetworkConfigDialog
import com.elrevik.app.ui.components.dialogs.RebootPasswordDialog
import com.elrevik.app.utils.getAndroidDeviceId
import com.elrevik.app.utils.isInternetConnected
import com.elrevik.ui.components.header.executeReboot
import kotlinx.coroutines.delay

/**
 * Root composable of the screen. Every flag lives in remembered state, so each dialog or menu
 * opens or closes by flipping its flag. Preferences are re-read only when prefsVersion changes.
 */
@Composable
fun MainScreen() {
    // The context serves prefs, system services, service starts, broadcasts and toasts.
    val context = LocalContext.current
    // A safe cast, so any other host context gives null and the MainActivity-backed states below
    // fall back to local ones.
    val activity = context as? MainActivity
    
    // Obtener ConnectivityManager para verificar conectividad
    val connectivityManager = remember {
        // Has no remember key, so the service lookup runs once while MainScreen stays in
        // composition.
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    
    // Force recomposition on preference change
    val prefsVersion = remember { mutableStateOf(0) }
    
    // SharedPreferences
    val prefs = remember(prefsVersion.value) {
        // Keyed on prefsVersion, so bumping the counter fetches the preferences again, and every
        // remember that reads from prefs uses the same key.
        context.getSharedPreferences("elea_prefs", Context.MODE_PRIVATE)
    }
    // IMPORTANTE: Leer savedMonitorId desde prefsVersion para detectar cambios
    val savedMonitorId = remember(prefsVersion.value) { prefs.getString("monitor_id", null) }
    
    // Estados - mostrar setup si no hay ID (reaccionar a cambios en prefs)
    val showMonitorIdSetup = remember(savedMonitorId) { mutableStateOf(savedMonitorId == null) }
    // Computed once and only shown as a read-only item in both menus.
    val androidDeviceId = remember { getAndroidDeviceId(context) }
    // Holds the text typed into the setup form. Nothing is written to prefs until the form is
    // submitted.
    var monitorIdInput = remember { mutableStateOf("") }
    
    // Estado de conectividad a Internet
    var isConnectedToInternet = remember { mutableStateOf(isInternetConnected(connectivityManager)) }
    // Set by the polling loop, the sidebar, the offline card and an offline setup submit. Only the
    // dialog's own callbacks clear it.
    var showNetworkConfig = remember { mutableStateOf(false) }

    // Iniciar el servicio MQTT si hay ID configurado, Internet y no estamos en setup
    LaunchedEffect(savedMonitorId, isConnectedToInternet.value) {
        // The effect is keyed on the saved ID and on the connectivity flag, so it runs again when
        // the ID is first saved or when connectivity flips. The setup check reads the state
        // captured for the current ID.
        if (savedMonitorId != null && isConnectedToInternet.value && !showMonitorIdSetup.value) {
            // The POST_NOTIFICATIONS runtime permission only exists from API 33 (TIRAMISU), so
            // older devices skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Passes the permission as a string literal; a match with PERMISSION_GRANTED means
                // the user has allowed it.
                val hasNotificationPermission = ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.POST_NOTIFICATIONS"
                ) == PackageManager.PERMISSION_GRANTED
                // Without the permission nothing is started here. A later grant only leads to a
                // start if the ID or the connectivity value changes and so relaunches this effect.
                if (!hasNotificationPermission) {
                    // All start and stop logs in this screen use the MainActivity tag.
                    Log.w("MainActivity", "⚠️ No se puede iniciar servicio: falta permiso de notificaciones")
                    // This leaves only this effect's block; the rest of the composition goes on as
                    // normal.
                    return@LaunchedEffect
                }
            }
            // Any exception from the start is logged and shown in a long toast instead of crashing
            // the composition.
            try {
                // An explicit intent naming MqttService, so only that class receives the start.
                val serviceIntent = Intent(context, MqttService::class.java)
                // ContextCompat uses startForegroundService from API 26 and plain startService
                // below that. Starting a service that is already running only delivers another
                // start command.
                ContextCompat.startForegroundService(context, serviceIntent)
                Log.d("MainActivity", "✓ Servicio MQTT iniciado correctamente")
            } catch (e: Exception) {
                Log.e("MainActivity", "❌ Error iniciando servicio MQTT", e)
                Toast.makeText(context, "Error iniciando servicio: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    // Re-verificar conectividad periódicamente (cada 2 segundos)
    LaunchedEffect(savedMonitorId) {
        // Loops until the effect is cancelled, which happens when savedMonitorId changes or
        // MainScreen leaves composition. Cancellation takes effect at the delay below.
        while (true) {
            // Also runs during setup, while the ID is still null, so the submit handler reads a
            // fresh value no older than about 2 s.
            isConnectedToInternet.value = isInternetConnected(connectivityManager)
            
            // Si no hay Internet y hay ID configurado, mostrar diálogo
            if (!isConnectedToInternet.value && savedMonitorId != null && !showMonitorIdSetup.value) {
                // Only ever sets the flag true. If the user dismisses the dialog while still
                // offline, the next tick reopens it within 2 s.
                showNetworkConfig.value = true
            }
            
            // The 2000 ms pause yields the coroutine, so the loop does not block the UI thread.
            delay(2000)
        }
    }
    
    // Estados de MQTT - usar estados observables del MainActivity
    val mqttConnected = activity?.mqttConnected ?: remember { mutableStateOf(false) }
    // Uses MainActivity's observable list when one is present, so toasts added elsewhere show here
    // and the removals in onDismiss are seen by the activity. With no activity, mqttConnected and
    // this list are local; nothing in this file sets mqttConnected, so it stays false.
    val alarmToasts = activity?.alarmToasts ?: remember { mutableStateListOf<AlarmToast>() }
    
    // Observar cambios en el estado de conexión
    LaunchedEffect(mqttConnected.value) {
        // The effect is keyed on the value, so it runs and logs once for each change of the
        // connection state.
        Log.d("MainActivity", "MainScreen: Estado MQTT observado cambió a: connected=${mqttConnected.value}")
    }

    // Estados de diálogos
    var showAccountConfig by remember { mutableStateOf(false) }
    // Opens AdminPanelDialog. Closing it bumps prefsVersion so that settings changed in the panel
    // are re-read.
    var showAdminPanel by remember { mutableStateOf(false) }
    // The one gate for leaving the app and for opening system settings. Back, both "Salir" items
    // and both "Ajustes del sistema" items set it.
    var showExitDialog by remember { mutableStateOf(false) }
    // Opens RebootPasswordDialog; it can only be set from the two menus.
    var showRebootDialog by remember { mutableStateOf(false) }
    // Seeded once from the activity's flag. After that, the effect below copies every change back
    // to the activity.
    var isMuted = remember { mutableStateOf(activity?.isMuted ?: false) }
    // Expanded flag for the user menu, which only exists in the offline view.
    var showUserMenu by remember { mutableStateOf(false) }
    // Expanded flag for the sidebar menu, which only exists in the connected view.
    var showSidebarMenu by remember { mutableStateOf(false) }
    // A non-null value tells the exit dialog's confirm callback to open this intent instead of
    // finishing the activity.
    var pendingSettingsIntent by remember { mutableStateOf<Intent?>(null) }
    // Opened by the "Últimas alertas" sidebar button.
    var showHistory by remember { mutableStateOf(false) }
    // Feeds the title text. A null or blank location falls back to the plain title.
    val deviceLocationState = remember(prefsVersion.value) { prefs.getString("device_location", null) }

    // Leer opciones de visualización
    val showSilenceButton = remember(prefsVersion.value) { prefs.getBoolean("show_silence_button", true) }
    // This flag and the one above default to true when the key is absent. They are passed straight
    // to ToastContainer.
    val showDismissButton = remember(prefsVersion.value) { prefs.getBoolean("show_dismiss_button", true) }
    
    // Sincronizar estado de silencio con MainActivity
    LaunchedEffect(isMuted.value) {
        // Smart-casts the context to reach the activity's isMuted. It runs on each change,
        // including the first composition, so the activity also receives the initial value.
        if (context is MainActivity) {
            // The mute lambda in the admin panel only changes the local state and relies on this
            // copy to reach the activity.
            context.isMuted = isMuted.value
        }
    }

    // Overrides only background and surface in the light palette; every other theme colour keeps
    // the library defaults.
    MaterialTheme(
        colors = lightColors(
            background = Color(0xFFF0F0F0),
            surface = Color(0xFFF0F0F0)
        )
    ) {
        // Children are drawn in order: the setup or main content, then the toast container, then
        // any dialog, so later ones cover earlier ones.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.background_gray))
        ) {
            // CASO 1: Sin ID de monitor - Mostrar solo formulario de configuración
            if (showMonitorIdSetup.value) {
                // Arguments in order are the current input, the edit callback and a trailing
                // submit lambda; the submit lambda's label is used for early returns.
                MonitorIdSetupScreen(
                    monitorIdInput.value,
                    { monitorIdInput.value = it }
                ) {
                    // isNotBlank rejects "", "   " and null-like empty input. In that case only
                    // the toast in the else branch runs.
                    if (monitorIdInput.value.isNotBlank()) {
                        // Trimming after the blank check always leaves at least one character. For
                        // example, " M12 " is saved as "M12".
                        val trimmedId = monitorIdInput.value.trim()
                        // Guardar ID de monitor
                        prefs.edit().putString("monitor_id", trimmedId).apply()
                        // IMPORTANTE: Incrementar versión para forzar recomposición de las remember
                        prefsVersion.value += 1
                        
                        // Verificar conectividad antes de iniciar servicio
                        if (isConnectedToInternet.value) {
                            // Same API 33 permission check as in the startup effect, but here the
                            // user gets a toast instead of a log line.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // Reads the permission state at submit time, so a grant made while
                                // the form was open is seen.
                                val hasNotificationPermission = ContextCompat.checkSelfPermission(
                                    context,
                                    "android.permission.POST_NOTIFICATIONS"
                                ) == PackageManager.PERMISSION_GRANTED
                                // When this returns, the ID has already been saved and
                                // prefsVersion already bumped. Only the service start and hiding
                                // the setup are skipped here.
                                if (!hasNotificationPermission) {
                                    // Short toast telling the user the service waits for the
                                    // notification permission.
                                    Toast.makeText(context, "Esperando permisos de notificaciones...", Toast.LENGTH_SHORT).show()
                                    // Leaves only the submit lambda; no service start is
                                    // attempted.
                                    return@MonitorIdSetupScreen
                                }
                            }
                            // IMPORTANTE: Ocultar el setup y forzar iniciación del servicio
                            showMonitorIdSetup.value = false
                            
                            // The startup effect, keyed on savedMonitorId, also reruns after this
                            // save, so the service can receive two start commands.
                            try {
                                val serviceIntent = Intent(context, MqttService::class.java)
                                ContextCompat.startForegroundService(context, serviceIntent)
                                Log.d("MainActivity", "✓ Servicio MQTT iniciado tras configurar ID")
                            } catch (e: Exception) {
                                // Mirrors the startup effect's error handling, with a shorter
                                // toast text.
                                Log.e("MainActivity", "❌ Error iniciando servicio", e)
                                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            // Sin conexión a Internet: ocultar setup y mostrar mensaje de red
                            showMonitorIdSetup.value = false
                            // Offline, the form closes straight into the network dialog. The
                            // service starts later from onConnected or from the effect once
                            // connectivity flips.
                            showNetworkConfig.value = true
                        }
                    } else {
                        // Shown for blank input; nothing is saved and the form stays.
                        Toast.makeText(context, "Por favor ingrese un ID de monitor válido", Toast.LENGTH_SHORT).show()
                    }
                }
                // Bloquear el botón atrás durante la configuración
                BackHandler {}
            } else {
                // CASO 2: Con ID de monitor - Pantalla principal
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Atrás pide la contraseña de salida
                    BackHandler { showExitDialog = true }

                    // Both conditions must hold. Connected to Internet but not to MQTT still shows
                    // the offline card.
                    if (isConnectedToInternet.value && mqttConnected.value) {
                        // Contenido principal
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colorResource(R.color.background_gray)),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // MenuLateral a la izquierda
                            Row(
                                modifier = Modifier.fillMaxSize(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Sidebar navigation
                                Column(
                                    modifier = Modifier
                                        .width(240.dp)
                                        .fillMaxHeight()
                                        .background(colorResource(R.color.primary_cyan))
                                        .padding(horizontal = 16.dp, vertical = 24.dp),
                                    verticalArrangement = Arrangement.spacedBy(14.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Logo: intentar cargar recurso por nombre
                                    // getIdentifier returns 0 when no drawable has that name.
                                    // Remembered per context, so the lookup runs once.
                                    val logoResId = remember(context) {
                                        // The logo is looked up by name at run time, not through
                                        // an R.drawable reference.
                                        try {
                                            // Searches the app's own package for a drawable with
                                            // this name.
                                            context.resources.getIdentifier("logo_monitor_bw", "drawable", context.packageName)
                                        } catch (_: Exception) {
                                            // Any lookup failure is treated like a missing
                                            // drawable, so the text fallback is drawn.
                                            0
                                        }
                                    }
                                    // A non-zero ID means the drawable exists and can be passed to
                                    // painterResource.
                                    if (logoResId != 0) {
                                        // Fits the image into 220x80 dp, and the bottom padding
                                        // leaves space before the buttons.
                                        Image(
                                            painter = painterResource(id = logoResId),
                                            contentDescription = "Northwind Logo",
                                            modifier = Modifier
                                                .height(80.dp)
                                                .width(220.dp)
                                                .padding(bottom = 24.dp),
                                            contentScale = ContentScale.Fit
                                        )
                                    } else {
                                        // Text shown in place of the logo when no drawable is
                                        // found.
                                        Text(
                                            text = "Northwind",
                                            modifier = Modifier.padding(bottom = 24.dp),
                                            color = Color.White,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                    }

                                    // Botones de navegación
                                    Spacer(modifier = Modifier.height(20.dp))

                                    // SideButton is 180 dp wide. The sidebar is 240 dp minus 2 x
                                    // 16 dp padding, which leaves 208 dp, so the button fits.
                                    SideButton(
                                        icon = Icons.Default.Notifications,
                                        label = "Últimas alertas",
                                        onClick = {
                                            showHistory = true
                                        },
                                        tint = Color.Black
                                    )

                                    // Opens the same network dialog that the polling loop opens.
                                    SideButton(
                                        icon = Icons.Default.Wifi,
                                        label = "Configuración de Internet",
                                        onClick = { showNetworkConfig.value = true },
                                        tint = Color.Black
                                    )

                                    // Opens the admin panel directly. The dialog itself is
                                    // expected to ask for the password.
                                    SideButton(
                                        icon = Icons.Default.Settings,
                                        label = "Ajustes",
                                        onClick = {
                                            showAdminPanel = true
                                        },
                                        tint = Color.Black
                                    )
                                    // Weight inside the Column takes up all the space that is
                                    // left, which pushes the "more" button to the bottom of the
                                    // sidebar.
                                    Spacer(modifier = Modifier.weight(1f))

                                    // Botón del menú lateral
                                    Box {
                                        // A translucent white surface, so the sidebar colour shows
                                        // through it.
                                        Surface(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(50.dp),
                                            shape = RoundedCornerShape(12.dp),
                                            color = Color.White.copy(alpha = 0.1f)
                                        ) {
                                            // The whole 50 dp area is clickable and opens the
                                            // sidebar menu.
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .clickable { showSidebarMenu = true },
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // Same icon as
                                                // ComposableSingletonsMainScreen.moreOptionsIcon,
                                                // but built inline here.
                                                Icon(
                                                    imageVector = Icons.Default.MoreVert,
                                                    contentDescription = "Más opciones",
                                                    tint = Color.White
                                                )
                                            }
                                        }
                                    }

                                    // Shown while showSidebarMenu is true; a tap outside calls
                                    // onDismissRequest and closes it.
                                    DropdownMenu(
                                        expanded = showSidebarMenu,
                                        onDismissRequest = { showSidebarMenu = false }
                                    ) {
                                        // Disabled items with empty handlers act as read-only info
                                        // rows.
                                        DropdownMenuItem(onClick = {}, enabled = false) {
                                            // Shows "-" when no ID is saved, although this view is
                                            // only reached with an ID.
                                            Text(text = "ID monitor: ${savedMonitorId ?: "-"}")
                                        }
                                        // Info row for the device ID computed once at the top.
                                        DropdownMenuItem(onClick = {}, enabled = false) {
                                            // The device ID comes from getAndroidDeviceId and is
                                            // not editable here.
                                            Text(text = "ID dispositivo: $androidDeviceId")
                                        }
                                        // Opening system settings goes through the exit password.
                                        // The intent is parked first, so a confirmed password
                                        // opens it instead of closing the app.
                                        DropdownMenuItem(onClick = {
                                            showSidebarMenu = false
                                            pendingSettingsIntent = Intent(android.provider.Settings.ACTION_SETTINGS)
                                            showExitDialog = true
                                        }) {
                                            // Label of the item that opens system settings after
                                            // the password.
                                            Text(text = "Ajustes del sistema")
                                        }
                                        // Closes the menu first so that it does not stay open
                                        // behind the reboot dialog.
                                        DropdownMenuItem(onClick = {
                                            showSidebarMenu = false
                                            showRebootDialog = true
                                        }) {
                                            // Label of the reboot item.
                                            Text(text = "Reiniciar")
                                        }
                                        // Leaves pendingSettingsIntent unchanged, so a confirmed
                                        // password finishes the activity, as long as no settings
                                        // intent was parked before.
                                        DropdownMenuItem(onClick = {
                                            showSidebarMenu = false
                                            showExitDialog = true
                                        }) {
                                            // Label of the exit item.
                                            Text(text = "Salir")
                                        }
                                    }
                                }

                                // Área principal
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .background(colorResource(R.color.background_gray))
                                ) {
                                    // Sizes are fractions of the main area, with padding applied
                                    // inside. For example, in a 1000 dp wide area the card takes
                                    // 900 dp, and its content area is 836 dp after 32 dp on each
                                    // side.
                                    Surface(
                                        modifier = Modifier
                                            .align(Alignment.Center)
                                            .fillMaxWidth(0.9f)
                                            .fillMaxHeight(0.75f)
                                            .padding(32.dp),
                                        shape = RoundedCornerShape(20.dp),
                                        color = Color.White,
                                        elevation = 8.dp
                                    ) {
                                        // Centres the placeholder text inside the card.
                                        Box(
                                            modifier = Modifier.fillMaxSize(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // Fixed text; alarms show up as toasts in the
                                            // top-level container, not in this card.
                                            Text(
                                                text = "Sin alertas activas",
                                                color = Color.Gray,
                                                fontSize = 18.sp
                                            )
                                        }
                                    }

                                    // For example, a location of "Sala 3" gives "ElreVik de
                                    // Sala 3", while null or blank gives "ElreVik".
                                    val title = if (deviceLocationState.isNullOrBlank()) {
                                        "ElreVik"
                                    } else {
                                        "ElreVik de $deviceLocationState"
                                    }
                                    // Aligned to the top-end of the main area, so it lies over the
                                    // card's corner region and not inside it.
                                    Text(
                                        text = title,
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(horizontal = 24.dp, vertical = 16.dp),
                                        color = Color.Black,
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Bold
                                    )

                                    // A hard-coded label at the bottom-end, not read from build
                                    // configuration.
                                    Text(
                                        text = "v0.3",
                                        modifier = Modifier
                                            .align(Alignment.BottomEnd)
                                            .padding(16.dp),
                                        color = Color.Gray.copy(alpha = 0.8f),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                    } else {
                        // Sin Internet o sin conexión MQTT
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colorResource(R.color.background_gray))
                        ) {
                            // Centres the offline card vertically and horizontally within 24 dp of
                            // padding.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Takes 60% of the width and only as much height as its content
                                // needs.
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth(0.6f)
                                        .wrapContentHeight(),
                                    shape = RoundedCornerShape(20.dp),
                                    color = Color.White,
                                    elevation = 8.dp
                                ) {
                                    // Stacks the icon, the heading and the button with 16 dp gaps.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(32.dp),
                                        verticalArrangement = Arrangement.spacedBy(16.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // Decorative icon; the null contentDescription hides it
                                        // from accessibility services.
                                        Icon(
                                            imageVector = Icons.Default.Wifi,
                                            contentDescription = null,
                                            tint = Color.Gray,
                                            modifier = Modifier.size(48.dp)
                                        )
                                        // Heading shown whether Internet or only MQTT is missing.
                                        Text(
                                            text = "Sin conexión",
                                            color = Color.Black,
                                            fontSize = 20.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // Opens the network dialog even if the cause is MQTT and
                                        // not Internet.
                                        Button(onClick = { showNetworkConfig.value = true }) {
                                            // Same label as the sidebar's network button.
                                            Text(text = "Configuración de Internet")
                                        }
                                    }
                                }
                            }

                            // Menú de usuario
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(16.dp)
                            ) {
                                // Round translucent surface behind the user icon at the top-end.
                                Surface(
                                    shape = CircleShape,
                                    color = Color.White.copy(alpha = 0.2f)
                                ) {
                                    // The 48 dp tappable area opens the user menu.
                                    Box(
                                        modifier = Modifier
                                            .size(48.dp)
                                            .clickable { showUserMenu = true },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Person icon that opens the user menu.
                                        Icon(
                                            imageVector = Icons.Default.Person,
                                            contentDescription = "Usuario",
                                            tint = Color.Black
                                        )
                                    }
                                }

                                // The offline user menu. Compared with the sidebar menu, it adds
                                // an entry for the MQTT account dialog.
                                DropdownMenu(
                                    expanded = showUserMenu,
                                    onDismissRequest = { showUserMenu = false }
                                ) {
                                    // Read-only row, as in the sidebar menu.
                                    DropdownMenuItem(onClick = {}, enabled = false) {
                                        Text(text = "ID monitor: ${savedMonitorId ?: "-"}")
                                    }
                                    // Read-only device ID row.
                                    DropdownMenuItem(onClick = {}, enabled = false) {
                                        Text(text = "ID dispositivo: $androidDeviceId")
                                    }
                                    // Goes straight to the admin panel, like the sidebar's Ajustes
                                    // button.
                                    DropdownMenuItem(onClick = {
                                        showUserMenu = false
                                        showAdminPanel = true
                                    }) {
                                        // Label of the admin panel item.
                                        Text(text = "Ajustes")
                                    }
                                    // The only place that opens AccountConfigDialog.
                                    DropdownMenuItem(onClick = {
                                        showUserMenu = false
                                        showAccountConfig = true
                                    }) {
                                        // Label of the MQTT account item.
                                        Text(text = "Cuenta MQTT")
                                    }
                                    // Same parking of the settings intent behind the exit password
                                    // as in the sidebar.
                                    DropdownMenuItem(onClick = {
                                        showUserMenu = false
                                        pendingSettingsIntent = Intent(android.provider.Settings.ACTION_SETTINGS)
                                        showExitDialog = true
                                    }) {
                                        // Label of the system settings item.
                                        Text(text = "Ajustes del sistema")
                                    }
                                    // Opens the reboot password dialog.
                                    DropdownMenuItem(onClick = {
                                        showUserMenu = false
                                        showRebootDialog = true
                                    }) {
                                        // Label of the reboot item.
                                        Text(text = "Reiniciar")
                                    }
                                    // Exits after the password, unless a settings intent is still
                                    // parked.
                                    DropdownMenuItem(onClick = {
                                        showUserMenu = false
                                        showExitDialog = true
                                    }) {
                                        // Label of the exit item.
                                        Text(text = "Salir")
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Contenedor de Toasts (notificaciones de alarma)
            ToastContainer(
                toasts = alarmToasts,
                onDismiss = { toast -> alarmToasts.remove(toast) },
                showSilenceButton = showSilenceButton,
                showDismissButton = showDismissButton
            )

            // Diálogos Modales
            if (showAccountConfig) {
                // Receives the context directly, not through LocalContext inside the dialog.
                AccountConfigDialog(
                    onDismiss = { showAccountConfig = false },
                    context = context
                )
            }

            // Composed after the main content, so the dialog can cover any view, including right
            // after an offline setup submit.
            if (showNetworkConfig.value) {
                // Two callbacks: dismiss only closes the dialog, while onConnected also marks the
                // device online and starts the service.
                NetworkConfigDialog(
                    onDismiss = { showNetworkConfig.value = false },
                    onConnected = { 
                        showNetworkConfig.value = false
                        // Marcar conectividad después de conectar
                        isConnectedToInternet.value = true
                        // Forzar inicialización del servicio MQTT si hay ID configurado
                        if (savedMonitorId != null) {
                            // Setting the flag true above re-keys the startup effect. That effect
                            // can start the service again, subject to its permission check.
                            val serviceIntent = Intent(context, MqttService::class.java)
                            // Unlike the other two start sites, this call has no permission check
                            // and no try/catch around it.
                            ContextCompat.startForegroundService(context, serviceIntent)
                        }
                    }
                )
            }

            // Panel de Administración con contraseña
            if (showAdminPanel) {
                // Arguments in order are: dismiss, cancel alarm, mute, and the current mute state
                // for the panel to show.
                AdminPanelDialog(
                    {
                        // Closing the panel is the only step, besides the setup submit, that bumps
                        // prefsVersion.
                        showAdminPanel = false
                        // Bumping the counter re-reads location, button flags and the monitor ID.
                        // If the panel removed monitor_id, savedMonitorId becomes null and the
                        // setup form returns.
                        prefsVersion.value += 1
                    },
                    {
                        // Cancelar la alarma activa
                        // The service clears its mute on cancel, so the panel's flag follows it.
                        isMuted.value = false
                        // The activity is a val captured once, so it smart-casts to non-null
                        // inside this check.
                        if (activity != null) {
                            // Written directly as well as through the sync effect, so the activity
                            // is already unmuted before the broadcast is handled.
                            activity.isMuted = false
                            // Logs the reset under the AdminPanel tag.
                            Log.d("AdminPanel", "isMuted reseteado a false al cancelar alarma")
                        }
                        // The action constant comes from MqttService, so sender and receiver share
                        // one string.
                        val cancelIntent = Intent(MqttService.ACTION_CANCEL_ALARM)
                        // setPackage limits delivery to receivers in this app's package.
                        cancelIntent.setPackage(context.packageName)
                        // Cancelling leaves the panel open, unlike muting.
                        context.sendBroadcast(cancelIntent)
                    },
                    {
                        // Silenciar el audio de las alarmas
                        isMuted.value = true
                        // Enviar broadcast para silenciar todos los sonidos
                        val muteIntent = Intent(MqttService.ACTION_MUTE)
                        // Same package restriction as the cancel broadcast.
                        muteIntent.setPackage(context.packageName)
                        // This broadcast mutes every alarm sound, while the activity's mute flag
                        // is updated through the sync effect.
                        context.sendBroadcast(muteIntent)
                        // Muting also closes the panel, but without bumping prefsVersion.
                        showAdminPanel = false
                    },
                    isMuted.value
                )
            }

            // Panel de Historial / Últimas alertas
            if (showHistory) {
                // Only a dismiss callback; the dialog loads its own content.
                HistoryDialog(
                    onDismiss = { showHistory = false }
                )
            }

            // Diálogo de contraseña para salir
            if (showExitDialog) {
                // First lambda is cancel, second is a correct password.
                ExitPasswordDialog(
                    {
                        // Cancel closes the dialog whether it was opened for exit or for settings.
                        showExitDialog = false
                        // Clearing the parked intent stops a later plain "Salir" from opening
                        // settings.
                        pendingSettingsIntent = null
                    },
                    {
                        // Closes the dialog before acting, so it is not recomposed during the
                        // exit.
                        showExitDialog = false
                        // The delegated var can't be smart-cast, hence the !! below. With an
                        // intent parked, the activity opens it through unlockTemporarily.
                        // Otherwise lock task mode is left, with any exception ignored, and the
                        // activity is finished.
                        if (pendingSettingsIntent != null) {
                            // Abrir los ajustes pendientes desbloqueando temporalmente
                            activity?.unlockTemporarily(pendingSettingsIntent!!)
                            // Cleared after use, so the next confirmation finishes the app unless
                            // a new intent is parked.
                            pendingSettingsIntent = null
                        } else {
                            // Salir de la app
                            try {
                                (context as? ComponentActivity)?.stopLockTask()
                            } catch (_: Exception) {
                            }
                            (context as? ComponentActivity)?.finish()
                        }
                    }
                )
            }

            // Diálogo de contraseña para reiniciar
            if (showRebootDialog) {
                // Same two-callback shape as the exit dialog: cancel, then a correct password.
                RebootPasswordDialog(
                    { showRebootDialog = false },
                    {
                        // The flag is cleared before the reboot call, so the dialog is gone if the
                        // call returns.
                        showRebootDialog = false
                        // Reiniciar el dispositivo
                        executeReboot(context)
                    }
                )
            }
        }
    }
}

/**
 * Sidebar entry with an icon and a label in one colour. color is painted by the modifier and
 * backgroundColor by the Surface; both default to the same translucent black.
 */
@Composable
private fun SideButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Color = Color.Black,
    color: Color = Color.Black.copy(alpha = 0.06f),
    backgroundColor: Color = Color.Black.copy(alpha = 0.06f)
) {
    // Modifier order matters: clip before clickable keeps the ripple inside the rounded shape, and
    // padding last insets the content, not the tap area.
    Surface(
        modifier = Modifier
            .size(width = 180.dp, height = 56.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable { onClick() }
            .background(color)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = backgroundColor,
        shape = RoundedCornerShape(20.dp)
    ) {
        // Centres the icon and the label vertically in the 56 dp row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label doubles as contentDescription, so screen readers announce the button text.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = tint,
                modifier = Modifier.size(22.dp)
            )
            // Fixed 14 dp gap between icon and text.
            Spacer(modifier = Modifier.width(14.dp))
            // Uses the tint colour, so icon and text always match.
            Text(text = label, color = tint, fontSize = 18.sp)
        }
    }
}

// Read and write helpers for the screen's state delegates, and the SideButton composable.

// Property delegate access helpers for state variables
private fun getPrefsVersion(prefsVersion: MutableState<Int>): Int = prefsVersion.value
/**
 * Stores an absolute value, not an increment. Passing 4 when the version is 3 re-keys every
 * remember that reads it, while passing 3 changes nothing because an equal write does not
 * invalidate readers.
 */
private fun setPrefsVersion(prefsVersion: MutableState<Int>, value: Int) { prefsVersion.value = value }
/**
 * Reads the setup flag from the state passed in.
 */
private fun getShowMonitorIdSetup(showMonitorIdSetup: MutableState<Boolean>): Boolean = showMonitorIdSetup.value
/**
 * Setting false hides the setup form only until savedMonitorId changes, because that change
 * recreates the state.
 */
private fun setShowMonitorIdSetup(showMonitorIdSetup: MutableState<Boolean>, value: Boolean) { showMonitorIdSetup.value = value }
/**
 * Returns the raw input, before trimming.
 */
private fun getMonitorIdInput(monitorIdInput: MutableState<String>): String = monitorIdInput.value
/**
 * Writes the form text without trimming; trimming happens only on submit.
 */
private fun setMonitorIdInput(monitorIdInput: MutableState<String>, value: String) { monitorIdInput.value = value }
/**
 * Returns the last polled or forced connectivity value, not a live check.
 */
private fun getIsConnectedToInternet(isConnectedToInternet: MutableState<Boolean>): Boolean = isConnectedToInternet.value
/**
 * Writing true re-keys the startup effect, but the polling loop overwrites it within 2 s.
 */
private fun setIsConnectedToInternet(isConnectedToInternet: MutableState<Boolean>, value: Boolean) { isConnectedToInternet.value = value }
/**
 * Reads the network dialog flag.
 */
private fun getShowNetworkConfig(showNetworkConfig: MutableState<Boolean>): Boolean = showNetworkConfig.value
/**
 * Public, unlike its getter, so code outside the file that holds this state can open or close the
 * network dialog.
 */
fun setShowNetworkConfig(showNetworkConfig: MutableState<Boolean>, value: Boolean) { showNetworkConfig.value = value }
/**
 * Read-only: there is no matching setter.
 */
private fun getConnected(connected: MutableState<Boolean>): Boolean = connected.value
/**
 * Reads the account dialog flag.
 */
private fun getShowAccountConfig(showAccountConfig: MutableState<Boolean>): Boolean = showAccountConfig.value
/**
 * Writes the account dialog flag.
 */
private fun setShowAccountConfig(showAccountConfig: MutableState<Boolean>, value: Boolean) { showAccountConfig.value = value }
/**
 * Reads the admin panel flag.
 */
private fun getShowAdminPanel(showAdminPanel: MutableState<Boolean>): Boolean = showAdminPanel.value
/**
 * Public setter for the admin panel flag.
 */
fun setShowAdminPanel(showAdminPanel: MutableState<Boolean>, value: Boolean) { showAdminPanel.value = value }
/**
 * Reads the exit dialog flag.
 */
private fun getShowExitDialog(showExitDialog: MutableState<Boolean>): Boolean = showExitDialog.value
/**
 * Public setter; pair it with the pending intent to choose between exit and settings.
 */
fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) { showExitDialog.value = value }
/**
 * Reads the reboot dialog flag.
 */
private fun getShowRebootDialog(showRebootDialog: MutableState<Boolean>): Boolean = showRebootDialog.value
/**
 * Public setter for the reboot dialog flag.
 */
fun setShowRebootDialog(showRebootDialog: MutableState<Boolean>, value: Boolean) { showRebootDialog.value = value }
/**
 * Reads the local mute state.
 */
private fun getIsMuted(isMuted: MutableState<Boolean>): Boolean = isMuted.value
/**
 * Changes only the passed state; the activity sees it only through the sync effect.
 */
private fun setIsMuted(isMuted: MutableState<Boolean>, value: Boolean) { isMuted.value = value }
/**
 * Public getter for the user menu flag.
 */
fun getShowUserMenu(showUserMenu: MutableState<Boolean>): Boolean = showUserMenu.value
/**
 * Public setter for the user menu flag.
 */
fun setShowUserMenu(showUserMenu: MutableState<Boolean>, value: Boolean) { showUserMenu.value = value }
/**
 * Public getter for the sidebar menu flag.
 */
fun getShowSidebarMenu(showSidebarMenu: MutableState<Boolean>): Boolean = showSidebarMenu.value
/**
 * Public setter for the sidebar menu flag.
 */
fun setShowSidebarMenu(showSidebarMenu: MutableState<Boolean>, value: Boolean) { showSidebarMenu.value = value }
/**
 * Null means a confirmed exit password closes the app.
 */
private fun getPendingSettingsIntent(pendingSettingsIntent: MutableState<Intent?>): Intent? = pendingSettingsIntent.value
/**
 * Passing null clears any parked settings intent.
 */
fun setPendingSettingsIntent(pendingSettingsIntent: MutableState<Intent?>, intent: Intent?) { pendingSettingsIntent.value = intent }
/**
 * Reads the history dialog flag.
 */
private fun getShowHistory(showHistory: MutableState<Boolean>): Boolean = showHistory.value
/**
 * Writes the history dialog flag.
 */
private fun setShowHistory(showHistory: MutableState<Boolean>, value: Boolean) { showHistory.value = value }

/**
 * Tile button that stacks an icon above a label and fills the parent's width at 90 dp tall. The
 * default background is resolved from resources at composition, which is allowed because the
 * function is composable.
 */
@Composable
fun SideTileButton(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    iconColor: Color = Color.Black,
    textColor: Color = Color.Black,
    backgroundColor: Color = colorResource(id = R.color.background_gray)
) {
    // The Surface supplies the visible colour and rounded shape behind a transparent button.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(90.dp),
        shape = RoundedCornerShape(12.dp),
        color = backgroundColor
    ) {
        // All three elevations are 0 and the background is transparent, so only the Surface colour
        // shows and pressing does not lift the tile.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            elevation = ButtonDefaults.elevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp,
                hoveredElevation = 0.dp
            ),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent
            ),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
        ) {
            // Centres the icon and label inside the 8 dp content padding.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The label is reused as contentDescription for accessibility.
                Icon(
                    imageVector = icon,
                    contentDescription = text,
                    tint = iconColor,
                    modifier = Modifier.size(32.dp)
                )
                // textColor is separate from iconColor, so the two can differ.
                Text(
                    text = text,
                    color = textColor
                )
            }
        }
    }
}

/**
 * Restart of SideButton for SideButtonRestart: recomposes it through the given composer
 * with the captured arguments, the colours given as packed longs (Color.value). Every argument is
 * passed, so the defaults mask (flags) is not needed.
 */
internal fun restartSideButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    tint: Long,
    color: Long,
    backgroundColor: Long,
    changed: Int,
    flags: Int,
    composer: Composer,
    force: Int,
) {
    // Each Long is reinterpreted with toULong, which keeps all 64 bits, so a value from
    // Color.value.toLong() rebuilds the same Color.
    val restart: @Composable () -> Unit = {
        SideButton(icon, label, onClick, Color(tint.toULong()), Color(color.toULong()), Color(backgroundColor.toULong()))
    }
    // The low bit is always set. For example, changed 6 with force 0 gives 7, and changed 0 with
    // force 0 gives 1.
    @Suppress("UNCHECKED_CAST")
    (restart as (Composer, Int) -> Unit)(composer, changed or force or 1)
}

/**
 * Contents shared by the screen's menu pieces: the icon that opens the sidebar menu
 * (MainScreenIconButtonContent) and the "settings" and "reboot" items of MainScreenDropdownContent.
 */
internal object ComposableSingletonsMainScreen {
    /**
     * A property of an object is created once, so each use shares this one lambda instance. It
     * matches the icon drawn inline in the sidebar.
     */
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Más opciones", tint = Color.White)
    }
    /**
     * The RowScope receiver matches DropdownMenuItem's content slot, so the lambda can be passed
     * as that content directly.
     */
    val exitToSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Salir a Configurar", color = Color(0xFFFF9800), fontWeight = FontWeight.Bold)
    }
    /**
     * Same RowScope shape as the label above; the text and colour are fixed literals.
     */
    val rebootDeviceLabel: @Composable RowScope.() -> Unit = {
        Text("\u26A0\uFE0F Reiniciar Dispositivo", color = Color(0xFFFF5722), fontWeight = FontWeight.Bold)
    }
}
