package com.eltavo.player.player

/** What a zone is about to display. Pure routing input — build via
 *  [ZoneTransitionPolicy.targetKind], which folds in the Hold/Web/Live/Youtube
 *  cascade. */
enum class ZoneTarget {
    IMAGE,
    /**
     * Only when there is no remote URL and the file is cached.
     */
    VIDEO_FILE,   // local cached video/* file
    /**
     * Also any other video type that fails the cached-file test.
     */
    VIDEO_STREAM, // rtsp/hls or remote video — never a transition target
    WEB,          // widget, bundle or YouTube
    LIVE,         // live input source
    HOLD,         // hold item — cut
    NONE          // audio or anything else: no transition surface
}
