/*
 * Checks that Redis.main prints the sizes of the arena and senior arena rank sets, one per line: 2
 * after two zadds, then 0 for the set that was deleted and never refilled.
 */
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import redis.clients.jedis.Jedis

class RedisTest {

  @Test def printsBothRankSetSizes() {
    val jedis = new Jedis("127.0.0.1", 6379)
    jedis.del("KP_201304242202:arena_rank:8:0", "KP_201304242202:senior_arena_rank:8:0")
    jedis.zadd("KP_201304242202:arena_rank:8:0", 1, "a")
    jedis.zadd("KP_201304242202:arena_rank:8:0", 2, "b")
    jedis.disconnect()
    val out = new ByteArrayOutputStream
    Console.withOut(out) { Redis.main(Array()) }
    assertEquals("2\n0\n", out.toString)
  }
}
