/*
 * Renders the launcher status into a TextView. It joins the version, the assembly text cut after
 * the "ТГК создателя сборки" line, the download count, the online count when known, and the key
 * status from filesDir/NEIZZIR/status.txt. The first quoted https URL in that text is pulled out
 * and removed. Spans then make the labels bold grey, color the key status, and turn the "ТГК
 * создателя сборки" label into a tap that opens the URL. A LinkMovementMethod is installed last so
 * the clickable span receives taps.
 */
package com.norvavex.bronline.neizzir.activities.main.status

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.norvavex.bronline.neizzir.activities.main.updates.readLocalLauncherVersionText
import java.io.File

/**
 * Формирует текст статуса лаунчера: версия, текст сборки, число загрузок,
 * онлайн и статус ключа, с выделением заголовков и кликабельной ссылкой.
 */
object LauncherStatusFormatter {

    fun fill(
        context: Context,
        textView: TextView,
        textFromFile: String?,
        androidIdCount: Int?,
        onlineCount: Int?
    ) {
        val launcherVersion = readLocalLauncherVersionText(context)

        // Сохраняем только до "ТГК создателя сборки"
        val processedTextFromFile = textFromFile?.trimTextAfterTGC() ?: ""

        // A null or blank assembly text drops out through filterNotNull, and an unknown download
        // count shows as "—".
        val baseText = listOf(
            "Версия лаунчера: $launcherVersion",
            processedTextFromFile.trim().takeIf { it.isNotEmpty() },
            "Загрузок лаунчера: ${androidIdCount ?: "—"}"
        ).filterNotNull().joinToString("\n")

        // Извлекаем ссылку в кавычках из текста
        val linkUrl = "\"(https://[^\"]+)\"".toRegex().find(baseText)?.groupValues?.get(1)

        // Удаляем кавычки и ссылку из текста для отображения
        val displayText = if (linkUrl != null) {
            baseText.replace("\"$linkUrl\"", "")
        } else {
            baseText
        }

        val linkTextPart = "ТГК создателя сборки"
        val keyStatusText = readKeyStatus(context)

        var fullText = displayText

        // The online line appears only when the count is known, but the key status line is always
        // added.
        if (onlineCount != null) {
            fullText += "\nОнлайн лаунчера: $onlineCount"
        }

        fullText += "\nСтатус ключа: $keyStatusText"

        val spannable = SpannableString(fullText)
        val labelColor = Color.parseColor("#808080")

        val boldLabels = listOf(
            "Версия лаунчера:",
            "Сборка:",
            "Загрузок лаунчера:",
            "Онлайн лаунчера:",
            "Статус ключа:"
        )

        // indexOf finds only the first occurrence, so each label is styled once, and a label
        // missing from the text is skipped. The bold and grey spans cover the same range, colon
        // included.
        boldLabels.forEach { label ->
            val start = fullText.indexOf(label)
            if (start >= 0) {
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + label.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Применяем цвет только к тексту до двоеточия, включая двоеточие
                spannable.setSpan(
                    ForegroundColorSpan(labelColor),
                    start,
                    start + label.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // Подсвечиваем статус ключа зеленым для Premium и оранжевым для Free
        if (keyStatusText == "Премиум") {
            // The Premium word is colored green and made bold at its first occurrence in the full
            // text, which is where it is searched for.
            val start = fullText.indexOf(keyStatusText)
            if (start >= 0) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#22C55E")), // Зеленый для Premium
                    start,
                    start + keyStatusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + keyStatusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } else if (keyStatusText == "Обычный") {
            // Likewise, the Free word is colored orange and made bold at its first occurrence.
            val start = fullText.indexOf(keyStatusText)
            if (start >= 0) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#F59E0B")), // Оранжевый для Free
                    start,
                    start + keyStatusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    start,
                    start + keyStatusText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // Обрабатываем только если есть ссылка
        if (linkUrl != null) {
            // The clickable span needs both a URL and the label text. The label survives because
            // the trimming keeps the line that contains it.
            val start = fullText.indexOf(linkTextPart)
            if (start >= 0) {
                val end = start + linkTextPart.length

                spannable.setSpan(
                    object : ClickableSpan() {
                        // Opens the extracted URL with ACTION_VIEW from the context passed to
                        // `fill`.
                        override fun onClick(widget: View) {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(linkUrl)
                                )
                            )
                        }

                        // Replaces the default link look: no underline, teal color and a bold
                        // face.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                            ds.color = Color.parseColor("#00E5CC")
                            ds.typeface = Typeface.DEFAULT_BOLD
                        }
                    },
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        textView.text = spannable
        // Without this movement method, ClickableSpan never receives touch events.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Сохраняет текст только до первой упоминания "ТГК создателя сборки"
     * включая строку с этим текстом
     */
    private fun String.trimTextAfterTGC(): String {
        // Each kept line gets a "\n", including the line with the marker. With no marker the whole
        // text comes back with a trailing newline, which `fill` trims.
        val lines = this.lines()
        val resultLines = StringBuilder()

        for (l in lines) {
            resultLines.append(l).append("\n")

            // Если нашли строку с "ТГК создателя сборки", останавливаемся
            if (l.contains("ТГК создателя сборки")) {
                break
            }
        }

        return resultLines.toString()
    }

    private fun readKeyStatus(context: Context): String {
        val statusFile = File(
            File(
                context.filesDir,
                "NEIZZIR"
            ),
            "status.txt"
        )
        // A missing or unreadable file gives "", which maps to "Неизвестен".
        val rawStatus = if (statusFile.exists()) {
            runCatching { statusFile.readText().trim() }.getOrDefault("")
        } else {
            ""
        }
        // Only an exact, case-sensitive "Premium" or "Free" after trimming is recognised.
        return when (rawStatus) {
            "Premium" -> "Премиум"
            "Free" -> "Обычный"
            else -> "Неизвестен"
        }
    }
}
