/*
 * Writes launch and device-check diagnostics to SupportJournal, and every public entry except
 * explain returns early when the journal is inactive. launchCancelled walks the exception's cause
 * chain and records the frames from the app's own package. When that chain holds a
 * ResourcePathException, pathProblem checks the requested path one segment at a time against the
 * file system. explain turns a server refusal string into a user hint, and securityOutcomeMessage
 * uses it.
 */
package com.norvavex.bronline.neizzir.support

import android.util.Log
import com.norvavex.bronline.neizzir.activities.main.util.ResourcePathException
import java.io.File
import java.nio.file.Files

/**
 * Диагностика запуска для журнала поддержки.
 */
object SupportTrace {

	/** Свои фреймы, по которым можно понять где сыпанулось. */
	private const val OWN = "com.norvavex.bronline.neizzir"

	private const val TAG = "NEIZZIR.Support"

	/** Этапы запуска. */
	@JvmStatic
	fun launch(stage: String, fields: Map<String, Any?> = emptyMap()) {
		// The check comes before Log.i, so nothing reaches logcat either while the journal is off.
		if (!SupportJournal.isActive()) return
		Log.i(TAG, "$stage $fields")
		SupportJournal.event(stage, fields = fields)
	}

	/** Исход проверки устройства. */
	@JvmStatic
	fun securityStatus(status: Int, premium: Boolean, reason: String?) {
		if (!SupportJournal.isActive()) return
		SupportJournal.event(
			stage = "J2_security_status",
			fields = mapOf("status" to status, "premium" to premium, "reason" to (reason ?: "")),
		)
	}

	/**
	 * Именованный шаг диагностики без исключения.
	 */
	@JvmStatic
	fun note(stage: String, detail: String) {
		if (!SupportJournal.isActive()) return
		SupportJournal.event(stage, fields = mapOf("detail" to detail))
	}

	/**
	 * Разобрать причину отказа сервера в понятную подсказку пользователю.
	 */
	fun explain(reason: String): String {
		// Only the first match counts: "registration denied code=5" gives code "5", which selects
		// the revoked-certificate hint.
		val code = Regex("registration denied code=(\\d+)").find(reason)?.groupValues?.get(1)
		// Order matters. "Android ID blank" must come before "Android ID", which also matches it.
		// Code branches come before network substrings, so a reason holding both a code and
		// "timeout" gets the code hint.
		return when {
			reason.contains("Android ID blank") ->
				"система скрывает от лаунчера идентификатор устройства (отдаёт нули)"
			reason.contains("Android ID") ->
				"не удалось прочитать идентификатор устройства либо он подменён"
			code == "4" ->
				"Android вписал в подтверждение ключа не то приложение; обычно помогает перезагрузка телефона"
			code == "5" ->
				"сертификат подтверждения этого устройства отозван, сервер такие устройства не принимает"
			code == "1" ->
				"сервер не принял цепочку сертификатов устройства"
			code != null ->
				"сервер не принял ключ устройства (код $code)"
			reason.contains("connect failed") || reason.contains("timeout")
				|| reason.contains("recv ") || reason.contains("send ") || reason.contains("tcp ") ->
				"нет связи с сервером проверки устройства (порт 4041): её обрывает сеть, VPN или блокировщик"
			reason.contains("integrity") || reason.contains("library") ->
				"не пройдена проверка библиотек и среды"
			reason.isBlank() || reason == "unavailable" ->
				"причина не получена"
			else -> "сервер авторизации отказал: $reason"
		}
	}

	/**
	 * Поясняющее сообщение при отказе проверки устройства (статусы 10 и 20), либо
	 * `null`, если журнал выключен или статус другой.
	 */
	@JvmStatic
	fun securityOutcomeMessage(status: Int, reason: String?): String? {
		if (!SupportJournal.isActive()) return null
		if (status != 10 && status != 20) return null
		return "Поддержка: устройство не подтверждено, Premium-функции в игре работать не " +
			"будут. Причина: ${explain(reason.orEmpty())}. Нажмите «Поддержка» и отправьте отчёт."
	}

