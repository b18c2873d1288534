/*
 * An IOException carrying the message plus an optional error code, numeric status and JSON body.
 */
package tv.evvodex.app

import org.json.JSONObject
import java.io.IOException

class ApiErr(
    val msg: String,
    val code: String = "",
    val status: Int = 0,
    val body: JSONObject? = null,
) : IOException(msg)
