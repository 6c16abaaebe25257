package com.ixvonex.tripmate.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.R

// ── Type ──────────────────────────────────────────────────────────────────

/** The display family under its lower-case name. */
val display: FontFamily get() = Display

/** Evenly spaced digits for money amounts. */
val mono: FontFamily get() = FontFamily.Monospace

// ── Modifiers ─────────────────────────────────────────────────────────────

/** Clickable with an optional spoken label (set as the content description). */
fun Modifier.press(
    onClick: () -> Unit,
    enabled: Boolean = true,
    label: String? = null,
    role: Role = Role.Button,
): Modifier =
    (if (label != null) semantics { contentDescription = label } else this)
        .clickable(enabled = enabled, role = role, onClick = onClick)

// ── Spacing and text ──────────────────────────────────────────────────────

@Composable
fun Gap(dp: Int) = Spacer(Modifier.height(dp.dp))

@Composable
fun HGap(dp: Int) = Spacer(Modifier.width(dp.dp))

/** Secondary text. */
@Composable
fun Sub(
    text: String,
    color: Color = C.muted,
    size: Float = 14f,
    align: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
) {
    Text(text, modifier, color = color, fontSize = size.sp, lineHeight = (size * 1.4f).sp, textAlign = align)
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text, Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp),
        color = C.muted, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
    )
}

