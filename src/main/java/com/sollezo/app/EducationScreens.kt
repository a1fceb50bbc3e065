/*
 * Compose screens for the education section: a lesson list, a lesson page, an embedded video
 * player, a health quiz and a sponsored banner. The list and quiz fetch JSON through remoteState,
 * keyed by language and by a retry counter. Offline lesson copies are read from LessonFiles on the
 * IO dispatcher through produceState. Bumping the same retry counter refreshes both the remote
 * data and the saved copies. The list opens a lesson through m.go, and the lesson page prefers its
 * saved copy and falls back to the passed JSON while the read runs or when nothing is saved.
 */
package com.sollezo.app

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Emergency
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun SponsoredNative(m: MedicineModel, placement: String) {
    val state = remoteState(m, "/api/public/banners/?language=${m.language}&placement=$placement", allowStale = true)
    // Only the first banner item is shown, and the composable emits nothing when there is no data
    // or the list is empty.
    val banner = state.data?.items("items")?.firstOrNull() ?: return
    val context = LocalContext.current
    Panel {
        Muted("تبلیغات")
        // The image height depends on LocalHomeBlockSize: 0 gives 84dp, 2 gives 180dp, and any
        // other value, such as 1, gives 120dp.
        if (banner.s("image").isNotBlank()) RemoteImage(banner.s("image"), m.server, Modifier.fillMaxWidth().height(
            when (LocalHomeBlockSize.current) {
                0 -> 84.dp
                2 -> 180.dp
                else -> 120.dp
            }
        ), banner.s("title"))
        if (banner.s("title").isNotBlank()) Txt(banner.s("title"))
        // The whole banner object is handed to openSponsoredLink inside m.launch, so opening the
        // link runs as a coroutine.
        if (banner.s("link").isNotBlank()) TextButton({ m.launch { openSponsoredLink(context, banner, m) } }, content = viewButtonContent)
    }
}

@Composable
internal fun EducationScreen(m: MedicineModel, herb: String = "") {
    val context = LocalContext.current
    // The RemoteStatus retry callback bumps this counter, which keys both the remote fetch and the
    // saved-lesson read, so one retry refreshes both.
    var retry by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var offlineOnly by remember { mutableStateOf(false) }
    // The herb parameter is added only when herb is non-blank, and it is encoded with query().
    val remote = remoteState(m, "/api/public/lessons/?language=${m.language}${if (herb.isBlank()) "" else "&herb=${herb.query()}"}", retryKey = retry, allowStale = true)
    // A new LessonFiles is made when m.server changes, so saved lessons are read per server.
    val files = remember(m.server) { LessonFiles(context, m.server) }
    // The list starts empty and is re-read off the main thread whenever files or retry change.
    val savedState = produceState(emptyList<JSONObject>(), files, retry) { value = withContext(Dispatchers.IO) { files.savedLessons() } }
    val saved = savedState.value
    // Remote items come first, so distinctBy keeps the remote copy when a lesson is both online
    // and saved. For example, remote [a, b] plus saved [b, c] gives [a, b(remote), c].
    val loaded = (if (offlineOnly) saved else (remote.data?.items("items").orEmpty() + saved))
        .distinctBy { it.s("id") }
    // Saved lessons are not filtered by the server, so language and herb are checked here. A
    // lesson with no language counts as "fa".
    val lessons = loaded.filter { it.s("language", "fa") == m.language && (herb.isBlank() || herb in it.strings("herbIds")) }
    Page {
        Entry("جست‌وجوی آموزش", search, { search = it }, icon = Icons.Rounded.Search)
        // The empty key stands for all topics. The other choices are the distinct non-blank
        // categories of the lessons currently shown.
        Choice("موضوع", category, listOf("" to "همه") + lessons.map { it.s("category") }.filter { it.isNotBlank() }.distinct().map { it to it }) { category = it }
        Toggle("فقط دانلودهای آفلاین", offlineOnly) { offlineOnly = it }
        // This toggle is shown only when m.data exists. A missing wifiOnly setting reads as true.
        m.data?.let { Toggle("دانلود فقط با وای‌فای", it.settings().optBoolean("wifiOnly", true)) { enabled -> m.launch { saveWifiOnly(m, enabled) } } }
        // In offline-only mode the remote result is not used, so its status and retry row are
        // hidden.
        if (!offlineOnly) RemoteStatus(remote) { retry++ }
        lessons
            .filter { (category.isBlank() || it.s("category") == category) && (search.isBlank() || norm(it.s("title") + it.s("summary")).contains(norm(search))) }
            .forEach { lesson ->
                Surface(onClick = { m.go("lesson", lesson.s("id"), seed = lesson) }, shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        AppIcon(if (lesson.s("kind") == "video") Icons.Rounded.PlayCircle else Icons.AutoMirrored.Rounded.MenuBook, null, tint = MaterialTheme.colorScheme.primary)
                        Heading(lesson.s("title"))
                        Muted(lesson.s("summary"))
                        // The badge checks saved lessons by id, whichever copy distinctBy kept.
                        if (saved.any { it.s("id") == lesson.s("id") }) Badge("دانلودشده")
                    }
                }
            }
        // The empty state waits for the remote load to finish, even in offline-only mode.
        if (lessons.isEmpty() && !remote.loading) EmptyState("آموزشی پیدا نشد", "آموزش‌های منتشرشده از پنل مدیریت اینجا نمایش داده می‌شوند.", Icons.AutoMirrored.Rounded.MenuBook)
        Secondary("کمک‌های اولیه", Icons.Rounded.Emergency) { m.go("aid") }
        Secondary("آزمون سلامت", Icons.Rounded.Quiz) { m.go("quiz") }
        SponsoredNative(m, "education")
    }
}

