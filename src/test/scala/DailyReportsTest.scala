import com.icegreen.greenmail.junit.GreenMailRule
import com.icegreen.greenmail.util.ServerSetupTest
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.function.ThrowingRunnable
import org.junit.{Before, Rule, Test}
import redis.clients.jedis.Jedis

class DailyReportsTest {
  /**
   * GreenMailRule starts and stops the SMTP server around each test, on GreenMail's test SMTP
   * port.
   */
  val greenMail = new GreenMailRule(ServerSetupTest.SMTP)
  @Rule def mail = greenMail

  val today = new SimpleDateFormat("yyyy-MM-dd").format(new Date)
  /**
   * Yesterday is taken as exactly 24 hours before now, which gives the previous calendar date.
   */
  val yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis - 86400000L))
  /**
   * Each prefix gets "_log_" plus today's date with dashes turned into underscores, as
   * gem_log_YYYY_MM_DD; the tests pick tables by index: 0 player, 1 gem, 2 stamina, 3 energy, 4
   * money.
   */
  val logTables = List("player", "gem", "stamina", "energy", "money").map(_ + "_log_" + today.replace('-', '_'))

  /** Runs one statement with its values; returns the first row of its result, if any. */
  def sql(statement: String, values: AnyRef*): List[String] = UserDataStatic.db("127.0.0.1", "root", "") { conn =>
    // Values bind to the ? placeholders in order, since JDBC parameter indexes start at 1.
    val ps = conn.prepareStatement(statement)
    for ((value, i) <- values.zipWithIndex) ps.setObject(i + 1, value)
    // execute() is true only when the statement yields a result set; then the first row's columns
    // are read as strings (getString(1) to getString(n)); inserts, deletes, calls and empty
    // results give Nil.
    if (ps.execute() && ps.getResultSet.next()) (1 to ps.getMetaData.getColumnCount).map(ps.getResultSet.getString).toList
    else Nil
  }

  @Before def emptyTables() {
    // The day tables must exist before the deletes below, which include the five lyz_log day
    // tables.
    sql("call lyz_log.create_day_tables(?)", today.replace('-', '_'))
    for (table <- List("games_kp.user_info", "games_kp.sys_map_activity", "games_kp.rec_user_activity_chapter",
      "games_kp.rec_user_info", "games_kp.user_top_info", "games_kp_gm_server.daily_data",
      "games_kp_gm_server.daily_data_action") ++ logTables.map("lyz_log." + _)) sql("delete from " + table)
  }

  /** One mail, a copy for each recipient, holds the row in its HTML table, before the older day. */
  def assertMailed(row: List[String], olderDay: String) {
    val messages = greenMail.getReceivedMessages
    // GreenMail keeps one copy per recipient, so a single distinct Message-ID shows that only one
    // mail was sent.
    assertEquals(1, messages.map(_.getMessageID).distinct.length)
    assertEquals("《龙语者》每日数据统计" + today, messages(0).getSubject)
    val html = messages(0).getContent.toString
    // The row has to appear as one complete table row; the HTML is the failure message.
    assertTrue(html, html.contains(row.mkString("<tr><td>", "</td><td>", "</td></tr>")))
    // If the older day's row is missing, indexOf gives -1 and the check fails, so both rows must
    // be present, with today's first.
    assertTrue(html.indexOf("<td>" + today) < html.indexOf("<td>" + olderDay))
  }

  @Test def userDataActionCountsLoginsAndRatesYesterday() {
    sql("insert into games_kp.user_info values (now(), now(), 0, 0), (now(), now(), 5, 10), (now(), now(), 2046, 0)," +
      " (now() - interval 1 day, now(), 3, 10), (now() - interval 1 day, now() - interval 1 day, 3, 10)")
    sql("insert into lyz_log." + logTables(0) + " values (1, 2001), (1, 2003), (2, 2007), (2, 2004), (2, 2008), (3, 2003)")
    sql("insert into games_kp_gm_server.daily_data values (?, 1, 4, 1, 0, 0, 0, 0, 1, 0)", yesterday)
    UserDataAction.main(Array())
    val row = List(today, "4", "3", "2", "0", "1", "1", "0.3333333333333333", "4")
    // The stored row has one more column than the mailed row, here "1".
    assertEquals(row :+ "1", sql("select * from games_kp_gm_server.daily_data where day=?", today))
    // The run also rewrites second_login_rate in yesterday's stored row.
    assertEquals(List("0.25"), sql("select second_login_rate from games_kp_gm_server.daily_data where day=?", yesterday))
    assertMailed(row, yesterday)
  }

  @Test def userDataActionWithoutYesterdaysRowStillStoresAndMails() {
    sql("insert into games_kp.user_info values (now(), now(), 5, 10)")
    UserDataAction.main(Array())
    // Even with no row for yesterday, today's row is stored and a single mail is still sent.
    assertEquals(List(today, "1", "1", "1", "0", "0", "0", "0", "0", "0"), sql("select * from games_kp_gm_server.daily_data"))
    assertEquals(1, greenMail.getReceivedMessages.map(_.getMessageID).distinct.length)
  }

  @Test def userDataStaticCountsActivityItemsAndLastTermsArena() {
    sql("insert into games_kp.user_info values (now(), now(), 1, 1)")
    sql("insert into games_kp.sys_map_activity values (1, 2002, concat(curdate(), ' 10:00:00')), " +
      "(2, 2003, concat(curdate(), ' 11:00:00')), (3, 2004, concat(curdate(), ' 12:00:00')), " +
      "(4, 2004, concat(curdate(), ' 18:00:00')), (5, 2004, concat(curdate(), ' 21:00:00')), (6, 2004, concat(curdate(), ' 12:30:00'))")
    sql("insert into games_kp.rec_user_activity_chapter values (1, 2002, now()), (1, 2002, now()), (2, 2003, now()), " +
      "(3, 2004, now()), (4, 2004, now()), (5, 2004, now()), (5, 2004, now()), (6, 2004, now()), (9, 2009, now())")
    sql("insert into games_kp.rec_user_info values (0), (7), (8)")
    sql("insert into games_kp.user_top_info values (8), (9)")
    sql("insert into lyz_log." + logTables(1) + " values (1, 5013), (1, 5013), (2, 5013), (1, 5014), (1, 5012)")
    sql("insert into lyz_log." + logTables(2) + " values (1, 8003), (1, 8004)")
    sql("insert into lyz_log." + logTables(3) + " values (1, 11003), (2, 11003)")
    sql("insert into lyz_log." + logTables(4) + " values (1, 100), (1, 50), (2, -30)")
    sql("insert into games_kp_gm_server.daily_data_action (day) values (?)", yesterday)
    val jedis = new Jedis("127.0.0.1", 6379)
    // Deleting the keys first keeps sorted-set sizes from earlier runs out of the counts.
    jedis.del("KP_201304242202:arena_rank:8:0", "KP_201304242202:senior_arena_rank:8:0", "KP_201304242202:arena_rank:9:0")
    // Three members go into the arena set for rank 8, one into the senior arena set and one into
    // the set for rank 9.
    for (member <- List("a", "b", "c")) jedis.zadd("KP_201304242202:arena_rank:8:0", 1, member)
    jedis.zadd("KP_201304242202:senior_arena_rank:8:0", 1, "a")
    jedis.zadd("KP_201304242202:arena_rank:9:0", 1, "a")
    jedis.disconnect()
    UserDataStatic.main(Array())
    // The last two values match the money log rows: 100 + 50 = 150 for player 1, and -30 for
    // player 2.
    val row = List(today, "1", "3", "1", "1", "2", "1", "1", "1", "2", "3", "2", "1", "1", "1", "2", "1", "2", "150", "-30")
    assertEquals(row, sql("select * from games_kp_gm_server.daily_data_action where day=?", today))
    assertMailed(row, yesterday)
  }

  /**
   * Each failing run must throw SQLException before it stores anything or sends mail; the last
   * three asserts cover both runs.
   */
  @Test def missingDayTableOrTermThrowsAndWritesAndMailsNothing() {
    sql("drop table lyz_log." + logTables(0))
    assertThrows(classOf[SQLException], new ThrowingRunnable { def run() { UserDataAction.main(Array()) } })
    sql("insert into lyz_log." + logTables(1) + " values (1, 5013)")
    assertThrows(classOf[SQLException], new ThrowingRunnable { def run() { UserDataStatic.main(Array()) } })
    assertEquals(Nil, sql("select * from games_kp_gm_server.daily_data"))
    assertEquals(Nil, sql("select * from games_kp_gm_server.daily_data_action"))
    assertEquals(0, greenMail.getReceivedMessages.length)
  }
}
