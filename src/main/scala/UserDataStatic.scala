/*
 * Gathers one day's game statistics, stores them as a daily row and mails every stored row as an
 * HTML table. main first runs a fixed series of count and sum queries on the game database through
 * db. It then reads two sorted-set sizes from Redis, keyed by arena term numbers that those
 * queries returned. Next it writes all figures as one row into a daily table in a second database
 * and reads every row back, newest day first. Each stage uses values from the one before, and each
 * host can be overridden with a JVM system property.
 */
import java.text.SimpleDateFormat
import java.util.Calendar
import java.sql.Connection
import java.sql.DriverManager
import _root_.redis.clients.jedis.Jedis

object UserDataStatic {

  /**
   * Opens a fresh connection, passes it to codeBlock and returns whatever the block returns, so
   * each caller gets its own short-lived connection.
   */
  def db[T](host: String, user: String, pwd: String)(codeBlock: Connection => T) = {
    // Loading the driver class registers it with DriverManager before getConnection looks up a
    // driver for the jdbc:mysql URL.
    Class.forName("com.mysql.jdbc.Driver")
    val conn = DriverManager.getConnection("jdbc:mysql://" + host + "?user=" + user + "&password=" + pwd)
    try {
      codeBlock(conn)
    } finally {
      // Runs even when the block throws, and the exception still propagates to main, ending the
      // run before any later stage.
      conn.close()
    }
  }

