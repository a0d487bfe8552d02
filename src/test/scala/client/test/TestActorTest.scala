/*
 * Runs client.test.TestActor in a separate JVM with this test's class path, waits up to 30 seconds
 * for it to exit, and expects three "()" lines followed by 1, 2 and 3.
 */
package client.test

import java.util.concurrent.TimeUnit
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import scala.io.Source

class TestActorTest {

  @Test def printsUnitsThenTheMailboxAndEnds() {
    val process = new ProcessBuilder(sys.props("java.home") + "/bin/java", "-cp", sys.props("java.class.path"),
      "client.test.TestActor").redirectErrorStream(true).start()
    assertTrue(process.waitFor(30, TimeUnit.SECONDS))
    assertEquals(List("()", "()", "()", "1", "2", "3"), Source.fromInputStream(process.getInputStream).getLines.toList)
  }
}
