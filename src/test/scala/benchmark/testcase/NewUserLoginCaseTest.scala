/*
 * Runs NewUserLoginCase against GameServerStub on port 18080 and checks the exact order of actions
 * it sends, which ids it sends them with, and where the XML files it downloads end up. Each test
 * starts and ends without the c:/tmp folder. The first test creates that folder, so the downloads
 * succeed. The second leaves it missing, so each download fails, and the case must print the error
 * and still play through every action.
 */
package benchmark.testcase

import java.io.{ByteArrayOutputStream, File, PrintStream}
import stubs.GameServerStub
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.{After, Before, Test}
import scala.collection.JavaConverters._

class NewUserLoginCaseTest {
  val server = new GameServerStub(18080)
  val tmp = new File("c:/tmp")

  def removeTmp() {
    // listFiles gives null when the folder does not exist, hence the Option.
    Option(tmp.listFiles).foreach(_.foreach(_.delete()))
    tmp.delete()
  }

  @Before def start() {
    removeTmp()
    server.start()
  }

  @After def stop() {
    server.stop()
    removeTmp()
  }

  def assertPlayedAsNewUser() {
    val requests = server.requests.asScala.toList
    assertEquals(List("getXmlAndVersion", "quickLogin", "initNameAndGuild", "offlineUpdate", "getBroadcasts", "getTips",
      "getInProgressMap", "attackBoss", "activateEvent", "atkDisorderBoss", "npcPk", "costGacha", "autoFormation",
      "changeCard"), requests.map(_.split(" ")(1)))
    // The first two requests go out before login with id 1; the stub's counter starts at 1000, so
    // the first quickLogin hands out 1001, and all later requests must use it.
    assertEquals(List("1", "1") ++ List.fill(12)("1001"), requests.map(_.split(" ")(0)))
    assertTrue(requests.contains("1001 atkDisorderBoss [801]"))
    assertTrue(requests.contains("1001 changeCard [1,2,3,4,5,6]"))
  }

  @Test def downloadsTheXmlFilesAndPlaysAsNewUser() {
    tmp.mkdirs()
    new NewUserLoginCase().exec()
    // Leading digits are stripped from the saved file names, so only the XML names themselves are
    // compared.
    assertEquals(List("card.xml", "item.xml"), tmp.list.toList.map(_.replaceAll("^[0-9]+", "")).sorted)
    assertPlayedAsNewUser()
  }

  @Test def failedDownloadIsPrintedAndTheCaseGoesOn() {
    val err = new ByteArrayOutputStream
    val stderr = System.err
    System.setErr(new PrintStream(err, true))
    // System.err is restored even if exec throws, so later tests still print to the real stderr.
    try new NewUserLoginCase().exec() finally System.setErr(stderr)
    assertTrue(err.toString.contains("FileNotFoundException"))
    assertFalse(tmp.exists)
    assertPlayedAsNewUser()
  }
}