  def main(args: Array[String]): Unit = {
    val nowDate = Calendar.getInstance()
    // now1 (underscore form) names the per-day log tables, and now2 (dash form) is compared with
    // date columns and becomes the stored day key.
    val now1 = new SimpleDateFormat("yyyy_MM_dd").format(nowDate.getTime())
    val now2 = new SimpleDateFormat("yyyy-MM-dd").format(nowDate.getTime())
    nowDate.set(Calendar.DAY_OF_MONTH, nowDate.get(Calendar.DAY_OF_MONTH) - 1)
    val day = new SimpleDateFormat("yyyy-MM-dd").format(nowDate.getTime())
    // The block returns a 19-field tuple of Longs; positions 18 and 19 are used only for the Redis
    // keys, and the rest are written to the daily table.
    val userStats = this.db(sys.props.getOrElse("game.db", "10.30.34.210"), "root", "") { conn =>
      // date() drops the time part, so every row whose up_time falls on today counts, whatever its
      // hour.
      val ps = conn.prepareStatement("select count(*) from games_kp.user_info where date(up_time)=?")
      ps.setString(1, now2)
      val rs = ps.executeQuery()
      // A count without GROUP BY always yields exactly one row, so next() is not checked.
      rs.next()
      val excludeRepeatLogin = rs.getLong(1)

      val ps1 = conn.prepareStatement("select count(*) from games_kp.sys_map_activity t1, games_kp.rec_user_activity_chapter t2 where t1.id=t2.activity_id and date(t1.start_time)=? and t1.chapter_id=2002")
      ps1.setString(1, now2)
      val rs1 = ps1.executeQuery()
      rs1.next()
      val map2002 = rs1.getLong(1)

      val ps2 = conn.prepareStatement("select count(*) from games_kp.sys_map_activity t1, games_kp.rec_user_activity_chapter t2 where t1.id=t2.activity_id and date(t1.start_time)=? and t1.chapter_id=2003")
      ps2.setString(1, now2)
      val rs2 = ps2.executeQuery()
      rs2.next()
      val map2003 = rs2.getLong(1)

      // Matches only activities starting at exactly now2 followed by 12:00:00; the 18:00 and 21:00
      // queries below differ only in that time.
      val ps3 = conn.prepareStatement("select count(*) from games_kp.sys_map_activity t1, games_kp.rec_user_activity_chapter t2 where t1.id=t2.activity_id and t1.start_time='" + now2 + " 12:00:00' and t1.chapter_id=2004")
      val rs3 = ps3.executeQuery()
      rs3.next()
      val map2004_12 = rs3.getLong(1)

      val ps4 = conn.prepareStatement("select count(*) from games_kp.sys_map_activity t1, games_kp.rec_user_activity_chapter t2 where t1.id=t2.activity_id and t1.start_time='" + now2 + " 18:00:00' and t1.chapter_id=2004")
      val rs4 = ps4.executeQuery()
      rs4.next()
      val map2004_18 = rs4.getLong(1)

      val ps5 = conn.prepareStatement("select count(*) from games_kp.sys_map_activity t1, games_kp.rec_user_activity_chapter t2 where t1.id=t2.activity_id and t1.start_time='" + now2 + " 21:00:00' and t1.chapter_id=2004")
      val rs5 = ps5.executeQuery()
      rs5.next()
      val map2004_21 = rs5.getLong(1)

      val ps6 = conn.prepareStatement("select count(*) from games_kp.rec_user_activity_chapter where chapter_id=2009 and date(up_time)=?")
      ps6.setString(1, now2)
      val rs6 = ps6.executeQuery()
      rs6.next()
      val map2009 = rs6.getLong(1)

      // The table name is gem_log_ plus now1; if that day's table does not exist the query throws,
      // and nothing is written or mailed.
      val ps7 = conn.prepareStatement("select count(*) from lyz_log.gem_log_" + now1 + " where reason=5013")
      val rs7 = ps7.executeQuery()
      rs7.next()
      val staminaPotionSales = rs7.getLong(1)

      // Counts distinct char_id values, so repeat purchases by one character count once, unlike
      // the count(*) above.
      val ps8 = conn.prepareStatement("select count(distinct char_id) from lyz_log.gem_log_" + now1 + " where reason=5013")
      val rs8 = ps8.executeQuery()
      rs8.next()
      val staminaPotionBuyers = rs8.getLong(1)

      val ps9 = conn.prepareStatement("select count(*) from lyz_log.stamina_log_" + now1 + " where reason=8003")
      val rs9 = ps9.executeQuery()
      rs9.next()
      val staminaDrops = rs9.getLong(1)

      val ps10 = conn.prepareStatement("select count(*) from lyz_log.gem_log_" + now1 + " where reason=5014")
      val rs10 = ps10.executeQuery()
      rs10.next()
      val energyPotionSales = rs10.getLong(1)

      val ps11 = conn.prepareStatement("select count(distinct char_id) from lyz_log.gem_log_" + now1 + " where reason=5014")
      val rs11 = ps11.executeQuery()
      rs11.next()
      val energyPotionBuyers = rs11.getLong(1)

      val ps12 = conn.prepareStatement("select count(*) from lyz_log.energy_log_" + now1 + " where reason=11003")
      val rs12 = ps12.executeQuery()
      rs12.next()
      val energyDrops = rs12.getLong(1)

      val ps13 = conn.prepareStatement("select count(*) from lyz_log.gem_log_" + now1 + " where reason=5012")
      val rs13 = ps13.executeQuery()
      rs13.next()
      val bag = rs13.getLong(1)

      // No date filter here, so this is a running total over the whole table rather than a daily
      // figure.
      val ps14 = conn.prepareStatement("select count(*) from games_kp.rec_user_info where invited_id!=0;")
      val rs14 = ps14.executeQuery()
      rs14.next()
      val invite = rs14.getLong(1)

      // sum() over no matching rows gives SQL NULL, which getLong returns as 0.
      val ps15 = conn.prepareStatement("select sum(add_gold) from lyz_log.money_log_" + now1 + " where add_gold>0")
      val rs15 = ps15.executeQuery()
      rs15.next()
      val moneyProduce = rs15.getLong(1)

      // Only negative amounts are summed, so this figure is zero or negative.
      val ps16 = conn.prepareStatement("select sum(add_gold) from lyz_log.money_log_" + now1 + " where add_gold<0")
      val rs16 = ps16.executeQuery()
      rs16.next()
      val moneyConsume = rs16.getLong(1)

      // Takes the highest term_id; an empty table would leave next() false and getLong would
      // throw.
      val ps17 = conn.prepareStatement("select term_id from games_kp.user_top_info order by term_id desc limit 1")
      val rs17 = ps17.executeQuery()
      rs17.next()
      val arenaTerm = rs17.getLong(1)

      val ps18 = conn.prepareStatement("select term_id from games_kp.user_top_info order by term_id desc limit 1")
      val rs18 = ps18.executeQuery()
      rs18.next()
      val seniorArenaTerm = rs18.getLong(1)

      (excludeRepeatLogin, map2002, map2003, map2004_12, map2004_18, map2004_21, map2009, staminaPotionSales, staminaPotionBuyers, staminaDrops, energyPotionSales, energyPotionBuyers, energyDrops, bag, invite, moneyProduce, moneyConsume, arenaTerm, seniorArenaTerm)
    }

    val jedis = new Jedis(sys.props.getOrElse("redis.host", "10.30.34.217"), 6379)
    jedis.connect()
    // Declared outside the try so the values set inside it stay visible to the insert below.
    var arena: Long = 0
    var seniorArena: Long = 0
    try {
      // rank sets of the term before the latest one
      arena = jedis.zcard("KP_201304242202:arena_rank:" + (userStats._18 - 1) + ":0")
      // With a latest term of 12, the keys end in :11:0; zcard returns 0 for a missing key.
      seniorArena = jedis.zcard("KP_201304242202:senior_arena_rank:" + (userStats._19 - 1) + ":0")
    } finally {
      // Disconnects even if a zcard call throws.
      jedis.disconnect()
    }

    val data = this.db(sys.props.getOrElse("gm.db", "10.30.39.101"), "root", "") { conn =>
      // Values go in by position: day, login count, both arena sizes, then the tuple fields in the
      // order the HTML header expects, 20 in all.
      val ps19 = conn.prepareStatement("replace into games_kp_gm_server.daily_data_action values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
      ps19.setString(1, now2)
      ps19.setLong(2, userStats._1)
      ps19.setLong(3, arena)
      ps19.setLong(4, seniorArena)
      ps19.setLong(5, userStats._7)
      ps19.setLong(6, userStats._2)
      ps19.setLong(7, userStats._3)
      ps19.setLong(8, userStats._4)
      ps19.setLong(9, userStats._5)
      ps19.setLong(10, userStats._6)
      ps19.setLong(11, userStats._8)
      ps19.setLong(12, userStats._9)
      ps19.setLong(13, userStats._10)
      ps19.setLong(14, userStats._11)
      ps19.setLong(15, userStats._12)
      ps19.setLong(16, userStats._13)
      ps19.setLong(17, userStats._14)
      ps19.setLong(18, userStats._15)
      ps19.setLong(19, userStats._16)
      ps19.setLong(20, userStats._17)
      // MySQL REPLACE deletes any row that clashes on a primary or unique key before inserting, so
      // rerunning on the same day overwrites that day's row only if the table keys on the day.
      ps19.execute()

      // Columns are read by position 1 to 20, so the table's column order must match the insert
      // order.
      val ps20 = conn.prepareStatement("select * from games_kp_gm_server.daily_data_action order by day desc")
      val rs20 = ps20.executeQuery()
      var data: List[(String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String, String)] = Nil
      while (rs20.next()) {
        // Appending to the end keeps the query's newest-first order in the mailed table.
        data = data ::: List((rs20.getString(1), rs20.getString(2), rs20.getString(3), rs20.getString(4), rs20.getString(5), rs20.getString(6), rs20.getString(7), rs20.getString(8), rs20.getString(9), rs20.getString(10), rs20.getString(11), rs20.getString(12), rs20.getString(13), rs20.getString(14), rs20.getString(15), rs20.getString(16), rs20.getString(17), rs20.getString(18), rs20.getString(19), rs20.getString(20)))
      }
      data
    }

    // The header lists 20 columns, one per value in each row tuple; adding a stored column needs a
    // header cell and a td here too.
    var content = """
            <style>
                table td {
                    border:1px solid #E4E4E4;
                    text-align:center;
                }
                table th {
                    border:1px solid #E4E4E4;
                }
            </style>
            <table cellspacing=0 style="border:1px solid #E4E4E4;margin:1em 1em 1em 0;border-collapse:collapse">
                <tr>
                    <th width=50px>日期</th>
                    <th width=50px>游戏登陆总人数</th>
                    <th width=50px>初级竞技场参与人数</th>
                    <th width=50px>高级竞技场参与人数</th>
                    <th width=50px>收集灵魂碎片人数</th>
                    <th width=50px>元素的盛宴人数</th>
                    <th width=50px>种族的领袖人数</th>
                    <th width=50px>伊洛斯的珍稀精灵人数(12-13)</th>
                    <th width=50px>伊洛斯的珍稀精灵人数(18-19)</th>
                    <th width=50px>伊洛斯的珍稀精灵人数(21-22)</th>
                    <th width=50px>体力药剂销售量</th>
                    <th width=50px>购买体力药总人数</th>
                    <th width=50px>全体玩家体力值下降总次数</th>
                    <th width=50px>精力药剂销售量</th>
                    <th width=50px>购买精力药剂总人数</th>
                    <th width=50px>全体玩家精力值下降总次数</th>
                    <th width=50px>扩充卡牌背包销售量</th>
                    <th width=50px>招待员活动参与<font color='red'>总人数</font></th>
                    <th width=50px>游戏金币的产出总量</th>
                    <th width=50px>游戏金币的消耗总量</th>
                </tr>
            """
    // Each stored day becomes one table row, with values written as the database returned them as
    // strings.
    data.foreach { r =>
      content = content + "<tr>"
      content = content + "<td>" + r._1 + "</td>"
      content = content + "<td>" + r._2 + "</td>"
      content = content + "<td>" + r._3 + "</td>"
      content = content + "<td>" + r._4 + "</td>"
      content = content + "<td>" + r._5 + "</td>"
      content = content + "<td>" + r._6 + "</td>"
      content = content + "<td>" + r._7 + "</td>"
      content = content + "<td>" + r._8 + "</td>"
      content = content + "<td>" + r._9 + "</td>"
      content = content + "<td>" + r._10 + "</td>"
      content = content + "<td>" + r._11 + "</td>"
      content = content + "<td>" + r._12 + "</td>"
      content = content + "<td>" + r._13 + "</td>"
      content = content + "<td>" + r._14 + "</td>"
      content = content + "<td>" + r._15 + "</td>"
      content = content + "<td>" + r._16 + "</td>"
      content = content + "<td>" + r._17 + "</td>"
      content = content + "<td>" + r._18 + "</td>"
      content = content + "<td>" + r._19 + "</td>"
      content = content + "<td>" + r._20 + "</td>"
      content = content + "</tr>"
    }
    content = content + "</table>"

    // The finished table is passed to MailAgent with a title ending in now2, and sendMessage is
    // invoked once per run.
    new MailAgent(
      "reports@mail.example",
      "", "",
      "reports@mail.example",
      "《龙语者》每日数据统计" + now2, content,
      sys.props.getOrElse("mail.smtp.host", "smtp.mail.example")).sendMessage
  }
}
