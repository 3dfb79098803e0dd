/*
 * Supplies the glyphs and the tool list that the catalog shows for each subject. subjectGlyph
 * matches six fixed subject slugs. sectionGlyph joins subject and section with a slash to build
 * its lookup key, so a glyph is found only when both parts match an entry in SECTION_GLYPHS
 * exactly. For example, ("math", "geometry") gives "math/geometry", which maps to "△", while a
 * mismatch such as "Math" falls back to title.take(1). SECTION_GLYPHS and Tools.all are built once
 * and are only read by the shown code, so callers may use them in any order. Tools.of is the only
 * way the shown code narrows the list to one subject.
 */
package com.mitafen.privera.feature.catalog.presentation

import com.mitafen.privera.navigation.AnalysisRoute
import com.mitafen.privera.navigation.CardsRoute
import com.mitafen.privera.navigation.CircuitRoute
import com.mitafen.privera.navigation.ColumnRoute
import com.mitafen.privera.navigation.CreditRoute
import com.mitafen.privera.navigation.DivisorsRoute
import com.mitafen.privera.navigation.FanoRoute
import com.mitafen.privera.navigation.FractionsRoute
import com.mitafen.privera.navigation.InfoVolumeRoute
import com.mitafen.privera.navigation.IntervalsRoute
import com.mitafen.privera.navigation.IonicRoute
import com.mitafen.privera.navigation.LensRoute
import com.mitafen.privera.navigation.MolarRoute
import com.mitafen.privera.navigation.PeriodicRoute
import com.mitafen.privera.navigation.ProgressionRoute
import com.mitafen.privera.navigation.ProteinRoute
import com.mitafen.privera.navigation.PunnettRoute
import com.mitafen.privera.navigation.QuadraticRoute
import com.mitafen.privera.navigation.RadixRoute
import com.mitafen.privera.navigation.ReactionRoute
import com.mitafen.privera.navigation.RedoxRoute
import com.mitafen.privera.navigation.SolubilityRoute
import com.mitafen.privera.navigation.StatsRoute
import com.mitafen.privera.navigation.SubnetRoute
import com.mitafen.privera.navigation.SystemRoute
import com.mitafen.privera.navigation.TriangleRoute
import com.mitafen.privera.navigation.TrigRoute
import com.mitafen.privera.navigation.TruthRoute
import com.mitafen.privera.navigation.UnitsRoute

/** Glyph for a subject; unknown subjects fall back to the first letter of the title. */
fun subjectGlyph(slug: String, title: String): String = when (slug) {
    "math" -> "Σ"
    "physics" -> "Ω"
    "chemistry" -> "pH"
    "biology" -> "ДНК"
    "russian" -> "Ё"
    "informatics" -> "</>"
    else -> title.take(1)
}

/** Glyph for a section; unknown sections fall back to the first letter of the title. */
fun sectionGlyph(subject: String, section: String, title: String): String =
    SECTION_GLYPHS["$subject/$section"] ?: title.take(1)

// Keyed by "subject/section" slug.
private val SECTION_GLYPHS: Map<String, String> = mapOf(
    // physics
    "physics/intro" to "м", "physics/structure" to "H₂O", "physics/mechanics" to "v",
    "physics/pressure" to "p", "physics/energy" to "A", "physics/thermal" to "t°",
    "physics/electricity" to "I", "physics/magnetism" to "B", "physics/optics" to "n",
    "physics/waves" to "T", "physics/nuclear" to "α", "physics/astronomy" to "*",
    // mathematics
    "math/arithmetic" to "1+2", "math/algebra" to "x+y", "math/geometry" to "△",
    "math/probability" to "P",
    // chemistry
    "chemistry/intro" to "H₂", "chemistry/atom" to "Fe", "chemistry/bond" to "A–B",
    "chemistry/quantity" to "ν", "chemistry/inorganic" to "NaCl", "chemistry/solutions" to "pH",
    "chemistry/reactions" to "→", "chemistry/redox" to "e−", "chemistry/nonmetals" to "S",
    "chemistry/metals" to "Cu", "chemistry/organic" to "C", "chemistry/hydrocarbons" to "CH₄",
    "chemistry/oxygen-organic" to "OH", "chemistry/bio" to "NH₂", "chemistry/tables" to "#",
    // russian
    "russian/phonetics" to "[а]", "russian/lexis" to "сл", "russian/morphemics" to "^",
    "russian/morphology" to "сущ", "russian/spell-root" to "о/а", "russian/spell-prefix" to "пре",
    "russian/spell-suffix" to "-нн-", "russian/spell-letters" to "жи", "russian/spell-joint" to "-",
    "russian/syntax" to "[ ]", "russian/complicated" to ",", "russian/complex" to "[ ],",
    "russian/speech" to "«»", "russian/text" to "¶", "russian/analysis" to "1–4",
    // informatics
    "informatics/information" to "bit", "informatics/coding" to "Кб", "informatics/numbers" to "₁₀",
    "informatics/logic" to "∧∨", "informatics/algorithms" to "→", "informatics/programming" to "{ }",
    "informatics/models" to "o–o", "informatics/data" to "A1", "informatics/computer" to "/",
    "informatics/networks" to "IP",
    // biology
    "biology/science" to "Био", "biology/cell" to "2n", "biology/microbes" to "μ",
    "biology/plants" to "CO₂", "biology/animals" to "Зоо", "biology/human" to "Hb",
    "biology/metabolism" to "АТФ", "biology/reproduction" to "1→2", "biology/genetics" to "Aa",
    "biology/evolution" to "↑", "biology/ecology" to "Эко",
)

