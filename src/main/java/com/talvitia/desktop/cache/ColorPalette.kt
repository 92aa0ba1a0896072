/*
 * Builds a fixed, ordered list of 35 colour swatches with Russian and English labels, and decides
 * whether text over a swatch should be dark or light. Fourteen hues each give a bright and a deep
 * shade, followed by seven neutrals. prefersDarkText runs relativeLuminance on the background and
 * on a fixed dark text colour, then compares the two contrast ratios.
 */
package com.talvitia.desktop.cache

object ColorPalette {
    data class Swatch(val argb: Long, val ru: String, val en: String)

    // Каждый цвет задан парой оттенков: яркий и глубокий.
    private val namedColors: List<Triple<String, String, Pair<Long, Long>>> = listOf(
        Triple("красный", "red", 0xFFFF4D4DL to 0xFFB3202AL),
        Triple("оранжевый", "orange", 0xFFFF8A1FL to 0xFFB85A00L),
        Triple("жёлтый", "yellow", 0xFFFFD60AL to 0xFFA38200L),
        Triple("лайм", "lime", 0xFFB4E61DL to 0xFF5C8A0AL),
        Triple("зелёный", "green", 0xFF3DDC57L to 0xFF1E8A38L),
        Triple("мята", "mint", 0xFF1FE0A0L to 0xFF0E8A63L),
        Triple("голубой", "cyan", 0xFF22D3EEL to 0xFF0F7FA3L),
        Triple("лазурный", "azure", 0xFF4DA6FFL to 0xFF1F67B8L),
        Triple("синий", "blue", 0xFF3F6BFFL to 0xFF2A3FB0L),
        Triple("фиолетовый", "violet", 0xFF7B5CFFL to 0xFF4B33B0L),
        Triple("пурпурный", "purple", 0xFFB25CFFL to 0xFF7A2FB0L),
        Triple("маджента", "magenta", 0xFFF04BE0L to 0xFFA526A0L),
        Triple("розовый", "pink", 0xFFFF4FA3L to 0xFFB3246BL),
        Triple("коричневый", "brown", 0xFFC98F62L to 0xFF7A4A2AL),
    )

    private val neutralColors: List<Triple<String, String, Long>> = listOf(
        Triple("белый", "white", 0xFFFFFFFFL),
        Triple("светло-серый", "light grey", 0xFFD5D9E0L),
        Triple("серый", "grey", 0xFFAEB4BFL),
        Triple("стально-серый", "steel grey", 0xFF7B8290L),
        Triple("тёмно-серый", "dark grey", 0xFF4B515DL),
        Triple("графитовый", "graphite", 0xFF262B34L),
        Triple("чёрный", "black", 0xFF000000L),
    )

    // Цвета идут группами по семь: сначала яркие оттенки группы, затем глубокие; в конце — нейтральные.
    val swatches: List<Swatch> = buildList {
        // With 14 hues, chunked(7) gives two rows, so the order is seven bright, seven deep, seven
        // bright, seven deep, then the neutrals.
        namedColors.chunked(7).forEach { row ->
            row.forEach { (ru, en, shades) ->
                add(Swatch(shades.first, "$ru, яркий", "$en, bright"))
            }
            row.forEach { (ru, en, shades) ->
                add(Swatch(shades.second, "$ru, глубокий", "$en, deep"))
            }
        }
        // Neutral labels get no bright or deep suffix.
        neutralColors.forEach { (name, english, value) ->
            add(Swatch(value, name, english))
        }
    }

    /**
     * Converts each 8-bit sRGB channel to linear light and weights the channels. The weights sum
     * to 1, so white gives 1.0 and black gives 0.0.
     */
    fun relativeLuminance(argb: Long): Double {
        fun linearChannel(value: Long, shift: Int): Double {
            // Alpha in bits 24–31 is masked off, so transparency has no effect on the result.
            val channel = ((value shr shift) and 0xFF) / 255.0
            return if (channel <= 0.03928) {
                channel / 12.92
            } else {
                Math.pow((channel + 0.055) / 1.055, 2.4)
            }
        }
        return 0.2126 * linearChannel(argb, 16) +
            0.7152 * linearChannel(argb, 8) +
            0.0722 * linearChannel(argb, 0)
    }

    fun prefersDarkText(argb: Long): Boolean {
        val luminance = relativeLuminance(argb)
        val dark = 0xFF10131AL
        val contrastDark = (luminance + 0.05) / (relativeLuminance(dark) + 0.05)
        // 1.05 is white's luminance of 1.0 plus 0.05. On black, contrastLight is 21 while
        // contrastDark is below 1, so the result is false. A tie also returns false.
        val contrastLight = 1.05 / (luminance + 0.05)
        return contrastDark > contrastLight
    }
}
