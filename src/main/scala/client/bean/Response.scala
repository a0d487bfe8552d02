package client.bean

/**
 * The decoded result of a game server answer: JSON arrays are java.util.List, integers
 * java.lang.Long.
 */
class Response(result: AnyRef) {
  def getResult = result
}
