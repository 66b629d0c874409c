package com.eltavo.player.player

import org.json.JSONObject

/**
 * A resolved playlist item.
 *
 * @property assignmentId id of the assignment that binds this item.
 * @property contentId id of the underlying content.
 * @property muted true when this item plays without sound.
 */
data class PlaylistItem(
    val assignmentId: Int,
    val contentId: String,
    val filename: String,
    val mimeType: String,
    val filepath: String,
    val durationSec: Int,
    val fileSize: Long,
    val sortOrder: Int,
    val enabled: Boolean = true,
    val remoteUrl: String? = null,
    val muted: Boolean = false,
    val widgetId: String? = null,
    /** Widget revision; 0 for non-widget items. */
    val widgetRev: Long = 0L,
    /** Panel the widget renders in; empty when unset. */
    val widgetPanel: String = "",
    /** Content revision; 0 when unset. */
    val contentRev: Long = 0L,
    /** Widget type name. Null for non-widget items. */
    val widgetType: String? = null,
    /** True when the widget is served as an offline page. */
    val widgetOffline: Boolean = false,
    /** Per-instance widget configuration as raw JSON text. */
    val widgetConfig: String? = null,
    /** Schedule blocks for this item. Empty = always on. */
    val schedules: List<ScheduleEval.Block> = emptyList(),
    /** Optional start of the item's date window; null = no lower bound. */
    val playFrom: String? = null,
    /** Optional end of the item's date window; null = no upper bound. */
    val playUntil: String? = null,
    /** False → plays of this item are not logged. */
    val logPlay: Boolean = true,
    /** Per-item display mode override; null means the global setting applies. */
    val fitMode: String? = null,
    /** Item-level play condition. Null = always eligible. */
    val playWhen: ScheduleEval.Condition? = null,
    /** Per-item data bag. */
    val dataBag: JSONObject? = null,
    /** Tags attached to this item. */
    val tags: List<String> = emptyList(),
    /** Free-form metadata JSON. */
    val meta: JSONObject? = null,
    /** Weight for weighted-random selection. */
    val weight: Int = 1,
    /** True when the item plays its media to the end. */
    val playToEnd: Boolean = false,
    /** True when this item renders on a transparent background. */
    val transparentBg: Boolean = false,
    /** True when the video file on disk is already rotated. */
    val videoPrerotated: Boolean = false,
    /** Content revision the image-as-video was generated from. */
    val imageAsVideoRevision: Long = 0L,
    /** True when the content host uses a self-signed TLS certificate. */
    val tlsSelfSigned: Boolean = false,
    /** Fisheye settings, or null for flat rendering. */
    val fisheye: Fisheye.Settings? = null,
    /** Audio attached to the item, or null when absent. */
    val slideAudio: SlideAudio? = null,
    /** Transition to the next item (null = hard cut). */
    val transition: TransitionSpec? = null,
    /** True when this item interrupts the regular playlist. */
    val interrupt: Boolean = false,
) {
    /** Key for identifying an item across playlist rebuilds: content id plus widget id. */
    val itemKey: String get() = "$contentId|${widgetId ?: ""}"

    /** True when this item streams from [remoteUrl] instead of a local file. */
    val isRemote: Boolean get() = !remoteUrl.isNullOrEmpty()

    /** True when this item is a widget binding. */
    val isWidget: Boolean get() = !widgetId.isNullOrEmpty()
}
