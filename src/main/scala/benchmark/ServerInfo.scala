/*
 * Builds the game-data and REST endpoints from the server.url system property.
 */
package benchmark

import client.http.Server

object ServerInfo {
  var serverUrl = sys.props.getOrElse("server.url", "http://192.168.1.115:8080/")
  var dataServer = new Server(serverUrl + "gamedata.py");
  var restUrl = serverUrl + "rest"
}
