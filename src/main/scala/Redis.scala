/*
 * Connects to a Redis server, prints the member counts of two sorted sets, then disconnects even
 * on failure.
 */
import redis.clients.jedis._

object Redis {

  def main(args: Array[String]) = {
    val j = new Jedis(sys.props.getOrElse("redis.host", "10.30.34.217"), 6379)
    j.connect
    try {
      println(j.zcard("KP_201304242202:arena_rank:8:0"))
      println(j.zcard("KP_201304242202:senior_arena_rank:8:0"))
    } finally {
      j.disconnect
    }
  }

}
