/*
 * Holds the app's UI state and drives account sessions, navigation, reminders, shared
 * prescriptions and server calls for Compose screens. An account is opened by enter, which swaps
 * in a NativeSession whose data is mirrored into the observable data field. Every later change to
 * that data goes through mutate under the writes mutex, which also schedules reminders again. lock
 * drops the session and all per-account state, and it runs on idle timeout as well as on request.
 * Two counters, generation and shareGeneration, are bumped on lock or account change so that
 * results from in-flight requests and prescription reads are dropped instead of applied to the
 * wrong account.
 */
package com.sollezo.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MedicineModel(app: Application) : AndroidViewModel(app) {
    /**
     * Bumped by enter, lock and clearServerSessions; request compares it before and after its
     * network call to reject responses that belong to an earlier account or session.
     */
    private var generation = 0
    private var session: NativeSession? = null
    /**
     * Tags each prescription read; a read applies its result only if this still equals the value
     * it took, so lock or a newer read makes it stale.
     */
    private var shareGeneration = 0
    val store = NativeStore(app)
    val intakeGuidance = IntakeGuidance(app)
    val passwords = RememberedPassword(app)
    val reminders = ReminderEngine(app)
    private val healthRepository = HealthContent(app)
    var healthContent by mutableStateOf(healthRepository.load(store.publicServer))
        private set
    /**
     * Loaded once from the bundled asset at construction, so a malformed asset fails the whole
     * model rather than only the first-aid screen.
     */
    val aidItems: List<JSONObject> =
        objects(JSONArray(app.assets.open("first-aid.json").bufferedReader().use { it.readText() }))
    var sharedPrescription by mutableStateOf<SharedPrescription?>(null)
    var readingPrescription by mutableStateOf(false)
        private set
    var data by mutableStateOf<JSONObject?>(null)
        private set
    var catalog by mutableStateOf<NativeCatalog?>(null)
        internal set
    var loading by mutableStateOf(true)
        internal set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
    var notice by mutableStateOf("")
    var reminderError by mutableStateOf("")
    var reminderAccess by mutableStateOf<ReminderAccess?>(null)
    var reminderCount by mutableIntStateOf(0)
    var upcomingReminders by mutableStateOf<List<JSONObject>>(emptyList())
    var account by mutableStateOf(store.lastAccount)
        internal set
    var knownAccounts by mutableStateOf(store.accounts())
        internal set
    var tourStep by mutableStateOf<Int?>(null)
    var tourLanguage by mutableStateOf("fa")
    /**
     * Filled by screens with each tour target's on-screen rectangle, keyed by name, so the tour
     * overlay can highlight it.
     */
    val tourBounds = mutableStateMapOf<String, Rect>()
    val tourScroll: MutableMap<String, BringIntoViewRequester> = mutableMapOf()
    /**
     * The three draft fields hold unsaved edits; null means no edit is in progress, and lock and
     * beginTour discard them.
     */
    var homeLayoutDraft by mutableStateOf<List<HomeBlock>?>(null)
    var quickColumnsDraft by mutableIntStateOf(3)
    var quickAccessDraft by mutableStateOf<List<String>?>(null)
    var firstAid by mutableStateOf(false)
    /**
     * Navigation back stack, with the last entry shown; it is never left empty, because every path
     * that clears it pushes a screen straight after.
     */
    val stack = mutableStateListOf(Screen("home"))
    var confirm by mutableStateOf<ConfirmAction?>(null)
    /**
     * Serializes every write to the session data and every reminder refresh, so two saves never
     * encrypt from the same stale copy.
     */
    private val writes = Mutex()
    /**
     * Last user activity in epoch milliseconds, compared against autoLockMinutes by the ticker
     * below and by resume.
     */
    private var lastTouch = System.currentTimeMillis()
    var customerToken by mutableStateOf("")
        private set
    var customerName by mutableStateOf("")
        private set
    var memberToken by mutableStateOf("")
        private set
    var memberInfo by mutableStateOf<JSONObject?>(null)

    init {
        // Translations are kept in a shared object, so only the first model created reads the
        // asset.
        if (NativeStrings.values == null) {
            NativeStrings.values = JSONObject(app.assets.open("translations.json").bufferedReader().use { it.readText() })
        }
        viewModelScope.launch {
            try {
                catalog = withContext(Dispatchers.IO) { NativeCatalog.load(app, this@MedicineModel) }
                val preferences = app.getSharedPreferences("medicine_native", Context.MODE_PRIVATE)
                // The legacy account index is imported once; the flag is set only after a
                // successful read, so a failure is shown as a notice and retried on the next
                // start.
                if (!preferences.getBoolean("indexedLegacy", false)) {
                    try {
                        val legacy = LegacyImport.read(app)
                        // Legacy keys map to account names: "main" becomes "self", "user:a1"
                        // becomes "a1", and any other key is skipped.
                        legacy.strings("keys").mapNotNull { key -> when {
                            key == "main" -> "self"
                            key.startsWith("user:") -> key.removePrefix("user:")
                            else -> null
                        } }.forEach(store::rememberAccount)
                        legacy.s("last").takeIf(String::isNotBlank)?.let { account = it }
                        // commit is synchronous and returns false on failure; check turns that
                        // into an exception, so the flag is never treated as written when it was
                        // not.
                        check(preferences.edit().putBoolean("indexedLegacy", true).commit())
                    } catch (migrationError: Exception) {
                        notice = migrationError.message
                            ?: "پشتیبان قبلی را می‌توانید وارد کنید."
                    }
                }
                knownAccounts = store.accounts()
                val remembered = store.autoAccount
                // Auto-unlock happens only for a remembered account that has a saved password and
                // does not require biometrics; otherwise the user must unlock by hand.
                if (remembered.isNotBlank() && !store.biometric(remembered) && passwords.has(remembered)) {
                    enter(remembered, "", false, true, useSaved = true)
                }
            } catch (startupError: Exception) {
                error = startupError.message ?: "آماده‌سازی انجام نشد."
            } finally {
                // Runs even when startup fails, so the UI never stays on the loading screen.
                loading = false
            }
        }
        viewModelScope.launch {
            // Once-a-second ticker that lives as long as the model and handles two timeouts.
            while (isActive) {
                delay(1000)
                sharedPrescription?.takeIf {
                    // A received prescription expires after 10 minutes (600,000 ms) if it is
                    // neither saved nor cancelled.
                    System.currentTimeMillis() - it.receivedAt > 10 * 60 * 1000L
                }?.let { sharedPrescription = null }
                // Default 5 minutes means locking after 300,000 ms of no touch; 0 disables
                // auto-lock, as does having no open account.
                val minutes = data?.settings()?.optInt("autoLockMinutes", 5) ?: 0
                if (minutes > 0 && System.currentTimeMillis() - lastTouch >= minutes * 60_000L) {
                    lock()
                }
            }
        }
    }

    suspend fun syncHealthContent() {
        // Fetches from the currently effective server and pushes the new content into the catalog,
        // if it has loaded.
        healthContent = healthRepository.refresh(getServer())
        catalog?.applyContent(healthContent)
        notice = "مطالب به‌روزرسانی شدند."
    }

    fun receivePrescription(intent: Intent) {
        if (!PrescriptionSharing.accepts(intent.action)) return
        // Only one shared prescription is handled at a time; a second share is refused, not
        // queued.
        if (readingPrescription || sharedPrescription != null) {
            notice = "نسخهٔ دریافتی قبلی را ذخیره یا لغو کنید و دوباره اشتراک‌گذاری کنید."
            return
        }
        val request = ++shareGeneration
        readingPrescription = true
        viewModelScope.launch {
            try {
                val prescription = PrescriptionSharing.receive(getApplication(), intent)
                // Drops the result if lock or another read bumped shareGeneration while this one
                // was running.
                if (request == shareGeneration) sharedPrescription = prescription
            } catch (importError: CancellationException) {
                // Cancellation is rethrown so that the broad Exception handler below does not
                // report it as an import error.
                throw importError
            } catch (importError: Exception) {
                if (request == shareGeneration) {
                    error = importError.message ?: "دریافت نسخه انجام نشد."
                }
            } finally {
                if (request == shareGeneration) readingPrescription = false
            }
        }
    }

    fun openSharedPrescription() {
        val current = data ?: return
        val shared = sharedPrescription ?: return
        // Imports are matched by fingerprint, so sharing the same prescription twice opens the
        // saved copy instead of creating a duplicate.
        val existing = current.items("prescriptions").firstOrNull {
            it.s("importFingerprint") == shared.fingerprint
        }
        if (existing != null) {
            go("prescription", existing.s("id"))
            notice = "این نسخه قبلاً ذخیره شده است."
            sharedPrescription = null
            return
        }
        // The form is pre-filled from the shared prescription; sharedPrescription stays set until
        // it is saved, cancelled or expires.
        go("prescription-form", kind = "shared", seed = shared.seed())
    }

    fun beginTour() {
        store.tourSeen = true
        // Discards any half-finished layout edits so the tour shows the saved home screen.
        homeLayoutDraft = null
        quickAccessDraft = null
        tourLanguage = getLanguage()
        tourStep = 0
    }

    fun endTour() {
        store.tourSeen = true
        tourStep = null
        tab("home")
    }

    fun beginHomeLayoutEdit() {
        // Starts from the saved layout each time, replacing any earlier draft.
        homeLayoutDraft = data?.let { homeBlocks(it.settings()) }
        touch()
    }

    suspend fun saveHomeLayout() {
        val draft = homeLayoutDraft ?: return
        // The draft is kept when mutate returns false, for example when the account was locked
        // during the save, so the edit is not lost silently.
        val saved = mutate {
            it.settings().put("homeBlocks", encodeHomeBlocks(draft))
            it
        }
        if (saved) {
            homeLayoutDraft = null
            notice = "چیدمان خانه ذخیره شد."
        }
    }

    fun beginQuickAccessEdit() {
        // An existing draft is kept, so reopening the editor resumes an unsaved edit; the column
        // count falls back to 3 without an open account.
        if (quickAccessDraft == null) {
            quickAccessDraft = data?.let { quickSlots(it.settings()) }
            quickColumnsDraft = data?.let { quickColumns(it.settings()) } ?: 3
        }
        touch()
    }

    suspend fun saveQuickAccess() {
        val draft = quickAccessDraft ?: return
        val saved = mutate {
            // Stores the slot list, its size and the column count together so the three settings
            // stay consistent.
            it.settings().put("quickAccess", JSONArray(draft))
                .put("quickAccessCount", draft.size)
                .put("quickAccessColumns", quickColumnsDraft)
            it
        }
        if (saved) {
            quickAccessDraft = null
            notice = "دسترسی سریع ذخیره شد."
        }
    }

    /**
     * An account's own non-empty educationUrl takes priority; otherwise the last public server
     * remembered in the store is used.
     */
    fun getServer(): String = data?.settings()?.s("educationUrl")?.takeIf {
        it.isNotEmpty()
    } ?: store.publicServer

    /**
     * Before any account is open, the language comes from the appearance settings cached in the
     * store, so locked screens keep the last account's language.
     */
    fun getLanguage(): String = data?.settings()?.s("language", "fa")
        ?: store.appearanceSettings.s("language", "fa")

    fun touch() {
        lastTouch = System.currentTimeMillis()
    }

    fun go(name: String, id: String = "", kind: String = "", seed: JSONObject? = null) {
        touch()
        stack += Screen(name, id, kind, seed)
        error = ""
    }

    fun tab(name: String) {
        touch()
        stack.clear()
        stack += Screen(name)
        error = ""
    }

    /**
     * Back runs through these cases in order: a first-aid view opened while locked returns to
     * home; a deeper stack pops one screen; a single non-home tab returns to home; on home it
     * returns false so the caller can exit.
     */
    fun back(): Boolean = if (firstAid && data == null && stack.size == 1) {
        firstAid = false
        stack.clear()
        stack += Screen("home")
        true
    } else if (stack.size > 1) {
        stack.removeAt(stack.lastIndex)
        error = ""
        true
    } else if (stack.last().name != "home") {
        tab("home")
        true
    } else false

    /**
     * Runs a UI action as one coroutine with a busy flag; calls made while busy is true are
     * ignored, and failures become the error text.
     */
    fun launch(block: suspend () -> Unit) {
        if (busy) return
        viewModelScope.launch {
            busy = true
            error = ""
            touch()
            try {
                block()
            } catch (actionError: CancellationException) {
                throw actionError
            } catch (actionError: Exception) {
                // The message is passed through errorText, so server keys such as "verify" are
                // shown as readable text.
                error = errorText(actionError.message ?: "انجام نشد؛ دوباره تلاش کنید.")
            } finally {
                busy = false
            }
        }
    }

    /**
     * Maps known server error keys to messages, then translates them into the current language;
     * unknown keys are translated as they are.
     */
    fun errorText(key: String): String = NativeStrings.translate(
        when (key) {
            "verify" -> "کد ورود نادرست یا منقضی است."
            "inactive" -> "اشتراک این حساب فعال نیست."
            "sms_not_configured" -> "سرویس ملی پیامک روی سرور تنظیم نشده است."
            "voice_not_configured" -> "سرویس تماس روی سرور تنظیم نشده است."
            "noReviewedArticle" ->
                "برای این دارو هنوز مطلب بازبینی‌شده روی سرور منتشر نشده است."
            else -> key
        },
        getLanguage()
    )

    suspend fun enter(
        raw: String,
        typed: String,
        create: Boolean,
        remember: Boolean,
        useSaved: Boolean = false,
    ) {
        // With useSaved the password comes from the saved store, and a missing entry fails;
        // otherwise the typed password is used. Both must be at least 8 characters.
        val name = accountName(raw)
        val accountPassword = if (useSaved) {
            withContext(Dispatchers.IO) { passwords.load(name) }
                ?: error("رمز ذخیره‌شده پیدا نشد.")
        } else typed
        require(accountPassword.length >= 8) { "رمز حداقل ۸ نویسه باشد." }
        var envelope = withContext(Dispatchers.IO) { store.read(name) }
        if (envelope == null) {
            // Falls back to the legacy import when the new store has no envelope for this name, so
            // old accounts can still be opened.
            envelope = LegacyImport.read(getApplication(), name)
                .optJSONObject("envelope")
        }
        // Creating requires no existing envelope, and signing in requires one; either mismatch
        // fails before any decryption is attempted.
        require(!(create && envelope != null)) { "این حساب قبلاً وجود دارد؛ ورود به حساب را انتخاب کنید." }
        require(!(!create && envelope == null)) { "حساب پیدا نشد. نام کاربری را بررسی یا پشتیبان را وارد کنید." }
        val opened = withContext(Dispatchers.IO) {
            NativeSession.open(create, accountPassword, store, name, envelope)
        }
        // The previous session is locked, and generation is bumped before the new session is
        // installed, so requests still running for the old account throw on return.
        session?.lock()
        generation += 1
        session = opened
        account = name
        data = opened.data
        healthContent = healthRepository.load(getServer())
        catalog?.applyContent(healthContent)
        store.appearanceSettings = opened.data.settings()
        store.lastAccount = name
        store.autoAccount = if (remember || useSaved) name else ""
        knownAccounts = store.accounts()
        stack.clear()
        stack += Screen("home")
        // Server tokens belong to the previous account, so they are cleared; restoreProSession
        // below may restore the member token from the new account's settings.
        customerToken = ""
        memberToken = ""
        customerName = ""
        memberInfo = null
        firstAid = false
        touch()
        try {
            withContext(Dispatchers.IO) {
                // A failure to save the password is only reported as a notice, because the sign-in
                // itself already succeeded.
                if (remember || useSaved) passwords.save(name, accountPassword)
            }
        } catch (passwordItemError: Exception) {
            notice = "ورود انجام شد، اما ذخیرهٔ رمز انجام نشد. از بخش امنیت دوباره بررسی کنید."
        }
        restoreProSession()
        refreshReminders()
    }

    /**
     * Applies change to a copy of the session data and saves it, returning false when there is no
     * session or the session was swapped during the save.
     */
    suspend fun mutate(change: (JSONObject) -> JSONObject): Boolean {
        writes.withLock {
            // The session is captured under the lock; the identity check after the IO block
            // catches an account switch or lock that happened meanwhile.
            val current = session ?: return false
            val previousServer = getServer()
            val merged = withContext(Dispatchers.IO) {
                // Snooze or taken actions recorded by alarms are merged in first, then
                // acknowledged only after the save succeeds, so a failed save leaves them pending
                // for the next write.
                val owedActions = MedicineAlarms.actions(
                    getApplication(),
                    ReminderPlan.owner(current.account),
                )
                val saved = current.save(change(SnoozeInbox.merge(copyJson(current.data), owedActions)))
                owedActions.forEach { MedicineAlarms.acknowledge(getApplication(), it) }
                saved
            }
            if (session !== current) return false
            data = merged
            store.appearanceSettings = merged.settings()
            // Remembers the account's education server as the public server for use while locked,
            // keeping the old value when the setting is absent.
            store.publicServer = merged.settings().s("educationUrl", store.publicServer)
            if (getServer() != previousServer) {
                healthContent = healthRepository.load(getServer())
                catalog?.applyContent(healthContent)
            }
            // Calls the Locked variant because kotlinx Mutex is not reentrant; refreshReminders
            // would deadlock while writes is held.
            refreshRemindersLocked()
            return true
        }
    }

    suspend fun refreshReminders() {
        writes.withLock { refreshRemindersLocked() }
    }

    /**
     * Must run with writes held. It records owed alarm actions, schedules alarms again from the
     * data, and then publishes status, count and upcoming list for the same session only.
     */
    private suspend fun refreshRemindersLocked() {
        val current = session ?: return
        try {
            withContext(Dispatchers.IO) {
                // Legacy alarms are migrated before scheduling so they are not left alongside the
                // new reminders.
                LegacyAlarms.migrate(getApplication())
                val owedActions = MedicineAlarms.actions(
                    getApplication(),
                    ReminderPlan.owner(current.account),
                )
                if (owedActions.isNotEmpty()) {
                    current.save(SnoozeInbox.merge(copyJson(current.data), owedActions))
                    owedActions.forEach { MedicineAlarms.acknowledge(getApplication(), it) }
                }
                reminders.sync(current.data, current.account)
            }
            // Publishes the saved data only if this session is still current, so a locked or
            // switched account does not get another account's data.
            if (session === current) data = current.data
            if (session === current) reminderError = ""
        } catch (scheduleError: Exception) {
            if (session === current) {
                reminderError = scheduleError.message ?: "زمان‌بندی انجام نشد."
            }
        }
        if (session === current) {
            reminderAccess = reminders.status()
            reminderCount = reminders.count(current.account)
            upcomingReminders = reminders.upcoming(current.account)
        }
    }

    /**
     * Builds the message shown after saving a reminder item, choosing in order: notifications off,
     * scheduling error, no upcoming alarm for prefix, or the time of the first alarm.
     */
    fun reminderSaveMessage(saved: String, prefix: String = ""): String {
        val currentSettings = data?.settings()
        if (currentSettings?.optBoolean("notifications") != true) {
            return "$saved یادآوری حساب خاموش است؛ از تنظیمات روشن کنید."
        }
        if (reminderError.isNotBlank()) {
            return "$saved زمان‌بندی اعلان انجام نشد: $reminderError"
        }
        val next = reminders.upcoming(account, prefix).firstOrNull()
            ?: return "$saved هنوز اعلان آینده‌ای برای این مورد ثبت نشده است؛ تاریخ شروع، پایان و ساعت را بررسی کنید."
        // data is non-null here, because the notifications check above needed its settings to be
        // present.
        val whenText = displayDate(
            Instant.ofEpochMilli(next.optLong("at")).iso(),
            data!!.settings().s("calendar"),
            true,
        )
        return "$saved اولین اعلان: $whenText"
    }

    fun resume() {
        // Applies the same idle rule as the ticker when the app returns: with the default of 5
        // minutes, being away for 5 minutes or more locks; otherwise reminders are refreshed.
        val minutes = data?.settings()?.optInt("autoLockMinutes", 5) ?: 0
        if (minutes > 0 && System.currentTimeMillis() - lastTouch >= minutes * 60_000L) {
            lock()
        } else viewModelScope.launch { refreshReminders() }
    }

    fun lock() {
        tourStep = null
        quickAccessDraft = null
        homeLayoutDraft = null
        // Files exported for sharing in the cache are deleted on lock so they do not outlive the
        // session.
        File(getApplication<Application>().cacheDir, "exports").listFiles()?.forEach { it.delete() }
        generation += 1
        // Both counters are bumped, so running server requests and prescription reads discard
        // their results.
        shareGeneration += 1
        readingPrescription = false
        sharedPrescription = null
        session?.lock()
        session = null
        data = null
        confirm = null
        customerToken = ""
        customerName = ""
        memberToken = ""
        memberInfo = null
        firstAid = false
        error = ""
        stack.clear()
        stack += Screen("home")
    }

    suspend fun beforeExit() {
        // Wait until any pending write has finished.
        writes.withLock { }
        // Reminders are refreshed while the session still exists; after lock,
        // refreshRemindersLocked would return at once.
        refreshReminders()
        lock()
    }

    suspend fun exportBackup(uri: Uri, password: String) {
        val current = session ?: error("وارد حساب شوید.")
        // Snapshots the data first so later edits cannot change the backup while it is being
        // written.
        val snapshot = copyJson(current.data)
        withContext(Dispatchers.IO) {
            writeBackup(snapshot, password, getApplication(), uri)
        }
        notice = "پشتیبان رمزدار ذخیره شد."
    }

    suspend fun importBackup(uri: Uri, password: String, nameRaw: String, replace: Boolean) {
        val name = accountName(nameRaw)
        val text = withContext(Dispatchers.IO) {
            getApplication<Application>().contentResolver.openInputStream(uri)!!.use {
                // Reads at most 85,000,000 bytes, so a huge file cannot be loaded fully into
                // memory.
                String(it.readNBytesLimited(85_000_000), Charsets.UTF_8)
            }
        }
        val envelope = JSONObject(text)
        // Opening the backup with the password validates it before anything is stored; the second
        // element of the pair is zeroed once it is no longer needed.
        val import = withContext(Dispatchers.IO) { openBackup(envelope, password) }
        import.second.fill(0)
        if (!replace) {
            // A new account name must not already exist on disk or in the known list, so an import
            // never overwrites an account.
            require(!(store.exists(name) || name in knownAccounts)) {
                "این نام کاربری وجود دارد. نام تازه‌ای انتخاب کنید."
            }
            // The encrypted envelope is stored as received, so this account then opens with the
            // backup's password.
            withContext(Dispatchers.IO) { store.write(name, envelope) }
            knownAccounts = store.accounts()
            account = name
            notice = "پشتیبان وارد شد؛ با رمز پشتیبان وارد این حساب شوید."
        } else {
            // Replacing is allowed only into the open account, and the backup's data is written
            // through mutate with the current session key.
            require(session?.account == name) { "فقط حساب بازشده قابل جایگزینی است." }
            mutate { import.first }
            notice = "اطلاعات پشتیبان در این حساب بازیابی شد."
        }
    }

    suspend fun changePassword(old: String, new: String) {
        require(new.length >= 8) { "رمز جدید حداقل ۸ نویسه باشد." }
        val current = session ?: error("حساب قفل است.")
        writes.withLock {
            val updated = withContext(Dispatchers.IO) {
                val stored = store.read(current.account) ?: error("حساب پیدا نشد.")
                // Opening the stored envelope with the old password proves that the password is
                // correct; the revision check then refuses to proceed if the stored copy differs
                // from memory.
                VaultCrypto.open(stored, old).second.fill(0)
                require(stored.getLong("revision") == current.data.getLong("revision")) { "اطلاعات تغییر کرده است؛ دوباره وارد شوید." }
                val salt = VaultCrypto.salt()
                val key = VaultCrypto.derive(new, salt)
                // The revision is bumped with the new encryption, for example 7 to 8, so an
                // envelope under the old password can be told apart by its revision.
                val nextData = copyJson(current.data).put("revision", current.data.optLong("revision") + 1)
                try {
                    store.write(
                        current.account,
                        VaultCrypto.encrypt(nextData, key, salt),
                    )
                } catch (error: Exception) {
                    // The newly derived key is zeroed when the write fails, since no session will
                    // own it.
                    key.fill(0)
                    throw error
                }
                current.lock()
                // The saved password is updated only when one existed; if saving the new one
                // fails, the entry is removed so it cannot hold the old password.
                if (passwords.has(current.account)) {
                    runCatching { passwords.save(current.account, new) }.onFailure {
                        runCatching { passwords.remove(current.account) }
                    }
                }
                NativeSession(current.account, salt, key, nextData, store)
            }
            // If the account was switched or locked meanwhile, the new session is locked and
            // dropped instead of installed.
            if (session === current) {
                session = updated
                data = updated.data
            } else updated.lock()
        }
        notice = "رمز تغییر کرد."
    }

    /**
     * Sends a server call and returns its JSON. pro defaults to public and auth defaults to
     * member; pro sends no token, auth sends memberToken, and otherwise customerToken is sent.
     */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        member: Boolean = false,
        public: Boolean = false,
        auth: Boolean = member,
        pro: Boolean = public,
    ): JSONObject {
        val server = getServer()
        val requestGeneration = generation
        val requestToken = if (pro) "" else if (auth) memberToken else customerToken
        val response = withContext(Dispatchers.IO) {
            requestResponse(server, path, method, body, requestToken)
        }
        // A lock, account switch or server change during the call turns the response into a
        // CancellationException, so launch rethrows it instead of showing an error.
        if (requestGeneration != generation || server != getServer()) {
            throw CancellationException("Account changed")
        }
        return response
    }

    suspend fun customerLogin(username: String, password: String, register: Boolean, consent: Boolean) {
        // public=true makes pro true, so the login is sent without a token.
        val response = request(
            "/api/market/login/",
            "POST",
            obj(
                "username" to username,
                "password" to password,
                "register" to register,
                "consent" to consent,
            ),
            public = true,
        )
        customerToken = response.getString("token")
        customerName = response.s("username", username)
    }

    suspend fun customerLogout() {
        try {
            // Sent with the customer token; the finally block clears the local login even when the
            // server call fails.
            request("/api/market/logout/", "POST")
        } finally {
            customerToken = ""
            customerName = ""
        }
    }

    fun clearServerSessions() {
        // Bumps generation so in-flight requests carrying these tokens are discarded.
        generation += 1
        customerToken = ""
        customerName = ""
        clearMember()
    }

    /**
     * Restores the member login saved in the account settings, only when it was saved for the
     * current server.
     */
    suspend fun restoreProSession() {
        val proSession = data?.settings()?.optJSONObject("proSession") ?: return
        if (proSession.s("server") != getServer()) return
        memberToken = proSession.s("access")
        try {
            memberInfo = request("/api/member/account/", member = true)
        } catch (accountError: Exception) {
            if (accountError is CancellationException) throw accountError
            // Without a refresh token, a failed account lookup simply signs the member out
            // locally.
            if (proSession.s("refresh").isBlank()) {
                memberToken = ""
                memberInfo = null
                return
            }
            try {
                val refreshed = request(
                    "/api/member/refresh/",
                    "POST",
                    obj("refreshToken" to proSession.s("refresh")),
                    public = true,
                )
                memberToken = refreshed.s("token")
                memberInfo = request("/api/member/account/", member = true)
                // The refreshed access and refresh tokens are saved back into the settings, so the
                // next unlock starts from them.
                mutate {
                    it.settings().put("proSession", obj(
                        "server" to getServer(),
                        "access" to memberToken,
                        "refresh" to refreshed.s("refreshToken"),
                    ))
                    it
                }
            } catch (refreshError: Exception) {
                // Cancellation propagates; any other refresh failure leaves the member signed out
                // without an error message.
                if (refreshError is CancellationException) throw refreshError
                memberToken = ""
                memberInfo = null
            }
        }
    }

    fun clearMember() {
        memberToken = ""
        memberInfo = null
    }

    suspend fun memberLogin(phone: String, code: String) {
        // Phone and code are reduced to digits before sending, and consent is always sent as true.
        val response = request(
            "/api/member/verify/",
            "POST",
            obj(
                "phone" to phone.digits(),
                "code" to code.digits(),
                "consent" to true,
            ),
            public = true,
        )
        memberToken = response.getString("token")
        // The account details are fetched with the new token to confirm it works; if this fails,
        // the token set above stays in place.
        memberInfo = request("/api/member/account/", member = true)
    }

    override fun onCleared() {
        // Locks the session when the model is destroyed, so it does not outlive the model.
        session?.lock()
        super.onCleared()
    }
}