	/**
	 * Где сорвалось, а не только чем.
	 */
	@JvmStatic
	fun launchCancelled(stage: String, error: Throwable) {
		if (!SupportJournal.isActive()) return
		// Any failure while building the diagnostics is swallowed, so reporting a cancellation
		// never throws itself.
		runCatching {
			// Takes at most six throwables, the error plus up to five causes, which also bounds a
			// cause chain that loops back on itself.
			val chain = generateSequence(error) { it.cause }.take(6).toList()
			// Frames from every throwable in the chain are filtered by the OWN prefix and capped
			// at six, giving for example "Loader.open:42 < Main.start:10".
			val own = chain.asSequence()
				.flatMap { it.stackTrace.asSequence() }
				.filter { it.className.startsWith(OWN) }
				.take(6)
				.joinToString(" < ") {
					"${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
				}
			// Only the direct cause is recorded, or an empty string when there is none.
			val cause = chain.getOrNull(1)?.let { "${it.javaClass.name}: ${it.message.orEmpty()}" } ?: ""
			SupportJournal.event(
				stage = "P9_launch_cancelled",
				ok = false,
				fields = mapOf("at" to stage, "cls" to error.javaClass.name, "msg" to (error.message ?: ""), "cause" to cause, "frames" to own),
			)
			Log.e(TAG, "P9_launch_cancelled at=$stage", error)
			// Разбор пути, если в цепочке есть ResourcePathException.
			chain.firstNotNullOfOrNull { it as? ResourcePathException }?.let { pathProblem(it) }
		}
	}

	/**
	 * Разбор запрошенного пути по частям: где он расходится с файловой системой.
	 */
	private fun pathProblem(problem: ResourcePathException) {
		val root = problem.root
		SupportJournal.event(
			stage = "P8_path_root",
			fields = mapOf(
				"path" to root.path.takeLast(150),
				"canonical" to runCatching { root.canonicalPath }.getOrDefault("?").takeLast(150),
				"requested" to problem.path.takeLast(150),
			),
		)
		Log.e(TAG, "P8_path_root root=${root.path} canonical=${runCatching { root.canonicalPath }.getOrNull()} " +
		"requested=${problem.path}")
		// The walk starts from the canonical root and falls back to the raw root if
		// canonicalization throws.
		var current = runCatching { root.canonicalFile }.getOrDefault(root)
		// Each '/'-separated segment produces one P8_path_part event with a zero-based index;
		// empty segments from doubled or leading slashes are walked too.
		problem.path.split('/').forEachIndexed { index, name ->
			val parent = current
			current = File(current, name)
			// "?" on failure, which makes "same" false.
			val canonical = runCatching { current.canonicalPath }.getOrDefault("?")
			val link = runCatching { Files.isSymbolicLink(current.toPath()) }.getOrDefault(false)
			// Соседи под этим именем без учёта регистра.
			val stored = runCatching {
				// list() returns null when the parent is not a readable directory, and that gives
				// an empty list; any matches show how the name is actually spelled on disk.
				parent.list()?.filter { it.equals(name, ignoreCase = true) }
			}.getOrNull() ?: emptyList()
			// caseOnly flags a canonical path that differs from the absolute one only in letter
			// case, such as ".../Data" against ".../data".
			val fields = mapOf(
				"index" to index,
				"name" to name.take(150),
				"exists" to current.exists(),
				"dir" to current.isDirectory,
				"link" to link,
				"same" to (canonical == current.absolutePath),
				"caseOnly" to (canonical != current.absolutePath && canonical.equals(current.absolutePath, ignoreCase = true)),
				"stored" to stored.joinToString("|").take(150),
				"canonical" to if (canonical == current.absolutePath) "" else canonical.takeLast(150),
			)
			SupportJournal.event("P8_path_part", fields = fields)
			// Logcat gets the full canonical path, while the journal keeps only its last 150
			// characters.
			Log.e(TAG, "P8_path_part $fields full=$canonical")
		}
	}
}
