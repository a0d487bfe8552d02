/*
 * Replays one new player's first session against the game server. It reads the list of XML data
 * files, downloads each over the REST endpoint, logs in to get a player id and session, then sends
 * a fixed sequence of game actions. Results from attackBoss, activateEvent and autoFormation
 * supply arguments to later requests, so the order of calls must stay as it is. Each result is
 * unwrapped as a collection whose first element is itself a collection of values. One-second
 * sleeps space out the calls, and download errors are printed without stopping the run.
 */
package benchmark.testcase

import benchmark.ServerInfo
import java.util.{Arrays, ArrayList}
import client.bean.{Session, Player, Action}
import java.net.{HttpURLConnection, URL}
import java.io.{OutputStream, BufferedOutputStream, FileOutputStream}

class NewUserLoginCase {

  def exec() {
    val response = ServerInfo.dataServer.request(new Player(1l, new Session("")),
      new Action("getXmlAndVersion", new ArrayList[AnyRef]()))
    // The first result element lists the data files, and each entry is itself a collection whose
    // first element is the file name.
    val names = response.getResult.asInstanceOf[java.util.Collection[AnyRef]].iterator().next()
      .asInstanceOf[java.util.Collection[AnyRef]].toArray
    // fetch every listed xml file once
    names.toSet[AnyRef].foreach(elem => {
      val el = elem.asInstanceOf[java.util.Collection[AnyRef]]
      // Only the entry's first element is read; it serves as both the query value and the local
      // file suffix.
      val dictname = el.iterator().next().asInstanceOf[String]
      download(ServerInfo.restUrl + "/getXmlFile?xmlName=" + dictname, dictname);
    })
    Thread.sleep(1000)

    val loginResponse = ServerInfo.dataServer.request(new Player(1l, new Session("")), 
      new Action("quickLogin", Arrays.asList(
        "xxx", java.lang.Long.valueOf("-1"), "token")))
    // The login reply holds the player id at index 0 and the session string at index 1; both casts
    // fail if the server returns other types.
    val loginData = loginResponse.getResult.asInstanceOf[java.util.Collection[AnyRef]].iterator().next()
        .asInstanceOf[java.util.Collection[AnyRef]].toArray
    val player = new Player(loginData(0).asInstanceOf[Long], new Session(loginData(1).asInstanceOf[String]))
    Thread.sleep(1000)

    // The name joins the current millis with a random fraction, so concurrent workers are unlikely
    // to pick the same name.
    ServerInfo.dataServer.request(player,
      new Action("initNameAndGuild", Arrays.asList(
        System.currentTimeMillis.toString + (Math.random() * 1000).toString,
        java.lang.Integer.valueOf("-1"),
        java.lang.Long.valueOf("0")
      )))
    Thread.sleep(1000)

    ServerInfo.dataServer.request(player,
      new Action("offlineUpdate", Arrays.asList()))

    ServerInfo.dataServer.request(player,
      new Action("getBroadcasts", Arrays.asList()))

    ServerInfo.dataServer.request(player,
      new Action("getTips", Arrays.asList()))
    Thread.sleep(1000)

    ServerInfo.dataServer.request(player,
      new Action("getInProgressMap", Arrays.asList()))
    Thread.sleep(1000)

    val atkBossResponse = ServerInfo.dataServer.request(player,
      new Action("attackBoss", Arrays.asList(
        java.lang.Long.valueOf("1")
      )))
    val atkBossData = atkBossResponse.getResult.asInstanceOf[java.util.Collection[AnyRef]].iterator().next()
        .asInstanceOf[java.util.Collection[AnyRef]].toArray
    Thread.sleep(1000)

    // The ninth value of the attackBoss reply is passed unchanged as the event argument.
    val eventResponse = ServerInfo.dataServer.request(player,
      new Action("activateEvent", Arrays.asList(
        atkBossData(8)
      )));
    val eventData = eventResponse.getResult.asInstanceOf[java.util.Collection[AnyRef]].iterator().next()
        .asInstanceOf[java.util.Collection[AnyRef]].toArray

    ServerInfo.dataServer.request(player,
      new Action("atkDisorderBoss", Arrays.asList(
        eventData(2)
      )))
    Thread.sleep(1000)

    ServerInfo.dataServer.request(player,
      new Action("npcPk", Arrays.asList()))
    Thread.sleep(1000)

    ServerInfo.dataServer.request(player,
      new Action("costGacha", Arrays.asList(
        java.lang.Integer.valueOf("1")
      )))
    Thread.sleep(1000)

    val formationResponse = ServerInfo.dataServer.request(player,
      new Action("autoFormation", Arrays.asList()));
    val formationData = formationResponse.getResult.asInstanceOf[java.util.Collection[AnyRef]].iterator().next()
        .asInstanceOf[java.util.Collection[AnyRef]].toArray

    // The first six formation values are forwarded in order; a shorter reply throws
    // ArrayIndexOutOfBoundsException here.
    ServerInfo.dataServer.request(player,
      new Action("changeCard", Arrays.asList(
        formationData(0),
        formationData(1),
        formationData(2),
        formationData(3),
        formationData(4),
        formationData(5)
      )))
  }

  /**
   * Copies the response body to a local file in 1024-byte chunks until read returns -1.
   */
  def download(fileurl: String, filename: String) {
    var out: OutputStream = null
    var in: java.io.InputStream = null
    try {
      val url = new URL(fileurl)
      val conn =  url.openConnection().asInstanceOf[HttpURLConnection]
      conn.setRequestMethod("GET")
      in = conn.getInputStream()
      // The time and random prefix keeps repeated downloads of the same file from overwriting each
      // other.
      out = new BufferedOutputStream(new FileOutputStream("c:/tmp/" + System.currentTimeMillis() + Math.round(Math.random() * 1000) + filename))
      val buffer: Array[Byte] = new Array[Byte](1024)
      var len = in.read(buffer)
      while(len != -1) {
        out.write(buffer, 0, len)
        out.flush()
        len = in.read(buffer)
      }
    } catch {
      case e: Exception => println(e.printStackTrace())
    } finally {
      // Each stream is null-checked because an exception may occur before it was opened.
      if (out != null) {
        out.close()
      }
      if (in != null) {
        in.close()
      }
    }
  }
}
