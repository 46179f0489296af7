package com.ralleren.tvtdeviceapi.domain.util

import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory

object DownloadPathFormatter {

    @JvmStatic
    fun formatPath(url: String): String {
        var path = url
        val logger = LoggerFactory.getLogger(DownloadPathFormatter::class.java)

        logger.info("[INPUT_URL_DOWNLOAD] $url")


        // Step 1: If URL (http/https) -> keep only after the domain segment
        if (path.startsWith("https://") || path.startsWith("http://")) {
            val start = path.indexOf("://") + 3
            val idx = path.indexOf('/', start)
            // This drops the scheme and host. A URL with nothing after the host becomes "", which
            // step 4 turns into "TVTSlide/".
            path = if (idx != -1) path.substring(idx) else ""
        }

        // Step 2: Remove all leading slashes e.g. "//medias/x.jpg" -> "medias/x.jpg"
        while (path.startsWith("/")) {
            path = path.substring(1)
        }

        // Step 3: Remove first folder if starts with "medias/" or "misc/"
        if (path.startsWith("medias/") || path.startsWith("misc/")) {
            val idx = path.indexOf('/')
            if (idx != -1) {
                path = path.substring(idx + 1)
            }
        } else if (!path.startsWith("TVTSlide/") && !path.contains("fonts_infos.xml")) {
            // Step 4: If not starting with "TVTSlide/" and not contains "fonts_infos.xml" -> prepend "TVTSlide/"
            path = "TVTSlide/$path"
        }


        // Step 5: Ensure forward slashes
        path = path.replace("\\", "/")

        // Step 6: Remove duplicate "/" e.g. "//STB" -> "/STB"
        while (path.contains("//")) {
            // One pass is not enough: "///" becomes "//", so repeat until no pair remains.
            path = path.replace("//", "/")
        }

        // Drop "." and ".." segments so the result stays below the download folder
        path = path.split("/")
            .filter { it != "." && it != ".." }
            .joinToString("/")
            .trimStart('/')

        // If path starts with "databases", we add misc in the beginning
            if (path.startsWith("databases")) {
                // For example, "misc/databases/x.db" loses "misc/" in step 3 and gets it back
                // here.
                path = "misc/$path"
            }

        // Step 7: If path from "TVSlide/Medias/misc*" or "TVTSlide/Medias/misc*", strip prefixes so local result is "misc/..."
        if (path.startsWith("TVSlide/Medias/misc") || path.startsWith("TVTSlide/Medias/misc")) {
            // For example, "Medias/misc/a.png" first becomes "TVTSlide/Medias/misc/a.png" in step
            // 4, then "misc/a.png" here.
            path = path.replaceFirst("TVSlide/Medias/misc", "misc")
                .replaceFirst("TVTSlide/Medias/misc", "misc")
        }

        // Step 8: If path from "TVSlide/Medias/videos", strip prefixes so local result is "videos/..."
        if (path.startsWith("TVSlide/Medias/videos") || path.startsWith("TVTSlide/Medias/videos")) {
            path = path.replaceFirst("TVSlide/Medias/videos", "videos")
                .replaceFirst("TVTSlide/Medias/videos", "videos")
        }



        logger.debug(
            "Got : $url\n" +
            "\tFormatted path: ${path}"
        )

        return path
    }
}
