/*
 * Lists the content packages shipped with the app, each as an id and a bundled version, and
 * decides for one package whether its bundled copy should be imported. The decision reads the
 * installed state through PackageDao over the shared database. A package is installed when it is
 * absent, when its installed version is older, or when hasStrippedSolutions reports stripped
 * solutions in it. Otherwise it is left alone.
 */
package com.mitafen.privera.core.content

import com.mitafen.privera.core.db.PackageDao
import com.mitafen.privera.core.db.SharedDatabase

/** Пакеты, поставляемые с приложением (files/content/<id>.json). */
internal val BUNDLED_PACKAGES = listOf(
    BundledPackage("math-4", version = 14),
    BundledPackage("math-5", version = 23),
    BundledPackage("math-6", version = 17),
    BundledPackage("math-7", version = 33),
    BundledPackage("math-8", version = 17),
    BundledPackage("math-9", version = 22),
    BundledPackage("math-10", version = 16),
    BundledPackage("math-11", version = 16),
    BundledPackage("chem-8", version = 16),
    BundledPackage("chem-9", version = 14),
    BundledPackage("chem-10", version = 10),
    BundledPackage("chem-11", version = 12),
    BundledPackage("rus-5", version = 16),
    BundledPackage("rus-6", version = 14),
    BundledPackage("rus-7", version = 10),
    BundledPackage("rus-8", version = 12),
    BundledPackage("rus-9", version = 11),
    BundledPackage("rus-10", version = 11),
    BundledPackage("rus-11", version = 12),
    BundledPackage("physics-7", version = 18),
    BundledPackage("physics-8", version = 19),
    BundledPackage("physics-9", version = 18),
    BundledPackage("physics-10", version = 19),
    BundledPackage("physics-11", version = 15),
    BundledPackage("inf-7", version = 13),
    BundledPackage("inf-8", version = 7),
    BundledPackage("inf-9", version = 8),
    BundledPackage("inf-10", version = 7),
    BundledPackage("inf-11", version = 8),
    BundledPackage("bio-5", version = 9),
    BundledPackage("bio-6", version = 13),
    BundledPackage("bio-7", version = 13),
    BundledPackage("bio-8", version = 14),
    BundledPackage("bio-9", version = 21),
    BundledPackage("bio-10", version = 9),
    BundledPackage("bio-11", version = 4),
)

/**
 * Ставить ли бандловую версию: пакет не установлен, установлена более
 * старая версия или в установленном пакете остались урезанные решения.
 */
internal suspend fun shouldInstall(
    sharedDatabase: SharedDatabase,
    packageId: String,
    bundledVersion: Int,
): Boolean {
    val packages = PackageDao(sharedDatabase)
    // A null version means the package is not installed yet, so the elvis returns true before any
    // comparison.
    val installed = packages.versionOf(packageId) ?: return true
    // For example, if math-7 is bundled at 33 and installed at 30, this returns true. If it is
    // installed at 33 or higher, the check falls through to the next line.
    if (installed < bundledVersion) return true
    // An equal or newer installed version is still replaced when stripped solutions remain in it.
    return packages.hasStrippedSolutions(packageId)
}
