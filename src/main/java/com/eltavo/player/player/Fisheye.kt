package com.eltavo.player.player

import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Fisheye — виртуальная камера поверх кадра рыбьего глаза.
 *
 * Параметры:
 *  mount       — ceiling | floor | wall (ориентация установки)
 *  lens_fov    — угол линзы рыбий глаз, 90..240° (по умолч 180)
 *  rotation    — поворот картинки, градусы (нормализуется в -180..180)
 *  cx/cy       — центр круга рыбьего глаза, 0..1
 *  r           — радиус круга рыбьего глаза, 0.05..1.5
 *  pan/tilt    — направление взгляда виртуальной камеры (градусы)
 *  zoom        — угол обзора виртуальной камеры, 20..120° (по умолч 80)
 */
object Fisheye {
    /** Допустимый диапазон zoom. */
    const val ZOOM_MIN = 20.0
    const val ZOOM_MAX = 120.0

    /** Соотношение сторон вывода (w/h), 16:9. */
    const val OUTPUT_ASPECT = 16f / 9f

    private val MOUNTS = setOf("ceiling", "floor", "wall")

    data class Settings(
        val mount: String = "ceiling",
        val lensFov: Double = 180.0,
        val rotation: Double = 0.0,
        val cx: Double = 0.5,
        val cy: Double = 0.5,
        val r: Double = 0.50,
        val pan: Double = 0.0,
        val tilt: Double = 55.0,
        val zoom: Double = 80.0,
        /** Флаг touch из пейлоада. */
        val touch: Boolean = false,
    )

    /**
     * Вью одной цели показа.
     *  • saved    — якорь (настройки с сервера); reset() возвращает к нему.
     *               Local edits don't become the new default.
     *  • [contentId] — идентификатор контента, к которому относится вью.
     */
    class View(saved: Settings, val contentId: String?) {
        /** Слушатель изменений; вызывается после каждого set/reset/resave. */
        @Volatile var onChange: (() -> Unit)? = null

        @Volatile var saved: Settings = saved
            private set
        @Volatile var current: Settings = saved
            private set

        /**
         * Применить новый pan/tilt/zoom (null — оставить текущее значение)
         * с ограничениями [withView] и вызвать [onChange].
         */
        fun set(pan: Double?, tilt: Double?, zoom: Double?) {
            // The snapshot is read once, so every null falls back to values from the same
            // settings. onChange runs after current is assigned.
            val c = current
            current = withView(c, pan ?: c.pan, tilt ?: c.tilt, zoom ?: c.zoom)
            onChange?.invoke()
        }

        /** Вернуть к якорю `saved`, разослать onChange. */
        fun reset() {
            current = saved
            onChange?.invoke()
        }

        /** Заменить якорь и сбросить к нему. */
        fun resave(s: Settings) {
            // Both fields are replaced, so earlier local edits are dropped.
            saved = s
            current = s
            onChange?.invoke()
        }

        /** Drag в долях окна → градусы: по горизонтали через zoom,
         *  по вертикали через вертикальный угол обзора (zoom с учётом
         *  OUTPUT_ASPECT). Для floor знаки обоих направлений обратные. */
        fun drag(dxFrac: Double, dyFrac: Double) {
            val c = current
            val dxDeviation = c.zoom * dxFrac
            // This is the same vertical angle that project uses, so a drag of the full window
            // height moves tilt by the whole visible height.
            val vertFov = 2.0 * Math.toDegrees(
                atan(tan(rad(c.zoom) / 2.0) / OUTPUT_ASPECT),
            )
            val dyDeviation = vertFov * dyFrac
            val sx = if (c.mount == "floor") 1.0 else -1.0  // ceiling/wall: -1
            val sy = if (c.mount == "floor") -1.0 else 1.0  // ceiling/wall: +1
            set(
                pan  = c.pan  + sx * dxDeviation,
                tilt = c.tilt + sy * dyDeviation,
                zoom = null,
            )
        }

        /** Pinch: масштаб ограничен [0.2..5]; scale <= 0 или ≈1 игнорируется. */
        fun pinch(scale: Double) {
            // A scale above 1 narrows zoom, which magnifies the picture. Zoom 80 with scale 2
            // becomes 40; scale is clamped to 0.2..5 here, and withView then clamps zoom to
            // 20..120.
            if (scale <= 0.0 || kotlin.math.abs(scale - 1.0) < 1e-6) return
            set(
                pan  = null,
                tilt = null,
                zoom = current.zoom / max(0.2, min(5.0, scale)),
            )
        }
    }

    data class Basis(val d: DoubleArray, val right: DoubleArray, val up: DoubleArray)

    private fun parseNum(j: JSONObject, key: String, def: Double): Double =
        when (val v = j.opt(key)) {
            is Number -> v.toDouble()
            is String -> v.trim().toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() } ?: def

    /** Парсит блок "fisheye" пейлоада; null если его нет. Углы нормализуются. */
    fun parse(j: JSONObject?): Settings? {
        j ?: return null
        // An unknown or absent mount falls back to ceiling.
        val mount = j.optString("mount").let { if (it in MOUNTS) it else "ceiling" }
        val f = Settings(
            mount = mount,
            lensFov = parseNum(j, "lens_fov", 180.0).coerceIn(90.0, 240.0),
            rotation = wrap180(parseNum(j, "rotation", 0.0)),
            cx = parseNum(j, "cx", 0.5).coerceIn(0.0, 1.0),
            cy = parseNum(j, "cy", 0.5).coerceIn(0.0, 1.0),
            r = parseNum(j, "r", 0.5).coerceIn(0.05, 1.5),
            touch = when (val t = j.opt("touch")) {
                is Boolean -> t
                is Number  -> t.toInt() == 1
                is String  -> t == "1" || t == "true"
                else       -> false
            },
        )
        // pan/tilt/zoom проходят через withView, чтобы получить ограничения по mount.
        return withView(f,
            pan  = parseNum(j, "pan",  0.0),
            tilt = parseNum(j, "tilt", if (mount == "wall") 0.0 else 55.0),
            zoom = parseNum(j, "zoom", 80.0))
    }