@Composable
internal fun NativeVideo(source: String) {
    val owner = LocalLifecycleOwner.current
    // The player sits in a state holder so that the holder itself can be handed to
    // NativeVideoDispose, which reads the current view when it runs.
    val playerState = remember { mutableStateOf<VideoView?>(null) }; var player by playerState
    // The failure flag is keyed on source, so a new source clears an earlier error.
    var failed by remember(source) { mutableStateOf(false) }
    AndroidView(
        factory = {
            VideoView(it).apply {
                setMediaController(MediaController(it).also { controller -> controller.setAnchorView(this) })
                setVideoURI(Uri.parse(source))
                // Once prepared, the player seeks to 1 ms instead of starting playback.
                setOnPreparedListener { seekTo(1) }
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the in-app message appears instead.
                setOnErrorListener { _, _, _ -> failed = true; true }
                player = this
            }
        },
        update = { view -> if (view.tag != source) { view.tag = source; view.setVideoURI(Uri.parse(source)) } },
        modifier = Modifier
            .fillMaxWidth()
            .height(230.dp),
    )
    // Keyed on the owner alone: the observer and dispose read the player when they run, so the
    // factory assigning the view does not dispose the effect and stop it. On dispose, playback
    // stops as well as pausing.
    DisposableEffect(owner) {
        // Pause playback when the screen goes to the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) player?.pause() }
        owner.lifecycle.addObserver(observer)
        // As the last expression, NativeVideoDispose supplies the effect's dispose result, using
        // the same owner and observer that were just registered.
        NativeVideoDispose(owner, observer, playerState)
    }
    if (failed) Message("پخش ویدیو انجام نشد؛ فرمت فایل و اتصال سرور را بررسی کنید.", true)
}

@Composable
internal fun LessonScreen(m: MedicineModel, l: JSONObject) {
    val context = LocalContext.current
    val files = remember(m.server) { LessonFiles(context, m.server) }
    // The holder is passed to downloadLesson and deleteLesson so they can bump retry and make the
    // saved copy be read again.
    val retryState = remember { mutableIntStateOf(0) }; val retry by retryState
    // This is null until the read finishes, and it stays null when nothing is saved, so displayed
    // falls back to l.
    val savedState = produceState<JSONObject?>(null, files, l.s("id"), retry) { value = withContext(Dispatchers.IO) { files.readLesson(l) } }
    val displayed = savedState.value ?: l
    Page {
        Panel {
            Txt(displayed.s("title"), style = MaterialTheme.typography.headlineSmall)
            Muted(displayed.s("summary"))
            Txt(displayed.s("body"))
            if (displayed.s("reviewer").isNotBlank()) Muted("بازبین: ${displayed.s("reviewer")}")
            if (displayed.s("source").isNotBlank()) Secondary("منبع آموزش", Icons.AutoMirrored.Rounded.OpenInNew) { m.launch { openLessonSource(context, displayed, m) } }
        }
        displayed.items("media").forEachIndexed { index, media ->
            val local = if (savedState.value != null) files.media(displayed.s("id"), index) else null
            val rawSource = media.s("url")
            val type = media.s("type")
            // A MIME type starting with video counts, or a URL whose part before '?' ends in .mp4
            // in any case. For example, clip.MP4?t=1 counts as video.
            val isVideo = type.startsWith("video") || rawSource.substringBefore('?').endsWith(".mp4", ignoreCase = true)
            // The regex allows a trailing query, so photo.jpg?v=2 counts as an image. The video
            // check runs first in the when.
            val isImage = type.startsWith("image") || rawSource.contains(Regex("""(?i)\.(png|jpg|jpeg|webp)(?:\?.*)?$"""))
            when {
                // A remote video is played only if NativeApi.safeMedia accepts it for this server,
                // and otherwise nothing is drawn. A local file is played through its file URI
                // string.
                isVideo -> if (local != null || NativeApi.safeMedia(rawSource, m.server)) NativeVideo(local?.toURI()?.toString() ?: rawSource)
                isImage -> {
                    // A downloaded image is loaded by Coil from the file, with its height capped
                    // at 450dp rather than fixed.
                    if (local != null) AsyncImage(local, media.s("name"), Modifier.fillMaxWidth().heightIn(max = 450.dp))
                    else RemoteImage(rawSource, m.server, Modifier.fillMaxWidth().height(260.dp), media.s("name"))
                }
                else -> Secondary(media.s("name", "باز کردن فایل"), Icons.AutoMirrored.Rounded.OpenInNew) { m.launch { openLessonUrl(context, rawSource, m) } }
            }
        }
        // Download and delete are disabled while m.busy. Both act on the original l, not on the
        // displayed copy.
        if (savedState.value == null) Action("دانلود برای استفادهٔ آفلاین", Icons.Rounded.Download, !m.busy) { m.launch { downloadLesson(m, files, l, retryState) } }
        else Secondary("حذف دانلود", Icons.Rounded.DeleteOutline, !m.busy) { m.confirm = ConfirmAction("حذف دانلود؟", "نسخهٔ آفلاین این آموزش از گوشی حذف می‌شود.", "حذف", dangerous = true) {
            // Deletion runs only after the user confirms the dialog.
            deleteLesson(files, l, retryState)
        } }
        Muted("آموزش عمومی، برنامهٔ مصرف ثبت‌شدهٔ شما را تغییر نمی‌دهد.")
    }
}

