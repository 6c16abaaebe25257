/*
 * These are the screens shown before the main app: a static splash, a four-page onboarding pager,
 * a sign-in choice between Google and guest, and a prompt for a display name. Each screen keeps
 * its own state in remember. OnboardingScreen hands control back only through onDone. SignInScreen
 * and NameScreen act on the shared Ui instead: they launch sign-in coroutines on ui.scope and
 * write ui.name. The sign-in coroutines pass two mutableStateOf holders to the call and copy their
 * final values into the screen's error and loading states once it returns.
 */
package com.ixvonex.tripmate.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixvonex.tripmate.Cloud
import com.ixvonex.tripmate.Prefs
import kotlinx.coroutines.launch

/**
 * A centred splash with no state and no input: the app mark, the wordmark and a tagline stacked in
 * the middle of the screen.
 */
@Composable
fun Splash() {
    Column(Modifier.fillMaxSize().background(C.bg), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        AppMark(96.dp)
        Gap(16); Wordmark(34)
        Gap(4); Text("Plan. Travel. Remember.", color = C.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Onboarding pages with a skip link, page dots and a next button. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The list is rebuilt on each recomposition. The first page passes null as its icon, which the
    // pager below turns into the larger TripPic illustration instead of a tinted icon tile.
    val pages = listOf(
        Welcome("Plan your journey.", "Dates, places and the people going, all in one place.", null, C.card, C.navy),
        Welcome("Track every expense.", "Add a bill in seconds and always know what is left in the budget.", Ic.wallet, C.coralSoft, C.coral),
        Welcome("Travel together.", "Split any way you like. TripMate works out the fewest payments to settle up.", Ic.people, C.navySoft, C.navy),
        Welcome("Remember every moment.", "A beautiful summary of every trip to share when you are home.", Ic.heart, C.greenSoft, C.green),
    )
    // The page index is the only onboarding state. Because it uses remember rather than
    // rememberSaveable, it starts again at 0 if the activity is recreated.
    val index = remember { mutableIntStateOf(0) }
    // The title and body below follow the current index at once. The pager uses its own lambda
    // argument i, so a page that is fading out still draws its own picture.
    val page = pages[index.intValue]
    val canGoBack = index.intValue > 0
    // System back returns to the previous page instead of leaving onboarding
    BackHandler(enabled = canGoBack) { index.intValue -= 1 }
    Column(
        Modifier.fillMaxSize().background(C.bg)
            .statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Skip jumps to the last page rather than calling onDone, so the user still sees that
            // page and its create-trip button. On the last page a Gap(44) takes the link's place.
            if (index.intValue < pages.lastIndex) {
                Text("Skip", Modifier.clip(RoundedCornerShape(10.dp))
                    .press({ index.intValue = pages.lastIndex }).padding(12.dp),
                    color = C.muted, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            } else Gap(44)
        }
        // The incoming page slides in from a quarter of its width away (a 400 px page starts 100
        // px off) over 260 ms and fades in over 220 ms. The outgoing page only fades, over 140 ms.
        // The spec ignores direction, so going back slides in the same way.
        AnimatedContent(
            targetState = index.intValue, modifier = Modifier.weight(1f),
            transitionSpec = {
                (slideInHorizontally(tween(260)) { it / 4 } + fadeIn(tween(220))) togetherWith
                    fadeOut(tween(140))
            }, label = "welcome",
        ) { i ->
            val p = pages[i]
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                if (p.icon != null) {
                    Box(Modifier.size(250.dp).clip(RoundedCornerShape(56.dp)).background(p.tint),
                        contentAlignment = Alignment.Center) {
                        Icon(p.icon, null, Modifier.size(116.dp), tint = p.fg)
                    }
                } else TripPic(270.dp, 40.dp)
            }
        }
        // There is one dot per page. The current dot stretches to 26 dp and turns navy, and the
        // rest stay as 8 dp circles in the line colour.
        Row(Modifier.fillMaxWidth().padding(bottom = 22.dp), horizontalArrangement = Arrangement.Center) {
            pages.forEachIndexed { i, _ ->
                Box(Modifier.padding(horizontal = 4.dp).height(8.dp)
                    .width(if (i == index.intValue) 26.dp else 8.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(if (i == index.intValue) C.navy else C.line))
            }
        }
        Text(page.title, Modifier.fillMaxWidth(), C.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold,
            fontFamily = display, letterSpacing = (-0.8).sp, textAlign = TextAlign.Center)
        Gap(8)
        Sub(page.body, size = 16f, align = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp))
        Gap(26)
        val last = index.intValue == pages.lastIndex
        // The click handler checks the index again rather than using last. With four pages, a tap
        // at index 3 (lastIndex) calls onDone, and a tap at any lower index moves forward by one.
        Btn(if (last) "Let’s create your first trip" else "Next",
            { if (index.intValue < pages.lastIndex) index.intValue++ else onDone() }, Modifier.fillMaxWidth())
        Gap(8)
    }
}

/** Google sign-in button: white, with the G mark, or a loading label while signing in. */
@Composable
fun GoogleButton(label: String, loading: Boolean, onClick: () -> Unit) {
    // The same loading flag passed to press also swaps the content to "Signing in…". Both effects
    // apply whichever sign-in path set loading.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFDADCE0), RoundedCornerShape(18.dp))
            .press(onClick, !loading),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (loading) {
            Text("Signing in…", color = Color(0xFF1F1F1F), fontSize = 16.sp)
        } else {
            GoogleG(22.dp)
            HGap(12)
            Text(label, color = Color(0xFF1F1F1F), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Google sign-in, with a guest fallback. */
@Composable
fun SignInScreen(ui: Ui) {
    // Both sign-in paths share loading and error, so either pending path disables both buttons and
    // the Google button shows its loading label.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(C.bg)
            .statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Gap(12)
        FullLogo(Modifier.widthIn(max = 280.dp).fillMaxWidth(0.75f).clip(RoundedCornerShape(32.dp)))
        Gap(4)
        Text("Your journey, all in one place", color = C.ink, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, fontFamily = display, textAlign = TextAlign.Center)
        Sub("Split trip expenses with your group and settle up over UPI.", size = 15f,
            align = TextAlign.Center)
        Gap(8)

        GoogleButton("Sign in with Google", loading) {
            // When Google sign-in is unavailable, only the error is set: nothing is launched and
            // loading stays as it was.
            if (!Cloud.googleReady) {
                error = "Google sign-in is not switched on yet. Please use it as a guest for now."
            } else {
                // loading is set before the launch so the button turns inert at once. This means a
                // second tap cannot start another sign-in while the first is pending. The
                // states passed in are how the coroutine clears loading and reports an error.
                loading = true; error = null
                // An empty problem string becomes a null error, which hides the red text. Loading
                // takes busy's final value, so it stays true unless the call cleared it.
                ui.scope.launch { val problem = mutableStateOf(""); val busy = mutableStateOf(true); signInWithGoogle(ui, problem, busy); error = problem.value.ifEmpty { null }; loading = busy.value }
            }
        }
        error?.let {
            Text(it, color = C.red, fontSize = 13.5.sp, textAlign = TextAlign.Center)
        }

        // The guest path uses the same two-holder pattern but skips the googleReady check and does
        // not pass ui. Its enabled flag blocks taps while either path is pending.
        Btn("Skip — use as guest", {
            loading = true; error = null
            ui.scope.launch { val problem = mutableStateOf(""); val busy = mutableStateOf(true); signInAsGuest(problem, busy); error = problem.value.ifEmpty { null }; loading = busy.value }
        }, Modifier.fillMaxWidth(), BtnKind.GHOST, enabled = !loading)

        Sub("As a guest, your trips belong to this phone. Sign in with Google any time from More to keep them safe and use them on another phone.",
            size = 12.5f, align = TextAlign.Center)
    }
}

/** Asks the user for the name the group will see. */
@Composable
fun NameScreen(ui: Ui) {
    // The name is kept exactly as typed, spaces included. It is trimmed only when saved.
    var name by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // This runs once, on the first composition, to open the keyboard on the field. runCatching
    // drops any exception from requestFocus, such as when the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    fun start() {
        // This check repeats the Start button's enabled rule because the keyboard's Done action
        // calls start directly. Without it, "   " could be saved as an empty name.
        if (name.isBlank()) return
        Prefs.setName(ui.context, name)
        // Prefs.setName trims what it stores, so "  Ana " is stored and shown as "Ana".
        ui.name = name.trim()
    }
    Column(
        Modifier.fillMaxSize().background(C.bg)
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        AppMark(84.dp); Gap(18)
        Text("Welcome to TripMate", color = C.ink, fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold, fontFamily = display)
        Gap(6)
        Sub("What should your group call you?", size = 15f, align = TextAlign.Center)
        Gap(20)
        // Pressing Done on the keyboard goes through the same start() as the button, so both share
        // the blank check and the trim.
        Field(name, { name = it }, "Your name", Modifier.fillMaxWidth(),
            focusRequester = focusRequester, onDone = { start() })
        Gap(12)
        // The button is enabled only while the text has a non-space character, so "  " keeps it
        // disabled and "Ana" enables it.
        Btn("Start", { start() }, Modifier.fillMaxWidth(), enabled = name.isNotBlank())
    }
}
