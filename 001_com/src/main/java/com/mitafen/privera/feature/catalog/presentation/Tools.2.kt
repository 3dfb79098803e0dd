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

/**
 * The full set of shipped tools; [of] picks those of one subject.
 */
object Tools {

    /**
     * Declaration order is display order within a subject, because [of] keeps it. Moving an entry
     * reorders its subject's list, and entries of one subject need not sit together. The ids in
     * this list are all distinct short symbol strings, several with non-ASCII characters
     * (superscripts, subscripts, the minus sign in "e−" and "+−+"). Typing one with an ASCII
     * look-alike makes a different id, and the shown code does not check that ids stay unique.
     * Subject is a free string and [of] matches it exactly, so an entry with a misspelled subject
     * silently drops out of its group. Entries that pass constructed routes such as ColumnRoute()
     * build them once, when the object is first initialised, since [all] is a val. Every caller
     * then shares those instances, just as with the object routes like DivisorsRoute. The three
     * russian tools share CardsRoute and differ only in the string argument, so each needs its own
     * distinct key.
     */
    val all = listOf(
        Tool(
            id = "123", subject = "math", title = "Столбик",
            summary = "Сложение, вычитание, умножение, деление", route = ColumnRoute(),
        ),
        Tool(
            id = "НОД", subject = "math", title = "НОД и НОК",
            summary = "Разложение на простые множители, делители, НОД и НОК", route = DivisorsRoute,
        ),
        Tool(
            id = "½%", subject = "math", title = "Дроби и проценты",
            summary = "Сокращение, общий знаменатель, действия со смешанными числами и проценты — по шагам",
            route = FractionsRoute(),
        ),
        Tool(
            id = "x;y", subject = "math", title = "Система уравнений",
            summary = "Подстановкой и сложением по шагам, с проверкой и прямыми на графике",
            route = SystemRoute(),
        ),
        Tool(
            id = "x²", subject = "math", title = "Квадратное уравнение",
            summary = "Дискриминант, корни и проверка теоремой Виета",
            route = QuadraticRoute,
        ),
        Tool(
            id = "+−+", subject = "math", title = "Метод интервалов",
            summary = "Неравенства с многочленами и дробями: нули, знаки на прямой и ответ промежутками",
            route = IntervalsRoute,
        ),
        Tool(
            id = "Σ/n", subject = "math", title = "Среднее, медиана, мода",
            summary = "Размах, таблица частот, пропущенное число и дисперсия — по шагам",
            route = StatsRoute(),
        ),
        Tool(
            id = "+d·q", subject = "math", title = "Прогрессии",
            summary = "n-й член, сумма и номер по любым известным — задача ОГЭ 14",
            route = ProgressionRoute(),
        ),
        Tool(
            id = "f′", subject = "math", title = "Анализ функции",
            summary = "Монотонность, экстремумы, наибольшее и наименьшее",
            route = AnalysisRoute(),
        ),
        Tool(
            id = "sin", subject = "math", title = "Тригонометрическая окружность",
            summary = "Тянешь точку — sin, cos, tg, табличные углы и формулы приведения",
            route = TrigRoute,
        ),
        Tool(
            id = "₽", subject = "math", title = "Кредиты и вклады",
            summary = "Равные платежи, равномерный долг, долг по таблице и вклад — задача ЕГЭ 13",
            route = CreditRoute(),
        ),
        Tool(
            id = "△", subject = "math", title = "Решение треугольника",
            summary = "Стороны, углы, площадь, радиусы, высоты, медианы и биссектрисы",
            route = TriangleRoute,
        ),
        Tool(
            id = "СИ", subject = "physics", title = "Перевод единиц",
            summary = "Приставки СИ, км/ч в м/с, градусы в радианы, °C в кельвины — по шагам",
            route = UnitsRoute(),
        ),
        Tool(
            id = "1/F", subject = "physics", title = "Линза",
            summary = "Построение изображения лучами, формула тонкой линзы и увеличение — собирающая и рассеивающая",
            route = LensRoute,
        ),
        Tool(
            id = "U=IR", subject = "physics", title = "Электрическая цепь",
            summary = "Последовательное и параллельное соединение: сопротивление, ток и напряжение на каждом участке",
            route = CircuitRoute(),
        ),
        Tool(
            id = "₂↔₁₆", subject = "informatics", title = "Системы счисления",
            summary = "Перевод между двоичной, восьмеричной, шестнадцатеричной и другими",
            route = RadixRoute(),
        ),
        Tool(
            id = "M", subject = "chemistry", title = "Молярная масса",
            summary = "По формуле вещества, с массовыми долями элементов",
            route = MolarRoute,
        ),
        Tool(
            id = "Fe", subject = "chemistry", title = "Таблица Менделеева",
            summary = "Строение атома, электроотрицательность и степени окисления",
            route = PeriodicRoute,
        ),
        Tool(
            id = "Р/Н", subject = "chemistry", title = "Таблица растворимости",
            summary = "Кислоты, основания и соли: растворимость, формула, название и цвет осадка",
            route = SolubilityRoute,
        ),
        Tool(
            id = "ν", subject = "chemistry", title = "Расчёт по уравнению",
            summary = "Масса, количество и объём вещества по уравнению реакции",
            route = ReactionRoute,
        ),
        Tool(
            id = "e−", subject = "chemistry", title = "Электронный баланс",
            summary = "Степени окисления, окислитель и восстановитель, коэффициенты по шагам",
            route = RedoxRoute,
        ),
        Tool(
            id = "±", subject = "chemistry", title = "Ионные уравнения",
            summary = "Что пишут ионами, полное и сокращённое ионное уравнение, признак реакции",
            route = IonicRoute,
        ),
        Tool(
            id = "Ó", subject = "russian", title = "Ударения",
            summary = "Орфоэпический список ФИПИ: тап по ударной гласной и повтор по интервалам",
            route = CardsRoute("stress"),
        ),
        Tool(
            id = "а|о", subject = "russian", title = "Словарные слова",
            summary = "Непроверяемые написания 1–4 классов: выбрать букву и повторять по интервалам",
            route = CardsRoute("dictionary"),
        ),
        Tool(
            id = "≈", subject = "russian", title = "Паронимы",
            summary = "Список паронимов ФИПИ: слово, верное в сочетании, и повтор по интервалам",
            route = CardsRoute("paronyms"),
        ),
        Tool(
            id = "∧∨", subject = "informatics", title = "Таблица истинности",
            summary = "По логическому выражению, столбец на каждую операцию",
            route = TruthRoute,
        ),
        Tool(
            id = "бит", subject = "informatics", title = "Информационный объём",
            summary = "Текст, картинка, звук, передача и пароли: пустое поле находится в степенях двойки",
            route = InfoVolumeRoute(),
        ),
        Tool(
            id = "0|1", subject = "informatics", title = "Условие Фано",
            summary = "Дерево кода, коды для новых букв, длина слова и расшифровка цепочки — ЕГЭ 4 и ОГЭ 2",
            route = FanoRoute(),
        ),
        Tool(
            id = "/24", subject = "informatics", title = "Маска сети",
            summary = "Адрес сети, широковещательный, число адресов и маска по адресу сети — задание ЕГЭ 10",
            route = SubnetRoute(),
        ),
        Tool(
            id = "F₁", subject = "biology", title = "Решётка Пеннета",
            summary = "Гаметы, решётка и расщепление по генотипу и фенотипу",
            route = PunnettRoute,
        ),
        Tool(
            id = "АУГ", subject = "biology", title = "Биосинтез белка",
            summary = "иРНК, белок и антикодоны, тРНК и шпилька с рамкой считывания — задача ЕГЭ 27",
            route = ProteinRoute,
        ),
    )

    /**
     * Exact, case-sensitive match against the subject literals in [all], so a subject with no
     * tools, or one spelled differently, gives an empty list rather than an error. The filter
     * keeps list order, and the subjects are not contiguous in [all]: "informatics" yields the
     * number-systems tool first, then the truth table, information volume, Fano condition and
     * subnet mask, in that order. A new list is built on every call by scanning all entries.
     */
    fun of(subject: String): List<Tool> = all.filter { it.subject == subject }
}