/**
 * The full set of shipped tools; [of] picks those of one subject.
 */
object Tools {

    /**
     * Declaration order is display order within a subject, because [of] keeps it. Moving an entry
     * reorders its subject's list, and entries of one subject need not sit together. The glyphs in
     * this list are all distinct short symbol strings, several with non-ASCII characters
     * (superscripts, subscripts, the minus sign in "e−" and "+−+"). Typing one with an ASCII
     * look-alike makes a different glyph, and the shown code does not check that glyphs stay unique.
     * Subject is a free string and [of] matches it exactly, so an entry with a misspelled subject
     * silently drops out of its group. Entries that pass constructed routes such as ColumnRoute()
     * build them once, when the object is first initialised, since [all] is a val. Every caller
     * then shares those instances, just as with the object routes like DivisorsRoute. The three
     * russian tools share CardsRoute and differ only in the string argument, so each needs its own
     * distinct key.
     */
    val all = listOf(
        Tool(
            glyph = "123", subject = "math", title = "Столбик",
            description = "Сложение, вычитание, умножение, деление", route = ColumnRoute(),
        ),
        Tool(
            glyph = "НОД", subject = "math", title = "НОД и НОК",
            description = "Разложение на простые множители, делители, НОД и НОК", route = DivisorsRoute,
        ),
        Tool(
            glyph = "½%", subject = "math", title = "Дроби и проценты",
            description = "Сокращение, общий знаменатель, действия со смешанными числами и проценты — по шагам",
            route = FractionsRoute(),
        ),
        Tool(
            glyph = "x;y", subject = "math", title = "Система уравнений",
            description = "Подстановкой и сложением по шагам, с проверкой и прямыми на графике",
            route = SystemRoute(),
        ),
        Tool(
            glyph = "x²", subject = "math", title = "Квадратное уравнение",
            description = "Дискриминант, корни и проверка теоремой Виета",
            route = QuadraticRoute,
        ),
        Tool(
            glyph = "+−+", subject = "math", title = "Метод интервалов",
            description = "Неравенства с многочленами и дробями: нули, знаки на прямой и ответ промежутками",
            route = IntervalsRoute,
        ),
        Tool(
            glyph = "Σ/n", subject = "math", title = "Среднее, медиана, мода",
            description = "Размах, таблица частот, пропущенное число и дисперсия — по шагам",
            route = StatsRoute(),
        ),
        Tool(
            glyph = "+d·q", subject = "math", title = "Прогрессии",
            description = "n-й член, сумма и номер по любым известным — задача ОГЭ 14",
            route = ProgressionRoute(),
        ),
        Tool(
            glyph = "f′", subject = "math", title = "Анализ функции",
            description = "Монотонность, экстремумы, наибольшее и наименьшее",
            route = AnalysisRoute(),
        ),
        Tool(
            glyph = "sin", subject = "math", title = "Тригонометрическая окружность",
            description = "Тянешь точку — sin, cos, tg, табличные углы и формулы приведения",
            route = TrigRoute,
        ),
        Tool(
            glyph = "₽", subject = "math", title = "Кредиты и вклады",
            description = "Равные платежи, равномерный долг, долг по таблице и вклад — задача ЕГЭ 13",
            route = CreditRoute(),
        ),
        Tool(
            glyph = "△", subject = "math", title = "Решение треугольника",
            description = "Стороны, углы, площадь, радиусы, высоты, медианы и биссектрисы",
            route = TriangleRoute,
        ),
        Tool(
            glyph = "СИ", subject = "physics", title = "Перевод единиц",
            description = "Приставки СИ, км/ч в м/с, градусы в радианы, °C в кельвины — по шагам",
            route = UnitsRoute(),
        ),
        Tool(
            glyph = "1/F", subject = "physics", title = "Линза",
            description = "Построение изображения лучами, формула тонкой линзы и увеличение — собирающая и рассеивающая",
            route = LensRoute,
        ),
        Tool(
            glyph = "U=IR", subject = "physics", title = "Электрическая цепь",
            description = "Последовательное и параллельное соединение: сопротивление, ток и напряжение на каждом участке",
            route = CircuitRoute(),
        ),
        Tool(
            glyph = "₂↔₁₆", subject = "informatics", title = "Системы счисления",
            description = "Перевод между двоичной, восьмеричной, шестнадцатеричной и другими",
            route = RadixRoute(),
        ),
        Tool(
            glyph = "M", subject = "chemistry", title = "Молярная масса",
            description = "По формуле вещества, с массовыми долями элементов",
            route = MolarRoute,
        ),
        Tool(
            glyph = "Fe", subject = "chemistry", title = "Таблица Менделеева",
            description = "Строение атома, электроотрицательность и степени окисления",
            route = PeriodicRoute,
        ),
        Tool(
            glyph = "Р/Н", subject = "chemistry", title = "Таблица растворимости",
            description = "Кислоты, основания и соли: растворимость, формула, название и цвет осадка",
            route = SolubilityRoute,
        ),
        Tool(
            glyph = "ν", subject = "chemistry", title = "Расчёт по уравнению",
            description = "Масса, количество и объём вещества по уравнению реакции",
            route = ReactionRoute,
        ),
        Tool(
            glyph = "e−", subject = "chemistry", title = "Электронный баланс",
            description = "Степени окисления, окислитель и восстановитель, коэффициенты по шагам",
            route = RedoxRoute,
        ),
        Tool(
            glyph = "±", subject = "chemistry", title = "Ионные уравнения",
            description = "Что пишут ионами, полное и сокращённое ионное уравнение, признак реакции",
            route = IonicRoute,
        ),
        Tool(
            glyph = "Ó", subject = "russian", title = "Ударения",
            description = "Орфоэпический список ФИПИ: тап по ударной гласной и повтор по интервалам",
            route = CardsRoute("stress"),
        ),
        Tool(
            glyph = "а|о", subject = "russian", title = "Словарные слова",
            description = "Непроверяемые написания 1–4 классов: выбрать букву и повторять по интервалам",
            route = CardsRoute("dictionary"),
        ),
        Tool(
            glyph = "≈", subject = "russian", title = "Паронимы",
            description = "Список паронимов ФИПИ: слово, верное в сочетании, и повтор по интервалам",
            route = CardsRoute("paronyms"),
        ),
        Tool(
            glyph = "∧∨", subject = "informatics", title = "Таблица истинности",
            description = "По логическому выражению, столбец на каждую операцию",
            route = TruthRoute,
        ),
        Tool(
            glyph = "бит", subject = "informatics", title = "Информационный объём",
            description = "Текст, картинка, звук, передача и пароли: пустое поле находится в степенях двойки",
            route = InfoVolumeRoute(),
        ),
        Tool(
            glyph = "0|1", subject = "informatics", title = "Условие Фано",
            description = "Дерево кода, коды для новых букв, длина слова и расшифровка цепочки — ЕГЭ 4 и ОГЭ 2",
            route = FanoRoute(),
        ),
        Tool(
            glyph = "/24", subject = "informatics", title = "Маска сети",
            description = "Адрес сети, широковещательный, число адресов и маска по адресу сети — задание ЕГЭ 10",
            route = SubnetRoute(),
        ),
        Tool(
            glyph = "F₁", subject = "biology", title = "Решётка Пеннета",
            description = "Гаметы, решётка и расщепление по генотипу и фенотипу",
            route = PunnettRoute,
        ),
        Tool(
            glyph = "АУГ", subject = "biology", title = "Биосинтез белка",
            description = "иРНК, белок и антикодоны, тРНК и шпилька с рамкой считывания — задача ЕГЭ 27",
            route = ProteinRoute,
        ),
    )

    // Scans every entry on each call and returns a new list in declaration order. The comparison
    // is exact and case-sensitive, and a subject with no entries yields an empty list. For
    // example, of("informatics") returns five tools with the number-systems tool first, even
    // though it sits between the physics and chemistry entries, followed by the truth table,
    // information volume, Fano and subnet tools. Likewise, of("physics") returns three tools:
    // units, lens and circuit. The result does not depend on any other call, so repeated calls
    // with the same subject give equal lists.
    fun of(subject: String): List<Tool> = all.filter { it.subject == subject }
}
