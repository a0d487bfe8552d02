package benchmark

import java.util.concurrent.Executors
import benchmark.testcase.NewUserLoginCase

object TestNewUserLogin {
  def main(args: Array[String]) {
    val concurrentTask = Integer.valueOf(args(0))
    val sumTask = Integer.valueOf(args(1))
    val service = Executors.newFixedThreadPool(concurrentTask)
    // each worker runs its share of the total number of login cases
    for (i <- 1 to concurrentTask) {
      service.execute(new Runnable {
        def run() = {
          // Integer division: 10 total over 3 workers runs 3 each, so 9 cases; the remainder is
          // dropped.
          for(j <- 1 to sumTask / concurrentTask) {
            new NewUserLoginCase().exec()
          }
        }
      })
    }
    service.shutdown()
  }
}
