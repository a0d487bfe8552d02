package client.http

import java.net.{HttpURLConnection, URL}
import client.bean.{Action, Player, Response}
import org.json.simple.JSONValue
import scala.io.Source

class Server(url: String) {

  /**
   * Posts the player's id and session with the action as JSON and returns the answer's result. An
   * HTTP error status throws an IOException.
   */
  def request(player: Player, action: Action): Response = {
    val body = new java.util.HashMap[String, AnyRef]
    body.put("id", java.lang.Long.valueOf(player.id))
    body.put("session", player.session.key)
    body.put("action", action.name)
    body.put("params", action.params)
    val conn = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
    val out = conn.getOutputStream
    try out.write(JSONValue.toJSONString(body).getBytes("UTF-8")) finally out.close()
    val in = conn.getInputStream
    val answer = try Source.fromInputStream(in, "UTF-8").mkString finally in.close()
    new Response(JSONValue.parse(answer).asInstanceOf[java.util.Map[String, AnyRef]].get("result"))
  }
}