/**
 * Maps "ar" to 1 and "en" to 2. Every other code, "fa" included, gives 0.
 */
internal fun languageIndex(language: String): Int = when (language) { "ar" -> 1; "en" -> 2; else -> 0 }

/**
 * Shows the wellness list for the firstaid group.
 */
@Composable
internal fun FirstAidScreen(m: MedicineModel) = WellnessList(m, "firstaid")

/**
 * Shows one firstaid item by id.
 */
@Composable
internal fun AidDetail(m: MedicineModel, id: String) = WellnessDetail(m, "firstaid", id)

@Composable
internal fun QuizScreen(m: MedicineModel) {
    var retry by remember { mutableIntStateOf(0) }
    val state = remoteState(m, "/api/public/market/quiz/?language=${m.language}", retryKey = retry, allowStale = true)
    val questions = state.data?.items("items").orEmpty()
    // Both answers and revealed are keyed on state.data, so a fresh response clears old answers
    // and hides results.
    var answers by remember(state.data) { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var revealed by remember(state.data) { mutableStateOf(false) }
    Page {
        Muted("شرکت در این آزمون اختیاری است؛ نتیجه، گواهی مهارت درمانی نیست.")
        RemoteStatus(state) { retry++ }
        questions.forEach { question ->
            Panel {
                Heading(question.s("question"))
                val id = question.s("id")
                // Tapping an option stores its index under the question id and replaces any
                // earlier choice. The options lock once results are revealed.
                question.strings("options").forEachIndexed { index, option ->
                    OutlinedButton({ answers = answers + (id to index) }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !revealed) {
                        RadioButton(answers[id] == index, onClick = null); Spacer(Modifier.width(8.dp)); Txt(option, Modifier.weight(1f))
                    }
                }
                if (revealed) {
                    // An unanswered question is wrong because null never equals an index. optInt
                    // gives 0 when correctIndex is missing, which makes the first option the
                    // answer.
                    val wrong = answers[id] != question.optInt("correctIndex")
                    // If correctIndex is out of range, the answer text is empty.
                    Message(if (wrong) "پاسخ درست: ${question.strings("options").getOrElse(question.optInt("correctIndex")) { "" }}" else "پاسخ درست", wrong)
                    Txt(question.s("explanation"))
                    Muted(question.s("source"))
                }
            }
        }
        // Checking is enabled only when the answer map has one entry per question. The empty state
        // needs loading finished and no error.
        if (questions.isNotEmpty()) {
            if (revealed) {
                // For example, 5 questions with 3 matching answers give a score of 3 out of 5.
                val score = questions.count { answers[it.s("id")] == it.optInt("correctIndex") }
                Heading("پاسخ درست: ${displayNumber(score)} از ${displayNumber(questions.size)}")
                Action("تلاش دوباره", Icons.Rounded.Replay) { answers = emptyMap(); revealed = false }
            } else Action("بررسی پاسخ‌ها", Icons.Rounded.Check, answers.size == questions.size) { revealed = true }
        } else if (!state.loading && state.error.isBlank()) EmptyState("هنوز آزمونی منتشر نشده است", icon = Icons.Rounded.Quiz)
    }
}
