package com.norvavex.bronline.neizzir.fragments.handling

/** Одна модель машины из списка: номер, имя модели и тип. */
class HandlingModel(
    val id: Int,
    val model: String,
    val type: String,
)
