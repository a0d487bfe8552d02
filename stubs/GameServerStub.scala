// Stand-in for the game server that benchmark.TestNewUserLogin logs into: not the real server. It
// answers each action with just what NewUserLoginCase reads and prints one line per request.
// Start by hand: see README.
package stubs

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.{IHTTPSession, Response}
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.{File, FileInputStream}
import java.util.{Arrays, UUID}
import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicLong
import org.json.simple.JSONValue

class GameServerStub(port: Int) extends NanoHTTPD("127.0.0.1", port) {
  val xmlDir = new File("stubs/xml")
  val nextId = new AtomicLong(1000)
  val sessions = new ConcurrentHashMap[AnyRef, AnyRef]
  // each request as "id action params", the line it prints
  val requests = new ConcurrentLinkedQueue[String]

  def list(values: AnyRef*): AnyRef = Arrays.asList(values: _*)

  override def serve(session: IHTTPSession): Response = {
    if (session.getUri.endsWith("/getXmlFile")) {
      val file = new File(xmlDir, session.getParms.get("xmlName"))
      return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/xml", new FileInputStream(file), file.length)
    }
    val body = new java.util.HashMap[String, String]
    session.parseBody(body)
    val request = JSONValue.parse(body.get("postData")).asInstanceOf[java.util.Map[String, AnyRef]]
    val id = request.get("id")
    val line = id + " " + request.get("action") + " " + request.get("params")
    println(line)
    requests.add(line)
    val result = request.get("action") match {
      case "getXmlAndVersion" => list(list(xmlDir.list.sorted.map(name => list(name, "1")): _*))
      case "quickLogin" =>
        val player = java.lang.Long.valueOf(nextId.incrementAndGet)
        sessions.put(player, UUID.randomUUID.toString)
        list(list(player, sessions.get(player)))
      case _ if !request.get("session").equals(sessions.get(id)) =>
        return NanoHTTPD.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "bad session")
      case "attackBoss" => list(list(Seq.tabulate(9)(i => java.lang.Long.valueOf(i * 100)): _*))
      case "activateEvent" =>
        val event = request.get("params").asInstanceOf[java.util.List[java.lang.Long]].get(0)
        list(list(event, "event", java.lang.Long.valueOf(event + 1)))
      case "autoFormation" => list(list(Seq.tabulate(6)(i => java.lang.Long.valueOf(i + 1)): _*))
      case _ => list(list())
    }
    NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json",
      JSONValue.toJSONString(java.util.Collections.singletonMap("result", result)))
  }
}

object GameServerStub {
  def main(args: Array[String]) {
    new GameServerStub(args(0).toInt).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
  }
}