    /** Допустимый диапазон tilt: wall — симметрично ±min(85, fov/2),
     *  остальные 0..min(fov/2,120). */
    fun tiltRange(mount: String, lensFov: Double): ClosedFloatingPointRange<Double> =
        if (mount == "wall") -min(85.0, lensFov / 2.0)..min(85.0, lensFov / 2.0)
        else 0.0..min(lensFov / 2.0, 120.0)

    /** Подставляет ограниченные pan/tilt/zoom в копию настроек.
     *  wall: pan ограничен ±lensFov/2 вместо wrap180. */
    fun withView(f: Settings, pan: Double, tilt: Double, zoom: Double): Settings =
        f.copy(
            pan = if (f.mount == "wall") pan.coerceIn(-f.lensFov / 2.0, f.lensFov / 2.0) else wrap180(pan),
            tilt = tilt.coerceIn(tiltRange(f.mount, f.lensFov)),
            zoom = zoom.coerceIn(ZOOM_MIN, ZOOM_MAX),
        )

    /**
     * Базис виртуальной камеры:
     *  ceiling/floor: d = (sin(tilt)cos(pan), sin(tilt)sin(pan), cos(tilt)), floor инвертирует up;
     *  wall: d = (sin(pan)cos(tilt), -sin(tilt), cos(pan)cos(tilt));
     *  up нормализуется, right = d × up.
     */
    fun basis(f: Settings): Basis {
        val pan = rad(f.pan)
        val tilt = rad(f.tilt)
        val d: DoubleArray
        val up: DoubleArray
        if (f.mount == "wall") {
            d = doubleArrayOf(sin(pan) * cos(tilt), -sin(tilt), cos(pan) * cos(tilt))
            up = doubleArrayOf(-sin(pan) * sin(tilt), -cos(tilt), -cos(pan) * sin(tilt))
        } else {
            d = doubleArrayOf(sin(tilt) * cos(pan), sin(tilt) * sin(pan), cos(tilt))
            // up is the derivative of d with respect to tilt, so it is a unit vector orthogonal to
            // d, and right = d × up is also unit length.
            val vUp = doubleArrayOf(cos(tilt) * cos(pan), cos(tilt) * sin(pan), -sin(tilt))
            up = if (f.mount == "floor") doubleArrayOf(-vUp[0], -vUp[1], -vUp[2]) else vUp
        }
        val upN = norm(up)
        return Basis(d = d, right = norm(cross(d, upN)), up = upN)
    }

    /** Координаты на экране виртуальной камеры (x, y) → UV исходника.
     *  null = точка за пределом lens_fov.
     *  [imageAspect] делит горизонтальное смещение от центра круга. */
    fun project(f: Settings, x: Double, y: Double, imageAspect: Double = 1.0): Pair<Double, Double>? {
        val b = basis(f)
        val tanA = tan(rad(f.zoom) / 2.0)
        // Вертикальный полуугол обзора учитывает соотношение сторон вывода.
        // With zoom 80, tan 40° ≈ 0.839, divided by 16/9 gives ≈ 0.472, which is a vertical
        // half-angle of about 25.3°.
        val tanV = tanA / OUTPUT_ASPECT.toDouble()
        val v = DoubleArray(3) { b.d[it] + x * tanA * b.right[it] + y * tanV * b.up[it] }
        val m = norm(v)
        val theta = acos(m[2].coerceIn(-1.0, 1.0))
        if (theta > rad(f.lensFov) / 2.0) return null
        val phi = atan2(m[1], m[0]) + rad(f.rotation)
        // k is 1 exactly on the lens_fov edge. With lens_fov 180 and theta 45°, k is 0.5, so with
        // r 0.5 the point lies 0.25 from the circle centre.
        val k = theta / (rad(f.lensFov) / 2.0)
        // Эквидистантная проекция: радиус в круге пропорционален theta.
        val cx = f.cx + f.r * k * cos(phi) / imageAspect
        val cy = f.cy + f.r * k * sin(phi)
        return cx to cy
    }

    private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )

    private fun norm(a: DoubleArray): DoubleArray {
        val len = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
        // A zero-length vector comes back unchanged instead of producing NaN.
        val l = if (len > 0.0) len else 1.0
        return doubleArrayOf(a[0] / l, a[1] / l, a[2] / l)
    }

    private fun rad(deg: Double) = deg * PI / 180.0

    /** Нормализует угол в (-180..180]. */
    fun wrap180(a: Double): Double {
        // Kotlin % keeps the sign of the dividend, so adding 360 and taking % again makes the
        // value non-negative. For -190: -10 becomes 350, minus 180 gives 170. For 180: 0 minus 180
        // gives -180, which the next line turns into 180.
        val w = (((a + 180.0) % 360.0 + 360.0) % 360.0) - 180.0
        return if (w == -180.0) 180.0 else w
    }
}
