/*
 * Parses the update payload JSON into an UpdatePayload and converts any JSON error into an
 * IOException.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class UpdatePayloadParser : Response.Parser<UpdatePayload> {

  @Throws(IOException::class)
  override fun parse(json: JSONObject): UpdatePayload {
    try {
      // EMV_PROTOCOL_STATE is the only required field. If it is absent or null, the parse fails.
      if (!json.has("EMV_PROTOCOL_STATE") || json.isNull("EMV_PROTOCOL_STATE")) {
        throw IOException("EMV_PROTOCOL_STATE field is missed or null")
      }

      val state = json.getString("EMV_PROTOCOL_STATE")
      val commands: MutableList<ParametrisedCommand> = mutableListOf()

      // Commands from EMV_COMMANDS come first, and a single EMV_COMMAND, if present, is appended
      // after them. With neither field the list stays empty, and FetchCallback rejects an empty
      // list.
      if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
        val jArray = json.getJSONArray("EMV_COMMANDS")
        val array = (0 until jArray.length()).map { jArray.getString(it) }
        val parsed = array.map { ParametrisedCommand.parse(it) }
        commands.addAll(parsed)
      }

      if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
        commands.add(ParametrisedCommand.parse(json.getString("EMV_COMMAND")))
      }

      // An absent or JSON-null context becomes a Kotlin null.
      val context = if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT")) {
        json.getString("CONVERSATION_CONTEXT")
      } else {
        null
      }

      return UpdatePayload(commands = commands, state = state, context = context)
    } catch (exc: JSONException) {
      throw IOException("Syntax error", exc)
    }
  }
}
