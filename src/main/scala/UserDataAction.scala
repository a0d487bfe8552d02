/*
 * Computes one day's player statistics from a game database, stores them as a row in a reporting
 * table, and emails that whole table as HTML. The db helper opens one MySQL connection per call
 * and closes it after the given block. main calls it twice: first to count users, then to write
 * today's row, backfill yesterday's second-day login rate and read back every stored row. Dates
 * come in three forms because the log table name, the query and row keys, and yesterday's lookups
 * each need a different one.
 */
import java.sql._
import java.text.SimpleDateFormat
object UserDataAction {
	/**
	 * Loads the MySQL driver, connects with credentials passed in the URL, and returns whatever
	 * codeBlock returns. The finally closes the connection even when the block throws.
	 */
	def db[T]
		(host:String,user:String,pwd:String,codeBlock:Connection=>T)={
		Class.forName("com.mysql.jdbc.Driver");
		val conn=DriverManager.getConnection("jdbc:mysql://"+host+"?"+"user="+user+"&password="+pwd)
		try{
			codeBlock(conn)
		}finally{
			conn.close
		}
	}
	def main(args:scala.Array[String]){
		val nowDate=java.util.Calendar.getInstance
		val now1=(new SimpleDateFormat("yyyy_MM_dd")).format(nowDate.getTime())
		val now2=(new SimpleDateFormat("yyyy-MM-dd")).format(nowDate.getTime())
		// A lenient Calendar rolls day 0 back into the previous month, so running on March 1 gives
		// yes as the last day of February.
		nowDate.set(java.util.Calendar.DAY_OF_MONTH,nowDate.get(java.util.Calendar.DAY_OF_MONTH)-1)
		val yes=(new SimpleDateFormat("yyyy-MM-dd")).format(nowDate.getTime())
		//计算次日登录玩家
		val userStats=db(sys.props.getOrElse("game.db","10.30.34.210"),"root","",conn=>{
			val ps=conn.prepareStatement("select count(*) from games_kp.user_info where date(up_time)=?")
			ps.setString(1,now2)
			val rs=ps.executeQuery
			rs.next
			val excludeRepeatLogin=rs.getLong(1)
			val ps1=conn.prepareStatement("select count(*) from games_kp.user_info where date(create_time)=?")
			ps1.setString(1,now2)
			val rs1=ps1.executeQuery
			rs1.next
			val newLogin=rs1.getLong(1)
			val ps2=conn.prepareStatement("select count(*) from games_kp.user_info where date(create_time)=? and guide_step!=0")
			ps2.setString(1,now2)
			val rs2=ps2.executeQuery
			rs2.next
			val newLoginWithName=rs2.getLong(1)
			// Today's rate stays 0.0 in the stored row until the next day's run overwrites it at
			// the update below, when this day has become yes.
			val secondLoginRate=0.0
			val ps3=conn.prepareStatement("select count(*) from games_kp.user_info where date(create_time)=? and exp=0 and guide_step=2046")
			ps3.setString(1,now2)
			val rs3=ps3.executeQuery
			rs3.next
			val newLoginNotLoading=rs3.getLong(1)
			val ps4=conn.prepareStatement("select count(*) from games_kp.user_info where date(create_time)=? and guide_step=0")
			ps4.setString(1,now2)
			val rs4=ps4.executeQuery
			rs4.next
			val newLoginNoName=rs4.getLong(1)
			// Guards against division by zero; 5 nameless of 20 new users gives 0.25.
			val newLoginNoNameRate=if(newLogin==0) 0.0 else newLoginNoName.toDouble/newLogin
			// Counts accounts created yesterday whose up_time falls today, used later as the
			// numerator of yesterday's second-day rate.
			val ps5=conn.prepareStatement("select count(*) from games_kp.user_info where date(create_time)=? and date(up_time)=?")
			ps5.setString(1,yes)
			ps5.setString(2,now2)
			val rs5=ps5.executeQuery
			rs5.next
			val lastDayRelogin=rs5.getLong(1)
			// The log table is per day, named with the underscore date, so this fails if today's
			// table does not exist yet.
			val ps6=conn.prepareStatement("select count(*) from lyz_log.player_log_"+now1+" where (reason=2003 or reason=2004 or reason=2008 ) and char_id in (select char_id from lyz_log.player_log_"+now1+" where reason=2001 or reason=2002 or reason=2007)")
			val rs6=ps6.executeQuery
			rs6.next
			val totalLogin=rs6.getLong(1)
			(excludeRepeatLogin,newLogin,newLoginWithName,secondLoginRate,newLoginNotLoading,newLoginNoName,newLoginNoNameRate,totalLogin+newLoginNoName,lastDayRelogin)
		})
		val data=db(sys.props.getOrElse("gm.db","10.30.39.101"),"root","",conn=>{
			// Values bind by position, so the table's column order must follow the tuple: day,
			// then the nine statistics.
			val ps=conn.prepareStatement("replace into games_kp_gm_server.daily_data values(?,?,?,?,?,?,?,?,?,?)")
			ps.setString(1,now2)
			ps.setLong(2,userStats._1)
			ps.setLong(3,userStats._2)
			ps.setLong(4,userStats._3)
			ps.setDouble(5,userStats._4)
			ps.setLong(6,userStats._5)
			ps.setLong(7,userStats._6)
			ps.setDouble(8,userStats._7)
			ps.setLong(9,userStats._8)
			ps.setLong(10,userStats._9)
			ps.execute
			val ps1=conn.prepareStatement("select * from games_kp_gm_server.daily_data where day=?")
			ps1.setString(1,yes)
			val rs=ps1.executeQuery
			// Yesterday's row is missing when yesterday's run failed or was skipped; its rate is then left unset.
			if(rs.next){
				// Column 3 holds that day's newLogin, as written at position 3 above.
				val yesNewLogin=rs.getLong(3)
			
				val ps2=conn.prepareStatement("update games_kp_gm_server.daily_data set second_login_rate=? where day=?")
				// Yesterday's rate equals its new users seen again today divided by its new users;
				// for example, 30 of 120 gives 0.25.
				ps2.setDouble(1,if(yesNewLogin==0) 0.0 else userStats._9.toDouble/yesNewLogin)
				ps2.setString(2,yes)
				ps2.execute
			}

			// Reads every stored day newest first, but only the first nine columns, so
			// lastDayRelogin is stored but not reported.
			val ps3=conn.prepareStatement("select * from games_kp_gm_server.daily_data order by day desc")
			val rs1=ps3.executeQuery
			var data=List[(String,String,String,String,String,String,String,String,String)]()
			while (rs1.next) {
				data=data:::List((rs1.getString(1),rs1.getString(2),rs1.getString(3),rs1.getString(4),rs1.getString(5),rs1.getString(6),rs1.getString(7),rs1.getString(8),rs1.getString(9)))
			}
			data
		})		
		
		// The nine header cells line up with the nine fields read back per row.
		var content="""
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
                    <th width=50px>排重登录数</th>
                    <th width=50px>新登录数</th>
                    <th width=50px>新建角色用户数</th>
                    <th width=50px>次日登录率</th>
                    <th width=50px>未完成分段下载人数</th>
                    <th width=50px>无效用户</th>
                    <th width=50px>无效用户比例</th>
                    <th width=50px>不排重登录数</th>
                </tr>
            """
		data.foreach(r=>{
			content=content+"<tr>"
			content=content+("<td>"+r._1+"</td>")
			content=content+("<td>"+r._2+"</td>")
			content=content+("<td>"+r._3+"</td>")
			content=content+("<td>"+r._4+"</td>")
			content=content+("<td>"+r._5+"</td>")
			content=content+("<td>"+r._6+"</td>")
			content=content+("<td>"+r._7+"</td>")
			content=content+("<td>"+r._8+"</td>")
			content=content+("<td>"+r._9+"</td>")
			content=content+"</tr>"
		})
		// The closed table becomes the HTML body of the mail sent below, whose SMTP host can be
		// overridden by the mail.smtp.host property.
		content=content+"</table>"
		//发送邮件
		new MailAgent("user1@mail.example,"+
			"user2@mail.example,"+
			"user3@mail.example,"+
			"user4@mail.example,"+
			"user5@mail.example,"+
			"user6@mail.example",
			"","","reporter",
			"《龙语者》每日数据统计"+now2,
			content,sys.props.getOrElse("mail.smtp.host","smtp.mail.example")).sendMessage
	}
}
