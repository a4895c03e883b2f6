package com.norvavex.bronline.neizzir.fragments.handling

/** Вид значения колонки. */
enum class HandlingKind {
    /** Дробное число. */
    DECIMAL,

    /** Целое число. */
    INTEGER,

    /** Шестнадцатеричное значение. */
    HEX,

    /** Слово из словаря. */
    CHOICE,
}