/** A section title with an optional action link on the right. */
@Composable
fun SectionHead(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = C.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Display)
        if (action != null && onAction != null) {
            Text(
                action, Modifier.clip(RoundedCornerShape(8.dp)).press(onAction).padding(horizontal = 6.dp, vertical = 4.dp),
                color = C.navy, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** A small bold heading inside a sheet. */
@Composable
fun Label(text: String) {
    Text(text, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = Display)
}

/** A field's caption above it, with an optional hint below (red when bad). */
@Composable
fun Labeled(label: String, hint: String? = null, hintBad: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = C.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Gap(6)
        content()
        if (hint != null) {
            Gap(4)
            Text(hint, color = if (hintBad) C.red else C.muted, fontSize = 12.sp)
        }
    }
}

@Composable
fun Divider() = HorizontalDivider(thickness = 1.dp, color = C.line)

// ── Controls ──────────────────────────────────────────────────────────────

@Composable
fun Btn(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.PRIMARY,
    enabled: Boolean = true,
    small: Boolean = false,
    icon: ImageVector? = null,
) {
    val (bg, fg) = when (kind) {
        BtnKind.PRIMARY -> C.navyFill to Color.White
        BtnKind.GREEN -> C.green to Color.White
        BtnKind.CORAL -> C.coral to Color.White
        BtnKind.DANGER -> C.redSoft to C.red
        BtnKind.SOFT -> C.navySoft to C.navyInk
        BtnKind.GHOST -> Color.Transparent to C.ink
    }
    val shape = RoundedCornerShape(if (small) 12.dp else 16.dp)
    Row(
        modifier.heightIn(min = if (small) 38.dp else 52.dp).alpha(if (enabled) 1f else 0.45f)
            .clip(shape).background(bg)
            .border(1.dp, if (kind == BtnKind.GHOST) C.line else Color.Transparent, shape)
            .press(onClick, enabled)
            .padding(horizontal = if (small) 14.dp else 20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(if (small) 16.dp else 19.dp), tint = fg)
            HGap(8)
        }
        Text(
            label, color = fg, fontSize = if (small) 13.5.sp else 15.5.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun IconBtn(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    color: Color = C.ink,
    bg: Color = Color.Transparent,
    size: Dp = 44.dp,
) {
    Box(
        Modifier.size(size).clip(CircleShape).background(bg).press(onClick, label = contentDescription),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size / 2), tint = color)
    }
}

/** A tappable round label; the active one is filled. */
@Composable
fun Pill(label: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(99.dp)
    Box(
        modifier.clip(shape).background(if (active) C.navyFill else C.card)
            .border(1.dp, if (active) Color.Transparent else C.line, shape)
            .semantics { selected = active }
            .press(onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (active) Color.White else C.ink2, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** A round check mark, filled when on. */
@Composable
fun Tick(on: Boolean) {
    Box(
        Modifier.size(24.dp).clip(CircleShape).background(if (on) C.navy else Color.Transparent)
            .border(1.5.dp, if (on) C.navy else C.line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (on) Icon(Ic.check, null, Modifier.size(15.dp), tint = C.card)
    }
}

@Composable
fun Toggle(checked: Boolean, label: String, onChange: (Boolean) -> Unit) {
    Switch(
        checked, onChange, Modifier.semantics { contentDescription = label },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = C.navy,
            uncheckedThumbColor = C.faint, uncheckedTrackColor = C.track, uncheckedBorderColor = C.line,
        ),
    )
}

/** A one-line text box; keyboard is "text", "money" or "email". */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    keyboard: String = "text",
    big: Boolean = false,
    focusRequester: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
    label: String? = null,
    invalid: Boolean = false,
    contentDescription: String? = null,
) {
    val shape = RoundedCornerShape(14.dp)
    val fontSize = if (big) 30.sp else 16.sp
    Column(modifier) {
        if (label != null) {
            Text(label, color = C.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Gap(6)
        }
        BasicTextField(
            value, onChange,
            Modifier.fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
            textStyle = TextStyle(
                color = C.ink, fontSize = fontSize,
                fontFamily = if (big) Display else Body, fontWeight = if (big) FontWeight.Bold else FontWeight.Normal,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = when (keyboard) {
                    "money" -> KeyboardType.Decimal
                    "email" -> KeyboardType.Email
                    else -> KeyboardType.Text
                },
                imeAction = if (onDone != null) ImeAction.Done else ImeAction.Default,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            singleLine = true,
            cursorBrush = SolidColor(C.navy),
            decorationBox = { inner ->
                Box(
                    Modifier.fillMaxWidth().clip(shape).background(C.card)
                        .border(1.dp, if (invalid) C.red else C.line, shape)
                        .padding(horizontal = 14.dp, vertical = if (big) 8.dp else 14.dp),
                ) {
                    if (value.isEmpty()) Text(placeholder, color = C.faint, fontSize = fontSize, fontFamily = if (big) Display else Body)
                    inner()
                }
            },
        )
    }
}

// ── Containers ────────────────────────────────────────────────────────────

@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    color: Color = C.card,
    border: Color = C.line,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    CompositionLocalProvider(LocalContentColor provides C.ink) {
        Column(modifier.fillMaxWidth().clip(shape).background(color).border(1.dp, border, shape).padding(padding), content = content)
    }
}

/** A list row: icon or emoji, title with an optional sub line, and something on the right. */
@Composable
fun MenuRow(
    label: String,
    emoji: String? = null,
    sub: String? = null,
    icon: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    color: Color = C.ink,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .then(if (onClick != null) Modifier.press(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (emoji != null || icon != null) {
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(C.card2), contentAlignment = Alignment.Center) {
                if (emoji != null) Text(emoji, fontSize = 18.sp)
                else if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = color)
            }
            HGap(12)
        }
        Column(Modifier.weight(1f)) {
            Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (sub != null) Text(sub, color = C.muted, fontSize = 12.5.sp, lineHeight = 17.sp)
        }
        if (trailing != null) {
            HGap(10)
            trailing()
        }
    }
}

/** A bottom sheet with a title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = C.card,
        contentColor = C.ink,
    ) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text(title, color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Display)
            Gap(14)
            content()
        }
    }
}

/** Asks before doing something; danger shows the yes label in red. */
@Composable
fun Confirm(text: String, yes: String, onYes: () -> Unit, onNo: () -> Unit, danger: Boolean = false, title: String? = null) {
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = { TextButton(onYes) { ConfirmYesText(yes, danger) } },
        dismissButton = { TextButton(onNo) { ConfirmNoText("Cancel") } },
        title = title?.let { { Text(it, color = C.ink, fontWeight = FontWeight.Bold, fontFamily = Display) } },
        text = { Text(text, color = C.ink2, fontSize = 15.sp) },
        containerColor = C.card,
    )
}

/** The screen's header: back, title and an optional sub line. */
@Composable
fun TopBar(title: String, onBack: () -> Unit, sub: String? = null) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBtn(Ic.back, "Back", onBack)
        HGap(6)
        Column(Modifier.weight(1f)) {
            Text(title, color = C.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Display, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub != null) Text(sub, color = C.muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ── States ────────────────────────────────────────────────────────────────

@Composable
fun Loading(text: String? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = C.navy)
        if (text != null) {
            Gap(12)
            Text(text, color = C.muted, fontSize = 14.sp)
        }
    }
}

/** Nothing to show yet: emoji (or icon), a title, a line of help and an optional action. */
@Composable
fun EmptyState(
    emoji: String,
    title: String,
    body: String? = null,
    icon: ImageVector? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (emoji.isNotEmpty()) Text(emoji, fontSize = 40.sp)
        else if (icon != null) IconTile(icon, C.navySoft, C.navy, 64.dp)
        Gap(14)
        Text(title, color = C.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = Display, textAlign = TextAlign.Center)
        if (body != null) {
            Gap(6)
            Sub(body, align = TextAlign.Center)
        }
        if (action != null && onAction != null) {
            Gap(18)
            Btn(action, onAction)
        }
    }
}

/** A trip page whose trip no longer exists (deleted, or this user was removed). */
@Composable
fun TripGone(ui: Ui, title: String) {
    Column(Modifier.fillMaxSize().background(C.bg)) {
        TopBar(title, ui::back)
        EmptyState("", "This trip is not here any more", "It may have been deleted, or you are no longer on it.", Ic.trips)
    }
}

/** A line across the top of a screen; kind "warn" is amber, anything else navy. */
@Composable
fun Banner(text: String, kind: String = "info", actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    val warn = kind == "warn"
    val fg = if (warn) C.amber else C.navyInk
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp))
            .background(if (warn) C.amberSoft else C.navySoft).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (warn) Ic.warn else Ic.info, null, Modifier.size(18.dp), tint = fg)
        HGap(10)
        Text(text, Modifier.weight(1f), color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        if (actionLabel != null && onAction != null) {
            HGap(8)
            Text(
                actionLabel, Modifier.clip(RoundedCornerShape(8.dp)).press(onAction).padding(6.dp),
                color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** The app-wide message at the bottom of the screen, red when bad. */
@Composable
fun Toast(text: String?, bad: Boolean, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    if (text == null) return
    val fg = if (bad) Color.White else C.bg
    Box(
        Modifier.fillMaxSize().navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 96.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Row(
            Modifier.widthIn(max = 560.dp).clip(RoundedCornerShape(16.dp)).background(if (bad) C.red else C.ink)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, Modifier.weight(1f, fill = false), color = fg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            if (actionLabel != null && onAction != null) {
                HGap(12)
                Text(
                    actionLabel, Modifier.clip(RoundedCornerShape(8.dp)).press(onAction).padding(horizontal = 8.dp, vertical = 4.dp),
                    color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Shows why a figure could not be worked out. */
@Composable
fun Diagnostic(message: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(C.redSoft)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text("The balances could not be worked out.", color = C.red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (message.isNotEmpty()) Text(message, color = C.ink2, fontSize = 12.sp, fontFamily = mono)
    }
}

// ── People ────────────────────────────────────────────────────────────────

/** A coloured circle with the name's initials; the colour follows the name. */
@Composable
fun Avatar(name: String, size: Dp = 40.dp, bg: Color? = null, fg: Color? = null) {
    val tones = listOf(C.navySoft to C.navyInk, C.coralSoft to C.coralInk, C.greenSoft to C.green, C.amberSoft to C.amber)
    val tone = tones[Math.floorMod(name.hashCode(), tones.size)]
    val initials = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.take(1).uppercase() }
    Box(Modifier.size(size).clip(CircleShape).background(bg ?: tone.first), contentAlignment = Alignment.Center) {
        Text(initials, color = fg ?: tone.second, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.Bold)
    }
}

/** Overlapping avatars, four at most, then a "+n" circle. */
@Composable
fun AvatarStack(names: List<String>, size: Dp = 30.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(-(size / 3))) {
        names.take(4).forEach { n ->
            Box(Modifier.border(2.dp, C.card, CircleShape)) { Avatar(n, size) }
        }
        if (names.size > 4) {
            Box(
                Modifier.size(size).clip(CircleShape).background(C.card2).border(2.dp, C.card, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("+${names.size - 4}", color = C.muted, fontSize = (size.value * 0.36f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** A tiny coloured tag such as "YOU". */
@Composable
fun Chip(text: String, bg: Color, fg: Color) {
    Text(
        text, Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp),
        color = fg, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
    )
}

// ── Tiles ─────────────────────────────────────────────────────────────────

@Composable
fun IconTile(icon: ImageVector, bg: Color, fg: Color, size: Dp = 44.dp, iconSize: Dp = size / 2) {
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(bg), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(iconSize), tint = fg)
    }
}

/** A round shortcut with its label underneath; the primary one is coral. */
@Composable
fun QuickAction(label: String, icon: ImageVector, primary: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).press(onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconTile(icon, if (primary) C.coral else C.card, if (primary) Color.White else C.navy, 54.dp, 24.dp)
        Gap(6)
        Text(label, color = C.ink2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// ── Art ───────────────────────────────────────────────────────────────────

@Composable
fun AppMark(size: Dp) {
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(C.navyFill))
}

@Composable
fun Wordmark(size: Int) {
    Text("TripMate", color = C.navy, fontSize = size.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Display)
}

@Composable
fun FullLogo(modifier: Modifier = Modifier) {
    Box(modifier.aspectRatio(1f).background(C.navyFill), contentAlignment = Alignment.Center) {
        Text("TripMate", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Display)
    }
}

@Composable
fun GoogleG(size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Color(0xFF4285F4)), contentAlignment = Alignment.Center) {
        Text("G", color = Color.White, fontSize = (size.value * 0.6f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun TripPic(size: Dp, corner: Dp) {
    Image(
        painterResource(R.drawable.tripmate_pic), null,
        Modifier.size(size).clip(RoundedCornerShape(corner)), contentScale = ContentScale.Crop,
    )
}
