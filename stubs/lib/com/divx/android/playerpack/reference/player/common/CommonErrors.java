// Stand-in for a DRM video engine's error texts
// (com.divx.android.playerpack.reference.player.common.CommonErrors): readable English text for
// the engine's error ids. The Resources argument is not needed for these texts.
package com.divx.android.playerpack.reference.player.common;

import android.content.res.Resources;

/**
 * Each text is fixed English built from the id or message alone; only ids 1 and 2 have their own
 * wording, and every other id gets a generic numbered text.
 */
public class CommonErrors {

    /** DPC error: the playback server could not be reached. */
    public static final int DPC_SERVER_UNREACHABLE = 1;
    /** DPC error: the server's movie data could not be read. */
    public static final int DPC_BAD_MOVIE_DATA = 2;

    /** Text for an exception raised while creating the player. */
    public static String getExceptionStringForId(Resources resources, String message) {
        return message == null ? "The player could not be started" : "The player could not be started: " + message;
    }

    /** Text for an error the playback server reported (Message 2008). */
    public static String getDPSErrorStringForId(Resources resources, int id) {
        return "The movie server refused playback (error " + id + ")";
    }

    /** Text for an error of the player itself (Message 2009). */
    public static String getDPCErrorStringForId(Resources resources, int id) {
        switch (id) {
            case DPC_SERVER_UNREACHABLE:
                return "The movie server could not be reached";
            case DPC_BAD_MOVIE_DATA:
                return "The movie data could not be read";
            default:
                return "Player error " + id;
        }
    }
}
